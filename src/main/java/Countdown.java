/*
 * A countdown of duration milliseconds. start and reset both restart it from the full duration,
 * which is read live, so changing duration moves the end of a running countdown. remaining never
 * goes below 0, and expire ends it at once until the next restart.
 */
public final class Countdown {
    public long duration;
    private long startTime;
    private boolean expired;

    public Countdown(long duration) {
        this.duration = duration;
    }

    public void start() {
        startTime = System.currentTimeMillis();
        expired = false;
    }

    public void reset() {
        start();
    }

    public void expire() {
        expired = true;
    }

    public long remaining() {
        if (expired) {
            return 0L;
        }
        return Math.max(0L, duration - (System.currentTimeMillis() - startTime));
    }
}
