/*
 * Sends data to a peer over a plain TCP socket from a background intent worker. onHandleIntent
 * reads the target host and port from the intent extras. For a file action it opens the content
 * URI and hands the stream to sendToRemote; for an address action it sends a short fixed payload
 * so the peer learns this device's address. sendToRemote waits on the shared Config fields before
 * connecting, and copyFile writes a 512-byte header and then the body. File results reach the user
 * through toastHandler.
 */
package com.sollavex.easyshare.wifidirect;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sollavex.easyshare.R;
import com.sollavex.easyshare.util.Config;
import com.sollavex.easyshare.util.Const;
import com.sollavex.easyshare.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public class FileTransferService extends IntentService {
	
	/**
	 * Built when the service is constructed, so it is tied to that thread's Looper; onHandleIntent
	 * runs on the worker thread and posts here so the toast shows on the constructing thread. arg1
	 * of 1 marks a send result and arg2 picks success (1) or failure (0); the beep plays for every
	 * message.
	 */
	private final Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			Context context = getApplicationContext();
			if(msg.arg1 == 1) {
				if(msg.arg2 == 0) {
					Toast.makeText(context, 
							context.getString(R.string.toast_message_file) + msg.obj + context.getString(R.string.toast_message_send_fail), 
							Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(context, 
							context.getString(R.string.toast_message_file) + msg.obj + context.getString(R.string.toast_message_send_success), 
							Toast.LENGTH_SHORT).show();
				}
			}
			Util.playBeepSoundAndVibrate(getApplicationContext(), R.raw.beep);
		}
	};

	public FileTransferService(String name) {
		super(name);
	}

	public FileTransferService() {
		super("FileTransferService");
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {

		Context context = getApplicationContext();
		
		// Host and port are read for both actions, so getExtras() must be non-null for any intent
		// this service receives.
		String remoteHost = intent.getExtras().getString(Const.EXTRAS_ADDRESS);
		int remotePort = intent.getExtras().getInt(Const.EXTRAS_PORT);

		if (intent.getAction().equals(Const.ACTION_SEND_FILE)) {
			String fileUri = intent.getExtras().getString(Const.EXTRAS_FILE_URL);
			String reFileName = intent.getExtras().getString(Const.EXTRAS_FILE_NAME);

			Log.d("WiFiDirectActivity", "Opening client socket - ");

			ContentResolver cr = context.getContentResolver();
			InputStream inputStream = null;

			// Only its last path segment is used, as the fallback name when the caller passes an
			// empty name.
			File f = new File(Uri.parse(fileUri).getPath());

			// If the URI cannot be opened the stream stays null, sendToRemote is skipped and a
			// failure toast is still posted.
			try {
				inputStream = new BufferedInputStream(cr.openInputStream(Uri.parse(fileUri)));
			} catch (FileNotFoundException e) {
				Log.d("WiFiDirectActivity", e.toString());
			}

			boolean flag = false;
			if("".equals(reFileName)) {
				reFileName = f.getName();
			}
			
			flag = inputStream != null && sendToRemote(Const.ACTION_SEND_FILE_TYPE, reFileName, remoteHost, remotePort, inputStream);
			
			Log.d("WiFiDirectActivity", "Client: Data written");
			Message msg = toastHandler.obtainMessage();
			msg.arg1 = 1;
			msg.arg2 = flag ? 1 : 0;
			msg.obj = reFileName;
			toastHandler.sendMessage(msg);
		} else if (intent.getAction().equals(Const.ACTION_SEND_ADDRESS)) {
			// The receiver never reads this payload; only the header type matters, and it takes
			// the address from the connection itself. The result is ignored and no toast is
			// posted.
			String str = "FRIST CONNECT";
			InputStream is = new ByteArrayInputStream(str.getBytes());
			
			sendToRemote(Const.ACTION_SEND_ADDRESS_TYPE, "",  remoteHost, remotePort, is);
		}

	}
	
	/**
	 * Returns true only when a connection was made and copyFile finished without an IOException.
	 * Each pass checks Config.transEnable and Config.remoteAddress. While the address is empty it
	 * sleeps one second, so with no address learned it gives up after about 30 seconds and returns
	 * false. Once the address is set it makes one connection attempt to remoteHost and then always
	 * leaves the loop, whether or not the attempt worked.
	 */
	private boolean sendToRemote(String type, String fileName, String remoteHost, int remotePort, InputStream inputStream) {
		boolean flag = false;
		Socket socket = null;
		
		// Wait up to 30 seconds for the remote address to become known
		for(int i = 0; i < 30 && Config.transEnable; i ++) {
			if("".equals(Config.remoteAddress)) {
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e) {
				}
				continue;
			}
			
			try {
				socket = new Socket();
				Log.d("WiFiDirectActivity", "Opening client socket - ");
				// Binding to null lets the system pick an ephemeral local port and address before
				// connecting.
				socket.bind(null);
				socket.connect((new InetSocketAddress(remoteHost, remotePort)),
						Const.SOCKET_TIMEOUT);

				Log.d("WiFiDirectActivity",
						"Client socket - " + socket.isConnected());
				BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());

				flag = copyFile(type, fileName, inputStream, outputStream);
				Log.d("WiFiDirectActivity", "Client: Data written");
			} catch (IOException e) {
				Log.e("WiFiDirectActivity", e.getMessage());
				flag = false;
				break;
			} finally {
				if (socket != null) {
					if (!socket.isClosed()) {
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			}
			break;
		}
		// copyFile closes the stream; this closes it when no connection got that far.
		try {
			inputStream.close();
		} catch (IOException e) {
		}
		
		return flag;
	}
	
	/**
	 * Frames one message: the type goes in byte 0, the name length as three ASCII digits in bytes
	 * 1 to 3, and the name from byte 4 on. The rest of the 512 bytes stays zero, and the raw
	 * stream follows. The length counts encoded bytes, not characters. For the name "a.txt",
	 * "000"+5 gives "0005", and its last three characters "005" are written. Both streams are
	 * closed in every case, so callers must not reuse them.
	 */
	public static boolean copyFile(String type, String fileName, InputStream inputStream,
			BufferedOutputStream out) {

		boolean flag = true;
		byte buf[] = new byte[4096];
		try {
			// 512-byte header: 1 byte type, 3 digit name length, then the name
			byte[] head = new byte[512];
			// Only the first byte of type is copied, so type must be a one-character code.
			System.arraycopy(type.getBytes(), 0, head, 0, 1);

			byte[] fileNameByte = fileName.getBytes();
			String strLen = "000" + fileNameByte.length;
			System.arraycopy(strLen.substring(strLen.length() - 3).getBytes(), 0, head, 1, 3);
			System.arraycopy(fileNameByte, 0, head, 4, fileNameByte.length);

			out.write(head);

			int len = -1;
			while ((len = inputStream.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
		} catch (IOException e) {
			Log.d("WiFiDirectActivity", e.toString());
			flag = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}

		return flag;
	}

}
