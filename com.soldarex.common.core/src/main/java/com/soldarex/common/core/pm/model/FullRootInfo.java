package com.soldarex.common.core.pm.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a json structure.
 */
public class FullRootInfo {
    /** List of valid roots (contains the locations of .ml_pm.json files in runtime). */
    public final List<InstallLocation> roots = new ArrayList<>();
}
