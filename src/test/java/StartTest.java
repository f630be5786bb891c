/*
 * Drives the cover through Phone's simulated keys and checks GameCanvas and GameSaveData
 * afterwards: the cover cursor wraps, and the second cover entry brings back what slot 1 saved.
 */
import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class StartTest {
    @Test
    public void logoGivesWayToCoverWhoseCursorWraps() throws Exception {
        Phone.cover();
        assertEquals(0, GameCanvas.instance.coverIndex);
        Phone.press(-1);
        // Up from the first of three entries wraps to the last, index 2.
        assertEquals(2, GameCanvas.instance.coverIndex);
        Phone.press(-2);
        Phone.press(-2);
        // Down twice from 2 wraps to 0, then stops on 1.
        assertEquals(1, GameCanvas.instance.coverIndex);
    }

    @Test
    public void newGameReachesTheDefaultSceneAndContinueResumesTheSavedPlace() throws Exception {
        GameScene scene = Phone.newGame();
        assertEquals(GameSaveData.defaultScene, GameSaveData.currentScene);
        assertEquals(1, GameSaveData.roles.length);
        Unit hero = GameSaveData.roles[0];
        hero.x = (short) (hero.x - 16);
        GameSaveData.money = 77;
        GameSaveData.saveProgress((byte) 1);
        GameSaveData.saveGame((byte) 1);
        short x = hero.x;
        short y = hero.y;
        // Money and position change after saving, so the asserts below pass only if continuing
        // reloads slot 1.
        GameSaveData.money = 5;
        hero.x = (short) (hero.x + 32);

        Phone.cover();
        Phone.press(-2);
        Phone.press(-5);
        // Down then fire opens cover page 1 instead of leaving the cover.
        assertEquals(1, GameCanvas.instance.coverPage);
        Phone.press(-2);
        Phone.press(-5);
        Phone.untilFree();
        assertEquals(x, GameSaveData.roles[0].x);
        assertEquals(y, GameSaveData.roles[0].y);
        assertEquals(77, GameSaveData.money);
        assertEquals(GameSaveData.defaultScene, GameSaveData.currentScene);
        assertEquals(1, GameSaveData.currentSlot);
    }
}
