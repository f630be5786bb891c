/**
 * Boots the game once per test run in MicroEmulator's headless host, on a 240x320 full-screen
 * device with an in-memory record store and the pay server stand-in, and drives it with raw key
 * codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft, -7 right soft.
 */
public final class Phone {
    public static synchronized void boot() throws Exception {
        if (GameCanvas.instance == null) {
            PayServer.start();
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
        long end = System.currentTimeMillis() + 30000;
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
        frames(2);
    }

    public static void frames(int n) throws Exception {
        final int frame = GameCanvas.instance.frameCount + n;
        waitFor(n + " frames", new Condition() {
            public boolean holds() {
                return GameCanvas.instance.frameCount >= frame;
            }
        });
    }

    /** Goes to the cover and drops the game's data, as leaving a game from its menu does. */
    public static void cover() throws Exception {
        boot();
        waitFor("the cover", new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 0 || GameCanvas.screenState == 1;
            }
        });
        synchronized (GameCanvas.instance) {
            Main.self.showCover();
            GameSaveData.clearRuntimeData();
        }
        frames(2);
    }

    /** Starts a new game from the cover and returns once the hero walks free on the first map. */
    public static GameScene newGame() throws Exception {
        cover();
        press(-5);
        return untilFree();
    }

    /** Pages through the running script (story, bubbles, chats) until the hero walks free. */
    public static GameScene untilFree() throws Exception {
        final GameScene scene = GameCanvas.instance.scene;
        long end = System.currentTimeMillis() + 60000;
        while (!(scene.state == 2 && scene.subState == 1 && scene.inputEnabled
                && (scene.npcManager == null || !scene.npcManager.running))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the hero never walked free: state " + scene.state + " subState " + scene.subState);
            }
            if (scene.allocatingElements && scene.subState == 4 && scene.shopMenu != null && scene.shopMenu.displayMode == 2) {
                frames(2);
                // The new hero's ten element points: six on the third element, four on the fourth.
                int[] keys = { -2, -2, -4, -4, -4, -4, -4, -4, -2, -4, -4, -4, -4, -5 };
                for (int i = 0; i < keys.length; i++) {
                    press(keys[i]);
                }
            } else {
                press(scene.storyActive ? -7 : -5);
            }
        }
        return scene;
    }
}
