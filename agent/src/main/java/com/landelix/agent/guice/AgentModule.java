/*
 * Carries an agent's startup values into Guice. The constructor only stores them, and configure()
 * binds each one as a constant under its own binding annotation, so a class that injects, say, an
 * @ServicePort int receives the port given here.
 */
package com.landelix.agent.guice;

import com.landelix.core.email.Email;
import com.google.inject.AbstractModule;

/**
 * Binds what an agent is started with to the annotations its classes inject.
 */
public class AgentModule extends AbstractModule {
    private final String instanceId;
    private final String instanceType;
    private final int users;
    private final String collectorServiceUrl;
    private final String cloudServiceUrl;
    private final int servicePort;
    private final String ip;

    public AgentModule(String instanceId, String instanceType, int users, String collectorServiceUrl, String cloudServiceUrl, int servicePort, String ip) {
        this.instanceId = instanceId;
        this.instanceType = instanceType;
        this.users = users;
        this.collectorServiceUrl = collectorServiceUrl;
        this.cloudServiceUrl = cloudServiceUrl;
        this.servicePort = servicePort;
        this.ip = ip;
    }

    @Override
    protected void configure() {
        bindConstant().annotatedWith(InstanceId.class).to(instanceId);
        bindConstant().annotatedWith(InstanceType.class).to(instanceType);
        bindConstant().annotatedWith(Users.class).to(users);
        bindConstant().annotatedWith(CollectorServiceUrl.class).to(collectorServiceUrl);
        bindConstant().annotatedWith(CloudServiceUrl.class).to(cloudServiceUrl);
        bindConstant().annotatedWith(ServicePort.class).to(servicePort);
        bindConstant().annotatedWith(IPAddress.class).to(ip);
        // This is an untargeted binding, so Email is built with its no-argument constructor, and
        // an unscoped binding gives a fresh Email to each injection point.
        bind(Email.class);
    }
}
