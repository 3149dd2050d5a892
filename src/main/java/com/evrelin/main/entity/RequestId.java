/*
 * Request code constants with distinct values, so camera permission and barcode scan results can
 * be told apart.
 */
package com.evrelin.main.entity;

public class RequestId {
	public static final int REQUEST_CAMERA_PERMISSION = 10015;
	public static final int SCAN_BAR_CODE = 10016;
}
