/*
 * Writes a list of the media files on external storage to a filesList file, one
 * path|type|size|modified line per image, video or audio file. Directories are scanned in parallel
 * on a ten-thread pool. Each line goes to a PrinterServer that fills a _tmp file and renames it on
 * close.
 */
package com.sollavex.easyshare.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FileHelper {
	
	private static PrinterServer ps;
	
	private static final String exportPath = 
			Environment.getExternalStorageDirectory() + "/filesList";
	private static ExecutorService executor = Executors.newFixedThreadPool(10);
	
	/** Directory scans queued or running; the export ends when none are left. */
	private static final AtomicInteger pendingScans = new AtomicInteger();

	public static void exportAllFilePath() {
		try {
			ps = new PrinterServer(exportPath);
			listFile(Environment.getExternalStorageDirectory());
		} catch (Exception e) {
			Log.e(FileHelper.class.getName(), e.toString());
		}
		
		try {
			// Each directory task counts its subdirectories before uncounting itself, so zero
			// means every scan ended. An interrupt stops the wait early, yet the file is still
			// closed.
			while (pendingScans.get() > 0) {
				TimeUnit.MILLISECONDS.sleep(100);
			}
		} catch (InterruptedException e) {
			
		}
		if (ps != null) {
			ps.close();
		}
	}
	
	public static void deleteAllFileExportLog() {
		try {
			File logFile = new File(exportPath);
			logFile.delete();
		} catch (Exception ex) {
			Log.e(FileHelper.class.getName(), ex.toString());
		}
	}
	
	// Skips hidden entries, records media files and scans directories on the executor
	private static void listFile(File path) {
		// Names starting with a dot are skipped, together with everything under them.
		if (path.getName().indexOf(".") != 0) {
			if (path.isFile()) {
				String mimetype = MIMETypeHelper.getMIMEType(path.getName());
				if ("video".equals(mimetype) || "image".equals(mimetype) || "audio".equals(mimetype)) {
					ps.write(path.getPath() + "|" + mimetype 
							+ "|" + path.length() + "|" + path.lastModified());
				}
			} else {		
				// Counted before submitting, so the total cannot reach zero while this directory
				// waits in the queue.
				pendingScans.incrementAndGet();
				executor.execute(new Runnable() {
									@Override
									public void run() {
										File[] fs = path.listFiles();
										if (fs != null) {
											for (File f : fs) {
												listFile(f);
											}
										}
										pendingScans.decrementAndGet();
									}
								});
			}
		}
	}
}
