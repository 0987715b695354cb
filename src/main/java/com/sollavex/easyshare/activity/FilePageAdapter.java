/*
 * Holds the list of received files shown on the main page and lets the receiver's worker thread
 * append to it. getInstance with a context replaces the shared adapter; with null it returns the
 * last one made, or null if no page has made one yet.
 */
package com.sollavex.easyshare.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;

import java.io.File;

/**
 * The received-files list of the main page. Each main page makes its own; the receiver reaches
 * it with a null context.
 */
public class FilePageAdapter extends ArrayAdapter<File> {
	
	private static FilePageAdapter instance;
	
	private final Handler handler = new Handler(Looper.getMainLooper());

	private FilePageAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1);
	}
	
	public static FilePageAdapter getInstance(Context context) {
		if (context != null) {
			instance = new FilePageAdapter(context);
		}
		return instance;
	}
	
	/**
	 * Called from the receiver's worker thread; the list changes on the main thread.
	 */
	public void addItem(final File f) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				add(f);
			}
		});
	}
}
