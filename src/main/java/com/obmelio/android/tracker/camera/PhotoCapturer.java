/*
 * Opens the back camera, previews into an off-screen texture and takes one JPEG picture
 * asynchronously. The picture callback releases the camera, decodes the bytes into a Bitmap and
 * starts TrackingService with action CAPTURE_PICTURE and the bitmap as the picture extra. The
 * camera is released in that callback when the picture arrives, or in the catch block when setup
 * or takePicture throws.
 */
package com.obmelio.android.tracker.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.obmelio.android.tracker.services.TrackingService;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.ConnectionManager;

import java.io.IOException;

/**
 * Takes a picture with the device's back camera and hands it to TrackingService, which uploads
 * it.
 */
public class PhotoCapturer {
    private final String logTag = "PhotoCapturer";
    private final ILogger logger;
    private final Context context;

    public PhotoCapturer(ILogger logger, ConnectionManager connectionManager, Context context) {
        this.logger = logger;
        this.context = context;
    }

    public void capture() {
        final Camera camera;
        try {
            // Camera.open() throws a RuntimeException when the camera is in use or cannot be
            // reached; this logs and returns without a picture.
            camera = Camera.open();
        } catch (RuntimeException e) {
            logger.e(logTag, "Camera could not be opened: " + e.getMessage());
            return;
        }
        // Camera.open() with no argument returns null when the device has no back-facing camera.
        if (camera == null) {
            logger.w(logTag, "No back camera on this device.");
            return;
        }

        try {
            // A picture can only be taken while the camera previews, here into an unseen texture.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            // The third argument is the JPEG callback; shutter and raw callbacks are not wanted.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera taken) {
                    // Released before decoding so the camera is freed even when the data cannot be
                    // decoded.
                    taken.release();
                    Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (picture == null) {
                        logger.e(logTag, "The camera gave no picture.");
                        return;
                    }

                    Intent intent = new Intent(context, TrackingService.class);
                    intent.setAction("com.obmelio.android.tracker.constants.CAPTURE_PICTURE");
                    intent.putExtra("picture", picture);
                    context.startService(intent);
                }
            });
        } catch (IOException | RuntimeException e) {
            camera.release();
            logger.e(logTag, "Picture could not be taken: " + e.getMessage());
        }
    }
}
