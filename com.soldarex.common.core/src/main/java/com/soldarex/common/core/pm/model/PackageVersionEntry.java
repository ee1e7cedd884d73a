/*
 * Pairs a version string with a relative path and compares entries by both values.
 */
package com.soldarex.common.core.pm.model;

import java.util.Objects;

public class PackageVersionEntry {

    public PackageVersionEntry() {
    }

    public String version = "";
    public String rel_path = "";

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PackageVersionEntry))
            return false;

        PackageVersionEntry pOther = (PackageVersionEntry) other;
        // Both fields start as empty strings, and these calls assume they stay non-null on this
        // object.
        if (!this.version.equals(pOther.version))
            return false;
        if (!this.rel_path.equals(pOther.rel_path))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, rel_path);
    }
}
