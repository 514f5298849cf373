/*
 * Exposes a Flash object's scriptable methods as Java calls. Each public method turns its
 * parameters into strings and passes them to the abstract call, which a subclass implements by
 * running the script from jsForFunction in a browser and returning the result as a string. A
 * subclass must set flashObjectId and flashJSStringPrefix, normally through getPrefix, before any
 * call, because jsForFunction puts the prefix in front of every function name. Numeric results are
 * parsed from the returned string.
 */
package com.landelix.agent.api;

public abstract class BrowserMobFlash {
    /**
     * Id of the page element that holds the Flash object, set by the subclass constructor.
     */
    protected String flashObjectId;
    /**
     * Script text that selects the Flash element, ending in a dot so that a function name can be
     * appended; it stays null until the subclass assigns it.
     */
    protected String flashJSStringPrefix;

    /**
     * Subclasses call this to fill flashJSStringPrefix; it always uses the getElementById form.
     */
    protected String getPrefix(String flashObjectId) {
        return createJSPrefix_browserbot(flashObjectId);
    }

    /**
     * For id "movie" this returns window.document.getElementById("movie"). with the trailing dot.
     * The id is inserted without escaping.
     */
    static String createJSPrefix_browserbot(String flashObjectId) {
        return "window.document.getElementById(\""+flashObjectId+"\").";
    }

    /**
     * Runs the named function with string arguments and returns its result as a string; the
     * getters below parse or compare that string.
     */
    public abstract String call(String functionName, String ... args);

    /**
     * Every argument is passed as a single-quoted JS string, its backslashes and quotes escaped. For
     * example, with the prefix for id "movie", ("Zoom", "50") gives
     * window.document.getElementById("movie").Zoom('50');
     */
    protected String jsForFunction(String functionName, String ... args) {
        String functionArgs = "";
        // With no arguments the result keeps empty parentheses, as in Play();. Every argument must
        // be non-null, because replace is called on each one.
        if (args.length > 0) {
            for (String arg : args) {
                functionArgs += "'" + arg.replace("\\", "\\\\").replace("'", "\\'") + "',";
            }
            // Drops the comma left after the last argument, so 'a','b', becomes 'a','b'.
            functionArgs = functionArgs.substring(0, functionArgs.length() - 1);
        }
        return flashJSStringPrefix + functionName + "(" + functionArgs + ");";
    }

    /**
     * Returns the value of the specified Flash variable.
     */
    public String GetVariable(String varName) {
        return call("GetVariable", varName);
    }

    public void GotoFrame(int frameNumber) {
        call("GotoFrame", Integer.toString(frameNumber));
    }

    public boolean IsPlaying() {
        // Only the exact string "true" counts as playing; "false", null or any other text gives
        // false.
        return "true".equals(call("IsPlaying"));
    }

    public void LoadMovie(int layerNumber, String url) {
        call("LoadMovie", Integer.toString(layerNumber), url);
    }

    public void Pan(int x, int y, int mode) {
        call("Pan", Integer.toString(x), Integer.toString(y), Integer.toString(mode));
    }

    public int PercentLoaded() {
        // The result string is parsed as an int, so a null or non-numeric result throws
        // NumberFormatException. The same holds for TotalFrames, TCurrentFrame and
        // TGetPropertyAsNumber.
        return new Integer(call("PercentLoaded"));
    }

    public void Play() {
        call("Play");
    }

    public void Rewind() {
        call("Rewind");
    }

    public void SetVariable(String varName, String varValue) {
        call("SetVariable", varName, varValue);
    }

    public void SetZoomRect(int left, int top, int right, int bottom) {
        call("SetZoomRect", Integer.toString(left), Integer.toString(top), Integer.toString(right), Integer.toString(bottom));
    }

    public void StopPlay() {
        call("StopPlay");
    }

    public int TotalFrames() {
        return new Integer(call("TotalFrames"));
    }

    public void Zoom(int percent) {
        call("Zoom", Integer.toString(percent));
    }

    public void TCallFrame(String target, int frameNumber) {
        call("TCallFrame", target, Integer.toString(frameNumber));
    }

    public void TCallLabel(String target, String label) {
        call("TCallLabel", target, label);
    }

    public int TCurrentFrame(String target) {
        return new Integer(call("TCurrentFrame", target));
    }

    public String TCurrentLabel(String target) {
        return call("TCurrentLabel", target);
    }

    public String TGetProperty(String target, String property) {
        return call("TGetProperty", target, property);
    }

    public int TGetPropertyAsNumber(String target, String property) {
        return new Integer(call("TGetPropertyAsNumber", target, property));
    }

    public void TGotoFrame(String target, int frameNumber) {
        call("TGotoFrame", target, Integer.toString(frameNumber));
    }

    public void TGotoLabel(String target, String label) {
        call("TGotoLabel", target, label);
    }

    public void TPlay(String target) {
        call("TPlay", target);
    }

    public void TSetProperty(String target, String property, String value) {
        call("TSetProperty", target, property, value);
    }

    public void TStopPlay(String target) {
        call("TStopPlay", target);
    }

    public void OnProgress(int percent) {
        call("OnProgress", Integer.toString(percent));
    }

    public void OnReadyStateChange(int state) {
        call("OnReadyStateChange", Integer.toString(state));
    }

    /**
     * Puts the command in front of the extra arguments, so FSCommand("quit", "x") becomes
     * call("FSCommand", "quit", "x").
     */
    public String FSCommand(String command, String ... args) {
        String[] newArgs = new String[args.length + 1];
        newArgs[0] = command;
        System.arraycopy(args, 0, newArgs, 1, args.length);
        return call("FSCommand", newArgs);
    }
}
