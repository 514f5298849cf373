/*
 * Holds state shared by every test run from one agent context. It keeps caches of compiled
 * regexes, loaded CSV tables and file readers keyed by path. It also holds a screenshot budget, a
 * DNS cache and run-wide flags. The caches hand out the same object to every caller, so a table,
 * or a file's read position, is shared by all tests that use the same path.
 */
package com.landelix.agent.api;

import com.landelix.agent.TransactionReporter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.xbill.DNS.Cache;

public class GlobalTestContext {

    private TransactionReporter reporter;

    private boolean checkTimeout = true;

    /**
     * Compiled regular expressions, cached by their source
     */
    private Map<String, Pattern> patternMap = new ConcurrentHashMap<String, Pattern>();
    /**
     * One map serves both CSV loaders, keyed only by path.
     */
    private final Map<String, CSVTableImpl> tables = new HashMap<String, CSVTableImpl>();
    private final Map<String, FileImpl> files = new HashMap<String, FileImpl>();
    private final AtomicInteger screenshotCounter = new AtomicInteger();
    private int maxScreenshots = 1;
    /**
     * Created once per context and returned by getDnsCache, so all tests that use this context
     * share cached lookups.
     */
    private Cache dnsCache = new Cache(255);
    private boolean captureFullContentInMemory;
    private boolean chillout;
    private boolean validation;

    private boolean cleanupSslAfterEachTest = true;
    private String location;

    public GlobalTestContext(TransactionReporter reporter) {
        // The reporter's init is called after all field initializers have run, so it sees the
        // default settings. A null reporter is allowed and skips init.
        this.reporter = reporter;

        if (reporter != null) {
            reporter.init(this);
        }
    }

    public TransactionReporter getReporter() {
        return reporter;
    }

    public Pattern getPattern(String regex) {
        // Two threads that both miss can each compile the same regex; the later put replaces the
        // earlier with an equivalent Pattern.
        Pattern pattern = patternMap.get(regex);
        if (pattern != null) {
            return pattern;
        }
        pattern = Pattern.compile(regex);
        patternMap.put(regex, pattern);
        return pattern;
    }

    /**
     * The first loader to read a path decides its mode. A path loaded by getCSVSingleColumn is
     * returned here unchanged, and the reverse also holds.
     */
    public synchronized CSVTableImpl getCSV(String path) throws IOException {
        CSVTableImpl table = tables.get(path);
        if (table == null) {
            table = new CSVTableImpl(path, false);
            tables.put(path, table);
        }
        return table;
    }

    public synchronized CSVTableImpl getCSVSingleColumn(String path) throws IOException {
        CSVTableImpl table = tables.get(path);
        if (table == null) {
            table = new CSVTableImpl(path, true);
            tables.put(path, table);
        }
        return table;
    }

    /**
     * Every caller gets the same FileImpl for a path, so they share one read position.
     */
    public synchronized FileImpl getFile(String path) throws FileNotFoundException {
        FileImpl file = files.get(path);
        if (file == null) {
            file = new FileImpl(path);
            files.put(path, file);
        }
        return file;
    }

    /**
     * Drops cached patterns and tables, so the next getCSV rereads the file; cached FileImpl
     * objects are kept.
     */
    public synchronized void clear() {
        patternMap.clear();
        tables.clear();
    }

    public void setCheckTimeout(boolean checkTimeout) {
        this.checkTimeout = checkTimeout;
    }

    public boolean isCheckTimeout() {
        return checkTimeout;
    }

    public void setMaxScreenshots(int maxScreenshots) {
        this.maxScreenshots = maxScreenshots;
    }

    /**
     * Compares the limit with the count so far without changing it. With the default limit of 1,
     * this is true until getScreenshotCount has been called once, since 1 > 0 and then 1 > 1.
     */
    public boolean canTakeScreenshot() {
        return maxScreenshots > screenshotCounter.get();
    }

    /**
     * Increments and then returns the count, so the first screenshot gets 1.
     */
    public int getScreenshotCount() {
        return screenshotCounter.incrementAndGet();
    }

    public Cache getDnsCache() {
        return dnsCache;
    }

    public void captureFullContentInMemory() {
        captureFullContentInMemory = true;
    }

    public boolean shouldCaptureFullContentInMemory() {
        return captureFullContentInMemory;
    }

    public boolean isChillout() {
        return chillout;
    }

    public void setChillout(boolean chillout) {
        this.chillout = chillout;
    }

    public boolean isValidation() {
        return validation;
    }

    public void setValidation(boolean validation) {
        this.validation = validation;
    }

    public boolean isCleanupSslAfterEachTest() {
        return cleanupSslAfterEachTest;
    }

    public void setCleanupSslAfterEachTest(boolean cleanupSslAfterEachTest) {
        this.cleanupSslAfterEachTest = cleanupSslAfterEachTest;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
