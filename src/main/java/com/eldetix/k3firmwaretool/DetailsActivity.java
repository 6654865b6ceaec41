/*
 * Shows one firmware entry passed in the intent and installs it on a device reached over one of
 * two links, chosen by MainActivity.usedDevice: 1 uses UsartUtil (serial) and 2 uses UsbUtil. On
 * creation it opens the chosen link, sends the selected CAN ID and asks for the current version.
 * Pressing the button downloads the firmware with DownloadTask, and a successful download calls
 * startUpdate, which sends the update request and starts a one-second countdown timer. Device
 * replies arrive through mUpgradeListener, which updates the progress views and version label on
 * the UI thread. mUsartUtil and mUsbUtil are shared by all of these paths; they are created
 * whenever they are null and set back to null when the link is closed.
 */
package com.eldetix.k3firmwaretool;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.eldetix.download.DownloadListener;
import com.eldetix.download.DownloadTask;
import com.eldetix.download.entity.Firmware;
import com.eldetix.usart_util.UsartUtil;
import com.eldetix.usb_util.UsbUtil;

import java.util.Timer;
import java.util.TimerTask;

/***
 * 固件升级界面
 * 根据MainActivity传递的使用设备（串口or CH340）进行相应的初始化、打开接收、发送等操作
 * 根据从MCU的应答的情况进行对应处理
 */
public class DetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "DetailsActivity";

    /**
     * Built in onCreate from MainActivity.FirmwareDir plus a trailing slash; onClick appends the
     * firmware name to it.
     */
    private String FIRMWARE_DIR_URL;

    private TextView nameText;
    private TextView versionText;
    private TextView detailText;
    private TextView currentVersionText;
    private Button upgradeBtn;
    private ProgressBar mProgressBar;
    private TextView statusText;
    private TextView progressText;
    private LinearLayout progressLayout;

    private Firmware mFirmware;//待升级的固件信息

    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Copied from ModuleSelectActivity.selectDevCANID when the activity instance is created, so a
     * later change to that field does not reach this screen.
     */
    private byte deviceCANID = ModuleSelectActivity.selectDevCANID;

    //下载监听
    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onProgress(int progress) {
            // Progress is moved onto the UI thread before the bar and label are changed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setProgress(progress);
                    String progressStr = progress + "%";
                    progressText.setText(progressStr);
                }
            });
        }

        @Override
        public void onSuccess() {
            // Reached once the file is saved in the app's files directory; startUpdate then sends
            // the update request over the open link.
            Log.d(TAG, "onSuccess: download success,upgrade will start.");
            //下载成功后，开始升级流程
            startUpdate();
        }

        @Override
        public void onFailed() {
            Log.d(TAG, "onSuccess: download failed***");
            //下载失败
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DetailsActivity.this, "Download failed, please check the network", Toast.LENGTH_SHORT).show();
                    // Turns the button back on so the user can retry the download.
                    upgradeBtn.setEnabled(true);
                }
            });
        }

        // This screen keeps its DownloadTask only as a local variable in onClick and never pauses
        // or cancels it, so these two callbacks stay empty.
        @Override
        public void onPaused() {

        }

        @Override
        public void onCanceled() {

        }
    };

    //升级串口回调处理
    private UpgradeListener mUpgradeListener = new UpgradeListener() {
        @Override
        public void onStart() {
            Log.d(TAG, "upgrade: start...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The check skips the layout and button changes when the progress area is
                    // already visible, as it is after onClick.
                    if (progressLayout.getVisibility() != View.VISIBLE) {
                        progressLayout.setVisibility(View.VISIBLE);
                        upgradeBtn.setEnabled(false);
                    }
                    mProgressBar.setProgress(0);
                    progressText.setText("0%");
                    statusText.setText("Updating...");
                }
            });
        }

        @Override
        public void onProgress(int progresValue) {
            Log.d(TAG, "upgrade: progress..." + progresValue + "%");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setProgress(progresValue);
                    String progressStr = progresValue + "%";
                    progressText.setText(progressStr);
                }
            });
        }

        @Override
        public void onSuccess() {
            Log.d(TAG, "upgrade: success...");
            // The helper for the active link is released and set to null, so the next request
            // creates and opens a fresh one.
            if (MainActivity.usedDevice == 1) {
                if (mUsartUtil != null) {
                    mUsartUtil.closeSerialPort();
                    mUsartUtil = null;
                }
            } else if (MainActivity.usedDevice == 2) {
                if (mUsbUtil != null) {
                    mUsbUtil = null;
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentVersionText.setText("current version:" + mFirmware.getVersion());
                    progressLayout.setVisibility(View.INVISIBLE);
                    Toast.makeText(DetailsActivity.this, "upgrade complete", Toast.LENGTH_SHORT).show();
                    // startUpdate resets updateTimer to 20 and each tick lowers it by one, so 20
                    // means no tick has run yet. Otherwise the countdown turns the button back on
                    // when it reaches 0.
                    if (updateTimer == 20) {
                        upgradeBtn.setEnabled(true);
                    }
                }
            });
        }

        @Override
        public void onFailed() {
            Log.d(TAG, "upgrade: failed...");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DetailsActivity.this, "upgrade failed, please upgrade again.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onMCUReseting() {
        }

        @Override
        public void onTimeout() {

        }

        @Override
        public void onVersion(String version) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentVersionText.setText("current version:" + version);
                }
            });
        }

    };

    private UsartUtil mUsartUtil = null;
    private UsbUtil mUsbUtil = null;

    private int updateTimer = 20;//控制升级按钮始终被禁止20秒，及控制升级等待时间
    private int waitMCUTimer = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        // Example: a FirmwareDir of "D" gives "D/".
        FIRMWARE_DIR_URL = MainActivity.FirmwareDir + "/";

        initView();

        Intent intent = getIntent();
        // The click listener is set only when firmware data is present, so onClick can read
        // mFirmware without a null check.
        mFirmware = (Firmware) intent.getSerializableExtra("firmware_data");
        if (mFirmware != null) {
            nameText.setText(mFirmware.getName());
            versionText.setText(mFirmware.getVersion());
            detailText.setText(mFirmware.getDetail());

            upgradeBtn.setOnClickListener(this);
        }

        // The CAN ID is sent before the version request. Both go through the same helper, which
        // sendCommunicationCANID creates.
        sendCommunicationCANID(deviceCANID);
        requestCurrentVersion();
    }


    /***
     * 初始化控件
     */
    private void initView() {
        upgradeBtn = findViewById(R.id.btn_upgrade);
        nameText = findViewById(R.id.text_name);
        versionText = findViewById(R.id.text_version);
        detailText = findViewById(R.id.text_detail);
        currentVersionText = findViewById(R.id.text_current_version);
        mProgressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.text_status);
        progressText = findViewById(R.id.text_progress);
        progressLayout = findViewById(R.id.layout_progress);
    }

    /***
     * 向MCU发送用户选择的设备CAN ID
     * @param deviceCANID
     */
    private void sendCommunicationCANID(byte deviceCANID) {

        // Any usedDevice other than 1 or 2 sends nothing. The CAN ID is sent only when the helper
        // is created here, so a call while a helper already exists sends nothing.
        if (MainActivity.usedDevice == 1) {

            if (mUsartUtil == null) {
                mUsartUtil = new UsartUtil(this);
                mUsartUtil.initSerialPort();
                mUsartUtil.openReceive(mUpgradeListener);

                mUsartUtil.sendCANID(deviceCANID);
            }

        } else if (MainActivity.usedDevice == 2) {

            if (mUsbUtil == null) {
                mUsbUtil = new UsbUtil(this);
                mUsbUtil.initCH340Device();
                mUsbUtil.openReceive(mUpgradeListener);

                mUsbUtil.sendCANID(deviceCANID);
            }
        }
        try {
            // Blocks the calling thread for 10 ms, leaving a gap before the next message, such as
            // the version request that follows in onCreate.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /***
     * 请求MCU当前的固件版本信息
     */
    private void requestCurrentVersion() {
        // Creates and opens the helper if an earlier step closed it, so the reply can reach
        // mUpgradeListener.onVersion.
        if (MainActivity.usedDevice == 1) {
            if (mUsartUtil == null) {
                mUsartUtil = new UsartUtil(this);
                mUsartUtil.initSerialPort();
                mUsartUtil.openReceive(mUpgradeListener);
            }
            mUsartUtil.sendRequestVersion();
        } else if (MainActivity.usedDevice == 2) {
            if (mUsbUtil == null) {
                mUsbUtil = new UsbUtil(this);
                mUsbUtil.initCH340Device();
                mUsbUtil.openReceive(mUpgradeListener);
            }
            mUsbUtil.sendRequestVersion();
        }
    }

    /***
     * 开启20秒的20次定时任务用于检测以及控制倒计时
     * 发送升级请求
     */
    private void startUpdate() {
        // Uses the same lazy creation as the other senders; the CAN ID is not sent again here.
        if (MainActivity.usedDevice == 1) {
            if (mUsartUtil == null) {
                mUsartUtil = new UsartUtil(this);
                mUsartUtil.initSerialPort();
                mUsartUtil.openReceive(mUpgradeListener);
            }

            mUsartUtil.sendUpdateRequest();
        } else if (MainActivity.usedDevice == 2) {
            if (mUsbUtil == null) {
                mUsbUtil = new UsbUtil(this);
                mUsbUtil.initCH340Device();
                mUsbUtil.openReceive(mUpgradeListener);

            }

            mUsbUtil.sendUpdateRequest();
        }

        // Resetting both counters gives every update a full countdown: 20 ticks until the link is
        // closed and 5 ticks until the online check.
        updateTimer = 20;
        waitMCUTimer = 5;
        upgradeBtn.setEnabled(false);
        upgradeBtn.setText(String.valueOf(updateTimer));

        mTimerTask = new TimerTask() {
            @Override
            public void run() {

                // The counters are lowered on the Timer thread; the posted UI code reads them
                // afterwards on the main thread.
                updateTimer--;
                waitMCUTimer--;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        upgradeBtn.setText(String.valueOf(updateTimer));
                        // After 20 ticks, about 20 s, the countdown ends. The button is restored,
                        // the timer is stopped, and whichever link is open is closed and cleared.
                        if (updateTimer <= 0) {
                            upgradeBtn.setEnabled(true);
                            mTimer.cancel();
                            upgradeBtn.setText(R.string.upgrade);

                            if (mUsartUtil != null) {
                                mUsartUtil.closeSerialPort();
                                mUsartUtil.closeReceive();
                                mUsartUtil = null;
                            }

                            if (mUsbUtil != null) {
                                mUsbUtil.closeCH340Device();
                                mUsbUtil = null;
                            }

                        }

                        if (MainActivity.usedDevice == 1) {
                            if (mUsartUtil != null) {
                                // waitMCUTimer equals exactly 0 only on the fifth tick, so this
                                // online check runs once. If the helper's MCUOnLine flag is still
                                // false, the countdown stops early and the serial link is closed.
                                if (waitMCUTimer == 0) {
                                    if (!mUsartUtil.MCUOnLine) {
                                        upgradeBtn.setEnabled(true);
                                        mTimer.cancel();
                                        Log.d(TAG, "\u63d0\u793a: MCU\u4e0d\u5728\u7ebf!");
                                        upgradeBtn.setText(R.string.upgrade);
                                        mUsartUtil.closeSerialPort();
                                        mUsartUtil.closeReceive();
                                        mUsartUtil = null;
                                    }
                                }
                            }
                        } else if (MainActivity.usedDevice == 2) {
                            // This is the same fifth-tick check for the USB link. It ends by
                            // closing the USB device.
                            if (mUsbUtil != null) {
                                if (waitMCUTimer == 0) {
                                    if (!mUsbUtil.MCUOnLine) {
                                        upgradeBtn.setEnabled(true);
                                        mTimer.cancel();
                                        Log.d(TAG, "\u63d0\u793a: MCU\u4e0d\u5728\u7ebf!");
                                        upgradeBtn.setText(R.string.upgrade);
                                        mUsbUtil.closeCH340Device();
                                        mUsbUtil = null;
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };
        mTimer = new Timer();
        // The first tick comes after 1 s, and then one tick follows every 1 s.
        mTimer.schedule(mTimerTask,1000,1000);
    }


    /***
     * 这里采用OkHttp从网络上获取到固件放到本软件的内部存储目录下，若获取到将会直接进入升级流程
     * @param v
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_upgrade) {

            // The app's internal files directory. DownloadTask saves the file there under its own
            // fixed name, not the firmware's name.
            String firmwareLocalDir = this.getApplicationContext().getFilesDir().getPath();//内部存储下的固件路径
            // Example: a firmware named "a.bin" is fetched from FIRMWARE_DIR_URL + "a.bin".
            String downloadUrl = FIRMWARE_DIR_URL + mFirmware.getName();//网址上的固件路径

            //后台下载固件
            DownloadTask downloadTask = new DownloadTask(mDownloadListener);
            downloadTask.execute(downloadUrl, firmwareLocalDir);
            // The button stays disabled until a failed download or the update countdown turns it
            // back on.
            upgradeBtn.setEnabled(false);

            progressLayout.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
            progressText.setText("0%");
            statusText.setText("Downloading...");
        }
    }

    /***
     * 销毁时关闭所有
     */
    @Override
    protected void onDestroy() {

        // Closes only the helper that matches the current usedDevice.
        if (MainActivity.usedDevice == 1) {
            if (mUsartUtil != null) {
                mUsartUtil.closeSerialPort();
                mUsartUtil.closeReceive();
                mUsartUtil = null;
            }
        } else if (MainActivity.usedDevice == 2) {
            if (mUsbUtil != null) {
                mUsbUtil.closeCH340Device();
                mUsbUtil.closeReceive();
                mUsbUtil = null;
            }
        }

        // Stops the countdown, so its task no longer posts UI work after the activity is
        // destroyed.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }

        Log.d(TAG, "onDestroy: closeReceive");
        super.onDestroy();
    }
}
