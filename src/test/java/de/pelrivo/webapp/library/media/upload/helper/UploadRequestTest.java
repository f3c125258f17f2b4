/*
 * Tests UploadRequest against a slow local HttpServer and against a port with no listener. The
 * first test cancels the upload from its first progress callback and waits until a non-progress
 * event arrives, which must be cancelled. The second sends a form post without a file and checks
 * that the result listener is told of exactly one failure. Both tests run the main looper by hand
 * in polling loops, since Robolectric does not run it by itself.
 */
package de.pelrivo.webapp.library.media.upload.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import de.pelrivo.webapp.library.utils.UploadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadRequestTest {

	/** The upload id must outlive the progress events, or cancelling a running upload does nothing. */
	@Test
	public void cancellingAfterTheFirstProgressStopsTheUpload() throws Exception {
		// a server that takes its time before it reads, so the upload is still running
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler sleeps for 1.5 seconds before reading the body, so the upload is still
		// running when the first progress arrives.
		server.createContext("/upload", exchange -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				// Sets the interrupt flag again, so the server thread still sees the interruption.
				Thread.currentThread().interrupt();
			}
			exchange.getRequestBody().readAllBytes();
			// A length of -1 sends the 200 response with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			File file = new File(app.getCacheDir(), "long.bin");
			try (OutputStream out = new FileOutputStream(file)) {
				// 8 << 20 is 8,388,608 bytes, large enough that the upload reports progress before
				// it ends.
				out.write(new byte[8 << 20]);
			}
			final List<String> events = new ArrayList<>();
			final UploadRequest request = new UploadRequest();
			request.sendRequest(app, new HashMap<>(), file.getAbsolutePath(), new UploadRequest.UploadListener() {
				public void onProgress(Context context, UploadInfo info) {
					// Only the first progress cancels; later progress events are still recorded,
					// so the loop below waits past them.
					if (events.isEmpty()) {
						request.cancelUpload();
					}
					events.add("progress");
				}

				public void onError(Context context, UploadInfo info, ServerResponse response, Exception e) {
					events.add("error");
				}

				public void onCompleted(Context context, UploadInfo info, ServerResponse response) {
					events.add("completed");
				}

				public void onCancelled(Context context, UploadInfo info) {
					events.add("cancelled");
				}
			}, null, "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");

			Intent start;
			do {
				start = shadowOf(app).getNextStartedService();
			} while (!start.getComponent().getClassName().equals(UploadService.class.getName()));
			// Creates the service and runs its start command with flags 0 and start id 1.
			Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1);

			long end = System.currentTimeMillis() + 30000;
			// Waits until the last event is something other than progress, meaning the upload has
			// ended one way or another.
			while (events.isEmpty() || events.get(events.size() - 1).equals("progress")) {
				assertTrue("no end of the upload: " + events, System.currentTimeMillis() < end);
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// A completed or error ending means the cancel did not reach the running upload.
			assertEquals("cancelled", events.get(events.size() - 1));
		} finally {
			server.stop(0);
		}
	}

	/** A form post without a file that can't reach its server tells the result listener once. */
	@Test
	public void aMessageThatCannotBeSentReportsOneFailure() throws Exception {
		// Synchronized because the result may be reported from a thread other than the one
		// polling.
		final List<String> results = Collections.synchronizedList(new ArrayList<>());
		UploadRequest request = new UploadRequest();
		request.registerResultListener(new UploadTask.IUploadResult() {
			public void onUploadSuccess(String uploadId, String result) {
				results.add("success");
			}

			public void onUploadFailure(String uploadId, String errorMsg) {
				results.add("failure");
			}

			public void onUploadCanceled(String uploadId) {
				results.add("canceled");
			}
		});
		// nothing listens on port 1
		request.sendRequest(RuntimeEnvironment.getApplication(), new HashMap<>(), null, null, null, "http://127.0.0.1:1/message");

		long end = System.currentTimeMillis() + 30000;
		// Polls every 20 ms for up to 30 seconds, running the main looper so the result is
		// delivered.
		while (results.isEmpty()) {
			assertTrue("no result", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Waits a little longer and runs the looper again, so a second report would arrive before
		// the exact-list check.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("failure"), results);
	}
}
