package de.pelrivo.webapp.library.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.utils.CropImageUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CameraX screen with preview, photo capture, lens switching, tap to focus, double-tap zoom toggle
 * and pinch zoom.
 */
public class CameraFragment extends Fragment implements ScaleGestureDetector.OnScaleGestureListener {

    public static final String TAG = Fragment.class.getSimpleName();
    /**
     * Longest gap in milliseconds between two taps that still counts as a double tap.
     */
    public static final int MAX_DURATION = 500;
    public static CameraFragment instance = null;

    public ScaleGestureDetector scaleDetector;
    public PreviewView previewView;
    public ImageView captureButton;
    public ImageView switchButton;
    public ImageCapture imageCapture;
    public ImageAnalysis imageAnalysis;
    public Preview preview;
    public Camera camera;
    public CameraInfo cameraInfo;
    public CameraSelector cameraSelector;
    public ProcessCameraProvider cameraProvider;
    public int lensFacing = CameraSelector.LENS_FACING_BACK;
    public Context context;
    public String aspectRatio;
    public long lastTapTime = 0;
    public int tapCount = 0;


    /**
     * Returns the shared object and replaces its arguments on each call, so the aspect
     * ratio from the latest call is the one read in onViewCreated. Once its state is saved it can't
     * take new arguments, and a new shared object takes its place, as it does once it is closed.
     */
    public static CameraFragment getInstance(String aspectRatio){
        if (instance == null || instance.isStateSaved()){
            instance = new CameraFragment();
        }

        final Bundle args = new Bundle();

        args.putString("aspectRatio", aspectRatio);

        instance.setArguments(args);

        return instance;
    }

    public static String getAspectRatio(CameraFragment cameraFragment){
        return cameraFragment.aspectRatio;
    }
    public static String getLogTag() { return TAG; }

    public final void setupClickListeners() {

        captureButton.setOnClickListener((view) -> {
            onCaptureClick(view);
        });
        switchButton.setOnClickListener((view) -> {
            onSwitchClick(view);
        });
    }

    private void onCaptureClick(View view){
        takePhoto();
    }
    /**
     * Flips to the other lens and rebinds; startCamera unbinds everything first, so the previous
     * lens is released before the new one is bound.
     */
    private void onSwitchClick(View view){
        if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            lensFacing = CameraSelector.LENS_FACING_FRONT;
            cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();
        } else {
            lensFacing = CameraSelector.LENS_FACING_BACK;
            cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        }
        startCamera();
    }

    /**
     * The first tap stores its time. A second tap within 500 ms toggles zoom and resets the count;
     * a slower one counts as a new first tap. Zooming in uses half the maximum ratio, so a maximum
     * of 8 gives 4x.
     */
    public final void handleDoubleTap(AtomicBoolean zoomedIn) {
        tapCount++;
        long tapTime;

        if (tapCount == 1) {
            lastTapTime = System.currentTimeMillis();
        } else if (tapCount == 2) {
            tapTime = System.currentTimeMillis() - lastTapTime;
            if (tapTime <= MAX_DURATION) {
                // Zoom state is null until the camera reports it; the taps still reset the count,
                // but the zoom does not change. Camera info is null until the camera is bound.
                if (cameraInfo != null && cameraInfo.getZoomState().getValue() != null) {
                    if (!zoomedIn.get()) {
                        camera.getCameraControl().setZoomRatio(cameraInfo.getZoomState().getValue().getMaxZoomRatio() / 2);
                        zoomedIn.set(true);
                    } else {
                        camera.getCameraControl().setZoomRatio(1f);
                        zoomedIn.set(false);
                    }
                }
                tapCount = 0;
            } else {
                tapCount = 1;
                lastTapTime = System.currentTimeMillis();
            }
        }
    }
    /**
     * Every event goes to the scale detector first so pinches are tracked. ACTION_DOWN must be
     * consumed, otherwise Android does not deliver the ACTION_UP that does the work.
     */
    private boolean onPreviewTouch(AtomicBoolean zoomedIn, View view, MotionEvent motionEvent) {
        // Intercept touch event with scale gesture detector first
        scaleDetector.onTouchEvent(motionEvent);

        // Handle other touch events
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Do nothing here, actual handling is done in ACTION_UP
            return true; // Indicate that touch event is consumed
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Handle tap to focus logic
            final MeteringPointFactory meteringPointFactory = previewView.getMeteringPointFactory();
            // Tap position in view pixels, which the preview's factory maps onto the camera sensor
            // (rotation, scaling and cropping of the preview included).
            final MeteringPoint autoFocusPoint = meteringPointFactory.createPoint(motionEvent.getX(), motionEvent.getY());

            // FLAG_AF only, so this sets focus but not exposure or white balance. Before the camera
            // is bound there is nothing to focus.
            if (camera != null) {
                camera.getCameraControl().startFocusAndMetering(new FocusMeteringAction.Builder(autoFocusPoint, FocusMeteringAction.FLAG_AF).build());
            }

            // Handle double tap logic
            handleDoubleTap(zoomedIn);

            return true; // Indicate that touch event is consumed
        }

        return false; // Indicate that touch event is not consumed
    }
    @SuppressLint("ClickableViewAccessibility")
    public final void setupTouchListener() {
        // This toggle lives only in this listener; pinch zoom does not update it.
        final AtomicBoolean zoomedIn = new AtomicBoolean(false);

        previewView.setOnTouchListener((view, motionEvent) -> onPreviewTouch(zoomedIn,view,motionEvent));
    }

    /**
     * Runs on the main executor after the future completes, so get() returns without waiting. On
     * any exception the trace is printed and camera and cameraInfo are cleared, as nothing is bound.
     */
    private void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> cameraProviderFuture){
        try {
            imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
            imageAnalysis = new ImageAnalysis.Builder().build();

            cameraProvider = cameraProviderFuture.get();

            preview = new Preview.Builder().build();

            // Clears use cases from an earlier start, for example before a lens switch, so the new
            // set can be bound.
            cameraProvider.unbindAll();

            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            // Bound to this fragment's lifecycle, so the camera opens and closes with it.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalysis);

            cameraInfo = camera.getCameraInfo();

        } catch (Exception e) {
            e.printStackTrace();
            camera = null;
            cameraInfo = null;
        }
    }
    public final void startCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        cameraProviderFuture.addListener(() -> {
            onCameraProviderReady(cameraProviderFuture);
        }, ContextCompat.getMainExecutor(context));
    }
    public final void takePhoto() {
        // Nothing to capture with until the camera provider is ready.
        if (imageCapture == null) {
            return;
        }
        // Saved in the app's own pictures folder and named after the current millisecond.
        final File imageFileCopy = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + "_copy.jpg");
        final ImageCapture.OutputFileOptions optionsCopy = new ImageCapture.OutputFileOptions.Builder(imageFileCopy).build();

        imageCapture.takePicture(optionsCopy, ContextCompat.getMainExecutor(context), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                final Uri uri = Uri.fromFile(imageFileCopy);

                // Hands the saved file to cropping; the aspect ratio is null if no argument was
                // given.
                CropImageUtil.cropImageForCamera(uri, getActivity(), CameraFragment.getAspectRatio(CameraFragment.this));
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                Log.e(getLogTag(), "onError: " + exception, exception);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.camera_fragment, container, false);

        // Kept for startCamera and takePhoto, which need a context for the provider, executor and
        // files directory.
        context = container.getContext();

        scaleDetector = new ScaleGestureDetector(context, this);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        previewView = view.findViewById(R.id.viewFinder);
        captureButton = view.findViewById(R.id.camera_capture_button);
        switchButton = view.findViewById(R.id.camera_switch_button);

        Bundle args = getArguments();
        if (args != null){
            aspectRatio = args.getString("aspectRatio");
        }

        // Every new view starts on the back camera.
        cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();

        // The views must be looked up before this, because binding uses previewView.
        startCamera();
        setupTouchListener();
        setupClickListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A closed screen stops being the shared object, so its views and activity are let go.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true; // True to continue processing gesture
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Multiplies the current ratio by the gesture factor, e.g. 2.0x with a factor of 1.1 gives
        // 2.2x. Returning false makes the detector keep accumulating scale until an event is
        // handled.
        if (cameraInfo != null && cameraInfo.getZoomState().getValue() != null) {
            float currentZoomRatio = cameraInfo.getZoomState().getValue().getZoomRatio();
            float delta = detector.getScaleFactor();
            camera.getCameraControl().setZoomRatio(currentZoomRatio * delta);

            return true;
        }
        else
            return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Do nothing
    }
}
