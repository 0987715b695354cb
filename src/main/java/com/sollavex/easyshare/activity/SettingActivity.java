/*
 * Runs a settings screen that loads stored preferences through DBHelper into static Config fields
 * and the widgets, then saves each change as the user edits. onCreate fills Config first, checks
 * the matching radio buttons through the set* helpers, and attaches key, text and focus listeners
 * to the three text fields so edits are stored at once. Radio button clicks route to the switch*
 * methods; the FTP one also starts a background export, the server, and a non-cancelable dialog
 * whose button turns FTP off again. Billing setup starts an inventory query whose listener decides
 * whether the sponsor row and ads stay on.
 */
package com.sollavex.easyshare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.sollavex.easyshare.R;
import com.sollavex.easyshare.db.DBHelper;
import com.sollavex.easyshare.ftp.FTPServer;
import com.sollavex.easyshare.util.Config;
import com.sollavex.easyshare.util.Const;
import com.sollavex.easyshare.util.FileHelper;
import com.sollavex.easyshare.util.Util;
import com.sollavex.iab.IabHelper;
import com.sollavex.iab.IabResult;
import com.sollavex.iab.Inventory;
import com.sollavex.iab.Purchase;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends Activity {
	
	/**
	 * Opened in onCreate and used by every listener to store settings; listeners fire only after
	 * onCreate, so it is set by then.
	 */
	private DBHelper dbHelper;
	/**
	 * Built by showPcConnectionDialog; switchFtpModule needs it set before it clicks its button
	 * when the server fails to start.
	 */
	AlertDialog connectionDialog;
	
	/**
	 * Billing helper, set to null in onDestroy; onSponsor and onActivityResult use it without a
	 * null check.
	 */
	private IabHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_page);
		
		dbHelper = new DBHelper(this);
		Config.transMaxSize = dbHelper.getTransMaxSize();
		Config.deviceName = dbHelper.getDeviceName();
		
		EditText maxSizeET = (EditText)findViewById(R.id.maxSizeET);
		// Prefixing "" turns the int into text; passing the int alone would pick the setText
		// overload that treats it as a resource id.
		maxSizeET.setText(""+Config.transMaxSize);
		setMaxSizeEditEvent(maxSizeET);
		
		// initial ftp module state
		setFtpEnable(false);
		
		// initial sound display enable
		setSoundPlay(dbHelper.isSoundPlayEnable());
		
		// initial vibrate enable
		setVibrate(dbHelper.isVibrateEnable());
		
		// initial wifi transfer module enable
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
			// Devices without the Wi-Fi Direct feature get the module flagged on and its choice
			// row hidden; devices with the feature start with it off.
			setWiFiTransModule(true);
			LinearLayout ll = (LinearLayout) findViewById(R.id.wifiTransLL);
			ll.setVisibility(View.GONE);
		} else {
			setWiFiTransModule(false);
		}
		
		// initial wifi device name edit text
		EditText deviceNameET = (EditText)findViewById(R.id.wifiDeviceNameET);
		// An empty stored name leaves the field's layout text in place.
		if (!"".equals(Config.deviceName)) {
			deviceNameET.setText(Config.deviceName);
		}
		// Must run after the Wi-Fi module state is set, because it disables the field when
		// Config.wifiTransModule is false.
		setDeviceNameEditEvent(deviceNameET);
		
		// initial save folder name
		setSaveFolderName(dbHelper.getSaveFolderName());
		
		/** Remove ads **/
		mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        
        // Setup finishes asynchronously; only on success is the owned-items query started, and its
        // result arrives in mQueryFinishedListener.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    List<String> skuList = new ArrayList<String>();
                    skuList.add("iab_no_ad");
                    mHelper.queryInventoryAsync(true, null, mQueryFinishedListener);
                }
            }
        });
	}
	
	/**
	 * Passes the field's text untrimmed, unlike the text watcher, which trims before saving.
	 */
	public void changeTransMaxSize(EditText et) {
		String size = et.getText().toString();
		updateTransMaxSize(size);
	}
	
	/**
	 * Empty input becomes 50 on screen and in the database; that setText re-enters onTextChanged,
	 * which calls this again with "50". Text that is not a whole number makes parseInt throw
	 * NumberFormatException.
	 */
	public void updateTransMaxSize(String size) {
		if ("".equals(size)) {
			size = "50";	// if size is empty, set default to "50"
			EditText et = (EditText)findViewById(R.id.maxSizeET);
			et.setText(size);
		}
		dbHelper.updateTransMaxSize(Integer.parseInt(size));
	}
	
	private void setMaxSizeEditEvent(final EditText et) {
		et.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// ENTER and DEL both save; only ENTER is consumed, so DEL still reaches the field,
				// and the watcher then saves the shortened value.
				if (keyCode == KeyEvent.KEYCODE_ENTER ||
						keyCode == KeyEvent.KEYCODE_DEL) {
					changeTransMaxSize(((EditText)v));
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						return true;
					}
				}
				return false;
			}
		});
		// Saves on every text change; the setText call in updateTransMaxSize also comes back
		// through here.
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				updateTransMaxSize(s.toString().trim());
			}
		});
	}
	
	private void setDeviceNameEditEvent(final EditText et) {
		et.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER ||
						keyCode == KeyEvent.KEYCODE_DEL) {
					// Saves the untrimmed text, while the watcher below saves it trimmed.
					String deviceName = ((EditText)v).getText().toString();
					dbHelper.updateDeviceName(deviceName);
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						return true;
					}
				}
				return false;
			}
		});
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				dbHelper.updateDeviceName(s.toString().trim());
			}
		});
		// When focus leaves an empty field, the default name is put back and stored, so an empty
		// name saved by the watcher does not outlast the edit.
		et.setOnFocusChangeListener(new OnFocusChangeListener() {

	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (!et.hasFocus() &&
	            		"".equals(et.getText().toString())) {
	            	String defaultName = getResources().getString(
	            			R.string.device_default_name);
	            	et.setText(defaultName);
	            	dbHelper.updateDeviceName(defaultName);
	            }
	        }
	    });
		// The field stays locked while the Wi-Fi transfer module is off; switchWiFiTransEnable
		// toggles it later.
		if (!Config.wifiTransModule) {
			et.setEnabled(false);
		}
	}
	
	
	private void setSaveFolderName(String folderName) {
		EditText et = (EditText)findViewById(R.id.saveFolderET);
		// The text is set before setEditEvent attaches the watcher, so filling the field here does
		// not trigger a save.
		et.setText(folderName);
		setEditEvent(et);
	}
	
	private void setEditEvent(final EditText et) {
		et.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;

				// Same rule as the other fields: ENTER is consumed, DEL passes on after saving.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					changeSaveFolderName((EditText)v);
					result = true;
				} else if (keyCode == KeyEvent.KEYCODE_DEL) {
					changeSaveFolderName((EditText)v);
				}
				return result;
			}
			
		});
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An emptied field is refilled with Config.appName; that setText fires this
				// watcher again and saves appName, and the outer call then maps "" to appName too.
				if (s == null || "".equals(s.toString().trim())) {
					EditText et = (EditText)findViewById(R.id.saveFolderET);
					et.setText(Config.appName);
				}
				updateSaveName(s.toString().trim());
			}
		});
	}
	
	/**
	 * The view argument is ignored; the text is read from saveFolderET by id.
	 */
	public void changeSaveFolderName(View v) {
		EditText et = (EditText)findViewById(R.id.saveFolderET);
		String folderName = et.getText().toString();
		updateSaveName(folderName);
	}
	
	public void updateSaveName(String folderName) {
		if ("".equals(folderName)) {
			folderName = Config.appName;	// if folder name is empty, set name to default
		}
		// Kept in Config as well as the database so other code sees the new name without
		// rereading.
		Config.saveFolderName = folderName;
		dbHelper.updateSaveFolderName(folderName);
	}
	
	public void switchFtpModule(View v) {
		// Both FTP radio buttons call this; the clicked button's id decides the new state, and
		// nothing happens when it matches Config.
		boolean isEnable = v.getId() == R.id.ftpModuleEnableRB;
		if (isEnable != Config.ftpModuleEnable) {
			Config.ftpModuleEnable = isEnable;
			if (Config.ftpModuleEnable) {
				// The export runs on its own thread to keep the UI thread free; it may still be
				// running when the server starts.
				new Thread() {
					@Override
					public void run() {
						FileHelper.exportAllFilePath();
					}
				}.start();
				
				// Shown before the server start so connectionDialog exists for the failure branch
				// below; being non-cancelable, it stays up until its button is pressed.
				showPcConnectionDialog(R.string.ftp_module, R.string.cancel_button);
				
				// Track change event.
				EasyTracker.getTracker().sendEvent("FTP",
						"start", "start ftp", null);
				
				if (!FTPServer.startFtpServer()) {
					// Same as the dialog's button: the module goes back off and the list is deleted.
					connectionDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					Util.showToast(this, getString(R.string.ftp_start_fail));
				}
			}
		}
	}
	
	private void showPcConnectionDialog(int title, int buttonShow) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.pc_connection_dialog, null);
		
		TextView connectInfoTV = (TextView)v.findViewById(R.id.connectInfoTV);
		// Shows the local IP address and Const.FTP_PORT so a PC client knows where to connect.
		connectInfoTV.setText(Util.getMessage(this, R.string.connect_info,
				Util.getLocalIPAddress(this), String.valueOf(Const.FTP_PORT)));

		connectionDialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setView(v)
		.setCancelable(false)
		.setPositiveButton(buttonShow,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Resets the radio buttons and Config flag, removes the export log, then
						// closes the server.
						setFtpEnable(false);
						FileHelper.deleteAllFileExportLog();
						
						// Track change event.
						EasyTracker.getTracker().sendEvent("FTP",
								"close", "close ftp", null);
						
						FTPServer.closeFtpServer();
					}
				}).show();
	}
	
	public void switchSoundPlayEnable(View v) {
		boolean isEnable = v.getId() == R.id.soundPlayEnableRB;
		// Stores only on a real change, so clicking the already checked button writes nothing.
		if (isEnable != Config.soundPlayEnable) {
			Config.soundPlayEnable = isEnable;
			dbHelper.updateSoundPlayEnable(Config.soundPlayEnable);
		}
	}
	
	public void switchVibrateEnable(View v) {
		boolean isEnable = v.getId() == R.id.vibrateEnableRB;
		if (isEnable != Config.vibrateEnable) {
			Config.vibrateEnable = isEnable;
			dbHelper.updateVibrateEnable(Config.vibrateEnable);
		}
	}
	
	public void switchWiFiTransEnable(View v) {
		boolean isEnable = v.getId() == R.id.wifiTransEnableRB;
		// Unlike sound and vibrate, this choice is kept only in Config and the field's enabled
		// state, not in the database.
		if (isEnable != Config.wifiTransModule) {
			Config.wifiTransModule = isEnable;
		}
		EditText deviceNameET = (EditText)findViewById(R.id.wifiDeviceNameET);
		if (isEnable) {
			deviceNameET.setEnabled(true);
		} else {
			deviceNameET.setEnabled(false);
		}
	}
	
	public void onSponsor(View v) {
		// Request code 10001 comes back through onActivityResult to mHelper, and the outcome
		// reaches mPurchaseFinishedListener; getParent() is used as the launching activity.
		mHelper.flagEndAsync();
        mHelper.launchPurchaseFlow(this.getParent(), "iab_no_ad", 10001, 
        		mPurchaseFinishedListener);
    }
	
	private void setFtpEnable(boolean ftpModuleEnable) {
		// Each set* helper checks the matching radio button and mirrors the value in Config
		// without touching the database.
		int id = R.id.ftpModuleDisableRB;
		if (ftpModuleEnable) {
			id = R.id.ftpModuleEnableRB;
		}
		RadioButton rb = (RadioButton)findViewById(id);
		rb.setChecked(true);
		Config.ftpModuleEnable = ftpModuleEnable;
	}
	
	private void setWiFiTransModule(boolean wifiTransModuleEnable) {
		int id = R.id.wifiTransDisableRB;
		if (wifiTransModuleEnable) {
			id = R.id.wifiTransEnableRB;
		}
		RadioButton rb = (RadioButton)findViewById(id);
		rb.setChecked(true);
		Config.wifiTransModule = wifiTransModuleEnable;
	}
	
	private void setSoundPlay(boolean soundPlayEnable) {
		int id = R.id.soundPlayDisableRB;
		if (soundPlayEnable) {
			id = R.id.soundPlayEnableRB;
		}
		RadioButton rb = (RadioButton)findViewById(id);
		rb.setChecked(true);
		Config.soundPlayEnable = soundPlayEnable;
	}
	
	private void setVibrate(boolean vibrateEnable) {
		int id = R.id.vibrateDisableRB;
		if (vibrateEnable) {
			id = R.id.vibrateEnableRB;
		}
		RadioButton rb = (RadioButton)findViewById(id);
		rb.setChecked(true);
		Config.vibrateEnable = vibrateEnable;
	}
	
	@Override
    public void onStart() {
        // Register tracker.
        EasyTracker.getInstance().activityStart(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Unregister tracker.
        EasyTracker.getInstance().activityStop(this);
        super.onStop();
    }
	
    @Override
	protected void onDestroy() {
    	// After dispose the helper is dropped so it is not used again.
    	if (mHelper != null) mHelper.dispose();
        mHelper = null;
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper returns true when it consumed the result; anything else goes to the default
		// handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
	}
	
	/** IAB **/
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failure shows an alert; success for "iab_no_ad" turns ads off in Config and in
        // PageControlActivity and hides the sponsor row, while other SKUs change nothing.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
            	Util.showAlertDialog(SettingActivity.this, R.string.do_connect_title2, 
            			R.string.sponsorship_alert_text, R.string.alert_msg_03);
            } else if (purchase.getSku().equals("iab_no_ad")) {
            	// close ad
            	Config.adEnable = false;
            	PageControlActivity.stopAd();
            	LinearLayout ll = (LinearLayout)findViewById(R.id.sponsorLL);
            	ll.setVisibility(View.GONE);
            }
        }
    };
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        // On failure the sponsor row keeps its layout visibility; on success it is shown, then
        // hidden again if "iab_no_ad" is owned, e.g. owned means adEnable becomes false and the
        // row disappears.
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (!result.isFailure()) {
            	LinearLayout ll = (LinearLayout)findViewById(R.id.sponsorLL);
            	ll.setVisibility(View.VISIBLE);
            	Config.adEnable = !(inv.hasPurchase("iab_no_ad"));
            	if (!Config.adEnable) {
            		PageControlActivity.stopAd();
            		ll.setVisibility(View.GONE);
            	}
            }
        }
    };
}
