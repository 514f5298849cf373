package com.landelix.collector.api;

import com.landelix.internal.api.LoadTestFailure;
import com.landelix.internal.api.Slice;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The collector's Hessian service: agents register with it and report to it.
 */
public interface CollectorService {
    /**
     * @return what the agent is to run, or null when the test was stopped already
     */
    MachineRequest registerMachine(String instanceId, int users, String agentUrl);

    void agentStopped(String instanceId);

    /**
     * Sent repeatedly while the agent cleans up; the status says whether cleanup has finished.
     */
    void cleanupHeartbeat(String instanceId, CleanupStatus status);

    /**
     * Each slice covers one whole second, so one report may hold several seconds.
     */
    void reportSlices(String instanceId, List<Slice> slices, int activeUsers, long throughput);

    /**
     * @return the hashes of the failures the collector has not seen before
     */
    Set<String> reportFailures(Map<String, LoadTestFailure> failures);
}
