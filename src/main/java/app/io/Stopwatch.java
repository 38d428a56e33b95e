/*
 * Measures wall-clock milliseconds since the latest start call; before any start it counts from
 * the epoch.
 */
package app.io;

public class Stopwatch {
    private long startTime;

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }
}
