package com.soldarex.common.core.pm.model;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * <p>
 * Represents a json structure.</p>
 */
public class PackageInfo {

    /** Relative path from the current location (package info) to the root. */
    public final String rel_root_path = RuntimeInfoConstants.REL_ROOT_PATH;

    /** packages stored underneath the root. */
    public final Map<String, List<PackageVersionEntry>> packages = new HashMap<String, List<PackageVersionEntry>>();

    /** return the path to the location of the root described by this package info location */
    public Path getPath(Path pathToPackageInfo, String rootRelPath) {
        // Goes from the package info file's directory up by REL_ROOT_PATH, then down rootRelPath.
        // For example, "r/x/.ml_pm.json" with "pkg/1.0" gives "r/pkg/1.0". The path must have a
        // parent.
        return pathToPackageInfo.getParent().resolve(RuntimeInfoConstants.REL_ROOT_PATH).resolve(rootRelPath).normalize();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PackageInfo)) {
            return false;
        }
        PackageInfo pOther = (PackageInfo) other;

        if (!this.packages.equals(pOther.packages)) {
            return false;
        }

        // Compares the field, while getPath always uses the constant.
        if (!this.rel_root_path.equals(pOther.rel_root_path)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(rel_root_path, packages);
    }
    
}
