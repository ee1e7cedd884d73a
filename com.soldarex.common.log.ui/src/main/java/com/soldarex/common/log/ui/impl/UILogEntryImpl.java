package com.soldarex.common.log.ui.impl;

import com.soldarex.common.log.ui.UILogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the UILogEntry interface
 */
public class UILogEntryImpl implements UILogEntry {

    private Severity severity;
    private long timestamp;
    private String message;
    private Throwable throwable;
    private String source;
    private List<UILogEntry> children;

    /**
     * Creates new UILogEntry
     *
     * @param severity  severity of the Log-Entry
     * @param timestamp timestamp of the Log-Entry
     * @param message   message of the Log-Entry
     * @param source    source used to identify the job, bundle or something else, in/by which the message was occurring
     */
    public UILogEntryImpl(Severity severity, long timestamp, String message, String source) {
        // Starts empty, so getChildren() never returns null and the throwable constructor can
        // append to it.
        this.children = new ArrayList<>();
        this.severity = severity;
        this.timestamp = timestamp;
        this.message = message;
        this.source = source;
    }

    /**
     * Creates new UILogEntry
     *
     * @param severity  severity of the Log-Entry
     * @param timestamp timestamp of the Log-Entry
     * @param message   message of the Log-Entry
     * @param source    source used to identify the job, bundle or something else, in/by which the message was occurring
     * @param throwable throwable, exception, that causes the Log-Entry
     */
    public UILogEntryImpl(Severity severity, long timestamp, String message, String source, Throwable throwable) {
        this(severity, timestamp, message, source);
        this.throwable = throwable;
        // A null throwable gives no children. Each suppressed exception becomes a child with the
        // same severity, timestamp and source.
        for (int i = 0; throwable != null && i < throwable.getSuppressed().length; i++) {
            Throwable t = throwable.getSuppressed()[i];
            // Recursing through this constructor nests suppressed exceptions of suppressed ones as
            // grandchildren. The child message may be null.
            this.children.add(new UILogEntryImpl(severity, timestamp, t.getLocalizedMessage(), source, t));
        }
    }

    @Override
    public Severity getSeverity() {
        return severity;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public List<UILogEntry> getChildren() {
        return children;
    }
}
