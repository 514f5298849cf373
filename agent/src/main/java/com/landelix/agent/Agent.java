/*
 * Runs one load-test agent process: the injected constructor stores the settings and hands itself
 * to the servlet, and start() brings the process up. start() forces UTC, starts a VM statistics
 * monitor and builds remote proxies for the cloud and collector services, which it gives to the
 * servlet. It then serves that one servlet object through Jetty on servicePort at "/", and finally
 * registers with the collector, emailing a stack trace if that fails. shutdown() stops Jetty,
 * forcing it if the normal stop throws, and then stops the monitor. Both server and monitor are
 * created in start(), so shutdown() is only valid after start().
 */
package com.landelix.agent;

import com.landelix.agent.guice.CloudServiceUrl;
import com.landelix.agent.guice.CollectorServiceUrl;
import com.landelix.agent.guice.InstanceId;
import com.landelix.agent.guice.InstanceType;
import com.landelix.agent.guice.ServicePort;
import com.landelix.agent.guice.Users;
import com.landelix.collector.api.CollectorService;
import com.landelix.core.email.Email;
import com.landelix.core.email.Emails;
import com.landelix.core.hessian.BrowserMobHessianProxyFactory;
import com.landelix.core.util.Log;
import com.landelix.core.util.StandardFormatter;
import com.landelix.core.util.VmStatMonitor;
import com.landelix.internal.api.CloudService;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.TimeZone;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.jetty.http.HttpContext;
import org.openqa.jetty.http.nio.SocketChannelListener;
import org.openqa.jetty.jetty.Server;
import org.openqa.jetty.jetty.servlet.ServletHandler;
import org.openqa.jetty.jetty.servlet.ServletHolder;

@Singleton
public class Agent {

    private static final Log LOG = new Log();

    static {
        // remove the default handlers
        Logger rootLogger = Logger.getLogger("");
        // Removing every root handler before adding ours means each record is printed once,
        // through StandardFormatter, instead of also through any handler already on the root
        // logger.
        Handler[] handlers = rootLogger.getHandlers();
        for (Handler handler : handlers) {
            rootLogger.removeHandler(handler);
        }

        // instantiate our custom console handler
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new StandardFormatter());
        // This level only filters at the handler; a FINE record still reaches it only if its
        // logger's level allows it.
        handler.setLevel(Level.FINE);
        rootLogger.addHandler(handler);
    }

    private Server server;
    private VmStatMonitor monitor;

    /**
     * The setters below change only these copies; AgentServiceImpl keeps its own injected
     * instanceId, users and servicePort, so changing them here does not alter what gets
     * registered.
     */
    private String instanceId;
    private String instanceType;
    private int users;
    private int servicePort;
    private String collectorServiceUrl;
    private String cloudServiceUrl;

    private Provider<Email> emailProvider;

    private AgentServiceImpl service;

    @Inject
    public Agent(AgentServiceImpl service,
                 @InstanceId String instanceId,
                 @InstanceType String instanceType,
                 @Users int users,
                 @ServicePort int servicePort,
                 @CollectorServiceUrl String collectorServiceUrl,
                 @CloudServiceUrl String cloudServiceUrl,
                 Provider<Email> emailProvider) {
        this.service = service;
        this.instanceId = instanceId;
        this.instanceType = instanceType;
        this.users = users;
        this.servicePort = servicePort;
        this.collectorServiceUrl = collectorServiceUrl;
        this.cloudServiceUrl = cloudServiceUrl;
        this.emailProvider = emailProvider;

        // The back-reference lets the servlet's stop callback pass this agent to CleanupReporter.
        service.setAgent(this);
    }

    public void start() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

        monitor = new VmStatMonitor(10);
        monitor.start();

        // One factory builds both proxies, so the cloud and collector proxies share the same
        // 60000L setting.
        BrowserMobHessianProxyFactory factory = new BrowserMobHessianProxyFactory(60000L);
        CloudService cloudService = (CloudService) factory.create(CloudService.class, cloudServiceUrl);

        CollectorService collectorService = (CollectorService) factory.create(CollectorService.class, collectorServiceUrl);
        // These must be set before register() below, which calls the collector and cloud services
        // through these fields.
        service.setCloudService(cloudService);
        service.setCollectorService(collectorService);

        server = new Server();
        SocketChannelListener listener = new SocketChannelListener();
        listener.setPort(servicePort);

        server.addListener(listener);

        ServletHandler servletHandler = new ServletHandler();
        // Overriding newInstance makes Jetty use the already-injected servlet instead of building
        // a new AgentServiceImpl by reflection, which would have no runner, reporter or services.
        ServletHolder holder = new ServletHolder(servletHandler, "AgentService", AgentServiceImpl.class.getName()) {
            @Override
            public synchronized Object newInstance() throws InstantiationException, IllegalAccessException {
                return Agent.this.service;
            }
        };
        servletHandler.addServletHolder(holder);
        // Every request path under the root context goes to this single servlet.
        servletHandler.mapPathToServlet("/", "AgentService");

        HttpContext httpContext = new HttpContext(server, "/");
        httpContext.addHandler(servletHandler);
        server.addContext(httpContext);

        // Jetty is listening before register() sends this agent's URL to the collector, so calls
        // made to that URL after registration reach the servlet.
        server.start();

        // A failed registration is not rethrown: start() returns normally after the alert email,
        // and Jetty keeps running.
        try {
            service.register();
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            Email email = emailProvider.get();
            email.setFrom(Emails.ALERT_ARCHIVE);
            email.setTo(Emails.ALERT_ARCHIVE);
            email.setSubject("Load test agent unable to register: " + instanceId);
            email.setMessage("A load test agent " + instanceId + " couldn't register its " + users + " users:\n\n" + trace.toString());
            email.send();
        }
    }

    /**
     * Any failure of either Jetty stop is only logged, so monitor.stop() always runs afterwards.
     */
    public void shutdown() {
        try {
            server.stop();
        } catch (Exception e) {
            LOG.info("Unable to properly shutdown Jetty, trying to force it", e);
            try {
                server.stop(true);
            } catch (Exception shouldntHappen) {
                LOG.info("Unable to force shutdown Jetty. Giving up.", shouldntHappen);
            }
        }

        monitor.stop();
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public int getUsers() {
        return users;
    }

    public void setUsers(int users) {
        this.users = users;
    }

    public int getServicePort() {
        return servicePort;
    }

    public void setServicePort(int servicePort) {
        this.servicePort = servicePort;
    }

    public String getCollectorServiceUrl() {
        return collectorServiceUrl;
    }

    public void setCollectorServiceUrl(String collectorServiceUrl) {
        this.collectorServiceUrl = collectorServiceUrl;
    }
}
