/*
 * Creates a progress monitor for a task name and a UI element ID.
 */
package com.soldarex.common.core.job;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ProgressMonitorProvider {

	IProgressMonitor createProgressMonitor(String taskName, String uiElementID);

}
