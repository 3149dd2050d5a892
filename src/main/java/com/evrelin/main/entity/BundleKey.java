/*
 * Holds the shared string constant "result" in one place, so every user reads the same key.
 */
package com.evrelin.main.entity;

public class BundleKey {
	public static final String RESULT = "result";
}
