package com.telrario.gltrc_role;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/**
 * The start command: the backend stand-in on a free loopback port, then the app under Robolectric
 * from its launcher until the splash screen has routed; prints the screen it reached.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        Backend backend = Backend.start(args[0]);
        System.setProperty("backend.url", backend.baseUrl());
        System.out.println("backend stand-in at " + backend.baseUrl());
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            Host.pointAt(System.getProperty("backend.url"));
            Host.launch();
            Host.until(() -> Host.started.size() > 1);
            System.out.println(Host.describe(Host.started.get(Host.started.size() - 1)));
        }
    }
}
