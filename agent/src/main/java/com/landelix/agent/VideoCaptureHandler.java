/*
 * Records the X display with ffmpeg during each FULL-mode transaction, and keeps the video only
 * when that transaction fails. The begin handler starts one ffmpeg process per context id and
 * stores it in the shared RECORDINGS map. The end handler removes that process and stops it, then
 * deletes the log and, on success, the video. The error handler later finds the kept file by the
 * same context id and uploads it. The handlers meet only through the map key and the path from
 * videoFile, so a begin must come before its end for a recording to be stopped.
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
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Event handlers that record the user's X display with ffmpeg while a FULL transaction runs, keep
 * the video of a failed transaction as "<contextId>.mp4" in java.io.tmpdir, and upload it when the
 * collector reports a new failure of an RBU test.
 */
public class VideoCaptureHandler {
    private static final Log LOG = new Log();

    /**
     * The recordings in progress, by context id.
     */
    private static final Map<String, Process> RECORDINGS = new ConcurrentHashMap<String, Process>();

    static {
        LOG.info("video capture enabled");
    }

    /**
     * The path depends only on the context id, so separate handler calls find the same file;
     * context "abc" gives "<tmpdir>/abc.mp4".
     */
    static File videoFile(String contextId) {
        return new File(System.getProperty("java.io.tmpdir"), contextId + ".mp4");
    }

    public static class OnBeginTransaction implements EventHandler {
        public void handle(Object eventSource, Object eventArgs) throws Exception {
            BrowserMobControl control = (BrowserMobControl) eventSource;
            Transaction tx = (Transaction) eventArgs;
            // the event fires again for a transaction already open, which is already recorded
            if (!control.isFullMode() || RECORDINGS.containsKey(tx.getContextId())) {
                return;
            }
            File video = videoFile(tx.getContextId());
            // Grabs display ":" + the display number (display 99 gives input ":99") at 5 frames
            // per second; -y lets ffmpeg overwrite a file left from an earlier run with the same
            // context id.
            ProcessBuilder pb = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "x11grab",
                    "-framerate", "5", "-i", ":" + control.getDisplay(), "-pix_fmt", "yuv420p", video.getAbsolutePath());
            // stderr is merged into stdout and both go to a per-context log file, so ffmpeg's
            // output never fills an unread pipe; the end handler deletes that log.
            pb.redirectErrorStream(true);
            pb.redirectOutput(new File(System.getProperty("java.io.tmpdir"), tx.getContextId() + ".video.log"));
            try {
                // The map entry is made only once the process has started, so after a start
                // failure the end handler finds nothing and returns.
                RECORDINGS.put(tx.getContextId(), pb.start());
            } catch (IOException e) {
                LOG.severe("Problem starting the video capture", e);
            }
        }
    }

    public static class OnEndTransaction implements EventHandler {
        public void handle(Object eventSource, Object eventArgs) throws Exception {
            Transaction tx = (Transaction) eventArgs;
            // remove rather than get, so a repeated end event for the same context finds no
            // process and returns early.
            Process recording = RECORDINGS.remove(tx.getContextId());
            if (recording == null) {
                return;
            }
            // "q" asks ffmpeg to finish the file
            try {
                recording.getOutputStream().write('q');
                recording.getOutputStream().close();
            } catch (IOException e) {
                // Writing to an ffmpeg that has already exited fails here; that is only logged,
                // and the wait below still runs.
                LOG.fine("ffmpeg ended early", e);
            }
            // Gives ffmpeg up to 10 seconds to finish and exit before the process is killed.
            if (!recording.waitFor(10, TimeUnit.SECONDS)) {
                recording.destroy();
            }
            new File(System.getProperty("java.io.tmpdir"), tx.getContextId() + ".video.log").delete();
            // The log is deleted in either case, but the video stays only for a failed
            // transaction, so the error handler can find it.
            if (tx.isSuccess()) {
                videoFile(tx.getContextId()).delete();
            }
        }
    }

    public static class OnUniqueTransactionError implements EventHandler {
        public void handle(Object eventSource, Object eventArgs) throws Exception {
            LoadTestTransactionReporter reporter = (LoadTestTransactionReporter) eventSource;
            MachineRequest request = reporter.getRequest();
            // Only RBU test types upload video; for any other type the kept file is left in place.
            if (!request.getLoadTest().getType().isRbu()) {
                return;
            }
            LoadTestFailure failure = (LoadTestFailure) eventArgs;
            String contextId = failure.getContextId();
            File video = videoFile(contextId);
            // The file is absent when no recording ran (not FULL mode, or ffmpeg failed to start)
            // or when the end handler deleted it after a success.
            if (!video.exists()) {
                LOG.warn("error, we were asked to upload a video that was never captured: " + video.getAbsolutePath());
                return;
            }
            // The object key follows "tests/<collectorId>/artifacts/<contextId>/video.mp4" in the
            // request's test bucket.
            S3Utils.upload(video, "tests/" + request.getCollectorId() + "/artifacts/" + contextId + "/video.mp4",
                    request.getTestS3Bucket(), true, "video/mp4");
        }
    }
}
