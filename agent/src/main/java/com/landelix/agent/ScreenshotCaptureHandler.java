/*
 * Event handlers that capture and upload screenshots of failed transactions. OnEndTransaction
 * saves a JPEG named after a failed transaction's context id in the temp directory and records
 * that id as its error screenshot id. OnUniqueTransactionError, fired by
 * LoadTestTransactionReporter.run for a newly seen failure, finds the same file by the failure's
 * context id and uploads it to the test's S3 bucket, so the capture has to happen before that
 * report for the upload to find it.
 */
package com.landelix.agent;

import com.landelix.agent.api.BrowserMobControl;
import com.landelix.collector.api.MachineRequest;
import com.landelix.core.event.EventHandler;
import com.landelix.core.util.Log;
import com.landelix.core.util.S3Utils;
import com.landelix.internal.api.LoadTestFailure;
import com.landelix.internal.api.Transaction;

import java.io.File;

public class ScreenshotCaptureHandler {
    private static final Log LOG = new Log();

    static {
        LOG.info("screenshot capture enabled");
    }

    public static class OnEndTransaction implements EventHandler {
        public void handle(Object eventSource, Object eventArgs) throws Exception {
            BrowserMobControl control = (BrowserMobControl) eventSource;
            Transaction tx = (Transaction) eventArgs;

            // Only failed transactions in full mode are captured; any capture error is logged so
            // the transaction still ends normally.
            if (tx.isSuccess() == false && control.isFullMode()) {
                long start = System.currentTimeMillis();
                try {
                    File file = new File(System.getProperty("java.io.tmpdir"), tx.getContextId() + ".jpeg");
                    ScreenshotUtils.takeScreenshot(file, control.getDisplay());
                    long end = System.currentTimeMillis();
                    // The id is set only when capture threw nothing, so the reporter's tx row
                    // names a screenshot only in that case.
                    tx.setErrorScreenshotId(tx.getContextId());
                    LOG.fine("Screenshot took %d ms to take", (end - start));
                } catch (Throwable e) {
                    LOG.severe("Problem capturing screenshot", e);
                }
            }
        }
    }

    public static class OnUniqueTransactionError implements EventHandler {
        public void handle(Object eventSource, Object eventArgs) throws Exception {
            LoadTestTransactionReporter reporter = (LoadTestTransactionReporter) eventSource;
            MachineRequest request = reporter.getRequest();
            // Non-RBU tests return before any file lookup.
            if (!request.getLoadTest().getType().isRbu()) {
                //this is not an RBU test so we won't do this
                return;
            }
            LoadTestFailure failure = (LoadTestFailure) eventArgs;
            String contextId = failure.getContextId();
            failure.getHash();

            // This path must match the one OnEndTransaction writes: temp directory, context id,
            // .jpeg.
            File f = new File(System.getProperty("java.io.tmpdir"), contextId + ".jpeg");
            if (f.exists() == false) {
                LOG.warn("error, we were asked to upload a screenshot that was never captured: " + f.getAbsolutePath());
                return;
            }

            S3Utils.upload(f,
                    "tests/" + request.getCollectorId() + "/artifacts/" + contextId + "/screenshot.jpeg",
                    request.getTestS3Bucket(), true, "image/jpeg");
        }
    }
}
