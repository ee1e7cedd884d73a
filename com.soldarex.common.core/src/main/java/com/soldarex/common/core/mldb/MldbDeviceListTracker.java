package com.soldarex.common.core.mldb;

import com.soldarex.common.core.mldb.commands.StartServerCommand;
import com.soldarex.common.core.mldb.server.MldbServerCommand;
import com.soldarex.common.core.mldb.server.MldbServerConnectionTracker;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Async tracker for the mldb devices list
 *
 */
public final class MldbDeviceListTracker {


	static final Logger logger = Logger.getLogger(MldbDeviceListTracker.class.getName());

	/** Path to the mldb binary */
	private final File fMldbPath;

	/** Callback when there is a new list of devices */
	private final MldbServerCommand.IUpdateDeviceList fCallback;

	/**
	 * Field initializers run before this body, so job already exists here. It is scheduled only
	 * after both fields are set, so run always sees them.
	 */
	public MldbDeviceListTracker(File mldbPath, MldbServerCommand.IUpdateDeviceList callback) {
		fMldbPath = mldbPath;
		fCallback = callback;

		// A system job does not show up in the user's progress views.
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Background job that runs the tracking command in a loop.
	 *
	 * As mldb might get terminated, the job is restarted on errors.
	 */
	private Job job = new Job("Device list updater") {

		private MldbServerConnectionTracker fTracker;

		//@formatter:off
		@Override protected void canceling() {
			// Interrupt the running job -> it might be sleeping after an exception
			Thread t = getThread();
			if(t != null)
				t.interrupt();
			// fTracker is read once, so the null check and close() use the same object.
			MldbServerConnectionTracker tracker = fTracker;
			if(tracker != null) {
				try {
					tracker.close();
				} catch (CoreException e) {
					logger.log(Level.WARNING, "errors while closing", e);
				}
			}

		}
		//@formatter:on

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			while(!monitor.isCanceled()) {
				try {
					// May throw - leads to a retry if nothing is running
					StartServerCommand.startServer(fMldbPath);
				} catch (CoreException e) {
					logger.log(Level.SEVERE, "Failed to start mldb server", e);
				}
				if(monitor.isCanceled())
					break;

				try {
					// fTracker is assigned so canceling() can close it. try-with-resources closes
					// it after each attempt.
					try (MldbServerConnectionTracker tracker = fTracker = new MldbServerConnectionTracker()) {
						tracker.connectTracking(fCallback);
					}
				} catch (CoreException e) {
					if(!monitor.isCanceled()) {
						logger.log(Level.WARNING, "mldb server stopped unexpectedly");
						logger.log(Level.FINER, "mldb server stopped unexpectedly (details):", e);
						// An empty list tells the callback that devices from the lost connection
						// are gone.
						fCallback.newState(new DeviceInfo[0]);
					}
				}
				try {
					// Waits one second between restarts.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					if(!monitor.isCanceled())
						logger.log(Level.WARNING, "interrupted", e);
					else
						break;
				}

			}
			// The loop ends only on cancellation, so this is the only result.
			return Status.CANCEL_STATUS;
		}
	};


	/** @return the path of the mldb binary */
	public File getMldbPath() {
		return fMldbPath;
	}

	/** Ask the job to stop as soon as possible */
	public void cancel() {
		job.cancel();
	}

}
