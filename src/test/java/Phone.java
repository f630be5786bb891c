/**
 * Boots the game once per test run in MicroEmulator's headless host, on a 240x320 full-screen
 * device with an in-memory record store, and drives it with raw key codes.
 */
public final class Phone {
    public static synchronized void boot() throws Exception {
        if (GameCanvas.instance == null) {
            org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "Main" });
            waitFor("the canvas", new Condition() {
                public boolean holds() {
                    return GameCanvas.instance != null && GameCanvas.instance.frameCount > 0;
                }
            });
        }
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a raw key, then lets two frames pass. */
    public static void press(int raw) throws Exception {
        GameCanvas.instance.keyPressed(raw);
        GameCanvas.instance.keyReleased(raw);
        final int frame = GameCanvas.instance.frameCount + 2;
        waitFor("two frames", new Condition() {
            public boolean holds() {
                return GameCanvas.instance.frameCount >= frame;
            }
        });
    }
}
