/*
 * Runs the receiver and the send service inside one Robolectric process over loopback sockets.
 * Before each test, the save folder, sound and vibrate settings are stored and then the main page
 * is built. The page copies those settings into Config and starts the receiver, and the test waits
 * until the receiver accepts on Const.TRANS_PORT. After each test the page is destroyed so its
 * receiver shuts down, and the Config fields a test set are reset.
 */
package com.sollavex.easyshare.wifidirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import com.sollavex.easyshare.Wait;
import com.sollavex.easyshare.activity.FilePageAdapter;
import com.sollavex.easyshare.activity.PageControlActivity;
import com.sollavex.easyshare.db.DBHelper;
import com.sollavex.easyshare.util.Config;
import com.sollavex.easyshare.util.Const;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The main page's receiver and the send service on this machine. The test sets
 * Config.transEnable and Config.remoteAddress as the device pairing would.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<PageControlActivity> main;
	/**
	 * soundsLoaded counts sound loads, one per beep. players collects the shadow of every media
	 * player created, so the test can check that each one was released.
	 */
	private int soundsLoaded = 0;
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void startMainPage() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			soundsLoaded++;
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		DBHelper db = new DBHelper(app);
		db.updateSaveFolderName("Inbox");
		db.updateSoundPlayEnable(true);
		db.updateVibrateEnable(true);
		main = Robolectric.buildActivity(PageControlActivity.class).setup();
		Wait.untilListening(Const.TRANS_PORT);
	}

	@After
	public void stopMainPage() {
		main.destroy();
		Config.transEnable = false;
		Config.remoteAddress = "";
	}

	/**
	 * Runs FileTransferService's handleIntent on the test thread, so the send has finished when it
	 * returns. It then idles the main looper so the service's toasts are shown.
	 */
	private void send(String action, String host, int port, String fileUrl, String name) {
		Intent intent = new Intent(app, FileTransferService.class).setAction(action)
				.putExtra(Const.EXTRAS_ADDRESS, host).putExtra(Const.EXTRAS_PORT, port)
				.putExtra(Const.EXTRAS_FILE_URL, fileUrl).putExtra(Const.EXTRAS_FILE_NAME, name);
		Robolectric.buildIntentService(FileTransferService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes the header and data with FileTransferService.copyFile on a direct connection,
	 * skipping the service, so these sends arrive even while Config.transEnable is off.
	 */
	private static void sendRaw(String type, String name, byte[] data) throws IOException {
		Socket socket = new Socket("127.0.0.1", Const.TRANS_PORT);
		FileTransferService.copyFile(type, name, new ByteArrayInputStream(data),
				new BufferedOutputStream(socket.getOutputStream()));
		socket.close();
	}

	/**
	 * The path where the receiver writes: the Inbox save folder stored in startMainPage, under
	 * external storage.
	 */
	private static File received(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Inbox/" + name);
	}

	@Test
	public void sentFileArrivesUnderItsOwnNameAndBeepsAndVibrates() throws Exception {
		File song = new File(app.getFilesDir(), "song.mp3");
		Files.write(song.toPath(), "some music".getBytes());
		Config.transEnable = true;
		Config.remoteAddress = "127.0.0.1";

		// An empty name extra makes the service take the name from the file, song.mp3.
		send(Const.ACTION_SEND_FILE, "127.0.0.1", Const.TRANS_PORT, Uri.fromFile(song).toString(), "");
		assertTrue(ShadowToast.showedToast("File song.mp3 sent"));
		Wait.until(() -> ShadowToast.showedToast("File song.mp3 received"));
		assertArrayEquals("some music".getBytes(), Files.readAllBytes(received("song.mp3").toPath()));
		// Two loads means two beeps in all across the send and the receive. Vibration is on, so
		// the vibrator ran for 100 ms.
		assertEquals(2, soundsLoaded);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
		// Advancing 200 ms lets the 100 ms sounds end, after which every player must be in END,
		// that is, released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		for (ShadowMediaPlayer player : players) {
			assertEquals("released once played", ShadowMediaPlayer.State.END, player.getState());
		}
	}

	@Test
	public void fileThatCannotBeOpenedOrIsCutOffByThePeerIsNotSent() throws Exception {
		Config.transEnable = true;
		Config.remoteAddress = "127.0.0.1";
		File gone = new File(app.getFilesDir(), "gone.mp3");
		send(Const.ACTION_SEND_FILE, "127.0.0.1", Const.TRANS_PORT, Uri.fromFile(gone).toString(), "");
		assertEquals("File gone.mp3 could not be sent", ShadowToast.getTextOfLatestToast());

		File big = new File(app.getFilesDir(), "big.bin");
		// 32 << 20 is 32 MiB, large enough that writing is still going on after the peer has
		// closed.
		Files.write(big.toPath(), new byte[32 << 20]);
		try (ServerSocket peer = new ServerSocket(0)) {
			// the peer closes without reading, so the sender's writes fail partway
			new Thread(() -> {
				try {
					peer.accept().close();
				} catch (IOException e) {
				}
			}).start();
			send(Const.ACTION_SEND_FILE, "127.0.0.1", peer.getLocalPort(), Uri.fromFile(big).toString(), "");
		}
		assertEquals("File big.bin could not be sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nothingIsSentWhileTransferIsOff() throws Exception {
		File song = new File(app.getFilesDir(), "song.mp3");
		Files.write(song.toPath(), "x".getBytes());
		// Config.transEnable is false here, as after every test, so the send is refused. The toast
		// uses the name extra, tune.mp3, and nothing reaches the save folder.
		send(Const.ACTION_SEND_FILE, "127.0.0.1", Const.TRANS_PORT, Uri.fromFile(song).toString(), "tune.mp3");
		assertEquals("File tune.mp3 could not be sent", ShadowToast.getTextOfLatestToast());
		assertFalse(received("tune.mp3").exists());
	}

	@Test
	public void addressHelloRecordsTheSendersAddress() throws Exception {
		Config.transEnable = true;
		Config.remoteAddress = "localhost";
		// The address hello carries no file. The receiver replaces Config.remoteAddress, set to
		// "localhost" here, with the sender's address as it sees it, 127.0.0.1.
		send(Const.ACTION_SEND_ADDRESS, "localhost", Const.TRANS_PORT, null, null);
		Wait.until(() -> "127.0.0.1".equals(Config.remoteAddress));
	}

	@Test
	public void receivedFileLandsInSaveFolderAndTheMainPageList() throws Exception {
		// The directory part of the sent name is dropped: sub/dir/photo.jpg lands as
		// Inbox/photo.jpg.
		sendRaw("1", "sub/dir/photo.jpg", "picture".getBytes());
		// A null context returns the main page's adapter. Items are added through the main looper,
		// which Wait.until runs.
		FilePageAdapter list = FilePageAdapter.getInstance(null);
		Wait.until(() -> list.getCount() == 1);
		assertEquals(received("photo.jpg"), list.getItem(0));
		assertArrayEquals("picture".getBytes(), Files.readAllBytes(received("photo.jpg").toPath()));
		Wait.until(() -> ShadowToast.showedToast("File photo.jpg received"));
	}

	@Test
	public void fileCutOffByTheSenderIsNotListedAsReceived() throws Exception {
		Socket socket = new Socket("127.0.0.1", Const.TRANS_PORT);
		// Sends a 512-byte header, the text padded with zero bytes, then four data bytes, and
		// nothing more.
		socket.getOutputStream().write(Arrays.copyOf("1007cut.txt".getBytes(), 512));
		socket.getOutputStream().write("part".getBytes());
		Wait.until(() -> received("cut.txt").exists());
		// Linger 0 makes close abort the connection, so the receiver gets a read error instead of
		// a clean end of stream. The half-written file must then not be listed.
		socket.setSoLinger(true, 0);
		socket.close();
		Wait.until(() -> ShadowToast.showedToast("File cut.txt could not be received"));
		assertEquals(0, FilePageAdapter.getInstance(null).getCount());
	}

	@Test
	public void brokenHeaderFailsAndTheReceiverKeepsListening() throws Exception {
		Socket socket = new Socket("127.0.0.1", Const.TRANS_PORT);
		socket.getOutputStream().write("1abc".getBytes());
		socket.close();
		// The toast carries an empty name, hence the two spaces.
		Wait.until(() -> ShadowToast.showedToast("File  could not be received"));

		// A proper send after the failure still arrives, two bytes for "ok", so one bad connection
		// does not stop the receiver.
		sendRaw("1", "after.txt", "ok".getBytes());
		Wait.until(() -> received("after.txt").length() == 2);
	}
}
