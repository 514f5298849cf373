/*
 * Runs one simulated user's script. It opens either a Selenium- or WebDriver-controlled browser or
 * a bare HTTP client, groups the traffic they produce into transactions and steps, and hands
 * finished transactions to the global test context's reporter. The HTTP client is the hub: a
 * browser is wired to it through the proxy handler, and the current transaction, step, monitoring
 * counter and bandwidth limits are pushed into it whenever they change. Scripts call
 * beginTransaction or beginStep, do browser or HTTP work, then endTransaction; cleanup ends
 * whatever is open and releases the browser, the client and the desktop controller. Pause time is
 * tracked per step and per transaction so it can be reported apart from active time.
 */
package com.landelix.agent.api;

import com.landelix.agent.BrowserMobWebDriverFactory;
import com.landelix.agent.ScriptLoader;
import com.landelix.agent.browsers.BrowserLocationFactory;
import com.landelix.agent.selenium.BrowserMobProxyHandler;
import com.landelix.agent.selenium.JavaScriptExecutor;
import com.landelix.agent.selenium.SeleniumServerBundle;
import com.landelix.api.BrowserMob;
import com.landelix.api.CSVTable;
import com.landelix.api.DesktopController;
import com.landelix.api.File;
import com.landelix.api.TransactionStepObject;
import com.landelix.core.event.EventSink;
import com.landelix.core.io.LockingChainingWriter;
import com.landelix.core.rhino.StoppedExecutionException;
import com.landelix.core.util.CountUpDownLatch;
import com.landelix.core.util.Log;
import com.landelix.core.util.Os;
import com.landelix.core.util.ThreadUtils;
import com.landelix.internal.api.TestScript;
import com.landelix.internal.api.Transaction;
import com.landelix.internal.api.TransactionStep;
import com.gargoylesoftware.htmlunit.WebClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverCommandProcessor;
import org.openqa.selenium.remote.RemoteWebDriver;

public class BrowserMobControl implements BrowserMob {
	private static final Log LOG = new Log();
	/**
	 * Bandwidth caps for full (browser) mode and lite mode; the constructor picks one, and a
	 * positive script override replaces it.
	 */
	private static final int FULL_MAX_BPS = 6500000;
	private static final int LITE_MAX_BPS = 1000000;
	private TestScript script;
	private JavaScriptExecutor javaScriptExecutor;
	private BrowserMobProxyHandler handler;
	private SeleniumServerBundle bundle;
	private int userNum;
	private int display;
	private UserState userState;
	private ScriptLoader downloader;
	/**
	 * Only full mode may open browsers; every openBrowser variant throws otherwise.
	 */
	private boolean fullMode;
	private LockingChainingWriter headerWriter;
	private String defaultBrowserLaunchString;
	/**
	 * Upper bound applied by setSimulatedBps, setDownstreamKbps and setUpstreamKbps.
	 */
	private int maxSimulatedBps;
	private boolean installFirebug;
	
	private Transaction activeTransaction = null;
	private TransactionStep activeStep = null;
	/**
	 * Pause totals in ms, fed by pause and waitForNetworkTrafficToStop. The step total resets on
	 * each new step and at endStep, and the transaction total at beginTransaction and
	 * endTransaction.
	 */
	private long stepPauseTime = 0;
	private long txPauseTime = 0;
	/**
	 * Non-null means a browser is open; openHttpClient then hands back the existing client instead
	 * of replacing it.
	 */
	private ActiveBrowserInterface activeBrowser;
	private WebClient activeSimulatedBrowser;
	private BrowserMobHttpClient activeHttpClient;
	/**
	 * getFlashControl checks webDriverAPI first and falls back to this handle; closeBrowser clears
	 * both.
	 */
	private BrowserMobSelenium seleniumAPI = null;
	private WebDriver webDriverAPI = null;
	private LogBuffer logBuffer;
	private DesktopController desktopController;
	private MonitoringUnitCounter monitoringUnitCounter;
	private GlobalTestContext globalTestContext;
	/**
	 * Handed to every HTTP client; endTransaction waits up to one second on it after aborting
	 * requests.
	 */
	private CountUpDownLatch shutdownLock = new CountUpDownLatch();
	/**
	 * Set by stopScript; false makes endTransaction skip the reporter.
	 */
	private boolean saveResults = true;
	/**
	 * Set on any browser-open attempt and never reset; copied onto the monitoring counter when a
	 * transaction is recorded.
	 */
	private boolean browserUsed = false;

	/**
	 * Listeners get this control and the transaction; their exceptions are logged, not propagated.
	 */
	public EventSink onEndTransaction = new EventSink();
	public EventSink onBeginTransaction = new EventSink();
	public EventSink beforeCleanup = new EventSink();
	/**
	 * Set by forceStop; the polling loops in waitFor and waitForNetworkTrafficToStop throw
	 * StoppedExecutionException once it is true.
	 */
	private boolean stopped = false;

	public BrowserMobControl(GlobalTestContext globalTestContext, TestScript script, JavaScriptExecutor javaScriptExecutor, SeleniumServerBundle bundle, int userNum, UserState userState, ScriptLoader downloader, boolean fullMode, LockingChainingWriter headerWriter, String defaultBrowserLaunchString, int display) {
		// Same as the full constructor with Firebug installation off.
		this(globalTestContext, script, javaScriptExecutor, bundle, userNum, userState, downloader, fullMode, headerWriter, defaultBrowserLaunchString, display, false);
	}

	public BrowserMobControl(GlobalTestContext globalTestContext, TestScript script, JavaScriptExecutor javaScriptExecutor, SeleniumServerBundle bundle, int userNum, UserState userState, ScriptLoader downloader, boolean fullMode, LockingChainingWriter headerWriter, String defaultBrowserLaunchString, int display, boolean firebug) {
		this.globalTestContext = globalTestContext;
		this.script = script;
		this.javaScriptExecutor = javaScriptExecutor;
		this.bundle = bundle;
		// Without a bundle the handler stays null, so the proxy headers and buffer adjustments are
		// skipped.
		if (bundle != null) {
			this.handler = bundle.getProxyHandler();
			setHttpHeaders();
		}
		this.userNum = userNum;
		this.display = display;
		this.userState = userState;
		this.downloader = downloader;
		this.fullMode = fullMode;
		this.headerWriter = headerWriter;
		this.defaultBrowserLaunchString = defaultBrowserLaunchString;
		// For example, lite mode gives 1,000,000, and an override of 250,000 replaces it. An
		// override of 0 or less keeps the mode default.
		maxSimulatedBps = fullMode ? FULL_MAX_BPS : LITE_MAX_BPS;
		if (script.getMaxBpsOverride() > 0) {
			maxSimulatedBps = script.getMaxBpsOverride();
		}
		installFirebug = firebug;
	}

	private void setHttpHeaders() {
		if (handler == null) {
			return;
		}
		if (script == null) {
			return;
		}
		Map<String, String> extraHeaders = new HashMap<String, String>();
		// The account id is turned into a string and given to the proxy handler as its
		// extra-header map.
		extraHeaders.put("accountId", script.getAccountId() + "");
		handler.setExtraHeaders(extraHeaders);
	}

	public int getDisplay() {
		return display;
	}

	public void stopExpected() {
		javaScriptExecutor.stopExpected(true);
	}

	public void quickStop() {
		javaScriptExecutor.setQuickStop(true);
	}

	/**
	 * Does nothing when no proxy handler exists.
	 */
	public void adjustBrowserBufferSize(int headerBufferMultiplier) {
		if (handler != null) {
			handler.adjustListenerBuffers(headerBufferMultiplier);
		}
	}

	public BrowserMobSelenium openBrowser() {
		// No browser name and no WebDriver, so the private overload uses the default launch string
		// through the Selenium command processor.
		return openBrowser(false);
	}
	
	public BrowserMobSelenium openBrowser(boolean webDriver) {
		return openBrowser(null, webDriver);
	}
	
	public BrowserMobSelenium openBrowser(String browser) {
		// A named browser goes down the WebDriver path, not the launch-string path.
		return openBrowser(browser, true);
	}

	public WebDriver openBrowserWebDriver() {
		return openBrowserWebDriver("FF3");
	}
	
	public WebDriver openBrowserWebDriver(String browser) {
		if (!fullMode) {
			throw new RuntimeException("openBrowser() called when it was not expected!");
		}

		// Closing first keeps one browser per user; with activeBrowser now null, openHttpClient
		// shuts the old client and builds a fresh one.
		if (activeBrowser != null) {
			closeBrowser();
		}
		// Set before the try, so a failed launch still counts as browser use.
		browserUsed = true;
		boolean bReportError = false;
		try {
			BrowserMobHttpClient httpClient = openHttpClient();
			// The client is prepared and attached to the proxy before the browser starts, so the
			// browser's first requests already pass through it.
			httpClient.prepareForBrowser();
			handler.setHttpClient(httpClient);
			bundle.setInstallFirebug(installFirebug);			
			
			RemoteWebDriver driver = BrowserMobWebDriverFactory.openBrowser(browser, bundle, display);
			// A null driver means the factory did not recognise the name; bReportError lets this
			// exception escape unwrapped, while other failures become InternalBrowserMobException.
			if (driver == null) {
				bReportError = true;
				throw new RuntimeException("Unsupported browser: " + browser);
			}
			
			this.activeBrowser = new WebDriverActiveBrowser(driver);
			this.activeBrowser.setMonitoringUnitCounter(this.monitoringUnitCounter);

			// Positions, sizes and focuses the new window.
			driver.executeScript(getNewBrowserSetupJS());
			
			webDriverAPI = driver;
			return webDriverAPI;
		} catch (Exception e) {
			// The cast holds because bReportError is only set just before a RuntimeException is
			// thrown.
			if(bReportError)
				throw (RuntimeException)e;
			
			throw new InternalBrowserMobException("Problem opening browser", e);
		}
	}
	
	private BrowserMobSelenium openBrowser(String browser, boolean webDriver) {
		if (!fullMode) {
			throw new RuntimeException("openBrowser() called when it was not expected!");
		}

		browserUsed = true;
		if (activeBrowser != null) {
			closeBrowser();
		}

		int port = bundle.getSeleniumPort();
		// Commands are addressed to the local Selenium server on the bundle's port.
		String baseUrl = "http://localhost:" + port;
		boolean bReportError = false;
		try {
			BrowserMobHttpClient httpClient = openHttpClient();
			httpClient.prepareForBrowser();
			handler.setHttpClient(httpClient);

			CleanableCommandProcessor activeCommandProcessor = null;
			if (webDriver) {
				WebDriver driver = BrowserMobWebDriverFactory.openBrowser(browser, bundle, display);
				if (driver == null) {
					bReportError = true;
					throw new RuntimeException("Unsupported browser: " + browser);
				}
				// Wrapping the driver in a Selenium command processor lets the same
				// BrowserMobSelenium API drive it.
				WebDriverWrappedCommandProcessor cmdProcessor = new WebDriverWrappedCommandProcessor(this, new WebDriverCommandProcessor(baseUrl, driver) );
				activeCommandProcessor = cmdProcessor;
				this.activeBrowser = cmdProcessor;
			} else {
				String browserLaunchString;
				// A null name falls back to the default launch string. A lookup failure from
				// BrowserLocationFactory is marked so it escapes as given.
				if (browser == null) {
					browserLaunchString = defaultBrowserLaunchString;
				} else {
					try {
						browserLaunchString = BrowserLocationFactory.getBrowserLaunchString(browser);
					} catch (RuntimeException e) {
						bReportError = true;
						throw e;
					}
				}
				
				// The "$display$" placeholder becomes the display number, e.g. "3" for display 3.
				BrowserMobCommandProcessor cmdProcessor = new BrowserMobCommandProcessor(this, "localhost", port, browserLaunchString.replace("$display$", String.valueOf(display)), baseUrl);
				activeCommandProcessor = cmdProcessor;
				this.activeBrowser = cmdProcessor;
				activeCommandProcessor.start("captureNetworkTraffic=true");
			}
			// Both branches run the same window-setup script through getEval once the processor is
			// ready.
			activeCommandProcessor.doCommand("getEval", new String[]{getNewBrowserSetupJS()});
			// Done after activeBrowser is assigned, so the browser counts into the current
			// transaction's counter.
			this.activeBrowser.setMonitoringUnitCounter(this.monitoringUnitCounter);

			seleniumAPI = new BrowserMobSelenium(activeCommandProcessor, handler);
			return seleniumAPI;
		} catch (Exception e) {
			if(bReportError)
				throw (RuntimeException)e;
			
			throw new InternalBrowserMobException("Problem opening browser", e);
		}
	}

	private String getNewBrowserSetupJS() {
		// Windows gets a larger window at the origin; other systems get a smaller one offset by
		// one pixel.
		if (Os.isWin) {
			return "window.moveTo(0,0); window.resizeTo(1280,996); window.focus();";

		} else {
			return "window.moveTo(1,1); window.resizeTo(1021,737); window.focus();";
		}
	}

	public BrowserMobHttpClient openHttpClient() {
		// While a browser is open, its proxied client is returned, so script and browser traffic
		// share one recorder.
		if (activeBrowser != null) {
			return activeHttpClient;
		}
		if (activeHttpClient != null) {
			closeHttpClient();
		}
		// A new client takes the current counter and step, then gets the bandwidth cap through
		// setSimulatedBps, which needs activeHttpClient already assigned.
		activeHttpClient = new BrowserMobHttpClient(headerWriter, shutdownLock, globalTestContext);
		activeHttpClient.setMonitoringUnitCounter(this.monitoringUnitCounter);
		activeHttpClient.setActiveStep(activeStep);
		setSimulatedBps(maxSimulatedBps);

		return activeHttpClient;
	}
	
	public BrowserMobFlash getFlashControl( String id ) {
		if (webDriverAPI != null) {
			return new BrowserMobFlashWebDriver(webDriverAPI, id);
		} else if (seleniumAPI != null) {
			return new BrowserMobFlashSelenium(seleniumAPI, id);
		}
		// Null when no browser is open.
		return null;
	}
	
	public BrowserMobHttpClient getActiveHttpClient() {
		return activeHttpClient;
	}

	public DesktopController getDesktopController() throws Exception {
		// Created lazily once; cleanup closes it and resets it to null.
		if (desktopController == null) {
			desktopController = new BrowserMobDesktopController(display, this);
		}
		return desktopController;
	}

	public String getLocation() {
		return globalTestContext.getLocation();
	}

	public Transaction beginTransaction() {
		// Only a missing transaction creates a new one. Otherwise the existing one is returned and
		// onBeginTransaction fires again for it.
		if (activeTransaction == null) {
			txPauseTime = 0;
			stepPauseTime = 0;
			monitoringUnitCounter = new MonitoringUnitCounter();
			if (activeBrowser != null) {
				activeBrowser.setMonitoringUnitCounter(monitoringUnitCounter);
			}

			if (activeHttpClient != null) {
				activeHttpClient.setMonitoringUnitCounter(monitoringUnitCounter);
			}

			// For example, user 4 with a count of 7 gets "4-7"; endTransaction increments the
			// count, so ids differ per transaction.
			final String txId = userNum + "-" + getTxCount();
			activeTransaction = new Transaction(txId, script, new Date());
			activeTransaction.setSuccess(true);
			activeTransaction.setUserNum(userNum);
			if (activeHttpClient != null) {
				activeHttpClient.setActiveTransaction(activeTransaction);
			}
			globalTestContext.getReporter().startTx();
		}
		try {
			onBeginTransaction.dispatch(this, activeTransaction);
		} catch (Exception e) {
			LOG.severe("error firing events", e);
		}
		return activeTransaction;
	}

	public TransactionStep beginStep(String label) {
		return beginStep(label, 0);
	}

	public TransactionStep beginStep(String label, int step) {
		// Newline, tab, backslash and pipe each become an underscore, e.g. "Log\tin|now" gives
		// "Log_in_now".
		label = StringUtils.replaceChars(label, "\n\t\\|", "____");
		if (activeTransaction == null) {
			beginTransaction();
		}
		// Starting a step closes the previous one, so at most one step is open.
		if (activeStep != null) {
			endStep();
		}
		activeStep = new TransactionStep(new Date(), label);
		// A step value of 0 leaves TransactionStep's own numbering untouched.
		if (step != 0) {
			activeStep.setStep(step);
		}
		stepPauseTime = 0;
		if (activeHttpClient != null) {
			activeHttpClient.setActiveStep(activeStep);
		}
		return activeStep;
	}

	public void endStep() {
		if (activeStep != null) {
			activeStep.setEnd(new Date());
			activeStep.setTimePaused(stepPauseTime);
			// A step joins the transaction's step list only here, so its objects stay out of
			// getSteps until it ends.
			activeTransaction.addStep(activeStep);
			stepPauseTime = 0;
			activeStep = null;
			if (activeHttpClient != null) {
				activeHttpClient.setActiveStep(null);
			}
			if (activeBrowser != null) {
				activeBrowser.endStep();
			}
		}
	}

	public void pause(long pauseTimeInMs, boolean includeInTimeActive) throws InterruptedException {
		// True sleeps without counting the time as paused; false counts it.
		if (includeInTimeActive) {
			activePause(pauseTimeInMs);
		} else {
			pause(pauseTimeInMs);
		}
	}

	/**
	 * A full sleep adds the requested time. An interrupt adds the time actually slept and
	 * rethrows; e.g. a 5000 ms pause cut off after 1200 ms adds 1200.
	 */
	public void pause(long pauseTimeInMs) throws InterruptedException {
		final long start = System.currentTimeMillis();
		try {
			Thread.sleep(pauseTimeInMs);
			stepPauseTime += pauseTimeInMs;
			txPauseTime += pauseTimeInMs;
		} catch (InterruptedException e) {
			final long end = System.currentTimeMillis();
			stepPauseTime += (end - start);
			txPauseTime += (end - start);
			throw e;
		}
	}

	/**
	 * Sleeps without touching the pause totals, so the wait counts as active time; an interrupt
	 * restores the flag and returns early.
	 */
	public void activePause(long pauseTimeInMs) {
		try {
			Thread.sleep(pauseTimeInMs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void endTransaction() {
		endTransaction(true);
	}

	public void endTransaction(boolean record) {
		endTransaction(record, true);
	}

	public void endTransaction(boolean record, boolean persist) {
		// Requests are aborted, and the lock waited on, even when no transaction is active.
		if (activeHttpClient != null) {
			activeHttpClient.abortActiveRequests();
		}
		try {
			if (!shutdownLock.await(1, TimeUnit.SECONDS)) {
				LOG.warn("ShutdownLock did not unlock within 1 second");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (activeTransaction != null) {
			this.userState.incrementTxCount();
			if (activeStep != null) {
				endStep();
			}
			activeTransaction.setEnd(new Date());
			activeTransaction.setTimePaused(txPauseTime);
			txPauseTime = 0;
			
			for(TransactionStep step: activeTransaction.getSteps()) {
				for(TransactionStepObject apiObj: step.getObjects()) {
					com.landelix.internal.api.TransactionStepObject obj = (com.landelix.internal.api.TransactionStepObject) apiObj;
					// Objects whose status code is still -999 get an end time of now, an active
					// time from start to end, the message "Transaction ended" and status -998.
					if(obj.getStatusCode() == -999) {
						obj.setEnd(new Date());
						obj.setTimeActive(obj.getEnd().getTime() - obj.getStart().getTime());
						obj.setErrorMessage("Transaction ended");
						obj.setStatusCode(-998);
					}
				}
			}
			
			if (!activeTransaction.isSuccess()) {
				// be a chill user when errors encountered if possible
				if(globalTestContext.isChillout()) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
			try {
				// With record false, listeners and the reporter are skipped, but the transaction
				// is still closed and cleared.
				if (record) {
					onEndTransaction.dispatch(this, activeTransaction);
				}
			} catch (Exception e) {
				LOG.severe("error firing events", e);
			}
			if (record && saveResults) {
				monitoringUnitCounter.setBrowserUsed(browserUsed);
				// The browser flag is true only if a browser is open at this moment.
				globalTestContext.getReporter().recordTx(activeTransaction, logBuffer, monitoringUnitCounter, fullMode && activeBrowser != null, userNum, display, persist);
			}
			// Cleared after reporting, so the next beginTransaction creates a new transaction.
			activeTransaction = null;
			if (activeHttpClient != null) {
				activeHttpClient.setActiveTransaction(null);
			}
		}
	}

	public Transaction getActiveTransaction() {
		return activeTransaction;
	}

	public TransactionStep getActiveStep() {
		return activeStep;
	}

	/**
	 * The proxy is detached from the HTTP client only when a browser was open, while the API
	 * handles are always cleared. The next openHttpClient then makes a fresh client.
	 */
	public void closeBrowser() {
		if (activeBrowser != null) {
			if (activeBrowser != null) {
				activeBrowser.closeBrowser();
			}
			handler.setHttpClient(null);
			if (globalTestContext.isCleanupSslAfterEachTest()) {
				handler.cleanup();
			}
			activeBrowser = null;
		}
		seleniumAPI = null;
		webDriverAPI = null;
	}

	public void closeHttpClient() {
		if (activeHttpClient != null) {
			activeHttpClient.shutdown();
		}
	}

	public void reportError(final String errMsg, final int errLineNumber) {
		// Starting a transaction if none is open means every error has one to attach to. Only the
		// first error message and line are kept.
		if (activeTransaction == null) {
			beginTransaction();
		}
		final Transaction lastTransaction = activeTransaction;
		if (lastTransaction.getErrorMessage() == null) {
			lastTransaction.setErrorMessage(errMsg);
			lastTransaction.setErrorLineNumber(errLineNumber);
			lastTransaction.setSuccess(false);
		}
		// The transaction is closed unrecorded, then dispatched and recorded here with persist
		// true, whatever saveResults is.
		endTransaction(false);
		try {
			onEndTransaction.dispatch(this, lastTransaction);
		} catch (Exception e) {
			LOG.severe("error firing events", e);
		}
		// endTransaction does not replace the counter, so this is still the closed transaction's
		// counter.
		this.monitoringUnitCounter.setBrowserUsed(browserUsed);
		globalTestContext.getReporter().recordTx(lastTransaction, logBuffer, monitoringUnitCounter, fullMode && activeBrowser != null, userNum, display, true);
	}

	public void cleanup() {
		// The finally block runs the releases even if endTransaction throws, and each release has
		// its own try so one failure does not skip the rest.
		try {
			endTransaction();
		} finally {
			try {
				beforeCleanup.dispatch(this, activeTransaction);
			} catch (Exception e) {
				LOG.severe("error firing events", e);
			}
			try {
				closeBrowser();
			} catch (Exception e) {
				LOG.severe("Problem shutting down browser", e);
			}
			try {
				closeHttpClient();
			} catch (Exception e) {
				LOG.severe("Problem shutting down HTTP client", e);
			}
			if (handler != null) {
				handler.resetListenerBuffers();
			}
			if (desktopController != null) {
				desktopController.close();
				desktopController = null;
			}
		}
	}

	public void setSimulatedBps(int simulatedBps) {
		// The value is capped at maxSimulatedBps and then multiplied by 1000 for both directions;
		// e.g. a request of 2,000,000 in lite mode is capped to 1,000,000 and passed as
		// 1,000,000,000. The product is a long, so it does not overflow.
		simulatedBps = Math.min(maxSimulatedBps, simulatedBps);
		if (activeHttpClient != null) {
			activeHttpClient.setDownstreamKbps(simulatedBps * 1000L);
			activeHttpClient.setUpstreamKbps(simulatedBps * 1000L);
		}
	}

	public void setDownstreamKbps(long downstreamKbps) {
		// The cap is applied as given, with no scaling; e.g. 5,000,000 in lite mode becomes
		// 1,000,000.
		downstreamKbps = Math.min(maxSimulatedBps, downstreamKbps);
		if (activeHttpClient != null) {
			activeHttpClient.setDownstreamKbps(downstreamKbps);
		}
	}

	public void setUpstreamKbps(long upstreamKbps) {
		upstreamKbps = Math.min(maxSimulatedBps, upstreamKbps);
		if (activeHttpClient != null) {
			activeHttpClient.setUpstreamKbps(upstreamKbps);
		}
	}

	public void setLatency(long latency) {
		// Negative latencies are ignored.
		if (activeHttpClient != null && latency >= 0) {
			activeHttpClient.setLatency(latency);
		}
	}

	public int getUserNum() {
		return userNum;
	}

	public int getTxCount() {
		return userState.getTxCount();
	}

	public String filePath(String name) {
		// The downloader resolves the name against this script; getCSV, getCSVSingleColumn and
		// getFile all go through here.
		return downloader.getFilePath(script, name);
	}

	public void log(String log) {
		if (logBuffer != null) {
			logBuffer.log(log);
		}
	}

	public boolean isValidation() {
		return globalTestContext.isValidation();
	}

	public String toJson(NativeObject jsObj) {
		return "NOT IMPLEMENTED: " + jsObj.toString();
	}

	public void setLogBuffer(LogBuffer logBuffer) {
		this.logBuffer = logBuffer;
	}

	public CSVTable getCSV(String name) {
		try {
			return globalTestContext.getCSV(filePath(name));
		} catch (IOException e) {
			// I/O failures surface as an unchecked RuntimeException.
			throw new RuntimeException("Problem fetching CSV file");
		}
	}

	public CSVTable getCSVSingleColumn(String name) {
		try {
			return globalTestContext.getCSVSingleColumn(filePath(name));
		} catch (IOException e) {
			throw new RuntimeException("Problem fetching CSV file");
		}
	}

	public File getFile(String name) {
		File fi = null;
		try {
			fi = globalTestContext.getFile(filePath(name));
			// The file is closed before it is returned; a null result is passed through.
			if (fi != null) {
				fi.close();
			}
			return fi;
		} catch (Exception e) {
			throw new RuntimeException("Problem fetching file");
		}
	}

	public void stoppage(Throwable cause, boolean timeoutMet, boolean stopped) {
		String msg;
		// Message precedence: timeout, then stop request, then the cause's own message.
		if (timeoutMet) {
			msg = "Script took too long and reached timeout limit. If you need the script to run longer, please contact support@helpdesk.example to ask for an override or use the browserMob.isValidation() API to pause for less time during validation attempts.";
		} else if (stopped) {
			msg = "Stop requested";
		} else {
			msg = cause.getMessage();
		}
		// The flags go on the transaction before reportError records it. With no open transaction,
		// reportError starts a fresh one without these flags.
		if (activeTransaction != null) {
			activeTransaction.setStopped(true);

			if (timeoutMet) {
				activeTransaction.setTimedOut(true);
			}
		}
		reportError(msg, 0);
	}

	public void forceStop() {
		// Setting the flag makes pending waits throw; the browser is then force-stopped and the
		// client stopped.
		stopped = true;
		if (activeBrowser != null) {
			activeBrowser.forceStop();
		}
		if (activeHttpClient != null) {
			activeHttpClient.stopAndCleanup();
		}
	}

	/**
	 * Returns capture group 1 of each match, so the regex needs a group; e.g. "a=1 a=2" with
	 * "a=(\d)" gives ["1","2"]. Null content gives an empty array.
	 */
	public String[] findRegexMatches(String content, String regex) {
		if (content == null) {
			return new String[]{};
		}
		List<String> matches = new ArrayList<String>();
		Matcher matcher = globalTestContext.getPattern(regex).matcher(content);
		while (matcher.find()) {
			matches.add(matcher.group(1));
		}
		return matches.toArray(new String[matches.size()]);
	}

	public void waitForNetworkTrafficToStop(final long quietPeriodInMs, final long timeoutInMs) {
		final long start = System.currentTimeMillis();
		// Polls until no recorded object lacks an end time and the latest end is at least
		// quietPeriodInMs old. With no objects at all, lastCompleted stays null and the condition
		// never holds.
		final boolean result = ThreadUtils.waitFor(new ThreadUtils.WaitCondition() {
			public boolean checkCondition(long elapsedTimeInMs) {
				if (BrowserMobControl.this.stopped) {
					throw new StoppedExecutionException("Script stopped while waiting for network traffic to stop");
				}

				Date lastCompleted = null;
				if (activeTransaction != null) {
					for (TransactionStep step : activeTransaction.getSteps()) {
						for (TransactionStepObject apiObj : step.getObjects()) {
							com.landelix.internal.api.TransactionStepObject obj = (com.landelix.internal.api.TransactionStepObject) apiObj;
							if (obj.getEnd() == null) {
								return false;
							}
							if (obj.getEnd() != null) {
								if (lastCompleted == null) {
									lastCompleted = obj.getEnd();
								} else if (obj.getEnd().after(lastCompleted)){
									lastCompleted = obj.getEnd();
								}
							}
						}
					}
				}
				// The open step is scanned separately because endStep has not yet added it to the
				// transaction.
				if (activeStep != null) {
					for (TransactionStepObject apiObj : activeStep.getObjects()) {
						com.landelix.internal.api.TransactionStepObject obj = (com.landelix.internal.api.TransactionStepObject) apiObj;
						if (obj.getEnd() == null) {
							return false;
						}
						if (obj.getEnd() != null) {
							if (lastCompleted == null) {
								lastCompleted = obj.getEnd();
							} else if (obj.getEnd().after(lastCompleted)){
								lastCompleted = obj.getEnd();
							}
						}
					}
				}
				return lastCompleted != null && System.currentTimeMillis() - lastCompleted.getTime() >= quietPeriodInMs;
			}
		}, TimeUnit.MILLISECONDS, timeoutInMs);
		final long end = System.currentTimeMillis();
		final long time = end - start;
		if(result) {
			// On success, only min(quiet period, elapsed) is counted as paused; e.g. a 2000 ms
			// quiet period reached after 3500 ms adds 2000.
			stepPauseTime += Math.min(quietPeriodInMs, time);
			txPauseTime += Math.min(quietPeriodInMs, time);
		}
		if (!result) {
			throw new RuntimeException("Timed out after " + timeoutInMs + " ms while waiting for network traffic to stop");
		}
	}

	public void adjustBrowserTimeout(final long timeout) {
		// Both client timeouts become twice the given value, e.g. 30000 becomes 60000; an HTTP
		// client must already exist.
		activeHttpClient.setConnectionTimeout((int) timeout * 2);
		activeHttpClient.setSocketOperationTimeout((int) timeout * 2);
	}

	public LockingChainingWriter getHeaderWriter() {
		return headerWriter;
	}

	public void setHeaderWriter(LockingChainingWriter headerWriter) {
		// The current client gets the new writer at once; clients created later take it in
		// openHttpClient.
		this.headerWriter = headerWriter;
		if (activeHttpClient != null) {
			activeHttpClient.setHeaderWriter(headerWriter);
		}
	}

	public BrowserMobSelenium getActiveBrowser() {
		// Only the Selenium handle; it is null when the browser was opened through
		// openBrowserWebDriver.
		return seleniumAPI;
	}
	
	public WebDriver getActiveWeDriver() {
		return webDriverAPI;
	}

	public boolean isFullMode() {
		return fullMode;
	}

	public void stopScript(boolean saveResults) {
		// Stored before stopping, so an endTransaction during shutdown sees the new value.
		this.saveResults = saveResults;
		stopExpected();
		javaScriptExecutor.stop(true);
	}

	public boolean waitFor(final WaitForCallback callback, final long timeoutInMs) {
		// Checks the callback every 100 ms until it returns true or the timeout passes; a forced
		// stop throws instead.
		return ThreadUtils.waitFor(new ThreadUtils.WaitCondition() {
			public boolean checkCondition(long elapsedTimeInMs) {
				if (BrowserMobControl.this.stopped) {
					throw new StoppedExecutionException("Script stopped while waiting for condition");
				}
				return callback.callback();
			}
		}, TimeUnit.MILLISECONDS, timeoutInMs, TimeUnit.MILLISECONDS, 100);
	}

	public String newEmailAddress() {
		// The local part is a random UUID, so each call gives a new address.
		return UUID.randomUUID() + "@testmail.example";
	}
}
