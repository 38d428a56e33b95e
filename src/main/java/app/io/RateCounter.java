/*
 * Logs event times in milliseconds into a RingBuffer sized by the constructor argument and derives
 * events-per-second figures from them. record appends a time and, when asked, refreshes the
 * current rate as the count within the last second, keeping the highest value seen. The other
 * rates are computed on demand from whatever logs the buffer still holds, and toString gathers
 * them into one summary line.
 */
package app.io;

final public class RateCounter {
    private final RingBuffer<Long> window;
    private float currentRate = 0f;
    private float maxRate = 0f;

    public RateCounter(int duration) {
        window = new RingBuffer<>(duration);
    }

    /**
     * Events per second: 5 events over 2000 ms gives 5 / 2.0 = 2.5. A zero or negative span gives
     * 0 instead of dividing by zero.
     */
    private float rateBetween(long start, long end, int count) {
        long duration = end - start;
        return duration > 0 ? (float)count/((float)duration/1000f) : 0f;
    }

    private float rateSince(long time, int count) {
        return rateBetween(time, System.currentTimeMillis(), count);
    }

    /**
     * Whole seconds since the oldest log, truncated, or 0 when nothing is logged.
     */
    private long elapsedSeconds() {
        if (window.isEmpty()) return 0;
        long now = System.currentTimeMillis();
        long start = window.getOldest();
        return (now - start)/1000;
    }

    public void record(boolean countRate) {
        synchronized (window) {
            window.add(System.currentTimeMillis());
            if (countRate) {
                // rateOver(1) counts logs newer than one second ago, which includes the one just
                // added.
                currentRate = rateOver(1);
                maxRate = Math.max(maxRate, currentRate);
            }
        }
    }

    public int getCount() {
        return window.size();
    }

    public float getCurrentRate() {
        return currentRate;
    }

    /**
     * Count divided by seconds since the oldest retained log; 30 logs with the oldest 10 seconds
     * ago gives 3.0.
     */
    public float getOverallRate() {
        if (window.isEmpty()) return 0f;
        long start = window.getOldest();
        return rateSince(start, window.size());
    }

    public float getMaxRate() {
        return maxRate;
    }

    // Events per second among those logged during the last `duration` seconds
    public float rateOver(int duration) {
        if (window.isEmpty()) return 0f;
        long cutoff = System.currentTimeMillis() - (duration * 1000);
        synchronized (window) {
            // Treats the buffer as ordered oldest first and returns at the first log newer than
            // the cutoff, counting it and every log after it. With duration 10 and now at 100000,
            // the cutoff is 90000. Logs at 85000, 92000 and 99000 match at index 1, giving (3 - 1)
            // / 10 = 0.2.
            for (int i = 0; i < window.size(); i++) {
                if (window.get(i) > cutoff) {
                    return (float)(window.size()-i)/(float)duration;
                }
            }
        }
        return 0f;
    }

    @Override
    public String toString() {
        if (window.isEmpty()) return "no logs";
        long duration = elapsedSeconds();
        String d = duration + "s";
        // Spans of a minute or more print as minutes and seconds, so 125 becomes 2m5s.
        if (duration >= 60) {
            d = (duration / 60) + "m" + (duration % 60) + "s";
        }
        return  "Count: " + getCount() + ", Max Rate: " + maxRate + "/s, Current Rate: " + currentRate +"/s, " +
                rateOver(10) + "/10s, " +
                rateOver(60) + "/m, " +
                getOverallRate() + "/" + d;

    }
}
