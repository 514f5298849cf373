/*
 * Declares operations to start, resize user count for, and stop an agent.
 */
package com.landelix.agent.api;

public interface AgentService {
    void start(int windowSize);
    void setActiveUsers(int numUsers);
    void stop();
}
