/*
 * Reads a JSON file into one of three model types with Gson. Each public method passes its own
 * class to one generic reader that opens, parses and closes the file.
 */
package com.soldarex.common.core.pm.util;

import com.google.gson.Gson;
import com.soldarex.common.core.pm.model.FullRootInfo;
import com.soldarex.common.core.pm.model.PackageInfo;
import com.soldarex.common.core.pm.model.VersionData;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;

public class JSonUtils {

	private JSonUtils() {
	}

	private static <X> X readJSonFromFile(Path file, Class<X> klass) throws FileNotFoundException, IOException {
		try (FileReader reader = new FileReader(file.toFile())) {
			// An empty file yields null rather than an exception, and malformed JSON throws Gson's
			// unchecked JsonParseException, which the declared IOException does not cover.
			return new Gson().fromJson(reader, klass);
		}
	}

	public static FullRootInfo readRootInfo(Path file) throws FileNotFoundException, IOException {
		return readJSonFromFile(file, FullRootInfo.class);
	}

	public static PackageInfo readPackageInfo(Path file) throws FileNotFoundException, IOException {
		return readJSonFromFile(file, PackageInfo.class);
	}

	public static VersionData readVersionData(Path file) throws FileNotFoundException, IOException {
		return readJSonFromFile(file, VersionData.class);
	}

}
