/*
 * Static helpers for activities: screen changes through intents, alert, confirm and toast
 * messages, a required-input check, a WiFi check, local IPv4 formatting, a beep with vibration,
 * and message templates with !# placeholders. The helpers keep no state of their own. The beep
 * method reads Config.soundPlayEnable and Config.vibrateEnable on every call.
 */
package com.sollavex.easyshare.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.sollavex.easyshare.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

public class Util {
	
	/**
	 * Builds language-country from the default locale. Only "zh-TW" returns false, while for
	 * example "zh-CN" or "en-US" returns true.
	 */
	public static boolean isOtherLocale() {
		Locale l = Locale.getDefault();
		String	currLocale = String.format("%s-%s", l.getLanguage(), l.getCountry());
		return !"zh-TW".equals(currLocale);
	}

	/**
	 * @param activity
	 * @param toClass
	 * @param bundle
	 */
	public static void changeView(Activity activity, Class toClass,
			Bundle bundle) {
		// Request code 0 keeps the caller on the back stack and lets it receive a result.
		Intent intent = new Intent();
		intent.setClass(activity, toClass);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, 0);
	}

	/**
	 * @param activity
	 * @param toClass
	 * @param bundle
	 */
	public static void changeViewNoBack(Activity activity, Class toClass,
			Bundle bundle) {
		Intent intent = new Intent();
		intent.setClass(activity, toClass);
		intent.putExtras(bundle);
		activity.startActivity(intent);
		// Finishing right after the start removes the caller, so Back does not return to it.
		activity.finish();
	}

	/**
	 * 显示对话框（string）
	 * 
	 * @param title
	 * @param message
	 * @param button
	 * @return
	 */
	public static AlertDialog showAlertDialog(Activity activity, String title,
			String message, String button) {
		// A null listener leaves the button only dismissing the dialog.
		return showAlertDialog(activity, title, message, button, null);
	}

	/**
	 * 显示对话框（id）
	 * 
	 * @param title
	 * @param message
	 * @param button
	 * @return
	 */
	public static AlertDialog showAlertDialog(Activity activity, int title,
			int message, int button) {
		return showAlertDialog(activity, title, message, button, null);
	}

	/**
	 * 显示对话框（string）
	 * 
	 * @param title
	 * @param message
	 * @param button
	 * @return
	 */
	public static AlertDialog showAlertDialog(Activity activity, String title,
			String message, String button, OnClickListener listener) {
		// With cancelable off, the dialog closes only through its one button. It is shown before
		// being returned.
		AlertDialog.Builder adb = new AlertDialog.Builder(activity)
				.setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(button, listener);
		AlertDialog alert = adb.create();
		alert.show();
		return alert;
	}

	/**
	 * 显示对话框（id）
	 * 
	 * @param title
	 * @param message
	 * @param button
	 * @return
	 */
	public static AlertDialog showAlertDialog(Activity activity, int title,
			int message, int button, OnClickListener listener) {
		AlertDialog.Builder adb = new AlertDialog.Builder(activity)
				.setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(button, listener);
		AlertDialog alert = adb.create();
		alert.show();
		return alert;
	}

	public static void showConfirmDialog(Activity activity,
			int title, int message, int okButton,
			OnClickListener okListener, 
			int failButton, OnClickListener failListener) {
		// Resource ids are resolved to strings here. okButton with okListener goes on the negative
		// button, and failButton with failListener on the positive one.
		AlertDialog.Builder adb = new AlertDialog.Builder(activity)
				.setTitle(activity.getResources().getString(title))
				.setMessage(activity.getResources().getString(message))
				.setNegativeButton(activity.getResources().getString(okButton), okListener)
				.setPositiveButton(activity.getResources().getString(failButton), failListener);
		adb.show();
	}

	/**
	 * toast
	 * 
	 * @param context
	 * @param message
	 */
	public static void showToast(Context context, String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * 必须输入项目check
	 * 
	 * @param value
	 * @param alertMsgID
	 * @param activity
	 * @return
	 */
	public static boolean mustInputCheck(String value, int alertMsgID,
			Activity activity) {
		boolean isFilled = false;
		// A null or whitespace-only value shows a short toast with the alert string and returns
		// false. Anything else returns true with no message.
		if (isBlank(value)) {
			// 検査する項目に値が入力されていない場合エラーメッセージを表示
			Toast.makeText(activity, activity.getResources().getString(alertMsgID),
					Toast.LENGTH_SHORT).show();
		} else {
			isFilled = true;
		}
		return isFilled;
	}

	/**
	 * 空白もしくはnullであるかチェックを行う。
	 * 
	 * @param checkValue
	 * @return true：空白もしくはnullである、false：それ以外
	 */
	public static boolean isBlank(String checkValue) {
		// Because of trim, a value such as "   " counts as blank.
		if (checkValue == null || checkValue.trim().length() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean checkWiFi(final Activity activity) {
		boolean wifiCheck = false;
		final WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		// Returns true only when WiFi was off. The dialog does not block, so the result does not
		// reflect the user's choice.
		if (!wifiManager.isWifiEnabled()) {
			// WiFiが無効
			final OnClickListener okListener = new OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// WiFi is turned on only when the user taps the enable button.
					wifiManager.setWifiEnabled(true);
				}

			};
			
			showConfirmDialog(activity, 
					R.string.alert_title, R.string.msg_wifi_not_enable, 
					R.string.button_enable, okListener, 
					R.string.button_cancel, null);
			wifiCheck = true;
		}
		return wifiCheck;
	}
	
	private static String getDottedDecimalIP(byte[] ipAddr) {
	    String ipAddrStr = "";
	    for (int i=0; i<ipAddr.length; i++) {
	        if (i > 0) {
	            ipAddrStr += ".";
	        }
	        ipAddrStr += ipAddr[i]&0xFF;
	    }
	    return ipAddrStr;
	}
	
	public static String getLocalIPAddress(Activity activity) {
		try {
			WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = wm.getConnectionInfo();
			int ip = wInfo.getIpAddress();
			
			String ipStr = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
			
			// A dotted literal is parsed with no name lookup. Null comes back when parsing fails
			// or a service or info object is null.
			return InetAddress.getByName(ipStr).getHostAddress();
		} catch (UnknownHostException ex) {
	        Log.e("AndroidNetworkAddressFactory", "getLocalIPAddress()", ex);
	    } catch (NullPointerException ex) {
	        Log.e("AndroidNetworkAddressFactory", "getLocalIPAddress()", ex);
	    }
	    return null;
	}

	/**
	 * BeepSound play
	 * 
	 * @param context
	 * @param soundID
	 */
	public static void playBeepSoundAndVibrate(Context context, int soundID) {
		if (Config.soundPlayEnable) {
			// A new player is made on every call, and its completion listener releases it after
			// one play.
			MediaPlayer mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// 再生が終わった時のイベントリスナー
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					// プレイヤーのシークポジションを０に
					player.seekTo(0);
					player.release();
				}
			});
			// リソースのfdを取得
			AssetFileDescriptor file = context.getResources()
					.openRawResourceFd(soundID);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The descriptor is closed once the data source is set. On an IOException the
				// catch closes it instead and releases the player.
				file.close();
				mediaPlayer.setVolume(0.1f, 0.1f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				try {
					file.close();
				} catch (IOException e2) {
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			// The player is null after a failed setup, so start is skipped.
			if (mediaPlayer != null) {
				mediaPlayer.start();
			}
		}

		if (Config.vibrateEnable) {
			// 区切り音はバイブを入れる
			Vibrator vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 100 milliseconds.
			vibrator.vibrate(100);
		}
	}
	
	/**
	 * 获取有替换值的消息
	 * @param activity
	 * @param msgId		取自strings.xml
	 * @param appendStrs 替换值放入数组
	 * @return String
	 */
	public static String getMessage(Activity activity, int msgId, String... appendStrs) {
		StringBuffer result = new StringBuffer();
		String msgSrc = activity.getResources().getString(msgId);
		if (!isBlank(msgSrc)) {
			// Even pieces are literal text and odd pieces are placeholders. For "Sent !#n!# files"
			// with "5", temps is ["Sent ", "n", " files"]. Piece 1 takes appendStrs[0], giving
			// "Sent 5 files".
			String[] temps = msgSrc.split("!#");
			for (int i=0; i<temps.length; i++) {
				if (i%2 == 0) {
					result.append(temps[i]);
				} else {
					// A placeholder with no matching argument is dropped rather than kept as text.
					if (appendStrs.length > i/2) {
						result.append(appendStrs[i/2]);
					}
				}
			}
		}
		return result.toString();
	}
}
