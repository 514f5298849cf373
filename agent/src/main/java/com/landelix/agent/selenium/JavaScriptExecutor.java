/*
 * Runs test scripts again and again on its own thread inside a Rhino context, one pass per
 * selected script, until the run count is used up or a stop is requested. Each pass asks the
 * ScriptSelector for a script and builds a fresh BrowserMobControl, which scripts see as
 * browserMob. The script is compiled once per external id and run between the beforeExecution and
 * afterExecution events. Thrown exceptions are split into stoppages (timeout, requested stop,
 * stack overflow), which go to BrowserMobControl.stoppage, and script errors, which go to
 * reportError; then the control is cleaned up. stop, checkTimeout and startAndWait act from other
 * threads through the shared stopped, quickStop, timeoutMet and executingScript flags.
 */
package com.landelix.agent.selenium;

import com.landelix.agent.ScriptLoader;
import com.landelix.agent.api.BrowserMobControl;
import com.landelix.agent.api.GlobalTestContext;
import com.landelix.agent.api.InternalBrowserMobException;
import com.landelix.agent.api.UserState;
import com.landelix.agent.selenium.launchers.BrowserMobFirefoxLauncher;
import com.landelix.core.event.EventSink;
import com.landelix.core.io.LockingChainingWriter;
import com.landelix.core.rhino.SandboxedContextFactory;
import com.landelix.core.rhino.StoppableContext;
import com.landelix.core.rhino.StoppedExecutionException;
import com.landelix.core.util.Log;
import com.landelix.core.util.ThreadUtils;
import com.landelix.internal.api.TestScript;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.server.browserlaunchers.BrowserLauncherFactory;

public class JavaScriptExecutor implements Runnable {
	
	private static final Log LOG = new Log();

	/**
	 * Default total script time in milliseconds: 1000 * 60 * 2 = 120000, two minutes; used by the
	 * constructors that take no timeout.
	 */
	public static int DEFAULT_TIMEOUT = 1000 * 60 * 2;
	
	/**
	 * Context entered at the top of each pass; stop() calls its stop() from another thread to halt
	 * a running script.
	 */
	private StoppableContext jsContext;
	private BrowserMobControl browserMobControl;
	/**
	 * Compiled scripts keyed by TestScript external id, kept across passes so each script is
	 * downloaded and compiled only on first use.
	 */
	private Map<String, Script> scriptCache = new HashMap<String, Script>();
	/**
	 * Set by the script side through setQuickStop and cleared at the start of each pass; while
	 * true, a non-forced stop acts as a forced one.
	 */
	private boolean quickStop;
	/**
	 * Set by checkTimeout just before it force stops, so the catch in run() treats the resulting
	 * exception as a stoppage; cleared each pass.
	 */
	private boolean timeoutMet;
	/**
	 * True only while rhinoScript.exec runs; checkTimeout measures elapsed time only then.
	 */
	private boolean executingScript;
	private final AtomicInteger screenshotCounter = new AtomicInteger();
	private String defaultBrowserLaunchString;

    private ScriptSelector scriptSelector;
	private int userNum;
	private int display;
	private ScriptLoader downloader;
	private boolean rbu;
	/**
	 * stopped and finished start true so the first start() launches a thread; start() clears both
	 * and run()'s final block sets them again.
	 */
	private boolean stopped = true;
	private boolean finished = true;
	private GlobalTestContext globalTestContext;
	private SeleniumServerBundle bundle;
	private UserState userState = new UserState();
	private long lastScriptStart;
	/**
	 * Per-pass limit in milliseconds, either the script's own override or defaultScriptTimeout,
	 * which keeps the constructor value for restoring it.
	 */
	private long scriptTimeout;
	private long defaultScriptTimeout;
	private Thread thread;
	/**
	 * Number of passes run() makes; effectively unbounded until startAndWait sets it to 1.
	 */
	private int runCount = Integer.MAX_VALUE;
	/**
	 * When true, a detected stop is only logged instead of being reported through stoppage; run()
	 * never resets it.
	 */
	private boolean stopExpected;
	private LockingChainingWriter headerWriter;
	private boolean installFirebug;
	/**
	 * When false, a pass that ended in a script error skips browserMobControl.cleanup.
	 */
	private boolean terminateOnError = true;
	
	// public event sinks
	public EventSink beforeExecution = new EventSink();
	public EventSink afterExecution = new EventSink();
	/**
	 * Handed to each pass's BrowserMobControl, so listeners added here receive transaction and
	 * cleanup events from every pass.
	 */
	public EventSink onBeginTransaction = new EventSink();
	public EventSink onEndTransaction = new EventSink();
	public EventSink beforeCleanup = new EventSink();

	/**
	 * Names added to the sandboxed context factory's visible classes in the static block.
	 */
	static String[] JS_AVAILABLE_PACKAGES = {
		"org.openqa.selenium",
		"com.landelix.agent"
	};
	
	/**
	 * Imported into the script scope with importClass, in full mode only, so scripts can write By
	 * without a package prefix.
	 */
	static String[] JS_WEBDRIVER_CLASSES = {
	    "org.openqa.selenium.By"
	};

	private static final boolean DEFAULT_TERMINATE_ON_ERROR = true;

	static {
		SandboxedContextFactory contextFactory = new SandboxedContextFactory();
		for (String c : JS_AVAILABLE_PACKAGES) {
			contextFactory.visibleClasses().add(c);
		}
		// Makes the sandboxed factory the global one, which run() relies on when it enters a
		// context and casts it to StoppableContext.
		ContextFactory.initGlobal(contextFactory);
		// Registers the "bm-firefox" launcher name with Selenium so browser launch strings can use
		// it.
		BrowserLauncherFactory.addBrowserLauncher("bm-firefox", BrowserMobFirefoxLauncher.class);
	}
	
	/**
	 * Uses the two-minute default timeout, no Firebug, and terminate-on-error.
	 */
	public JavaScriptExecutor(GlobalTestContext globalTestContext, ScriptSelector scriptSelector, int userNum, ScriptLoader downloader, boolean rbu, String defaultBrowserLaunchString, int display) {
		this(globalTestContext, scriptSelector, userNum, downloader, rbu, defaultBrowserLaunchString, display, DEFAULT_TIMEOUT, false, true);
	}

	public JavaScriptExecutor(GlobalTestContext globalTestContext, ScriptSelector scriptSelector, int userNum, ScriptLoader downloader, boolean rbu, String defaultBrowserLaunchString, int display, boolean firebug) {
		this(globalTestContext, scriptSelector, userNum, downloader, rbu, defaultBrowserLaunchString, display, DEFAULT_TIMEOUT, firebug, true);
	}

	public JavaScriptExecutor(GlobalTestContext globalTestContext, ScriptSelector scriptSelector, int userNum, ScriptLoader downloader, boolean rbu, String defaultBrowserLaunchString, int display, int scriptTimeout) {
		this(globalTestContext, scriptSelector, userNum, downloader, rbu, defaultBrowserLaunchString, display, scriptTimeout, false, true);
	}
	
	public JavaScriptExecutor(GlobalTestContext globalTestContext, ScriptSelector scriptSelector, int userNum, ScriptLoader downloader, boolean rbu, String defaultBrowserLaunchString, int display, int scriptTimeout, boolean firebug, boolean terminateOnError) {
		this.globalTestContext = globalTestContext;
		this.scriptSelector = scriptSelector;
		this.userNum = userNum;
		this.downloader = downloader;
		this.rbu = rbu;
		this.display = display;
		this.scriptTimeout = scriptTimeout;
		this.defaultScriptTimeout = scriptTimeout;
		this.installFirebug = firebug;
		this.terminateOnError = terminateOnError;
		this.defaultBrowserLaunchString = defaultBrowserLaunchString;
		
		// In FULL mode the bundle for this display is fetched once here; in LITE mode it stays
		// null and is passed as null to every BrowserMobControl.
		if(rbu) {
			LOG.info("FULL mode starting up with DISPLAY:%d starting up", this.display);
			this.bundle = SeleniumServerFactory.getBundle(this.display);
		} else {
			LOG.info("LITE mode starting up");
		}
	}

	/**
	 * Starts a new thread only after the previous run() has finished; otherwise it logs and
	 * returns without starting anything.
	 */
	public synchronized void start() {
		if (this.finished) {
			this.finished = false;
			this.stopped = false;
			LOG.info("Starting script executor " + this.userNum);
			this.thread = new Thread(this, "JavaScript Executor (" + this.userNum + ")");
			this.thread.start();
		} else {
			LOG.info("Attempted to start executor, but it seems one is still running, so not starting it for now");
		}
	}

	@Override
    public void  run() {
		if (LOG.isDebugEnabled()) {
		    LOG.debug("run() BEGIN");
		}
		
		try {
			for (int i=0; i<this.runCount; i++) {
				// Reset each pass so a quick stop or timeout from the previous script does not
				// carry over.
				this.quickStop = false;
				this.timeoutMet = false;
				
				// Graceful stops are only seen here, between passes; a script already running is
				// left to finish.
				if (this.stopped) {
				    LOG.info("Graceful stop detected");
					break;
				}
				
				TestScript script = this.scriptSelector.selectScript();
				setBrowserMobControl(new BrowserMobControl(
				                        this.globalTestContext, 
				                        script, 
				                        this, 
				                        this.bundle, 
				                        this.userNum, 
				                        this.userState, 
				                        this.downloader, 
				                        this.rbu,
			                            this.headerWriter,
			                            this.defaultBrowserLaunchString,
			                            this.display, 
			                            this.installFirebug));

				this.browserMobControl.onBeginTransaction = this.onBeginTransaction;
				this.browserMobControl.onEndTransaction = this.onEndTransaction;
				this.browserMobControl.beforeCleanup = this.beforeCleanup;
				
				Throwable throwable = null;
				try {
				    // The cast relies on the global factory installed in the static block
				    // producing StoppableContext instances.
				    this.jsContext = (StoppableContext) ContextFactory.getGlobal().enterContext();
					// Deep recursion past 50 frames raises an EvaluatorException that the catch
					// below treats as a stoppage, not a script error.
					this.jsContext.setMaximumInterpreterStackDepth(50);
					this.jsContext.reset();
					
					// A new ImporterTopLevel each pass gives scripts importClass and keeps globals
					// from one pass out of the next.
					Scriptable scope = new ImporterTopLevel(this.jsContext);
					scope.put("browserMob", scope, this.browserMobControl);
					
					if (this.browserMobControl.isFullMode()) {
						// import webdriver classes
						StringBuilder builder = new StringBuilder();
						for (String c : JS_WEBDRIVER_CLASSES) {
							builder.append("importClass(Packages.").append(c).append(");\n");
						}
						// With the single listed class the evaluated text is
						// "importClass(Packages.org.openqa.selenium.By);\n".
						this.jsContext.evaluateString(scope, builder.toString(), "imports", 0, null);
					}
					
					// Compiling before lastScriptStart is set keeps download and compile time out
					// of the timeout.
					Script rhinoScript = compileScript(script);
					
					this.lastScriptStart = System.currentTimeMillis();
					// A script's own total time override applies only when it is positive and the
					// test is not in chillout mode; otherwise the executor's own timeout applies.
					if (!this.globalTestContext.isChillout() && script.getMaxTotalTimeOverride() > 0) {
						// For example an override of 300000 gives this pass five minutes instead
						// of the default.
						this.scriptTimeout = script.getMaxTotalTimeOverride();
					} else {
						this.scriptTimeout = this.defaultScriptTimeout;
					}
					
					this.beforeExecution.dispatch(this, this.browserMobControl);
					try {
						this.executingScript = true;
						rhinoScript.exec(this.jsContext, scope);
					} finally {
						this.executingScript = false;
					}
				} catch (Throwable t) {
				    LOG.warn("Got script exception: %s", t.getMessage());
					Throwable stopped = t;
					boolean maxStackDepth = false;
					if (t instanceof EvaluatorException) {
						EvaluatorException ee = (EvaluatorException) t;
						// Rhino's stack-depth error is recognised only by this message prefix.
						maxStackDepth = ee.getMessage().startsWith("Exceeded maximum stack depth");
						if (!maxStackDepth && stopped instanceof WrappedException) {
							WrappedException we = (WrappedException) stopped;
							stopped = we.getWrappedException();
						}
					}
					
					// A stoppage is a stack overflow, a timeout whose cause is not an internal
					// error, or a requested stop that surfaced as StoppedExecutionException or
					// InterruptedException; anything else is kept as a script error.
					if (maxStackDepth || ((this.timeoutMet && !(stopped instanceof InternalBrowserMobException)) || (this.stopped && (stopped instanceof StoppedExecutionException || stopped instanceof InterruptedException)))) {
						// Clears the interrupt flag that stop() may have set, so cleanup and the
						// pause between passes are not interrupted.
						Thread.interrupted();
						
						if (!this.stopExpected) {
    						LOG.info("Detected a stop request: " + stopped.getMessage());
        					this.browserMobControl.stoppage(stopped, this.timeoutMet, this.stopped);
						} else {
    						LOG.info("Automated stop took place, but it was expected so not reporting it as stoppage");
						}
					} else {
					    throwable = t;
					}
				} finally {
				    LOG.info("Script complete.");
				    
					// Cleanup is skipped only when a script error occurred and terminateOnError is
					// false.
					boolean terminate = true;
					try {
        				if (throwable != null) {
        				    if (!this.terminateOnError) {
        				        terminate = false;
        				    }
        					
        					// A JavaScriptException comes from a script throw; its thrown value
        					// and line are reported.
        					if (throwable instanceof JavaScriptException) {
        						JavaScriptException e = (JavaScriptException) throwable;
        						this.browserMobControl.reportError(e.getValue().toString(), e.lineNumber());
        					} else if (throwable instanceof RhinoException) {
        						RhinoException e = (RhinoException) throwable;
        						// Internal failures reset this display's Firefox launchers and are
        						// logged instead of reported as a script error.
        						if (e instanceof WrappedException && ((WrappedException)e).getWrappedException() instanceof InternalBrowserMobException) {
        							BrowserMobFirefoxLauncher.reset(this.display);
        							LOG.severe("Internal error detected, resetting browser launchers (display " + this.display + ")", throwable);
        						} else {
        							String details = e.details();
        							Throwable cause = e.getCause();
        							if (cause != null) {
        								if (cause instanceof WebDriverException) {
        									WebDriverException we = (WebDriverException) cause;
        									// Keeps only the text before "\nSystem info:", for
        									// example "Element not found\nSystem info: ..." gives
        									// "Element not found"; a message that splits to
        									// nothing falls back to the whole message.
        									String[] ary = we.getMessage().split("\nSystem info:");
        									if (ary.length > 0) {
        										details = ary[0];
        									} else {
        										details = we.getMessage();
        									}
        								} else {
        									details = cause.getMessage();
        								}
        							}
        							this.browserMobControl.reportError(details, e.lineNumber());
        						}
        					} else {
        					    LOG.info("Unexpected error while running statement in test", throwable);
        						// Errors from outside Rhino carry no script line, so 0 is
        						// reported.
        						this.browserMobControl.reportError("Unexpected Error:" + throwable.getMessage(), 0);
        					}
        				}
					} catch (Throwable t) {
					    // Reporting failures are only logged so cleanup and the context exit below
					    // still run.
					    LOG.severe("Problem while trying to report errors and/or cleanup", t); 
					} finally {
					    try {
					        if (terminate) {
					            this.browserMobControl.cleanup();
					        }
					    } catch (Exception e) {
					        LOG.severe("Unable to cleanup", e);
					    }
					    // Leaves the context entered at the top of this pass.
					    if (Context.getCurrentContext() != null) {
					        Context.exit();
					    }
					}
				}
				
				// Dispatched after cleanup on every pass, whether it ended normally, by stoppage
				// or by error.
				this.afterExecution.dispatch(this, this.browserMobControl);

				// short pause between runs
				ThreadUtils.sleep(TimeUnit.MILLISECONDS, 50);
			}
		} catch (Exception e) {
		    LOG.severe("error:", e);
		} finally {
			// Marks the executor finished so start() can launch again and startAndWait's wait
			// ends, even after an unexpected exception.
			this.browserMobControl = null;
			this.stopped = true;
			this.finished = true;
		}
		
		if (LOG.isDebugEnabled()) {
		    LOG.debug("run() END");
		}
	}
	
	private Script compileScript(TestScript script) throws IOException {
		Script rhinoScript = this.scriptCache.get(script.getExternalId());
		if (rhinoScript == null) {
			String str = this.downloader.getScriptContents(script);
			rhinoScript = this.jsContext.compileReader(new StringReader(str), script.getName(), 1, null);
			this.scriptCache.put(script.getExternalId(), rhinoScript);
		}
		return rhinoScript;
	}
	
	protected void setBrowserMobControl(BrowserMobControl browserMobControl) {
		this.browserMobControl = browserMobControl;
	}

	/**
	 * Always sets stopped so run() ends after the current pass; only a forced or quick stop also
	 * halts the context, interrupts the thread and force stops the control, and run() then
	 * classifies the resulting exception as a stoppage.
	 */
	public synchronized void stop(boolean force) {
		this.stopped = true;
		if (!force && !this.quickStop) {
		    LOG.info("Gracefully stopping script execution");
		} else {
			if (force) {
			    LOG.info("Force stopping script execution");
			} else {
			    LOG.info("Soft stop, but script asked for quick stop, so now it's a force stop");
			}
			
			if (this.jsContext != null) {
				this.jsContext.stop();
			}

			if (this.thread != null) {
			    this.thread.interrupt();
			}
			
			// run() clears the field without the lock, so it is read once.
			BrowserMobControl control = this.browserMobControl;
			if (control != null) {
				control.forceStop();
			}
		}
	}

	public synchronized boolean isStopped() {
		return this.stopped;
	}
	
	/**
	 * Limits the run to a single pass, then blocks until run() sets finished.
	 */
	public void startAndWait() {
		this.runCount = 1;
		start();
		
		new TimeLimiter(this);
		ThreadUtils.waitFor(new ThreadUtils.WaitCondition() {
			@Override
            public boolean checkCondition(long elapsedTimeInMs) {
				return JavaScriptExecutor.this.finished;
			}
		});
	}
	
	/**
	 * Skipped when timeout checking is off globally or a stop is already under way. With
	 * lastScriptStart 10000 and scriptTimeout 120000, a check after 130000 force stops the script.
	 */
	void checkTimeout() {
		if (!this.globalTestContext.isCheckTimeout() || this.stopped) return;
		
		if (this.executingScript) {
			long now = System.currentTimeMillis();
			if (this.lastScriptStart + this.scriptTimeout < now) {
			    LOG.info("Timeout detected, force stopping now");
				this.timeoutMet = true;
				stop(true);
			}
		}
	}
	
	/**
	 * Makes the next non-forced stop() behave as forced; run() clears it at the start of each
	 * pass.
	 */
	public void setQuickStop(boolean quickStop) {
		this.quickStop = quickStop;
	}
	
	public void stopExpected(boolean stopExpected) {
		this.stopExpected = stopExpected;
	}

    /**
     * Passed to each BrowserMobControl built afterwards, so it takes effect from the next pass.
     */
    public void setHeaderWriter(LockingChainingWriter headerWriter) {
        this.headerWriter = headerWriter;
    }

}
