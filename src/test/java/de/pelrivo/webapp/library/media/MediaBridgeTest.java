/*
 * Tests the page's media commands as the WebView hands them to MainActivity.interceptRequest,
 * where each command returns a JSON acknowledgement at once and its real answer arrives later as a
 * javascript: URL loaded into the page. setUp clears the static media singletons and builds a
 * fresh activity with a loaded page. bridge sends a command, and idle runs the main looper one
 * task at a time, recording each new page URL into pageCalls. The helpers stand in for the camera,
 * gallery, uCrop and the system, starting services and answering started activities with results.
 * Local HttpServer instances stand in for upload targets, and their request bodies are kept in
 * received.
 */
package de.pelrivo.webapp.library.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import de.fensalia.sorben.AppRun;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.fragments.CameraFragment;
import de.pelrivo.webapp.library.media.helper.AudioRecordHelper;
import de.pelrivo.webapp.library.utils.CropImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.gotev.uploadservice.UploadService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The page's media commands, through MainActivity.interceptRequest as the WebView hands them over;
 * the page's answers are the javascript: URLs MainActivity loads into it. Robolectric has no camera,
 * gallery or uCrop screen: the tests answer as those would (a picked file, a saved photo, a crop).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaBridgeTest {

	private Application app;
	private MainActivity activity;
	private WebView page;
	/**
	 * Each page call in load order, without its javascript: prefix, for example onPicked({...}).
	 */
	private final List<String> pageCalls = new ArrayList<>();
	/**
	 * The URL seen at the last check, which idle uses to tell a new load apart from one already
	 * recorded.
	 */
	private String lastPageCall;
	private HttpServer server;
	/**
	 * Raw request bodies that the upload server got, decoded as UTF-8.
	 */
	private final List<String> received = new ArrayList<>();

	@Before
	public void setUp() {
		// These statics outlive a test, so they are cleared before anything can reuse a manager,
		// fragment or recording file from an earlier test.
		MediaManager.instance = null;
		CameraFragment.instance = null;
		AudioRecordHelper.fileName = null;
		app = RuntimeEnvironment.getApplication();
		AppRun.bindPlayerService();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		page = activity.binding.localWebview;
		// Fires the page-finished event by hand for the asset index page, as the WebView would
		// once it had loaded it.
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/index.html");
		idle();
	}

	@After
	public void tearDown() {
		// Only the upload tests start a server.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void pickingAnImageAndAVideoAnswersThePageWithTheirUrls() throws Exception {
		grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		File picture = pickImage("onPicked");
		JSONObject answer = pageAnswer("onPicked");
		assertEquals("OK", answer.getString("state"));
		assertEquals("picture", answer.getString("typ"));
		// The answer's URL must end with the picked file's name, here garden.png.
		assertTrue(answer.getString("picurl"), answer.getString("picurl").endsWith(picture.getName()));

		// A file of 2048 zero bytes is enough for the video pick, since only its URL is checked.
		File video = file("clip.mp4", new byte[2048]);
		// The immediate response only acknowledges the command; the video answer comes after the
		// picker returns.
		assertEquals("{\"success\":true}", bridge("media.selectVideo", "{\"callback\":\"onVideo\"}"));
		answerPicker("video/*", Uri.fromFile(video));
		await(() -> hasAnswer("onVideo"));
		answer = pageAnswer("onVideo");
		assertEquals("OK", answer.getString("state"));
		assertEquals("video", answer.getString("typ"));
		assertTrue(answer.getString("videourl"), answer.getString("videourl").endsWith("clip.mp4"));
	}

	@Test
	public void takingAPictureOpensTheCameraCropsThePhotoAndAnswersThePage() throws Exception {
		grant(Manifest.permission.CAMERA);

		assertEquals("{\"success\":true}", bridge("media.takePicture", "{\"callback\":\"onShot\",\"aspectRatio\":\"4:3\"}"));
		// The command puts a CameraFragment into the camera_fragment container and hides the page
		// while the camera is shown.
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
		assertTrue(shown instanceof CameraFragment);
		CameraFragment camera = (CameraFragment) shown;
		assertEquals(View.GONE, page.getVisibility());
		assertNotNull(camera.previewView);
		assertNotNull(camera.captureButton);

		// the photo CameraX saves on a capture; CameraFragment hands it to the crop as it does
		File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "1_copy.jpg");
		// An 80 by 40 image stands in for the captured photo.
		writeImage(photo, 80, 40);
		CropImageUtil.cropImageForCamera(Uri.fromFile(photo), activity, CameraFragment.getAspectRatio(camera));

		// Permission requests are skipped, so this is the crop screen's intent.
		Intent crop = nextStartedForResult();
		assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(Uri.fromFile(photo), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
		// The 4:3 ratio from the command reaches uCrop as the floats 4 and 3.
		assertEquals(4f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
		assertEquals(3f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);

		// uCrop writes the 4:3 cut to the output it was given and answers RESULT_OK
		Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
		// 52 by 39 is 4:3 exactly, since 52/4 = 39/3 = 13, and the width is checked again after
		// the answer.
		writeImage(new File(output.getPath()), 52, 39);
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
		idle();

		// The crop result ends the flow: the page gets the crop's output URI, becomes visible
		// again, and the camera fragment is removed.
		JSONObject answer = pageAnswer("onShot");
		assertEquals("OK", answer.getString("state"));
		assertEquals(output.toString(), answer.getString("picurl"));
		assertEquals(View.VISIBLE, page.getVisibility());
		assertFalse(camera.isAdded());
		assertEquals(52, BitmapFactory.decodeFile(output.getPath()).getWidth());
	}

	@Test
	public void takingAVideoHandsTheCameraAContentUriAndAnswersThePage() throws Exception {
		grant(Manifest.permission.CAMERA);

		assertEquals("{\"success\":true}", bridge("media.takeVideo", "{\"callback\":\"onClip\"}"));
		Intent capture = nextStartedForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera app gets a content URI from the app's file provider rather than a file URI,
		// as the authority check shows.
		assertEquals("de.fensalia.serbski.multipicker.fileprovider", output.getAuthority());

		// the camera app records into it and answers
		try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "movies/" + output.getLastPathSegment()))) {
			// The file lives under files/movies with the URI's last segment as its name, where the
			// provider's URI points in this test.
			out.write(new byte[2048]);
		}
		// The capture result carries an empty intent; the app finds the video through the URI it
		// handed out.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
		await(() -> hasAnswer("onClip"));
	}

	@Test
	public void recordingStopsPlaysAndStopsThroughTheBridge() throws Exception {
		grant(Manifest.permission.RECORD_AUDIO);

		bridge("media.startRecording", "{}");
		AudioRecordHelper recording = MediaManager.getInstance().audioRecordHelper;
		assertEquals(AudioRecordHelper.AudioState.Recording, recording.getAudioState());
		String file = recording.getFileName();
		// The shadow recorder must write to the same path that the helper reports as its file
		// name.
		assertEquals(file, shadowOf(recording.recorder).getOutputPath());

		// Lets at least 30 ms pass, so that the recorded duration asserted below is at least 30.
		Thread.sleep(30);
		bridge("media.stopRecording", "{}");
		assertEquals(AudioRecordHelper.AudioState.None, recording.getAudioState());
		assertNull(recording.recorder);
		assertTrue(recording.getAudioDuration() >= 30);

		// the recorder writes no file here: the player is told what the recorded file holds
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(3000, 0));
		bridge("media.playRecording", "{}");
		assertEquals(AudioRecordHelper.AudioState.Playing, recording.getAudioState());
		assertTrue(recording.player.isPlaying());

		bridge("media.stopPlayback", "{}");
		assertEquals(AudioRecordHelper.AudioState.None, recording.getAudioState());
		assertNull(recording.player);

		// a recorded file that can't be read plays nothing
		ShadowMediaPlayer.addException(DataSource.toDataSource(file), new IOException("unreadable"));
		bridge("media.playRecording", "{}");
		assertEquals(AudioRecordHelper.AudioState.None, recording.getAudioState());
		assertNull(recording.player);

		// a recording under another name goes to that file
		MediaManager.getInstance().startAudioRecording(file + ".2", null);
		assertEquals(file + ".2", shadowOf(recording.recorder).getOutputPath());
	}

	@Test
	public void theCameraScreenTakesATapAPinchAndACaptureThatFailsWithoutItsCamera() throws Exception {
		grant(Manifest.permission.CAMERA);
		// A 1:1 picture opens the camera screen with no camera bound.
		bridge("media.takePicture", "{\"callback\":\"onShot\",\"aspectRatio\":\"1:1\"}");
		CameraFragment camera = (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.camera_fragment);

		// Robolectric has no camera: none is bound
		long now = SystemClock.uptimeMillis();
		// A tap at (10, 10): a down event and an up event 50 ms apart, sent to the preview.
		camera.previewView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		camera.previewView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// onScale is called directly with the fragment's own detector, in place of a two-finger
		// gesture.
		camera.onScale(camera.scaleDetector);
		camera.captureButton.performClick();
		idle();

		// The failed capture leaves the screen open and writes an error log under the fragment's
		// tag.
		assertTrue(camera.isAdded());
		assertTrue(ShadowLog.getLogsForTag(CameraFragment.getLogTag()).stream().anyMatch(log -> log.type == Log.ERROR));
	}

	@Test
	public void uploadSendsThePickedFileWithItsParamsAndThePageGetsProgressAndTheResponse() throws Exception {
		grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File picture = pickImage("onPicked");
		// The server answers every upload with status 200 and this JSON body.
		String url = startServer(200, "{\"id\":42}");

		// params is a JSON object; its non-ASCII title and its numeric count both become form
		// fields.
		assertEquals("{\"success\":true}", bridge("media.upload",
				"{\"url\":\"" + url + "\",\"callback\":\"onUpload\",\"params\":{\"title\":\"Łužica\",\"count\":5}}"));
		runUploadService();
		// Waits for an onUpload call whose JSON begins with state READY.
		await(() -> hasAnswer("onUpload({\"state\":\"READY\""));

		assertEquals(1, received.size());
		String body = received.get(0);
		// In a multipart body, a blank line (CRLF CRLF) separates a part's headers from its value,
		// so these checks match whole field values; the number 5 arrives as the text 5.
		assertTrue(body, body.contains("name=\"title\"\r\n\r\nŁužica\r\n"));
		assertTrue(body, body.contains("name=\"count\"\r\n\r\n5\r\n"));
		assertTrue(body, body.contains("name=\"file\"; filename=\"" + picture.getName() + "\""));
		assertTrue(pageCalls.toString(), hasAnswer("onUpload({\"state\":\"PROGRESS\""));
		// The server's body comes back to the page unchanged in responseBody.
		assertEquals("{\"id\":42}", pageAnswer("onUpload").getString("responseBody"));
	}

	@Test
	public void anUploadTheServerRefusesAnswersThePageWithAnError() throws Exception {
		grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pickImage("onPicked");
		// A 403 with a plain text body stands in for a refused upload.
		String url = startServer(403, "not allowed");

		bridge("media.upload", "{\"url\":\"" + url + "\",\"callback\":\"onUpload\"}");
		runUploadService();
		await(() -> hasAnswer("onUpload({\"state\":\"ERROR\""));

		// The refusal's body becomes the error's message, and no READY answer is sent.
		assertEquals("not allowed", pageAnswer("onUpload").getString("message"));
		assertFalse(hasAnswer("onUpload({\"state\":\"READY\""));
	}

	@Test
	public void playingOrStoppingTheRecordingBeforeAnythingWasRecordedDoesNothing() throws Exception {
		assertEquals("{\"success\":true}", bridge("media.playRecording", "{}"));
		assertEquals("{\"success\":true}", bridge("media.stopPlayback", "{}"));
		assertEquals("{\"success\":true}", bridge("media.stopRecording", "{}"));
		// No command above created a recording helper.
		assertNull(MediaManager.getInstance().audioRecordHelper);

		// and a recording started afterwards still records
		grant(Manifest.permission.RECORD_AUDIO);
		bridge("media.startRecording", "{}");
		assertEquals(AudioRecordHelper.AudioState.Recording, MediaManager.getInstance().audioRecordHelper.getAudioState());
	}

	@Test
	public void aPickWithoutStoragePermissionAsksForItAndGoesOnOnceGranted() throws Exception {
		bridge("media.selectImage", "{\"callback\":\"onPicked\"}");
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// The request code is passed back below as the permission result.
		assertEquals(10002, asked.requestCode);
		// No picker is opened while the permission is missing.
		assertNull(nextStartedForResult());

		grant(Manifest.permission.READ_EXTERNAL_STORAGE);
		// 0 equals PackageManager.PERMISSION_GRANTED, so this reports the request as granted.
		activity.onRequestPermissionsResult(10002, asked.requestedPermissions, new int[]{0});
		idle();
		assertEquals("image/*", nextStartedForResult().getType());
	}

	@Test
	public void commandsWithoutWhatTheyNeedAreRefusedAndSendNothing() throws Exception {
		grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		// A missing callback, a missing url and an unknown command each give an error object;
		// params sent as a string gives the WRONG PARAMETER TYPE message.
		assertEquals("400", new JSONObject(bridge("media.selectImage", "{}")).getString("error"));
		assertEquals("400", new JSONObject(bridge("media.takePicture", "{\"aspectRatio\":\"1:1\"}")).getString("error"));
		assertEquals("400", new JSONObject(bridge("media.upload", "{\"callback\":\"onUpload\"}")).getString("error"));
		JSONObject wrongType = new JSONObject(bridge("media.upload", "{\"url\":\"http://localhost:1/\",\"params\":\"title\"}"));
		assertEquals("WRONG PARAMETER TYPE", wrongType.getString("msg"));
		assertEquals("404", new JSONObject(bridge("media.scan", "{}")).getString("error"));

		// None of the refused commands opened a screen, started the upload service or showed the
		// camera.
		assertNull(nextStartedForResult());
		assertNull(nextStartedService(UploadService.class));
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.camera_fragment));
	}

	// --- helpers

	private String bridge(String command, String body) throws IOException {
		// The command is the path after AppBridge/, and the JSON body goes with it as the
		// request's body.
		WebResourceResponse response = activity.interceptRequest("file:///android_asset/AppBridge/" + command, body);
		String json = new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
		// Runs what the command posted, so the page calls it made are recorded before the test
		// reads them.
		idle();
		return json;
	}

	/** Runs the main looper task by task, keeping every javascript: URL loaded into the page. */
	private void idle() {
		// Each task can load a new javascript: URL, and the WebView keeps only the last one, so
		// running all tasks at once would lose every call but the last.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		do {
			if (!looper.isIdle()) {
				looper.runOneTask();
			}
			String url = shadowOf(page).getLastLoadedUrl();
			// Compared by reference: the same object means no new load since the last check, while
			// a newly built URL counts even if its text matches an earlier one.
			if (url != null && url != lastPageCall && url.startsWith("javascript:")) {
				pageCalls.add(url.substring("javascript:".length()));
			}
			lastPageCall = url;
		} while (!looper.isIdle());
	}

	/**
	 * Polls every 20 ms for up to 60 seconds, running the main looper between checks so answers
	 * posted from other threads arrive.
	 */
	private void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out; the page got " + pageCalls, System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	private boolean hasAnswer(String start) {
		// A prefix match, so onUpload({"state":"READY" matches a call whose JSON begins with that
		// state.
		return pageCalls.stream().anyMatch(c -> c.startsWith(start));
	}

	/** The argument of the page's last call to callback. */
	private JSONObject pageAnswer(String callback) throws Exception {
		// Searching from the end finds the latest call, for example the READY answer after earlier
		// PROGRESS answers.
		for (int i = pageCalls.size() - 1; i >= 0; i--) {
			String call = pageCalls.get(i);
			if (call.startsWith(callback + "(")) {
				// Strips the callback name with its opening bracket and the closing bracket:
				// onShot({"state":"OK"}) gives {"state":"OK"}.
				return new JSONObject(call.substring(callback.length() + 1, call.length() - 1));
			}
		}
		throw new AssertionError("no call to " + callback + " in " + pageCalls);
	}

	private void grant(String... permissions) {
		shadowOf(app).grantPermissions(permissions);
	}

	private File pickImage(String callback) throws Exception {
		// A 40 by 30 PNG in the cache directory, whose name the answers are checked against.
		File picture = new File(app.getCacheDir(), "garden.png");
		writeImage(picture, 40, 30);
		assertEquals("{\"success\":true}", bridge("media.selectImage", "{\"callback\":\"" + callback + "\"}"));
		answerPicker("image/*", Uri.fromFile(picture));
		await(() -> hasAnswer(callback));
		return picture;
	}

	/** The gallery answers the picker's request with the chosen file. */
	private void answerPicker(String type, Uri chosen) {
		Intent request = nextStartedForResult();
		// The type check makes sure the intent being answered is the picker for this kind of
		// media.
		assertEquals(type, request.getType());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(chosen));
	}

	/** The system starts the upload service the request asked for. */
	private void runUploadService() {
		Intent start = nextStartedService(UploadService.class);
		assertNotNull(start);
		// started without the controller's idle, so that idle() sees each of the page's calls
		Robolectric.buildService(UploadService.class, start).create().get().onStartCommand(start, 0, 1);
		// as it may on a device while the upload runs: MainActivity no longer holds the request
		System.gc();
	}

	private Intent nextStartedService(Class<?> service) {
		Intent started;
		// Services that don't match are taken off the queue and dropped.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(service.getName())) {
				return started;
			}
		}
		return null;
	}

	/** The next activity started for a result, past the permission requests. */
	private Intent nextStartedForResult() {
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			// Permission dialogs are also started for a result, so they are skipped to reach the
			// real screen.
			if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
				return started.intent;
			}
		}
		return null;
	}

	private String startServer(int status, String answer) throws IOException {
		// Port 0 lets the system pick a free port, which the returned URL reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", exchange -> {
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// The status the test chose, with the exact length of the answer's body.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
	}

	private File file(String name, byte[] content) throws IOException {
		File file = new File(app.getCacheDir(), name);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		return file;
	}

	private static void writeImage(File file, int width, int height) throws IOException {
		// The parent directory, for example the app's pictures directory, may not exist yet.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// An empty bitmap of the given size saved as PNG; decodeFile later reads the width
			// back from it.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
