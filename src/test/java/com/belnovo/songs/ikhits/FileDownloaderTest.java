/*
 * Runs a local HTTP server on a free loopback port and checks that DOWNLOAD requests to
 * AudioCacheService fetch files into the cache directory, report status and completion broadcasts,
 * and keep no file for HTML pages or HTTP errors. The handler logs each request's path and Accept
 * header and answers with "body of" plus the path. It types .html paths as text/html and all
 * others as audio/mpeg, and returns 404 for paths starting with /missing.
 */
package com.belnovo.songs.ikhits;

import static com.belnovo.songs.ikhits.AppStart.app;
import static com.belnovo.songs.ikhits.AppStart.listen;
import static com.belnovo.songs.ikhits.AudioCacheServiceTest.BROADCAST;
import static com.belnovo.songs.ikhits.AudioCacheServiceTest.EXTRA;
import static com.belnovo.songs.ikhits.AudioCacheServiceTest.action;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belnovo.songs.ikhits.CacheItem.ItemState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	private HttpServer server;
	/**
	 * Synchronized because the server's handler thread adds to it while the test thread reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system pick a free port; uri reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
				byte[] body = ("body of " + path).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
				exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String uri(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static Intent download(String uri) {
		return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
	}

	@Test
	public void downloadsIntoTheCacheOnce() throws Exception {
		AudioCacheService service = AppStart.start();
		List<Intent> changes = listen(BROADCAST + "STATUS_CHANGE");
		List<Intent> downloaded = listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
		// Passed as AUTOPLAY_INTENT with AUTOPLAY set; the first broadcast the shadow application
		// records must be its "autoplay" action.
		PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		app().startService(download(uri("/a.mp3")).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		app().startService(download(uri("/b.mp3")));
		AppStart.run();
		for(String path : new String[] {"/a.mp3", "/b.mp3"}) {
			File file = new File(service.getItemPath(uri(path)));
			assertEquals(service.getCacheDirectory(), file.getParent());
			assertArrayEquals(("body of " + path).getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
			assertTrue(service.isCached(uri(path)));
		}
		List<String> states = new ArrayList<>();
		for(Intent change : changes) {
			// Only a.mp3's changes are kept, because b.mp3's broadcasts interleave with them.
			if(uri("/a.mp3").equals(change.getStringExtra(EXTRA + "FILE"))) {
				states.add(change.getStringExtra(EXTRA + "STATUS"));
			}
		}
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
		assertEquals("autoplay", shadowOf(app()).getBroadcastIntents().get(0).getAction());
		app().startService(download(uri("/a.mp3")));
		AppStart.run();
		assertEquals(BROADCAST + "ALREADY_IN_CACHE", downloaded.get(2).getAction());
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// No download notification is left once the downloads finish.
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		assertEquals("[/a.mp3 audio/*, /b.mp3 audio/*]", requests.toString());
	}

	@Test
	public void htmlAndHttpErrorsKeepNoFile() {
		AudioCacheService service = AppStart.start();
		List<Intent> errors = listen(BROADCAST + "ERROR");
		// An HTML answer and a 404 must each end in ERROR with no file on disk, giving two ERROR
		// broadcasts.
		app().startService(download(uri("/page.html")));
		app().startService(download(uri("/missing.mp3")));
		AppStart.run();
		for(String path : new String[] {"/page.html", "/missing.mp3"}) {
			assertEquals(ItemState.ERROR, service.getItem(uri(path)).state);
			assertFalse(new File(service.getItemPath(uri(path))).exists());
			assertFalse(service.isCached(uri(path)));
		}
		assertEquals(2, errors.size());
	}

}
