package com.soldarex.common.core.pm.model;

/**
 * The constants used to get the runtime data from the device
 */
public class RuntimeInfoConstants {

    public static final String ML_PM_JSON_FILENAME = ".ml_pm.json";
    public static final String ML_MAGIC_LEAP_FOLDER_NAME = "SoldaRex";
    public static final String ML_METADATA_FOLDER_NAME = ".metadata";
    /**
     * This is the step PackageInfo.getPath takes from a package info directory towards its root.
     */
    public static final String REL_ROOT_PATH = "..";

    private RuntimeInfoConstants() {

    }
}
