package com.evrelin;

/**
 * aar编译标记
 */
public class AarConfig {
	/**
	 * True marks the build as an AAR library rather than a standalone project.
	 */
	public static final boolean IS_AAR_LIB = true;// 是否为工程形式或AAR 的标记
}
