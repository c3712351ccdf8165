package com.obmelio.android.tracker;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoTest.DeviceCamera.class)
public class PhotoTest extends WithStandInServer {
    /**
     * The host's camera: Robolectric's takes pictures without image data, this one sees a green
     * 64x48 scene.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap scene = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            scene.eraseColor(Color.GREEN);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }


    @Test
    public void a_picture_from_the_camera_is_uploaded_as_png() {
        uploading();

        app.getPhotoCapturer().capture();
        assertTrue(host.settleUntil(() -> output().contains("picture: PNG 64x48"), 5000));
        // Later state broadcasts carry the picture to the main screen, as when it opens again.
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        host.settle();
        assertNotNull(((ImageView) main.findViewById(R.id.cameraPreview)).getDrawable());
    }
}
