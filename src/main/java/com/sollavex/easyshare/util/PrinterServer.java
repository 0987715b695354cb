package com.sollavex.easyshare.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Single writer thread: callers queue lines, the thread appends them to a temp file, and close
 * renames it to the target, so the target holds only a finished list.
 */
public class PrinterServer implements Runnable {
	
	/**
	 * Holds up to 10000 lines; write blocks when it is full until the writer thread takes some.
	 */
	private ArrayBlockingQueue<String> requests = new ArrayBlockingQueue<String>(10000);
	
	private Thread t = null;
	private BufferedWriter writer;
	private String writeFilePath;
	private File tempFile;
	
	public PrinterServer(String path) throws Exception {
		this.writeFilePath = path;
		File oldFile = new File(path);
		// Deletes the previous list first, so the target path is absent until close renames the
		// temp file.
		oldFile.delete();
		tempFile = new File(path + "_tmp");
		if (!tempFile.getParentFile().exists()) {
			tempFile.getParentFile().mkdirs();
		}
		writer = new BufferedWriter(new FileWriter(tempFile, false));
		t = new Thread(this);
		t.start();
	}

	@Override
	public void run() {
		// Runs until interrupted; take blocks while the queue is empty.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				writer.write(requests.take());
				writer.newLine();
				writer.flush();
			} catch (InterruptedException ie) {
				// keep the interrupt flag so the loop ends
				Thread.currentThread().interrupt();
			} catch (IllegalMonitorStateException ime) {
				
			} catch (Exception ex) {
				
			}
        }
	}
	
	public void write(String str) {
		try {
			requests.put(str);
		} catch (InterruptedException e) {
		}
	}
	
	public void close() {
		// Polls once a second until every queued line has been taken.
		while (requests.size() != 0) {
			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
			
			}
		}
		// Interrupting ends a take that is blocked on the now empty queue; joining lets a line
		// that was just taken be written before the writer is closed.
		t.interrupt();
		try {
			t.join();
		} catch (InterruptedException e) {
		}
		try {
			writer.flush();
		} catch (IOException e1) {
		}
		try {
			writer.close();
		} catch (IOException e1) {
		}
		// Renamed only after the writer is closed, so the target gets the complete content.
		tempFile.renameTo(new File(writeFilePath));
	}
	
}
