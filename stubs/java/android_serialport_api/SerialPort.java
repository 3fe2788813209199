// Stand-in for android_serialport_api.SerialPort, the JNI serial-port library (no Maven artifact).
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A serial port reaches whatever device is plugged in under its device node's path: the test
 * harness or the start command plugs a stand-in device in with attach(). Baud rate and flags do
 * not matter on these lines.
 */
public class SerialPort {
    private static final Map<String, InputStream> fromDevices = new HashMap<>();
    private static final Map<String, OutputStream> toDevices = new HashMap<>();

    private InputStream in;
    private OutputStream out;

    /** Plugs a device in at path: the port reads what the device sends and writes to it. */
    public static synchronized void attach(String path, InputStream fromDevice, OutputStream toDevice) {
        fromDevices.put(path, fromDevice);
        toDevices.put(path, toDevice);
    }

    public static synchronized void detach(String path) {
        fromDevices.remove(path);
        toDevices.remove(path);
    }

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        synchronized (SerialPort.class) {
            in = fromDevices.get(device.getPath());
            out = toDevices.get(device.getPath());
        }
        if (in == null) {
            throw new IOException("no device at " + device);
        }
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /** Lets go of the line; the device stays plugged in. */
    public void close() {
        in = null;
        // close() shuts neither stream and makes the getters give null; the library's native close
        // shuts the file descriptor and leaves its streams set but unusable.
        out = null;
    }
}
