/*
 * Shows a path selected in the host file browser by starting an OS-specific command as a separate
 * process that is not waited on; a launch failure is thrown as a CoreException carrying an error
 * status.
 */
package com.soldarex.common.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;

public class HostFileSystemExplorer {
	private String path;

	public HostFileSystemExplorer(String path) {
		this.path = path;
	}

	public void open () throws CoreException {
		List<String> arguments = new ArrayList<>();

		if (OsSupport.runningOnWindows()) {
			arguments.add("explorer");
			arguments.add("/select," + new File(path).getAbsolutePath());
		}
		else if (OsSupport.runningOnOsx()) {
			arguments.add("open");
			arguments.add("-R");
			arguments.add(new File(path).getAbsolutePath());
		}
		else if (OsSupport.runningOnLinux()) {
			arguments.add("dbus-send");
			arguments.add("--print-reply");
			arguments.add("--dest=org.freedesktop.FileManager1");
			arguments.add("/org/freedesktop/FileManager1");
			arguments.add("org.freedesktop.FileManager1.ShowItems");
			// The desktop file-manager interface takes an array of file URIs plus a string
			// argument, which is passed empty here; toURI turns the absolute path into a file:
			// URI.
			arguments.add("array:string:" + new File(path).getAbsoluteFile().toURI());
			arguments.add("string:");
		}

		ProcessBuilder pb = new ProcessBuilder();
		pb.command(arguments);
		try {
			pb.start();
		} catch (IOException e) {
			throw new CoreException(StatusHelpers.createErrorStatus("Failed to launch file browser", e));
		}
	}
}
