/*
 * Records real video of a virtual display, so it needs an Xvfb binary on the path. A transaction
 * is begun and ended on display 97 with a pause between them so there is footage, and the video
 * file should remain only when the transaction failed.
 */
package com.landelix.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landelix.agent.api.BrowserMobControl;
import com.landelix.agent.api.GlobalTestContext;
import com.landelix.agent.api.UserState;
import com.landelix.internal.api.TestScript;
import com.landelix.internal.api.Transaction;

import java.io.File;
import java.util.Date;

import org.junit.Test;

/**
 * Records an Xvfb display with ffmpeg, as a FULL transaction's display is recorded.
 */
public class VideoCaptureHandlerTest {

    private File record(BrowserMobControl control, String contextId, boolean success) throws Exception {
        Transaction tx = new Transaction(contextId, new TestScript("v", 1L, "v.js"), new Date());
        // Set before either handler runs, so the end handler sees the outcome.
        tx.setSuccess(success);
        new VideoCaptureHandler.OnBeginTransaction().handle(control, tx);
        Thread.sleep(1500);
        new VideoCaptureHandler.OnEndTransaction().handle(control, tx);
        return VideoCaptureHandler.videoFile(contextId);
    }

    @Test
    public void onlyAFailedTransactionKeepsItsVideo() throws Exception {
        Process xvfb = new ProcessBuilder("Xvfb", ":97", "-screen", "0", "640x480x24").start();
        try {
            // Gives Xvfb a moment to open display :97 before recording starts.
            Thread.sleep(1000);
            BrowserMobControl control = new BrowserMobControl(new GlobalTestContext(null), new TestScript("v", 1L, "v.js"),
                    null, null, 0, new UserState(), null, true, null, "", 97);
            File failed = record(control, "video-failed", false);
            assertTrue(failed.length() > 0);
            // Removed here; the passed case should leave no file to clean up.
            failed.delete();
            assertFalse(record(control, "video-passed", true).exists());
        } finally {
            xvfb.destroy();
        }
    }
}
