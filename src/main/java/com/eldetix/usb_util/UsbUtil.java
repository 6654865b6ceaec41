/*
 * Drives a firmware upgrade of an MCU over a CH34x USB serial link. initCH340Device opens and
 * configures the port, and openReceive starts a polling thread. sendUpdateRequest opens the
 * firmware file and announces the package count. The thread then answers each MCU reply: it
 * resends the request while the MCU resets, streams 1024-byte packages on each acknowledgement,
 * resends a package the MCU rejects, and sends a finish frame after the last one. It reports
 * progress and the outcome to the UpgradeListener. All outgoing frames share one buffer, and the
 * upgrade flags are read and changed by both the thread and the public send methods.
 */
package com.eldetix.usb_util;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.eldetix.k3firmwaretool.UpgradeListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Arrays;

public class UsbUtil {
    private static final String TAG = "UsbUtil";
    private static final String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";

    public static final String FIRMWARE_NAME = "K3_Firmware.bin";

    /**
     * Every frame in both directions starts with these two bytes. Byte 2 and byte 3 hold the frame
     * length, low byte first, and the last byte is the XOR of all bytes before it.
     */
    private static final byte DATA_HEAD1 = (byte) 0x5A;
    private static final byte DATA_HEAD2 = (byte) 0xA5;
    //应用程序向MCU请求升级 || 应用程序向MCU设置Can ID
    private static final byte DATA_CMD_UPDATE_REQUEST = (byte) 0x87;  // APP向MCU请求升级
    private static final byte DATA_CMD_UPDATE_SET_CAN_ID = (byte) 0x89;  // 应用程序向MCU设置Can ID
    private static final byte DATA_CMD_REQUEST_VERSION = (byte) 0x9D;  // 应用程序向MCU请求版本号，MCU以0x9E应答

    //MCU向应用程序请求固件
    private static final byte DATA_CMD_UPDATE_ANSWER = (byte) 0x88;
    /**
     * The thread only acts on this error frame once MCUOnLine is set, and it then drops any
     * upgrade in progress.
     */
    private static final byte DATA_CMD_UPDATE_ERROR = (byte) 0xEE;//Error

    //应用程序通知MCU升级完毕 || MCU向应用程序返回升级结果
    private static final byte DATA_CMD_UPDATE_FINISH = (byte) 0xF7;
    /**
     * The MCU sends its final upgrade result under this command, with byte 5 using
     * DATA_UPDATE_SUCCESS, DATA_UPDATE_FAILED or DATA_CHECK_ERROR.
     */
    private static final byte DATA_CMD_UPDATE_RESULT = (byte) 0xF8;
    /**
     * Several status constants share the values 0 and 1; which one applies depends on the command
     * byte of the frame it appears in.
     */
    private static final byte DATA_PACKET_SUCCESS = 0x01;//数据接收成功
    private static final byte DATA_CHECK_ERROR = 0x02;//数据接收校验失败
    private static final byte DATA_UPDATE_TIMEOUT = 0x00;//升级超时失败
    private static final byte DATA_UPDATE_RESETING = 0x00;//MCU复位并进入升级模式
    private static final byte DATA_UPDATE_READY = 0x01;//升级准备就绪
    private static final byte DATA_UPDATE_FAILED = 0x00;//升级失败
    private static final byte DATA_UPDATE_SUCCESS = 0x01;//升级成功

    /**
     * A data frame adds 6 bytes to this (header, two length bytes, sequence, checksum), giving
     * 1030, the size of sendData.
     */
    private static final int PACKAGE_SIZE = 1024;   //发送固件数据块的大小
    /**
     * 数据接收线程
     */
    private class ReceiveThread extends Thread {
        /**
         * Polls the driver while isReceiving is set. A read of 7 bytes is parsed as a command or
         * acknowledgement frame, and a read of 9 bytes as a version reply. Reads of any other size
         * are ignored, and a read returns 0 while the driver is closed.
         */
        public void run() {
            super.run();
            while (isReceiving) {
                try {
                    //读取接收缓冲区的数据，返回读到的个数
                    int length = readData(rcvData, rcvData.length);
                    if (length > 0) {
                        //请求固件回复帧 升级超时回复帧
                        if (length == 7) {
                            Log.d(TAG, Arrays.toString(rcvData));
                            // During an upgrade, a 7-byte reply with a bad header or length makes
                            // the app send the finish frame so the MCU reports a result.
                            if (isUpdating) {
                                if (rcvData[0] != DATA_HEAD1 || rcvData[1] != DATA_HEAD2) {
                                    sendUpdateFinish();
                                } else if (rcvData[2] != 7 || rcvData[3] != 0) {
                                    sendUpdateFinish();
                                } else if (rcvData[4] >= 0 && rcvData[4] < 0x7F) //数据包
                                {
                                    // A byte 4 value from 0 to 0x7E marks an acknowledgement of a
                                    // data package, and byte 5 says how the MCU took it.
                                    switch (rcvData[5]) {
                                        case DATA_UPDATE_SUCCESS:

                                            if (rcvData[6] == XORChecksum(rcvData, 6)) {
                                                // currentPackageNum has already moved past the
                                                // package just sent, so after package 0 of 3 is
                                                // acknowledged this gives 1 * 100 / 3 = 33.
                                                int ProgressVal = currentPackageNum * 100 / totalPackageNum;
                                                mUpgradeListener.onProgress(ProgressVal);
                                                if (!packetSendFinish) {//发送数据帧
                                                    sendFirmwarePackage();
                                                } else {//所有数据帧发送完毕
                                                    sendUpdateFinish();
                                                }
                                            }
                                            break;
                                        // The MCU gave up waiting. The upgrade state is reset and
                                        // the firmware stream closed, so a later sendUpdateRequest
                                        // reopens the file from its start.
                                        case DATA_UPDATE_FAILED:
                                            mUpgradeListener.onTimeout();
                                            isUpdating = false;
                                            packetSendFinish = false;
                                            currentPackageNum = 0;
                                            if (mBufferedInputStream != null) {
                                                mBufferedInputStream.close();
                                                mBufferedInputStream = null;
                                            }
                                            break;
                                        // The checksum of the reply is checked, then the last
                                        // package is sent again unchanged through the
                                        // packetCheckError path of sendFirmwarePackage.
                                        case DATA_CHECK_ERROR:
                                            if (rcvData[6] == XORChecksum(rcvData, 6)) {
                                                packetCheckError = true;
                                                sendFirmwarePackage();//重新发送数据帧
                                            }
                                        default:
                                            break;
                                    }
                                } else if (rcvData[4] == DATA_CMD_UPDATE_RESULT) {
                                    // The final result frame. Success closes the whole device,
                                    // while failure only resets state and closes the stream,
                                    // keeping the port open for a retry.
                                    switch (rcvData[5]) { //升级结果
                                        case DATA_UPDATE_SUCCESS:
                                            Log.d(TAG, "");
                                            mUpgradeListener.onSuccess();
                                            // This runs closeCH340Device on this thread. That
                                            // clears isReceiving, so the loop ends after the
                                            // current pass.
                                            UpdateFinish();
                                            isUpdating = false;
                                            MCUOnLine = false;
                                            packetSendFinish = false;
                                            currentPackageNum = 0;
                                            break;
                                        case DATA_UPDATE_FAILED:
                                            Log.d(TAG, "");
                                            mUpgradeListener.onFailed();
                                            isUpdating = false;
                                            packetSendFinish = false;
                                            currentPackageNum = 0;
                                            if (mBufferedInputStream != null) {
                                                mBufferedInputStream.close();
                                                mBufferedInputStream = null;
                                            }
                                            break;
                                        case DATA_CHECK_ERROR:
                                            sendUpdateFinish();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                // Outside an upgrade, only a well-formed reply to the upgrade
                                // request (command 0x88) is handled.
                                if (rcvData[0] == DATA_HEAD1 && rcvData[1] == DATA_HEAD2 && rcvData[2] == 7 && rcvData[3] == 0 && rcvData[4] == DATA_CMD_UPDATE_ANSWER) {
                                    switch (rcvData[5]) {
                                        case DATA_UPDATE_RESETING: //MCU在线，正在复位
                                            if (rcvData[6] == XORChecksum(rcvData, 6)) {
                                                Log.d(TAG, "提示: MCU在线,正在复位...");
                                                mUpgradeListener.onMCUReseting();
                                                MCUOnLine = true;
                                                // The MCU is still resetting, so the request is
                                                // repeated after a 500 ms pause until it answers
                                                // ready.
                                                Thread.sleep(500L);
                                                sendUpdateRequest();
                                            }
                                            break;
                                        case DATA_UPDATE_READY: //MCU进升级模式
                                            // isUpdating is set before the checksum test, so a
                                            // ready frame with a bad checksum still switches the
                                            // thread into upgrade parsing without sending the
                                            // first package.
                                            isUpdating = true;
                                            if (rcvData[6] == XORChecksum(rcvData, 6)) {
                                                Log.d(TAG, "提示: MCU已准备好更新，即将发送固件");
                                                mUpgradeListener.onStart();
                                                sendFirmwarePackage();//发送第一帧
                                            }
                                            break;
                                        case DATA_CHECK_ERROR: //数据帧校验错误
                                            if (rcvData[6] == XORChecksum(rcvData, 6)) {
                                                Log.d(TAG, "");
                                                if (MCUOnLine) {
                                                    sendUpdateRequest();
                                                }
                                            }
                                        default:
                                            break;
                                    }
                                }
                            }

                            if (MCUOnLine)  //检测到MCU在线，才理会一些杂事
                            {
                                // An error frame from an online MCU clears the upgrade state and
                                // closes the stream. No listener callback is made here.
                                if (rcvData[0] == DATA_HEAD1 && rcvData[1] == DATA_HEAD2 && rcvData[2] == 7 && rcvData[3] == 0 && rcvData[4] == DATA_CMD_UPDATE_ERROR) {
                                    if (isUpdating) {
                                        isUpdating = false;
                                        packetSendFinish = false;
                                        currentPackageNum = 0;
                                        if (mBufferedInputStream != null) {
                                            mBufferedInputStream.close();
                                            mBufferedInputStream = null;
                                        }
                                    }
                                }
                            }

                        } else if (length == 9 && MCUOnLine == false) {
                            Log.d(TAG, Arrays.toString(rcvData));
                            // Version reply: command 0x9E with three version bytes and a checksum
                            // over the first eight bytes. It is parsed only while MCUOnLine is
                            // false, so for bytes 1, 2, 3 the listener gets "1.2.3".
                            if (rcvData[0] == DATA_HEAD1 && rcvData[1] == DATA_HEAD2 && rcvData[2] == 9 && rcvData[3] == 0 && rcvData[4] == (byte) 0x9E && rcvData[8] == XORChecksum(rcvData, 8)) {
                                String Version = rcvData[5] + "." + rcvData[6] + "." + rcvData[7];
                                mUpgradeListener.onVersion(Version);
                            }
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // Exceptions are only logged, and polling carries on with the next read.
                    e.printStackTrace();
                }
            }
        }
    }



    private Context mContext;

    /**
     * Passed unchanged to SetConfig in openDevice. Changing them affects only ports opened
     * afterwards.
     */
    private int baudRate = 57600;   //    波特率
    private byte stopBit = 0;       //    停止位
    private byte dataBit = 8;       //    数据位
    private byte parity = 0;        //    0: 无校验位
    private byte flowControl = 0;   //    0: 无控制流

    private UpgradeListener mUpgradeListener;
    private BufferedInputStream mBufferedInputStream = null;

    /**
     * Volatile so that a clear from closeReceive or closeCH340Device on another thread ends the
     * receive loop.
     */
    private volatile boolean isReceiving = false;//正在接收USB数据
    private boolean isUpdating = false;//正在发送固件
    public boolean MCUOnLine = false;
    private boolean packetCheckError = false;//MCU接收到的数据包验证失败标记
    private boolean packetSendFinish = false;//数据包发送完毕标志
    /**
     * Package counts are kept as bytes, so the casts below keep only the low eight bits of the
     * count.
     */
    private byte totalPackageNum = 0;
    private byte currentPackageNum = 0;
    private int FirmwareSize = 0;
    private int currentPacketSize;
    /**
     * Shared by every send method. A resend after a check error relies on it still holding the
     * last data frame, and sendCommand or sendUpdateFinish overwrite its first seven bytes.
     */
    private byte[] sendData = new byte[1030];
    /**
     * Reused for each read. Only its first 7 or 9 bytes are examined.
     */
    private byte[] rcvData = new byte[16];


    public UsbUtil(Context context) {
        mContext = context;
    }
    /**
     * 初始化USB
     */
    public void initCH340Device() {

        // The driver is stored in MyApp.driver, where readData, writeData and closeCH340Device
        // find it.
        MyApp.driver = new CH34xUARTDriver(
                (UsbManager) mContext.getSystemService(Context.USB_SERVICE),
                mContext, ACTION_USB_PERMISSION);

        if (!MyApp.driver.UsbFeatureSupported())// 判断系统是否支持USB HOST
        {
            Toast.makeText(mContext, "设备不支持USB HOST！", Toast.LENGTH_SHORT)
                    .show();
            // Without USB host support the app process is ended at once.
            System.exit(0);
        }

        // -1 means no device was found, and only 0 goes on to open and configure the port.
        int retval = MyApp.driver.ResumeUsbList();
        if (retval == -1)// ResumeUsbList方法用于枚举CH340设备以及打开相关设备
        {
            Toast.makeText(mContext, "没检测到串口设备", Toast.LENGTH_SHORT).show();

        } else if (retval == 0) {
            Toast.makeText(mContext, "设备连接成功", Toast.LENGTH_SHORT).show();
            openDevice();
        } else {
            Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
        }
    }

    private void openDevice() {
        if (!MyApp.driver.UartInit()) {// 对串口设备进行初始化操作
            Toast.makeText(mContext, "", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // The UART must be initialised before it is configured, so a failed UartInit returns early
        // and skips this.
        MyApp.driver.SetConfig(baudRate, dataBit, stopBit, parity,
                flowControl);//配置串口波特率等参数


        Toast.makeText(mContext, "打开设备成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * USB设备关闭
     */
    public void closeCH340Device() {
        // Cleared first so the receive loop stops reading before the driver is closed.
        isReceiving = false;
        if (MyApp.driver != null) {
            MyApp.driver.CloseDevice();
            // With the field null, readData returns 0 and writeData does nothing, so later calls
            // need initCH340Device again.
            MyApp.driver = null;
        }

        try {
            if (mBufferedInputStream != null) {
                mBufferedInputStream.close();
                mBufferedInputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call starts a new receive thread. The listener must be set before any reply arrives,
     * because the thread calls it without a null check.
     */
    public void openReceive(UpgradeListener upgradeListener) {
        mUpgradeListener = upgradeListener;
        isReceiving = true;
        new ReceiveThread().start();
    }

    public void closeReceive() {
        isReceiving = false;
    }

    /**
     * 升级完成
     */
    public void UpdateFinish()
    {
        // Invoked from the receive thread when the MCU reports success.
        closeCH340Device();
    }

    /**
     * 读取接收缓冲区的数据，返回读到的个数
     */
    protected int readData(byte[] data, int length) throws IOException {
        CH34xUARTDriver driver = MyApp.driver;
        // Reads the field once into a local, so a close on another thread between the check and
        // the call cannot make the call fail.
        return driver != null ? driver.ReadData(data, length) : 0;
    }

    protected void writeData(byte[] data, int length) {
        if (MyApp.driver != null) {
            MyApp.driver.WriteData(data, length);
        }
    }

    /**
     * 异或校验
     */
    private byte XORChecksum(byte[] data, int len) {
        // XOR of the first len bytes. Senders write it at index len, and receivers compare it with
        // the byte at that index.
        byte temp = 0x00;
        for (int i = 0; i < len; i++)
            temp ^= data[i];

        return temp;
    }

    /**
     * 发送升级请求
     */
    public void sendUpdateRequest() {
        try {
            // The stream is opened only once and reused, so repeating the request while the MCU
            // resets does not restart the file.
            if (mBufferedInputStream == null) {
                mBufferedInputStream = new BufferedInputStream(mContext.openFileInput(FIRMWARE_NAME));
                // The bytes available on the freshly opened file stream are taken as the firmware
                // size.
                FirmwareSize = mBufferedInputStream.available();
                Log.d(TAG, "onCreate: The update firmware file's size is " + FirmwareSize + " bytes");
            }
            //得到发送文件总包数
            if (FirmwareSize % PACKAGE_SIZE != 0) {
                totalPackageNum = (byte) (FirmwareSize / PACKAGE_SIZE + 1);
            } else {
                totalPackageNum = (byte) (FirmwareSize / PACKAGE_SIZE);
            }
            sendData[0] = DATA_HEAD1;
            sendData[1] = DATA_HEAD2;
            sendData[2] = 0x07;
            sendData[3] = 0x00;
            sendData[4] = DATA_CMD_UPDATE_REQUEST; //升级请求
            sendData[5] = totalPackageNum; //固件总包数
            sendData[6] = XORChecksum(sendData, 6);

            writeData(sendData, 7);
        } catch (IOException e) {
            e.printStackTrace();
            // The listener is told of a failure when the firmware file cannot be opened or read.
            mUpgradeListener.onFailed();
        }
    }

    /**
     * 发送固件数据
     */
    private void sendFirmwarePackage() {
        try {
            // Sending continues until the last package has gone out, but a pending check error
            // still allows the last package to be sent again.
            if (!packetSendFinish || packetCheckError) {
                if (!packetCheckError) {
                    sendData[0] = DATA_HEAD1;
                    sendData[1] = DATA_HEAD2;

                    //拷贝读到的文件数据 返回实际读取到的字节数
                    currentPacketSize = mBufferedInputStream.read(sendData, 5, PACKAGE_SIZE);

                    // The length counts the header and checksum too: 1024 data bytes give 1030,
                    // stored as 6 and 4, and a 452-byte tail gives 458, stored as 202 and 1.
                    sendData[2] = (byte) ((currentPacketSize + 6) % 256); //数据长度
                    sendData[3] = (byte) ((currentPacketSize + 6) / 256);
                    sendData[4] = currentPackageNum; //固件包序号
                    // The checksum covers the header and data and lands right after the data.
                    sendData[currentPacketSize + 5] = XORChecksum(sendData, currentPacketSize + 5);

                } else {
                    packetCheckError = false;
                    //重新发 才设置
                    currentPackageNum--;
                }
                // currentPacketSize is reused from the last build, so a resend writes exactly the
                // same frame length.
                writeData(sendData, currentPacketSize + 6);
                //区分哪个包发给MCU
                currentPackageNum++;

                Log.d(TAG, currentPackageNum - 1 + "");

                // Once the last package is sent, the next success acknowledgement makes the
                // receive thread send the finish frame instead of more data.
                if (currentPackageNum == totalPackageNum) {
                    packetSendFinish = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 升级完毕
     * 发送应用程序通知MCU升级完毕消息
     */
    private void sendUpdateFinish() {
        // Tells the MCU the data is done. The MCU answers with a DATA_CMD_UPDATE_RESULT frame that
        // the receive thread handles.
        sendData[0] = DATA_HEAD1;
        sendData[1] = DATA_HEAD2;
        sendData[2] = 0x07;
        sendData[3] = 0x00;
        sendData[4] = DATA_CMD_UPDATE_FINISH;
        sendData[5] = 0;//接收升级结果标志
        sendData[6] = XORChecksum(sendData, 6);

        writeData(sendData, 7);
    }

    /**
     * 请求版本号
     */
    public void sendRequestVersion() {
        // The MCU answers with the 9-byte version frame, which the receive thread passes to
        // onVersion.
        sendCommand(DATA_CMD_REQUEST_VERSION, (byte) 0);
    }

    public void sendDebug() {
        writeData(new byte[]{}, 8);
    }

    /**
     * 设置CanID
     */
    public void sendCANID(byte CanID) {
        sendCommand(DATA_CMD_UPDATE_SET_CAN_ID, CanID);
    }

    /**
     * 发送7字节的命令帧
     */
    private void sendCommand(byte command, byte value) {
        // Builds a standard 7-byte frame whose length field is always 7, with the checksum over
        // the first six bytes.
        sendData[0] = DATA_HEAD1;
        sendData[1] = DATA_HEAD2;
        sendData[2] = 0x07;
        sendData[3] = 0x00;
        sendData[4] = command;
        sendData[5] = value;
        sendData[6] = XORChecksum(sendData, 6);

        writeData(sendData, 7);
    }
}
