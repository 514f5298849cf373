package com.landelix.internal.api;

import java.util.List;

/**
 * The cloud service's Hessian service, which hands out and releases agent machines.
 */
public interface CloudService {
    void agentCheckIn(String collectorId, String instanceId, String instanceType);

    void releaseAgentMachines(String collectorId, List<String> instanceIds);
}
