package com.sellemex.electriccircuitstudio;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app from the command line (mvn -q test-compile exec:java): runs StartApp under
 * Robolectric, which opens the manifest's launcher activity and writes a screenshot, then exits,
 * since Robolectric's main thread would keep the JVM alive.
 */
public class RunApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
