package com.soldarex.common.log.ui;

import javafx.collections.ObservableList;

/**
 * Service, that offers a list of LogEntries.
 */
public interface UIErrorLogService {

    /**
     * Adds a LogEntry to the end of the list of LogEntries
     *
     * @param logEntry entry to add to the list
     */
    void addLogEntry(UILogEntry logEntry);

    /**
     * @return Observable and unmodifiable List of LogEntries
     */
    ObservableList<UILogEntry> getLogEntries();

    /**
     * Removes all LogEntries from the list
     */
    void clearLogEntries();

}
