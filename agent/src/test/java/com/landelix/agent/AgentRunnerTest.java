/*
 * Checks how many users one machine should run at a given moment of a ramp-then-flat plan, where
 * users fill machines in order, 4 to each.
 */
package com.landelix.agent;

import static org.junit.Assert.assertEquals;

import com.landelix.internal.api.LoadTest;
import com.landelix.internal.api.LoadTestPart;
import com.landelix.internal.api.LoadTestPartType;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class AgentRunnerTest {
    private static final long MINUTE = 60000L;

    @Test
    public void activeUsersFollowTheRampThenFlatPlan() {
        Date start = new Date(1800000000000L);
        // 10 minutes ramping to 10 users, then 10 minutes at 10 users; 4 browsers a machine
        LoadTest test = new LoadTest(null, Arrays.asList(
                new LoadTestPart(LoadTestPartType.RAMP, 10, 10),
                new LoadTestPart(LoadTestPartType.FLAT, 10, 10)), null, null, start, null);

        assertEquals(0, AgentRunner.activeUsersAtTime(test, 4, 1, new Date(start.getTime() - 1000)));

        Date midRamp = new Date(start.getTime() + 5 * MINUTE);
        // 5 minutes into a 10-minute ramp to 10 users gives 5 users: 4 on machine 1, 1 on machine
        // 2 and none on machine 3.
        assertEquals(4, AgentRunner.activeUsersAtTime(test, 4, 1, midRamp));
        assertEquals(1, AgentRunner.activeUsersAtTime(test, 4, 2, midRamp));
        assertEquals(0, AgentRunner.activeUsersAtTime(test, 4, 3, midRamp));

        Date flat = new Date(start.getTime() + 15 * MINUTE);
        assertEquals(4, AgentRunner.activeUsersAtTime(test, 4, 2, flat));
        // In the flat part all 10 users run: 4, 4, and then 2 on machine 3.
        assertEquals(2, AgentRunner.activeUsersAtTime(test, 4, 3, flat));

        // 21 minutes is past the end of the 20-minute plan, so no users run.
        assertEquals(0, AgentRunner.activeUsersAtTime(test, 4, 1, new Date(start.getTime() + 21 * MINUTE)));
        assertEquals(0, AgentRunner.activeUsersAtTime(test, 4, 4, flat));
    }
}
