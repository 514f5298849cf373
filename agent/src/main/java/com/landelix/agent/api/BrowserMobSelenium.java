/*
 * Adapts the Selenium RC DefaultSelenium client so that browser calls become a command name plus a
 * string array handed to a CleanableCommandProcessor, while proxy-level settings go to a
 * BrowserMobProxyHandler instead. Void actions and the verify, assert, waitFor and store forms go
 * through doCommandEx, which forwards to the processor's doCommand and drops any reply. Getters
 * call the processor's getString, getBoolean, getStringArray or getNumber and return that value
 * unchanged. setSpeed only updates the processor; setTimeout sends a remote command and then
 * copies the value into the processor, and flexMonkey later reads that copy. The constructor
 * passes one processor to both the DefaultSelenium base and this class, so both layers talk over
 * one channel.
 */
package com.landelix.agent.api;

import com.landelix.agent.selenium.BrowserMobProxyHandler;
import com.landelix.api.Selenium;
import com.landelix.core.util.Log;
import com.thoughtworks.selenium.DefaultSelenium;

/**
 * The command string sent matches the Java method name and the arguments go into the array in the
 * order the caller passed them, so click("id=save") sends "click" with {"id=save"}. Getters return
 * the processor's typed reply; the void forms return nothing. The proxy methods and the speed and
 * timeout methods differ from this pattern and are described where they appear.
 */
public class BrowserMobSelenium extends DefaultSelenium implements Selenium {
    private static final Log LOG = new Log();

    /**
     * Kept with its concrete type, alongside the reference DefaultSelenium stores, because
     * cleanup, setSpeed, getSpeed, setTimeout and getTimeout are called on it, and every getter
     * and doCommandEx route through it. It is assigned once, in the constructor, and never
     * replaced.
     */
    private CleanableCommandProcessor commandProcessor;
    /**
     * Proxy-side handler. Only rewriteUrl, remapHost and autoBasicAuthorization use it, and none
     * of those three sends a browser command through the processor.
     */
    private BrowserMobProxyHandler handler;

    /**
     * The same processor goes to super and into the field, so inherited DefaultSelenium methods
     * and the methods here share one channel. Neither argument is checked, so a null handler fails
     * with NullPointerException only on the first proxy call, and a null processor fails on the
     * first command or getter.
     */
    public BrowserMobSelenium(CleanableCommandProcessor commandProcessor, BrowserMobProxyHandler handler) {
        super(commandProcessor);
        this.commandProcessor = commandProcessor;
        this.handler = handler;
    }

    /**
     * Delegates to the processor's own cleanup. Nothing here resets the handler, the proxy
     * rewrites or the local speed and timeout values.
     */
    public void cleanup() {
        commandProcessor.cleanup();
    }

    /**
     * Sends open with the URL and a fixed second argument "true", so open("/index.html") becomes
     * doCommandEx("open", {"/index.html", "true"}). Callers cannot change that second value
     * through this method.
     */
    public void open(String url) {
        doCommandEx("open", new String[]{url, "true"});
    }

    /**
     * Sends exactly what open sends. No openAndWait command and no extra wait step goes out from
     * here.
     */
    public void openAndWait(String url) {
        open(url);
    }

    /**
     * Builds a new BrowserMobFlashSelenium around this object and the given id on every call.
     * Nothing is cached, so two calls with the same id give two distinct helpers that both route
     * through this object.
     */
    @Override
    public BrowserMobFlashSelenium flash(String id) {
        return new BrowserMobFlashSelenium(this, id);
    }

    /**
     * The timeout handed to the new helper is read from the processor when this method runs, after
     * any earlier setTimeout on this object has written it. A fresh helper is created on each
     * call.
     */
    public BrowserMobFlexMonkey flexMonkey(String id) {
        return new BrowserMobFlexMonkey(this, commandProcessor.getTimeout(), id);
    }

    /**
     * Goes straight to the proxy handler, not to the browser, so no command appears on the
     * processor and doCommandEx is not involved. Both strings are passed as given, with no checks
     * here.
     */
    public void rewriteUrl(String match, String replace) {
        handler.rewriteUrl(match, replace);
    }

    /**
     * Same route as rewriteUrl: the source and target are handed to the handler unchanged, with no
     * validation and no browser command.
     */
    public void remapHost(String source, String target) {
        handler.remapHost(source, target);
    }

    /**
     * Hands the domain and credentials to the handler as given. They are not sent as a browser
     * command and this object keeps no copy of them.
     */
    public void autoBasicAuthorization(String domain, String username, String password) {
        handler.autoBasicAuthorization(domain, username, password);
    }

    /**
     * Overrides DefaultSelenium.start, which would call start on the command processor. This body
     * is empty, so calling it sends nothing and leaves the processor untouched.
     */
    public void start() {
    }

    /**
     * Empty like start(), replacing the base version that would pass the options string on to the
     * processor's start.
     */
    public void start(String value) {
    }

    /**
     * Empty like the other start overloads, so an options object passed here is ignored.
     */
    public void start(Object object) {
    }

    /**
     * Only the processor's local speed changes; no setSpeed command goes to the browser.
     * Long.valueOf turns "300" into 300L, and throws NumberFormatException for null or text such
     * as "fast", in which case the processor's speed is left unchanged.
     */
    public void setSpeed(String value) {
        commandProcessor.setSpeed(Long.valueOf(value));
    }

    /**
     * Always throws UnsupportedOperationException. setSpeed is the only way this class changes the
     * speed, and it returns as soon as the local value is set.
     */
    public void setSpeedAndWait(String value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unlike setSpeed, the wait time is sent to the browser side as text. No parsing happens here,
     * so "2000" and "abc" both reach the processor unchanged.
     */
    public void pause(String waitTime) {
        doCommandEx("pause", new String[]{waitTime});
    }

    /**
     * Always throws UnsupportedOperationException; this class has no pause-and-wait form.
     */
    public void pauseAndWait(String waitTime) {
        throw new UnsupportedOperationException();
    }

    /**
     * The order is fixed: the remote setTimeout goes first, then Long.parseLong updates the
     * processor. With "30000" both sides get 30000. With "30s" the remote command has already been
     * sent when parseLong throws NumberFormatException, and the local value is left as it was.
     */
    public void setTimeout(String timeout) {
        doCommandEx("setTimeout", new String[]{timeout});
        // keep the local timeout in step with the remote one
        commandProcessor.setTimeout(Long.parseLong(timeout));
    }

    /**
     * Always throws UnsupportedOperationException. In this class only setTimeout writes the
     * processor's timeout value that flexMonkey later reads.
     */
    public void setTimeoutAndWait(String timeout) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the processor's getString reply for captureScreenshotToString, with an empty
     * argument array. The text is returned as-is; nothing here decodes or stores it.
     */
    public String captureScreenshotToString() {
        return commandProcessor.getString("captureScreenshotToString", new String[0]);
    }

    /**
     * Builds a one-element array from the locator and returns nothing. For example,
     * click("id=save") sends "click" with {"id=save"}. Any reply text is dropped by doCommandEx,
     * so a failure reaches the caller only as an exception from the processor.
     */
    public void click(String locator) {
        doCommandEx("click", new String[]{locator});
    }

    /**
     * Sends its own command name "clickAndWait" with the same single argument as click. It is not
     * split into a click followed by a separate waitForPageToLoad call here.
     */
    public void clickAndWait(String locator) {
        doCommandEx("clickAndWait", new String[]{locator});
    }

    /**
     * Same shape as click: one locator argument and no return value, under the doubleClick name.
     */
    public void doubleClick(String locator) {
        doCommandEx("doubleClick", new String[]{locator});
    }

    public void doubleClickAndWait(String locator) {
        doCommandEx("doubleClickAndWait", new String[]{locator});
    }

    /**
     * One locator argument, forwarded under the contextMenu name.
     */
    public void contextMenu(String locator) {
        doCommandEx("contextMenu", new String[]{locator});
    }

    public void contextMenuAndWait(String locator) {
        doCommandEx("contextMenuAndWait", new String[]{locator});
    }

    /**
     * Two elements in caller order: the locator first, then the coordinate string passed through
     * untouched. For example, clickAt("id=map", "10,20") sends {"id=map", "10,20"}; the
     * coordinates are not parsed here.
     */
    public void clickAt(String locator, String coordString) {
        doCommandEx("clickAt", new String[]{locator, coordString});
    }

    public void clickAtAndWait(String locator, String coordString) {
        doCommandEx("clickAtAndWait", new String[]{locator, coordString});
    }

    /**
     * Same two-argument layout as clickAt, under the doubleClickAt name.
     */
    public void doubleClickAt(String locator, String coordString) {
        doCommandEx("doubleClickAt", new String[]{locator, coordString});
    }

    public void doubleClickAtAndWait(String locator, String coordString) {
        doCommandEx("doubleClickAtAndWait", new String[]{locator, coordString});
    }

    /**
     * Same two-argument layout as clickAt, under the contextMenuAt name.
     */
    public void contextMenuAt(String locator, String coordString) {
        doCommandEx("contextMenuAt", new String[]{locator, coordString});
    }

    public void contextMenuAtAndWait(String locator, String coordString) {
        doCommandEx("contextMenuAtAndWait", new String[]{locator, coordString});
    }

    /**
     * The event name is passed as text in the second position. Nothing here checks that it names a
     * real event.
     */
    public void fireEvent(String locator, String eventName) {
        doCommandEx("fireEvent", new String[]{locator, eventName});
    }

    /**
     * Calls the processor's doCommand directly instead of doCommandEx. A subclass that overrides
     * doCommandEx therefore does not see this command, and the reply is still discarded because
     * the method is void.
     */
    public void fireEventAndWait(String locator, String eventName) {
        commandProcessor.doCommand("fireEventAndWait", new String[]{locator, eventName});
    }

    /**
     * One locator argument under the focus name. The call does not change which window or frame is
     * selected.
     */
    public void focus(String locator) {
        doCommandEx("focus", new String[]{locator});
    }

    public void focusAndWait(String locator) {
        doCommandEx("focusAndWait", new String[]{locator});
    }

    /**
     * The locator comes first and the key sequence second, both passed through as text with no
     * translation of special keys here.
     */
    public void keyPress(String locator, String keySequence) {
        doCommandEx("keyPress", new String[]{locator, keySequence});
    }

    public void keyPressAndWait(String locator, String keySequence) {
        doCommandEx("keyPressAndWait", new String[]{locator, keySequence});
    }

    /**
     * Modifier commands take no arguments, so an empty array is sent. This object keeps no record
     * of which modifiers are down, so pairing each Down call with its Up call is up to the caller.
     */
    public void shiftKeyDown() {
        doCommandEx("shiftKeyDown", new String[0]);
    }

    public void shiftKeyDownAndWait() {
        doCommandEx("shiftKeyDownAndWait", new String[0]);
    }

    /**
     * Empty-array command that releases what shiftKeyDown pressed. It is sent even if no matching
     * down call was made.
     */
    public void shiftKeyUp() {
        doCommandEx("shiftKeyUp", new String[0]);
    }

    public void shiftKeyUpAndWait() {
        doCommandEx("shiftKeyUpAndWait", new String[0]);
    }

    /**
     * Same empty-argument pattern as the shift commands, for the meta modifier.
     */
    public void metaKeyDown() {
        doCommandEx("metaKeyDown", new String[0]);
    }

    public void metaKeyDownAndWait() {
        doCommandEx("metaKeyDownAndWait", new String[0]);
    }

    public void metaKeyUp() {
        doCommandEx("metaKeyUp", new String[0]);
    }

    public void metaKeyUpAndWait() {
        doCommandEx("metaKeyUpAndWait", new String[0]);
    }

    /**
     * Same empty-argument pattern, for the alt modifier.
     */
    public void altKeyDown() {
        doCommandEx("altKeyDown", new String[0]);
    }

    public void altKeyDownAndWait() {
        doCommandEx("altKeyDownAndWait", new String[0]);
    }

    public void altKeyUp() {
        doCommandEx("altKeyUp", new String[0]);
    }

    public void altKeyUpAndWait() {
        doCommandEx("altKeyUpAndWait", new String[0]);
    }

    /**
     * Same empty-argument pattern, for the control modifier.
     */
    public void controlKeyDown() {
        doCommandEx("controlKeyDown", new String[0]);
    }

    public void controlKeyDownAndWait() {
        doCommandEx("controlKeyDownAndWait", new String[0]);
    }

    public void controlKeyUp() {
        doCommandEx("controlKeyUp", new String[0]);
    }

    public void controlKeyUpAndWait() {
        doCommandEx("controlKeyUpAndWait", new String[0]);
    }

    /**
     * Locator then key sequence, like keyPress. This sends only the down half, so keyUp with the
     * same arguments is the matching call.
     */
    public void keyDown(String locator, String keySequence) {
        doCommandEx("keyDown", new String[]{locator, keySequence});
    }

    public void keyDownAndWait(String locator, String keySequence) {
        doCommandEx("keyDownAndWait", new String[]{locator, keySequence});
    }

    /**
     * Releases a key sent with keyDown. The arguments are sent as given, with no pairing check
     * here.
     */
    public void keyUp(String locator, String keySequence) {
        doCommandEx("keyUp", new String[]{locator, keySequence});
    }

    public void keyUpAndWait(String locator, String keySequence) {
        doCommandEx("keyUpAndWait", new String[]{locator, keySequence});
    }

    /**
     * Hover commands take just the locator. mouseOver and mouseOut are separate commands, with no
     * state kept between them in this object.
     */
    public void mouseOver(String locator) {
        doCommandEx("mouseOver", new String[]{locator});
    }

    public void mouseOverAndWait(String locator) {
        doCommandEx("mouseOverAndWait", new String[]{locator});
    }

    public void mouseOut(String locator) {
        doCommandEx("mouseOut", new String[]{locator});
    }

    public void mouseOutAndWait(String locator) {
        doCommandEx("mouseOutAndWait", new String[]{locator});
    }

    /**
     * One locator argument. The right-button variants below send their own command names rather
     * than a button flag.
     */
    public void mouseDown(String locator) {
        doCommandEx("mouseDown", new String[]{locator});
    }

    public void mouseDownAndWait(String locator) {
        doCommandEx("mouseDownAndWait", new String[]{locator});
    }

    public void mouseDownRight(String locator) {
        doCommandEx("mouseDownRight", new String[]{locator});
    }

    public void mouseDownRightAndWait(String locator) {
        doCommandEx("mouseDownRightAndWait", new String[]{locator});
    }

    /**
     * The At forms add a coordinate string as the second element, passed through as text like
     * clickAt.
     */
    public void mouseDownAt(String locator, String coordString) {
        doCommandEx("mouseDownAt", new String[]{locator, coordString});
    }

    public void mouseDownAtAndWait(String locator, String coordString) {
        doCommandEx("mouseDownAtAndWait", new String[]{locator, coordString});
    }

    public void mouseDownRightAt(String locator, String coordString) {
        doCommandEx("mouseDownRightAt", new String[]{locator, coordString});
    }

    public void mouseDownRightAtAndWait(String locator, String coordString) {
        doCommandEx("mouseDownRightAtAndWait", new String[]{locator, coordString});
    }

    /**
     * Releases the button pressed by mouseDown. No check here that a mouseDown came first.
     */
    public void mouseUp(String locator) {
        doCommandEx("mouseUp", new String[]{locator});
    }

    public void mouseUpAndWait(String locator) {
        doCommandEx("mouseUpAndWait", new String[]{locator});
    }

    public void mouseUpRight(String locator) {
        doCommandEx("mouseUpRight", new String[]{locator});
    }

    public void mouseUpRightAndWait(String locator) {
        doCommandEx("mouseUpRightAndWait", new String[]{locator});
    }

    public void mouseUpAt(String locator, String coordString) {
        doCommandEx("mouseUpAt", new String[]{locator, coordString});
    }

    public void mouseUpAtAndWait(String locator, String coordString) {
        doCommandEx("mouseUpAtAndWait", new String[]{locator, coordString});
    }

    public void mouseUpRightAt(String locator, String coordString) {
        doCommandEx("mouseUpRightAt", new String[]{locator, coordString});
    }

    public void mouseUpRightAtAndWait(String locator, String coordString) {
        doCommandEx("mouseUpRightAtAndWait", new String[]{locator, coordString});
    }

    /**
     * One locator argument; mouseMoveAt below adds a coordinate string.
     */
    public void mouseMove(String locator) {
        doCommandEx("mouseMove", new String[]{locator});
    }

    public void mouseMoveAndWait(String locator) {
        doCommandEx("mouseMoveAndWait", new String[]{locator});
    }

    public void mouseMoveAt(String locator, String coordString) {
        doCommandEx("mouseMoveAt", new String[]{locator, coordString});
    }

    public void mouseMoveAtAndWait(String locator, String coordString) {
        doCommandEx("mouseMoveAtAndWait", new String[]{locator, coordString});
    }

    /**
     * The value goes through verbatim as the second element. type and typeKeys differ here only in
     * the command name sent.
     */
    public void type(String locator, String value) {
        doCommandEx("type", new String[]{locator, value});
    }

    public void typeAndWait(String locator, String value) {
        doCommandEx("typeAndWait", new String[]{locator, value});
    }

    /**
     * Same locator and value layout as type, under the typeKeys command name.
     */
    public void typeKeys(String locator, String value) {
        doCommandEx("typeKeys", new String[]{locator, value});
    }

    public void typeKeysAndWait(String locator, String value) {
        doCommandEx("typeKeysAndWait", new String[]{locator, value});
    }

    /**
     * Answers from the processor with no round trip to the browser. String.valueOf turns a value
     * such as 250 into "250"; setSpeed on this object is what writes that value.
     */
    public String getSpeed() {
        // return the local info we have
        return String.valueOf(commandProcessor.getSpeed());
    }

    /**
     * verifySpeed and its siblings are forwarded as browser commands. They are not checked against
     * the local value that setSpeed writes and getSpeed reads.
     */
    public void verifySpeed(String pattern) {
        doCommandEx("verifySpeed", new String[]{pattern});
    }

    public void assertSpeed(String pattern) {
        doCommandEx("assertSpeed", new String[]{pattern});
    }

    public void verifyNotSpeed(String pattern) {
        doCommandEx("verifyNotSpeed", new String[]{pattern});
    }

    public void assertNotSpeed(String pattern) {
        doCommandEx("assertNotSpeed", new String[]{pattern});
    }

    public void waitForSpeed(String pattern) {
        doCommandEx("waitForSpeed", new String[]{pattern});
    }

    public void waitForNotSpeed(String pattern) {
        doCommandEx("waitForNotSpeed", new String[]{pattern});
    }

    /**
     * The store forms pass the variable name as the last argument and return nothing. The stored
     * value is not readable through this object except by a later command that uses the variable.
     */
    public void storeSpeed(String variableName) {
        doCommandEx("storeSpeed", new String[]{variableName});
    }

    /**
     * One locator argument. check and uncheck are separate commands; neither reads the current
     * state first.
     */
    public void check(String locator) {
        doCommandEx("check", new String[]{locator});
    }

    public void checkAndWait(String locator) {
        doCommandEx("checkAndWait", new String[]{locator});
    }

    public void uncheck(String locator) {
        doCommandEx("uncheck", new String[]{locator});
    }

    public void uncheckAndWait(String locator) {
        doCommandEx("uncheckAndWait", new String[]{locator});
    }

    /**
     * The select locator comes first and the option locator second, in that fixed order.
     */
    public void select(String selectLocator, String optionLocator) {
        doCommandEx("select", new String[]{selectLocator, optionLocator});
    }

    public void selectAndWait(String selectLocator, String optionLocator) {
        doCommandEx("selectAndWait", new String[]{selectLocator, optionLocator});
    }

    /**
     * Same two-argument order as select, under the addSelection name.
     */
    public void addSelection(String locator, String optionLocator) {
        doCommandEx("addSelection", new String[]{locator, optionLocator});
    }

    public void addSelectionAndWait(String locator, String optionLocator) {
        doCommandEx("addSelectionAndWait", new String[]{locator, optionLocator});
    }

    public void removeSelection(String locator, String optionLocator) {
        doCommandEx("removeSelection", new String[]{locator, optionLocator});
    }

    public void removeSelectionAndWait(String locator, String optionLocator) {
        doCommandEx("removeSelectionAndWait", new String[]{locator, optionLocator});
    }

    /**
     * Only the locator is sent; removeAllSelections has no option argument.
     */
    public void removeAllSelections(String locator) {
        doCommandEx("removeAllSelections", new String[]{locator});
    }

    public void removeAllSelectionsAndWait(String locator) {
        doCommandEx("removeAllSelectionsAndWait", new String[]{locator});
    }

    /**
     * One form locator argument, sent under the submit name.
     */
    public void submit(String formLocator) {
        doCommandEx("submit", new String[]{formLocator});
    }

    public void submitAndWait(String formLocator) {
        doCommandEx("submitAndWait", new String[]{formLocator});
    }

    /**
     * The URL goes first and the window id second. Both are sent as text with no checks here.
     */
    public void openWindow(String url, String windowID) {
        doCommandEx("openWindow", new String[]{url, windowID});
    }

    public void openWindowAndWait(String url, String windowID) {
        doCommandEx("openWindowAndWait", new String[]{url, windowID});
    }

    /**
     * One window id argument. This object keeps no record of which window is selected.
     */
    public void selectWindow(String windowID) {
        doCommandEx("selectWindow", new String[]{windowID});
    }

    public void selectWindowAndWait(String windowID) {
        doCommandEx("selectWindowAndWait", new String[]{windowID});
    }

    /**
     * One frame locator argument. As with windows, nothing here tracks the current frame.
     */
    public void selectFrame(String locator) {
        doCommandEx("selectFrame", new String[]{locator});
    }

    public void selectFrameAndWait(String locator) {
        doCommandEx("selectFrameAndWait", new String[]{locator});
    }

    /**
     * Boolean getter: the result is whatever the processor's getBoolean returns for this command
     * and its two arguments. Failures come from the processor.
     */
    public boolean getWhetherThisFrameMatchFrameExpression(String currentFrameString, String target) {
        return commandProcessor.getBoolean("getWhetherThisFrameMatchFrameExpression", new String[]{currentFrameString, target});
    }

    /**
     * Three arguments in a fixed order: the current frame text, the target, then the pattern.
     */
    public void verifyWhetherThisFrameMatchFrameExpression(String currentFrameString, String target, String pattern) {
        doCommandEx("verifyWhetherThisFrameMatchFrameExpression", new String[]{currentFrameString, target, pattern});
    }

    public void assertWhetherThisFrameMatchFrameExpression(String currentFrameString, String target, String pattern) {
        doCommandEx("assertWhetherThisFrameMatchFrameExpression", new String[]{currentFrameString, target, pattern});
    }

    public void verifyNotWhetherThisFrameMatchFrameExpression(String currentFrameString, String target, String pattern) {
        doCommandEx("verifyNotWhetherThisFrameMatchFrameExpression", new String[]{currentFrameString, target, pattern});
    }

    public void assertNotWhetherThisFrameMatchFrameExpression(String currentFrameString, String target, String pattern) {
        doCommandEx("assertNotWhetherThisFrameMatchFrameExpression", new String[]{currentFrameString, target, pattern});
    }

    public void waitForWhetherThisFrameMatchFrameExpression(String currentFrameString, String target, String pattern) {
        doCommandEx("waitForWhetherThisFrameMatchFrameExpression", new String[]{currentFrameString, target, pattern});
    }

    public void waitForNotWhetherThisFrameMatchFrameExpression(String currentFrameString, String target, String pattern) {
        doCommandEx("waitForNotWhetherThisFrameMatchFrameExpression", new String[]{currentFrameString, target, pattern});
    }

    /**
     * The variable name replaces the pattern in the third position, after the frame text and the
     * target.
     */
    public void storeWhetherThisFrameMatchFrameExpression(String currentFrameString, String target, String variableName) {
        doCommandEx("storeWhetherThisFrameMatchFrameExpression", new String[]{currentFrameString, target, variableName});
    }

    /**
     * Boolean getter with the same two-argument layout as the frame version, using the window text
     * and the target.
     */
    public boolean getWhetherThisWindowMatchWindowExpression(String currentWindowString, String target) {
        return commandProcessor.getBoolean("getWhetherThisWindowMatchWindowExpression", new String[]{currentWindowString, target});
    }

    /**
     * The window text, target and pattern are sent in that order, mirroring the frame-expression
     * checks.
     */
    public void verifyWhetherThisWindowMatchWindowExpression(String currentWindowString, String target, String pattern) {
        doCommandEx("verifyWhetherThisWindowMatchWindowExpression", new String[]{currentWindowString, target, pattern});
    }

    public void assertWhetherThisWindowMatchWindowExpression(String currentWindowString, String target, String pattern) {
        doCommandEx("assertWhetherThisWindowMatchWindowExpression", new String[]{currentWindowString, target, pattern});
    }

    public void verifyNotWhetherThisWindowMatchWindowExpression(String currentWindowString, String target, String pattern) {
        doCommandEx("verifyNotWhetherThisWindowMatchWindowExpression", new String[]{currentWindowString, target, pattern});
    }

    public void assertNotWhetherThisWindowMatchWindowExpression(String currentWindowString, String target, String pattern) {
        doCommandEx("assertNotWhetherThisWindowMatchWindowExpression", new String[]{currentWindowString, target, pattern});
    }

    public void waitForWhetherThisWindowMatchWindowExpression(String currentWindowString, String target, String pattern) {
        doCommandEx("waitForWhetherThisWindowMatchWindowExpression", new String[]{currentWindowString, target, pattern});
    }

    public void waitForNotWhetherThisWindowMatchWindowExpression(String currentWindowString, String target, String pattern) {
        doCommandEx("waitForNotWhetherThisWindowMatchWindowExpression", new String[]{currentWindowString, target, pattern});
    }

    /**
     * The variable name is third, as in storeWhetherThisFrameMatchFrameExpression.
     */
    public void storeWhetherThisWindowMatchWindowExpression(String currentWindowString, String target, String variableName) {
        doCommandEx("storeWhetherThisWindowMatchWindowExpression", new String[]{currentWindowString, target, variableName});
    }

    /**
     * Its timeout is sent as text for this one command only. It does not touch the local timeout
     * that setTimeout maintains.
     */
    public void waitForPopUp(String windowID, String timeout) {
        doCommandEx("waitForPopUp", new String[]{windowID, timeout});
    }

    public void waitForPopUpAndWait(String windowID, String timeout) {
        doCommandEx("waitForPopUpAndWait", new String[]{windowID, timeout});
    }

    /**
     * No arguments; an empty array is sent. This object keeps no flag for the pending choice.
     */
    public void chooseCancelOnNextConfirmation() {
        doCommandEx("chooseCancelOnNextConfirmation", new String[0]);
    }

    public void chooseCancelOnNextConfirmationAndWait() {
        doCommandEx("chooseCancelOnNextConfirmationAndWait", new String[0]);
    }

    /**
     * Empty-array command, the counterpart of chooseCancelOnNextConfirmation.
     */
    public void chooseOkOnNextConfirmation() {
        doCommandEx("chooseOkOnNextConfirmation", new String[0]);
    }

    public void chooseOkOnNextConfirmationAndWait() {
        doCommandEx("chooseOkOnNextConfirmationAndWait", new String[0]);
    }

    /**
     * The answer text is sent as the single argument before the prompt appears. Nothing is kept
     * here.
     */
    public void answerOnNextPrompt(String answer) {
        doCommandEx("answerOnNextPrompt", new String[]{answer});
    }

    public void answerOnNextPromptAndWait(String answer) {
        doCommandEx("answerOnNextPromptAndWait", new String[]{answer});
    }

    /**
     * Empty-array navigation command. Like refresh and close, it returns nothing.
     */
    public void goBack() {
        doCommandEx("goBack", new String[0]);
    }

    public void goBackAndWait() {
        doCommandEx("goBackAndWait", new String[0]);
    }

    /**
     * Empty-array command under the refresh name.
     */
    public void refresh() {
        doCommandEx("refresh", new String[0]);
    }

    public void refreshAndWait() {
        doCommandEx("refreshAndWait", new String[0]);
    }

    /**
     * Sends the browser close command only. It does not call cleanup and does not release the
     * processor or the proxy handler.
     */
    public void close() {
        doCommandEx("close", new String[0]);
    }

    public void closeAndWait() {
        doCommandEx("closeAndWait", new String[0]);
    }

    /**
     * Boolean getter with an empty argument array. Its value comes straight from the processor's
     * getBoolean.
     */
    public boolean isAlertPresent() {
        return commandProcessor.getBoolean("isAlertPresent", new String[0]);
    }

    /**
     * The presence checks send their own command names and return nothing, so a mismatch reaches
     * the caller only as an exception from the processor.
     */
    public void verifyAlertPresent() {
        doCommandEx("verifyAlertPresent", new String[0]);
    }

    public void assertAlertPresent() {
        doCommandEx("assertAlertPresent", new String[0]);
    }

    public void verifyNotAlertPresent() {
        doCommandEx("verifyNotAlertPresent", new String[0]);
    }

    /**
     * Both verifyNotAlertPresent and verifyAlertNotPresent exist here, and each sends its own
     * name. This class does not map one onto the other.
     */
    public void verifyAlertNotPresent() {
        doCommandEx("verifyAlertNotPresent", new String[0]);
    }

    public void assertNotAlertPresent() {
        doCommandEx("assertNotAlertPresent", new String[0]);
    }

    public void assertAlertNotPresent() {
        doCommandEx("assertAlertNotPresent", new String[0]);
    }

    /**
     * Empty-array command. The waiting happens wherever the command is handled, not in a loop in
     * this class.
     */
    public void waitForAlertPresent() {
        doCommandEx("waitForAlertPresent", new String[0]);
    }

    public void waitForNotAlertPresent() {
        doCommandEx("waitForNotAlertPresent", new String[0]);
    }

    public void waitForAlertNotPresent() {
        doCommandEx("waitForAlertNotPresent", new String[0]);
    }

    /**
     * The variable name is the only argument, since alert presence needs no locator.
     */
    public void storeAlertPresent(String variableName) {
        doCommandEx("storeAlertPresent", new String[]{variableName});
    }

    /**
     * Boolean getter with an empty argument array, like isAlertPresent.
     */
    public boolean isPromptPresent() {
        return commandProcessor.getBoolean("isPromptPresent", new String[0]);
    }

    public void verifyPromptPresent() {
        doCommandEx("verifyPromptPresent", new String[0]);
    }

    public void assertPromptPresent() {
        doCommandEx("assertPromptPresent", new String[0]);
    }

    public void verifyNotPromptPresent() {
        doCommandEx("verifyNotPromptPresent", new String[0]);
    }

    /**
     * Sends verifyPromptNotPresent as its own name, separate from verifyNotPromptPresent.
     */
    public void verifyPromptNotPresent() {
        doCommandEx("verifyPromptNotPresent", new String[0]);
    }

    public void assertNotPromptPresent() {
        doCommandEx("assertNotPromptPresent", new String[0]);
    }

    public void assertPromptNotPresent() {
        doCommandEx("assertPromptNotPresent", new String[0]);
    }

    public void waitForPromptPresent() {
        doCommandEx("waitForPromptPresent", new String[0]);
    }

    public void waitForNotPromptPresent() {
        doCommandEx("waitForNotPromptPresent", new String[0]);
    }

    public void waitForPromptNotPresent() {
        doCommandEx("waitForPromptNotPresent", new String[0]);
    }

    /**
     * The variable name is the only argument, like storeAlertPresent.
     */
    public void storePromptPresent(String variableName) {
        doCommandEx("storePromptPresent", new String[]{variableName});
    }

    /**
     * Boolean getter with an empty argument array, like isAlertPresent and isPromptPresent.
     */
    public boolean isConfirmationPresent() {
        return commandProcessor.getBoolean("isConfirmationPresent", new String[0]);
    }

    public void verifyConfirmationPresent() {
        doCommandEx("verifyConfirmationPresent", new String[0]);
    }

    public void assertConfirmationPresent() {
        doCommandEx("assertConfirmationPresent", new String[0]);
    }

    public void verifyNotConfirmationPresent() {
        doCommandEx("verifyNotConfirmationPresent", new String[0]);
    }

    public void verifyConfirmationNotPresent() {
        doCommandEx("verifyConfirmationNotPresent", new String[0]);
    }

    public void assertNotConfirmationPresent() {
        doCommandEx("assertNotConfirmationPresent", new String[0]);
    }

    public void assertConfirmationNotPresent() {
        doCommandEx("assertConfirmationNotPresent", new String[0]);
    }

    public void waitForConfirmationPresent() {
        doCommandEx("waitForConfirmationPresent", new String[0]);
    }

    public void waitForNotConfirmationPresent() {
        doCommandEx("waitForNotConfirmationPresent", new String[0]);
    }

    public void waitForConfirmationNotPresent() {
        doCommandEx("waitForConfirmationNotPresent", new String[0]);
    }

    /**
     * The variable name is the only argument.
     */
    public void storeConfirmationPresent(String variableName) {
        doCommandEx("storeConfirmationPresent", new String[]{variableName});
    }

    /**
     * String getter with no arguments. The returned text is the processor's getString reply,
     * unchanged.
     */
    public String getAlert() {
        return commandProcessor.getString("getAlert", new String[0]);
    }

    /**
     * The pattern is the single argument. No matching happens in this class; it only forwards the
     * text.
     */
    public void verifyAlert(String pattern) {
        doCommandEx("verifyAlert", new String[]{pattern});
    }

    public void assertAlert(String pattern) {
        doCommandEx("assertAlert", new String[]{pattern});
    }

    public void verifyNotAlert(String pattern) {
        doCommandEx("verifyNotAlert", new String[]{pattern});
    }

    public void assertNotAlert(String pattern) {
        doCommandEx("assertNotAlert", new String[]{pattern});
    }

    public void waitForAlert(String pattern) {
        doCommandEx("waitForAlert", new String[]{pattern});
    }

    public void waitForNotAlert(String pattern) {
        doCommandEx("waitForNotAlert", new String[]{pattern});
    }

    /**
     * Only the variable name is sent.
     */
    public void storeAlert(String variableName) {
        doCommandEx("storeAlert", new String[]{variableName});
    }

    /**
     * String getter with no arguments, like getAlert.
     */
    public String getConfirmation() {
        return commandProcessor.getString("getConfirmation", new String[0]);
    }

    public void verifyConfirmation(String pattern) {
        doCommandEx("verifyConfirmation", new String[]{pattern});
    }

    public void assertConfirmation(String pattern) {
        doCommandEx("assertConfirmation", new String[]{pattern});
    }

    public void verifyNotConfirmation(String pattern) {
        doCommandEx("verifyNotConfirmation", new String[]{pattern});
    }

    public void assertNotConfirmation(String pattern) {
        doCommandEx("assertNotConfirmation", new String[]{pattern});
    }

    public void waitForConfirmation(String pattern) {
        doCommandEx("waitForConfirmation", new String[]{pattern});
    }

    public void waitForNotConfirmation(String pattern) {
        doCommandEx("waitForNotConfirmation", new String[]{pattern});
    }

    public void storeConfirmation(String variableName) {
        doCommandEx("storeConfirmation", new String[]{variableName});
    }

    /**
     * String getter with no arguments, like getAlert and getConfirmation.
     */
    public String getPrompt() {
        return commandProcessor.getString("getPrompt", new String[0]);
    }

    public void verifyPrompt(String pattern) {
        doCommandEx("verifyPrompt", new String[]{pattern});
    }

    public void assertPrompt(String pattern) {
        doCommandEx("assertPrompt", new String[]{pattern});
    }

    public void verifyNotPrompt(String pattern) {
        doCommandEx("verifyNotPrompt", new String[]{pattern});
    }

    public void assertNotPrompt(String pattern) {
        doCommandEx("assertNotPrompt", new String[]{pattern});
    }

    public void waitForPrompt(String pattern) {
        doCommandEx("waitForPrompt", new String[]{pattern});
    }

    public void waitForNotPrompt(String pattern) {
        doCommandEx("waitForNotPrompt", new String[]{pattern});
    }

    public void storePrompt(String variableName) {
        doCommandEx("storePrompt", new String[]{variableName});
    }

    /**
     * String getter with no arguments. The location comes from the processor's reply, not from the
     * URL last passed to open.
     */
    public String getLocation() {
        return commandProcessor.getString("getLocation", new String[0]);
    }

    public void verifyLocation(String pattern) {
        doCommandEx("verifyLocation", new String[]{pattern});
    }

    public void assertLocation(String pattern) {
        doCommandEx("assertLocation", new String[]{pattern});
    }

    public void verifyNotLocation(String pattern) {
        doCommandEx("verifyNotLocation", new String[]{pattern});
    }

    public void assertNotLocation(String pattern) {
        doCommandEx("assertNotLocation", new String[]{pattern});
    }

    public void waitForLocation(String pattern) {
        doCommandEx("waitForLocation", new String[]{pattern});
    }

    public void waitForNotLocation(String pattern) {
        doCommandEx("waitForNotLocation", new String[]{pattern});
    }

    public void storeLocation(String variableName) {
        doCommandEx("storeLocation", new String[]{variableName});
    }

    /**
     * String getter with no arguments; the reply is returned unchanged.
     */
    public String getTitle() {
        return commandProcessor.getString("getTitle", new String[0]);
    }

    public void verifyTitle(String pattern) {
        doCommandEx("verifyTitle", new String[]{pattern});
    }

    public void assertTitle(String pattern) {
        doCommandEx("assertTitle", new String[]{pattern});
    }

    public void verifyNotTitle(String pattern) {
        doCommandEx("verifyNotTitle", new String[]{pattern});
    }

    public void assertNotTitle(String pattern) {
        doCommandEx("assertNotTitle", new String[]{pattern});
    }

    public void waitForTitle(String pattern) {
        doCommandEx("waitForTitle", new String[]{pattern});
    }

    public void waitForNotTitle(String pattern) {
        doCommandEx("waitForNotTitle", new String[]{pattern});
    }

    public void storeTitle(String variableName) {
        doCommandEx("storeTitle", new String[]{variableName});
    }

    /**
     * String getter with no arguments, returned unchanged.
     */
    public String getBodyText() {
        return commandProcessor.getString("getBodyText", new String[0]);
    }

    public void verifyBodyText(String pattern) {
        doCommandEx("verifyBodyText", new String[]{pattern});
    }

    public void assertBodyText(String pattern) {
        doCommandEx("assertBodyText", new String[]{pattern});
    }

    public void verifyNotBodyText(String pattern) {
        doCommandEx("verifyNotBodyText", new String[]{pattern});
    }

    public void assertNotBodyText(String pattern) {
        doCommandEx("assertNotBodyText", new String[]{pattern});
    }

    public void waitForBodyText(String pattern) {
        doCommandEx("waitForBodyText", new String[]{pattern});
    }

    public void waitForNotBodyText(String pattern) {
        doCommandEx("waitForNotBodyText", new String[]{pattern});
    }

    public void storeBodyText(String variableName) {
        doCommandEx("storeBodyText", new String[]{variableName});
    }

    /**
     * String getter with a one-element array holding the locator.
     */
    public String getValue(String locator) {
        return commandProcessor.getString("getValue", new String[]{locator});
    }

    /**
     * The locator comes first and the pattern second. The value-check family below keeps that
     * order, and the store form puts the variable name where the pattern was.
     */
    public void verifyValue(String locator, String pattern) {
        doCommandEx("verifyValue", new String[]{locator, pattern});
    }

    public void assertValue(String locator, String pattern) {
        doCommandEx("assertValue", new String[]{locator, pattern});
    }

    public void verifyNotValue(String locator, String pattern) {
        doCommandEx("verifyNotValue", new String[]{locator, pattern});
    }

    public void assertNotValue(String locator, String pattern) {
        doCommandEx("assertNotValue", new String[]{locator, pattern});
    }

    public void waitForValue(String locator, String pattern) {
        doCommandEx("waitForValue", new String[]{locator, pattern});
    }

    public void waitForNotValue(String locator, String pattern) {
        doCommandEx("waitForNotValue", new String[]{locator, pattern});
    }

    public void storeValue(String locator, String variableName) {
        doCommandEx("storeValue", new String[]{locator, variableName});
    }

    /**
     * String getter with one locator argument, like getValue.
     */
    public String getText(String locator) {
        return commandProcessor.getString("getText", new String[]{locator});
    }

    public void verifyText(String locator, String pattern) {
        doCommandEx("verifyText", new String[]{locator, pattern});
    }

    public void assertText(String locator, String pattern) {
        doCommandEx("assertText", new String[]{locator, pattern});
    }

    public void verifyNotText(String locator, String pattern) {
        doCommandEx("verifyNotText", new String[]{locator, pattern});
    }

    public void assertNotText(String locator, String pattern) {
        doCommandEx("assertNotText", new String[]{locator, pattern});
    }

    public void waitForText(String locator, String pattern) {
        doCommandEx("waitForText", new String[]{locator, pattern});
    }

    public void waitForNotText(String locator, String pattern) {
        doCommandEx("waitForNotText", new String[]{locator, pattern});
    }

    public void storeText(String locator, String variableName) {
        doCommandEx("storeText", new String[]{locator, variableName});
    }

    /**
     * One locator argument. It returns nothing and does not change the selected element.
     */
    public void highlight(String locator) {
        doCommandEx("highlight", new String[]{locator});
    }

    public void highlightAndWait(String locator) {
        doCommandEx("highlightAndWait", new String[]{locator});
    }

    /**
     * The script text is forwarded unchanged as the single argument. The returned string is the
     * processor's reply, not evaluated in Java.
     */
    public String getEval(String script) {
        return commandProcessor.getString("getEval", new String[]{script});
    }

    /**
     * The script comes first and the pattern second. storeEval puts the variable name in the
     * pattern's place.
     */
    public void verifyEval(String script, String pattern) {
        doCommandEx("verifyEval", new String[]{script, pattern});
    }

    public void assertEval(String script, String pattern) {
        doCommandEx("assertEval", new String[]{script, pattern});
    }

    public void verifyNotEval(String script, String pattern) {
        doCommandEx("verifyNotEval", new String[]{script, pattern});
    }

    public void assertNotEval(String script, String pattern) {
        doCommandEx("assertNotEval", new String[]{script, pattern});
    }

    public void waitForEval(String script, String pattern) {
        doCommandEx("waitForEval", new String[]{script, pattern});
    }

    public void waitForNotEval(String script, String pattern) {
        doCommandEx("waitForNotEval", new String[]{script, pattern});
    }

    public void storeEval(String script, String variableName) {
        doCommandEx("storeEval", new String[]{script, variableName});
    }

    /**
     * Boolean getter with one locator argument, via the processor's getBoolean.
     */
    public boolean isChecked(String locator) {
        return commandProcessor.getBoolean("isChecked", new String[]{locator});
    }

    public void verifyChecked(String locator) {
        doCommandEx("verifyChecked", new String[]{locator});
    }

    public void assertChecked(String locator) {
        doCommandEx("assertChecked", new String[]{locator});
    }

    public void verifyNotChecked(String locator) {
        doCommandEx("verifyNotChecked", new String[]{locator});
    }

    public void assertNotChecked(String locator) {
        doCommandEx("assertNotChecked", new String[]{locator});
    }

    public void waitForChecked(String locator) {
        doCommandEx("waitForChecked", new String[]{locator});
    }

    public void waitForNotChecked(String locator) {
        doCommandEx("waitForNotChecked", new String[]{locator});
    }

    /**
     * The locator comes first and the variable name second.
     */
    public void storeChecked(String locator, String variableName) {
        doCommandEx("storeChecked", new String[]{locator, variableName});
    }

    /**
     * String getter; the table cell address is passed as a single opaque argument and not split
     * here.
     */
    public String getTable(String tableCellAddress) {
        return commandProcessor.getString("getTable", new String[]{tableCellAddress});
    }

    public void verifyTable(String tableCellAddress, String pattern) {
        doCommandEx("verifyTable", new String[]{tableCellAddress, pattern});
    }

    public void assertTable(String tableCellAddress, String pattern) {
        doCommandEx("assertTable", new String[]{tableCellAddress, pattern});
    }

    public void verifyNotTable(String tableCellAddress, String pattern) {
        doCommandEx("verifyNotTable", new String[]{tableCellAddress, pattern});
    }

    public void assertNotTable(String tableCellAddress, String pattern) {
        doCommandEx("assertNotTable", new String[]{tableCellAddress, pattern});
    }

    public void waitForTable(String tableCellAddress, String pattern) {
        doCommandEx("waitForTable", new String[]{tableCellAddress, pattern});
    }

    public void waitForNotTable(String tableCellAddress, String pattern) {
        doCommandEx("waitForNotTable", new String[]{tableCellAddress, pattern});
    }

    public void storeTable(String tableCellAddress, String variableName) {
        doCommandEx("storeTable", new String[]{tableCellAddress, variableName});
    }

    /**
     * Array getter via getStringArray. How a reply is split into elements is decided by the
     * processor, not here.
     */
    public String[] getSelectedLabels(String selectLocator) {
        return commandProcessor.getStringArray("getSelectedLabels", new String[]{selectLocator});
    }

    public void verifySelectedLabels(String selectLocator, String pattern) {
        doCommandEx("verifySelectedLabels", new String[]{selectLocator, pattern});
    }

    public void assertSelectedLabels(String selectLocator, String pattern) {
        doCommandEx("assertSelectedLabels", new String[]{selectLocator, pattern});
    }

    public void verifyNotSelectedLabels(String selectLocator, String pattern) {
        doCommandEx("verifyNotSelectedLabels", new String[]{selectLocator, pattern});
    }

    public void assertNotSelectedLabels(String selectLocator, String pattern) {
        doCommandEx("assertNotSelectedLabels", new String[]{selectLocator, pattern});
    }

    public void waitForSelectedLabels(String selectLocator, String pattern) {
        doCommandEx("waitForSelectedLabels", new String[]{selectLocator, pattern});
    }

    public void waitForNotSelectedLabels(String selectLocator, String pattern) {
        doCommandEx("waitForNotSelectedLabels", new String[]{selectLocator, pattern});
    }

    public void storeSelectedLabels(String selectLocator, String variableName) {
        doCommandEx("storeSelectedLabels", new String[]{selectLocator, variableName});
    }

    /**
     * The singular form uses getString instead of getStringArray, so one string comes back rather
     * than an array.
     */
    public String getSelectedLabel(String selectLocator) {
        return commandProcessor.getString("getSelectedLabel", new String[]{selectLocator});
    }

    public void verifySelectedLabel(String selectLocator, String pattern) {
        doCommandEx("verifySelectedLabel", new String[]{selectLocator, pattern});
    }

    public void assertSelectedLabel(String selectLocator, String pattern) {
        doCommandEx("assertSelectedLabel", new String[]{selectLocator, pattern});
    }

    public void verifyNotSelectedLabel(String selectLocator, String pattern) {
        doCommandEx("verifyNotSelectedLabel", new String[]{selectLocator, pattern});
    }

    public void assertNotSelectedLabel(String selectLocator, String pattern) {
        doCommandEx("assertNotSelectedLabel", new String[]{selectLocator, pattern});
    }

    public void waitForSelectedLabel(String selectLocator, String pattern) {
        doCommandEx("waitForSelectedLabel", new String[]{selectLocator, pattern});
    }

    public void waitForNotSelectedLabel(String selectLocator, String pattern) {
        doCommandEx("waitForNotSelectedLabel", new String[]{selectLocator, pattern});
    }

    public void storeSelectedLabel(String selectLocator, String variableName) {
        doCommandEx("storeSelectedLabel", new String[]{selectLocator, variableName});
    }

    /**
     * Array getter via getStringArray, with the select locator as the only argument.
     */
    public String[] getSelectedValues(String selectLocator) {
        return commandProcessor.getStringArray("getSelectedValues", new String[]{selectLocator});
    }

    public void verifySelectedValues(String selectLocator, String pattern) {
        doCommandEx("verifySelectedValues", new String[]{selectLocator, pattern});
    }

    public void assertSelectedValues(String selectLocator, String pattern) {
        doCommandEx("assertSelectedValues", new String[]{selectLocator, pattern});
    }

    public void verifyNotSelectedValues(String selectLocator, String pattern) {
        doCommandEx("verifyNotSelectedValues", new String[]{selectLocator, pattern});
    }

    public void assertNotSelectedValues(String selectLocator, String pattern) {
        doCommandEx("assertNotSelectedValues", new String[]{selectLocator, pattern});
    }

    public void waitForSelectedValues(String selectLocator, String pattern) {
        doCommandEx("waitForSelectedValues", new String[]{selectLocator, pattern});
    }

    public void waitForNotSelectedValues(String selectLocator, String pattern) {
        doCommandEx("waitForNotSelectedValues", new String[]{selectLocator, pattern});
    }

    public void storeSelectedValues(String selectLocator, String variableName) {
        doCommandEx("storeSelectedValues", new String[]{selectLocator, variableName});
    }

    /**
     * Singular string form of getSelectedValues, via getString.
     */
    public String getSelectedValue(String selectLocator) {
        return commandProcessor.getString("getSelectedValue", new String[]{selectLocator});
    }

    public void verifySelectedValue(String selectLocator, String pattern) {
        doCommandEx("verifySelectedValue", new String[]{selectLocator, pattern});
    }

    public void assertSelectedValue(String selectLocator, String pattern) {
        doCommandEx("assertSelectedValue", new String[]{selectLocator, pattern});
    }

    public void verifyNotSelectedValue(String selectLocator, String pattern) {
        doCommandEx("verifyNotSelectedValue", new String[]{selectLocator, pattern});
    }

    public void assertNotSelectedValue(String selectLocator, String pattern) {
        doCommandEx("assertNotSelectedValue", new String[]{selectLocator, pattern});
    }

    public void waitForSelectedValue(String selectLocator, String pattern) {
        doCommandEx("waitForSelectedValue", new String[]{selectLocator, pattern});
    }

    public void waitForNotSelectedValue(String selectLocator, String pattern) {
        doCommandEx("waitForNotSelectedValue", new String[]{selectLocator, pattern});
    }

    public void storeSelectedValue(String selectLocator, String variableName) {
        doCommandEx("storeSelectedValue", new String[]{selectLocator, variableName});
    }

    /**
     * Array getter. The indexes come back as strings, not numbers, because getStringArray is used.
     */
    public String[] getSelectedIndexes(String selectLocator) {
        return commandProcessor.getStringArray("getSelectedIndexes", new String[]{selectLocator});
    }

    public void verifySelectedIndexes(String selectLocator, String pattern) {
        doCommandEx("verifySelectedIndexes", new String[]{selectLocator, pattern});
    }

    public void assertSelectedIndexes(String selectLocator, String pattern) {
        doCommandEx("assertSelectedIndexes", new String[]{selectLocator, pattern});
    }

    public void verifyNotSelectedIndexes(String selectLocator, String pattern) {
        doCommandEx("verifyNotSelectedIndexes", new String[]{selectLocator, pattern});
    }

    public void assertNotSelectedIndexes(String selectLocator, String pattern) {
        doCommandEx("assertNotSelectedIndexes", new String[]{selectLocator, pattern});
    }

    public void waitForSelectedIndexes(String selectLocator, String pattern) {
        doCommandEx("waitForSelectedIndexes", new String[]{selectLocator, pattern});
    }

    public void waitForNotSelectedIndexes(String selectLocator, String pattern) {
        doCommandEx("waitForNotSelectedIndexes", new String[]{selectLocator, pattern});
    }

    public void storeSelectedIndexes(String selectLocator, String variableName) {
        doCommandEx("storeSelectedIndexes", new String[]{selectLocator, variableName});
    }

    /**
     * Singular form that returns the index as a string via getString, not as a Number through
     * getNumber.
     */
    public String getSelectedIndex(String selectLocator) {
        return commandProcessor.getString("getSelectedIndex", new String[]{selectLocator});
    }

    public void verifySelectedIndex(String selectLocator, String pattern) {
        doCommandEx("verifySelectedIndex", new String[]{selectLocator, pattern});
    }

    public void assertSelectedIndex(String selectLocator, String pattern) {
        doCommandEx("assertSelectedIndex", new String[]{selectLocator, pattern});
    }

    public void verifyNotSelectedIndex(String selectLocator, String pattern) {
        doCommandEx("verifyNotSelectedIndex", new String[]{selectLocator, pattern});
    }

    public void assertNotSelectedIndex(String selectLocator, String pattern) {
        doCommandEx("assertNotSelectedIndex", new String[]{selectLocator, pattern});
    }

    public void waitForSelectedIndex(String selectLocator, String pattern) {
        doCommandEx("waitForSelectedIndex", new String[]{selectLocator, pattern});
    }

    public void waitForNotSelectedIndex(String selectLocator, String pattern) {
        doCommandEx("waitForNotSelectedIndex", new String[]{selectLocator, pattern});
    }

    public void storeSelectedIndex(String selectLocator, String variableName) {
        doCommandEx("storeSelectedIndex", new String[]{selectLocator, variableName});
    }

    /**
     * Array getter via getStringArray, like the other plural Selected getters.
     */
    public String[] getSelectedIds(String selectLocator) {
        return commandProcessor.getStringArray("getSelectedIds", new String[]{selectLocator});
    }

    public void verifySelectedIds(String selectLocator, String pattern) {
        doCommandEx("verifySelectedIds", new String[]{selectLocator, pattern});
    }

    public void assertSelectedIds(String selectLocator, String pattern) {
        doCommandEx("assertSelectedIds", new String[]{selectLocator, pattern});
    }

    public void verifyNotSelectedIds(String selectLocator, String pattern) {
        doCommandEx("verifyNotSelectedIds", new String[]{selectLocator, pattern});
    }

    public void assertNotSelectedIds(String selectLocator, String pattern) {
        doCommandEx("assertNotSelectedIds", new String[]{selectLocator, pattern});
    }

    public void waitForSelectedIds(String selectLocator, String pattern) {
        doCommandEx("waitForSelectedIds", new String[]{selectLocator, pattern});
    }

    public void waitForNotSelectedIds(String selectLocator, String pattern) {
        doCommandEx("waitForNotSelectedIds", new String[]{selectLocator, pattern});
    }

    public void storeSelectedIds(String selectLocator, String variableName) {
        doCommandEx("storeSelectedIds", new String[]{selectLocator, variableName});
    }

    /**
     * Singular string form of getSelectedIds, via getString.
     */
    public String getSelectedId(String selectLocator) {
        return commandProcessor.getString("getSelectedId", new String[]{selectLocator});
    }

    public void verifySelectedId(String selectLocator, String pattern) {
        doCommandEx("verifySelectedId", new String[]{selectLocator, pattern});
    }

    public void assertSelectedId(String selectLocator, String pattern) {
        doCommandEx("assertSelectedId", new String[]{selectLocator, pattern});
    }

    public void verifyNotSelectedId(String selectLocator, String pattern) {
        doCommandEx("verifyNotSelectedId", new String[]{selectLocator, pattern});
    }

    public void assertNotSelectedId(String selectLocator, String pattern) {
        doCommandEx("assertNotSelectedId", new String[]{selectLocator, pattern});
    }

    public void waitForSelectedId(String selectLocator, String pattern) {
        doCommandEx("waitForSelectedId", new String[]{selectLocator, pattern});
    }

    public void waitForNotSelectedId(String selectLocator, String pattern) {
        doCommandEx("waitForNotSelectedId", new String[]{selectLocator, pattern});
    }

    public void storeSelectedId(String selectLocator, String variableName) {
        doCommandEx("storeSelectedId", new String[]{selectLocator, variableName});
    }

    /**
     * Boolean getter with the select locator as the only argument.
     */
    public boolean isSomethingSelected(String selectLocator) {
        return commandProcessor.getBoolean("isSomethingSelected", new String[]{selectLocator});
    }

    public void verifySomethingSelected(String selectLocator) {
        doCommandEx("verifySomethingSelected", new String[]{selectLocator});
    }

    public void assertSomethingSelected(String selectLocator) {
        doCommandEx("assertSomethingSelected", new String[]{selectLocator});
    }

    public void verifyNotSomethingSelected(String selectLocator) {
        doCommandEx("verifyNotSomethingSelected", new String[]{selectLocator});
    }

    public void assertNotSomethingSelected(String selectLocator) {
        doCommandEx("assertNotSomethingSelected", new String[]{selectLocator});
    }

    public void waitForSomethingSelected(String selectLocator) {
        doCommandEx("waitForSomethingSelected", new String[]{selectLocator});
    }

    public void waitForNotSomethingSelected(String selectLocator) {
        doCommandEx("waitForNotSomethingSelected", new String[]{selectLocator});
    }

    /**
     * The select locator comes first and the variable name second.
     */
    public void storeSomethingSelected(String selectLocator, String variableName) {
        doCommandEx("storeSomethingSelected", new String[]{selectLocator, variableName});
    }

    /**
     * Array getter via getStringArray, with the select locator as the only argument.
     */
    public String[] getSelectOptions(String selectLocator) {
        return commandProcessor.getStringArray("getSelectOptions", new String[]{selectLocator});
    }

    public void verifySelectOptions(String selectLocator, String pattern) {
        doCommandEx("verifySelectOptions", new String[]{selectLocator, pattern});
    }

    public void assertSelectOptions(String selectLocator, String pattern) {
        doCommandEx("assertSelectOptions", new String[]{selectLocator, pattern});
    }

    public void verifyNotSelectOptions(String selectLocator, String pattern) {
        doCommandEx("verifyNotSelectOptions", new String[]{selectLocator, pattern});
    }

    public void assertNotSelectOptions(String selectLocator, String pattern) {
        doCommandEx("assertNotSelectOptions", new String[]{selectLocator, pattern});
    }

    public void waitForSelectOptions(String selectLocator, String pattern) {
        doCommandEx("waitForSelectOptions", new String[]{selectLocator, pattern});
    }

    public void waitForNotSelectOptions(String selectLocator, String pattern) {
        doCommandEx("waitForNotSelectOptions", new String[]{selectLocator, pattern});
    }

    public void storeSelectOptions(String selectLocator, String variableName) {
        doCommandEx("storeSelectOptions", new String[]{selectLocator, variableName});
    }

    /**
     * String getter; the attribute locator is passed as one string and not split here.
     */
    public String getAttribute(String attributeLocator) {
        return commandProcessor.getString("getAttribute", new String[]{attributeLocator});
    }

    public void verifyAttribute(String attributeLocator, String pattern) {
        doCommandEx("verifyAttribute", new String[]{attributeLocator, pattern});
    }

    public void assertAttribute(String attributeLocator, String pattern) {
        doCommandEx("assertAttribute", new String[]{attributeLocator, pattern});
    }

    public void verifyNotAttribute(String attributeLocator, String pattern) {
        doCommandEx("verifyNotAttribute", new String[]{attributeLocator, pattern});
    }

    public void assertNotAttribute(String attributeLocator, String pattern) {
        doCommandEx("assertNotAttribute", new String[]{attributeLocator, pattern});
    }

    public void waitForAttribute(String attributeLocator, String pattern) {
        doCommandEx("waitForAttribute", new String[]{attributeLocator, pattern});
    }

    public void waitForNotAttribute(String attributeLocator, String pattern) {
        doCommandEx("waitForNotAttribute", new String[]{attributeLocator, pattern});
    }

    public void storeAttribute(String attributeLocator, String variableName) {
        doCommandEx("storeAttribute", new String[]{attributeLocator, variableName});
    }

    /**
     * Boolean getter with the pattern as the only argument. No matching is done in Java.
     */
    public boolean isTextPresent(String pattern) {
        return commandProcessor.getBoolean("isTextPresent", new String[]{pattern});
    }

    public void verifyTextPresent(String pattern) {
        doCommandEx("verifyTextPresent", new String[]{pattern});
    }

    public void assertTextPresent(String pattern) {
        doCommandEx("assertTextPresent", new String[]{pattern});
    }

    public void verifyNotTextPresent(String pattern) {
        doCommandEx("verifyNotTextPresent", new String[]{pattern});
    }

    /**
     * A separate command name from verifyNotTextPresent; both are kept and forwarded as written.
     */
    public void verifyTextNotPresent(String pattern) {
        doCommandEx("verifyTextNotPresent", new String[]{pattern});
    }

    public void assertNotTextPresent(String pattern) {
        doCommandEx("assertNotTextPresent", new String[]{pattern});
    }

    public void assertTextNotPresent(String pattern) {
        doCommandEx("assertTextNotPresent", new String[]{pattern});
    }

    public void waitForTextPresent(String pattern) {
        doCommandEx("waitForTextPresent", new String[]{pattern});
    }

    public void waitForNotTextPresent(String pattern) {
        doCommandEx("waitForNotTextPresent", new String[]{pattern});
    }

    public void waitForTextNotPresent(String pattern) {
        doCommandEx("waitForTextNotPresent", new String[]{pattern});
    }

    /**
     * The pattern comes first and the variable name second, since text presence needs no locator.
     */
    public void storeTextPresent(String pattern, String variableName) {
        doCommandEx("storeTextPresent", new String[]{pattern, variableName});
    }

    /**
     * Boolean getter with one locator argument.
     */
    public boolean isElementPresent(String locator) {
        return commandProcessor.getBoolean("isElementPresent", new String[]{locator});
    }

    public void verifyElementPresent(String locator) {
        doCommandEx("verifyElementPresent", new String[]{locator});
    }

    public void assertElementPresent(String locator) {
        doCommandEx("assertElementPresent", new String[]{locator});
    }

    public void verifyNotElementPresent(String locator) {
        doCommandEx("verifyNotElementPresent", new String[]{locator});
    }

    /**
     * Kept alongside verifyNotElementPresent; each sends its own name.
     */
    public void verifyElementNotPresent(String locator) {
        doCommandEx("verifyElementNotPresent", new String[]{locator});
    }

    public void assertNotElementPresent(String locator) {
        doCommandEx("assertNotElementPresent", new String[]{locator});
    }

    public void assertElementNotPresent(String locator) {
        doCommandEx("assertElementNotPresent", new String[]{locator});
    }

    public void waitForElementPresent(String locator) {
        doCommandEx("waitForElementPresent", new String[]{locator});
    }

    public void waitForNotElementPresent(String locator) {
        doCommandEx("waitForNotElementPresent", new String[]{locator});
    }

    public void waitForElementNotPresent(String locator) {
        doCommandEx("waitForElementNotPresent", new String[]{locator});
    }

    /**
     * The locator comes first and the variable name second.
     */
    public void storeElementPresent(String locator, String variableName) {
        doCommandEx("storeElementPresent", new String[]{locator, variableName});
    }

    /**
     * Boolean getter with one locator argument, like isElementPresent.
     */
    public boolean isVisible(String locator) {
        return commandProcessor.getBoolean("isVisible", new String[]{locator});
    }

    public void verifyVisible(String locator) {
        doCommandEx("verifyVisible", new String[]{locator});
    }

    public void assertVisible(String locator) {
        doCommandEx("assertVisible", new String[]{locator});
    }

    public void verifyNotVisible(String locator) {
        doCommandEx("verifyNotVisible", new String[]{locator});
    }

    public void assertNotVisible(String locator) {
        doCommandEx("assertNotVisible", new String[]{locator});
    }

    public void waitForVisible(String locator) {
        doCommandEx("waitForVisible", new String[]{locator});
    }

    public void waitForNotVisible(String locator) {
        doCommandEx("waitForNotVisible", new String[]{locator});
    }

    public void storeVisible(String locator, String variableName) {
        doCommandEx("storeVisible", new String[]{locator, variableName});
    }

    /**
     * Boolean getter with one locator argument.
     */
    public boolean isEditable(String locator) {
        return commandProcessor.getBoolean("isEditable", new String[]{locator});
    }

    public void verifyEditable(String locator) {
        doCommandEx("verifyEditable", new String[]{locator});
    }

    public void assertEditable(String locator) {
        doCommandEx("assertEditable", new String[]{locator});
    }

    public void verifyNotEditable(String locator) {
        doCommandEx("verifyNotEditable", new String[]{locator});
    }

    public void assertNotEditable(String locator) {
        doCommandEx("assertNotEditable", new String[]{locator});
    }

    public void waitForEditable(String locator) {
        doCommandEx("waitForEditable", new String[]{locator});
    }

    public void waitForNotEditable(String locator) {
        doCommandEx("waitForNotEditable", new String[]{locator});
    }

    public void storeEditable(String locator, String variableName) {
        doCommandEx("storeEditable", new String[]{locator, variableName});
    }

    /**
     * Array getter with an empty argument array, via getStringArray.
     */
    public String[] getAllButtons() {
        return commandProcessor.getStringArray("getAllButtons", new String[0]);
    }

    public void verifyAllButtons(String pattern) {
        doCommandEx("verifyAllButtons", new String[]{pattern});
    }

    public void assertAllButtons(String pattern) {
        doCommandEx("assertAllButtons", new String[]{pattern});
    }

    public void verifyNotAllButtons(String pattern) {
        doCommandEx("verifyNotAllButtons", new String[]{pattern});
    }

    public void assertNotAllButtons(String pattern) {
        doCommandEx("assertNotAllButtons", new String[]{pattern});
    }

    public void waitForAllButtons(String pattern) {
        doCommandEx("waitForAllButtons", new String[]{pattern});
    }

    public void waitForNotAllButtons(String pattern) {
        doCommandEx("waitForNotAllButtons", new String[]{pattern});
    }

    /**
     * Only the variable name is sent, since the all-buttons query takes no locator.
     */
    public void storeAllButtons(String variableName) {
        doCommandEx("storeAllButtons", new String[]{variableName});
    }

    /**
     * Array getter with no arguments, like getAllButtons.
     */
    public String[] getAllLinks() {
        return commandProcessor.getStringArray("getAllLinks", new String[0]);
    }

    public void verifyAllLinks(String pattern) {
        doCommandEx("verifyAllLinks", new String[]{pattern});
    }

    public void assertAllLinks(String pattern) {
        doCommandEx("assertAllLinks", new String[]{pattern});
    }

    public void verifyNotAllLinks(String pattern) {
        doCommandEx("verifyNotAllLinks", new String[]{pattern});
    }

    public void assertNotAllLinks(String pattern) {
        doCommandEx("assertNotAllLinks", new String[]{pattern});
    }

    public void waitForAllLinks(String pattern) {
        doCommandEx("waitForAllLinks", new String[]{pattern});
    }

    public void waitForNotAllLinks(String pattern) {
        doCommandEx("waitForNotAllLinks", new String[]{pattern});
    }

    public void storeAllLinks(String variableName) {
        doCommandEx("storeAllLinks", new String[]{variableName});
    }

    /**
     * Array getter with no arguments, like getAllButtons and getAllLinks.
     */
    public String[] getAllFields() {
        return commandProcessor.getStringArray("getAllFields", new String[0]);
    }

    public void verifyAllFields(String pattern) {
        doCommandEx("verifyAllFields", new String[]{pattern});
    }

    public void assertAllFields(String pattern) {
        doCommandEx("assertAllFields", new String[]{pattern});
    }

    public void verifyNotAllFields(String pattern) {
        doCommandEx("verifyNotAllFields", new String[]{pattern});
    }

    public void assertNotAllFields(String pattern) {
        doCommandEx("assertNotAllFields", new String[]{pattern});
    }

    public void waitForAllFields(String pattern) {
        doCommandEx("waitForAllFields", new String[]{pattern});
    }

    public void waitForNotAllFields(String pattern) {
        doCommandEx("waitForNotAllFields", new String[]{pattern});
    }

    public void storeAllFields(String variableName) {
        doCommandEx("storeAllFields", new String[]{variableName});
    }

    /**
     * Array getter with the attribute name as the only argument.
     */
    public String[] getAttributeFromAllWindows(String attributeName) {
        return commandProcessor.getStringArray("getAttributeFromAllWindows", new String[]{attributeName});
    }

    public void verifyAttributeFromAllWindows(String attributeName, String pattern) {
        doCommandEx("verifyAttributeFromAllWindows", new String[]{attributeName, pattern});
    }

    public void assertAttributeFromAllWindows(String attributeName, String pattern) {
        doCommandEx("assertAttributeFromAllWindows", new String[]{attributeName, pattern});
    }

    public void verifyNotAttributeFromAllWindows(String attributeName, String pattern) {
        doCommandEx("verifyNotAttributeFromAllWindows", new String[]{attributeName, pattern});
    }

    public void assertNotAttributeFromAllWindows(String attributeName, String pattern) {
        doCommandEx("assertNotAttributeFromAllWindows", new String[]{attributeName, pattern});
    }

    public void waitForAttributeFromAllWindows(String attributeName, String pattern) {
        doCommandEx("waitForAttributeFromAllWindows", new String[]{attributeName, pattern});
    }

    public void waitForNotAttributeFromAllWindows(String attributeName, String pattern) {
        doCommandEx("waitForNotAttributeFromAllWindows", new String[]{attributeName, pattern});
    }

    public void storeAttributeFromAllWindows(String attributeName, String variableName) {
        doCommandEx("storeAttributeFromAllWindows", new String[]{attributeName, variableName});
    }

    /**
     * The locator comes first and the movement string second. dragdrop and dragAndDrop are
     * separate command names with the same layout.
     */
    public void dragdrop(String locator, String movementsString) {
        doCommandEx("dragdrop", new String[]{locator, movementsString});
    }

    public void dragdropAndWait(String locator, String movementsString) {
        doCommandEx("dragdropAndWait", new String[]{locator, movementsString});
    }

    /**
     * The pixel count is sent as text to the browser side. Unlike setSpeed, no local copy is kept,
     * and getMouseSpeed asks the processor again.
     */
    public void setMouseSpeed(String pixels) {
        doCommandEx("setMouseSpeed", new String[]{pixels});
    }

    public void setMouseSpeedAndWait(String pixels) {
        doCommandEx("setMouseSpeedAndWait", new String[]{pixels});
    }

    /**
     * Number getter via getNumber with no arguments. The Number comes from the processor, not from
     * the last setMouseSpeed call.
     */
    public Number getMouseSpeed() {
        return commandProcessor.getNumber("getMouseSpeed", new String[0]);
    }

    public void verifyMouseSpeed(String pattern) {
        doCommandEx("verifyMouseSpeed", new String[]{pattern});
    }

    public void assertMouseSpeed(String pattern) {
        doCommandEx("assertMouseSpeed", new String[]{pattern});
    }

    public void verifyNotMouseSpeed(String pattern) {
        doCommandEx("verifyNotMouseSpeed", new String[]{pattern});
    }

    public void assertNotMouseSpeed(String pattern) {
        doCommandEx("assertNotMouseSpeed", new String[]{pattern});
    }

    public void waitForMouseSpeed(String pattern) {
        doCommandEx("waitForMouseSpeed", new String[]{pattern});
    }

    public void waitForNotMouseSpeed(String pattern) {
        doCommandEx("waitForNotMouseSpeed", new String[]{pattern});
    }

    public void storeMouseSpeed(String variableName) {
        doCommandEx("storeMouseSpeed", new String[]{variableName});
    }

    /**
     * Same layout as dragdrop, under the dragAndDrop name.
     */
    public void dragAndDrop(String locator, String movementsString) {
        doCommandEx("dragAndDrop", new String[]{locator, movementsString});
    }

    public void dragAndDropAndWait(String locator, String movementsString) {
        doCommandEx("dragAndDropAndWait", new String[]{locator, movementsString});
    }

    /**
     * The dragged element's locator comes first and the destination locator second; swapping them
     * swaps the roles.
     */
    public void dragAndDropToObject(String locatorOfObjectToBeDragged, String locatorOfDragDestinationObject) {
        doCommandEx("dragAndDropToObject", new String[]{locatorOfObjectToBeDragged, locatorOfDragDestinationObject});
    }

    public void dragAndDropToObjectAndWait(String locatorOfObjectToBeDragged, String locatorOfDragDestinationObject) {
        doCommandEx("dragAndDropToObjectAndWait", new String[]{locatorOfObjectToBeDragged, locatorOfDragDestinationObject});
    }

    /**
     * Empty-array command; no window id is taken, so it acts on the window currently selected.
     */
    public void windowFocus() {
        doCommandEx("windowFocus", new String[0]);
    }

    public void windowFocusAndWait() {
        doCommandEx("windowFocusAndWait", new String[0]);
    }

    /**
     * Empty-array command under the windowMaximize name.
     */
    public void windowMaximize() {
        doCommandEx("windowMaximize", new String[0]);
    }

    public void windowMaximizeAndWait() {
        doCommandEx("windowMaximizeAndWait", new String[0]);
    }

    /**
     * Array getter with no arguments, via getStringArray.
     */
    public String[] getAllWindowIds() {
        return commandProcessor.getStringArray("getAllWindowIds", new String[0]);
    }

    public void verifyAllWindowIds(String pattern) {
        doCommandEx("verifyAllWindowIds", new String[]{pattern});
    }

    public void assertAllWindowIds(String pattern) {
        doCommandEx("assertAllWindowIds", new String[]{pattern});
    }

    public void verifyNotAllWindowIds(String pattern) {
        doCommandEx("verifyNotAllWindowIds", new String[]{pattern});
    }

    public void assertNotAllWindowIds(String pattern) {
        doCommandEx("assertNotAllWindowIds", new String[]{pattern});
    }

    public void waitForAllWindowIds(String pattern) {
        doCommandEx("waitForAllWindowIds", new String[]{pattern});
    }

    public void waitForNotAllWindowIds(String pattern) {
        doCommandEx("waitForNotAllWindowIds", new String[]{pattern});
    }

    public void storeAllWindowIds(String variableName) {
        doCommandEx("storeAllWindowIds", new String[]{variableName});
    }

    /**
     * Array getter with no arguments, like getAllWindowIds.
     */
    public String[] getAllWindowNames() {
        return commandProcessor.getStringArray("getAllWindowNames", new String[0]);
    }

    public void verifyAllWindowNames(String pattern) {
        doCommandEx("verifyAllWindowNames", new String[]{pattern});
    }

    public void assertAllWindowNames(String pattern) {
        doCommandEx("assertAllWindowNames", new String[]{pattern});
    }

    public void verifyNotAllWindowNames(String pattern) {
        doCommandEx("verifyNotAllWindowNames", new String[]{pattern});
    }

    public void assertNotAllWindowNames(String pattern) {
        doCommandEx("assertNotAllWindowNames", new String[]{pattern});
    }

    public void waitForAllWindowNames(String pattern) {
        doCommandEx("waitForAllWindowNames", new String[]{pattern});
    }

    public void waitForNotAllWindowNames(String pattern) {
        doCommandEx("waitForNotAllWindowNames", new String[]{pattern});
    }

    public void storeAllWindowNames(String variableName) {
        doCommandEx("storeAllWindowNames", new String[]{variableName});
    }

    /**
     * Array getter with no arguments, like getAllWindowIds and getAllWindowNames.
     */
    public String[] getAllWindowTitles() {
        return commandProcessor.getStringArray("getAllWindowTitles", new String[0]);
    }

    public void verifyAllWindowTitles(String pattern) {
        doCommandEx("verifyAllWindowTitles", new String[]{pattern});
    }

    public void assertAllWindowTitles(String pattern) {
        doCommandEx("assertAllWindowTitles", new String[]{pattern});
    }

    public void verifyNotAllWindowTitles(String pattern) {
        doCommandEx("verifyNotAllWindowTitles", new String[]{pattern});
    }

    public void assertNotAllWindowTitles(String pattern) {
        doCommandEx("assertNotAllWindowTitles", new String[]{pattern});
    }

    public void waitForAllWindowTitles(String pattern) {
        doCommandEx("waitForAllWindowTitles", new String[]{pattern});
    }

    public void waitForNotAllWindowTitles(String pattern) {
        doCommandEx("waitForNotAllWindowTitles", new String[]{pattern});
    }

    public void storeAllWindowTitles(String variableName) {
        doCommandEx("storeAllWindowTitles", new String[]{variableName});
    }

    /**
     * String getter with no arguments; the page source is returned as the processor's reply.
     */
    public String getHtmlSource() {
        return commandProcessor.getString("getHtmlSource", new String[0]);
    }

    public void verifyHtmlSource(String pattern) {
        doCommandEx("verifyHtmlSource", new String[]{pattern});
    }

    public void assertHtmlSource(String pattern) {
        doCommandEx("assertHtmlSource", new String[]{pattern});
    }

    public void verifyNotHtmlSource(String pattern) {
        doCommandEx("verifyNotHtmlSource", new String[]{pattern});
    }

    public void assertNotHtmlSource(String pattern) {
        doCommandEx("assertNotHtmlSource", new String[]{pattern});
    }

    public void waitForHtmlSource(String pattern) {
        doCommandEx("waitForHtmlSource", new String[]{pattern});
    }

    public void waitForNotHtmlSource(String pattern) {
        doCommandEx("waitForNotHtmlSource", new String[]{pattern});
    }

    public void storeHtmlSource(String variableName) {
        doCommandEx("storeHtmlSource", new String[]{variableName});
    }

    /**
     * The locator comes first and the position second, sent as text and not parsed here.
     */
    public void setCursorPosition(String locator, String position) {
        doCommandEx("setCursorPosition", new String[]{locator, position});
    }

    public void setCursorPositionAndWait(String locator, String position) {
        doCommandEx("setCursorPositionAndWait", new String[]{locator, position});
    }

    /**
     * Number getter via getNumber with one locator argument.
     */
    public Number getElementIndex(String locator) {
        return commandProcessor.getNumber("getElementIndex", new String[]{locator});
    }

    public void verifyElementIndex(String locator, String pattern) {
        doCommandEx("verifyElementIndex", new String[]{locator, pattern});
    }

    public void assertElementIndex(String locator, String pattern) {
        doCommandEx("assertElementIndex", new String[]{locator, pattern});
    }

    public void verifyNotElementIndex(String locator, String pattern) {
        doCommandEx("verifyNotElementIndex", new String[]{locator, pattern});
    }

    public void assertNotElementIndex(String locator, String pattern) {
        doCommandEx("assertNotElementIndex", new String[]{locator, pattern});
    }

    public void waitForElementIndex(String locator, String pattern) {
        doCommandEx("waitForElementIndex", new String[]{locator, pattern});
    }

    public void waitForNotElementIndex(String locator, String pattern) {
        doCommandEx("waitForNotElementIndex", new String[]{locator, pattern});
    }

    public void storeElementIndex(String locator, String variableName) {
        doCommandEx("storeElementIndex", new String[]{locator, variableName});
    }

    /**
     * Boolean getter. The two locators are sent in the order given, so isOrdered(a, b) and
     * isOrdered(b, a) are different requests.
     */
    public boolean isOrdered(String locator1, String locator2) {
        return commandProcessor.getBoolean("isOrdered", new String[]{locator1, locator2});
    }

    public void verifyOrdered(String locator1, String locator2) {
        doCommandEx("verifyOrdered", new String[]{locator1, locator2});
    }

    public void assertOrdered(String locator1, String locator2) {
        doCommandEx("assertOrdered", new String[]{locator1, locator2});
    }

    public void verifyNotOrdered(String locator1, String locator2) {
        doCommandEx("verifyNotOrdered", new String[]{locator1, locator2});
    }

    public void assertNotOrdered(String locator1, String locator2) {
        doCommandEx("assertNotOrdered", new String[]{locator1, locator2});
    }

    public void waitForOrdered(String locator1, String locator2) {
        doCommandEx("waitForOrdered", new String[]{locator1, locator2});
    }

    public void waitForNotOrdered(String locator1, String locator2) {
        doCommandEx("waitForNotOrdered", new String[]{locator1, locator2});
    }

    /**
     * The two locators come first and the variable name is third.
     */
    public void storeOrdered(String locator1, String locator2, String variableName) {
        doCommandEx("storeOrdered", new String[]{locator1, locator2, variableName});
    }

    /**
     * Number getter via getNumber with one locator argument, like the width, height and top
     * getters below.
     */
    public Number getElementPositionLeft(String locator) {
        return commandProcessor.getNumber("getElementPositionLeft", new String[]{locator});
    }

    public void verifyElementPositionLeft(String locator, String pattern) {
        doCommandEx("verifyElementPositionLeft", new String[]{locator, pattern});
    }

    public void assertElementPositionLeft(String locator, String pattern) {
        doCommandEx("assertElementPositionLeft", new String[]{locator, pattern});
    }

    public void verifyNotElementPositionLeft(String locator, String pattern) {
        doCommandEx("verifyNotElementPositionLeft", new String[]{locator, pattern});
    }

    public void assertNotElementPositionLeft(String locator, String pattern) {
        doCommandEx("assertNotElementPositionLeft", new String[]{locator, pattern});
    }

    public void waitForElementPositionLeft(String locator, String pattern) {
        doCommandEx("waitForElementPositionLeft", new String[]{locator, pattern});
    }

    public void waitForNotElementPositionLeft(String locator, String pattern) {
        doCommandEx("waitForNotElementPositionLeft", new String[]{locator, pattern});
    }

    public void storeElementPositionLeft(String locator, String variableName) {
        doCommandEx("storeElementPositionLeft", new String[]{locator, variableName});
    }

    /**
     * Number getter with one locator argument, like getElementPositionLeft.
     */
    public Number getElementPositionTop(String locator) {
        return commandProcessor.getNumber("getElementPositionTop", new String[]{locator});
    }

    public void verifyElementPositionTop(String locator, String pattern) {
        doCommandEx("verifyElementPositionTop", new String[]{locator, pattern});
    }

    public void assertElementPositionTop(String locator, String pattern) {
        doCommandEx("assertElementPositionTop", new String[]{locator, pattern});
    }

    public void verifyNotElementPositionTop(String locator, String pattern) {
        doCommandEx("verifyNotElementPositionTop", new String[]{locator, pattern});
    }

    public void assertNotElementPositionTop(String locator, String pattern) {
        doCommandEx("assertNotElementPositionTop", new String[]{locator, pattern});
    }

    public void waitForElementPositionTop(String locator, String pattern) {
        doCommandEx("waitForElementPositionTop", new String[]{locator, pattern});
    }

    public void waitForNotElementPositionTop(String locator, String pattern) {
        doCommandEx("waitForNotElementPositionTop", new String[]{locator, pattern});
    }

    public void storeElementPositionTop(String locator, String variableName) {
        doCommandEx("storeElementPositionTop", new String[]{locator, variableName});
    }

    /**
     * Number getter via getNumber with one locator argument.
     */
    public Number getElementWidth(String locator) {
        return commandProcessor.getNumber("getElementWidth", new String[]{locator});
    }

    public void verifyElementWidth(String locator, String pattern) {
        doCommandEx("verifyElementWidth", new String[]{locator, pattern});
    }

    public void assertElementWidth(String locator, String pattern) {
        doCommandEx("assertElementWidth", new String[]{locator, pattern});
    }

    public void verifyNotElementWidth(String locator, String pattern) {
        doCommandEx("verifyNotElementWidth", new String[]{locator, pattern});
    }

    public void assertNotElementWidth(String locator, String pattern) {
        doCommandEx("assertNotElementWidth", new String[]{locator, pattern});
    }

    public void waitForElementWidth(String locator, String pattern) {
        doCommandEx("waitForElementWidth", new String[]{locator, pattern});
    }

    public void waitForNotElementWidth(String locator, String pattern) {
        doCommandEx("waitForNotElementWidth", new String[]{locator, pattern});
    }

    public void storeElementWidth(String locator, String variableName) {
        doCommandEx("storeElementWidth", new String[]{locator, variableName});
    }

    /**
     * Number getter via getNumber with one locator argument.
     */
    public Number getElementHeight(String locator) {
        return commandProcessor.getNumber("getElementHeight", new String[]{locator});
    }

    public void verifyElementHeight(String locator, String pattern) {
        doCommandEx("verifyElementHeight", new String[]{locator, pattern});
    }

    public void assertElementHeight(String locator, String pattern) {
        doCommandEx("assertElementHeight", new String[]{locator, pattern});
    }

    public void verifyNotElementHeight(String locator, String pattern) {
        doCommandEx("verifyNotElementHeight", new String[]{locator, pattern});
    }

    public void assertNotElementHeight(String locator, String pattern) {
        doCommandEx("assertNotElementHeight", new String[]{locator, pattern});
    }

    public void waitForElementHeight(String locator, String pattern) {
        doCommandEx("waitForElementHeight", new String[]{locator, pattern});
    }

    public void waitForNotElementHeight(String locator, String pattern) {
        doCommandEx("waitForNotElementHeight", new String[]{locator, pattern});
    }

    public void storeElementHeight(String locator, String variableName) {
        doCommandEx("storeElementHeight", new String[]{locator, variableName});
    }

    /**
     * Number getter via getNumber. The cursor position comes from the processor and is not taken
     * from setCursorPosition.
     */
    public Number getCursorPosition(String locator) {
        return commandProcessor.getNumber("getCursorPosition", new String[]{locator});
    }

    public void verifyCursorPosition(String locator, String pattern) {
        doCommandEx("verifyCursorPosition", new String[]{locator, pattern});
    }

    public void assertCursorPosition(String locator, String pattern) {
        doCommandEx("assertCursorPosition", new String[]{locator, pattern});
    }

    public void verifyNotCursorPosition(String locator, String pattern) {
        doCommandEx("verifyNotCursorPosition", new String[]{locator, pattern});
    }

    public void assertNotCursorPosition(String locator, String pattern) {
        doCommandEx("assertNotCursorPosition", new String[]{locator, pattern});
    }

    public void waitForCursorPosition(String locator, String pattern) {
        doCommandEx("waitForCursorPosition", new String[]{locator, pattern});
    }

    public void waitForNotCursorPosition(String locator, String pattern) {
        doCommandEx("waitForNotCursorPosition", new String[]{locator, pattern});
    }

    public void storeCursorPosition(String locator, String variableName) {
        doCommandEx("storeCursorPosition", new String[]{locator, variableName});
    }

    /**
     * String getter. The expression text is passed through unchanged as the only argument.
     */
    public String getExpression(String expression) {
        return commandProcessor.getString("getExpression", new String[]{expression});
    }

    public void verifyExpression(String expression, String pattern) {
        doCommandEx("verifyExpression", new String[]{expression, pattern});
    }

    public void assertExpression(String expression, String pattern) {
        doCommandEx("assertExpression", new String[]{expression, pattern});
    }

    public void verifyNotExpression(String expression, String pattern) {
        doCommandEx("verifyNotExpression", new String[]{expression, pattern});
    }

    public void assertNotExpression(String expression, String pattern) {
        doCommandEx("assertNotExpression", new String[]{expression, pattern});
    }

    public void waitForExpression(String expression, String pattern) {
        doCommandEx("waitForExpression", new String[]{expression, pattern});
    }

    public void waitForNotExpression(String expression, String pattern) {
        doCommandEx("waitForNotExpression", new String[]{expression, pattern});
    }

    public void storeExpression(String expression, String variableName) {
        doCommandEx("storeExpression", new String[]{expression, variableName});
    }

    /**
     * Number getter via getNumber with the XPath text as the only argument.
     */
    public Number getXpathCount(String xpath) {
        return commandProcessor.getNumber("getXpathCount", new String[]{xpath});
    }

    public void verifyXpathCount(String xpath, String pattern) {
        doCommandEx("verifyXpathCount", new String[]{xpath, pattern});
    }

    public void assertXpathCount(String xpath, String pattern) {
        doCommandEx("assertXpathCount", new String[]{xpath, pattern});
    }

    public void verifyNotXpathCount(String xpath, String pattern) {
        doCommandEx("verifyNotXpathCount", new String[]{xpath, pattern});
    }

    public void assertNotXpathCount(String xpath, String pattern) {
        doCommandEx("assertNotXpathCount", new String[]{xpath, pattern});
    }

    public void waitForXpathCount(String xpath, String pattern) {
        doCommandEx("waitForXpathCount", new String[]{xpath, pattern});
    }

    public void waitForNotXpathCount(String xpath, String pattern) {
        doCommandEx("waitForNotXpathCount", new String[]{xpath, pattern});
    }

    public void storeXpathCount(String xpath, String variableName) {
        doCommandEx("storeXpathCount", new String[]{xpath, variableName});
    }

    /**
     * The locator comes first and the identifier second, both sent as text.
     */
    public void assignId(String locator, String identifier) {
        doCommandEx("assignId", new String[]{locator, identifier});
    }

    public void assignIdAndWait(String locator, String identifier) {
        doCommandEx("assignIdAndWait", new String[]{locator, identifier});
    }

    /**
     * The flag is passed as text, for example "true" or "false", and is not parsed into a boolean
     * here.
     */
    public void allowNativeXpath(String allow) {
        doCommandEx("allowNativeXpath", new String[]{allow});
    }

    public void allowNativeXpathAndWait(String allow) {
        doCommandEx("allowNativeXpathAndWait", new String[]{allow});
    }

    /**
     * The flag is passed as text, the same way as allowNativeXpath.
     */
    public void ignoreAttributesWithoutValue(String ignore) {
        doCommandEx("ignoreAttributesWithoutValue", new String[]{ignore});
    }

    public void ignoreAttributesWithoutValueAndWait(String ignore) {
        doCommandEx("ignoreAttributesWithoutValueAndWait", new String[]{ignore});
    }

    /**
     * The script and the timeout are both sent as text. The timeout applies to this command only,
     * and the local timeout copy stays as it was.
     */
    public void waitForCondition(String script, String timeout) {
        doCommandEx("waitForCondition", new String[]{script, timeout});
    }

    public void waitForConditionAndWait(String script, String timeout) {
        doCommandEx("waitForConditionAndWait", new String[]{script, timeout});
    }

    /**
     * The timeout is sent as text for this one command. It does not call setTimeout or touch the
     * processor's local timeout.
     */
    public void waitForPageToLoad(String timeout) {
        doCommandEx("waitForPageToLoad", new String[]{timeout});
    }

    public void waitForPageToLoadAndWait(String timeout) {
        doCommandEx("waitForPageToLoadAndWait", new String[]{timeout});
    }

    /**
     * The frame address comes first and the timeout second, both sent as text.
     */
    public void waitForFrameToLoad(String frameAddress, String timeout) {
        doCommandEx("waitForFrameToLoad", new String[]{frameAddress, timeout});
    }

    public void waitForFrameToLoadAndWait(String frameAddress, String timeout) {
        doCommandEx("waitForFrameToLoadAndWait", new String[]{frameAddress, timeout});
    }

    /**
     * String getter with no arguments, returning the processor's reply unchanged.
     */
    public String getCookie() {
        return commandProcessor.getString("getCookie", new String[0]);
    }

    public void verifyCookie(String pattern) {
        doCommandEx("verifyCookie", new String[]{pattern});
    }

    public void assertCookie(String pattern) {
        doCommandEx("assertCookie", new String[]{pattern});
    }

    public void verifyNotCookie(String pattern) {
        doCommandEx("verifyNotCookie", new String[]{pattern});
    }

    public void assertNotCookie(String pattern) {
        doCommandEx("assertNotCookie", new String[]{pattern});
    }

    public void waitForCookie(String pattern) {
        doCommandEx("waitForCookie", new String[]{pattern});
    }

    public void waitForNotCookie(String pattern) {
        doCommandEx("waitForNotCookie", new String[]{pattern});
    }

    public void storeCookie(String variableName) {
        doCommandEx("storeCookie", new String[]{variableName});
    }

    /**
     * String getter with the cookie name as the only argument.
     */
    public String getCookieByName(String name) {
        return commandProcessor.getString("getCookieByName", new String[]{name});
    }

    public void verifyCookieByName(String name, String pattern) {
        doCommandEx("verifyCookieByName", new String[]{name, pattern});
    }

    public void assertCookieByName(String name, String pattern) {
        doCommandEx("assertCookieByName", new String[]{name, pattern});
    }

    public void verifyNotCookieByName(String name, String pattern) {
        doCommandEx("verifyNotCookieByName", new String[]{name, pattern});
    }

    public void assertNotCookieByName(String name, String pattern) {
        doCommandEx("assertNotCookieByName", new String[]{name, pattern});
    }

    public void waitForCookieByName(String name, String pattern) {
        doCommandEx("waitForCookieByName", new String[]{name, pattern});
    }

    public void waitForNotCookieByName(String name, String pattern) {
        doCommandEx("waitForNotCookieByName", new String[]{name, pattern});
    }

    /**
     * Calls the processor's doCommand directly, like fireEventAndWait, so an override of
     * doCommandEx does not see this command.
     */
    public void storeCookieByName(String name, String variableName) {
        commandProcessor.doCommand("storeCookieByName", new String[]{name, variableName});
    }

    /**
     * Boolean getter with the cookie name as the only argument.
     */
    public boolean isCookiePresent(String name) {
        return commandProcessor.getBoolean("isCookiePresent", new String[]{name});
    }

    public void verifyCookiePresent(String name) {
        doCommandEx("verifyCookiePresent", new String[]{name});
    }

    public void assertCookiePresent(String name) {
        doCommandEx("assertCookiePresent", new String[]{name});
    }

    public void verifyNotCookiePresent(String name) {
        doCommandEx("verifyNotCookiePresent", new String[]{name});
    }

    public void verifyCookieNotPresent(String name) {
        doCommandEx("verifyCookieNotPresent", new String[]{name});
    }

    public void assertNotCookiePresent(String name) {
        doCommandEx("assertNotCookiePresent", new String[]{name});
    }

    public void assertCookieNotPresent(String name) {
        doCommandEx("assertCookieNotPresent", new String[]{name});
    }

    public void waitForCookiePresent(String name) {
        doCommandEx("waitForCookiePresent", new String[]{name});
    }

    public void waitForNotCookiePresent(String name) {
        doCommandEx("waitForNotCookiePresent", new String[]{name});
    }

    public void waitForCookieNotPresent(String name) {
        doCommandEx("waitForCookieNotPresent", new String[]{name});
    }

    public void storeCookiePresent(String name, String variableName) {
        doCommandEx("storeCookiePresent", new String[]{name, variableName});
    }

    /**
     * The name=value pair comes first and the options string second, both sent verbatim.
     */
    public void createCookie(String nameValuePair, String optionsString) {
        doCommandEx("createCookie", new String[]{nameValuePair, optionsString});
    }

    public void createCookieAndWait(String nameValuePair, String optionsString) {
        doCommandEx("createCookieAndWait", new String[]{nameValuePair, optionsString});
    }

    /**
     * The name comes first and the options second, mirroring createCookie.
     */
    public void deleteCookie(String name, String optionsString) {
        doCommandEx("deleteCookie", new String[]{name, optionsString});
    }

    public void deleteCookieAndWait(String name, String optionsString) {
        doCommandEx("deleteCookieAndWait", new String[]{name, optionsString});
    }

    /**
     * Empty-array command under the deleteAllVisibleCookies name.
     */
    public void deleteAllVisibleCookies() {
        doCommandEx("deleteAllVisibleCookies", new String[0]);
    }

    public void deleteAllVisibleCookiesAndWait() {
        doCommandEx("deleteAllVisibleCookiesAndWait", new String[0]);
    }

    /**
     * The level is sent as text and is not checked against any list here.
     */
    public void setBrowserLogLevel(String logLevel) {
        doCommandEx("setBrowserLogLevel", new String[]{logLevel});
    }

    public void setBrowserLogLevelAndWait(String logLevel) {
        doCommandEx("setBrowserLogLevelAndWait", new String[]{logLevel});
    }

    /**
     * The script is sent as the single argument. Nothing is returned, unlike getEval.
     */
    public void runScript(String script) {
        doCommandEx("runScript", new String[]{script});
    }

    public void runScriptAndWait(String script) {
        doCommandEx("runScriptAndWait", new String[]{script});
    }

    /**
     * The strategy name comes first and the function text second, both forwarded unchanged.
     */
    public void addLocationStrategy(String strategyName, String functionDefinition) {
        doCommandEx("addLocationStrategy", new String[]{strategyName, functionDefinition});
    }

    public void addLocationStrategyAndWait(String strategyName, String functionDefinition) {
        doCommandEx("addLocationStrategyAndWait", new String[]{strategyName, functionDefinition});
    }

    /**
     * The filename and kwargs are passed through. Nothing here writes a file or reads the reply.
     */
    public void captureEntirePageScreenshot(String filename, String kwargs) {
        doCommandEx("captureEntirePageScreenshot", new String[]{filename, kwargs});
    }

    public void captureEntirePageScreenshotAndWait(String filename, String kwargs) {
        doCommandEx("captureEntirePageScreenshotAndWait", new String[]{filename, kwargs});
    }

    /**
     * The rollup name comes first and kwargs second, both sent as text.
     */
    public void rollup(String rollupName, String kwargs) {
        doCommandEx("rollup", new String[]{rollupName, kwargs});
    }

    public void rollupAndWait(String rollupName, String kwargs) {
        doCommandEx("rollupAndWait", new String[]{rollupName, kwargs});
    }

    /**
     * The content comes first and the tag id second. removeScript takes that same tag id.
     */
    public void addScript(String scriptContent, String scriptTagId) {
        doCommandEx("addScript", new String[]{scriptContent, scriptTagId});
    }

    public void addScriptAndWait(String scriptContent, String scriptTagId) {
        doCommandEx("addScriptAndWait", new String[]{scriptContent, scriptTagId});
    }

    /**
     * Only the tag id is sent, matching the second argument given to addScript.
     */
    public void removeScript(String scriptTagId) {
        doCommandEx("removeScript", new String[]{scriptTagId});
    }

    public void removeScriptAndWait(String scriptTagId) {
        doCommandEx("removeScriptAndWait", new String[]{scriptTagId});
    }

    /**
     * The library name is sent as the single argument.
     */
    public void useXpathLibrary(String libraryName) {
        doCommandEx("useXpathLibrary", new String[]{libraryName});
    }

    public void useXpathLibraryAndWait(String libraryName) {
        doCommandEx("useXpathLibraryAndWait", new String[]{libraryName});
    }

    /**
     * The expression comes first and the variable name second, the same order as the typed store
     * forms.
     */
    public void store(String expression, String variableName) {
        doCommandEx("store", new String[]{expression, variableName});
    }

    public void storeAndWait(String expression, String variableName) {
        doCommandEx("storeAndWait", new String[]{expression, variableName});
    }

    /**
     * The select locator comes first and the option locator second, as in select.
     */
    public void assertSelected(String selectLocator, String optionLocator) {
        doCommandEx("assertSelected", new String[]{selectLocator, optionLocator});
    }

    public void assertSelectedAndWait(String selectLocator, String optionLocator) {
        doCommandEx("assertSelectedAndWait", new String[]{selectLocator, optionLocator});
    }

    /**
     * The message is sent as the single argument. Nothing is kept here about the following
     * command.
     */
    public void assertFailureOnNext(String message) {
        doCommandEx("assertFailureOnNext", new String[]{message});
    }

    public void assertFailureOnNextAndWait(String message) {
        doCommandEx("assertFailureOnNextAndWait", new String[]{message});
    }

    /**
     * Same single-message layout as assertFailureOnNext.
     */
    public void assertErrorOnNext(String message) {
        doCommandEx("assertErrorOnNext", new String[]{message});
    }

    public void assertErrorOnNextAndWait(String message) {
        doCommandEx("assertErrorOnNextAndWait", new String[]{message});
    }

    /**
     * The single path for the void commands: it forwards the name and array to the processor's
     * doCommand and ignores the returned text, so callers learn of failure only through an
     * exception the processor throws. Being protected, it is where a subclass can hook in to
     * observe or time commands. fireEventAndWait and storeCookieByName do not pass through it.
     */
    protected void doCommandEx(String cmd, String[] args) {
        long start = System.currentTimeMillis();
        // Every caller in this class passes a non-null array, with new String[0] for commands that
        // take no arguments, so the processor never receives null here from this class.
        commandProcessor.doCommand(cmd, args);
    }
}
