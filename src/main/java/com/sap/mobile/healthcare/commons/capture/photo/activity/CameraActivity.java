package com.sap.mobile.healthcare.commons.capture.photo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.R;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Activity providing capture photo functionality
 */
public class CameraActivity extends Activity implements View.OnClickListener, Camera.PictureCallback,
        View.OnTouchListener, Camera.AutoFocusCallback
{
    // Intent extra for line one text of camera activity
    public final static String LINE_ONE_TEXT = "com.sap.emr.camera.LINE_ONE_TEXT";
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(CameraActivity.class);
    private Camera camera;
    private FrameLayout previewFrame;
    private boolean hasBackFacingCamera = false;
    private boolean hasFrontFacingCamera = false;
    private DrawRect focusRectView = null;
    private final int FOCUS_RECT_WIDTH = 90; // pixel
    private final int FOCUS_RECT_HEIGHT = 60; // pixel
    private Uri pictureOutputPath = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        logger.debug("Initializing EMR camera app.");

        // check for camera
        if (!checkCameraHardware(this))
        {
            // leave activity if there is no camera
            setResult(Activity.RESULT_CANCELED, null);
            // finish() does not return from onCreate, so the layout and listeners below are still
            // set up on a device without a camera.
            finish();
        }

        // request no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // request full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.camera_activity);

        // add preview camera
        previewFrame = (FrameLayout) findViewById(R.id.camera_preview);
        previewFrame.setOnTouchListener(this);

        // read picture output path from activity intent
        Intent intent = getIntent();
        // EXTRA_OUTPUT must be present in the launching intent; it is read as a Uri, and its path
        // later names the file that onPictureTaken writes.
        pictureOutputPath = (Uri) intent.getExtras().get(MediaStore.EXTRA_OUTPUT);
        logger.debug("Using output path for captured picture: " + pictureOutputPath.toString());

        // get line one text from intent
        String lineOneText = getIntent().getExtras().getString(CameraActivity.LINE_ONE_TEXT);

        TextView lineOneTextView = (TextView) findViewById(R.id.textView_lineOneText);
        lineOneTextView.setText(lineOneText);

        // add shutter button
        View shutterButton = findViewById(R.id.button_camera_capture);
        shutterButton.setOnClickListener(this);

        // add flash setting
        View flashSettingButton = findViewById(R.id.button_camera_flashSetting);
        flashSettingButton.setOnClickListener(this);

        // add resolution button
        View resolutionSettingButton = findViewById(R.id.button_camera_resolutionSetting);
        resolutionSettingButton.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // get camera instance
        camera = getCameraInstance(this);
        if (camera == null)
        {
            return;
        }

        // create preview
        CameraPreview preview = new CameraPreview(camera);

        // initializeCamera runs from surfaceCreated once this view's surface exists, so the flash
        // and resolution buttons and the focus rectangle appear only after the preview has
        // started.
        previewFrame.addView(preview);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // release camera
        if (camera != null)
        {
            camera.release();
        }
        // The field is cleared after release; the click, touch and dialog handlers all dereference
        // it, so they depend on the activity being resumed.
        camera = null;
        // This also removes the focus rectangle view added by initializeCamera, and a new one is
        // created on the next resume.
        previewFrame.removeAllViews();
    }

    // on click
    public void onClick(View source)
    {
        int id = source.getId();

        if (id == R.id.button_camera_resolutionSetting)
        {
            this.showResolutionMenu();
        }
        else if (id == R.id.button_camera_flashSetting)
        {
            this.showFlashMenu();
        }
        else if (id == R.id.button_camera_capture)
        {
            this.capturePicture();
        }
    }

    // on touch
    public boolean onTouch(View view, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // Only a finished tap refocuses; returning true consumes the whole gesture, so the
            // frame also receives the later events of that gesture.
            this.doFocusing(camera, Math.round(event.getX()), Math.round(event.getY()));
        }
        return true;
    }

    // called when the camera has trying to focus the picture
    public void onAutoFocus(boolean success, Camera camera)
    {
        // A failed tap focus leaves the rectangle grey; no picture is taken from this callback.
        if (success)
        {
            // draw green focus area
            // but don't take the picture yet
            focusRectView.setFocused(true);
        }
    }

    // called when the picture has captured
    public void onPictureTaken(byte[] data, Camera camera)
    {
        // open output stream to file
        File destFile = new File(pictureOutputPath.getPath());

        BufferedOutputStream bos;
        try
        {
            // The picture bytes replace the whole file at the EXTRA_OUTPUT path. Any failure while
            // writing reports RESULT_CANCELED, and the activity finishes either way.
            bos = new BufferedOutputStream(new FileOutputStream(destFile));

            bos.write(data);
            bos.flush();
            bos.close();

            setResult(Activity.RESULT_OK, null);
        }
        catch (Exception e)
        {
            setResult(Activity.RESULT_CANCELED, null);
            logger.error("Error while storing picture on file system.", e);
        }

        finish();
    }

    /**
     * Helper to get camera instance
     */
    private Camera getCameraInstance(Context context)
    {
        try
        {
            // Camera.open() with no argument opens the first back-facing camera. Index 0 is used
            // when only a front camera was reported.
            if (this.hasBackFacingCamera)
            {
                camera = Camera.open();
                logger.debug("Open backside camera");
            }
            else
            {
                camera = Camera.open(0);
                logger.debug("Open first available camera, actually the front facing one.");
            }

            camera.lock();
        }
        catch (Exception e)
        {
            logger.error("Error while getting camera instance.", e);
            // On failure the camera field is returned unchanged, which is null after onPause or on
            // a first resume; onResume then skips the preview.
            finish();
        }

        return camera;
    }

    // initialize additional properties of our camera
    // because this had to be done AFTER a preview has been shown!
    private void initializeCamera(Camera camera, CameraPreview cameraPreview)
    {
        // change the default parameters if provided by the camera
        Camera.Parameters param;
        param = camera.getParameters();

        // The flash and resolution buttons are shown only when there is more than one option to
        // choose. Flash defaults to auto only in that case, and only when auto is supported.
        if (param.getSupportedFlashModes() != null && param.getSupportedFlashModes().size() > 1)
        {
            findViewById(R.id.button_camera_flashSetting).setVisibility(
                    android.view.View.VISIBLE);
            if (param.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO))
            {
                param.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }
        }

        if (param.getSupportedPictureSizes() != null && param.getSupportedPictureSizes().size() > 1)
        {
            findViewById(R.id.button_camera_resolutionSetting).setVisibility(
                    android.view.View.VISIBLE);
        }

        // apply changes
        camera.setParameters(param);

        // Show initial focus area
        // Calculate focus area in the center of the preview screen
        int previewCenterX = cameraPreview.getWidth() / 2;
        int previewCenterY = cameraPreview.getHeight() / 2;

        // For example, with a 1080 x 720 preview, the center (540, 360) gives a 90 x 60 rectangle
        // from (495, 330) to (585, 390).
        Rect centerOfPicture = calculateFocusRect(FOCUS_RECT_WIDTH, FOCUS_RECT_HEIGHT, 1.0f,
                previewCenterX, previewCenterY, cameraPreview.getWidth(), cameraPreview.getHeight());

        this.focusRectView = new DrawRect(this, centerOfPicture, false);
        this.previewFrame.addView(this.focusRectView);
    }

    // capture picture once auto focus succeeded or if focus areas are not supported
    private void capturePicture()
    {
        // The rectangle is reset to grey; it turns green only when this focus run succeeds.
        this.focusRectView.setFocused(false);
        // we need a reference to ourself to call takePicture in onAutoFocus
        final CameraActivity activity = this;
        this.camera.autoFocus(new AutoFocusCallback()
        {
            public void onAutoFocus(boolean success, Camera camera)
            {
                Parameters cameraParameters = camera.getParameters();

                // A failed focus takes the picture only on cameras without focus areas. Otherwise
                // nothing happens, and the user must press the shutter again.
                if (success)
                {
                    // draw focused rect
                    activity.focusRectView.setFocused(true);

                    // fixes focus area defind by camera, take picture
                    camera.takePicture(null, null, activity);
                }
                else if (!success && cameraParameters.getMaxNumFocusAreas() <= 0)
                {
                    // fixes focus area is not supported by camera, take
                    // picture
                    camera.takePicture(null, null, activity);
                }
            }
        });
    }

    // show menu with all available picture resolutions
    private void showResolutionMenu()
    {
        final List<Size> supportedPictureSizes = this.camera.getParameters()
                .getSupportedPictureSizes();

        Size currentPictureSize = this.camera.getParameters().getPictureSize();

        Result result = this.generateStringArrayFromPictureSizes(
                supportedPictureSizes,
                currentPictureSize);

        final String[] pictureSizesArray = result.itemsArray;
        final int checkedPictureSizeItem = result.checkedItem;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setSingleChoiceItems(pictureSizesArray, checkedPictureSizeItem,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int index)
                    {
                        changeCameraResolution(supportedPictureSizes, index);

                        dialog.dismiss();
                    }

                    private void changeCameraResolution(List<Size> supportedPictureSizes, int index)
                    {
                        // The index matches the list order because the dialog items were built
                        // from this same list.
                        Size newPictureResolution = supportedPictureSizes.get(index);
                        Parameters param = CameraActivity.this.camera.getParameters();
                        param.setPictureSize(
                                newPictureResolution.width,
                                newPictureResolution.height);
                        // apply changes
                        CameraActivity.this.camera.setParameters(param);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    // show menu with all available flash modes
    private void showFlashMenu()
    {
        final List<String> supportedFlashModes = this.camera.getParameters()
                .getSupportedFlashModes();

        String currentFlashMode = this.camera.getParameters().getFlashMode();

        Result result = this.generateStringArrayFromFlashModes(
                supportedFlashModes,
                currentFlashMode);

        final String[] flashModesArray = result.itemsArray;
        final int checkedFlashModeItem = result.checkedItem;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(flashModesArray, checkedFlashModeItem,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int index)
                    {
                        changeCameraFlashMode(supportedFlashModes, index);
                        dialog.dismiss();
                    }

                    private void changeCameraFlashMode(List<String> supportedFlashModes, int index)
                    {
                        String newFlashMode = supportedFlashModes.get(index);
                        Camera.Parameters param = CameraActivity.this.camera.getParameters();
                        param.setFlashMode(newFlashMode);
                        CameraActivity.this.camera.setParameters(param);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Helper class to return information for a AlertDialog able to choose a
     * item from a list.
     */
    private final static class Result
    {
        public Result(String[] itemsArray, int checkedItem)
        {
            this.itemsArray = itemsArray;
            this.checkedItem = checkedItem;
        }

        public String[] itemsArray;
        public int checkedItem;
    }

    /**
     * Helper to generate Result information of flash modes
     */
    private Result generateStringArrayFromFlashModes(
            List<String> supportedFlashModes, String currentFlashMode)
    {
        String[] itemsArray = new String[supportedFlashModes.size()];

        // This stays -1 when the current mode is not in the list, and a single-choice dialog given
        // -1 shows no item checked.
        int checkedItem = -1;
        int counter = 0;

        for (String flashMode : supportedFlashModes)
        {
            if (flashMode.equals(currentFlashMode))
            {
                checkedItem = counter;
            }
            itemsArray[counter] = flashMode;
            counter++;
        }

        return new Result(itemsArray, checkedItem);
    }

    /**
     * Helper to generate Result information of picture size
     */
    private Result generateStringArrayFromPictureSizes(
            List<Size> supportedPictureSizes,
            Size currentPictureSize)
    {
        String[] itemsArray = new String[supportedPictureSizes.size()];

        int checkedItem = -1;
        int counter = 0;

        for (Size size : supportedPictureSizes)
        {
            // Size.equals compares width and height, so the entry for the current picture size is
            // found by value.
            if (size.equals(currentPictureSize))
            {
                checkedItem = counter;
            }
            String sizeString = size.width + " x " + size.height;
            itemsArray[counter] = sizeString;
            counter++;
        }

        return new Result(itemsArray, checkedItem);
    }

    /**
     * Helper to configure focus area at current position x|y
     * 
     * @param camera
     *            current camera
     * @param tapX
     *            x position on screen
     * @param tapY
     *            y position on screen
     */
    private void doFocusing(Camera camera, int tapX, int tapY)
    {
        // cancel any former focus processing
        camera.cancelAutoFocus();

        Camera.Parameters cameraParameters = camera.getParameters();

        boolean isFocusAreaSupported = cameraParameters.getMaxNumFocusAreas() > 0;

        if (isFocusAreaSupported)
        {
            this.doFocusOnUserTap(camera, tapX, tapY, cameraParameters);
        }
    }

    /**
     * Helper do focus user tapped area
     */
    private void doFocusOnUserTap(Camera camera, int tapX, int tapY, Parameters cameraParameters)
    {
        logger.debug("Focus on tapped area.");

        int previewWidth = this.previewFrame.getWidth();
        int previewHeight = this.previewFrame.getHeight();

        // draw focus in focus rect too
        Rect focusRect = calculateFocusRect(FOCUS_RECT_WIDTH, FOCUS_RECT_HEIGHT, 1.0f,
                tapX, tapY, previewWidth, previewHeight);

        this.focusRectView.moveRect(focusRect, false);

        // calculate focus and metering areas
        Rect focusArea = this.calculateFocusArea(
                focusRect,
                previewWidth,
                previewHeight);

        ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        // 1000 is the highest weight Camera.Area accepts; with a single area, the weight does not
        // change the result.
        focusAreas.add(new Camera.Area(focusArea, 1000));

        // Metering areas are written into the same Parameters object before the single
        // setParameters call below.
        this.doMetering(tapX, tapY, previewWidth, previewHeight, cameraParameters);

        cameraParameters.setFocusAreas(focusAreas);
        cameraParameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(cameraParameters);

        // register this as our focus listener, need this because we don't want
        // to take picture if user tapped by accident on screen
        // then we have to omit onAutoFocus event
        camera.autoFocus(this);

        if (logger.isLoggable(Level.FINE))
        {
            logger.debug("tapX: " + tapX + " tapY:" + tapY + " focus area: "
                    + focusArea.toShortString());
        }
    }

    /**
     * Helper do metering of tapped area
     * 
     * @param tapX
     *            user tapped x coordinate
     * @param tapY
     *            user tapped y coordinate
     * @param previewWidth
     *            width of preview on device
     * @param previewHeight
     *            height of preview on device
     * @param cameraParameters
     *            current camera parameters
     */
    private void doMetering(int tapX, int tapY, int previewWidth, int previewHeight,
            Parameters cameraParameters)
    {
        boolean isMeteringAreaSupported;
        isMeteringAreaSupported = cameraParameters.getMaxNumMeteringAreas() > 0;

        if (isMeteringAreaSupported)
        {
            logger.debug("Setting metering area on tapped area.");

            Rect meteringAreaRect;
            // The metering rectangle uses 1.5 times the focus size, 135 x 90, centered on the same
            // tap.
            meteringAreaRect = calculateFocusRect(FOCUS_RECT_WIDTH, FOCUS_RECT_HEIGHT, 1.5f, tapX,
                    tapY, previewWidth, previewHeight);

            meteringAreaRect = calculateFocusArea(meteringAreaRect, previewWidth, previewHeight);

            ArrayList<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
            meteringAreas.add(new Camera.Area(meteringAreaRect, 1000));

            cameraParameters.setMeteringAreas(meteringAreas);

            if (logger.isLoggable(Level.FINE))
            {
                logger.debug("tapX: " + tapX + "tapY:" + tapY + " metering area: "
                        + meteringAreaRect.toShortString());
            }
        }
        else
        {
            logger.debug("MeteringAreas not supported");
        }
    }

    /**
     * Helper for calculating focus area which is needed when the focus rect has
     * changed
     * 
     * @param focusRect
     *            the new focus rect 
     * @param previewWidth
     *            current preview width
     * @param previewHeight
     *            current preview height
     * @return new focus area
     */
    private Rect calculateFocusArea(Rect focusRect, int previewWidth, int previewHeight)
    {
        // This maps preview pixels to the camera's -1000..1000 area space. For example, left 495
        // of width 1080 gives 495/1080*2000-1000 = -83 after truncation toward zero.
        Float left = ((Float.valueOf(focusRect.left) / Float.valueOf(previewWidth)) * 2000) - 1000;

        Float top = ((Float.valueOf(focusRect.top) / Float.valueOf(previewHeight)) * 2000) - 1000;

        Float bottom = ((Float.valueOf(focusRect.bottom) / Float.valueOf(previewHeight)) * 2000) - 1000;

        Float right = ((Float.valueOf(focusRect.right) / Float.valueOf(previewWidth)) * 2000) - 1000;

        return new Rect(left.intValue(), top.intValue(), right.intValue(), bottom.intValue());
    }

    // calculate a focus rect for a user tap on specified position
    private Rect calculateFocusRect(int focusWidth, int focusHeight, float areaMultiple,
    		int x, int y, int previewWidth, int previewHeight)
    {
    	// The rectangle is kept fully inside the preview by clamping its top-left corner. If the
    	// preview is smaller than the rectangle, clamp returns the negative max, and the rectangle
    	// starts off-screen.
    	int areaWidth = (int) (focusWidth * areaMultiple);
        int areaHeight = (int) (focusHeight * areaMultiple);

        // For example, a tap at x=20 gives 20-45 = -25, which is clamped to 0, so the rectangle
        // spans 0..90.
        Float left = (float) (clamp(x - areaWidth / 2, 0, previewWidth - areaWidth));
        Float top = (float) (clamp(y - areaHeight / 2, 0, previewHeight - areaHeight));

        return new Rect(left.intValue(), top.intValue(),
                left.intValue() + areaWidth, top.intValue() + areaHeight);
    }

    /**
     * Check the camera hardware
     * 
     * @return true if there is a camera on the device otherwise false
     */

    private boolean checkCameraHardware(Context context)
    {
        this.hasBackFacingCamera = this.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
        this.hasFrontFacingCamera = this.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FRONT);

        if (hasBackFacingCamera || hasFrontFacingCamera)
        {
            logger.info("Device has a camera");
            return true;
        }
        else
        {
            logger.debug("No camera on this device");
            return false;
        }
    }

    /**
     * Clamps the x value between the minimum and maximum specified values
     * 
     * @param x
     *            Value to clamp
     * @param min
     *            Minimum value
     * @param max
     *            Maximum value
     * @return Clamped value
     */
    private static int clamp(int x, int min, int max)
    {
        // If min > max, the max check wins for large x and the min check for small x; this happens
        // when the preview is narrower than the rectangle.
        if (x > max)
        {
            return max;
        }
        if (x < min)
        {
            return min;
        }
        return x;
    }

    // class preview shows preview of camera
    private class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
    {
        private Camera mCamera;
        private SurfaceHolder mHolder;

        public CameraPreview(Camera camera)
        {
            super(CameraActivity.this);
            mCamera = camera;
            mHolder = this.getHolder();
            mHolder.addCallback(this);
            // Push buffers are the surface type used for camera preview on older Android releases;
            // newer releases set it automatically.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        public void surfaceCreated(SurfaceHolder holder)
        {
            try
            {
                mCamera.setPreviewDisplay(holder);
                // The preview must already be running before initializeCamera, which reads the
                // view size to center the focus rectangle.
                mCamera.startPreview();

                // We call it here, because the preview must be already started
                // before initialize.
                CameraActivity.this.initializeCamera(mCamera, this);
            }
            catch (IOException e)
            {
                logger.debug("Error setting camera preview: ", e);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // leave our try catch here for safety in case some devices behave
            // differently
            try
            {
                mCamera.stopPreview();
            }
            catch (Exception e)
            {
                logger.warn("Exception while destroying CameraPreview.", e);
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
        {
            /*
             * If your preview can change or rotate, take care of those events
             * here. Make sure to stop the preview before resizing or
             * reformatting it.
             */
            if (mHolder.getSurface() != null)
            {
                // stop preview before making changes
                try
                {
                    // The preview must be stopped before it is attached to the changed surface
                    // again.
                    mCamera.stopPreview();
                }
                catch (Exception e)
                {
                    logger.warn("Exception while surface changed in CameraPreview.", e);
                }
                // start preview with new settings
                try
                {
                    mCamera.setPreviewDisplay(mHolder);
                    mCamera.startPreview();
                }
                catch (Exception e)
                {
                    logger.error("Error starting camera preview.", e);
                }
            }
        }
    }
}
