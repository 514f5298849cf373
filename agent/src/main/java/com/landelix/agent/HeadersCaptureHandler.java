/*
 * Captures each transaction's headers to a temporary file and sends that file to S3 only when the
 * transaction fails. Three event handlers share one naming rule, <contextId>.headers in
 * java.io.tmpdir. The begin handler opens a writer on that file, and the end handler closes it and
 * deletes it for successful transactions. The unique-error handler uploads what remains. Begin
 * must precede end, because end closes the writer that begin installed.
 */
package com.landelix.agent;

import com.landelix.agent.api.BrowserMobControl;
import com.landelix.collector.api.MachineRequest;
import com.landelix.core.event.EventHandler;
import com.landelix.core.io.LockingChainingWriter;
import com.landelix.core.util.Log;
import com.landelix.core.util.S3Utils;
import com.landelix.internal.api.LoadTestFailure;
import com.landelix.internal.api.Transaction;

import java.io.File;

public class HeadersCaptureHandler {

    private static final Log LOG = new Log();

    public static class OnBeginTransaction implements EventHandler {
        public void handle(Object eventSource, Object eventArgs) throws Exception {
            BrowserMobControl control = (BrowserMobControl) eventSource;
            Transaction tx = (Transaction) eventArgs;
            // The file name ties this writer to the transaction; the other two handlers rebuild
            // the same path from the context id.
            File f = new File(System.getProperty("java.io.tmpdir"), tx.getContextId() + ".headers");
            control.setHeaderWriter(new LockingChainingWriter(f));
        }
    }

    public static class OnEndTransaction implements EventHandler {
        public void handle(Object eventSource, Object eventArgs) throws Exception {
            BrowserMobControl control = (BrowserMobControl) eventSource;
            Transaction tx = (Transaction) eventArgs;
            control.getHeaderWriter().closeSafely();
            //delete if successful, if it's failed we'll take care of it on error
            if(tx.isSuccess()){
                try{
                    new File(System.getProperty("java.io.tmpdir"), tx.getContextId() + ".headers").delete();
                }
                catch(Exception e){
                    LOG.warn("error deleting header file", e);
                }
            }
        }
    }

    public static class OnUniqueTransactionError implements EventHandler {
        public void handle(Object eventSource, Object eventArgs) throws Exception {
            LoadTestTransactionReporter reporter = (LoadTestTransactionReporter) eventSource;
            MachineRequest request = reporter.getRequest();
            LoadTestFailure failure = (LoadTestFailure) eventArgs;
            String contextId = failure.getContextId();
            failure.getHash();
            File f = new File(System.getProperty("java.io.tmpdir"), contextId + ".headers");
            // Without a captured file there is nothing to upload, so the error is logged and the
            // handler returns.
            if(!f.exists()){
                //complain, this should never happen
                LOG.severe("error, we were asked to upload a header that was never captured!" +  f.getAbsolutePath());
                return;
            }
            // Stored under tests/<collectorId>/artifacts/<contextId>/headers.txt in the test
            // bucket; the local file is not deleted here.
            S3Utils.upload(f, "tests/" + request.getCollectorId() + "/artifacts/" + contextId + "/headers.txt", request.getTestS3Bucket());
        }
    }

    static {
        // Logged once, when the class is first initialized.
        LOG.info("headers capture enabled");
    }
}
