package com.obmelio.android.tracker;

import com.garmin.android.comm.SerialPort;
import com.garmin.android.comm.fmi.SerialPortFmiImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GarminTest extends WithStandInServer {
    @Before
    public void setUp() {
        // A Garmin fleet device.
        ShadowBuild.setManufacturer("Garmin");
        ShadowBuild.setModel("fleet 670");
        shadowOf(app).grantPermissions(SerialPort.PERMISSION_SERIAL_PORT);
    }

    @Test
    public void fmi_frames_are_relayed_between_the_serial_port_and_the_server() throws Exception {
        MainScreen main = uploading();
        SerialPortFmiImpl device = (SerialPortFmiImpl) SerialPort.getSerialPort(app, SerialPort.SERIAL_PORT_FMI_CLIENT);
        assertTrue(host.settleUntil(device::isOwned, 10000));

        byte[] ack = new byte[] { 0x10, 0x06, 0x02, (byte) 0xa1, 0x00, 0x57, 0x10, 0x03 };
        device.getDeviceOutput().write(ack);
        assertTrue(host.settleUntil(() -> output().contains("<-- $FRTUN 100602A100571003"), 5000));

        byte[] nak = new byte[] { 0x10, 0x15, 0x02, (byte) 0xa1, 0x00, 0x48, 0x10, 0x03 };
        server.send("$FRTUN,101502A100481003");
        InputStream fromApp = device.getDeviceInput();
        byte[] received = new byte[nak.length];
        int count = 0;
        while (count < nak.length) {
            count += fromApp.read(received, count, nak.length - count);
        }
        assertArrayEquals(nak, received);

        main.findViewById(R.id.uploadToggle).performClick();
        assertTrue(host.settleUntil(() -> !device.isOwned(), 5000));
        assertEquals(-1, fromApp.read());
    }
}
