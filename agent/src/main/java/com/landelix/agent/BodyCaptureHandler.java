/*
 * Captures the page source of a failed browser transaction and uploads it as an artifact when that
 * failure is reported as unique. OnEndTransaction writes the body to a file named after the
 * transaction's context id in the JVM temp directory. OnUniqueTransactionError later rebuilds the
 * same path from the failure's context id and uploads the file if it is there. The two handlers
 * share only that file-naming convention, so the end-of-transaction event has to run first for a
 * body to be found.
 */
package com.landelix.agent;

import com.landelix.agent.api.BrowserMobControl;
import com.landelix.collector.api.MachineRequest;
import com.landelix.core.event.EventHandler;
import com.landelix.core.util.Log;
import com.landelix.core.util.S3Utils;
import com.landelix.internal.api.LoadTestFailure;
import com.landelix.internal.api.Transaction;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class BodyCaptureHandler {
    private static final Log LOG = new Log();
    
    static {
        // Logged once, when the class is first initialized, not on each event.
        LOG.info("body capture enabled");
    }

    public static class OnEndTransaction implements EventHandler {
        @Override
        public void handle(Object eventSource, Object eventArgs) throws Exception {
            BrowserMobControl control = (BrowserMobControl) eventSource;
            Transaction tx = (Transaction) eventArgs;
            // Only failed transactions in full mode are captured; successes and other modes return
            // before any file is created.
            if (tx.isSuccess() || !control.isFullMode()) return;
            
            // Example: context id abc gives <tmpdir>/abc.body, and a later capture for the same
            // context overwrites it because FileWriter truncates.
            File f = new File(System.getProperty("java.io.tmpdir"), tx.getContextId() + ".body");
            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(f));
                try {
                    // The active browser's HTML source is preferred over the WebDriver page
                    // source; with neither present the file is still created, but left empty.
                    if (control.getActiveBrowser() != null) {
                        bw.write(control.getActiveBrowser().getHtmlSource());
                    } else if (control.getActiveWeDriver() != null) {
                        bw.write(control.getActiveWeDriver().getPageSource());
                    }
                } finally {
                    bw.close();
                }
            } catch (Exception e) {
                // Write failures are logged, not rethrown, so a disk problem never fails the
                // transaction event itself.
                LOG.severe("failed persisting body to disk - it will not be captured", e);
            }
        }
    }
    
    public static class OnUniqueTransactionError implements EventHandler {
        @Override
        public void handle(Object eventSource, Object eventArgs) throws Exception {
            LoadTestTransactionReporter reporter = (LoadTestTransactionReporter) eventSource;
            MachineRequest request = reporter.getRequest();
            // Only RBU-type load tests have body files; other types return before touching the
            // disk.
            if (!request.getLoadTest().getType().isRbu()) return;
            
            LoadTestFailure failure = (LoadTestFailure) eventArgs;
            String contextId = failure.getContextId();
            String hash = failure.getHash();
            
            File f = new File(System.getProperty("java.io.tmpdir"), contextId + ".body");
            // No file means nothing was written for this context, for example because it was not
            // in full mode or because the write failed.
            if (!f.exists()) return;
            
            LOG.info("uploading body from " + f.getAbsolutePath());
            // Key layout is tests/<collectorId>/artifacts/<contextId>/body.txt in the test's
            // bucket.
            S3Utils.upload(f, "tests/" + request.getCollectorId() + "/artifacts/" + contextId + "/body.txt", request.getTestS3Bucket());
        }
    }
}
