/*
 * Builds an error-log panel with two parts: a header holding a search field, a clear button and a
 * button that opens the workspace log file, and below it a tree table that mirrors the entries of
 * the injected log service. A content binding keeps the children of a hidden root in step with the
 * service list, turning each entry and its nested entries into tree items. Typing a search term
 * swaps the table root for a filtered copy of that tree. Any later change to the service list
 * schedules the same filtering again on the UI thread. cleanup disposes both subscriptions made
 * while the table is built.
 */
package com.soldarex.common.log.ui.view;

import com.soldarex.common.core.HostFileSystemExplorer;
import com.soldarex.common.log.LogUtils;
import com.soldarex.common.log.ui.UIErrorLogService;
import com.soldarex.common.log.ui.UILogEntry;
import com.soldarex.common.log.ui.impl.UILogEntryImpl;
import com.soldarex.controls.MessageDialogFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Text;
import javafx.util.Callback;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.fx.core.Subscription;
import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.fx.core.bindings.FXBindings;
import org.eclipse.fx.core.observable.FXObservableUtil;

public class ErrorLogView {

    private static final String CLEAR_LOG_BUTTON_TOOLTIP = "Clear Log";
    private static final String EXPORT_BUTTON_TOOLTIP = "Show Log";
    private static final String SEARCH_INPUT_PROMPT = "Search Event Log";
    private static final String COLUMN_DATE = "Date";
    private static final String COLUMN_SOURCE = "Source";
    private static final String COLUMN_MESSAGE = "Message";

    private static final String STYLECLASS_ERROR_LOG_MESSAGE_COLUMN = "error-log-message-column";
    private static final String STYLECLASS_ERROR_LOG_TABLE = "error-log-table";
    private static final String STYLECLASS_ERROR_LOG_VIEW_HEADER = "error-log-view-header";
    private static final String STYLECLASS_ERROR_LOG_HEADER_LEFT = "error-log-header-left";
    private static final String STYLECLASS_ERROR_LOG_HEADER_RIGHT = "error-log-header-right";
    private static final String STYLECLASS_ERROR_LOG_VIEW = "error-log-view";
    private static final String STYLECLASS_CLEAR_BUTTON = "error-log-clear-button";
    private static final String STYLECLASS_EXPORT_BUTTON = "error-log-export-button";
    private static final String STYLECLASS_SEARCH_ICON = "ml-search-icon";
    private static final String STYLECLASS_FIRST_ROW = "first-row";
    private static final String STYLECLASS_ERROR_ICON = "error";
    private static final String STYLECLASS_WARNING_ICON = "warning";
    private static final String STYLECLASS_OK_ICON = "ok";

    /**
     * Pattern gives two-digit month, day and year, then a 12-hour time with seconds and an AM/PM
     * marker; one instance is shared by every view.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy, hh:mm:ss a");

    /**
     * Unfiltered root whose children are bound to the service list; it stays bound even while the
     * table shows a filtered copy, so clearing the search can simply reattach it.
     */
    private TreeItem<UILogEntry> treeRoot;
    /**
     * Set while the header is built; read by the list invalidation listener to decide whether a
     * refilter is needed.
     */
    private SearchField searchField;

    private TreeTableView<UILogEntry> errorLogTable;

    @Inject
    private ThreadSynchronize threadSync;

    @Inject
    private static UIErrorLogService errorLogService;

    @Inject
    private static MessageDialogFactory dialogFactory;

    /**
     * Ascending by timestamp, so the oldest entry comes first; expects every compared item to hold
     * an entry.
     */
    private static Comparator<TreeItem<UILogEntry>> dateComparator=(TreeItem<UILogEntry> item1, TreeItem<UILogEntry> item2)->{
        return Long.compare(item1.getValue().getTimestamp(), item2.getValue().getTimestamp());
    };


    /**
     * Handle to be able to unbind the invalidate listener
     */
    private Subscription invalidateSubscription;

    /**
     * Handle to be able to unbind the tree from the service list
     */
    private Subscription contentSubscription;

    /**
     * Flag if a filtering of the view is already scheduled
     */
    private boolean filterScheduled = false;

	/**
	 * The header goes to the top of the pane and the table to its center.
	 */
	@PostConstruct
    public void init(BorderPane pane) {
        /*
         * Stylesheet configuration
         */
        pane.getStyleClass().add(STYLECLASS_ERROR_LOG_VIEW);

        createHeader(pane);
        createTable(pane);
    }

    private void createHeader(BorderPane pane) {
        // Anonymous HBox so that layoutChildren can reach the left and right boxes kept in its
        // fields.
        HBox header = new HBox() {
            private HBox left;
            private HBox right;

            {
                getStyleClass().add(STYLECLASS_ERROR_LOG_VIEW_HEADER);
                left = new HBox();
                HBox center = new HBox();
                right = new HBox();

                getChildren().addAll(left, center, right);

                left.getStyleClass().add(STYLECLASS_ERROR_LOG_HEADER_LEFT);
                right.getStyleClass().add(STYLECLASS_ERROR_LOG_HEADER_RIGHT);

                // center
                searchField = new SearchField();
                center.getChildren().add(searchField);
                // The center box takes all spare width, which keeps the search field between the
                // two side boxes.
                HBox.setHgrow(center, Priority.ALWAYS);

                HBox.setHgrow(left, Priority.NEVER);
                HBox.setHgrow(right, Priority.NEVER);

                center.setAlignment(Pos.CENTER);
                right.setAlignment(Pos.CENTER_RIGHT);

                // text change observer
                searchField.textProperty().addListener((obs, oldValue, newValue) -> filterErrorLog(newValue));

                // clear log button (right)
                Node clearLogButton = createClearLogButton();
                right.getChildren().add(clearLogButton);
                HBox.setHgrow(clearLogButton, Priority.NEVER);

                // show log button (right)
                Node exportButton = createExportButton();
                right.getChildren().add(exportButton);
                HBox.setHgrow(exportButton, Priority.NEVER);
            }

            // Before each layout pass the empty left box copies the right box's preferred width,
            // so the centered search field stays in the middle of the header however wide the
            // buttons are.
            @Override
            protected void layoutChildren() {
                // keep left and rightside of same size
                left.setPrefWidth(right.getPrefWidth());
                super.layoutChildren();
            }

        };

        pane.setTop(header);
    }

    private Node createClearLogButton() {
        HBox container = new HBox();

        Button clearEntries = new Button();
        // Only the service list is cleared; the content binding then removes the matching tree
        // items.
        clearEntries.setOnAction(event -> errorLogService.clearLogEntries());
        clearEntries.getStyleClass().add(STYLECLASS_CLEAR_BUTTON);
        clearEntries.setTooltip(new Tooltip(CLEAR_LOG_BUTTON_TOOLTIP));

        container.getChildren().add(clearEntries);
        return container;
    }

    private Node createExportButton() {
        HBox container = new HBox();

        Button exportEntries = new Button();
        exportEntries.setOnAction(event -> doExport());
        exportEntries.getStyleClass().add(STYLECLASS_EXPORT_BUTTON);
        exportEntries.setTooltip(new Tooltip(EXPORT_BUTTON_TOOLTIP));

        container.getChildren().add(exportEntries);
        return container;
    }

    /**
     * Asks LogUtils for the log path and opens it with HostFileSystemExplorer. A CoreException is
     * shown in an error dialog using its status message. A null path leads only to a "No log
     * found" dialog.
     */
    private void doExport() {
		String logFile = LogUtils.getWorkspaceLogPath();
		if(logFile!=null){
			if(!new File(logFile).exists()){
				// Opening and closing a writer creates the file, empty, when it is missing. An
				// IOException here is dropped, and the open step below still runs.
				try (FileWriter writer = new FileWriter(logFile)) {
				} catch (IOException e) {
				}
			}
			HostFileSystemExplorer explorer = new HostFileSystemExplorer(logFile);
			try {
				explorer.open();
			} catch (CoreException e) {
				dialogFactory.openError("Cannot launch", e.getStatus().getMessage(), e);
			}
		}else {
			dialogFactory.openError("No log found", "Cannot determine log file location!");
		}
     }
    /**
     * A null or empty term reattaches the full bound root. Any other term builds a new filtered
     * tree on each call and leaves treeRoot untouched.
     */
    private void filterErrorLog(String searchText) {
        if (searchText == null || searchText.isEmpty()) {
            errorLogTable.setRoot(treeRoot);
        } else {
            TreeItem<UILogEntry> filteredRoot = new TreeItem<>();
            filterChildren(treeRoot, filteredRoot, searchText);

            errorLogTable.setRoot(filteredRoot);
        }
    }

    /**
     * Depth-first copy of the tree. Each child is first filtered on its own subtree, and then kept
     * if any descendant survived or its own text matches. For example, with the term "IO", a
     * parent entry "Build failed" whose child reads "IOException in reader" is kept only because
     * its filtered copy still holds that child. Copies are expanded so the matches are visible.
     */
    private void filterChildren(TreeItem<UILogEntry> source, TreeItem<UILogEntry> target, String searchText) {
    	new ArrayList<>(source.getChildren()).forEach(child -> {
            TreeItem<UILogEntry> filteredChild = new TreeItem<>();
            filteredChild.setValue(child.getValue());
            filteredChild.setGraphic(child.getGraphic());
            filteredChild.setExpanded(true);

            filterChildren(child, filteredChild, searchText);

            UILogEntry logEntry = filteredChild.getValue();
            // The match is a case-sensitive substring test on message or source, and a null
            // message or source never matches.
            if (!filteredChild.getChildren().isEmpty() || (logEntry.getMessage() != null && logEntry.getMessage().contains(searchText))
                    || (logEntry.getSource() != null && logEntry.getSource().contains(searchText))) {
                target.getChildren().add(filteredChild);
            }
        });
    }

    private void createTable(BorderPane pane) {
        HBox container = new HBox();
        container.getStyleClass().add("error-log-table-container");
        pane.setCenter(container);

        errorLogTable = new TreeTableView<>();
        container.getChildren().add(errorLogTable);
        HBox.setHgrow(errorLogTable, Priority.ALWAYS);

        /*
         * Stylesheet configuration
         */
        errorLogTable.getStyleClass().add(STYLECLASS_ERROR_LOG_TABLE);

        // The root entry has OK severity, timestamp 0 and empty texts. It is hidden by
        // setShowRoot(false) and serves only as the parent of the bound items.
        treeRoot = new TreeItem<>(new UILogEntryImpl(UILogEntry.Severity.OK, 0, "", ""));
        ObservableList<UILogEntry> logEntries = errorLogService.getLogEntries();
        // Each entry in the service list is mapped through createTreeItem. The subscription is
        // kept so cleanup can unbind it.
        contentSubscription = FXBindings.bindContent(treeRoot.getChildren(), logEntries, this::createTreeItem);
        errorLogTable.setShowRoot(false);
        errorLogTable.setRoot(treeRoot);

        // Replaces the default sort so that only root-level items are reordered.
        errorLogTable.sortPolicyProperty().set(this::sortTableEntries);

        // if changes are made to the tree, apply search if any
        invalidateSubscription = FXObservableUtil.onInvalidate(logEntries, () -> {
            // Filtering is needed only while a search term is set, because without one the table
            // shows treeRoot, which the binding already updates. The flag makes a burst of list
            // changes produce a single deferred refilter.
            if (searchField != null && searchField.getText() != null && !searchField.getText().isEmpty() && !filterScheduled) {
                filterScheduled = true;
            	// defer the filtering; the flag keeps it from being scheduled more than once at a time
            	threadSync.asyncExec(()-> {
            		try {

                        // The text is read when the task runs, so the latest term is applied. The
                        // finally block clears the flag even if filtering throws, so later changes
                        // can schedule again.
                        filterErrorLog(searchField.getText());
            		} finally {
            			filterScheduled = false;
            		}
            	});

            }
        });

        createTableColumns(errorLogTable);

        errorLogTable.setColumnResizePolicy(TreeTableView.UNCONSTRAINED_RESIZE_POLICY);

        // double click action, open warning/error/info dialog
        errorLogTable.setOnMouseClicked(event -> {
            // A primary double click opens a dialog for the selected row, chosen by its severity.
            if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {
                // Double clicks on a column header are ignored, so they don't open a dialog for
                // whatever row happens to be selected.
                if (event.getTarget() instanceof TableColumnHeader) {
                    return;
                }

                TreeItem<UILogEntry> selectedItem = errorLogTable.getSelectionModel().getSelectedItem();
                if (selectedItem == null) {
                    return;
                }

                UILogEntry logEntry = selectedItem.getValue();
                // WARNING opens a warning dialog, and ERROR opens an error dialog that includes
                // the entry's throwable. Any other severity falls through default into the OK case
                // and opens an information dialog.
                switch (logEntry.getSeverity()) {
                    case WARNING:
                        dialogFactory.openWarning(null, logEntry.getMessage());
                        break;
                    case ERROR:
                        dialogFactory.openError(null, logEntry.getMessage(), logEntry.getThrowable());
                        break;
                    default:
                    case OK:
                        dialogFactory.openInformation(null, logEntry.getMessage());
                        break;

                }
            }
        });

        // set first row style class
        errorLogTable.setRowFactory(ttv -> new TreeTableRow<UILogEntry>() {
            // Rows are reused for different indexes, so the first-row pseudo-class is recomputed
            // on every index change. This also clears it when a row leaves index 0.
            @Override
            public void updateIndex(int index) {
                super.updateIndex(index);

                pseudoClassStateChanged(PseudoClass.getPseudoClass(STYLECLASS_FIRST_ROW), index == 0);
            }
        });
    }

    /**
     * Sorts only the root-level children of the shown root (treeRoot, or its filtered copy while
     * searching), using the column comparator or, if none, the date order. Returning true reports
     * the sort as done.
     */
    private boolean sortTableEntries(TreeTableView<UILogEntry> view) {
        // reimplementation of TreeTableView.sort() not to sort child nodes of tree,
        // instead only sort nodes on root level.
        if (view.getComparator() == null) {
            // While searching, the shown root is the filtered copy, so the sort reorders only that
            // copy and treeRoot keeps its order.
            view.getRoot().getChildren().sort(dateComparator);
        } else {
        	view.getRoot().getChildren().sort(view.getComparator());
        }

        return true;
    }

    /**
     * Builds four columns in this order: severity icon, message, source and date. Each text column
     * is wrapped by addTooltipToColumn.
     */
    private void createTableColumns(TreeTableView<UILogEntry> errorLogTable) {
        // image
        TreeTableColumn<UILogEntry, UILogEntry.Severity> iconColumn = new TreeTableColumn<>();
        // message
        TreeTableColumn<UILogEntry, String> messageColumn = new TreeTableColumn<>(COLUMN_MESSAGE);

        /*
         * Stylesheet configuration
         */
        messageColumn.getStyleClass().add(STYLECLASS_ERROR_LOG_MESSAGE_COLUMN);

        // origin
        TreeTableColumn<UILogEntry, String> sourceColumn = new TreeTableColumn<>(COLUMN_SOURCE);
        // date
        TreeTableColumn<UILogEntry, String> dateColumn = new TreeTableColumn<>(COLUMN_DATE);

        // setAll replaces any columns already on the table.
        errorLogTable.getColumns().setAll(iconColumn, messageColumn, sourceColumn, dateColumn);

        iconColumn.setSortable(false);
        // Each update creates a new Label carrying the severity's style class. The tooltip is
        // bound to the item's string form, so it shows the severity name. Empty cells and null
        // severities clear the text, graphic and tooltip.
        iconColumn.setCellFactory(column -> new TreeTableCell<UILogEntry, UILogEntry.Severity>() {
            {
                // display an image, not a text, in this cell
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }

            @Override
            protected void updateItem(UILogEntry.Severity sev, boolean empty) {
                super.updateItem(sev, empty);

                if (empty || sev == null) {
                    setText(null);
                    setGraphic(null);
                    setTooltip(null);
                    return;
                }

                Label label = new Label();
                label.getStyleClass().add(getSeverityImageStyleClass(sev));
                setGraphic(label);

                Tooltip tooltip = new Tooltip();
                tooltip.textProperty().bind(itemProperty().asString());
                tooltip.setTextOverrun(OverrunStyle.ELLIPSIS);
                setTooltip(tooltip);
            }
        });
        // Wraps the entry's severity in a new property, so later changes to the entry are not
        // observed.
        iconColumn.setCellValueFactory(new Callback<TreeTableColumn.CellDataFeatures<UILogEntry, UILogEntry.Severity>, ObservableValue<UILogEntry.Severity>>() {

            @Override
            public ObservableValue<UILogEntry.Severity> call(TreeTableColumn.CellDataFeatures<UILogEntry, UILogEntry.Severity> param) {

                return new SimpleObjectProperty<UILogEntry.Severity>(param.getValue().getValue().getSeverity());
            }
        });

        messageColumn.setCellValueFactory(new Callback<TreeTableColumn.CellDataFeatures<UILogEntry, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<UILogEntry, String> param) {
                return new SimpleStringProperty(param.getValue().getValue().getMessage());
            }
        });
        addTooltipToColumn(messageColumn);

        sourceColumn.setCellValueFactory(new Callback<TreeTableColumn.CellDataFeatures<UILogEntry, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<UILogEntry, String> param) {
                return new SimpleStringProperty(param.getValue().getValue().getSource());
            }
        });
        addTooltipToColumn(sourceColumn);

        dateColumn.setCellValueFactory(new Callback<TreeTableColumn.CellDataFeatures<UILogEntry, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<UILogEntry, String> param) {
                // The timestamp is read as milliseconds since the epoch and formatted with the
                // shared pattern.
                long timestamp = param.getValue().getValue().getTimestamp();

                Date d = new Date(timestamp);

                return new SimpleObjectProperty<String>(dateFormat.format(d));
            }
        });
        addTooltipToColumn(dateColumn);

        // set the widths
        iconColumn.setMinWidth(32);
        // Widths are shares of the table width less 30: 2% for the icon (at least 32), 50% for the
        // message and 33% for the source. At a table width of 1030, the base is 1000, so the
        // message gets 500, the source 330, and the icon's computed 20 is raised to its 32
        // minimum.
        iconColumn.prefWidthProperty().bind(
                errorLogTable.widthProperty().subtract(30).multiply(0.02));
        messageColumn.prefWidthProperty()
                .bind(errorLogTable.widthProperty().subtract(30).multiply(0.5));
        sourceColumn.prefWidthProperty()
                .bind(errorLogTable.widthProperty().subtract(30).multiply(0.33));
        // The date column takes what is left. The icon term is a plain number computed once when
        // this binding is made. The table width is 0 at that point, so the term is 32. At base
        // 1000 the date column gets 1000 - 32 - 500 - 330 = 138.
        dateColumn.prefWidthProperty()
                .bind(errorLogTable.widthProperty().subtract(30)
                        .subtract(Math.max(iconColumn.prefWidthProperty().get(), iconColumn.getMinWidth()))
                        .subtract(messageColumn.prefWidthProperty()).subtract(sourceColumn.prefWidthProperty()));

    }

    /**
     * The previous factory is captured before it is replaced; calling getCellFactory inside the
     * lambda would return the lambda itself. Each cell gets its own tooltip bound to the item's
     * string form.
     */
    private void addTooltipToColumn(TreeTableColumn<UILogEntry, String> column) {
        Callback<TreeTableColumn<UILogEntry, String>, TreeTableCell<UILogEntry, String>> cellFactory = column.getCellFactory();
        column.setCellFactory(tableColumn -> {
            TreeTableCell<UILogEntry, String> cell = cellFactory.call(tableColumn);

            // bind cell value to tooltip
            Tooltip tooltip = new Tooltip();
            tooltip.textProperty().bind(cell.itemProperty().asString());
            tooltip.setTextOverrun(OverrunStyle.ELLIPSIS);
            bindTooltip(cell, tooltip);

            return cell;
        });
    }

    /**
     * asString turns a null item into the text "null", so the tooltip is attached at once only
     * when the cell already holds a value. The listener then adds or removes the same tooltip as
     * the item becomes non-null or null, so empty cells show none.
     */
    private void bindTooltip(TreeTableCell<?, ?> cell, Tooltip tooltip) {
        if (!cell.itemProperty().asString().getValue().equals("null")) {
            cell.setTooltip(tooltip);
        }

        cell.itemProperty().addListener((obs, prev, curr) -> {
            if (curr == null) {
                if (cell.getTooltip() != null) {
                    cell.setTooltip(null);
                }
            } else {
                if (cell.getTooltip() == null) {
                    cell.setTooltip(tooltip);
                }
            }
        });
    }

    /**
     * Recursively copies the entry's children into nested tree items at the moment the item is
     * created; later changes to an entry's children are not mirrored.
     */
    private TreeItem<UILogEntry> createTreeItem(UILogEntry entry) {
        TreeItem<UILogEntry> treeItem = new TreeItem<>(entry);

        entry.getChildren().forEach(child -> treeItem.getChildren().add(createTreeItem(child)));

        return treeItem;
    }

    /**
     * ERROR maps to "error", WARNING to "warning", and any other value, null included, to "ok".
     */
    final String getSeverityImageStyleClass(UILogEntry.Severity severity) {
        if (severity == UILogEntry.Severity.ERROR) {
            return STYLECLASS_ERROR_ICON;
        } else if (severity == UILogEntry.Severity.WARNING) {
            return STYLECLASS_WARNING_ICON;
        } else {
            return STYLECLASS_OK_ICON;
        }
    }

    /**
     * Class representing the search field bar.
     * <p>
     * A search icon is placed on the left side of the text field.
     */
    private class SearchField extends HBox {
        /**
         * The text field's text is bound both ways to this property, and the outer view listens to
         * it through textProperty.
         */
        private final StringProperty text = new SimpleStringProperty(this, "text");

        private final TextField field;

        public SearchField() {
            getStyleClass().add("ml-search");

            field = new TextField();

            field.textProperty().bindBidirectional(text);
            field.getStyleClass().add("ml-search-input");
            field.setPromptText(SEARCH_INPUT_PROMPT);
            field.setAlignment(Pos.CENTER);

            // The field starts sized to the prompt text. Afterwards an empty field is sized to the
            // prompt again, and typed text sizes it to that text.
            setPreferredWidth(SEARCH_INPUT_PROMPT);
            // add listener & update width
            field.textProperty().addListener((obs, prev, curr) -> {
                String currentText = (curr == null || curr.isEmpty()) ? SEARCH_INPUT_PROMPT : curr;

                setPreferredWidth(currentText);
            });

            setAlignment(Pos.CENTER);
            Label graphic = new Label();
            graphic.getStyleClass().add(STYLECLASS_SEARCH_ICON);

            getChildren().addAll(graphic, field);

        }

        /**
         * Measures the string with a Text node in the field's font and adds 40 pixels. For
         * example, a measured 120 gives a preferred width of 160.
         */
        private void setPreferredWidth(String currentText) {
            Text text = new Text(currentText);
            text.setFont(field.getFont());
            double width = text.getLayoutBounds().getWidth() + 40;
            field.setPrefWidth(width);
            field.positionCaret(field.getCaretPosition());

        }

        public final StringProperty textProperty() {
            return this.text;
        }

        public final String getText() {
            return textProperty().get();
        }

    }

    @PreDestroy
    public void cleanup() {
        // Disposing the subscriptions stops the service list from calling back into a destroyed
        // view.
        if (invalidateSubscription != null) {
            // The null checks cover a view whose table was never built, since the subscriptions
            // are assigned only in createTable.
            invalidateSubscription.dispose();
        }
        if (contentSubscription != null) {
            contentSubscription.dispose();
        }
    }
}
