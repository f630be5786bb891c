/**
 * Loads a scene on its own thread, so the loading screen keeps painting, and flags the scene
 * when the load is done.
 */
public final class SceneLoader implements Runnable {
    private final GameScene scene;

    public SceneLoader(final GameScene scene) {
        this.scene = scene;
        new Thread(this).start();
    }

    public void run() {
        this.scene.loadScene();
        this.scene.loadingDone = true;
    }
}
