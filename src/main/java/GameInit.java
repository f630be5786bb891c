public final class GameInit {
    static Unit player;

    /**
     * Does nothing while another screen is active. The hero and pet lists are set on FusionScreen
     * before enterState is called.
     */
    public static void init() {
        if (GameMain.game.scene.activeScreen != null) {
            return;
        }

        if (GameConfig2.unloadBeforeBattle) {
            GameMain.game.scene.releaseResources();
        }

        // With moreSleep on, a garbage collection and a 200 ms pause come before the screen is
        // created.
        if (GameConfig2.moreSleep) {
            try {
                System.gc();
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        GameMain.game.scene.fusionScreen = new FusionScreen();
        GameMain.game.scene.screenType = 4;

        FusionScreen.heroes = GameSaveData.getActiveRoles();
        FusionScreen.enemyTypes = GameSaveData.getPetsWithBag();

        GameMain.game.scene.fusionScreen.enterState();
    }
}
