/*
 * Handles each request on the IntentService worker thread and announces DOWNLOADING before
 * connecting. Every check that fails throws IOException, so the one catch deletes the target file
 * and reports ERROR. The body is copied in 8192-byte chunks, each followed by a PROGRESS broadcast
 * built on a copy of the request. The cancelled flag set by onDestroy is read after each chunk and
 * once more after the copy.
 */
package com.belnovo.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI (http, https or file) to TO_PATH, one request at a time. It reports
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES) as the bytes come, then DOWNLOADED; an
 * HTTP error, a Content-Type listed in UNACCEPTABLE_MIME_TYPES or an I/O failure ends in ERROR with
 * ERROR_MESSAGE, and a stop while downloading in CANCELLED, each without a file left. Every
 * broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {

	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	//--------------------------------------------------------------------------------

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	//--------------------------------------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {
		// Made before the try so the catch can delete it whichever step failed.
		File file = new File(intent.getStringExtra("com.belnovo.songs.ikhits.extra.TO_PATH"));
		broadcast(intent, "DOWNLOADING");
		URLConnection connection = null;
		try {
			connection = new URL(intent.getStringExtra("com.belnovo.songs.ikhits.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.belnovo.songs.ikhits.extra.ACCEPT_HEADER");
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if(connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				// getResponseCode sends the request; codes under 400 pass, and a 404 gives a
				// message such as HTTP 404 Not Found.
				if(http.getResponseCode() >= 400) {
					throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
				}
			}
			String mimeType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.belnovo.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the part before any semicolon is compared, so text/html; charset=UTF-8 matches
			// an entry text/html exactly.
			if(mimeType != null && unacceptable != null && unacceptable.contains(mimeType.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type " + mimeType);
			}
			// Stays -1 when the length is unknown, and is sent as TOTAL_BYTES that way.
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long progress = 0;
				// A chunk read after the flag was set is dropped, not written.
				for(int count; (count = in.read(buffer)) != -1 && !cancelled; ) {
					out.write(buffer, 0, count);
					progress += count;
					Intent broadcast = new Intent(intent);
					broadcast.putExtra("com.belnovo.songs.ikhits.extra.PROGRESS_BYTES", progress);
					broadcast.putExtra("com.belnovo.songs.ikhits.extra.TOTAL_BYTES", total);
					broadcast(broadcast, "PROGRESS");
				}
			}
			finally {
				out.close();
				in.close();
			}
			// Read again here, so a stop after the last chunk still deletes the file.
			if(cancelled) {
				file.delete();
				broadcast(intent, "CANCELLED");
			}
			else {
				broadcast(intent, "DOWNLOADED");
			}
		}
		catch(IOException e) {
			file.delete();
			Intent broadcast = new Intent(intent);
			// toString puts the exception class first, for example java.io.IOException:
			// Unacceptable content type text/html.
			broadcast.putExtra("com.belnovo.songs.ikhits.extra.ERROR_MESSAGE", e.toString());
			broadcast(broadcast, "ERROR");
		}
		finally {
			if(connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	//--------------------------------------------------------------------------------

	private void broadcast(Intent request, String result) {
		Intent broadcast = new Intent("com.belnovo.songs.ikhits.FileDownloader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

}
