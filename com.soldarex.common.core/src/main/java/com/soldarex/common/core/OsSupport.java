/*
 * Classifies the host OS from the os.name system property by lowercase substring checks and offers
 * one boolean test per OS family; the property is reread on every call, so nothing is cached.
 */
package com.soldarex.common.core;

public final class OsSupport {

	private OsSupport () {
	}

	private enum OsType {
		Windows, OsX, Linux, Unknown
	}

	private static OsType detectOs() {
		// Lowercasing lets names such as "Windows 10" or "Mac OS X" match the lowercase fragments
		// below.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("win") >= 0) {
			return OsType.Windows;
		} else if (os.indexOf("mac") >= 0 || os.indexOf("darwin") >= 0) {
			return OsType.OsX;
		} else if (os.indexOf("linux") >= 0) {
			return OsType.Linux;
		} else {
			return OsType.Unknown;
		}
	}

	public static boolean runningOnWindows() {
		return detectOs().equals(OsType.Windows);
	}

	public static boolean runningOnOsx() {
		return detectOs().equals(OsType.OsX);
	}

	public static boolean runningOnLinux() {
		return detectOs().equals(OsType.Linux);
	}

}
