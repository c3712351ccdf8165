package com.garmin.android.comm;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Base class to provides access to the underlying platform's physical serial port.
 * 
 */
public abstract class SerialPort {
    /**
     * Logging tag for {@code SerialPort}.
     */
    private static final String TAG = "garmin.comm.serialport";
    
    /**
     * Permission name needed by applications to open serial ports.
     */
    public static final String PERMISSION_SERIAL_PORT = "com.garmin.android.comm.permission.SERIAL_PORT";
    
    /**
     * Name of the RAW serial port.
     */
    public static final String SERIAL_PORT_RAW_0 = "tty0_raw";

    /**
     * Name of the CDT serial port.
     */
    public static final String SERIAL_PORT_CDT_0 = "tty0_cdt";

    /**
     * Name of the FMI serial port.
     */
    public static final String SERIAL_PORT_FMI_CLIENT = "fmi0";
    
    /**
     * Every supported port name is a key here, fixed by the static block below. The key alone
     * decides whether a name is supported. The value stays null until getSerialPort first creates
     * that port. The map also serves as the lock for that creation.
     */
    private static final Map<String, SerialPort> PORTS = new HashMap<String, SerialPort>();
    static {
        // A null value means the port is supported but not created yet; getSerialPort fills it on
        // first request.
        PORTS.put(SerialPort.SERIAL_PORT_RAW_0, null);
        PORTS.put(SerialPort.SERIAL_PORT_CDT_0, null);
        PORTS.put(SerialPort.SERIAL_PORT_FMI_CLIENT, null);
    }
    
    /**
     * Subclasses are created by reflection through getConstructor(Context, String). That call
     * finds only public constructors, so each implementation must declare that exact constructor
     * as public.
     */
    protected SerialPort(String portName) {
        this.portName = portName;
    }
    
    /**
     * Get a {@code SerialPort} instance for the specified port on the platform.
     * 
     * @param context The application's Context object used to access system functionality.  This parameter may be ignored on some platforms.
     * @param port The serial port to retrieve.
     * @return A {@code SerialPort} instance for the specified serial port.
     * @throws SecurityException If the hosting application does not have the required permission.
     * @throws UnsupportedOperationException If the specified serial port does not exist on the platform.
     */
    public static SerialPort getSerialPort(Context context, String port) throws UnsupportedOperationException, SecurityException {
        // The key set never changes after static initialization, and the put below only replaces
        // the value of an existing key. So this support check is made before taking the lock.
        if (!SerialPort.PORTS.containsKey(port))
            throw new UnsupportedOperationException("Port: " + port + " is not supported.");
        
        // Holding the lock across lookup, creation, permission check and store means at most one
        // instance per port name is ever cached.
        synchronized (SerialPort.PORTS) {
            SerialPort serial = SerialPort.PORTS.get(port);
            if (serial == null) {
                if (SERIAL_PORT_CDT_0.equals(port)) {
                    try {
                        // The implementation class is loaded by name at run time. Any failure here
                        // is logged and rethrown as NoClassDefFoundError, an Error rather than one
                        // of the declared exceptions. This includes a missing class, a missing
                        // constructor, a constructor that throws, or a class that does not extend
                        // SerialPort. The cause appears only in the log, not in the thrown error.
                        Class<?> serialImpl = Class.forName("com.garmin.android.comm.cdt.SerialPortCdtImpl");
                        Constructor<?> con = serialImpl.getConstructor(Context.class, String.class);
                        serial = (SerialPort) con.newInstance(context, port);
                    } catch (Exception e) {
                        Log.e(TAG, "getInstance() - failure to load the CDT SerialPort implementation", e);
                        throw new NoClassDefFoundError("Missing CDT serial port implementation");
                    }
                } else if (SERIAL_PORT_RAW_0.equals(port)) {
                    try {
                        Class<?> serialImpl = Class.forName("com.garmin.android.comm.raw.SerialPortRawImpl");
                        Constructor<?> con = serialImpl.getConstructor(Context.class, String.class);
                        serial = (SerialPort) con.newInstance(context, port);
                    } catch (Exception e) {
                        Log.e(TAG, "getInstance() - failure to load the RAW SerialPort implementation", e);
                        throw new NoClassDefFoundError("Missing RAW serial port implementation");
                    }
                } else if (SERIAL_PORT_FMI_CLIENT.equals(port)) {
                    try {
                        Class<?> serialImpl = Class.forName("com.garmin.android.comm.fmi.SerialPortFmiImpl");
                        Constructor<?> con = serialImpl.getConstructor(Context.class, String.class);
                        serial = (SerialPort) con.newInstance(context, port);
                    } catch (Exception e) {
                        Log.e(TAG, "getInstance() - failure to load the FMI SerialPort implementation", e);
                        throw new NoClassDefFoundError("Missing FMI serial port implementation");
                    }
                } else
                    throw new UnsupportedOperationException("Port: " + port + " is not supported.");

                // If checkPermissions throws, nothing is cached, so the next call builds a fresh
                // instance and checks again. Once an instance is cached, later calls return it
                // without checking permissions again.
                serial.checkPermissions();
                SerialPort.PORTS.put(port, serial);
            }

            return serial;
        }
    }

    /**
     * Gets a list of the port names managed by this implementation.
     * 
     * @return The list of the port names managed by this implementation.
     */
    public static String[] getAllPortNames() {
        // This lists every supported name, including ports not created yet. The order follows
        // HashMap iteration, not declaration order. The array is new on each call.
        return SerialPort.PORTS.keySet().toArray(new String[SerialPort.PORTS.size()]);
    }

    /**
     * Checks to see if the application has permissions to use this {@code SerialPort}.
     *  
     * @throws SecurityException If the application does not have the needed permissions to use this {@code SerialPort}.
     */
    protected abstract void checkPermissions() throws SecurityException;

    /**
     * Enumeration specifying the supported data bits for the serial port.
     */
    public enum DataBits {
        DATA_BITS_7,
        DATA_BITS_8;
    }
    
    /**
     * Enumeration specifying the supported stop bits for the serial port.
     */
    public enum StopBits {
        STOP_BITS_1,
        STOP_BITS_2;
    }
    
    /**
     * Enumeration specifying the supported parity for the serial port.
     */
    public enum Parity {
        PARITY_NONE,
        PARITY_EVEN,
        PARITY_ODD;
    }
    
    /**
     * Enumeration specifying the supported baud rate for the serial port.
     */
    public enum BaudRate {
        BAUD_RATE_1200,
        BAUD_RATE_2400,
        BAUD_RATE_4800,
        BAUD_RATE_9600,
        BAUD_RATE_19200,
        BAUD_RATE_38400,
        BAUD_RATE_57600,
        BAUD_RATE_115200;
    }
    
    /**
     * Enumeration specifying the supported flow control for the serial port.
     */
    private enum FlowControl {
        FLOW_CONTROL_NONE,
        FLOW_CONTROL_RTS_CTS,
        FLOW_CONTROL_XON_XOFF;
    }
    
    /**
     * Open flags to specific that no options are to be used when opening the serial port. 
     */
    public static final int OPEN_OPTIONS_NONE = 0;

    /**
     * Open flag to specify that the application should forcibly close the FMI serial port.
     */
    public static final int OPEN_OPTION_FORCE_FMI_CLOSED = 0x1;
    
    /**
     * Open the serial port.
     * 
     * @param owner the name of the owner of the port.
     * @param options Options to use when opening the serial port
     * @param callback Callback to call when port is asking for another serial port owner to relinquish the serial port.
     * @param timeoutSec The timeout value, in seconds, to use when waiting for the port to open.
     * @throws PortInUseException If another application prevents this application from having exclusive access to the serial port.
     * @throws PortNotAvailableException  If the specified port is does not exist on the platform.
     * @throws IOException If any problems occurs while accessing the serial port.
     * @throws TimeoutException If the timeout for opening the serial port expires.
     */
    public abstract void open(final String owner, final int options, final SerialPortReleaseCallback callback, final int timeoutSec) throws PortInUseException, PortNotAvailableException, IOException, TimeoutException;
    
    /**
     * Closes the serial port
     * 
     * @throws IOException If the port fails to close.
     */
    public abstract void close() throws IOException;

    /**
     * Registers a {@link SerialPortStatusListener}.
     * 
     * @param listener The {@code SerialPortStatusListener} to register.
     */
    public abstract void addStatusListener(final SerialPortStatusListener listener);

    /**
     * Removes a {@link SerialPortStatusListener}.
     * 
     * @param listener The {@code SerialPortStatusListener} to remove.
     */
    public abstract void removeStatusListener(final SerialPortStatusListener listener);

    /**
     * Gets a reference to the stream for reading data.
     * 
     * @return A readable stream for receiving data from the serial port.
     * @throws IOException If there is a problem creating the stream.
     */
    public abstract InputStream getInputStream() throws IOException;
 
    /**
     * Gets a reference to the stream for writing data.
     * 
     * @return A writable stream for sending data to the serial port.
     * @throws IOException If there is a problem creating the stream.
     */
    public abstract OutputStream getOutputStream() throws IOException;

    /**
     * This only should be used while debugging the SMM on a computer.
     * Some platforms may not need to implement this method since
     * the correct configuration for the serial port may be done by the system.
     * 
     * @return Returns the baud rate that is being used for the serial port.
     * @throws IOException If there is a problem getting the current baud rate for the serial port.
     */
    public abstract BaudRate getBaudRate() throws IOException;
    
    /**
     * This only should be used while debugging the SMM on a computer.
     * Some platforms may not need to implement this method since
     * the correct configuration for the serial port may be done by the system.
     * 
     * @param rate The new baud rate to use for the serial port.
     * @throws UnsupportedOperationException If the underlying serial port does not support changing the baud rate except through the full {@link #setConfiguration(BaudRate, DataBits, Parity, StopBits)} call.
     * @throws IOException If there is a problem setting the configuration for the serial port.
     */
    public void setBaudRate(BaudRate rate) throws UnsupportedOperationException, IOException {
        // The current data bits, parity and stop bits are passed back unchanged, so only the rate
        // changes. Implementations that support only the full call throw
        // UnsupportedOperationException from setConfiguration.
        setConfiguration(rate, getDataBits(), getParity(), getStopBits());
    }

    /**
     * This only should be used while debugging the SMM on a computer.
     * Some platforms may not need to implement this method since
     * the correct configuration for the serial port may be done by the system.
     * 
     * @return Returns the number of data bits that is being used for the serial port.
     */
    public abstract DataBits getDataBits();

    /**
     * This only should be used while debugging the SMM on a computer.
     * Some platforms may not need to implement this method since
     * the correct configuration for the serial port may be done by the system.
     * 
     * @return Returns the number of stop bits that is being used for the serial port.
     */
    public abstract StopBits getStopBits();
    
    /**
     * This only should be used while debugging the SMM on a computer.
     * Some platforms may not need to implement this method since
     * the correct configuration for the serial port may be done by the system.
     * @param rate The new baud rate to use for the serial port.
     * @param dataBits The number of data bits to use for the serial port.
     * @param parity The parity to use for the serial port.
     * @param stopBits The number of stop bits to use for the serial port.
     * @throws UnsupportedOperationException If this method is not supported.
     * @throws IOException If there is a problem setting the configuration for the serial port.
     */
    public abstract void setConfiguration(BaudRate rate, DataBits dataBits, Parity parity, StopBits stopBits) throws UnsupportedOperationException, IOException;

    /**
     * This only should be used while debugging the SMM on a computer.
     * Some platforms may not need to implement this method since
     * the correct configuration for the serial port may be done by the system.
     * 
     * @return Returns the parity that is being used for the serial port.
     */
    public abstract Parity getParity();
    
    /**
     * Gets the current owner of the serial port.
     * 
     * @return The current owner of the serial port, or {@code null} if unowned.
     */
    public abstract String getOwnerName();
    
    /**
     * Indicates if the port is currently owned by an application.
     * 
     * @return {@code true} if the port is owned; {@code false} otherwise.
     */
    public abstract boolean isOwned();
    
    /**
     * Gets the name for this serial port on the platform.
     * 
     * @return The name for this serial port on the platform.
     */
    public String getPortName() {
        return this.portName;
    }
    
    /**
     * Given a class, return a list of all ports managed
     * by this class.
     * 
     * @param cls
     *            Class type by which to filter ports
     * 
     * @return Ports that are instances of the given class.
     *         If cls is null, all ports are returned
     */
    static <T extends SerialPort> Iterable<T> getManagedPorts(Class<T> cls) {
        // Ports not yet created (null values) are skipped, and a null cls matches every created
        // port. The cast is unchecked but guarded by isInstance. The result is a new list, so
        // callers may keep or change it.
        List<T> ll = new ArrayList<T>(PORTS.size());
        for (Map.Entry<String, SerialPort> e : PORTS.entrySet())
            if (e.getValue() != null && (cls == null || cls.isInstance(e.getValue())))
                ll.add((T) e.getValue());
        return ll;
    }
    
    private FlowControl getFlowControl() {
        return this.flowControl;
    }
    
    /**
     * Sets the flow control for the serial port.
     * @param flowControl the flow control to use.
     */
    private void setFlowControl(FlowControl flowControl) throws UnsupportedOperationException {
        this.flowControl = flowControl;
    }

    private FlowControl flowControl = FlowControl.FLOW_CONTROL_NONE;
    private String portName;
}
