/*
 * Gathers the agent's log after a run, compresses it and stores it in the test's S3 bucket, then
 * marks a shared CleanupStatus as done. The constructor hands the object to its own single-thread
 * executor, so the work starts at once on a separate thread. runSafely fetches the bucket and logs
 * a thread dump. It then tries up to three times to gzip the log through a shell script and upload
 * it. An attempt counts as good only when the local and remote MD5 hashes agree. Every exit path
 * ends in finish, which sets the done flag and shuts the executor down.
 */
package com.landelix.agent;

import com.landelix.agent.config.AgentSettings;
import com.landelix.collector.api.CleanupStatus;
import com.landelix.collector.api.MachineRequest;
import com.landelix.core.util.Log;
import com.landelix.core.util.S3Utils;
import com.landelix.core.util.ThreadUtils;
import com.landelix.core.util.UnstoppableRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.acl.CanonicalGrantee;
import org.jets3t.service.acl.Permission;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;

public class CleanupRunner extends UnstoppableRunnable {
    private static final Log LOG=new Log();
    //file locations
    public static final String LOGS_LOC = AgentSettings.AgentDir() + "/browsermob/init.out"; 
    /**
     * Gzipped copy written by dumpLogs and read by uploadLogs, so both depend on this one path.
     */
    public static final String LOGS_DUMP_LOC = AgentSettings.AgentDir() + "/cleanup/agent.log.gz";
    //instance variables
    private String instanceId;
    private MachineRequest request;
    /**
     * Shared with the caller, who learns from it that cleanup has ended; finish writes it while
     * holding its monitor.
     */
    private final CleanupStatus status;
    private ExecutorService executor;

    public CleanupRunner(String instanceId, MachineRequest request, CleanupStatus status) {
        this.instanceId = instanceId;
        this.request = request;
        this.status = status;
        // A single named thread runs this task. Submitting from the constructor means runSafely
        // may begin before the constructor returns, which is why every field is assigned first.
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new Thread(r,"Cleanup Manager Thread");
            }

        });
        executor.submit(this);
    }


    @Override
    public void runSafely() {
        try {
            //Try to get the s3 service and bucket, if unable give up and finish
            S3Service service = S3Utils.getS3Service();
            S3Bucket bucket;
            try {
                // Without the bucket nothing can be uploaded, so the run stops here, still calling
                // finish so the status is marked done.
                bucket = service.getBucket(request.getTestS3Bucket());
            } catch (S3ServiceException e) {
                LOG.severe("Unable to get browsermob bucket to upload to, giving up on cleanup", e);
                finish();
                return;   
            }
            try {
                LOG.info(ThreadUtils.dumpAllThreads());
            }
            catch(Exception e){
                //log and move on
                LOG.warn("Failed to get thread dump", e);
            }
            // Up to three attempts. The loop ends early only when uploadLogs returns true. A hash
            // mismatch, or a checked exception from dumping or uploading, moves on to the next
            // try; after the third try control falls through to finish. Each try rewrites the gzip
            // file before uploading it.
            for(int i=1; i<=3; i++) {
                try {
                    //Dump Logs
                    dumpLogs();
                    LOG.info("Logs dumped to gzip file (try %d)", i);
                    
                    //Upload Logs
                    if(uploadLogs(service, bucket, instanceId, request.getCollectorId())) {
                        LOG.info("Logs uploaded to S3 (try %d)", i);
                        break;
                    }       
                } catch (IOException e) {
                    LOG.warn("Unable to dump and/or upload logs, continuing on (try %d)", e, i);
                } catch (InterruptedException e) {
                    LOG.warn("Could not dump logs, continuing on (try %d)", e, i);
                } catch (NoSuchAlgorithmException e) {
                    LOG.warn("Could not upload logs, continuing on (try %d)", e, i);
                } catch (S3ServiceException e) {
                    LOG.warn("Could not upload logs, continuing on (try %d)", e, i);
                }
            }
        }
        catch(Exception e){
            // Any other exception, such as an unchecked one from the S3 calls, ends all remaining
            // tries but still reaches finish below.
            LOG.severe("Encountered unexpected error while cleaning up", e);
        }
        //We must not put any stuff below to make sure we finish cleanup
        finish();
    }
    
    private void finish(){
        // The flag is set while holding status's monitor. shutdown lets this running task complete
        // and then lets the executor's thread end, since no further work is accepted.
        synchronized(status) { status.setDone(true); }
        executor.shutdown();
    }

    private void dumpLogs() throws IOException, InterruptedException {
        FileOutputStream fos=null;
        try {
            StringBuilder sb=new StringBuilder();
            // The script creates /mnt/cleanup, then streams LOGS_LOC through gzip into
            // LOGS_DUMP_LOC. The pipe and the redirection are why it runs through a shell rather
            // than as a direct command.
            sb.append("mkdir -p /mnt/cleanup\n");
            sb.append("cat ").append(LOGS_LOC);
            sb.append(" | /bin/gzip"); 
            sb.append(" > ").append(LOGS_DUMP_LOC).append("\n");
            fos  = new FileOutputStream("/tmp/agent_log_dump.sh");
            fos.write(sb.toString().getBytes());
            // Closed before the shell reads the script so its content is on disk. The finally
            // closes it again; a second close of a FileOutputStream has no effect.
            fos.close();

            ProcessBuilder pb = new ProcessBuilder("/bin/sh","/tmp/agent_log_dump.sh");
            Process proc  = pb.start();
            // Blocks until the shell exits; the exit value is not examined.
            proc.waitFor();
        }
        finally {
            if(fos!=null)
                fos.close();
        }
    }

    private boolean uploadLogs(S3Service service, 
                               S3Bucket bucket, 
                               String instanceId, 
                               String collectorId) 
        throws NoSuchAlgorithmException, IOException, S3ServiceException {
        //Attempt the upload
        String key = "tests/" + collectorId + "/" + instanceId + "/agent.log.gz";
        // The key has the form tests/<collectorId>/<instanceId>/agent.log.gz; for example,
        // collector c1 and instance i-9 give tests/c1/i-9/agent.log.gz. The object's data comes
        // from the gzip file on disk.
        S3Object obj = new S3Object(bucket, new File(LOGS_DUMP_LOC));
        obj.setKey(key);
        AccessControlList acl = new AccessControlList();
        acl.setOwner(bucket.getOwner());
        // The ACL grants full control to the bucket owner alone.
        acl.grantPermission(new CanonicalGrantee(bucket.getOwner().getId()), Permission.PERMISSION_FULL_CONTROL);
        obj.setAcl(acl);
        // Hash the local S3 object
        String localHash = obj.getMd5HashAsHex();
        LOG.fine("Got local S3 object hash of %s", localHash);

        //Upload
        service.putObject(bucket, obj);
        // Hash the remote object
        String remoteHash = service.getObjectDetails(bucket, key).getMd5HashAsHex();
        LOG.fine("Got remote S3 object hash of %s", remoteHash);

        return localHash.equals(remoteHash);
    }
}
