/*
 * Locates the mldb executable. It starts from the directory holding this bundle and accepts it
 * only when that directory is named plugins. From there it walks up to ten parents looking for an
 * SDK root, then scans the root's version folders, newest first, for an executable mldb. When any
 * step finds nothing, it falls back to the first executable mldb on PATH. Failures are logged and
 * returned as null rather than thrown.
 */
package com.soldarex.common.core.mldb;

import com.soldarex.common.core.Activator;
import com.soldarex.common.core.OsSupport;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.BundleContext;

public final class MldbSupport {

	private static final Logger logger = Logger.getLogger(MldbSupport.class.getName());

	private MldbSupport() {
	}


	/**
	 * On Windows both the PATH search and the SDK-relative paths look for mldb.exe.
	 */
	private static final String mldb_binary = OsSupport.runningOnWindows() ? "mldb.exe" : "mldb";
	private static final String mldb_mlsdk_rel_path = "tools/mldb/"+mldb_binary;
	private static final String internal_mldb_mlsdk_rel_path = "internal/tools/mldb/"+mldb_binary;

	public static File findExecutableOnPath (String binaryName) {
		String path = System.getenv("PATH");
		if(path == null)
			return null;

		// Directories are tried in PATH order, and the first regular, executable file wins.
		for(String dir : path.split(File.pathSeparator)) {
			File file = new File(dir, binaryName);
			if(file.isFile() && file.canExecute()) {
				return file.getAbsoluteFile();
			}
		}
		return null;
	}

	public static File getPluginsDirectory() {
		BundleContext ctx = Activator.getContext();
		if(ctx == null) {
			logger.warning("No bundle context found when queries for the bundle directory");
			return null;
		}
		try {
			File bundleFile = FileLocator.getBundleFile(ctx.getBundle()).getCanonicalFile();
			File parent = bundleFile.getParentFile();
			if(parent == null) {
				logger.log(Level.WARNING, "No parent in "+bundleFile);
				return null;
			}
			// Only a standard install layout is accepted; a bundle run from any other folder
			// yields null, and the layout-based lookups give up.
			if(!parent.getName().equals("plugins")) {
				logger.log(Level.FINE, "No plugins folder in "+parent);
				return null;
			}
			logger.log(Level.FINER, "Install directory: "+parent);
			return parent;
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failed to locate bundle file", e);
			return null;
		}
	}

	public static File getAppDirectory() {
		File pluginsDir = getPluginsDirectory();
		File appDir;
		// With plugins at App.app/Contents/Eclipse/plugins, the four ".." steps reach Eclipse,
		// Contents, App.app, and then the folder containing App.app. Elsewhere the app directory
		// is the direct parent of plugins.
		if(pluginsDir == null)
			appDir = null;
		else if(OsSupport.runningOnOsx())
			// OSX has a Contents/Eclipse/plugins/... hierarchy
			appDir = new File(pluginsDir, "../../../..");
		else
			appDir = pluginsDir.getParentFile();
		return appDir;
	}

	public static File getSdkLayoutRootDirectory() {
		File pluginsDir = getPluginsDirectory();
		if(pluginsDir == null)
			return null;
		return findSdkLayoutFromChildDirectory(pluginsDir);
	}

	public static File findSdkLayoutFromChildDirectory(File sdkChildLocation) {
		if(sdkChildLocation == null)
			return null;

		int maxLevels = 10; // Limits how far up the search walks
		File dir = sdkChildLocation;
		for(int i=0; i<maxLevels; i++) {
			// The starting directory is never tested itself. From /opt/x/root/plugins the
			// candidates are root, x, opt and then /, after which getParentFile returns null and
			// the search ends.
			dir = dir.getParentFile();
			if(dir == null)
				return null;
			else if(isSdkRootFolder(dir)) {
				return dir;
			}
		}
		return null;
	}

	private static boolean hasSubDir(final File folder, String folderName) {
		File subDir = new File(folder, folderName);
		return subDir.isDirectory();
	}

	private static boolean isSdkRootFolder(final File folder) {
		File metaData = new File(folder, "metadata/.packages");
		if(metaData.isFile())
			return true;

		// No metadata, but other heuristics
		if(!hasSubDir(folder, "tools"))
			return false;

		if(hasSubDir(folder, "mlsdk") || hasSubDir(folder, "sdk"))
			return true;

		return false;
	}

	public static File findMldbInSdk(File sdkRoot) {
		if(sdkRoot == null)
			return null;

		File mlsdk = new File(sdkRoot, "mlsdk");
		// mlsdk is preferred, and sdk is tried only when mlsdk is not a directory.
		if(!mlsdk.isDirectory())
			mlsdk = new File(sdkRoot, "sdk");
		if(!mlsdk.isDirectory()) {
			logger.log(Level.FINE, "No MLSDK folder found at "+sdkRoot);
			return null;
		}

		String[] files = mlsdk.list();
		if(files == null) {
			logger.log(Level.WARNING, "Failed to list MLSDK at "+mlsdk);
			return null;
		}

		Arrays.sort(files, MldbSupport::compareVersions);

		// The names are sorted as versions and walked from the end, so "0.10.0" is tried before
		// "0.9.0". The first version folder with an mldb wins.
		for(int index = files.length-1; index >= 0; index--) {
			File sdk = new File(mlsdk, files[index]);
			if(sdk.isDirectory()) {
				File mldb = findMldbInMlsdkFolder(sdk);
				if(mldb != null) {
					logger.log(Level.FINER, "For sdk "+sdkRoot+" found mldb in "+mldb);
					return mldb;
				}
			}
		}

		logger.log(Level.FINER, "For sdk "+sdkRoot+" did not find mldb");
		return null;
	}


	/**
	 * Compares names such as "0.9.0" and "0.10.0" part by part, split at '.' and '-', numerically
	 * where both parts are numbers and as text otherwise.
	 */
	private static int compareVersions(String name1, String name2) {
		String[] parts1 = name1.split("[.-]"), parts2 = name2.split("[.-]");
		for(int i=0; i<Math.min(parts1.length, parts2.length); i++) {
			// Parts of at most nine digits are compared as numbers, so "10" beats "9", and
			// parseInt stays within int range. Longer digit runs and mixed pairs such as "rc4"
			// against "1" compare as text.
			int result = parts1[i].matches("\\d{1,9}") && parts2[i].matches("\\d{1,9}")
					? Integer.compare(Integer.parseInt(parts1[i]), Integer.parseInt(parts2[i])) : parts1[i].compareTo(parts2[i]);
			if(result != 0)
				return result;
		}
		// When all shared parts tie, the shorter name sorts first, so "1.2.3" precedes
		// "1.2.3-rc4".
		return Integer.compare(parts1.length, parts2.length);
	}

	/** @param mlsdkFolder is a folder like "sdk/1.2.3-rc4" */
	public static File findMldbInMlsdkFolder (File mlsdkFolder) {
		// Prefer an mldb from the internal folder
		File internalMldb = new File(mlsdkFolder, internal_mldb_mlsdk_rel_path);
		// canExecute is false for a missing file, so both absence and lack of permission fall
		// through to the next location.
		if(internalMldb.canExecute())
			return internalMldb;

		// Regular location
		File mldb = new File(mlsdkFolder, mldb_mlsdk_rel_path);
		if(mldb.canExecute())
			return mldb;

		return null;
	}


	public static File findMldbBinaryInLayout () {
		File sdk = getSdkLayoutRootDirectory();
		if(sdk != null) {
			File mldb = findMldbInSdk(sdk);
			if(mldb != null)
				return mldb;
		}

		return findMldbBinaryOnPath();
	}

	public static File findMldbBinaryOnPath () {
		return findExecutableOnPath(mldb_binary);
	}



}
