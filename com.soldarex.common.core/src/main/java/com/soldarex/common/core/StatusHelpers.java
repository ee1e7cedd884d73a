/*
 * Builds Eclipse IStatus objects at a chosen severity, all tagged with this bundle's ID, and
 * offers fail methods that wrap an error status in a CoreException and throw it, so a caller can
 * abort in one line.
 */
package com.soldarex.common.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class StatusHelpers {
	/**
	 * The plug-in ID of 'this' bundle.
	 */
	public static final String BUNDLE_ID = "com.soldarex.common.core";

	private StatusHelpers () {
	}

	public static IStatus createInfoStatus(String msg, Throwable t) {
		return createStatus(IStatus.INFO, msg, t);
	}

	public static IStatus createWarningStatus(String msg, Throwable t) {
		return createStatus(IStatus.WARNING, msg, t);
	}

	public static IStatus createErrorStatus(String msg, Throwable t) {
		return createStatus(IStatus.ERROR, msg, t);
	}


	private static IStatus createStatus(int type, String msg, Throwable t) {
		return new Status(type, BUNDLE_ID, msg, t);
	}

	public static void fail(String msg, Throwable cause) throws CoreException {
		IStatus status = createErrorStatus(msg, cause);
		throw new CoreException(status);
	}

	public static void fail(String msg) throws CoreException{
		// A null cause yields an error status with no exception attached.
		fail(msg, null);
	}

}
