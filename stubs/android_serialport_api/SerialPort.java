/*
 * Stand-in for the serial-port JNI library (it can't load here): the called members only,
 * with the simulated MCU (stubs/mcu) on the other end of the port's streams.
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import mcu.SimulatedMcu;

public class SerialPort {
    private final SimulatedMcu mcu = new SimulatedMcu();
    private boolean closed;

    private final InputStream inputStream = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) > 0 ? one[0] & 0xFF : -1;
        }

        /** One answer of the MCU at a time; 0 when none came in a short wait. */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("serial port closed");
            }
            try {
                return mcu.send(b, off, len);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    };

    private final OutputStream outputStream = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("serial port closed");
            }
            byte[] frame = new byte[len];
            System.arraycopy(b, off, frame, 0, len);
            mcu.receive(frame, len);
        }
    };

    /**
     * Ignores the device, baud rate and flags and never throws, unlike the library's constructor,
     * which opens the device file through JNI and throws SecurityException or IOException when it
     * cannot.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        closed = true;
    }
}
