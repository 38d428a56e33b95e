package com.solriria.weatherhere;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire listener (pom.xml): installs a JVM-wide default uncaught-exception handler before any test. Crashlytics
 * wraps the default handler it finds and, if there is none, calls System.exit(1) after an uncaught exception in any
 * thread, which kills the surefire fork ("The forked VM terminated without properly saying goodbye").
 */
public class KeepJvmAliveListener extends RunListener {
    public static void install() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((t, e) ->
                    System.err.println("[uncaught in thread " + t.getName() + "] " + e));
        }
    }

    @Override
    public void testRunStarted(Description description) {
        install();
    }
}
