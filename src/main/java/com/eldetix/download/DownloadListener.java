package com.eldetix.download;

/*
 * 写这个接口的目的是为了能够更好的将下载过程监听到的状态暴露出去，方便调用处根据状态进行处理，而不把处理逻辑全部固定死在DownloadTask里面。
 */
public interface DownloadListener {

    /*
     * 下载过程中，更新进度条
     */
    void onProgress(int progress);

    /*
     * 下载成功
     */
    void onSuccess();

    /*
     * 下载失败
     */
    void onFailed();

    /*
     * 下载暂停
     */
    void onPaused();

    /*
     * 下载取消
     */
    void onCanceled();

}
