/*
 * Records the path of a package info file, derives a root directory from it, and compares
 * locations by that path string.
 */
package com.soldarex.common.core.pm.model;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.logging.Logger;

public class InstallLocation {
    public InstallLocation() {
    }

    public String package_info = "";

    private static final Logger logger = Logger.getLogger(InstallLocation.class.getName());

    /**
     * Walks up two parents, so "a/b/c/.ml_pm.json" gives "a/b". A string the file system rejects
     * returns null. A relative path with fewer than three name elements, such as "x/.ml_pm.json"
     * or the empty default, is logged and also returns null.
     */
    public Path getRootPath() {
        Path package_info_path;
        try {
            package_info_path = Paths.get(package_info);
        } catch (InvalidPathException ex) {
            logger.severe("Root path is not valid in the file system path:" + package_info);
            return null;
        }

        // package info location above the path: package\version\.ml_pm.json -> cut 2 to get to the root.
        int cut_names = 2;

        Path path = package_info_path;
        while (path != null && cut_names > 0) {
            path = path.getParent();
            --cut_names;
        }

        if (path == null) {
            logger.severe("Invalid package info path:" + package_info_path);
        }
        return path;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof InstallLocation))
            return false;
        InstallLocation pOther = (InstallLocation) other;
        return this.package_info.equals(pOther.package_info);
    }

    @Override
    public int hashCode() {
        return Objects.hash(package_info);
    }
}
