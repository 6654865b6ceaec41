/*
 * Shared test setup: a MockWebServer that serves files from the working directory's stubs folder,
 * and a loop that pumps Robolectric's main looper while the app's background work finishes.
 */
package com.eldetix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eldetix.k3firmwaretool.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class TestSupport {

    /**
     * The firmware server, started: serves stubs/ as the stand-in server does, 1 KB each 50 ms; FirmwareDir
     * points at it. As a test's @Rule it is shut down after the test.
     */
    public static MockWebServer startFirmwareServer() {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The request path is appended as is, so /firmware/firmware.json is read from
                // stubs/firmware/firmware.json.
                File file = new File("stubs" + request.getPath());
                try {
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())))
                            .throttleBody(1024, 50, TimeUnit.MILLISECONDS);
                } catch (IOException e) {
                    // A missing or unreadable file answers 404, which the tests use to cause list
                    // and download failures.
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        MainActivity.FirmwareDir = server.url("/firmware").toString();
        return server;
    }

    /** Runs the main looper, as the app's background threads post to it, until done (10 s at most). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds, each with a 10 ms sleep, give the limit of at least 10 s. Each round first
        // runs whatever other threads have posted to the main looper.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
