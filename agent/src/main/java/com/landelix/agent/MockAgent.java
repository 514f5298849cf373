/*
 * Starts agents from the command line. With exactly six arguments it builds one Guice injector in
 * development stage and starts a single agent. Otherwise it prompts, reads standard input and
 * starts a new agent with its own injector for each line that splits on single spaces into exactly
 * six fields, ignoring other lines. The agent IP comes from the agent.ip setting, falling back to
 * the public address.
 */
package com.landelix.agent;

import com.landelix.agent.config.AgentSettings;
import com.landelix.agent.guice.AgentModule;
import com.landelix.core.util.NetworkUtils;
import com.landelix.core.util.TextUtils;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Stage;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class MockAgent {
    public static void main(String[] args) throws Exception {
        String ip = AgentSettings.CONFIG.get("agent.ip");
        if (!TextUtils.stringSet(ip)) {
            ip = NetworkUtils.getPublicAddress();
        }
        // Argument order is instanceId, instanceType, users, collectorServiceUrl, servicePort,
        // cloudServiceUrl, while AgentModule takes cloudServiceUrl before servicePort.
        if (args.length == 6) {
            String instanceId = args[0];
            String instanceType = args[1];
            // A non-numeric users or port value throws NumberFormatException out of main.
            int users = Integer.parseInt(args[2]);
            String collectorServiceUrl = args[3];
            int servicePort = Integer.parseInt(args[4]);
            String cloudServiceUrl = args[5];
            Injector injector = Guice.createInjector(Stage.DEVELOPMENT, new AgentModule(instanceId, instanceType, users, collectorServiceUrl, cloudServiceUrl, servicePort, ip));
            Agent agent = injector.getInstance(Agent.class);
            agent.start();
        } else {
            // take stdin and do it on every line...
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            System.out.println("Please enter: instanceId instanceType numUsers collectorServiceUrl servicePort cloudServiceUrl");
            String line;
            while ((line = br.readLine()) != null) {
                String[] parts = line.split(" ");
                if (parts.length == 6) {
                    String instanceId = parts[0];
                    String instanceType = parts[1];
                    // A bad number on any input line throws out of main and ends the read loop.
                    int users = Integer.parseInt(parts[2]);
                    String collectorServiceUrl = parts[3];
                    int servicePort = Integer.parseInt(parts[4]);
                    String cloudServiceUrl = parts[5];

                    Injector injector = Guice.createInjector(Stage.DEVELOPMENT, new AgentModule(instanceId, instanceType, users, collectorServiceUrl, cloudServiceUrl, servicePort, ip));
                    Agent agent = injector.getInstance(Agent.class);
                    agent.start();
                }
            }
        }
    }

}
