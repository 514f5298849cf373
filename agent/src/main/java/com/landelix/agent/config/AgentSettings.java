/*
 * Loads agent settings once, when the class initializes, from config.properties in a dot-directory
 * under the user's home, and copies every property into the shared CONFIG map as strings. If the
 * file is absent, CONFIG starts empty. A read failure aborts class initialization with a
 * RuntimeException. Other classes read CONFIG by key, such as the browser keys used for browser
 * locations.
 */
package com.landelix.agent.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class AgentSettings {
    public static final Map<String, String> CONFIG = new ConcurrentHashMap<String, String>();

    /**
     * Key names for looking up values in CONFIG.
     */
    public static final String AGENT_IP = "agent.ip";
    public static final String FIREBUG_ENABLED = "firebug.enabled";

    static {
        File configFile = configFile();
        if (configFile.exists()) {
            Properties props = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(configFile);
                props.load(fis);
            } catch (IOException e) {
                // Thrown from the static initializer, so the first use of the class fails with an
                // ExceptionInInitializerError.
                throw new RuntimeException("Could not load properties " + configFile.getAbsolutePath());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                        fis = null;
                    } catch (IOException ioex) {
                        fis = null;
                    } catch (Throwable e) {
                        fis = null;
                        throw e;
                    }
                }
            }

            // Keys and values are stored through toString; CONFIG is a ConcurrentHashMap, so it
            // can be read from several threads.
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                CONFIG.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }
    }

    public static File configFile() {
        String userHome = System.getProperty("user.home");
        File browserMobDir = new File(userHome, ".browserMob");
        // Creates the directory as a side effect on every call, even when only the path is wanted.
        browserMobDir.mkdirs();
        return new File(browserMobDir, "config.properties");
    }


    /**
     * Returns a fixed path and does not depend on the config file.
     */
    public static String AgentDir() {
        return "/mnt";
    }
}
