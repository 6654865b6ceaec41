/*
 * Carries UsbUtil's upgrade protocol over the serial port /dev/ttyS1 at 57600 baud by overriding
 * only readData and writeData. initSerialPort must run before any transfer, and closeSerialPort
 * drops the port and both streams.
 */
package com.eldetix.usart_util;

import android.content.Context;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.eldetix.usb_util.UsbUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/***
 * 串口通信，升级协议与UsbUtil相同，只是数据经串口收发
 */
public class UsartUtil extends UsbUtil {
    private static final String TAG = "UsartUtil";

    private static final String SERIAL_PORT_PATH = "/dev/ttyS1";
    private static final int BAUD_RATE = 57600;

    private SerialPort mSerialPort;
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    public UsartUtil(Context context) {
        super(context);
    }

    /**
     * 打开串口
     */
    public void initSerialPort() {
        try {
            mSerialPort = new SerialPort(new File(SERIAL_PORT_PATH), BAUD_RATE, 0);
            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();
        } catch (IOException | SecurityException e) {
            // A failed open is only logged. The streams stay null, so later reads return 0 and
            // writes are dropped.
            Log.e(TAG, "initSerialPort: " + SERIAL_PORT_PATH, e);
        }
    }

    /**
     * 关闭串口
     */
    public void closeSerialPort() {
        // Calling this again, or before any open, only clears the already-null fields.
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
        mInputStream = null;
        mOutputStream = null;
    }

    @Override
    protected int readData(byte[] data, int length) throws IOException {
        // The field is copied to a local so that a closeSerialPort on another thread, between the
        // null check and the read, cannot cause a NullPointerException.
        InputStream inputStream = mInputStream;
        return inputStream != null ? inputStream.read(data, 0, length) : 0;
    }

    @Override
    protected void writeData(byte[] data, int length) {
        try {
            if (mOutputStream != null) {
                mOutputStream.write(data, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
