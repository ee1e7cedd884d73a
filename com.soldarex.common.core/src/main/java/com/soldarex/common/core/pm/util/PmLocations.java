package com.soldarex.common.core.pm.util;

import com.google.gson.JsonParseException;
import com.soldarex.common.core.pm.model.FullRootInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PmLocations {

	private static final Logger logger = Logger.getLogger(PmLocations.class.getName());

	public static Path getUserHomeDir() {
		String home = System.getProperty("user.home");
		// Falls back to the working directory so callers always get a path.
		if (home == null) {
			// This is unexpected.
			logger.severe("Unexpected: user.home not set");
			return Paths.get(".");
		}
		return Paths.get(home);
	}

	public static FullRootInfo loadRootInfo() {
		Path work = getUserHomeDir();
		FullRootInfo info = null;

		// This file takes precedence; the one directly under home is read only when this one is
		// absent, unreadable, malformed or empty.
		Path mainLocation = work.resolve("SoldaRex").resolve(".metadata").resolve(".ml_pm.json");
		if (Files.isRegularFile(mainLocation)) {
			try {
				info = JSonUtils.readRootInfo(mainLocation);
			} catch (IOException | JsonParseException e) {
				logger.log(Level.WARNING, "Failed to load " + mainLocation, e);
			}
		}

		if (info == null) {
			// Fall back to the file directly under the home directory.
			Path oldLocation = work.resolve(".ml_pm.json");
			if (Files.isRegularFile(oldLocation)) {
				try {
					info = JSonUtils.readRootInfo(oldLocation);
				} catch (IOException | JsonParseException e) {
					logger.log(Level.WARNING, "Failed to load " + oldLocation, e);
				}
			}
		}

		// Never returns null: no loadable file, or one without roots, yields a fresh FullRootInfo.
		if (info == null || info.roots == null) {
			info = new FullRootInfo();
		}

		return info;
	}

}
