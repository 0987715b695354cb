/*
 * Receives files on a fixed TCP port in an AsyncTask background loop. doInBackground accepts one
 * connection at a time and reads the 512-byte header written by FileTransferService.copyFile.
 * Depending on the header type it either records the sender's address in Config.remoteAddress or
 * saves the body under the external storage save folder, adding the new file to the
 * FilePageAdapter list. Outcomes go to toastHandler. shutdown, called from another thread, clears
 * the volatile enable flag and closes the server socket to end the loop.
 */
package com.sollavex.easyshare.wifidirect;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sollavex.easyshare.R;
import com.sollavex.easyshare.activity.FilePageAdapter;
import com.sollavex.easyshare.util.Config;
import com.sollavex.easyshare.util.Const;
import com.sollavex.easyshare.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ReceiverAsyncTask extends
		AsyncTask<Void, Void, String> {
	
	private Context context;
	
	/**
	 * Volatile because shutdown writes it from another thread while the accept loop reads it.
	 */
	private volatile boolean enable = true;
	
	private volatile ServerSocket serverSocket = null;
	
	public ReceiverAsyncTask(Context context) {
		super();
		
		this.context = context;
	}

	/*
	 * Opens a server socket and accepts client connections until shut down.
	 * Type "0" records the remote address, type "1" receives a file.
	 */
	@Override
	protected String doInBackground(Void... params) {

		try {
			// If the port cannot be opened, enable goes false and the loop below never runs.
			serverSocket = new ServerSocket(Const.TRANS_PORT);
		} catch (IOException e1) {
			Log.e("WiFiDirectActivity", "Receiver service open fail...");
			enable = false;
		}

		Log.d("WiFiDirectActivity", "Server: Socket opened");

		Socket client = null;
		// Connections are handled one after another on this thread, so a long transfer holds off
		// the next accept.
		while(enable && serverSocket != null) {
			String fileName = "";
			try {
				client = serverSocket.accept();// 方法是服务器套接字的阻塞型方法。ServerSocket在创建好以后，会一直运行，直到有一个客户机连接才会结束阻塞。
				// A connection accepted after shutdown is dropped without being read.
				if(!enable) {
					break;
				}
				
				InputStream inputStream = new BufferedInputStream(client.getInputStream());
				
				// readHead blocks until all 512 header bytes arrive. If the stream ends before the
				// first byte, the header stays all zeros and its type matches neither code, so the
				// connection is simply closed.
				byte[] head = readHead(inputStream);
				String type = new String(head).substring(0, 1);
				Log.d("WiFiDirectActivity", "Server: connection done, type:" + type);

				if(Const.ACTION_SEND_ADDRESS_TYPE.equals(type)) {
					// InetAddress.toString puts a slash before the numeric address, and it is
					// stripped because the sending side waits on this value. The continue still
					// runs the finally block, so the client socket is closed.
					Config.remoteAddress = client.getInetAddress().toString().replace("/", "");
					Log.d("WiFiDirectActivity", "Server: connection finish, remote ip:" + Config.remoteAddress);
					continue;
				} 
				if(!Const.ACTION_SEND_FILE_TYPE.equals(type)) {
					continue;
				}
				
				byte[] tmpByte = new byte[3];
				System.arraycopy(head, 1, tmpByte, 0, 3);
				int nameLength;
				try {
					nameLength = Integer.parseInt(new String(tmpByte));
				} catch (NumberFormatException e) {
					throw new IOException("Invalid file name length in header");
				}
				// The name must fit in the 508 bytes after the 4-byte prefix; for the digits "005"
				// the name is bytes 4 to 8. A bad length becomes an IOException, so the failure
				// toast is shown.
				if (nameLength < 0 || nameLength > head.length - 4) {
					throw new IOException("File name length out of range: " + nameLength);
				}
				tmpByte = new byte[nameLength];
				System.arraycopy(head, 4, tmpByte, 0, tmpByte.length);
				// Keep only the last path segment so the file stays inside the save folder
				fileName = new File(new String(tmpByte)).getName();
				
				// If a file with this name already exists, createNewFile leaves it, and the
				// FileOutputStream below then overwrites it.
				File f = new File(Environment.getExternalStorageDirectory() + "/"
						+ Config.saveFolderName + "/" + fileName);
				File dirs = new File(f.getParent());
				if (!dirs.exists())
					dirs.mkdirs();
				f.createNewFile();

				// copyFile reads until end of stream, so the sender closing its socket marks the
				// end of the file; it also closes both streams.
				if (!copyFile(inputStream, new BufferedOutputStream(new FileOutputStream(f)))) {
					throw new IOException("File " + fileName + " cut off");
				}
				Log.d("WiFiDirectActivity", "Server: connection finish, copying files " + f.toString() + ", file size " + f.length());
				
				FilePageAdapter.getInstance(null).addItem(f);
				Message msg = toastHandler.obtainMessage();
				msg.arg1 = 1;
				msg.obj = fileName;
				toastHandler.sendMessage(msg);
			} catch (IOException e) {
				// After shutdown, the closed socket makes accept throw, and this check turns that
				// into a quiet exit instead of a failure toast. A failure before the header is
				// parsed reports an empty fileName.
				if(!enable) {
					break;
				}
				Log.e("WiFiDirectActivity", e.getMessage());
				
				Message msg = toastHandler.obtainMessage();
				msg.arg1 = 2;
				msg.obj = fileName;
				toastHandler.sendMessage(msg);
			}finally {
				if(client != null) {
					try {
						client.close();
					}catch(Exception e) {
					}
				}
			}
		}

		try {
			// This also runs after shutdown has already closed the socket. The catch absorbs the
			// null socket left when the port never opened.
			serverSocket.close();
		}catch(Exception e) {
		}
		
		return "";
	}
	
	/**
	 * Created in a field initializer, so it binds to the Looper of the thread that constructs the
	 * task. An arg1 of 1 marks a saved file and 2 a failed one; the beep plays for any message.
	 */
	private final Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			if(msg.arg1 == 1) {
				Toast.makeText(context, 
						context.getResources().getString(R.string.toast_message_file) + msg.obj + context.getResources().getString(R.string.toast_message_rece_success), 
						Toast.LENGTH_SHORT).show();
			}else if(msg.arg1 == 2) {
				Toast.makeText(context, context.getResources().getString(R.string.toast_message_file) + msg.obj + context.getResources().getString(R.string.toast_message_rece_fail), 
						Toast.LENGTH_SHORT).show();
			}
			
			Util.playBeepSoundAndVibrate(context, R.raw.beep);
		}
	};
	
	/**
	 * Loops until 512 bytes are filled, since one read may return fewer. An end of stream after
	 * some bytes throws. An end before any byte sets len to -1, which ends the loop with the
	 * header still zero.
	 */
	private byte[] readHead(InputStream inputStream) throws IOException {
		byte[] head = new byte[512];
		int len = 0;
		do {
			int readLen = inputStream.read(head, len, head.length - len);
			if (readLen == -1 && len > 0) {
				throw new IOException("Header cut off after " + len + " bytes");
			}
			len += readLen;
		}while(len != -1 && len < head.length);
		
		return head;
	}
	
	/**
	 * Returns true only if the whole stream was copied and flushed, and false on any IOException.
	 * Both streams are closed either way.
	 */
	public boolean copyFile(InputStream inputStream, OutputStream out) {
		
		boolean result = false;
		byte buf[] = new byte[4096];
		try {
			int len;
			while ((len = inputStream.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
			result = true;
		} catch (IOException e) {
			Log.d("WiFiDirectActivity", e.toString());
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

		return result;
	}
	
	/**
	 * Closing the socket ends a blocked accept, so the loop stops and the port is free again.
	 */
	public void shutdown() {
		enable = false;
		try {
			serverSocket.close();
		}catch(Exception e) {
		}
	}

}
