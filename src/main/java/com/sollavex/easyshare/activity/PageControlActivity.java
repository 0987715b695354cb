/*
 * Runs the main page. onCreate copies the stored sound, vibrate and save-folder settings into
 * Config before it starts ReceiverAsyncTask, so the receiver sees them, and onDestroy shuts the
 * receiver down. The banner view is kept in a static field so that stopAd, being static, can hide
 * it while the page lives. onDestroy clears that field so a destroyed page is not touched.
 */
package com.sollavex.easyshare.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sollavex.easyshare.R;
import com.sollavex.easyshare.db.DBHelper;
import com.sollavex.easyshare.util.Config;
import com.sollavex.easyshare.util.Util;
import com.sollavex.easyshare.wifidirect.ReceiverAsyncTask;

/**
 * Main page: the received-files list, the ad banner and the way to the settings page. It loads
 * the stored settings into Config and runs the file receiver while it lives.
 */
public class PageControlActivity extends Activity {
	
	private static View adView;
	
	private ReceiverAsyncTask receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_control);
		
		DBHelper dbHelper = new DBHelper(this);
		Config.soundPlayEnable = dbHelper.isSoundPlayEnable();
		Config.vibrateEnable = dbHelper.isVibrateEnable();
		Config.saveFolderName = dbHelper.getSaveFolderName();
		dbHelper.close();
		
		((ListView)findViewById(R.id.fileLV)).setAdapter(FilePageAdapter.getInstance(this));
		adView = findViewById(R.id.adView);
		// Config.adEnable is read once, here in onCreate; a later change reaches a live banner
		// through stopAd.
		if (!Config.adEnable) {
			stopAd();
		}
		
		receiver = new ReceiverAsyncTask(this);
		receiver.execute();
	}
	
	public void openSetting(View v) {
		Util.changeView(this, SettingActivity.class, new Bundle());
	}
	
	public static void stopAd() {
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		receiver.shutdown();
		adView = null;
		super.onDestroy();
	}
}
