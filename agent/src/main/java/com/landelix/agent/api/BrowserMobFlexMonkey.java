/*
 * Drives a Flex application by sending small XML commands to functions that the Flash object
 * exposes. The constructor waits until the element and its playFromSelenium function are present,
 * then adds a hidden input named selenium_bridge to the page. Every command, verification and
 * property read passes through callFlexMethod, which uses that input to carry the Flash return
 * value back to getEval. The constructor must therefore finish before any other method is used.
 */
package com.landelix.agent.api;

public class BrowserMobFlexMonkey {
    private BrowserMobSelenium selenium;
    private String flashObjectId;

    public BrowserMobFlexMonkey(BrowserMobSelenium selenium, long timeout, String id) {
        this.selenium = selenium;
        this.flashObjectId = id;
        // Waits for the element itself first; the loop below then waits for the Flash object to
        // expose its function.
        selenium.waitForElementPresent(flashObjectId);
        
        long start = System.currentTimeMillis();
        while (true) {
            String val = selenium.getEval("window.document.getElementById('" + flashObjectId + "').playFromSelenium");
            // getEval can return the text "null" as well as a Java null, and both mean the
            // function is not ready yet.
            if (val != null && !"null".equals(val)) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Clears the interrupt flag and keeps polling, so an interrupt neither ends the
                // wait early nor makes later sleeps fail at once.
                Thread.interrupted();
            }
            // The timeout is in milliseconds and is checked only after a failed poll and a 100 ms
            // sleep. With a timeout of 0 there is one poll, one sleep and then the exception.
            if (System.currentTimeMillis() - start <= timeout) {
                continue;
            }
            throw new RuntimeException("Timed out waiting for FlexMonkey");
        }

        // Creates the bridge input that callFlexMethod writes to and reads from. It starts with
        // the value 'novalue'.
        selenium.getEval("var i = window.document.createElement('input'); i.id = 'selenium_bridge'; i.type = 'hidden'; window.document.body.appendChild(i); i.value = 'novalue';");
    }

    public void input(String id, String value) {
        playFromSelenium("Input", id, value);
    }

    public void changeFocus(String id) {
        playFromSelenium("ChangeFocus", id);
    }

    public void open(String id) {
        playFromSelenium("Open", id);
    }

    public void change(String id, String value) {
        playFromSelenium("Change", id, value);
    }

    public void click(String id) {
        playFromSelenium("Click", id);
    }

    public void select(String id, String label) {
        playFromSelenium("Select", id, label);
    }

    public void selectText(String id, int start, int end) {
        playFromSelenium("SelectText", id, start, end);
    }

    public void verifyProperty(String id, String attribute, String expectedValue) {
        if (!verifyFromSelenium(id, attribute, expectedValue, "property")) {
            throw new BrowserMobScriptException("Verification failed, verifyProperty('" + id + "', '" + attribute + "', '" + expectedValue + "') is false.");
        }
    }

    public String getProperty(String id, String attribute) {
        return getForSelenium(id, attribute, "property");
    }

    /**
     * Builds a UIEvent element with the command, the target's automationName and one arg element
     * per extra argument. For example, selectText("f", 2, 5) sends <UIEvent command="SelectText"
     * value="f" prop="automationName"><arg value="2"/><arg value="5"/></UIEvent>. Arguments are
     * appended with their toString text as given.
     */
    public void playFromSelenium(String command, String id, Object ... args) {
        StringBuilder loc = new StringBuilder();
        loc.append("<UIEvent command=\"");
        loc.append(command);
        loc.append("\" value=\"");
        loc.append(id);
        loc.append("\" prop=\"automationName\">");
        for (Object arg : args) {
            loc.append("<arg value=\"").append(arg).append("\"/>");
        }
        loc.append("</UIEvent>");
        callFlexMethod("playFromSelenium", loc.toString());
    }

    public boolean verifyFromSelenium(String id, String attribute, String expectedValue, String type) {
        StringBuilder loc = new StringBuilder();
        loc.append("<Verify value=\"");
        loc.append(id);
        loc.append("\" prop=\"automationName\">");
        loc.append("<Attribute name=\"");
        loc.append(attribute);
        loc.append("\" expectedValue=\"");
        loc.append(expectedValue);
        loc.append("\" type=\"");
        loc.append(type);
        loc.append("\"/>");
        loc.append("</Verify>");
        String result = callFlexMethod("verifyFromSelenium", loc.toString());
        // Only the exact result "true" passes; any other text means the verification failed.
        return result.equals("true");
    }

    /**
     * Sends the same Verify element as verifyFromSelenium but without expectedValue, and returns
     * the text the Flash function gives back.
     */
    public String getForSelenium(String id, String attribute, String type) {
        StringBuilder loc = new StringBuilder();
        loc.append("<Verify value=\"");
        loc.append(id);
        loc.append("\" prop=\"automationName\">");
        loc.append("<Attribute name=\"");
        loc.append(attribute);
        loc.append("\" type=\"");
        loc.append(type);
        loc.append("\"/>");
        loc.append("</Verify>");
        return callFlexMethod("getForSelenium", loc.toString());
    }

    /**
     * The bridge is reset to 'novalue' first, so an earlier result is never read back. Then an
     * onClick handler is installed that calls the Flash method and stores its return value, or the
     * error text, in the input. The locator's backslashes and quotes are escaped for both levels
     * of quoting: the handler's string and the script that sets it.
     */
    public String callFlexMethod(String method, String locator) {
        selenium.getEval(new StringBuilder()
            .append("window.document.getElementById('selenium_bridge').value = 'novalue';")
            .append("window.document.getElementById('selenium_bridge').setAttribute('onClick', 'try { this.value = window.document.getElementById(\\'")
            .append(flashObjectId)
            .append("\\')[\\'")
            .append(method)
            .append("\\'](\\'")
            .append(locator.replace("\\", "\\\\\\\\").replace("'", "\\\\\\'"))
            .append("\\', \\'\\'); } catch (e) { this.value = \\'SeleniumBridgeException: \\' + e; }")
            .append("');")
            .toString());
        // dispatchEvent runs the onClick handler synchronously, so the bridge value read at the
        // end of the same script already holds the method's result. As the last expression, it is
        // what getEval returns.
        String result = selenium.getEval("var e = window.document.createEvent('HTMLEvents'); e.initEvent('click', true, true); window.document.getElementById('selenium_bridge').dispatchEvent(e); window.document.getElementById('selenium_bridge').value");
        // An error caught inside the handler is stored with this prefix and is rethrown here, with
        // the message, as a script failure.
        if (result.startsWith("SeleniumBridgeException:")) {
            throw new BrowserMobScriptException(result);
        }
        return result;
    }
}
