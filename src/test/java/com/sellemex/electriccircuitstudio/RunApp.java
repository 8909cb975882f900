/*
 * Command-line entry point that runs StartApp through JUnit and turns its result into the process
 * exit code.
 */
package com.sellemex.electriccircuitstudio;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import java.io.File;

import standin.WebServer;

/**
 * Starts the app from the command line (mvn -q test-compile exec:java): starts the web server
 * stand-in on this machine and points the app's web addresses at it (unless -Dweb.server names
 * one), runs StartApp under Robolectric, which opens the manifest's launcher activity and writes
 * a screenshot, then exits, since Robolectric's main thread would keep the JVM alive.
 */
public class RunApp {
    public static void main(String[] args) throws Exception {
        // A web.server given on the command line is kept; otherwise a WebServer serving stubs/web
        // is started and runs until exit.
        if (System.getProperty("web.server") == null) {
            System.setProperty("web.server", new WebServer(new File("stubs/web"), 0).address());
        }
        Result result = JUnitCore.runClasses(StartApp.class);
        // JUnitCore.runClasses prints nothing itself, so failure traces are written to stderr
        // here.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
