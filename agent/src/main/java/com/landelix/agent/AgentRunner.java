/*
 * Drives one machine's share of browser users for a load test. register() must run first: it
 * creates the scheduler, downloads the scripts from S3 and builds a shared GlobalTestContext plus
 * one JavaScriptExecutor per user, each with its capture handlers. start() runs run() every second
 * on one thread, and each tick starts the first activeUsers executors and stops the rest. stop()
 * sets a flag, so the next tick tears everything down, calls the StoppedCallback and shuts the
 * scheduler down. activeUsersAtTime() computes how many users a machine of a given priority should
 * run at a given moment of the test.
 */
package com.landelix.agent;

import com.landelix.agent.api.BrowserMobControl;
import com.landelix.agent.api.GlobalTestContext;
import com.landelix.agent.api.LogBuffer;
import com.landelix.agent.browsers.BrowserLocationFactory;
import com.landelix.agent.selenium.JavaScriptExecutor;
import com.landelix.agent.selenium.LoadTestScriptSelector;
import com.landelix.agent.selenium.ScriptSelector;
import com.landelix.collector.api.MachineRequest;
import com.landelix.core.util.Log;
import com.landelix.core.util.S3Utils;
import com.landelix.internal.api.LoadTest;
import com.landelix.internal.api.LoadTestPart;
import com.landelix.internal.api.LoadTestPartType;
import com.landelix.internal.api.LoadTestScript;
import com.landelix.internal.api.TestScript;
import com.landelix.internal.api.TestScriptType;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;

public class AgentRunner implements Runnable {

    private static final Log LOG = new Log();

    /**
     * Only read and written inside the synchronized start() and stop().
     */
    private boolean started = false;

    /**
     * Volatile because stop() sets it on a caller's thread, and the scheduler thread reads it on
     * each tick.
     */
    private volatile boolean stopped = false;
    private List<JavaScriptExecutor> scriptExecutors;
    private int usersPerMachine;
    /**
     * Written by setActiveUsers() on the servlet's thread and read on each scheduler tick, so a
     * change takes effect within about one second.
     */
    private volatile int activeUsers;
    private StoppedCallback callback;

    private ScheduledExecutorService runnerScheduler;

    private LoadTestScriptDownloader downloader;

    private GlobalTestContext globalTestContext;

    private HeadersCaptureHandler hh;

    /**
     * Invoked once, on the scheduler thread, after teardown, from a finally block, so it runs even
     * if teardown threw.
     */
    public interface StoppedCallback {

        void afterStopped();

    }

    @Inject
    public AgentRunner() {
    }

    public void register(final MachineRequest request, final int usersPerMachine, final LoadTestTransactionReporter reporter) {
        this.usersPerMachine = usersPerMachine;
        scriptExecutors = new ArrayList<JavaScriptExecutor>(usersPerMachine);
        LOG.info("Starting AgentRunner with %d script executors", usersPerMachine);

        // A single named thread runs every tick, so executors are only started and stopped from
        // that one thread.
        runnerScheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "AgentRunner Thread");
            }
        });

        final List<LoadTestScript> loadTestScripts = request.getLoadTest().getScripts();
        List<TestScript> testScripts = new ArrayList<TestScript>();
        for (LoadTestScript loadTestScript : loadTestScripts)
            testScripts.add(loadTestScript.getTestScript());

        S3Service s3Service = S3Utils.getS3Service();
        try {
            // The override keys scripts under the collector id: collector 7 and script external id
            // "abc" give "tests/7/scripts/abc.txt".
            downloader = new LoadTestScriptDownloader(testScripts, request.getTestS3Bucket(), request.getScriptS3Bucket(), s3Service) {
                @Override
                protected String getScriptKey(TestScript script) {
                    return "tests/" + request.getCollectorId() + "/scripts/" + script.getExternalId() + ".txt";
                }
            };
        } catch (S3ServiceException e) {
            // Missing bucket access aborts register(); the exception comes back to
            // AgentServiceImpl.register() and on to Agent.start().
            throw LOG.severeAndRethrow("Could not get bucket %s as determined by the collector",
                    e, request.getScriptS3Bucket());
        }

        if (!downloader.download()) {
            // TODO: Handle error
        }

        ScriptSelector scriptSelector = new LoadTestScriptSelector(loadTestScripts);
        globalTestContext = new GlobalTestContext(reporter);
        // Screenshot budget scales with the machine's users: 4 users allow 200.
        globalTestContext.setMaxScreenshots(50 * usersPerMachine);
        globalTestContext.setChillout(true);
        globalTestContext.setCleanupSslAfterEachTest(false);
        globalTestContext.setLocation(request.getLoadTest().getRegion().getLocation());

        // User numbers continue from the request's base count (base 20 with 3 users gives 20, 21,
        // 22), while display numbers restart at 1 on every machine.
        for (int i = 0; i < usersPerMachine; i++) {
            int userNum = request.getBaseUserCount() + i;
            int display = 1 + i;

            String launchString = "*bm-firefox $display$|" + BrowserLocationFactory.getBrowserLocation("FF3");

            JavaScriptExecutor scriptExecutor = new JavaScriptExecutor(globalTestContext, scriptSelector, userNum, downloader,
                request.getLoadTest().getType() == TestScriptType.JS_FULL, launchString, display) {

                @Override
                protected void setBrowserMobControl(BrowserMobControl browserMobControl) {
                    super.setBrowserMobControl(browserMobControl);
                    browserMobControl.setLogBuffer(new LogBuffer(true, false, false));
                }
            };

            // Each executor gets its own handler instances, added in this order.
            scriptExecutor.onBeginTransaction.add(new HeadersCaptureHandler.OnBeginTransaction());
            scriptExecutor.onBeginTransaction.add(new VideoCaptureHandler.OnBeginTransaction());
            scriptExecutor.onEndTransaction.add(new HeadersCaptureHandler.OnEndTransaction());
            scriptExecutor.onEndTransaction.add(new BodyCaptureHandler.OnEndTransaction());
            scriptExecutor.onEndTransaction.add(new ScreenshotCaptureHandler.OnEndTransaction());
            scriptExecutor.onEndTransaction.add(new VideoCaptureHandler.OnEndTransaction());
            scriptExecutors.add(scriptExecutor);
        }
        // These handlers go on the reporter once, after the loop, rather than once per executor.
        reporter.onUniqueTransactionError.add(new ScreenshotCaptureHandler.OnUniqueTransactionError());
        reporter.onUniqueTransactionError.add(new HeadersCaptureHandler.OnUniqueTransactionError());
        reporter.onUniqueTransactionError.add(new BodyCaptureHandler.OnUniqueTransactionError());
        reporter.onUniqueTransactionError.add(new VideoCaptureHandler.OnUniqueTransactionError());
    }

    public void run() {
        try {
            // Teardown branch: it runs on the first tick after stop(), and after scheduler
            // shutdown no further ticks follow.
            if (stopped) {
                try {
                    downloader.cleanup();
                    for (JavaScriptExecutor scriptExecutor : scriptExecutors) {
                        try {
                            // A failing executor is logged and skipped, so the others are still
                            // stopped.
                            scriptExecutor.stop(true);
                        } catch (Exception e) {
                            LOG.warn("Had trouble stopping a script executor, moving on", e);
                        }
                    }
                    LOG.info("All script executors destroyed");
                    globalTestContext.clear();
                } catch (Exception e) {
                    LOG.severe("Unable to shutdown properly", e);
                } finally {
                    callback.afterStopped();
                    // Shutting down from inside the periodic task cancels its future runs, which
                    // is why this branch executes only once.
                    runnerScheduler.shutdown();
                    LOG.info("RunnerScheduler shut down - this will be the last time this is called");
                }
                return;
            }

            LOG.fine("AgentRunner is managing %d active users", activeUsers);

            // With 5 users per machine and activeUsers 3, indexes 0 to 2 are kept running and 3
            // and 4 are stopped; an activeUsers above usersPerMachine simply runs them all.
            for (int i = 0; i < usersPerMachine; i++) {
                JavaScriptExecutor scriptExecutor = scriptExecutors.get(i);
                if (i < activeUsers) {
                    if (scriptExecutor.isStopped()) {
                        scriptExecutor.start();
                    }
                } else {
                    if (!scriptExecutor.isStopped()) {
                        scriptExecutor.stop(false);
                    }
                }
            }
        } catch (Exception e) {
            LOG.severe("Unexpected error in AgentRunner", e);
        }
    }

    /**
     * The callback is stored before the flag is set; if the runner never started, start() is
     * called so that a tick exists to do the teardown.
     */
    public synchronized void stop(final StoppedCallback callback) {
        LOG.info("AgentRunner stopped, all script executors to be shutdown shortly");
        this.callback = callback;
        stopped = true;

        if (!started) {
            start();
        }
    }

    /**
     * Walks the test's parts in order to find the one covering date, computes the total users then
     * (interpolated for a RAMP part), and splits them across machines by 1-based priority.
     * Example: one RAMP part of 10 minutes to 100 users, with 25 browsers per machine: 5 minutes
     * in, 50 users are active, so priorities 1 and 2 get 25 each, and 3 and 4 get 0.
     */
    public static int activeUsersAtTime(LoadTest loadTest, int browsersPerMachine, int priority, Date date) {
        LOG.fine("activeUsersAtTime(loadTest, %d, %d, %s)", browsersPerMachine, priority, date.toString());
        List<LoadTestPart> parts = loadTest.getParts();
        Calendar cal = Calendar.getInstance();
        cal.setTime(loadTest.getStart());
        if(date.before(cal.getTime())) return 0;

        // what's the maxUsers amongst all parts?
        int maxUsers = 0;
        for (LoadTestPart part : parts) {
            if (part.getMaxUsers() > maxUsers) maxUsers = part.getMaxUsers();
        }

        // Machines needed for the peak: 100 users at 25 per machine gives 4, and 110 users gives
        // 5; a higher priority never runs anyone.
        int machines = (int) Math.ceil((double) maxUsers / (double) browsersPerMachine);

        if (priority > machines) return 0;

        int previousMax = 0;
        LoadTestPart activePart = null;
        for (LoadTestPart part : parts) {
            // cal accumulates part end times; !after puts an instant exactly on a boundary into
            // the earlier part.
            cal.add(Calendar.MINUTE, part.getDuration());
            if (!date.after(cal.getTime())) {
                activePart = part;
                break;
            }
            // Ends as the maxUsers of the part before the active one, which is the starting point
            // of a ramp; it is 0 when the first part is active.
            previousMax = part.getMaxUsers();
        }

        if (activePart == null) {
            // the time is past the end of all parts
            return 0;
        }

        int totalUsers = activePart.getMaxUsers();
        if (activePart.getType() == LoadTestPartType.RAMP) {

            // remove the duration of current active part
            cal.add(Calendar.MINUTE, -activePart.getDuration());

            long partLength = activePart.getDuration() * 60 * 1000;
            long timeSpan = date.getTime() - cal.getTime().getTime();
            double percent = ((double) timeSpan / (double) partLength);

            // Linear interpolation rounded up: from 40 toward 100 at 25% gives 40 + ceil(15) = 55.
            totalUsers = previousMax + (int) Math.ceil(percent * (double) (activePart.getMaxUsers() - previousMax));
        }

        // Priorities up to whole get a full machine and the next one gets the remainder: 60 users
        // at 25 per machine gives priorities 1 and 2 25 each, priority 3 10, and priority 4 0.
        int whole = totalUsers / browsersPerMachine;
        int rem = totalUsers % browsersPerMachine;
        if (priority <= whole) {
            LOG.fine("activeUsersAtTime - returning %d", browsersPerMachine);
            return browsersPerMachine;
        } else if (priority-1 == whole) {
            LOG.fine("activeUsersAtTime - returning %d", rem);
            return rem;
        } else {
            LOG.fine("activeUsersAtTime - returning 0");
            return 0;
        }
    }

    /**
     * Idempotent; the first tick runs immediately and later ones follow every second.
     */
    public synchronized void start() {
        if (started) return;

        LOG.info("AgentRunner starting");
        // Run this job every 1 second starting now
        runnerScheduler.scheduleAtFixedRate(this, 0, 1, TimeUnit.SECONDS);
        started = true;
    }

    public synchronized void setActiveUsers(int activeUsers) {
        this.activeUsers = activeUsers;
    }
}
