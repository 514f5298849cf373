package com.landelix.stubs;

import com.landelix.agent.config.AgentSettings;

/**
 * Points the agent's S3 settings at a stand-in.
 */
class StubS3Settings {
    static void use(StubS3 s3) {
        AgentSettings.CONFIG.put("s3.accessKey", "test");
        AgentSettings.CONFIG.put("s3.secretKey", "test");
        AgentSettings.CONFIG.put("s3.endpoint", "127.0.0.1");
        AgentSettings.CONFIG.put("s3.port", String.valueOf(s3.getPort()));
    }
}
