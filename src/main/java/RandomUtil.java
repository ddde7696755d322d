/*
 * Random rolls and the overlap test the game shares.
 */
import java.util.Random;

public final class RandomUtil {
    private static final Random random = new Random();

    /**
     * A value from lo to hi, both included.
     */
    public static int nextInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    /**
     * True n times in d.
     */
    public static boolean chance(int n, int d) {
        return random.nextInt(d) < n;
    }

    /**
     * Whether the span from pos to pos + size meets the span from start to start + length.
     */
    public static boolean inRange(int start, int length, int pos, int size) {
        return pos <= start + length && pos + size >= start;
    }
}
