package com.soldarex.common.log.ui;

import java.util.List;

/**
 * Interface for Log-Entries to be displayed
 */
public interface UILogEntry {

    /**
     * @return the severity of the Log-Entry
     */
    Severity getSeverity();

    /**
     * @return timestamp of the Log-Entry
     */
    long getTimestamp();

    /**
     * @return message of the Log-Entry
     */
    String getMessage();

    /**
     * @return throwable, exception, that causes the Log-Entry
     */
    Throwable getThrowable();

    /**
     * @return source used to identify the job, bundle or something else, in/by which the message was occurring
     */
    String getSource();

    /**
     * @return list of sub-Log-Entries, if suppressed exceptions exists
     */
    List<UILogEntry> getChildren();

    /**
     * An enum to represent a severity level for the severity attribute of a UILogEntry.
     */
    enum Severity {
        /**
         * Declared from least to most severe, so ordinal() and compareTo() rank entries by
         * severity. Reordering or inserting constants changes those comparisons.
         */
        OK, INFO, WARNING, ERROR
    }

}
