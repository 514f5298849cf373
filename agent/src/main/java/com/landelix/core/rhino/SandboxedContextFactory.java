/*
 * Builds Rhino contexts for scripts: each is a StoppableContext running interpreted, whose class
 * shutter checks class names against a shared set of visible entries. Its instruction observer is
 * how another thread's stop() takes effect. The check runs once every INSTRUCTIONS_BETWEEN_CHECKS
 * instructions, so a stopped script may still run up to that many instructions before the
 * exception is thrown.
 */
package com.landelix.core.rhino;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Makes interpreted StoppableContexts whose scripts see only the visible classes: an entry names a
 * class, or a package with all below it. Scripts see the values Java hands them (strings, numbers,
 * collections, the agent's API types) too.
 */
public class SandboxedContextFactory extends ContextFactory {
    private static final int INSTRUCTIONS_BETWEEN_CHECKS = 10000;

    /**
     * A copy-on-write set, because entries can be added while script threads iterate it in the
     * shutter.
     */
    private final Set<String> visibleClasses = new CopyOnWriteArraySet<String>(Arrays.asList(
            "java.lang.Object", "java.lang.String", "java.lang.Boolean", "java.lang.Number", "java.lang.Integer",
            "java.lang.Long", "java.lang.Double", "java.lang.Float", "java.lang.Short", "java.lang.Byte",
            "java.lang.Character", "java.util.HashMap", "java.util.ArrayList", "java.util.Date",
            "com.landelix.api", "com.landelix.internal.api"));

    /**
     * The set is returned live, and each shutter reads it on every check, so an added entry also
     * applies to contexts made earlier.
     */
    public Set<String> visibleClasses() {
        return visibleClasses;
    }

    @Override
    protected Context makeContext() {
        StoppableContext cx = new StoppableContext(this);
        // Level -1 forces the interpreter, which Rhino needs before it will call
        // observeInstructionCount.
        cx.setOptimizationLevel(-1);
        cx.setInstructionObserverThreshold(INSTRUCTIONS_BETWEEN_CHECKS);
        cx.setClassShutter(new ClassShutter() {
            public boolean visibleToScripts(String className) {
                for (String visible : visibleClasses) {
                    // The dot boundary means "com.landelix.api" admits com.landelix.api.Foo but
                    // not com.landelix.apix.Foo.
                    if (className.equals(visible) || className.startsWith(visible + ".")) {
                        return true;
                    }
                }
                return false;
            }
        });
        return cx;
    }

    @Override
    protected void observeInstructionCount(Context cx, int instructionCount) {
        if (cx instanceof StoppableContext && ((StoppableContext) cx).isStopped()) {
            throw new StoppedExecutionException("Script execution was stopped");
        }
    }
}
