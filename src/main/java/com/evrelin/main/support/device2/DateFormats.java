/*
 * Shared date patterns: a compact day stamp and a full date-time in 24-hour form.
 */
package com.evrelin.main.support.device2;

import java.text.SimpleDateFormat;

public interface DateFormats {
	public static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
