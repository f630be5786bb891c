public final class GameInit {
    static Unit talkTarget;

    /**
     * Does nothing while a battle exists. The hero and pet lists are set on FusionScreen
     * before enterState is called.
     */
    public static void init() {
        if (GameCanvas.instance.scene.gameMenu != null) {
            return;
        }

        if (GameConfig2.unloadBeforeBattle) {
            GameCanvas.instance.scene.releaseResources();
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

        GameCanvas.instance.scene.shopMenu = new FusionScreen();
        GameCanvas.instance.scene.subState = 4;

        FusionScreen.heroes = GameSaveData.getActiveRoles();
        FusionScreen.pets = GameSaveData.getAllPets();

        GameCanvas.instance.scene.shopMenu.enterState();
    }
}
