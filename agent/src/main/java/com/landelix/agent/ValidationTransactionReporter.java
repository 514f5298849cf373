/*
 * Turns the last recorded transaction of a validation run into a plain-text report, plus S3
 * uploads when a ValidationResult is attached. recordTx keeps only the newest transaction and its
 * log, counts transactions, and folds success, time, monitoring units and step labels into the
 * result. finish must then be called once, after the last recordTx. It writes the report and
 * appends the captured HTTP headers. For browser runs it also writes an HTTP-client version of the
 * script and uploads a screenshot. Step labels are merged across transactions in a map keyed by
 * step number, which the conversion output reads.
 */
package com.landelix.agent;

import com.landelix.agent.api.GlobalTestContext;
import com.landelix.agent.api.LogBuffer;
import com.landelix.agent.api.MonitoringUnitCounter;
import com.landelix.agent.util.NetUtil;
import com.landelix.core.io.ChainableWriter;
import com.landelix.core.io.LockingChainingWriter;
import com.landelix.core.util.IOUtils;
import com.landelix.core.util.Log;
import com.landelix.internal.api.TestScript;
import com.landelix.internal.api.Transaction;
import com.landelix.internal.api.TransactionStep;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jets3t.service.S3Service;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.acl.CanonicalGrantee;
import org.jets3t.service.acl.Permission;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;

public class ValidationTransactionReporter implements TransactionReporter {

    private static final Log LOG = new Log();

    /**
     * Null when no result is wanted; every branch that touches the result, the S3 service or the
     * uploads is guarded by a non-null check on it.
     */
    private final ValidationResult result;
    private final File validationFile;
    /**
     * Gates only the upload of the converted script in finish, not its writing.
     */
    private final boolean rbu;
    private final File screenshotFile;
    private final String s3Bucket;
    private final TestScript testScript;

    private final File headersFile;
    private LockingChainingWriter headerWriter;
    /**
     * When null, no converted script is written or uploaded.
     */
    private File conversionFile;
    private int display;
    private S3Service s3Service;
    /**
     * Number of recordTx calls; above one, the report labels its details as those of the last
     * transaction.
     */
    private int txCount;
    /**
     * Only the newest transaction and log are kept; earlier ones affect just the counter, the
     * result totals and the step map.
     */
    private Transaction currentTx;
    private LogBuffer currentLogBuffer;
    /**
     * Created lazily by the first recordTx that has a result. A TreeMap keeps labels ordered by
     * step number, and a later transaction's label for the same step replaces the earlier one.
     */
    private Map<Integer, String> stepMappings;
    /**
     * Set only when finish, with a result, gets past the uploads; upload helpers log their
     * failures instead of throwing, so such failures still leave it true.
     */
    private boolean success;
    private static final String NEWLINE = System.getProperty("line.separator");

    public ValidationTransactionReporter(ValidationResult result, File validationFile, boolean rbu, File screenshotFile, String s3Bucket, TestScript testScript,
                                         File headersFile, LockingChainingWriter headerWriter, File conversionFile, int display, S3Service s3Service) {
        this.result = result;
        this.validationFile = validationFile;
        this.rbu = rbu;
        this.screenshotFile = screenshotFile;
        this.s3Bucket = s3Bucket;
        this.testScript = testScript;

        this.headersFile = headersFile;
        this.headerWriter = headerWriter;
        this.conversionFile = conversionFile;
        this.display = display;
        this.s3Service = s3Service;
    }

    /**
     * Both lifecycle hooks are no-ops; all state arrives through recordTx.
     */
    public void init(GlobalTestContext gtc) { }

    public void startTx() { }

    public void recordTx(Transaction tx, LogBuffer scriptLog, MonitoringUnitCounter monitoringUnitCounter, boolean screenshotAllowed, int userNum, int display, boolean persist) {
        txCount++;
        currentTx = tx;
        currentLogBuffer = scriptLog;

        if (result != null) {
            // Success and total time are overwritten, so after several transactions they describe
            // only the latest; total time is active plus paused, e.g. 1200 + 300 gives 1500.
            result.setSuccess(tx.isSuccess());
            result.setTotalTimeRun(tx.getTimeActive() + tx.getTimePaused());

            // Browser runs add ten units per page view and other runs one per request, e.g. 3 page
            // views add 30. Units accumulate across transactions, and once any transaction used a
            // browser the flag stays set.
            if (monitoringUnitCounter.isBrowserUsed()) {
                result.setBrowserUsed(true);
                result.addMonitoringUnits(monitoringUnitCounter.getPageViews() * 10);
            } else {
                result.addMonitoringUnits(monitoringUnitCounter.getRequests());
            }

            if (stepMappings == null) {
                stepMappings = new TreeMap<Integer, String>();
            }
            for (TransactionStep step : tx.getSteps()) {
                stepMappings.put(step.getStep(), step.getLabel());
            }

            // Labels are copied in key order into a fresh list, so recording steps 2 then 1 still
            // yields [label of 1, label of 2].
            List<String> stepList = new ArrayList<String>();
            for (String stepLabel : stepMappings.values()) {
                stepList.add(stepLabel);
            }
            result.setStepMappings(stepList);
        }
    }

    public void finish() {
        FileWriter writer = null;
        // The validation file is truncated here even when no transaction was recorded.
        try {
            writer = new FileWriter(validationFile);
            if (currentLogBuffer != null) {
                // The underlying writer stays open after this call so a screenshot upload error
                // can still be appended below.
                makeValidationLog(new ChainableWriter(writer), currentTx, currentLogBuffer.getBuffer(), txCount);
            }
        } catch (IOException ioe) {
            // Both writers are closed before rethrowing so no file handle stays open; the headers
            // are not appended on this path.
            NetUtil.closeQuietly(writer);
            headerWriter.closeSafely();
            throw LOG.severeAndRethrow(ioe.getMessage(), ioe);
        }

        // only when the finished script used a browser
        if (result != null && result.isBrowserUsed()) {

            // A failed conversion marks the whole result as failed, while a failed screenshot only
            // leaves screenshotTaken false.
            if (conversionFile != null) {
                try {
                    makeConvertedScript(conversionFile, currentTx, stepMappings);
                } catch (Exception e) {
                    LOG.severe("Unable to write out converted file for script %s", e, testScript.getExternalId());
                    result.setSuccess(false);
                }
            }

            try {
                ScreenshotUtils.takeScreenshot(screenshotFile, display);
                result.setScreenshotTaken(true);
            } catch (Exception e) {
                // A missing-path error is logged by message alone; any other failure is logged
                // with its full exception.
                if (e != null && e.getMessage() != null && e.getMessage().contains("The system cannot find the path specified")) {
                    LOG.severe("Unable to take screenshot: " + e.getMessage());
                } else {
                    LOG.severe("Unable to take screenshot", e);
                }
            }

            // On upload failure the flag is reset and the error is written into the still-open
            // report, ahead of the headers appended later.
            if (result.isScreenshotTaken()) {
                try {
                    S3Bucket b = s3Service.getBucket(s3Bucket);
                    AccessControlList acl = new AccessControlList();
                    acl.setOwner(b.getOwner());
                    // The bucket owner gets full control of the object, and the no-cache metadata
                    // keeps the replaced image from being served stale.
                    acl.grantPermission(new CanonicalGrantee(b.getOwner().getId()), Permission.PERMISSION_FULL_CONTROL);

                    S3Object o = new S3Object(b, screenshotFile);
                    o.addMetadata("Cache-control", "no-cache");
                    o.addMetadata("Pragma", "no-cache");

                    // Key layout is scripts/<accountId>/<externalId>/validation.jpeg, so each run
                    // overwrites the previous screenshot for that script.
                    o.setKey("scripts/" + testScript.getAccountId() + "/" + testScript.getExternalId() + "/validation.jpeg");
                    o.setContentType("image/jpeg");
                    o.setAcl(acl);
                    s3Service.putObject(b, o);
                } catch (Exception e) {
                    LOG.severe("Unable to get browsermob bucket to upload validation screenshots to", e);
                    result.setScreenshotTaken(false);
                    try {
                        writer.append("Unable to capture screenshot: ").append(e.getMessage()).append(NEWLINE);
                    } catch (IOException e1) {
                        LOG.severe(e1.getMessage(), e1);
                    }
                }
            }
        }

        // The order matters: the report writer is closed before the headers are appended in append
        // mode, and the header writer is closed first so the copy reads a finished file.
        try {
            writer.close();
            headerWriter.closeSafely();
            IOUtils.copy(new FileInputStream(headersFile), new FileOutputStream(
                    validationFile, true));
        } catch (IOException e) {
            throw LOG.severeAndRethrow("Could not close validation file writer", e);
        }

        if (result != null) {
            uploadValidationLog(testScript, s3Bucket, validationFile);

            // The conversion upload needs both a written file and the rbu flag; upload errors are
            // handled inside the helpers.
            if (conversionFile != null && rbu) {
                uploadConvertedScript(testScript, s3Bucket, conversionFile);
            }
            success = true;
        }
    }

    /**
     * Writes a JavaScript replay built on the HTTP client: redirects off, one beginStep and
     * endStep block per step, and one c.get or c.post per recorded object in order. Step names
     * come from stepMappings, else from 1-based position, e.g. an unlabelled third step becomes
     * beginStep('Step 3').
     */
    private static void makeConvertedScript(File conversionFile, Transaction tx, Map<Integer, String> stepMappings) throws IOException {
        ChainableWriter writer = new ChainableWriter(new FileWriter(conversionFile));

        try {
            writer.append("var c = browserMob.openHttpClient()").append(NEWLINE);
            writer.append(NEWLINE);
            writer.append("// Converted scripts shouldn't follow redirects by default").append(NEWLINE);
            writer.append("// If you change this, make sure you aren't issuing multiple requests below").append(NEWLINE);
            writer.append("c.setFollowRedirects(false);").append(NEWLINE);
            writer.append(NEWLINE);
            writer.append("browserMob.beginTransaction();").append(NEWLINE);
            writer.append(NEWLINE);

            int stepIdx = 1;
            for (TransactionStep step : tx.getSteps()) {
                writer.append("browserMob.beginStep('");
                if (stepMappings.containsKey(step.getStep())) {
                    writer.append(stepMappings.get(step.getStep()));
                } else {
                    writer.append("Step ").append(stepIdx);
                }
                writer.append("');").append(NEWLINE);

                for (com.landelix.api.TransactionStepObject apiObj : step.getObjects()) {
                    com.landelix.internal.api.TransactionStepObject obj = (com.landelix.internal.api.TransactionStepObject) apiObj;
                    // Any method other than POST is written as a GET.
                    if ("POST".equals(obj.getMethod())) {
                        writer.append("c.post('").append(escape(obj.getUrl())).append("', null, ");
                        // POSTs pass an expected status only when it was exactly 200, whereas GETs
                        // pass any positive status; e.g. a POST that got 302 becomes c.post('url',
                        // null, {...}), but a GET that got 302 becomes c.get('url', 302).
                        if (obj.getStatusCode() == 200) {
                            writer.append(obj.getStatusCode()).append(", ");
                        }
                        writer.append("{").append(NEWLINE);

                        if (obj.getPostParams() != null) {
                            // Each parameter becomes one object entry: no values gives null, one
                            // gives a quoted string, more give an array, e.g. a with 1 and 2 gives
                            // 'a': ['1', '2']. hasNext decides the comma, so the last entry has
                            // none.
                            for (Iterator<Map.Entry<String, String[]>> iterator = obj.getPostParams().entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<String, String[]> paramEntry = iterator.next();
                                writer.append("    '").append(escape(paramEntry.getKey())).append("': ");
                                String[] values = paramEntry.getValue();
                                if (values.length == 0) {
                                    writer.append("null");
                                } else if (values.length == 1) {
                                    writer.append("'").append(escape(values[0])).append("'");
                                } else {
                                    writer.append("[");
                                    for (int i = 0; i < values.length; i++) {
                                        String value = values[i];
                                        writer.append("'").append(escape(value)).append("'");
                                        if (i != values.length - 1) writer.append(", ");
                                    }
                                    writer.append("]");
                                }

                                if (iterator.hasNext()) writer.append(",");
                                writer.append(NEWLINE);
                            }
                        }
                        writer.append("});").append(NEWLINE);
                    } else {
                        writer.append("c.get('").append(escape(obj.getUrl())).append("'");
                        if (obj.getStatusCode() > 0) {
                            writer.append(", ").append(obj.getStatusCode());
                        }
                        writer.append(");").append(NEWLINE);
                    }
                }
                writer.append("browserMob.endStep();").append(NEWLINE);
                writer.append(NEWLINE);
                stepIdx++;
            }
            writer.append("browserMob.endTransaction();").append(NEWLINE);

        } finally {
            // Closed even if an append fails, which can leave a partly written script behind.
            writer.close();
        }
    }

    /**
     * Layout: a pass or error banner, the script log, a transaction summary, then one block per
     * step with a tab-separated row per object. The output ends with a Full HTTP Headers heading
     * and nothing under it, because finish appends the headers file right after.
     */
    private static void makeValidationLog(ChainableWriter log, Transaction tx, StringBuilder scriptLog, int txCount) throws IOException {
        if (!tx.isSuccess()) {
            log.append(NEWLINE);
            log.append("***** ERROR DETECTED *****").append(NEWLINE);
            log.append("Error Message: ").append(tx.getErrorMessage()).append(NEWLINE);
            log.append("Error Line Num: ").append(tx.getErrorLineNumber()).append(NEWLINE);
            log.append("***** ERROR DETECTED *****").append(NEWLINE);
            log.append(NEWLINE);
        } else {
            log.append("***** TEST PASSED *****").append(NEWLINE);
        }

        // A null buffer skips the section entirely, while an empty one prints the logging tip
        // instead.
        if (scriptLog != null) {
            log.append("=====================================================").append(NEWLINE);
            log.append("Script Log").append(NEWLINE);
            log.append("=====================================================").append(NEWLINE);

            if (scriptLog.length() == 0) {
                log.append("Tip: Calls to browserMob.log('text') will log the supplied text to this field - great for debugging!").append(NEWLINE);
            } else {
                log.append(scriptLog);
            }

            log.append(NEWLINE);
        }

        if (txCount > 1) {
            log.append("=====================================================").append(NEWLINE);
            log.append("Total transactions: ").append(txCount).append(NEWLINE);
            log.append("-----------------------------------------------------").append(NEWLINE);
            log.append("Last transaction information").append(NEWLINE);
            log.append("=====================================================").append(NEWLINE);
        } else {
            log.append("=====================================================").append(NEWLINE);
            log.append("Transaction information").append(NEWLINE);
            log.append("=====================================================").append(NEWLINE);
        }
        log.append("Start: ").append(tx.getStart()).append(NEWLINE);
        log.append("End: ").append(tx.getEnd()).append(NEWLINE);
        log.append("Time Active: ").append(tx.getTimeActive()).append("ms").append(NEWLINE);
        log.append("Time Paused: ").append(tx.getTimePaused()).append("ms").append(NEWLINE);
        log.append("Bytes Transfered: ").append(tx.getBytes()).append(NEWLINE);
        log.append("Total Steps: ").append(tx.getStepCount()).append(NEWLINE);

        if (!tx.getNameValuePairs().isEmpty()) {
            log.append("Name/Value Pairs:").append(NEWLINE);
            for (Map.Entry<String, String> entry : tx.getNameValuePairs().entrySet()) {
                log.append("\t").append(entry.getKey()).append(" = ").append(entry.getValue()).append(NEWLINE);
            }
        }
        log.append(NEWLINE);
        log.append(NEWLINE);

        for (TransactionStep step : tx.getSteps()) {
            log.append("=====================================================").append(NEWLINE);
            log.append(step.getLabel()).append(NEWLINE);
            log.append("=====================================================").append(NEWLINE);
            log.append("Start: ").append(step.getStart()).append(NEWLINE);
            log.append("End: ").append(step.getEnd()).append(NEWLINE);
            log.append("Time Active: ").append(step.getTimeActive()).append("ms").append(NEWLINE);
            log.append("Time Paused: ").append(step.getTimePaused()).append("ms").append(NEWLINE);
            log.append("Bytes Transfered: ").append(step.getBytes()).append(NEWLINE);
            log.append("Total Objects: ").append(step.getObjectCount()).append(NEWLINE);

            if (!step.getNameValuePairs().isEmpty()) {
                log.append("Name/Value Pairs:").append(NEWLINE);
                for (Map.Entry<String, String> entry : step.getNameValuePairs().entrySet()) {
                    log.append("\t").append(entry.getKey()).append(" = ").append(entry.getValue()).append(NEWLINE);
                }
            }

            log.append(NEWLINE);
            for (com.landelix.api.TransactionStepObject apiObj : step.getObjects()) {
                com.landelix.internal.api.TransactionStepObject obj = (com.landelix.internal.api.TransactionStepObject) apiObj;
                // Row fields are bytes, status code, active time and URL, e.g. 512b, 200, 37ms,
                // then the address.
                log.append("\t").append(obj.getBytes()).append("b\t").append(obj.getStatusCode()).append("\t").append(obj.getTimeActive()).append("ms\t").append(obj.getUrl()).append(NEWLINE);
            }
            log.append(NEWLINE);
            log.append(NEWLINE);
        }
        log.append("=====================================================").append(NEWLINE);
        log.append("Full HTTP Headers").append(NEWLINE);
        log.append("=====================================================").append(NEWLINE);
    }

    /**
     * Prepares a value for a single-quoted JavaScript literal. The four backslashes are needed
     * because replaceAll treats a backslash in the replacement specially, so each rule emits one
     * literal backslash: a newline becomes the two characters \ and n, and a quote becomes \'.
     */
    private static String escape(String value) {
        value = value.replaceAll("\r\n", "\\\\r\\\\n");
        value = value.replaceAll("\n", "\\\\n");
        value = value.replaceAll("\r", "\\\\r");
        value = value.replaceAll("'", "\\\\'");
        return value;
    }

    /**
     * Stored under scripts/<accountId>/<externalId>/validation.txt with the same owner ACL and
     * no-cache metadata as the screenshot. Any failure is logged at info level and swallowed, so
     * finish carries on.
     */
    private void uploadValidationLog(TestScript script, String s3BucketName, File validationFile) {
        try {
            S3Bucket b = s3Service.getBucket(s3BucketName);
            AccessControlList acl = new AccessControlList();
            acl.setOwner(b.getOwner());
            acl.grantPermission(new CanonicalGrantee(b.getOwner().getId()), Permission.PERMISSION_FULL_CONTROL);

            S3Object o = new S3Object(b, validationFile);
            o.addMetadata("Cache-control", "no-cache");
            o.addMetadata("Pragma", "no-cache");

            o.setKey("scripts/" + script.getAccountId() + "/" + script.getExternalId() + "/validation.txt");
            o.setAcl(acl);
            s3Service.putObject(b, o);
        } catch (Exception ex) {
            LOG.info("IO problem while uploading validation log to S3", ex);
        }
    }

    /**
     * Uses the same key layout with conversion.txt. A missing file is logged at info level and
     * other failures as warnings; neither is rethrown.
     */
    private void uploadConvertedScript(TestScript script, String s3BucketName, File conversionFile) {
        try {
            S3Bucket b = s3Service.getBucket(s3BucketName);
            AccessControlList acl = new AccessControlList();
            acl.setOwner(b.getOwner());
            acl.grantPermission(new CanonicalGrantee(b.getOwner().getId()), Permission.PERMISSION_FULL_CONTROL);

            S3Object o = new S3Object(b, conversionFile);
            o.addMetadata("Cache-control", "no-cache");
            o.addMetadata("Pragma", "no-cache");

            o.setKey("scripts/" + script.getAccountId() + "/" + script.getExternalId() + "/conversion.txt");
            o.setAcl(acl);
            s3Service.putObject(b, o);
        } catch (FileNotFoundException fnfe) {
            LOG.info("File Not Found Attempting to Upload converted script log to S3: " + conversionFile.toString() + " (" + fnfe.getMessage() + ")");
        } catch (Exception ex) {
            LOG.warn("Exception while uploading converted script log to S3", ex);
        }
    }

    public int getTxCount() {
        return txCount;
    }

    public boolean isSuccess() {
        return success;
    }
}
