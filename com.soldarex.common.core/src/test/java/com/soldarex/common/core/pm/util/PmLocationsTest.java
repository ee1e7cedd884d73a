/*
 * Tests PmLocations and JSonUtils with user.home pointed at a temp folder. The root file under
 * SoldaRex/.metadata lists package-info files, and each root path is derived from one of them.
 * Package info maps package ids to versions with relative paths. A version file points back to its
 * package info by a relative path. An empty or malformed root file falls back to ~/.ml_pm.json,
 * and with neither file the root list is empty. Malformed package info throws gson's
 * JsonSyntaxException.
 */
package com.soldarex.common.core.pm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonSyntaxException;
import com.soldarex.common.core.pm.model.FullRootInfo;
import com.soldarex.common.core.pm.model.PackageInfo;
import com.soldarex.common.core.pm.model.PackageVersionEntry;
import com.soldarex.common.core.pm.model.VersionData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PmLocationsTest {

	@TempDir
	Path home;
	private String realHome;

	@BeforeEach
	void useTestHome() {
		// setProperty returns the old home, which restoreHome puts back after each test.
		realHome = System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void restoreHome() {
		System.setProperty("user.home", realHome);
	}

	private Path write(String path, String content) throws Exception {
		Path file = home.resolve(path);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}

	@Test
	void readsRootPackageAndVersionInfoAndFollowsTheirPaths() throws Exception {
		Path r1 = home.resolve("r1");
		// The root path is the folder above .pm: r1/.pm/.ml_pm.json gives r1. The second root's
		// file is never written.
		write("SoldaRex/.metadata/.ml_pm.json", "{\"roots\": [{\"package_info\": \"" + r1.resolve(".pm/.ml_pm.json")
				+ "\"}, {\"package_info\": \"" + home.resolve("r2/.pm/.ml_pm.json") + "\"}]}");
		Path packageInfoFile = write("r1/.pm/.ml_pm.json", "{\"packages\": {\"tools\": [{\"version\": \"1.0\", "
				+ "\"rel_path\": \"tools/1.0\"}, {\"version\": \"1.1\", \"rel_path\": \"tools/1.1\"}], "
				+ "\"sdk\": [{\"version\": \"0.24\", \"rel_path\": \"sdk/0.24\"}]}}");
		// From r1/tools/1.1, the relative path ../../.pm/.ml_pm.json leads to r1/.pm/.ml_pm.json.
		Path versionFile = write("r1/tools/1.1/version.json", "{\"package_info\": \"../../.pm/.ml_pm.json\", "
				+ "\"version\": \"1.1\", \"package_name\": \"Tools\", \"package_id\": \"tools\", "
				+ "\"dependencies\": [{\"name\": \"sdk\", \"versions\": [{\"version\": \"0.24\", \"rel_path\": \"sdk/0.24\"}]}]}");

		FullRootInfo rootInfo = PmLocations.loadRootInfo();
		// Both listed roots are returned even though r2's package-info file does not exist.
		assertEquals(2, rootInfo.roots.size());
		assertEquals(r1, rootInfo.roots.get(0).getRootPath());

		PackageInfo packageInfo = JSonUtils.readPackageInfo(packageInfoFile);
		List<PackageVersionEntry> tools = packageInfo.packages.get("tools");
		assertEquals(2, tools.size());
		// rel_path tools/1.1 is resolved against the root of the package-info file: r1 plus
		// tools/1.1.
		assertEquals(r1.resolve("tools/1.1"), packageInfo.getPath(packageInfoFile, tools.get(1).rel_path));

		VersionData version = JSonUtils.readVersionData(versionFile);
		assertEquals("sdk", version.dependencies[0].name);
		// Path.equals compares paths as written, so this match shows that the ../.. in the path
		// comes back resolved away.
		assertEquals(packageInfoFile, version.getPackageInfoPath(versionFile));
	}

	@Test
	void fallsBackFromAnEmptyOrMalformedFileToTheHomeFileThenToNoRoots() throws Exception {
		// An empty root file falls through to the one in the home folder.
		write("SoldaRex/.metadata/.ml_pm.json", "");
		write(".ml_pm.json", "{\"roots\": [{\"package_info\": \"/old/.pm/.ml_pm.json\"}]}");
		assertEquals(Path.of("/old"), PmLocations.loadRootInfo().roots.get(0).getRootPath());
		// Truncated JSON in the root file also falls through, instead of throwing.
		write("SoldaRex/.metadata/.ml_pm.json", "{\"roots\": [");
		assertEquals(Path.of("/old"), PmLocations.loadRootInfo().roots.get(0).getRootPath());

		Files.delete(home.resolve(".ml_pm.json"));
		// With neither file present, the result is an empty root list rather than an exception.
		assertTrue(PmLocations.loadRootInfo().roots.isEmpty());
	}

	@Test
	void rejectsMalformedJson() throws Exception {
		Path broken = write("broken/.ml_pm.json", "{\"packages\": [");
		assertThrows(JsonSyntaxException.class, () -> JSonUtils.readPackageInfo(broken));
	}
}
