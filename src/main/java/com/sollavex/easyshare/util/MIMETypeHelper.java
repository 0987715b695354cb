/*
 * Maps a file name to "image", "audio" or "video" by looking up its lower-cased extension in three
 * fixed lists.
 */
package com.sollavex.easyshare.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tells the media kind of a file from the extension of its name.
 */
public class MIMETypeHelper {
	
	private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "flac", "amr", "mid");
	private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "avi", "mov", "wmv", "webm");

	/**
	 * Returns "image", "audio" or "video", or "" for any other name.
	 */
	public static String getMIMEType(String name) {
		int dot = name.lastIndexOf('.');
		// Takes the text after the last dot and lower-cases it with a fixed locale: "b.MP3" gives
		// "mp3" and so "audio". A name with no dot, or one ending in a dot, gives "", which no
		// list holds.
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
		if (IMAGE.contains(ext)) {
			return "image";
		} else if (AUDIO.contains(ext)) {
			return "audio";
		} else if (VIDEO.contains(ext)) {
			return "video";
		}
		return "";
	}
}
