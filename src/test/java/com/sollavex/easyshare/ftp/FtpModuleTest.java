/*
 * Robolectric tests that switch the FTP module on from the settings page and act as the PC, using
 * a commons-net FTPClient over loopback. The export list is a text file of lines in the form
 * path|kind|size|lastModified. Its location is read from FileHelper's private exportPath field.
 * The server offers that list and the listed files read-only on port 14520.
 */
package com.sollavex.easyshare.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sollavex.easyshare.R;
import com.sollavex.easyshare.Wait;
import com.sollavex.easyshare.activity.SettingActivity;
import com.sollavex.easyshare.util.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The FTP module exports the media list and serves it, and the files, to a PC. */
@RunWith(RobolectricTestRunner.class)
public class FtpModuleTest {

	/**
	 * Writes a file under the shadow external storage, creating its folders, so the export scan
	 * can find it.
	 */
	private static File media(String path, String content) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

	private static File exportList() throws Exception {
		Field path = FileHelper.class.getDeclaredField("exportPath");
		path.setAccessible(true);
		return new File((String) path.get(null));
	}

	private static byte[] download(FTPClient pc, String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(path, pc.retrieveFile(path, out));
		return out.toByteArray();
	}

	@Test
	public void pcDownloadsTheListAndAListedFileUntilTheDialogStopsTheServer() throws Exception {
		File photo = media("DCIM/a.jpg", "jpeg bytes");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		SettingActivity page = Robolectric.buildActivity(SettingActivity.class).setup().get();

		page.findViewById(R.id.ftpModuleEnableRB).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("On your PC, open ftp://127.0.0.1:14520",
				((TextView) dialog.findViewById(R.id.connectInfoTV)).getText().toString());
		File list = exportList();
		// The list is written in the background, so the test waits for the file to exist before
		// connecting.
		Wait.until(list::exists);

		FTPClient pc = new FTPClient();
		pc.connect("127.0.0.1", 14520);
		assertTrue(pc.login("anonymous", "pc@example"));
		pc.enterLocalPassiveMode();
		pc.setFileType(FTP.BINARY_FILE_TYPE);
		String[] line = new String(download(pc, list.getPath())).trim().split("\\|");
		// "jpeg bytes" is 10 bytes, hence the size field "10". The first field is the path the PC
		// downloads next.
		assertEquals(Arrays.asList(photo.getPath(), "image", "10", "" + photo.lastModified()), Arrays.asList(line));
		assertArrayEquals("jpeg bytes".getBytes(), download(pc, line[0]));
		assertFalse("read-only", pc.storeFile("/tmp/upload", new ByteArrayInputStream(new byte[1])));
		pc.disconnect();

		// Closing the dialog stops the server, switches the module back off and deletes the list.
		// Binding 14520 at the end would throw if the server still held the port.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((RadioButton) page.findViewById(R.id.ftpModuleDisableRB)).isChecked());
		assertFalse(list.exists());
		new ServerSocket(14520).close();
	}

	@Test
	public void exportListsOnlyVisibleMediaFilesByKind() throws Exception {
		File photo = media("DCIM/a.jpg", "1");
		File song = media("Music/b.MP3", "22");
		File clip = media("Movies/c.mp4", "333");
		// notes.txt is not media, and the .thumbnails folder and the .e.png name are hidden, so
		// none of these three is listed. b.MP3 is listed as audio because the extension is
		// lower-cased before the lookup.
		media("notes.txt", "x");
		media(".thumbnails/d.jpg", "x");
		media("Pictures/.e.png", "x");
		// a slow storage: every scan thread is busy for 1.5 s before the walk can start
		Field pool = FileHelper.class.getDeclaredField("executor");
		pool.setAccessible(true);
		for (int i = 0; i < 10; i++) {
			((ExecutorService) pool.get(null)).execute(() -> {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
			});
		}

		// The list is read right after the call while every pool thread is still busy, so this
		// passes only if exportAllFilePath waits for its scan to finish.
		FileHelper.exportAllFilePath();
		List<String> lines = Files.readAllLines(exportList().toPath());
		// Sorting by path puts DCIM before Movies before Music, which is why the clip comes before
		// the song.
		lines.sort(null);
		assertEquals(Arrays.asList(
				photo.getPath() + "|image|1|" + photo.lastModified(),
				clip.getPath() + "|video|3|" + clip.lastModified(),
				song.getPath() + "|audio|2|" + song.lastModified()), lines);
	}

	@Test
	public void serverThatCannotStartTurnsTheModuleBackOff() throws Exception {
		SettingActivity page = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Holding 14520 makes the server's bind fail. The socket is closed only after the main
		// looper has run the failure handling.
		try (ServerSocket busy = new ServerSocket(14520)) {
			page.findViewById(R.id.ftpModuleEnableRB).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(((RadioButton) page.findViewById(R.id.ftpModuleDisableRB)).isChecked());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("The FTP server could not start", ShadowToast.getTextOfLatestToast());
	}
}
