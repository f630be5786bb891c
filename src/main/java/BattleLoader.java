/**
 * Loads a battle on its own thread, so the loading bar keeps painting, and flags the battle when
 * the load is done. The flag is set even when loadBattle fails, so the screen can leave the bar.
 */
public final class BattleLoader implements Runnable {
    private final Battle battle;

    public BattleLoader(final Battle battle) {
        this.battle = battle;
        new Thread(this).start();
    }

    public void run() {
        this.battle.loadBattle();
        this.battle.loaded = true;
    }
}
