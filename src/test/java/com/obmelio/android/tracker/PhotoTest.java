package com.obmelio.android.tracker;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import standin.TrackingServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoTest.DeviceCamera.class)
public class PhotoTest {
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

    private final Host host = new Host();
    private final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
    private TrackingServer server;
    private GlobalApplication app;

    @Before
    public void setUp() throws Exception {
        Host.resetStatics();
        Host.grantPermissions();
        app = (GlobalApplication) Host.app();
        server = new TrackingServer(0, new PrintStream(serverOutput, true));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        server.stop();
    }

    @Test
    public void a_picture_from_the_camera_is_uploaded_as_png() {
        ActivityController<MainScreen> screen = Robolectric.buildActivity(MainScreen.class).setup();
        MainScreen main = screen.get();
        host.registerServer(server.getPort());
        main.findViewById(R.id.uploadToggle).performClick();
        assertTrue(host.settleUntil(() -> app.getPreferencesStore().getConnectionState() == 1, 10000));

        app.getPhotoCapturer().capture();
        assertTrue(host.settleUntil(() -> serverOutput.toString().contains("picture: PNG 64x48"), 5000));
        // Later state broadcasts carry the picture to the main screen, as when it shows again.
        screen.pause().stop().restart().start().resume();
        host.settle();
        assertNotNull(((ImageView) main.findViewById(R.id.cameraPreview)).getDrawable());
    }
}
