/*
 * Checks that pausing or cancelling a DownloadTask mid-transfer ends it with the matching listener
 * callback. The firmware file is downloaded into the app's files directory. At the server's pace
 * of 1 KB per 50 ms, the 5300-byte file pauses five times, about 250 ms in all, so the task is
 * still running at its first progress report.
 */
package com.eldetix.download;

import static com.eldetix.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.eldetix.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    @Rule
    public final MockWebServer server = TestSupport.startFirmwareServer();
    private final String localDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
    private final File file = new File(localDir, DownloadTask.FIRMWARE_NAME);

    /** Records how the download ended; at its first progress it pauses or cancels the task. */
    private class StoppingListener implements DownloadListener {
        DownloadTask task;
        final boolean cancel;
        boolean fileWhileRunning;
        String end;

        StoppingListener(boolean cancel) {
            this.cancel = cancel;
        }

        @Override
        public void onProgress(int progress) {
            // If the file does not exist yet, the flag stays false and the next progress report
            // stops the task again. The stop repeats until the partial file has been seen or an
            // ending has arrived.
            if (end == null && !fileWhileRunning) {
                fileWhileRunning = file.exists();
                if (cancel) {
                    task.cancelDownload();
                } else {
                    task.pauseDownload();
                }
            }
        }

        @Override
        public void onSuccess() {
            end = "success";
        }

        @Override
        public void onFailed() {
            end = "failed";
        }

        @Override
        public void onPaused() {
            end = "paused";
        }

        @Override
        public void onCanceled() {
            end = "canceled";
        }
    }

    private StoppingListener download(boolean cancel) throws InterruptedException {
        StoppingListener listener = new StoppingListener(cancel);
        listener.task = new DownloadTask(listener);
        listener.task.execute(server.url("/firmware/K3_MCU_1.2.0.bin").toString(), localDir);
        // Waits for any ending callback, not just the expected one, so a wrong ending fails on the
        // assertion instead of timing out.
        idleUntil(() -> listener.end != null);
        return listener;
    }

    @Test
    public void pauseEndsDownloadWithOnPaused() throws Exception {
        assertEquals("paused", download(false).end);
    }

    @Test
    public void cancelEndsDownloadWithOnCanceledAndDeletesPartialFile() throws Exception {
        StoppingListener listener = download(true);

        assertEquals("canceled", listener.end);
        // Shows the partial file existed during the transfer, so the next assertion proves that
        // cancelling deleted it.
        assertTrue(listener.fileWhileRunning);
        assertFalse(file.exists());
    }
}
