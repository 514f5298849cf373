/*
 * Stand-in for the cloud service that hands out agent machines: it serves CloudService over
 * Hessian on 127.0.0.1 and prints each call. Usage: StubCloudService <port>
 */
package com.landelix.stubs;

import com.landelix.internal.api.CloudService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubCloudService implements CloudService {
    public final List<String> calls = new CopyOnWriteArrayList<String>();
    private final HttpServer server;

    public StubCloudService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HessianHandler(this, CloudService.class));
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cloud/";
    }

    public void stop() {
        server.stop(0);
    }

    private void print(String call) {
        calls.add(call);
        System.out.println("cloud: " + call);
    }

    public void agentCheckIn(String collectorId, String instanceId, String instanceType) {
        print("agentCheckIn " + collectorId + " " + instanceId + " " + instanceType);
    }

    /**
     * This stub only records and prints the call, while the real service, per its interface,
     * releases the machines.
     */
    public void releaseAgentMachines(String collectorId, List<String> instanceIds) {
        print("releaseAgentMachines " + collectorId + " " + instanceIds);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Cloud service stand-in at " + new StubCloudService(Integer.parseInt(args[0])).getUrl());
    }
}
