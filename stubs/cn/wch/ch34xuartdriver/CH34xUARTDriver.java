/*
 * Stand-in for the CH340 chip maker's USB-serial driver jar (a device driver, not served):
 * the called members only, with the simulated MCU (stubs/mcu) as the device behind the adapter.
 */
package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.hardware.usb.UsbManager;

import mcu.SimulatedMcu;

public class CH34xUARTDriver {
    private SimulatedMcu mcu;

    public CH34xUARTDriver(UsbManager manager, Context context, String permission) {
    }

    /**
     * Always true in this stub, whereas the CH340 driver checks whether the phone supports USB
     * host mode.
     */
    public boolean UsbFeatureSupported() {
        return true;
    }

    /** Finds and opens the adapter: 0 when it is there. */
    public int ResumeUsbList() {
        mcu = new SimulatedMcu();
        return 0;
    }

    public boolean UartInit() {
        return mcu != null;
    }

    public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        return mcu != null;
    }

    public int ReadData(byte[] data, int length) {
        SimulatedMcu device = mcu;
        try {
            return device != null ? device.send(data, 0, length) : -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    public int WriteData(byte[] data, int length) {
        if (mcu == null) {
            return -1;
        }
        mcu.receive(data, length);
        return length;
    }

    public void CloseDevice() {
        mcu = null;
    }
}
