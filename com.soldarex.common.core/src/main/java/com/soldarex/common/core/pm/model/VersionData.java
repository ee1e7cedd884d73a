/*
 * Holds a package's version record, including its dependency array. It resolves the package info
 * path it names relative to the file it was read from.
 */
package com.soldarex.common.core.pm.model;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

/**
 * <p>
 * Represents a json structure.</p>
 */
public class VersionData {

    public String package_info;
    public String version;
    public String package_name;
    public String package_id;
    public DependencyData[] dependencies;

    /**
     * Resolves package_info against the directory that holds thisFile and normalizes it, so
     * "a/b/v.json" with "../info.json" gives "a/info.json". A file with no parent, such as a bare
     * "v.json", throws NullPointerException.
     */
    public Path getPackageInfoPath(Path thisFile) {
        Objects.requireNonNull(thisFile);
        // get the parent of the version file
        Path thisDir = thisFile.getParent();

        Objects.requireNonNull(thisDir, "No parent path");
        return thisDir.resolve(this.package_info).normalize();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof VersionData)) {
            return false;
        }
        VersionData pOther = (VersionData) other;

        if (!Objects.equals(this.version, pOther.version)) {
            return false;
        }
        if (!Objects.equals(this.package_info, pOther.package_info)) {
            return false;
        }
        if (!Objects.equals(this.package_name, pOther.package_name)) {
            return false;
        }
        if (!Objects.equals(this.package_id, pOther.package_id)) {
            return false;
        }
        // Dependencies are compared element-wise with DependencyData.equals, and two null arrays
        // count as equal.
        if (!Arrays.equals(this.dependencies, pOther.dependencies)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // XORs the hash of three strings with the array hash. Equal objects still get equal hashes
        // because every field used here is also compared in equals.
        return Objects.hash(package_info, package_name, package_id) ^ Arrays.hashCode(dependencies);
    }

    @Override
    public String toString() {
        return new StringBuilder("{ver:").append(this.version)
                .append(", name: ").append(this.package_name)
                .append(", id: ").append(this.package_id)
                .append(", deps: ").append(Arrays.toString(this.dependencies))
                .append("}")
                .toString();
    }

}
