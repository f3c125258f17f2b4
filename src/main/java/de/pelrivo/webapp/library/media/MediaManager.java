/*
 * Shared entry point that starts media actions (gallery picks, camera capture, video recording,
 * audio recording and playback) and keeps the helper each action creates. Each gallery or camera
 * method first asks PermissionHelper with a request code and a permission. When that check returns
 * true, it builds a new helper, stores it in a public field and launches it, returning true;
 * otherwise it creates nothing and returns false. The matching set...Data method must come later,
 * since it forwards the returned Intent to whichever helper is stored and returns false while that
 * field is still null. The audio helper is built on the first recording and reused by every later
 * audio call.
 */
package de.pelrivo.webapp.library.media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;

import de.pelrivo.webapp.library.media.helper.AudioRecordHelper;
import de.pelrivo.webapp.library.media.helper.AudioRecordListener;
import de.pelrivo.webapp.library.media.helper.CameraImageHelper;
import de.pelrivo.webapp.library.media.helper.CameraVideoHelper;
import de.pelrivo.webapp.library.media.helper.ImageHelper;
import de.pelrivo.webapp.library.media.helper.MediaHelper;
import de.pelrivo.webapp.library.media.helper.VideoHelper;
import de.pelrivo.webapp.library.utils.PermissionHelper;

public class MediaManager {

    //region Constants
    public static final String PREF_KEY_LAST_USED_MEDIA_FILE = "pref_last_used_media";

    //region Request Codes
    public static final int REQUEST_CODE_SELECT_MEDIA = 10001;
    /**
     * Each gallery or camera method below passes one of these codes with its permission. Both
     * picture methods share REQUEST_CODE_TAKE_PICTURE, and both media gallery methods share
     * REQUEST_CODE_SELECT_MEDIA.
     */
    public static final int REQUEST_CODE_SELECT_IMAGE = 10002;
    public static final int REQUEST_CODE_SELECT_VIDEO = 10003;
    public static final int REQUEST_CODE_TAKE_PICTURE = 10004;
    public static final int REQUEST_CODE_RECORD_VIDEO = 10005;
    public static final int REQUEST_CODE_RECORD_AUDIO = 10006;
    public static final int REQUEST_CODE_SELECT_AUDIO = 10007;
    public static final int REQUEST_CODE_UPLOAD_MEDIA = 10008;
    public static final int REQUEST_CODE_SELECT_IMAGE_CAMERA_X = 10009;
    //endregion
    //endregion

    //region Singleton
    public static MediaManager instance;

    /**
     * Created on the first call and reused afterwards. Because instance is public, a value
     * assigned to it directly is returned as is.
     */
    public static MediaManager getInstance() {
        if (null == instance) {
            instance = new MediaManager();
        }

        return instance;
    }
    //endregion

    //region Fields
    public ImageHelper imageHelper;
    /**
     * Each field holds the helper from the most recent successful start call of its kind, and a
     * new call replaces it. The set...Data methods read these fields, so an Intent is always sent
     * to the latest helper.
     */
    public MediaHelper mediaHelper;
    public VideoHelper videoHelper;
    public CameraImageHelper cameraImageHelper;
    public CameraVideoHelper cameraVideoHelper;
    public AudioRecordHelper audioRecordHelper;

    //endregion

    public String getAudioRecordingTestFileName(Context context) {
        // Static delegation, so it works before any recording has created audioRecordHelper.
        return AudioRecordHelper.getTestAudioFileName(context);
    }

    /**
     * Returns null until initCameraVideoHelper has run, either directly or through takeVideo.
     */
    public CameraVideoHelper getCameraVideoHelper() {
        return cameraVideoHelper;
    }

    /**
     * Replaces any earlier video helper, so an Intent passed to setVideoCameraData later goes to
     * this one.
     */
    public void initCameraVideoHelper(Activity activity, VideoPickerCallback callback) {
        cameraVideoHelper = new CameraVideoHelper(activity, callback);
    }

    //region GalleryMethods

    public boolean openImageGallery(Activity activity, ImagePickerCallback callback) {

        // A true result creates a fresh ImageHelper for this activity and callback and opens the
        // picker. A false result leaves imageHelper unchanged and tells the caller that nothing
        // opened.
        if(PermissionHelper.getInstance().askAndRequestPermission(activity,
                REQUEST_CODE_SELECT_IMAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            imageHelper = new ImageHelper(activity, callback);
            imageHelper.pickImageFromGallery();
            return true;
        }
        else{
            return false;
        }

    }

    /**
     * Same pattern with READ_EXTERNAL_STORAGE and REQUEST_CODE_SELECT_MEDIA. The picked result
     * reaches setMediaIntentData.
     */
    public boolean openMediaGallery(Activity activity, MediaPickerCallback callback) {
        if(PermissionHelper.getInstance().askAndRequestPermission(activity,
                REQUEST_CODE_SELECT_MEDIA,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            mediaHelper = new MediaHelper(activity, callback);
            mediaHelper.picMediaFromGallery();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Builds a MediaHelper with no callback and passes the activity to chooseImageFromGallery. It
     * replaces mediaHelper, so a later setMediaIntentData reaches this callback-less helper rather
     * than one from openMediaGallery.
     */
    public boolean openMediaGalleryCameraX(Activity activity) {
        if(PermissionHelper.getInstance().askAndRequestPermission(activity,
                REQUEST_CODE_SELECT_MEDIA,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            mediaHelper = new MediaHelper();
            mediaHelper.chooseImageFromGallery(activity);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Same pattern with REQUEST_CODE_SELECT_VIDEO. The picked result reaches setVideoIntentData.
     */
    public boolean openVideoGallery(Activity activity, VideoPickerCallback callback) {

        if(PermissionHelper.getInstance().askAndRequestPermission(activity,
                REQUEST_CODE_SELECT_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            videoHelper = new VideoHelper(activity, callback);
            videoHelper.pickVideoFromGallery();
            return true;
        }
        else  {
            return false;
        }
    }

    //endregion

    //region TakeMediaMethods

    public boolean takePicture(Activity activity, ImagePickerCallback callback) {
        // The check is for WRITE_EXTERNAL_STORAGE, not CAMERA. The captured result reaches
        // setImageCameraData.
        if(PermissionHelper.getInstance().askAndRequestPermission(activity,
                REQUEST_CODE_TAKE_PICTURE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
            cameraImageHelper = new CameraImageHelper(activity, callback);
            cameraImageHelper.takePicture();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Same code, permission and helper steps as takePicture, so both feed the same
     * cameraImageHelper field.
     */
    public boolean takePictureCamerax(Activity activity, ImagePickerCallback callback) {
        if(PermissionHelper.getInstance().askAndRequestPermission(activity,
                REQUEST_CODE_TAKE_PICTURE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
            cameraImageHelper = new CameraImageHelper(activity, callback);
            cameraImageHelper.takePicture();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Checks the CAMERA permission and goes through initCameraVideoHelper, so getCameraVideoHelper
     * returns the helper that is recording.
     */
    public boolean takeVideo(Activity activity, VideoPickerCallback callback) {
        if(PermissionHelper.getInstance().askAndRequestPermission(activity,
                REQUEST_CODE_RECORD_VIDEO,
                Manifest.permission.CAMERA)) {
            initCameraVideoHelper(activity, callback);
            cameraVideoHelper.recordVideo();
            return true;
        }
        else {
            return false;
        }
    }

    //endregion

    //region ImagePickerHelper

    public boolean setImageCameraData(Intent data) {
        // False means neither picture method has succeeded yet.
        if(cameraImageHelper != null) {
            cameraImageHelper.setIntentData(data);
            return true;
        }
        else {
            return false;
        }
    }

    public boolean setImageIntentData(Intent data) {
        // False means openImageGallery has not succeeded yet.
        if(imageHelper != null) {
            imageHelper.setIntentData(data);
            return true;
        }
        else {
            return false;
        }
    }
    //endregion

    //region MediaPickerHelper

    public boolean setMediaIntentData(Intent data) {
        // Receives results for both openMediaGallery and openMediaGalleryCameraX, whichever ran
        // last.
        if(mediaHelper != null) {
            mediaHelper.setIntentData(data);
            return true;
        }
        else {
            return false;
        }
    }
    //endregion

    //region VideoPickerHelper
    public boolean setVideoCameraData(Intent data) {
        // False means takeVideo or initCameraVideoHelper has not run yet.
        if(cameraVideoHelper != null) {
            cameraVideoHelper.setIntentData(data);
            return true;
        }
        else {
            return false;
        }
    }

    public boolean setVideoIntentData(Intent data) {
        // False means openVideoGallery has not succeeded yet.
        if(videoHelper != null) {
            videoHelper.setIntentData(data);
            return true;
        }
        else {
            return false;
        }
    }
    //endregion

    //region audio recording

    public void startAudioRecording(String fileName, AudioRecordListener callback) {

        // The helper is created once and then reused; each recording goes to the fileName given.
        if(audioRecordHelper == null) {
            audioRecordHelper = new AudioRecordHelper(fileName);
        }
        else {
            // fileName is a static field of AudioRecordHelper, so the new name is set on the class
            // rather than on this instance.
            AudioRecordHelper.fileName = fileName;
        }
        // The listener is added before startRecording is called.
        audioRecordHelper.addListener(callback);
        audioRecordHelper.startRecording();

    }

    /**
     * Returns the value from stopRecording, or 0 when no recording was ever started. In that case
     * the callback is not registered.
     */
    public long stopAudioRecording(AudioRecordListener callback) {


        // Nothing was recorded yet, so nothing is stopped.
        if(audioRecordHelper == null) {
            return 0;
        }
        audioRecordHelper.addListener(callback);
        return audioRecordHelper.stopRecording();
    }

    /**
     * Does nothing before an earlier start call, because the helper is only created there.
     */
    public void startAudioRecordedPlayback(AudioRecordListener callback) {

        if(audioRecordHelper == null) {
            return;
        }
        // The callback is added before playback starts, the same order the other audio methods
        // use.
        audioRecordHelper.addListener(callback);
        audioRecordHelper.startPlaying();

    }

    public void stopAudioRecordedPlayback(AudioRecordListener callback) {


        // Nothing was recorded yet, so nothing plays.
        if(audioRecordHelper == null) {
            return;
        }
        audioRecordHelper.addListener(callback);
        audioRecordHelper.stopPlaying();
    }
    //endregion

}
