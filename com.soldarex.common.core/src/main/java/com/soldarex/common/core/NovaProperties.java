/*
 * Holds the string keys of device system properties (board platform, build ID and OS, sign ID,
 * brand, model, serial number) as constants, so callers share one spelling of each key.
 */
package com.soldarex.common.core;

public class NovaProperties {

	public static final String PROPID_RO_BOARD_PLATFORM = "ro.board.platform";
	public static final String PROPID_RO_BUILD_ID = "ro.build.id";
	public static final String PROPID_RO_ML_BUILD_OS = "ro.ml.build.os";
	public static final String PROPID_RO_ML_BUILD_SIGNID = "ro.ml.build.signid";
	public static final String PROPID_RO_PRODUCT_BRAND = "ro.product.brand";
	public static final String PROPID_RO_PRODUCT_MODEL = "ro.product.model";
	public static final String PROPID_RO_SERIALNO = "ro.serialno";

}
