/*
 * Collects finished load-test transactions on the agent and sends them to the collector service on
 * a background schedule. startTx and recordTx track how many users are active and fold each
 * transaction into time slices. For persisted transactions, recordTx also appends tab-separated
 * rows to four bulk files and buffers failures by hash. Every ten seconds after start, run reports
 * the pending slices, moves the writers to a new bulk id under fileLock, uploads the finished
 * files as a multipart POST and reports the buffered failures, firing onUniqueTransactionError for
 * each hash the collector flags as new. setRequest and setCollectorService must be called before
 * start or run, and stop makes one last report.
 */
package com.landelix.agent;

import com.landelix.agent.api.GlobalTestContext;
import com.landelix.agent.api.LogBuffer;
import com.landelix.agent.api.MonitoringUnitCounter;
import com.landelix.agent.config.AgentSettings;
import com.landelix.agent.guice.CollectorServiceUrl;
import com.landelix.agent.guice.IPAddress;
import com.landelix.agent.guice.InstanceId;
import com.landelix.agent.guice.Users;
import com.landelix.api.TransactionStepObject;
import com.landelix.collector.api.CollectorService;
import com.landelix.collector.api.MachineRequest;
import com.landelix.core.event.EventSink;
import com.landelix.core.util.Log;
import com.landelix.core.util.NetworkUtils;
import com.landelix.core.util.S3Utils;
import com.landelix.core.util.TextUtils;
import com.landelix.internal.api.LoadTestFailure;
import com.landelix.internal.api.Slice;
import com.landelix.internal.api.SliceSet;
import com.landelix.internal.api.Transaction;
import com.landelix.internal.api.TransactionStep;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.lang.StringUtils;
import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.model.S3Bucket;

@Singleton
public class LoadTestTransactionReporter implements Runnable, TransactionReporter {
    private static final Log LOG = new Log();
    private String instanceId;
    private int maxUsers;
    private String ip;
    private String collectorServiceUrl;
    private CollectorService collectorService;
    /**
     * Count of transactions begun with startTx and not yet passed to recordTx; it is sent with
     * each slice report and stamped on each slice.
     */
    private AtomicInteger activeUsers = new AtomicInteger(0);
    /**
     * Slices waiting for the next report, guarded by this object's monitor and shared by recordTx
     * and getReportingSlice.
     */
    private SliceSet sliceSet = new SliceSet();
    private ScheduledExecutorService scheduler;
    private GlobalTestContext gtc;
    private MachineRequest request;
    private S3Service service;
    private S3Bucket bucket;
    /**
     * Formats every timestamp written to the bulk files in UTC; it is used only inside write while
     * fileLock is held, which matters because SimpleDateFormat is not thread-safe.
     */
    private final SimpleDateFormat sdf;
    /**
     * Number of the bulk whose files the writers currently target; it starts at 1, and run
     * increments it under fileLock just before the next set of files is opened.
     */
    private final AtomicInteger bulkId = new AtomicInteger(1);
    /**
     * Transactions and objects written into the current bulk; run reads and zeroes them in the
     * same locked step that swaps the writers, so the counts sent with an upload match its files.
     */
    private final AtomicLong txCount = new AtomicLong(0);
    private final AtomicLong objCount = new AtomicLong(0);
    /**
     * Held while rows are written and while run swaps writers and counters, so no transaction is
     * split between two bulks.
     */
    private final ReentrantLock fileLock = new ReentrantLock();
    private File bulkDir;

    /**
     * Open writers for the current bulk's object, step, transaction and name-value files, named
     * after the bulk id with the suffixes -obj, -step, -tx and -nv inside bulkDir.
     */
    private Writer bulkObj;
    private Writer bulkStep;
    private Writer bulkTx;
    private Writer bulkNv;

    /**
     * Row ids for the name-value, step and object rows; they are never reset, so ids keep rising
     * across bulks for the life of this reporter.
     */
    private final AtomicLong nvId = new AtomicLong(1);
    private final AtomicLong txId = new AtomicLong(1);
    private final AtomicLong stepId = new AtomicLong(1);
    private final AtomicLong objId = new AtomicLong(1);

    /**
     * Failures from persisted transactions, keyed by their hash and held once each with a repeat
     * counter; guarded by synchronizing on the map itself and emptied by run after each copy.
     */
    private final Map<String, LoadTestFailure> failureHashBuffer = new HashMap<String, LoadTestFailure>();

    /**
     * Fired from run with this reporter as source and a LoadTestFailure as argument for each hash
     * the collector reports as new, which are the types
     * ScreenshotCaptureHandler.OnUniqueTransactionError casts to.
     */
    public EventSink onUniqueTransactionError = new EventSink();

    @Inject
    public LoadTestTransactionReporter(
            @InstanceId String instanceId,
            @Users int users,
            @IPAddress String ip,
            @CollectorServiceUrl String collectorServiceUrl)
            throws IOException {
        this.instanceId = instanceId;
        this.maxUsers = users;
        this.ip = ip;
        this.collectorServiceUrl = collectorServiceUrl;
        this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // this is not internationalized
        this.sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Bulk files live in a per-instance directory under the agent directory; makeWriters then
        // opens the files for bulk 1, so recordTx can write before the first run.
        this.bulkDir = new File(AgentSettings.AgentDir() + "/browsermob/agent/bulk/" + instanceId);
        this.bulkDir.mkdirs();
        makeWriters();
    }

    @Override
    public void run() {
        //does all this stuff in a try-catch to protect the background thread
        //wrap the stuff in locks as needed - let other threads append slices to the
        //collection while we are off doing this stuff...

        try {
            // Taking the slices first empties sliceSet under this object's lock, so transactions
            // recorded from this point on land in the next report.
            List<Slice> slices = getReportingSlice();
            long throughput = NetworkUtils.getTotalThroughput();
            collectorService.reportSlices(instanceId, slices, activeUsers.get(), throughput);

            int totalTxs = 0;
            for (Slice slice : slices) {
                totalTxs += slice.getTotalTxsRan();
            }

            LOG.info("Reported %d slices representing %d transactions", slices.size(), totalTxs);

            int bulkId;
            long txCount, objCount;

            try {
                fileLock.lock();
                // getAndIncrement keeps the id of the bulk just finished for the upload, while
                // makeWriters reads the incremented id, closes the finished files and opens empty
                // ones; e.g. with bulkId 4, files 4-* are uploaded and new rows go to 5-*.
                bulkId = this.bulkId.getAndIncrement();
                // Counters are zeroed together with the swap, so rows written after this point
                // count toward the next bulk only.
                txCount = this.txCount.getAndSet(0);
                objCount = this.objCount.getAndSet(0);
                makeWriters();
            } catch (IOException e) {
                LOG.severe("Could not update writers to new targets, data will be corrupt, but will try again on next pass", e);
                // Returning here skips both the upload and the failure report for this pass.
                return;
            } finally {
                fileLock.unlock();
            }

            // Runs outside fileLock so recording threads can keep writing to the new files during
            // the upload.
            reportBulk(bulkId, txCount, objCount);

            if (!failureHashBuffer.isEmpty()) {
                HashMap<String, LoadTestFailure> copiedHash = null;
                // Copying and clearing under the map's lock means failures recorded during the
                // network call below go into the next pass instead of this copy.
                synchronized (failureHashBuffer) {
                    copiedHash = new HashMap<String, LoadTestFailure>(failureHashBuffer);
                    failureHashBuffer.clear();
                }
                // The collector answers with the hashes it has not seen before; only those fire
                // the unique-error event.
                Set<String> newInterestingHashes = collectorService.reportFailures(copiedHash);
                for (String hash : newInterestingHashes) {
                    LOG.info("gathering extra failure data for new error: " + hash);
                    // Each dispatch is caught on its own so one failing handler does not stop
                    // events for the remaining hashes.
                    try {
                        onUniqueTransactionError.dispatch(this, copiedHash.get(hash));
                    } catch (Exception ex) {
                        LOG.warn("error dispatching events", ex);
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable keeps the scheduled task alive, since a ScheduledExecutorService
            // cancels later runs of a fixed-rate task once it throws.
            LOG.severe("error while reporting transactions to centcom - data may or may not have made it!", t);
        }
    }

    /**
     * Reports the bulk contents, which have been written to disk in a temp file, and then deletes the files.
     *
     * @param bulkId   Current value of the bulk id, to associate with the data on Centcom
     * @param txCount  The number of transactions associated with this bulk
     * @param objCount Number of objects
     */
    private void reportBulk(int bulkId, long txCount, long objCount) throws IOException {
        // These names match the ones makeWriters used for this bulk id, so they are the files just
        // closed in run.
        File bulkObjFile = new File(bulkDir, bulkId + "-obj");
        File bulkStepFile = new File(bulkDir, bulkId + "-step");
        File bulkTxFile = new File(bulkDir, bulkId + "-tx");
        File bulkNvFile = new File(bulkDir, bulkId + "-nv");
        // An empty bulk is not uploaded, but its empty files are still deleted below.
        if (txCount > 0) {
            HttpClient client = new HttpClient();
            // Only connection setup is limited, to 5000 milliseconds.
            client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
            PostMethod filePost = new PostMethod(collectorServiceUrl + "bulk");
            LOG.info("Url: %s", collectorServiceUrl + "bulk");
            // The instance id and both counts go as plain form fields next to the four files.
            Part[] parts = {
                    new StringPart("instanceId", instanceId),
                    new StringPart("txCount", String.valueOf(txCount)),
                    new StringPart("objCount", String.valueOf(objCount)),
                    new FilePart("bulkObjFile", bulkObjFile),
                    new FilePart("bulkStepFile", bulkStepFile),
                    new FilePart("bulkTxFile", bulkTxFile),
                    new FilePart("bulkNvFile", bulkNvFile)
            };

            filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
            // A transport failure throws IOException out to run's catch, which skips the deletes
            // below and leaves the files on disk.
            int status = client.executeMethod(filePost);
            if (status == 200) {
                LOG.info("Upload complete");
            } else {
                LOG.warn("Upload failed, response: " + status);
            }
        }

        // Deletion does not depend on the status code returned above.
        bulkObjFile.delete();
        bulkStepFile.delete();
        bulkTxFile.delete();
        bulkNvFile.delete();
        LOG.info("Collected %d transactions", txCount);
    }

    /**
     * Needs setRequest first, because the bucket name comes from the request; a bucket lookup
     * failure is only logged and scheduling still goes ahead.
     */
    public void start() {
        service = S3Utils.getS3Service();
        try {
            bucket = service.getBucket(request.getTestS3Bucket());
        } catch (S3ServiceException e) {
            LOG.severe("Unable to get browsermob bucket to upload screenshots to, we've got a serious problem", e);
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first report comes ten seconds after start and then every ten seconds; with a single
        // thread, runs never overlap.
        scheduler.scheduleAtFixedRate(this, 10, 10, TimeUnit.SECONDS);
    }

    public void stop() {
        LOG.info("LoadTestTransactionReporter stopped");
        if (null != scheduler) {
            // shutdown stops future scheduled runs but does not wait for one already in progress.
            scheduler.shutdown();
        }
        // The final report runs on the caller's thread to send whatever was recorded since the
        // last scheduled pass.
        run();
        LOG.info("LoadTestTransactionReporter completed final report");
    }

    @Override
    public void init(GlobalTestContext gtc) {
        this.gtc = gtc;
    }

    @Override
    public void startTx() {
        // Each startTx should be balanced by one recordTx, which decrements the counter; the
        // warning only logs and does not block the transaction.
        int activeCount = activeUsers.incrementAndGet();
        if (activeCount > maxUsers) {
            LOG.warn("Detected %d active users, which is more than the max of %d that we were expecting. This is most likely a bug!", activeCount, maxUsers);
        }
    }

    @Override
    public synchronized void recordTx(Transaction tx, LogBuffer logBuffer, MonitoringUnitCounter monitoringUnitCounter, boolean screenshotAllowed, int userNum, int display, boolean persist) {
        LOG.info("recordTx() called with screenshotAllowed=%b userNum=%d display=%d persist=%b", screenshotAllowed, userNum, display, persist);

        // getAndDecrement returns the count before this transaction leaves, so the slice counts it
        // as active: with 3 active the slice gets 3 and the counter drops to 2. The decrement
        // comes before the early returns so timed-out and stopped transactions still release their
        // slot.
        int activeUsers = this.activeUsers.getAndDecrement();
        if (tx.commandTimeout()) {
            LOG.severe("Detected a command timeout, going to ignore the transaction result");
            return;
        }

        if (tx.isStopped()) {
            LOG.info("Detected a stopped transaction, not reporting it");
            return;
        }

        // Each transaction becomes a one-transaction slice keyed by its end time and is added to
        // the set for the next report.
        Slice slice = new Slice(tx.getEnd());
        slice.setActiveUsers(activeUsers);
        slice.merge(tx);
        sliceSet.add(slice);
        // Only persisted transactions produce failures and bulk rows; the others still count in
        // slices.
        if (persist) {
            if (!tx.isSuccess()) {
                // Truncate the error message
                tx.setErrorMessage(TextUtils.shorten(tx.getErrorMessage(), 255));
                // The message is cut to 255 characters before the failure is built, so the failure
                // and the row written later both carry the shortened text.
                LoadTestFailure failure = new LoadTestFailure(tx.getScriptId(), tx.getErrorMessage(), tx.getContextId(), tx.getErrorLineNumber());
                String md5Hex = failure.getHash();
                LOG.info(md5Hex);
                synchronized (failureHashBuffer) {
                    // The first failure with a given hash is stored, keeping its context id, and
                    // repeats only bump its counter; that stored context id is the one the
                    // screenshot upload later looks up.
                    if (!(failureHashBuffer.containsKey(md5Hex))) {
                        failureHashBuffer.put(md5Hex, failure);
                    } else {
                        failureHashBuffer.get(md5Hex).increment();
                    }
                }
            }
            int objectCount = 0;
            for (TransactionStep step : tx.getSteps()) {
                for (TransactionStepObject apiObj : step.getObjects()) {
                    com.landelix.internal.api.TransactionStepObject object = (com.landelix.internal.api.TransactionStepObject) apiObj;
                    object.getDomain();
                    object.getPartialUrlMd5();
                }
                // The object count is summed from each step's own count and stored on the
                // transaction before write records it.
                objectCount += step.getObjectCount();
            }
            tx.setObjectCount(objectCount);
            tx.setSourceIPAddress(ip);

            write(tx);
        }
    }

    /**
     * Returns a snapshot of the pending slices and empties the set, or an empty list when nothing
     * was recorded; because it is synchronized like recordTx, no slice can be added between the
     * copy and the clear.
     */
    public synchronized List<Slice> getReportingSlice() {
        List<Slice> slices = new ArrayList<Slice>();
        slices.addAll(sliceSet.values());
        sliceSet.clear();
        return slices;
    }

    public MachineRequest getRequest() {
        return request;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setUsers(int users) {
        this.maxUsers = users;
    }

    public void setCollectorService(CollectorService collectorService) {
        this.collectorService = collectorService;
    }

    public void setRequest(MachineRequest request) {
        this.request = request;
    }

    /**
     * Closing the old writers flushes their rows to disk before run uploads them. New files are
     * named from the current bulkId, and FileWriter truncates any file already at that path.
     */
    private void makeWriters() throws IOException {
        if (bulkObj != null) {
            bulkObj.close();
        }

        if (bulkStep != null) {
            bulkStep.close();
        }

        if (bulkTx != null) {
            bulkTx.close();
        }

        if (bulkNv != null) {
            bulkNv.close();
        }

        File bulkObjFile = new File(bulkDir, bulkId.get() + "-obj");
        File bulkStepFile = new File(bulkDir, bulkId.get() + "-step");
        File bulkTxFile = new File(bulkDir, bulkId.get() + "-tx");
        File bulkNvFile = new File(bulkDir, bulkId.get() + "-nv");

        bulkObj = new FileWriter(bulkObjFile);
        bulkStep = new FileWriter(bulkStepFile);
        bulkTx = new FileWriter(bulkTxFile);
        bulkNv = new FileWriter(bulkNvFile);
    }

    /**
     * Appends one transaction to the current bulk as tab-separated rows: one tx row, one nv row
     * per transaction-level or step-level pair, one step row per step and one object row per step
     * object, all linked by the context id.
     */
    private void write(Transaction tx) {
        try {
            fileLock.lock();
            // The counters rise before any row is written, so a transaction whose write fails is
            // still counted in the upload.
            txCount.incrementAndGet();
            objCount.getAndAdd(tx.getObjectCount());
            try {
                String txId = tx.getContextId();

                // Columns are positional, so reordering or inserting one here shifts every later
                // field in the row.
                bulkTx.write(tx.getBytes() + "\t" +
                        sdf.format(tx.getEnd()) + "\t" +
                        tx.getErrorLineNumber() + "\t" +
                        escape(tx.getErrorMessage(), 255) + "\t" +
                        escape(tx.getErrorScreenshotId(), 255) + "\t" +
                        escape(instanceId, 37) + "\t" +
                        tx.getObjectCount() + "\t" +
                        escape(tx.getScriptId(), 37) + "\t" +
                        escape(tx.getScriptName(), 37) + "\t" +
                        escape(tx.getSourceIPAddress(), 255) + "\t" +
                        sdf.format(tx.getStart()) + "\t" +
                        tx.getStepCount() + "\t" +
                        (tx.isSuccess() ? 1 : 0) + "\t" +
                        tx.getTimeActive() + "\t" +
                        tx.getTimePaused() + "\t" +
                        txId + "\t" +
                        tx.getUserNum() + "\n");

                for (Map.Entry<String, String> entry : tx.getNameValuePairs().entrySet()) {
                    // Transaction-level pairs have no step, so their step column holds the same
                    // null marker that escape returns for null strings.
                    long nvId = this.nvId.getAndIncrement();
                    bulkNv.write(nvId + "\t" +
                            txId + "\t" +
                            "\\N" + "\t" + // necessary null value for steps
                            escape(entry.getKey(), 100) + "\t" +
                            escape(entry.getValue(), 100) + "\n");
                }

                for (TransactionStep step : tx.getSteps()) {
                    // The step id is taken once per step and reused in that step's name-value and
                    // object rows to link them.
                    long stepId = this.stepId.getAndIncrement();
                    bulkStep.write(step.getBytes() + "\t" +
                            sdf.format(step.getEnd()) + "\t" +
                            step.getObjectCount() + "\t" +
                            sdf.format(step.getStart()) + "\t" +
                            step.getStep() + "\t" +
                            escape(step.getLabel(), 64) + "\t" +
                            step.getTimeActive() + "\t" +
                            step.getTimePaused() + "\t" +
                            txId + "\t" +
                            stepId + "\n");

                    for (Map.Entry<String, String> entry : step.getNameValuePairs().entrySet()) {
                        long nvId = this.nvId.getAndIncrement();
                        bulkNv.write(nvId + "\t" +
                                txId + "\t" +
                                stepId + "\t" +
                                escape(entry.getKey(), 100) + "\t" +
                                escape(entry.getValue(), 100) + "\n");
                    }

                    for (TransactionStepObject apiObj : step.getObjects()) {
                        com.landelix.internal.api.TransactionStepObject obj = (com.landelix.internal.api.TransactionStepObject) apiObj;

                        // The object id comes from objId at write time, so ids stay distinct
                        // across all bulks.
                        bulkObj.write(obj.getBytes() + "\t" +
                                escape(obj.getDomain(), 255) + "\t" +
                                sdf.format(obj.getEnd()) + "\t" +
                                escape(obj.getErrorMessage(), 255) + "\t" +
                                escape(obj.getHost(), 255) + "\t" +
                                escape(obj.getMethod(), 16) + "\t" +
                                objId.getAndIncrement() + "\t" +
                                obj.getObjectNum() + "\t" +
                                escape(obj.getPath(), 4096) + "\t" +
                                escape(obj.getPartialUrlMd5(), 32) + "\t" +
                                escape(obj.getProtocol(), 16) + "\t" +
                                escape(obj.getResolvedIpAddress(), 255) + "\t" +
                                sdf.format(obj.getStart()) + "\t" +
                                obj.getStatusCode() + "\t" +
                                stepId + "\t" +
                                obj.getTimeActive() + "\t" +
                                obj.getBlockedTime() + "\t" +
                                obj.getDnsLookupTime() + "\t" +
                                obj.getConnectTime() + "\t" +
                                obj.getSslHandshakeTime() + "\t" +
                                obj.getSendTime() + "\t" +
                                obj.getTimeToFirstByte() + "\t" +
                                obj.getReceiveTime() + "\t" +
                                txId + "\t" +
                                escape(obj.getUrl(), 4096) + "\n");
                    }
                }
            } catch (Exception e) {
                // Errors are logged and swallowed, so a transaction may leave partial rows in the
                // files; the finally still releases fileLock.
                LOG.warn("Problem saving transaction to disk", e);
            }
        } finally {
            fileLock.unlock();
        }
    }


    /**
     * Fits a value into one bulk column: null becomes the null marker, longer text is cut to len
     * characters, and tabs and newlines become spaces; e.g. a, b, tab, c, d with len 3 becomes a,
     * b, space.
     */
    private String escape(String s, int len) {
        if (s == null) {
            return "\\N";
        } else if (s.length() > len) {
            // Cutting before replacing keeps the result at most len characters, because each
            // replacement swaps one character for one.
            s = s.substring(0, len);
        }

        // replace tabs and new lines, which delimit the bulk columns and rows
        s = StringUtils.replaceChars(s, "\t\n", "  ");
        return s;
    }

}
