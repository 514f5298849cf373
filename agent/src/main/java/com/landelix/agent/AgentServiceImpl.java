/*
 * Hessian servlet that serves the agent's remote API and owns its lifecycle with the collector.
 * Agent.start() sets the collector and cloud proxies and then calls register(), which registers
 * with the collector and schedules a failsafe self-release. On a non-null reply register() also
 * checks in with the cloud service and hands the request to the reporter and runner. The first
 * start() or setActiveUsers() starts the reporter and runner; later calls only pass the user count
 * on. stop() asks the runner to stop, and its callback stops the reporter, notifies the collector
 * and creates the cleanup objects.
 */
package com.landelix.agent;

import com.landelix.agent.api.AgentService;
import com.landelix.agent.guice.InstanceId;
import com.landelix.agent.guice.InstanceType;
import com.landelix.agent.guice.ServicePort;
import com.landelix.agent.guice.Users;
import com.landelix.collector.api.CleanupStatus;
import com.landelix.collector.api.CollectorService;
import com.landelix.collector.api.MachineRequest;
import com.landelix.core.email.Email;
import com.landelix.core.email.EmailException;
import com.landelix.core.email.Emails;
import com.landelix.core.util.DateUtils;
import com.landelix.core.util.Log;
import com.landelix.core.util.NetworkUtils;
import com.landelix.internal.api.CloudService;
import com.caucho.hessian.client.HessianRuntimeException;
import com.caucho.hessian.server.HessianServlet;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AgentServiceImpl extends HessianServlet implements AgentService {

    private static final Log LOG = new Log();

    private Agent agent;
    private Provider<Email> emailProvider;

    private String instanceId;
    private String instanceType;
    private int users;

    private CollectorService collectorService;

    private int servicePort;

    private LoadTestTransactionReporter reporter;

    private AgentRunner runner;

    private MachineRequest request;
    /**
     * The same status object is passed to both CleanupReporter and CleanupRunner when the runner
     * stops.
     */
    private CleanupStatus status = new CleanupStatus();

    private boolean started;

    private CloudService cloudService;

    private ScheduledExecutorService shutdownExecutor;

    private boolean stopped;

    /**
     * The collector and cloud proxies are not injected; they are null until Agent.start() calls
     * the setters.
     */
    @Inject
    public AgentServiceImpl(AgentRunner runner,
                            LoadTestTransactionReporter reporter,
                            Provider<Email> emailProvider,
                            @ServicePort int servicePort,
                            @InstanceId String instanceId,
                            @InstanceType String instanceType,
                            @Users int users) {
        this.runner = runner;
        this.reporter = reporter;
        this.emailProvider = emailProvider;

        this.instanceId = instanceId;
        this.servicePort = servicePort;
        this.instanceType = instanceType;
        this.users = users;
    }

    public synchronized void register() {
        MachineRequest machineRequest = null;
        boolean loop = true;
        int retries = 0;
        // Only HessianRuntimeException is retried: failures 1 to 3 log tries 1 to 3, and the
        // fourth is rethrown, so there are at most four calls. Any other exception propagates at
        // once.
        do {
            try {
                // The advertised URL ends in "/", matching the servlet's root mapping in
                // Agent.start().
                machineRequest = collectorService.registerMachine(instanceId, users, "http://" + NetworkUtils.getPrivateLocalAddress() + ":" + servicePort + "/");
                loop = false;
            } catch (HessianRuntimeException e) {
                if (retries++<3) {
                    LOG.warn("Failed to register agent (try %d)", retries);
                } else throw e;
            }
        } while(loop);

        // it's time to initiate all the cleanup mechanisms

        // schedule a call to the cloud service to terminate ourself
        try {
            shutdownExecutor = Executors.newSingleThreadScheduledExecutor();
            Date notToRunPast;
            if(machineRequest != null) {
                // The deadline is the later of test end plus 11 minutes and now plus 66 minutes: a
                // test ending 20 minutes from now gives 31 versus 66, so 66 minutes.
                notToRunPast = DateUtils.minutesFrom(machineRequest.getLoadTest().getEnd(), 11);
                Date hoursFromNow = DateUtils.minutesFromNow(66);
                if (hoursFromNow.after(notToRunPast)) notToRunPast = hoursFromNow;
            } else {
                notToRunPast = DateUtils.minutesFromNow(11);
            }

            shutdownExecutor.schedule(new TerminatorRunnable(), DateUtils.numMinutesUntil(notToRunPast),
                    TimeUnit.MINUTES);
        } catch (Exception e) {
            LOG.warn("Failed to schedule the self-termination executor", e);
        }

        if (machineRequest != null) {
            try {
                // A failed check-in is logged and does not stop the rest of registration.
                cloudService.agentCheckIn(machineRequest.getCollectorId(), instanceId, instanceType);
                LOG.warn("Agent successfully checked in with centcom");
            } catch (Exception e) {
                LOG.warn("Failed to check in with centcom", e);
            }

            // The request is stored before the runner is registered; the stop callback and
            // TerminatorRunnable both read it.
            request = machineRequest;
            reporter.setRequest(request);
            reporter.setCollectorService(collectorService);
            // Exceptions from runner.register() propagate to Agent.start(), which sends the
            // registration-failure email.
            runner.register(request, users, reporter);
            LOG.info("Agent successfully registered with collector");

        } else {
            LOG.info("Agent registered, but received a null response - the test was probably stopped early");
        }
    }

    public void start(int activeUsers) {
        setActiveUsers(activeUsers);
    }

    /**
     * Synchronized so that the reporter and runner are started exactly once, even when several
     * remote calls race.
     */
    public synchronized void setActiveUsers(int activeUsers) {
        if (!started) {
            reporter.start();
            runner.start();
            started = true;
        }
        runner.setActiveUsers(activeUsers);
    }

    /**
     * Returns at once; the callback runs later on the runner's scheduler thread.
     */
    public synchronized void stop() {
        stopped = true;
        runner.stop(new AgentRunner.StoppedCallback() {
            public void afterStopped() {
                reporter.stop();
                LOG.info("Notifying collector that the agent stopped");
                try {
                    collectorService.agentStopped(instanceId);
                } catch (Exception e) {
                    LOG.warn("agentStopped call resulted in error, continuing to cleanup phase", e);
                    return;
                } finally {
                    // The finally block runs even after the return in the catch, so cleanup starts
                    // whether or not agentStopped succeeded.
                    LOG.info("Starting cleanup process");
                    // Only the constructors run; neither cleanup object is kept.
                    new CleanupReporter(agent, instanceId, collectorService, status);
                    new CleanupRunner(instanceId, request, status);
                }
            }
        });
    }

    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    public CollectorService getCollectorService() {
        return collectorService;
    }

    public void setCollectorService(CollectorService collectorService) {
        this.collectorService = collectorService;
    }

    public CloudService getCloudService() {
        return cloudService;
    }

    public void setCloudService(CloudService cloudService) {
        this.cloudService = cloudService;
    }

    /**
     * Failsafe run by shutdownExecutor at the deadline chosen in register(): it emails an alert
     * and asks the cloud service to release this instance.
     */
    private class TerminatorRunnable implements Runnable {

        public void run() {
            LOG.info("I should have been asked to terminate by now, doing it myself. Goodbye cruel world.");
            try {
                Email email = emailProvider.get();
                email.setFrom(Emails.ALERT_ARCHIVE);
                email.setTo(Emails.ALERT_ARCHIVE);
                email.setSubject("Load test agent self-terminated: " + instanceId);
                email.setMessage("A load test agent " + instanceId + " ran past the failsafe deadline and released itself.");
                email.send();
            } catch (EmailException e) {
                // oh well, we tried.
            }

            // The release still runs when the email fails; without a stored request, the collector
            // id passed is null.
            cloudService.releaseAgentMachines(request != null ? request.getCollectorId() : null, Collections.singletonList(instanceId));
        }

    }
}
