/*
 * Downloads one file over HTTP on a background thread with OkHttp and reports how it ended to a
 * DownloadListener. doInBackground first calls getContentLength, which sends its own request just
 * to read the body size. It then requests the same URL again and streams the body into the local
 * file in 1 KB chunks, publishing a percentage after each chunk. onProgressUpdate forwards only
 * rising percentages, and onPostExecute turns the returned status code into exactly one listener
 * callback. pauseDownload and cancelDownload only set flags, and the copy loop checks them between
 * chunks.
 */
package com.eldetix.download;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/*
 * 在调用：DownloadTask downloadTask = new DownloadTask(listener);
 * downloadTask.execute(downloadUrl, localDir)来开始下载。
 * 暂停下载：downloadTask.pauseDownload()；
 * 取消下载：downloadTask.cancelDownload()；
 */
public class DownloadTask extends AsyncTask<String,Integer,Integer> {

    //下载状态
    public static final int TYPE_SUCCESS=0;
    /**
     * Status codes returned by doInBackground and switched on in onPostExecute; any other value
     * produces no callback.
     */
    public static final int TYPE_FAILED=1;
    public static final int TYPE_PAUSED=2;
    public static final int TYPE_CANCELED=3;

    /**
     * Fixed name of the saved file inside the target directory, so every download replaces the
     * previous one whatever the remote file is called.
     */
    public static final String FIRMWARE_NAME="K3_Firmware.bin";

    /***下载状态监听接口***/
    private DownloadListener mListener;
    /***下载是否已暂停***/
    private boolean isPaused=false;
    /***下载是否已取消***/
    private boolean isCanceled=false;
    /**
     * Highest percentage already passed to the listener; it starts at 0, so a progress of 0 is
     * never forwarded.
     */
    private int lastProgress;

    /***
     * 构造函数
     * @param listener
     */
    public DownloadTask(DownloadListener listener){
        mListener=listener;
    }

    /***
     * 后台耗时操作
     * @param params：为execute中传进来的参数（下载地址，本地保存目录）
     * @return 下载状态
     */
    @Override
    protected Integer doInBackground(String... params) {
        InputStream is=null;
        RandomAccessFile saveFile=null;
        File file=null;
        // Starts as failed, so any path that returns before the copy finishes, such as a
        // non-successful HTTP status, reports TYPE_FAILED.
        Integer result = TYPE_FAILED;
        try {
            String downloadUrl=params[0];
            String firmwareLocalDir = params[1];
            // For example, params {url, "/data/files"} give "/data/files/" + FIRMWARE_NAME.
            file = new File(firmwareLocalDir + "/" + FIRMWARE_NAME);

            // RandomAccessFile in "rw" mode writes from offset 0 without truncating, so deleting
            // first keeps bytes of a longer old file from surviving past the new end.
            if (file.exists()){
                file.delete();//如果文件已存在，先删除旧文件
            }

            // A result of 0 covers both an empty body and a failed length request, because
            // getContentLength returns 0 for a non-successful status; both end as TYPE_FAILED with
            // no second request.
            long contentLength=getContentLength(downloadUrl);//待下载文件总长度
            if (contentLength==0){
                result = TYPE_FAILED;
                //下载失败
            }else{
                OkHttpClient client=new OkHttpClient();
                Request request=new Request.Builder()
                        .url(downloadUrl)
                        .build();
                Response response=client.newCall(request).execute();
                if (response!=null){
                    is=response.body().byteStream();
                    // The stream is taken before the status check, so the finally block also
                    // closes it on this early return.
                    if (!response.isSuccessful()){
                        return result;
                    }
                    saveFile=new RandomAccessFile(file,"rw");
                    byte[] b=new byte[1024];
                    int total=0;
                    int len;
                    while((len=is.read(b))!=-1){
                        // The flags are checked once per chunk, after a read returns, and the
                        // chunk just read is not written. Cancel is tested before pause, so if
                        // both are set the result is TYPE_CANCELED.
                        if(isCanceled){
                            result = TYPE_CANCELED;
                            return result;
                        }else if(isPaused){
                            result = TYPE_PAUSED;
                            return result;
                        }else {
                            total+=len;
                            saveFile.write(b,0,len);
                            //计算已下载的百分比
                            int progress=(int)(total*100/contentLength);
                            publishProgress(progress);
                        }
                    }
                    response.body().close();
                    // Reached only after read returns -1, that is, after the whole body has been
                    // copied.
                    result = TYPE_SUCCESS;
                }
            }
        }catch (IOException e){
            e.printStackTrace();
            result = TYPE_FAILED;
        }finally {
            try{
                if (is!=null){
                    is.close();
                }
                if (saveFile!=null){
                    saveFile.close();
                }
                // A cancel removes the partial file. A pause leaves it, but the next run deletes
                // it at the start anyway.
                if (isCanceled&&file!=null){
                    file.delete();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        return result;
    }

    /***
     * 当在后台任务中调用了publishProgress(Progress...)方法后，这个方法会很快被调用，方法中的参数值就是在后台任务中传过来的
     * @param values
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread. Example: chunks yielding 25, 25, 26 reach the listener as 25,
        // then 26.
        int progress=values[0];
        if (progress>lastProgress){
            mListener.onProgress(progress);
            lastProgress=progress;
        }
    }

    /***
     * 当后台任务执行完毕并通过return语句进行返回时，这个方法会很快被调用。返回的数据会作为参数传递到此方法中
     * @param integer
     */
    @Override
    protected void onPostExecute(Integer integer) {
        switch (integer){
            case TYPE_SUCCESS:
                mListener.onSuccess();
                break;
            case TYPE_FAILED:
                mListener.onFailed();
                break;
            case TYPE_PAUSED:
                mListener.onPaused();
                break;
            case TYPE_CANCELED:
                mListener.onCanceled();
                break;
            default:
                break;
        }
    }

    /***
     * 获取待下载文件总长度
     * @param downloadUrl
     * @return
     * @throws IOException
     */
    private long getContentLength(String downloadUrl) throws IOException{
        // Uses its own client and request. The body or response is closed on every path, so this
        // connection is released before doInBackground makes its download request.
        OkHttpClient client=new OkHttpClient();
        Request request=new Request.Builder()
                .url(downloadUrl)
                .build();
        Response response=client.newCall(request).execute();
        if(response!=null&&response.isSuccessful()){
            long contentLength=response.body().contentLength();
            response.body().close();
            return contentLength;
        }
        if (response!=null){
            response.close();
        }
        return 0;
    }

    /***
     * 暂停下载
     */
    public void pauseDownload(){
        // Takes effect only at the next chunk boundary in doInBackground; the task then returns
        // TYPE_PAUSED and the listener's onPaused runs.
        isPaused=true;
    }

    /***
     * 取消下载
     */
    public void cancelDownload(){
        // Like a pause, it is seen only between chunks. The finally block in doInBackground also
        // deletes the partial file.
        isCanceled = true;
    }

}
