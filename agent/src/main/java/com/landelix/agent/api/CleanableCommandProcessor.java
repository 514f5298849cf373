/*
 * Selenium command processor that can also be cleaned up and that holds settable speed and timeout
 * values.
 */
package com.landelix.agent.api;

import com.thoughtworks.selenium.CommandProcessor;

public interface CleanableCommandProcessor extends CommandProcessor {

    void cleanup();

    void setSpeed(long speed);

    long getSpeed();

    void setTimeout(long timeout);

    long getTimeout();
    
}
