/*
 * Sends a cleanup heartbeat with the shared status to the collector every 10 seconds on its own
 * thread, starting immediately from the constructor. Once a heartbeat has been sent with a done
 * status, it stops its scheduler and shuts the agent down.
 */
package com.landelix.agent;

import com.landelix.collector.api.CleanupStatus;
import com.landelix.collector.api.CollectorService;
import com.landelix.core.util.Log;
import com.landelix.core.util.UnstoppableRunnable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class CleanupReporter extends UnstoppableRunnable {
    private static final Log LOG = new Log();
    private ScheduledExecutorService scheduler;
    
    private Agent agent;
    private String instanceId;
    private CollectorService collectorService;
    private final CleanupStatus status;
    
    public CleanupReporter(final Agent agent, final String instanceId, final CollectorService collectorService, final CleanupStatus status) {
        this.agent = agent;
        this.instanceId = instanceId;
        this.collectorService = collectorService;
        this.status = status;
        scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new Thread(r, "Cleanup Reporter Thread");
            }
        });
        // The first run starts immediately on the scheduler thread, which is why every field is
        // assigned before this call.
        scheduler.scheduleAtFixedRate(this, 0L, 10L, TimeUnit.SECONDS);
    }

    @Override
    protected void runSafely() throws Exception {
        // Locking status stops code that also locks on it from changing it between the heartbeat
        // and the isDone check, so the heartbeat that triggers shutdown carries the done state.
        synchronized (status) {
            collectorService.cleanupHeartbeat(instanceId, status);
            
            if (status.isDone()) {
                LOG.info("Final heartbeat has been sent, cleanup is complete");
                // shutdown prevents further runs, but the current run still goes on to shut the
                // agent down.
                scheduler.shutdown();
                LOG.info("Shutting down agent");
                agent.shutdown();
            }
        }
    }
}
