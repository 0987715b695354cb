/*
 * Mutable app-wide settings kept as static fields with defaults. Any class may read or change
 * them, and Util reads the sound and vibration flags on each beep.
 */
package com.sollavex.easyshare.util;

public class Config {
	
	public static String remoteAddress = "";
	public static boolean transEnable = false;
	public static int transMaxSize = 50;
	public static boolean ftpModuleEnable = false;
	public static String deviceName = "";
	public static boolean supportWifiDirect = false;
	public static boolean vibrateEnable = false;
	public static boolean soundPlayEnable = false;
	
	public static boolean wifiTransModule = false;
	public static String wifiDeviceName = "";
	public static String appName = "EasyShare";
	/**
	 * Copied from appName when the class loads, so a later change to appName does not update it.
	 */
	public static String saveFolderName = appName;
	
	public static boolean adEnable = true;
	public static boolean isTestModule = true;

}
