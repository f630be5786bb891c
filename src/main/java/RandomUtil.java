import java.util.Random;

/**
 * Random numbers for the whole game.
 */
public final class RandomUtil {

    private static Random rnd = new Random();

    /** A number from start to start + count - 1; count must be positive. */
    public static int random(int start, int count) {
        return start + rnd.nextInt(count);
    }

    /** A number from lo to hi, both included. */
    public static int between(int lo, int hi) {
        return lo + rnd.nextInt(hi - lo + 1);
    }

    /** Starts a new sequence seeded from the clock. */
    public static void reseed() {
        rnd = new Random(System.currentTimeMillis());
    }

    /** Draws one number and drops it, so the sequence depends on when keys are pressed. */
    public static void stir() {
        rnd.nextInt();
    }
}
