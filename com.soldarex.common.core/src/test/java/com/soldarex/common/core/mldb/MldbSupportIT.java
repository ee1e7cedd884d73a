/*
 * Builds an SDK-like tree in a temp folder and copies the built core bundle into its app/plugins
 * folder. It then starts an OSGi framework found through ServiceLoader and installs the bundles
 * the core needs from the test class path. Finally it loads MldbSupport through the core bundle
 * and calls its static lookups by reflection. The metadata/.packages file and the sdk folders set
 * the expectations: among the mldb copies under 0.23.0, 0.24.1 and 0.24.1/internal, and the empty
 * 0.25.0/tools, the lookup must return the internal one.
 */
package com.soldarex.common.core.mldb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The built core bundle, started lazily by Equinox from the plugins folder of an install inside an SDK
 * layout, locates that layout's mldb.
 */
class MldbSupportIT {

	/** The bundles the core bundle needs, from the test class path. */
	private static final List<String> NEEDED = List.of("org.eclipse.equinox.common", "org.eclipse.core.jobs", "gson",
			"org.osgi.util.function", "org.osgi.util.promise", "org.osgi.service.component-", "org.apache.felix.scr");

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards.
	 */
	@TempDir
	Path root;

	@Test
	void findsTheSdkLayoutAroundTheInstall() throws Exception {
		Files.createDirectories(root.resolve("metadata"));
		Files.createFile(root.resolve("metadata/.packages"));
		mldbAt("sdk/0.23.0/tools/mldb/mldb");
		mldbAt("sdk/0.24.1/tools/mldb/mldb");
		Path internal = mldbAt("sdk/0.24.1/internal/tools/mldb/mldb");
		Files.createDirectories(root.resolve("sdk/0.25.0/tools"));
		Path plugins = Files.createDirectories(root.resolve("app/plugins"));
		Path core = Files.copy(Path.of(System.getProperty("core.bundle")), plugins.resolve("com.soldarex.common.core.jar"));

		// With storage cleaning on first init, any bundle state left from an earlier run in the
		// osgi folder is wiped.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).findFirst().orElseThrow().newFramework(
				Map.of(Constants.FRAMEWORK_STORAGE, root.resolve("osgi").toString(), Constants.FRAMEWORK_STORAGE_CLEAN,
						Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			List<Bundle> bundles = new ArrayList<>();
			// Class-path entries are matched by file-name prefix. The trailing hyphen in one
			// prefix keeps longer artifact names that begin the same way from matching.
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				if (NEEDED.stream().anyMatch(name -> new File(entry).getName().startsWith(name))) {
					// A reference: URL installs the jar where it lies instead of copying it into
					// framework storage.
					bundles.add(context.installBundle("reference:" + new File(entry).toURI()));
				}
			}
			// The core bundle is only installed here, never started by the test.
			Bundle coreBundle = context.installBundle("reference:" + core.toUri());
			for (Bundle bundle : bundles) {
				bundle.start();
			}

			// Not started by hand: its lazy activation policy starts it when its class loads.
			Class<?> support = coreBundle.loadClass(MldbSupport.class.getName());
			// ACTIVE here proves that loading the class triggered the lazy activation.
			assertEquals(Bundle.ACTIVE, coreBundle.getState());
			// Expected paths go through toRealPath, so a temp folder reached through a symbolic
			// link still compares equal to what the bundle reports.
			assertEquals(plugins.toRealPath().toFile(), support.getMethod("getPluginsDirectory").invoke(null));
			assertEquals(root.resolve("app").toRealPath().toFile(), support.getMethod("getAppDirectory").invoke(null));
			assertEquals(root.toRealPath().toFile(), support.getMethod("getSdkLayoutRootDirectory").invoke(null));
			assertEquals(internal.toFile(), support.getMethod("findMldbBinaryInLayout").invoke(null));
		} finally {
			// Waits up to 10 seconds for the framework to stop before JUnit deletes the folder it
			// uses.
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	/**
	 * Copies the mldb from the mldb.stub property to a path under root. COPY_ATTRIBUTES carries
	 * its permissions, including the execute bit, over to the copy.
	 */
	private Path mldbAt(String path) throws IOException {
		Path mldb = root.resolve(path);
		Files.createDirectories(mldb.getParent());
		return Files.copy(Path.of(System.getProperty("mldb.stub")), mldb, StandardCopyOption.COPY_ATTRIBUTES);
	}
}
