/*
 * Drives the error log view as ErrorLogExample builds it, checking rows, search, sorting, dialogs,
 * tooltips, the log file and themes. Every UI step runs on the FX thread through onFx, which
 * blocks the test thread until that step ends. One UIErrorLogService instance and one dialog list
 * are shared by all tests, so showView clears both before it builds a fresh pane, context and
 * dark-styled stage, and closeView disposes them afterwards.
 */
package com.soldarex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarex.common.log.ui.UIErrorLogService;
import com.soldarex.common.log.ui.UILogEntry;
import com.soldarex.common.log.ui.UILogEntry.Severity;
import com.soldarex.common.log.ui.impl.UILogEntryImpl;
import com.soldarex.controls.MessageDialogFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.ServiceUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The error log view as the example hosts it, in a window (under Xvfb where there is no display). */
class ErrorLogViewTest {

	/**
	 * ServiceUtils caches one instance per type, so entries added here reach the view that
	 * createView injects.
	 */
	private static final UIErrorLogService SERVICE = ServiceUtils.getService(UIErrorLogService.class).orElseThrow();
	@TempDir
	static Path logDir;
	/**
	 * Written on the FX thread by the dialog factory and read on the test thread once onFx has
	 * returned, hence a thread-safe list.
	 */
	private static final List<String> dialogs = new CopyOnWriteArrayList<>();
	/** The view's dialog factory is static, and so injected once. */
	private static final MessageDialogFactory RECORDING_DIALOGS = new MessageDialogFactory() {
		@Override
		public void openError(String title, String message, Throwable throwable) {
			// With entry(), the throwable carries the entry's message, so an error entry "build
			// failed" is recorded as "error: build failed / build failed".
			dialogs.add("error: " + message + (throwable == null ? "" : " / " + throwable.getMessage()));
		}

		@Override
		public void openWarning(String title, String message) {
			dialogs.add("warning: " + message);
		}

		@Override
		public void openInformation(String title, String message) {
			dialogs.add("information: " + message);
		}
	};
	private BorderPane pane;
	private TreeTableView<UILogEntry> table;
	private Stage stage;
	private IEclipseContext context;

	@BeforeAll
	static void startJavaFxAndLog4j() {
		Platform.startup(() -> {
		});
		// Without this, closing the only stage in closeView would end the FX platform before the
		// next test.
		Platform.setImplicitExit(false);
		// JUnit fills the static TempDir before BeforeAll runs;
		// showLogCreatesTheMissingLogFileAndRevealsIt expects this same ide.log.
		ErrorLogExample.configureLog4j(logDir.resolve("ide.log").toString());
	}

	@BeforeEach
	@SuppressWarnings("unchecked")
	void showView() throws Exception {
		onFx(() -> {
			// The service outlives each test, so entries left by the previous test are removed
			// first.
			SERVICE.clearLogEntries();
			pane = new BorderPane();
			dialogs.clear();
			context = ErrorLogExample.createView(pane, RECORDING_DIALOGS);
			stage = new Stage();
			stage.setScene(new Scene(pane, 900, 400));
			stage.getScene().getStylesheets().add(ErrorLogExample.stylesheet("dark").toExternalForm());
			stage.show();
			// The lookup only finds the table once the view has been built into the pane.
			table = (TreeTableView<UILogEntry>) pane.lookup(".error-log-table");
			return null;
		});
	}

	@AfterEach
	void closeView() throws Exception {
		onFx(() -> {
			stage.close();
			context.dispose();
			return null;
		});
	}

	/**
	 * A failed assertion inside work comes back from get wrapped in ExecutionException, so the
	 * test fails; calling this on the FX thread would block forever.
	 */
	private static <T> T onFx(Callable<T> work) throws Exception {
		FutureTask<T> task = new FutureTask<>(work);
		Platform.runLater(task);
		return task.get();
	}

	/**
	 * Each child becomes a suppressed exception of the entry's failure, and the tests expect these
	 * as child rows, as the NPE in foo row shows.
	 */
	private static UILogEntry entry(Severity severity, long timestamp, String message, String... children) {
		Exception failure = new Exception(message);
		for (String child : children) {
			failure.addSuppressed(new Exception(child));
		}
		return new UILogEntryImpl(severity, timestamp, message, "builder", failure);
	}

	private static List<String> messages(TreeItem<UILogEntry> parent) {
		return parent.getChildren().stream().map(item -> item.getValue().getMessage()).collect(Collectors.toList());
	}

	@Test
	void showsSearchesAndClearsTheEntries() throws Exception {
		onFx(() -> {
			SERVICE.addLogEntry(entry(Severity.INFO, 1, "build started"));
			SERVICE.addLogEntry(entry(Severity.ERROR, 2, "build failed", "NPE in foo"));
			assertEquals(List.of("build started", "build failed"), messages(table.getRoot()));
			assertEquals(List.of("NPE in foo"), messages(table.getRoot().getChildren().get(1)));

			((TextField) pane.lookup(".ml-search-input")).setText("NPE");
			// The row stays although its own message lacks "NPE", because its child matches.
			assertEquals(List.of("build failed"), messages(table.getRoot()));
			assertEquals(List.of("NPE in foo"), messages(table.getRoot().getChildren().get(0)));
			SERVICE.addLogEntry(entry(Severity.WARNING, 3, "NPE again"));
			return null;
		});
		onFx(() -> {
			// the search is applied again once the new entry is in
			assertEquals(List.of("build failed", "NPE again"), messages(table.getRoot()));
			((TextField) pane.lookup(".ml-search-input")).setText("");
			// Emptying the search brings back all three entries.
			assertEquals(3, table.getRoot().getChildren().size());

			((Button) pane.lookup(".error-log-clear-button")).fire();
			assertTrue(SERVICE.getLogEntries().isEmpty());
			assertTrue(table.getRoot().getChildren().isEmpty());
			return null;
		});
	}

	@Test
	void sortsTheTopLevelByColumnElseByDate() throws Exception {
		onFx(() -> {
			SERVICE.addLogEntry(entry(Severity.INFO, 2, "b"));
			SERVICE.addLogEntry(entry(Severity.INFO, 3, "a", "z", "y"));
			SERVICE.addLogEntry(entry(Severity.INFO, 1, "c"));
			table.getSortOrder().setAll(table.getColumns().get(1));
			// Only the top level is sorted: the children keep their order, z before y.
			assertEquals(List.of("a", "b", "c"), messages(table.getRoot()));
			assertEquals(List.of("z", "y"), messages(table.getRoot().getChildren().get(0)));
			table.getSortOrder().clear();
			// With no sort column the rows follow the timestamp ascending: c at 1, b at 2, a at 3.
			assertEquals(List.of("c", "b", "a"), messages(table.getRoot()));
			// while searching, the rows shown are sorted
			((TextField) pane.lookup(".ml-search-input")).setText("builder");
			table.getSortOrder().setAll(table.getColumns().get(1));
			assertEquals(List.of("a", "b", "c"), messages(table.getRoot()));
			return null;
		});
	}

	@Test
	void opensTheDialogOfTheSeverityOnDoubleClick() throws Exception {
		onFx(() -> {
			// OK opens the information dialog, WARNING the warning dialog and ERROR the error
			// dialog with its throwable.
			SERVICE.addLogEntry(new UILogEntryImpl(Severity.OK, 1, "fine", "builder"));
			SERVICE.addLogEntry(new UILogEntryImpl(Severity.WARNING, 2, "disk low", "builder"));
			SERVICE.addLogEntry(entry(Severity.ERROR, 3, "build failed"));
			for (int row = 0; row < 3; row++) {
				table.getSelectionModel().select(row);
				// A primary-button click with a click count of 2 on the table while the row is
				// selected.
				Event.fireEvent(table, new MouseEvent(MouseEvent.MOUSE_CLICKED, 10, 10, 10, 10, MouseButton.PRIMARY, 2,
						false, false, false, false, true, false, false, false, false, true, null));
			}
			return null;
		});
		// Checked after onFx returns, when every dialog has been recorded.
		assertEquals(List.of("information: fine", "warning: disk low", "error: build failed / build failed"), dialogs);
	}

	@Test
	void showsTheSeverityInTheIconTooltip() throws Exception {
		onFx(() -> {
			SERVICE.addLogEntry(new UILogEntryImpl(Severity.WARNING, 2, "disk low", "builder"));
			// CSS and layout are applied so the cells exist before lookupAll searches them.
			pane.applyCss();
			pane.layout();
			TreeTableCell<?, ?> icon = pane.lookupAll(".tree-table-cell").stream().map(TreeTableCell.class::cast)
					.filter(cell -> cell.getGraphic() instanceof Label && cell.getGraphic().getStyleClass().contains("warning"))
					.findFirst().orElseThrow();
			assertEquals("WARNING", icon.getTooltip().getText());
			return null;
		});
	}

	@Test
	void showLogCreatesTheMissingLogFileAndRevealsIt() throws Exception {
		Path log = logDir.resolve("ide.log");
		// The file is deleted first, so the button itself has to create it; an empty dialog list
		// means no dialog opened.
		Files.deleteIfExists(log);
		onFx(() -> {
			((Button) pane.lookup(".error-log-export-button")).fire();
			return null;
		});
		assertTrue(Files.exists(log));
		assertEquals(List.of(), dialogs);
	}

	@Test
	void takesTheStylesheetOfEachTheme() throws Exception {
		// Each pair is a theme and the pane background colour its stylesheet is expected to give.
		for (String[] theme : new String[][] { { "dark", "#2b2b2b" }, { "light", "#ffffff" }, { "legacy", "#f4f4f4" } }) {
			onFx(() -> {
				// setAll replaces the dark stylesheet that showView added.
				stage.getScene().getStylesheets().setAll(ErrorLogExample.stylesheet(theme[0]).toExternalForm());
				pane.applyCss();
				assertEquals(Color.web(theme[1]), pane.getBackground().getFills().get(0).getFill(), theme[0]);
				return null;
			});
		}
	}
}
