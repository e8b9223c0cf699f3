/*
 * Holds process-wide build settings: a fixed build type and a mutable debug flag.
 */
package com.lo2.base;

import com.lo2.helpers.BuildType;

public class AppConfig {

	public static final BuildType ENVIRONMENT = BuildType.PROD;

	public static boolean debugEnabled = true;
}
