/*
 * Checks that runAsJob builds each job's progress monitor through the provider set by
 * setProgressMonitorProvider, passing the task name and the UI element ID, or null for the ID when
 * the two-argument overload is used. With no provider set, it falls back to a plain
 * NullProgressMonitor. Every runnable puts its monitor on a blocking queue, and the 10-second poll
 * waits for the job thread to run.
 */
package com.soldarex.common.core.internal.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

class JobServiceImplTest {

	/**
	 * The constructor has the provider's argument list, so RecordingMonitor::new can serve as the
	 * provider, and it keeps the arguments for the asserts.
	 */
	private static class RecordingMonitor extends NullProgressMonitor {
		final List<String> createdFor;

		RecordingMonitor(String taskName, String uiElementID) {
			// Arrays.asList is used because it accepts the null ID, which List.of would reject.
			createdFor = java.util.Arrays.asList(taskName, uiElementID);
		}
	}

	@Test
	void runsWithTheProvidersMonitorElseANullOne() throws Exception {
		JobServiceImpl service = new JobServiceImpl();
		BlockingQueue<IProgressMonitor> monitors = new LinkedBlockingQueue<>();

		service.setProgressMonitorProvider(RecordingMonitor::new);
		service.runAsJob("Build", monitors::add, "ui.build");
		assertEquals(List.of("Build", "ui.build"), ((RecordingMonitor) monitors.poll(10, TimeUnit.SECONDS)).createdFor);
		service.runAsJob("Clean", monitors::add);
		assertEquals(java.util.Arrays.asList("Clean", null), ((RecordingMonitor) monitors.poll(10, TimeUnit.SECONDS)).createdFor);

		service.setProgressMonitorProvider(null);
		service.runAsJob("Sync", monitors::add);
		IProgressMonitor monitor = monitors.poll(10, TimeUnit.SECONDS);
		// An exact class comparison is used because instanceof would also accept a
		// RecordingMonitor.
		assertTrue(monitor.getClass() == NullProgressMonitor.class, monitor.getClass().getName());
	}
}
