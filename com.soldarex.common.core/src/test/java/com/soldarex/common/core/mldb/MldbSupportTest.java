/*
 * Tests MldbSupport's lookups without OSGi. Outside an install it falls back to PATH and returns
 * null for an unknown name. It treats a folder holding both tools and mlsdk as an SDK root even
 * without metadata, and it picks the mldb of the highest version folder.
 */
package com.soldarex.common.core.mldb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MldbSupportTest {

	@Test
	void fallsBackToPathOutsideAnInstall() {
		// no running core bundle, so no layout: the stand-in is found on PATH
		assertEquals(MldbStub.MLDB.getAbsoluteFile().toPath().normalize().toFile(),
				MldbSupport.findMldbBinaryInLayout().toPath().normalize().toFile());
		// A name found nowhere on PATH gives null rather than an exception.
		assertNull(MldbSupport.findExecutableOnPath("no-such-mldb"));
	}

	@Test
	void recognisesAnSdkRootByToolsAndMlsdkWithoutMetadata(@TempDir Path root) throws Exception {
		Files.createDirectories(root.resolve("tools"));
		// tools alone makes no root
		Files.createDirectories(root.resolve("mlsdk/app/tools"));
		Path plugins = Files.createDirectories(root.resolve("mlsdk/app/plugins"));
		assertEquals(root.toFile(), MldbSupport.findSdkLayoutFromChildDirectory(plugins.toFile()));
	}

	@Test
	void takesTheMldbOfTheNewestSdkVersion(@TempDir Path root) throws Exception {
		// The versions are compared as numbers: as strings, 0.9.0 would sort after 0.10.0 and win.
		for (String version : new String[] { "0.9.0", "0.10.0" }) {
			Path mldb = Files.createDirectories(root.resolve("mlsdk/" + version + "/tools/mldb")).resolve("mldb");
			// Each candidate is an empty file marked executable.
			Files.createFile(mldb).toFile().setExecutable(true);
		}
		assertEquals(root.resolve("mlsdk/0.10.0/tools/mldb/mldb").toFile(), MldbSupport.findMldbInSdk(root.toFile()));
	}
}
