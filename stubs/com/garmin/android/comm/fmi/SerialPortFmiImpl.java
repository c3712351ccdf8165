/*
 * Stand-in for the Garmin device's FMI serial port (fmi0), the platform class that SerialPort
 * loads by name on a Garmin fleet device; a device is not rebuilt here. The port is two in-memory
 * pipes: what the device sends (written through getDeviceOutput) is what the app reads from
 * getInputStream, and what the app writes to getOutputStream is what the device reads from
 * getDeviceInput.
 */
package com.garmin.android.comm.fmi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.garmin.android.comm.PortInUseException;
import com.garmin.android.comm.SerialPort;
import com.garmin.android.comm.SerialPortReleaseCallback;
import com.garmin.android.comm.SerialPortStatusListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortFmiImpl extends SerialPort {
    private final Context context;
    private String owner = null;
    private Pipe toApp = new Pipe();
    private Pipe toDevice = new Pipe();
    private BaudRate baudRate = BaudRate.BAUD_RATE_9600;
    private DataBits dataBits = DataBits.DATA_BITS_8;
    private Parity parity = Parity.PARITY_NONE;
    private StopBits stopBits = StopBits.STOP_BITS_1;

    public SerialPortFmiImpl(Context context, String portName) {
        super(portName);
        this.context = context;
    }

    @Override
    protected void checkPermissions() throws SecurityException {
        if (context.checkCallingOrSelfPermission(PERMISSION_SERIAL_PORT) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Missing " + PERMISSION_SERIAL_PORT);
        }
    }

    @Override
    public synchronized void open(String owner, int options, SerialPortReleaseCallback callback, int timeoutSec) throws PortInUseException {
        if (this.owner != null) {
            throw new PortInUseException(getPortName() + " is held by " + this.owner);
        }
        this.owner = owner;
        toApp = new Pipe();
        toDevice = new Pipe();
    }

    @Override
    public synchronized void close() throws IOException {
        owner = null;
        toApp.close();
        toDevice.close();
    }

    @Override
    public void addStatusListener(SerialPortStatusListener listener) {
    }

    @Override
    public void removeStatusListener(SerialPortStatusListener listener) {
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        return toApp.input;
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        return toDevice.output;
    }

    /**
     * The device's end: frames written here reach the app.
     */
    public synchronized OutputStream getDeviceOutput() {
        return toApp.output;
    }

    /**
     * The device's end: what the app writes to the port.
     */
    public synchronized InputStream getDeviceInput() {
        return toDevice.input;
    }

    @Override
    public BaudRate getBaudRate() {
        return baudRate;
    }

    @Override
    public DataBits getDataBits() {
        return dataBits;
    }

    @Override
    public StopBits getStopBits() {
        return stopBits;
    }

    @Override
    public void setConfiguration(BaudRate rate, DataBits dataBits, Parity parity, StopBits stopBits) {
        this.baudRate = rate;
        this.dataBits = dataBits;
        this.parity = parity;
        this.stopBits = stopBits;
    }

    @Override
    public Parity getParity() {
        return parity;
    }

    @Override
    public String getOwnerName() {
        return owner;
    }

    @Override
    public boolean isOwned() {
        return owner != null;
    }

    /**
     * A byte stream from one end to the other: reads wait for data and end once it is closed.
     */
    private static class Pipe {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private int position = 0;
        private boolean closed = false;

        final InputStream input = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                synchronized (Pipe.this) {
                    while (position == buffer.size() && !closed) {
                        try {
                            Pipe.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException("interrupted");
                        }
                    }
                    if (position == buffer.size()) {
                        return -1;
                    }
                    int count = Math.min(length, buffer.size() - position);
                    System.arraycopy(buffer.toByteArray(), position, bytes, offset, count);
                    position += count;
                    return count;
                }
            }
        };

        final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                synchronized (Pipe.this) {
                    if (closed) {
                        throw new IOException("port closed");
                    }
                    buffer.write(bytes, offset, length);
                    Pipe.this.notifyAll();
                }
            }
        };

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
