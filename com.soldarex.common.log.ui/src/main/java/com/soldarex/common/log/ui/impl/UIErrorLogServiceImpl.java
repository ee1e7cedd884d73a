/*
 * Keeps shared log entries in one observable list; adding, clearing and handing out a read-only
 * view each lock on that list, so threads calling these methods do not change it at the same time.
 */
package com.soldarex.common.log.ui.impl;

import com.soldarex.common.log.ui.UIErrorLogService;
import com.soldarex.common.log.ui.UILogEntry;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.osgi.service.component.annotations.Component;

/**
 * Implementation of the UIErrorLogService to be registered as:
 * <pre>
 *     {@code
 *     @Component
 *     }
 * </pre>
 */
@Component
public class UIErrorLogServiceImpl implements UIErrorLogService {

    /**
     * This list is the only state, and every method uses it as the lock object.
     */
    private ObservableList<UILogEntry> entries = FXCollections.observableArrayList();

    @Override
    public void addLogEntry(UILogEntry logEntry) {
        synchronized (entries) {
            entries.add(logEntry);
        }
    }

    @Override
    public ObservableList<UILogEntry> getLogEntries() {
        synchronized (entries) {
            // The view wraps the live list, so holders see later adds and clears.
            return FXCollections.unmodifiableObservableList(entries);
        }
    }

    @Override
    public void clearLogEntries() {
        synchronized (entries) {
            entries.clear();
        }
    }
}
