package com.landelix.agent;

import com.landelix.agent.config.AgentSettings;
import com.landelix.agent.guice.AgentModule;
import com.landelix.core.util.NetworkUtils;
import com.landelix.core.util.TextUtils;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Stage;

import java.util.TimeZone;

public class AgentMain {

    public static void main(String[] args) throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

        String instanceId = args[0];

        if (instanceId.equals("-test")) {
            String file = args[1];
            ScriptTester.test(file);
        } else {
            String instanceType = args[1];
            // Fewer than five arguments or a non-numeric user count throws here, before anything
            // starts.
            int users = Integer.parseInt(args[2]);
            String collectorServiceUrl = args[3];
            String cloudServiceUrl = args[4];

            // A configured "agent.ip" wins; only when it is unset does the agent look up its
            // public address.
            String ip = AgentSettings.CONFIG.get("agent.ip");
            if (!TextUtils.stringSet(ip)) {
                ip = NetworkUtils.getPublicAddress();
            }
            Injector injector = Guice.createInjector(Stage.PRODUCTION, new AgentModule(instanceId, instanceType, users, collectorServiceUrl, cloudServiceUrl, 8084, ip));

            Agent agent = injector.getInstance(Agent.class);
            agent.start();
        }
    }

}
