/*
 * Runs a named callback in the background, optionally tagged with a UI element ID.
 */
package com.soldarex.common.core.job;

import org.eclipse.core.runtime.ICoreRunnable;

public interface JobService {

	void runAsJob(String name, ICoreRunnable runnable);

	void runAsJob(String name, ICoreRunnable runnable, String uiElementId);

}
