/*
 * Holds a dependency name with its list of version entries and compares them by value.
 */
package com.soldarex.common.core.pm.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DependencyData {
    public String name;
    public final List<PackageVersionEntry> versions = new ArrayList<>();

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DependencyData))
            return false;

        DependencyData pOther = (DependencyData) other;
        // The name may be null here.
        if (!Objects.equals(name, pOther.name))
            return false;

        // Versions are compared element by element in order, so the same entries in a different
        // order are not equal.
        if (!Objects.equals(versions, pOther.versions))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, versions);
    }

    @Override
    public String toString() {
        return new StringBuilder("{name:").append(this.name).append(", versions: ").append(this.versions.toString()).append("}").toString();
    }


}
