/*
 * Receives each stage and outcome of an upgrade, plus the version string the MCU reports.
 */
package com.eldetix.k3firmwaretool;

/*
 * 升级过程中MCU应答的状态，由UsbUtil(UsartUtil)的接收线程回调
 */
public interface UpgradeListener {

    void onStart();

    void onProgress(int progresValue);

    void onSuccess();

    void onFailed();

    void onMCUReseting();

    void onTimeout();

    void onVersion(String version);
}
