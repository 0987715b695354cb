/*
 * Fixed port numbers, intent extra keys, action names and key strings shared across the app.
 * FTPServer reads FTP_PORT to choose its listening port.
 */
package com.sollavex.easyshare.util;

public class Const {
	
	/**
	 * Changing this moves the port FTPServer listens on and the one FTP clients must use.
	 */
	public static final int FTP_PORT = 14520;
	
	// This port is to transmitting socket 
	public static final int TRANS_PORT = 55688;
	public static final int SOCKET_TIMEOUT = 5000;
	
	/**
	 * Keys for values put into intent extras: host, port, file name and file URL.
	 */
	public static final String EXTRAS_ADDRESS = "go_host";
	public static final String EXTRAS_PORT = "go_port";
	public static final String EXTRAS_FILE_NAME = "file_name";
	public static final String EXTRAS_FILE_URL = "file_url";
	
	/**
	 * Two action strings, each paired with a one-character type code below, "0" for address and
	 * "1" for file.
	 */
	public static final String ACTION_SEND_ADDRESS = "com.sollavex.easyshare.wifidirect.SEND_ADDRESS";
	public static final String ACTION_SEND_FILE = "com.sollavex.easyshare.wifidirect.SEND_FILE";
	public static final String ACTION_SEND_ADDRESS_TYPE = "0";
	public static final String ACTION_SEND_FILE_TYPE = "1";
	
	public static final String base641 = "YOUR_BASE64_PUBLIC_KEY_PART_1";
	public static final String base642 = "YOUR_BASE64_PUBLIC_KEY_PART_2";
	public static final String base643 = "YOUR_BASE64_PUBLIC_KEY_PART_3";
	public static final String base644 = "YOUR_BASE64_PUBLIC_KEY_PART_4";
	public static final String base645 = "YOUR_BASE64_PUBLIC_KEY_PART_5";
	public static final String base646 = "YOUR_BASE64_PUBLIC_KEY_PART_6";
	
	public static final String IAB_NO_AD_ID = "iab_no_ad";
}
