/*
 * Callback contract for reporting test transactions: set up with the test context, told when one
 * starts, then handed each finished one with its log.
 */
package com.landelix.agent;

import com.landelix.agent.api.GlobalTestContext;
import com.landelix.agent.api.LogBuffer;
import com.landelix.agent.api.MonitoringUnitCounter;
import com.landelix.internal.api.Transaction;

public interface TransactionReporter {
    void init(GlobalTestContext testContext);
    void startTx();
    void recordTx(Transaction tx, LogBuffer logBuffer, MonitoringUnitCounter monitoringUnitCounter, boolean screenshotAllowed, int userNum, int display, boolean persist);
}
