/*
 * Wraps a WebDriver-backed Selenium command processor so that script commands gain variable
 * substitution, an optional per-command delay, and derived verify, assert, waitFor, store and
 * AndWait forms. doCommand is the single entry point. It rewrites ${name} placeholders from values
 * saved by store commands, pauses on action-like commands and handles pause itself. It then passes
 * the command to cp when cp supports that name. Otherwise it maps the prefixed name to an is or
 * get command through getNewCommand and evaluates it with check. Failed checks travel as
 * SeleniumException("false") and are turned into readable script errors in one catch block.
 */
package com.landelix.agent.api;

import com.landelix.core.util.ThreadUtils;
import com.thoughtworks.selenium.SeleniumException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.WebDriverCommandProcessor;

public class WebDriverWrappedCommandProcessor
        implements CleanableCommandProcessor, ActiveBrowserInterface {
   private BrowserMobControl control;
   private WebDriverCommandProcessor cp;
   /**
    * Optional; while it is null, endStep counts nothing.
    */
   private MonitoringUnitCounter monitoringUnitCounter;

   /**
    * Delay in milliseconds handed to control.pause before action commands; zero or a negative
    * value skips the delay.
    */
   private long speed;
   /**
    * Defaults to 30000 ms. It limits waitFor and waitForNot polling and is passed to
    * waitForPageToLoad after AndWait commands.
    */
   private long timeout = 30000;

   /**
    * Holds variables saved by store commands, keyed by variable name. A later argument containing
    * ${name} has that text replaced by the saved value.
    */
   private Map<String, String> storedValues = new HashMap<String, String>();

   private static final int MAX_TIMEOUT = 120000;

   /**
    * Matched against the resolved is/get name, not the script name, so verifyVisible with one
    * argument resolves to isVisible, and that argument goes to getBoolean as input instead of
    * being compared as a result.
    */
   private static final Set<String> SPECIAL_CHECKS = new HashSet<String>();
   static {
      SPECIAL_CHECKS.add("isElementPresent");
      SPECIAL_CHECKS.add("isChecked");
      SPECIAL_CHECKS.add("isCookiePresent");
      SPECIAL_CHECKS.add("isEditable");
      SPECIAL_CHECKS.add("isSomethingSelected");
      SPECIAL_CHECKS.add("isVisible");
      SPECIAL_CHECKS.add("isTextPresent");
   }

   public WebDriverWrappedCommandProcessor(BrowserMobControl control, WebDriverCommandProcessor cp) {
      this.control = control;
      this.cp = cp;
   }

   public void cleanup() {
   }
   public void setSpeed(long speed) {
      this.speed = speed;
   }

    public long getSpeed() {
        return this.speed;
    }
   
   public void setTimeout(long timeout) {
      // Only an upper bound is enforced; an accepted value is also forwarded to control so the
      // browser timeout follows it.
      if (timeout > MAX_TIMEOUT) {
         throw new BrowserMobScriptException("There is a maximum timeout of " + MAX_TIMEOUT + "ms");
      }
      this.timeout = timeout;
      control.adjustBrowserTimeout(timeout);
   }
   public void closeBrowser() {
      stop();
   }
   public void forceStop() {
      cleanup();
   }

   public void setMonitoringUnitCounter(MonitoringUnitCounter monitoringUnitCounter) {
      this.monitoringUnitCounter = monitoringUnitCounter;
   }

   public void endStep() {
      if (this.monitoringUnitCounter != null) {
         this.monitoringUnitCounter.incrementPageViews();
      }
   }
    public long getTimeout() {
        return this.timeout;
    }

   public String getRemoteControlServerLocation() {
      return cp.getRemoteControlServerLocation();
   }

   private void pauseForSpeed() {
      if (speed > 0) {
         try {
            control.pause(speed);
         } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the command itself
            // continues.
            Thread.currentThread().interrupt();
         }
      }
   }

   public String doCommand(String commandName, String[] args) {
      // first we need to replace our variables
      for (Map.Entry<String, String> entry : storedValues.entrySet()) {
         for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            args[i] = arg.replace("${" + entry.getKey() + "}", entry.getValue());
         }
      }

      // Only action-like commands such as click or type are delayed; reads, checks, waits and
      // stores run without the speed pause.
      if (!(
         commandName.startsWith("wait") ||
         commandName.startsWith("pause") ||
         commandName.startsWith("open") ||
         commandName.startsWith("testComplete") ||
         commandName.startsWith("allow") ||
         commandName.startsWith("capture") ||
         commandName.startsWith("delete") ||
         commandName.startsWith("get") ||
         commandName.startsWith("is") ||
         commandName.startsWith("store") ||
         commandName.startsWith("verify") ||
         commandName.startsWith("use") ||
         commandName.startsWith("assert") ||
         commandName.startsWith("set")
         )) {
         pauseForSpeed();
      }

      // Handled here instead of by cp: args[0] is a millisecond count, and "OK" is returned
      // without calling cp.
      if (commandName.equals("pause")) {
         try {
            control.pause(Long.parseLong(args[0]));
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
         return "OK";
      }
      
      try {
         // Names cp supports natively win over every derived form below.
         if (cp.isMethodAvailable(commandName)) {
            return cp.doCommand(commandName, args);
         }

         // waitForNot and verifyNot/assertNot must be tested before waitFor and verify/assert,
         // because those shorter prefixes also match the negated names.
         if (commandName.startsWith("waitForNot")) {
            waitForNot(commandName, args);
            return null;
         } else if (commandName.startsWith("verifyNot") || commandName.startsWith("assertNot")) {
            // "assertNotVisible" becomes "assertVisible". verify strips six characters, the same
            // length as "assert", so both prefixes resolve to the same base command.
            if (verify(commandName.replaceFirst("Not", ""), args)) {
               // reported below in the same way as a failed check
               throw new SeleniumException("false");
            } else {
               return null;
            }
         } else if (commandName.startsWith("waitFor")) {
            waitFor(commandName, args);
            return null;
         } else if (commandName.startsWith("verify") || commandName.startsWith("assert")) {
            if (verify(commandName, args)) {
               return null;
            } else {
               // reported below in the same way as a failed check
               throw new SeleniumException("false");
            }
         } else if (commandName.startsWith("store")) {
            store(commandName, args);
            return null;
         } else if (commandName.endsWith("AndWait")) {
            // Drops the seven-character "AndWait", so "clickAndWait" runs click and then waits for
            // the page with the current timeout.
            String result = cp.doCommand(commandName.substring(0, commandName.length() - 7), args);
            cp.doCommand("waitForPageToLoad", new String[] {Long.toString(timeout)});
            return result;
         } else {
            throw new RuntimeException("Command " + commandName + " not supported");
         }
      } catch (SeleniumException e) {
         // Covers the check failures thrown above and the same text carrying an "ERROR: " prefix;
         // the timeout messages from waitFor are rethrown unchanged.
         if ("false".equals(e.getMessage()) || "ERROR: false".equals(e.getMessage())) {
            if (commandName.startsWith("verify") || commandName.startsWith("assert")) {
               String commandType = commandName.startsWith("verify") ? "Verification" : "Assertion";

               String commandNameWithArgs = commandName + "(";
               for (String arg : args) {
                  commandNameWithArgs += "'" + arg + "', ";
               }
               if (args.length > 0) {
                  // Removes the trailing ", ". verifyTitle with ["Home"] yields "Verification
                  // failed, verifyTitle('Home') is false.", and a call with no arguments yields
                  // "verifyTitle()".
                  commandNameWithArgs = commandNameWithArgs.substring(0, commandNameWithArgs.length() - 2);
               }
               commandNameWithArgs = commandNameWithArgs + ")";

               String message = commandType + " failed, " + commandNameWithArgs + " is false.";

               throw new BrowserMobScriptException(message);
            } else {
               // For other commands, a "false" failure becomes a null result instead of an error.
               return null;
            }
         } else {
            throw e;
         }
      }
   }

   private boolean verify(final String commandName, final String[] args) {
      // For "verifyTitle", if cp lacks isTitle but has getTitle, one argument "Home" is compared
      // with the result of getTitle.
      String newCommand = getNewCommand("verify", commandName);
      return check(newCommand, args);
   }

   /**
    * Zero arguments reads a boolean. One argument is either input to a SPECIAL_CHECKS command or
    * the expected value. With two, args[0] is input and args[1] the expected string.
    */
   private boolean check(final String commandName, final String[] args) {
      if (args.length == 0) {
         return cp.getBoolean(commandName, new String[0]);
      } else if (args.length == 1) {
         // these checks take their single argument as input rather than as the expected value
         if (SPECIAL_CHECKS.contains(commandName)) {
            return cp.getBoolean(commandName, new String[] {args[0]});
         } else {
            return args[0].equals(cp.doCommand(commandName, new String[] {}));
         }
      } else {
         return args[1].equals(cp.doCommand(commandName, new String[] {args[0]}));
      }
   }

   private void store(final String commandName, final String[] args) {
      String newCommand = getNewCommand("store", commandName);

      String val, var;
      // One argument names the variable for a getter run with no input. With more, args[0] is the
      // getter's input and args[1] the variable; an existing variable is overwritten.
      if (args.length == 1) {
         val = cp.doCommand(newCommand, new String[] {});
         var = args[0];
      } else {
         val = cp.doCommand(newCommand, new String[] {args[0]});
         var = args[1];
      }

      storedValues.put(var, val);
   }

   private void waitFor(final String commandName, final String[] args) {
      final String newCommand = getNewCommand("waitFor", commandName);

      boolean result = ThreadUtils.waitFor(new ThreadUtils.WaitCondition() {
         public boolean checkCondition(long elapsedTimeInMs) {
            return check(newCommand, args);
         }
      }, TimeUnit.MILLISECONDS, timeout, TimeUnit.MILLISECONDS, 100);
      // This message is not "false", so doCommand rethrows it as it is.
      if (!result) {
         throw new SeleniumException("Timed out after " + timeout + "ms");
      }
   }

   private void waitForNot(final String commandName, final String[] args) {
      final String newCommand = getNewCommand("waitForNot", commandName);

      boolean result = ThreadUtils.waitFor(new ThreadUtils.WaitCondition() {
         public boolean checkCondition(long elapsedTimeInMs) {
            // Negated, so the wait succeeds once the check turns false.
            return !check(newCommand, args);
         }
      }, TimeUnit.MILLISECONDS, timeout, TimeUnit.MILLISECONDS, 100);
      if (!result) {
         throw new SeleniumException("Timed out after " + timeout + "ms");
      }
   }

   /**
    * Strips the given prefix and prefers the is form over the get form. "storeText" tries isText,
    * then getText, and throws if cp supports neither.
    */
   private String getNewCommand(String originalPrefix, String commandName) {
      String isCmd = "is" + commandName.substring(originalPrefix.length());
      String getCmd = "get" + commandName.substring(originalPrefix.length());

      if (cp.isMethodAvailable(isCmd)) {
         return isCmd;
      } else if (cp.isMethodAvailable(getCmd)) {
         return getCmd;
      } else {
         throw new RuntimeException("Could not find base command for " + commandName);
      }
   }

   /**
    * These delegate straight to cp, with no substitution, speed pause or failure rewriting.
    */
   public void setExtensionJs(String s) {
      cp.setExtensionJs(s);
   }

   public void start() {
      cp.start();
   }

   public void start(String s) {
      cp.start(s);
   }

   public void start(Object o) {
      cp.start(o);
   }

   public void stop() {
      cp.stop();
   }

   public String getString(String s, String[] strings) {
      return cp.getString(s, strings);
   }

   public String[] getStringArray(String s, String[] strings) {
      return cp.getStringArray(s, strings);
   }

   public Number getNumber(String s, String[] strings) {
      return cp.getNumber(s, strings);
   }

   public Number[] getNumberArray(String s, String[] strings) {
      return cp.getNumberArray(s, strings);
   }

   public boolean getBoolean(String s, String[] strings) {
      return cp.getBoolean(s, strings);
   }

   public boolean[] getBooleanArray(String s, String[] strings) {
      return cp.getBooleanArray(s, strings);
   }
}
