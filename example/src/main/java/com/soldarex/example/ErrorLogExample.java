package com.soldarex.example;

import com.soldarex.common.log.ui.UIErrorLogService;
import com.soldarex.common.log.ui.log4j.UILogEntryAppender;
import com.soldarex.common.log.ui.view.ErrorLogView;
import com.soldarex.common.log.ui.view.ErrorLogViewDarkStylesheet;
import com.soldarex.common.log.ui.view.ErrorLogViewLegacyStylesheet;
import com.soldarex.common.log.ui.view.ErrorLogViewLightStylesheet;
import com.soldarex.controls.MessageDialogFactory;

import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.ServiceUtils;
import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.fx.core.internal.JUtilLoggerFactory;
import org.eclipse.fx.core.log.LoggerFactory;
import org.eclipse.fx.ui.services.theme.Stylesheet;
import org.eclipse.fx.ui.services.theme.Theme;

/**
 * Shows the error log view in a window, doing the part of the e4 application that hosts it.
 * Arguments: the theme (light, dark or legacy; light by default) and the log file.
 */
public final class ErrorLogExample {

	private ErrorLogExample() {
	}

	public static void main(String[] args) {
		Application.launch(Window.class, args);
	}

	/** Adds the error log's appender, writing to logFile, to log4j's root logger. */
	static void configureLog4j(String logFile) {
		UILogEntryAppender appender = new UILogEntryAppender();
		appender.setFile(logFile);
		appender.setLayout(new PatternLayout("%d %-5p %c - %m%n"));
		appender.activateOptions();
		Logger.getRootLogger().addAppender(appender);
	}

	/** Makes the view in the pane by injection, from a context as the application holds it. */
	static IEclipseContext createView(BorderPane pane, MessageDialogFactory dialogs) {
		IEclipseContext context = EclipseContextFactory.create("error-log");
		context.set(UIErrorLogService.class, ServiceUtils.getService(UIErrorLogService.class).orElseThrow());
		context.set(MessageDialogFactory.class, dialogs);
		context.set(ThreadSynchronize.class, new FxThreadSynchronize());
		context.set(BorderPane.class, pane);
		ContextInjectionFactory.make(ErrorLogView.class, context);
		return context;
	}

	/** The URL that the stylesheet components, bound to a logger factory, give for the theme. */
	static URL stylesheet(String theme) {
		LoggerFactory loggerFactory = new JUtilLoggerFactory();
		ErrorLogViewLightStylesheet light = new ErrorLogViewLightStylesheet();
		light.setLogger(loggerFactory);
		ErrorLogViewDarkStylesheet dark = new ErrorLogViewDarkStylesheet();
		dark.setLogger(loggerFactory);
		ErrorLogViewLegacyStylesheet legacy = new ErrorLogViewLegacyStylesheet();
		legacy.setLogger(loggerFactory);
		Theme t = () -> "theme." + theme;
		return List.<Stylesheet>of(light, dark, legacy).stream().filter(s -> s.appliesToTheme(t)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No stylesheet for the theme " + theme)).getURL(t);
	}

	public static class Window extends Application {
		@Override
		public void start(Stage stage) {
			List<String> args = getParameters().getRaw();
			String theme = args.isEmpty() ? "light" : args.get(0);
			String logFile = args.size() > 1 ? args.get(1)
					: Path.of(System.getProperty("java.io.tmpdir"), "error-log-example.log").toString();
			configureLog4j(logFile);

			BorderPane pane = new BorderPane();
			IEclipseContext context = createView(pane, new MessageDialogFactory());
			Scene scene = new Scene(pane, 900, 500);
			scene.getStylesheets().add(stylesheet(theme).toExternalForm());
			stage.setTitle("Error Log");
			stage.setScene(scene);
			stage.setOnHidden(event -> context.dispose());
			stage.show();
			Logger.getLogger(ErrorLogExample.class).info("Error log example started with the " + theme + " theme");
		}
	}
}
