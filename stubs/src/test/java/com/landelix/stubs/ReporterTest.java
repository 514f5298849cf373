package com.landelix.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landelix.agent.LoadTestTransactionReporter;
import com.landelix.collector.api.CollectorService;
import com.landelix.core.event.EventHandler;
import com.landelix.core.hessian.BrowserMobHessianProxyFactory;
import com.landelix.internal.api.TestScript;
import com.landelix.internal.api.Transaction;
import com.landelix.internal.api.TransactionStep;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ReporterTest {
    private final TestScript script = new TestScript("rep", 7L, "rep.js");

    private Transaction failed(String contextId) {
        Transaction tx = new Transaction(contextId, script, new Date());
        TransactionStep step = new TransactionStep(new Date(), "Step\tone");
        step.setEnd(new Date());
        tx.addStep(step);
        tx.setErrorMessage("bad\tthing\nhere");
        tx.setErrorLineNumber(3);
        tx.setEnd(new Date());
        return tx;
    }

    private LoadTestTransactionReporter reporter(String instanceId, StubCollector collector) throws Exception {
        LoadTestTransactionReporter reporter = new LoadTestTransactionReporter(instanceId, 2, "127.0.0.1", collector.getUrl());
        reporter.setCollectorService((CollectorService) new BrowserMobHessianProxyFactory(10000L).create(CollectorService.class, collector.getUrl()));
        return reporter;
    }

    @Test
    public void repeatsAreCountedAndRowsEscaped() throws Exception {
        StubCollector collector = new StubCollector(0, new Properties());
        try {
            LoadTestTransactionReporter reporter = reporter("i-rep", collector);
            final AtomicInteger unique = new AtomicInteger();
            reporter.onUniqueTransactionError.add(new EventHandler() {
                public void handle(Object eventSource, Object eventArgs) {
                    unique.incrementAndGet();
                }
            });
            for (String contextId : new String[]{"0-1", "1-1"}) {
                reporter.startTx();
                reporter.recordTx(failed(contextId), null, null, false, 0, 1, true);
            }
            reporter.run();

            assertEquals(1, collector.failures.size());
            assertEquals(2, collector.failures.get(0).getCount());
            assertEquals(1, unique.get());
            assertEquals(2, collector.slices.get(0).getTotalTxsRan() + (collector.slices.size() > 1 ? collector.slices.get(1).getTotalTxsRan() : 0));
            String txRows = collector.bulks.get(0).get("bulkTxFile");
            assertTrue(txRows, txRows.contains("\t3\tbad thing here\t\\N\ti-rep\t0\trep\trep.js\t127.0.0.1\t"));
            assertTrue(collector.bulks.get(0).get("bulkStepFile").contains("\tStep one\t"));

            reporter.startTx();
            reporter.recordTx(failed("0-2"), null, null, false, 0, 1, true);
            reporter.run();
            assertEquals(2, collector.failures.size());
            assertEquals(1, unique.get());
        } finally {
            collector.stop();
        }
    }

    @Test
    public void agentsInOneProcessKeepTheirOwnBulkFiles() throws Exception {
        StubCollector collector = new StubCollector(0, new Properties());
        try {
            String[] instanceIds = {"i-one", "i-two"};
            LoadTestTransactionReporter[] reporters = {reporter(instanceIds[0], collector), reporter(instanceIds[1], collector)};
            for (LoadTestTransactionReporter reporter : reporters) {
                reporter.startTx();
                reporter.recordTx(failed("0-1"), null, null, false, 0, 1, true);
            }
            for (LoadTestTransactionReporter reporter : reporters) {
                reporter.run();
            }

            assertEquals(2, collector.bulks.size());
            for (int i = 0; i < 2; i++) {
                assertEquals(instanceIds[i], collector.bulks.get(i).get("instanceId"));
                String txRows = collector.bulks.get(i).get("bulkTxFile");
                assertTrue(txRows, txRows.contains("\t" + instanceIds[i] + "\t") && txRows.trim().split("\n").length == 1);
            }
        } finally {
            collector.stop();
        }
    }
}
