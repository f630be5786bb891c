/*
 * Plays the world through Phone's key presses and frame waits, then reads the outcome straight
 * from GameCanvas.instance.scene and the static GameSaveData. Helpers that change game state from
 * the test thread do it while holding GameCanvas.instance's monitor, so the writes do not
 * interleave with other code synchronized on it. place, enter and talkThrough are chained into
 * longer scripts, and toTheRockMonster is one such chain that two tests continue from. Static
 * flags such as the unlocks and debug are put back in finally blocks, since they outlive each
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world jobs: talk, chests, exits, scripted events, story, encounters, game over, ending. */
public class WorldTest {
    /**
     * Read afresh on each call rather than cached, so the lambdas that poll it see the current
     * scene field.
     */
    private static GameScene scene() {
        return GameCanvas.instance.scene;
    }

    /** Puts the hero at (x, y) facing dir, and lets the scene see what is in front of him. */
    private static void place(int x, int y, int dir) throws Exception {
        // Both setters run under the canvas monitor so position and direction change together with
        // respect to other code locked on it.
        synchronized (GameCanvas.instance) {
            GameSaveData.roles[0].setPosition(x, y);
            GameSaveData.roles[0].setDirection(dir);
        }
        // Polls until showHint is set, then lets three frames pass before any key is pressed.
        Phone.waitFor("keys in free roam", () -> scene().showHint);
        Phone.frames(3);
    }

    private static String toast() throws Exception {
        // toastText is private to GameScene, so it is read by reflection; renaming it makes the
        // two tests that call toast fail with NoSuchFieldException.
        java.lang.reflect.Field f = GameScene.class.getDeclaredField("toastText");
        f.setAccessible(true);
        return (String) f.get(scene());
    }

    /** Holds the raw key until until holds, or for ten frames when it is null. */
    private static void hold(int raw, Phone.Condition until) throws Exception {
        // keyPressed and keyReleased are called on the canvas instead of Phone.press, so the key
        // stays down across the frames in between.
        GameCanvas.instance.keyPressed(raw);
        if (until == null) {
            Phone.frames(10);
        } else {
            Phone.waitFor("the held key's effect", until);
        }
        GameCanvas.instance.keyReleased(raw);
    }

    private static void keys(int... raw) throws Exception {
        for (int k : raw) {
            Phone.press(k);
        }
    }

    private static void untilSub(final int subState) throws Exception {
        // subState as these tests read it: 2 a chat box, 3 a message, 4 the shop, 6 a battle, 7
        // the SMS page, 1 back to roaming.
        Phone.waitFor("subState " + subState, () -> scene().subState == subState);
    }

    @Test
    public void talkToTheChiefScrollPageAndChoose() throws Exception {
        GameScene scene = Phone.newGame();
        Unit chief = scene.findRoleSprite(2);
        // The hero stands above the chief facing 0; the talk turns the chief to 1 to face back,
        // and from below a target the hero faces 1.
        place(chief.x, chief.y - 32, 0);
        Phone.press(-5);
        untilSub(2);
        ChatBox box = scene.chatBox;
        assertSame(chief, box.speaker);
        assertEquals(1, chief.direction);
        assertTrue(box.lines[0].startsWith(GameSaveData.roleNames[0] + "，今天"));
        // Down finishes the typing, then shows the rows below; up goes back.
        Phone.press(-2);
        assertFalse(box.isTextComplete());
        keys(-2, -2);
        assertTrue(box.isTextComplete());
        Phone.press(-1);
        assertFalse(box.isTextComplete());
        keys(-2, -5);
        keys(-5, -5);
        // The choice in the chat box: up from the first option wraps to the last.
        Phone.waitFor("the options", () -> scene.chatBox != null && scene.chatBox.mode == ChatBox.optionMode);
        assertEquals(5, scene.chatBox.options.length);
        Phone.press(-1);
        // Five options, wrapping from 0 lands on 4; firstVisible 2 is what a three-row window
        // scrolled to its end gives, 5 - 3 = 2.
        assertEquals(4, scene.chatBox.selected);
        assertEquals(2, scene.chatBox.firstVisible);
        Phone.press(-5);
        // The picked option's text is kept in pendingName before the chief's answer shows.
        assertEquals("不用了", scene.pendingName);
        untilSub(2);
        assertEquals("出门在外，记得多带些回复剂。", scene.chatBox.lines[0]);
        Phone.untilFree();
        assertNull(scene.chatBox);
        // The first choice opens the chief's shop; leaving it ends the chat.
        place(chief.x, chief.y - 32, 0);
        Phone.press(-5);
        // Pages through the chief's lines until the options are up; the next fire takes option 0,
        // selected when the box opens.
        talkThrough(() -> scene.chatBox != null && scene.chatBox.mode == ChatBox.optionMode);
        Phone.press(-5);
        untilSub(4);
        assertEquals(7, scene.shopMenu.displayMode);
        Phone.press(-7);
        Phone.untilFree();
    }

    private static TreasureBox chest(GameScene scene, int id) {
        // Searched by boxId each call, so after a reload it returns the chest the loaded map
        // holds, not an earlier object; null when no box has the id.
        for (Sprite s : scene.spriteLayer.sprites) {
            if (s instanceof TreasureBox && ((TreasureBox) s).boxId == id) {
                return (TreasureBox) s;
            }
        }
        return null;
    }

    @Test
    public void openAChestTakeTheLootAndFindItOpenInTheSavedGame() throws Exception {
        GameScene scene = Phone.newGame();
        int money = GameSaveData.money;
        TreasureBox chest = chest(scene, 1);
        // Sixteen pixels below the chest, facing 1, fire opens it straight into a message with no
        // chat first.
        place(chest.x, chest.y + 16, 1);
        Phone.press(-5);
        assertEquals(3, scene.subState);
        assertEquals(1, chest.state);
        // messageLines holds one line per reward: 100 coins, then item 1 and equipment 2 by name;
        // lines[2] is not checked.
        assertEquals(money + 100, GameSaveData.money);
        assertEquals("获得金币100", scene.messageLines[0]);
        assertEquals("获得" + GameSaveData.itemNames[GameSaveData.indexOfItem(1)], scene.messageLines[1]);
        assertEquals("获得" + Equipment.names[GameSaveData.indexOfEquip(2)], scene.messageLines[3]);
        // Four lines and the continue line in three rows: fire scrolls twice, then closes.
        keys(-5, -5);
        assertEquals(3, scene.subState);
        Phone.press(-5);
        assertEquals(1, scene.subState);
        // Saved after the chest is open, so slot 1 records it opened.
        GameSaveData.saveProgress((byte) 1);
        GameSaveData.saveGame((byte) 1);

        Phone.cover();
        // The same key path StartTest uses to continue slot 1.
        keys(-2, -5, -2, -5);
        Phone.untilFree();
        chest = chest(scene, 1);
        assertEquals(1, chest.state);
        place(chest.x, chest.y + 16, 1);
        Phone.press(-5);
        // An open chest gives a single line and no more coins, as the unchanged total below shows.
        assertEquals("宝箱己打开", scene.messageLines[0]);
        assertEquals(1, scene.messageLines.length);
        Phone.press(-5);
        assertEquals(money + 100, GameSaveData.money);
    }

    @Test
    public void anExitTurnsTheHeroBackUntilTheChiefAsksThenLoadsTheGrassland() throws Exception {
        final GameScene scene = Phone.newGame();
        Unit hero = GameSaveData.roles[0];
        place(436, 200, 3);
        // Holding -4 walks the hero into the village exit until the chief's warning opens a chat.
        hold(-4, () -> scene().subState == 2);
        assertTrue(scene.chatBox.lines[0].endsWith("先去他家看看吧。"));
        int x = hero.x;
        Phone.untilFree();
        // Closing the warning moves the hero back 24 pixels against the way he walked, and the
        // scene stays 1.
        assertEquals(x - 24, hero.x);
        assertEquals(1, GameSaveData.currentScene);

        // Event 102 is what the chief's errand sets, as toTheRockMonster checks, so adding it lets
        // this exit load scene 2.
        GameSaveData.addEventOnce(102);
        hold(-4, () -> scene.state == 1);
        // After the loading screen, state 2 with an active wipe follows, and input stays off until
        // it ends.
        Phone.waitFor("the wipe", () -> scene.state == 2 && scene.screenWipe.isActive());
        assertFalse(scene.inputEnabled);
        Phone.untilFree();
        assertEquals(2, GameSaveData.currentScene);
        // Arriving by this exit puts the hero at (136, 272).
        assertEquals(136, hero.x);
        assertEquals(272, hero.y);
        // The default mode has no drawing of its own; its wipe ends all the same.
        synchronized (GameCanvas.instance) {
            scene.screenWipe.setMode(ScreenWipe.defaultMode);
            scene.screenWipe.start();
        }
        Phone.frames(3);
        assertFalse(scene.screenWipe.isActive());
    }

    /** Pages through the chat boxes of the running script until stop holds. */
    private static void talkThrough(Phone.Condition stop) throws Exception {
        // Thirty seconds of wall time bound the loop, so a stalled script fails with a message
        // instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!stop.holds()) {
            assertTrue("the script never got there", System.currentTimeMillis() < end);
            // Fire is pressed only while a chat box waits; otherwise one frame passes, so no key
            // lands on loading, battles or choices, and stop is checked before each press.
            if (scene().subState == 2) {
                Phone.press(-5);
            } else {
                Phone.frames(1);
            }
        }
    }

    /** Loads scene id as a script's map row does, in phase phase, and waits for free roam. */
    private static GameScene enter(int id, int phase) throws Exception {
        synchronized (GameCanvas.instance) {
            // phase is set before loadMap so the map loads with that story phase in force.
            GameSaveData.phase = (byte) phase;
            GameScene.spawnRow = 1;
            scene().loadMap(id);
        }
        // Waiting for the loading state first keeps untilFree from returning at once on the old
        // scene's free roam.
        Phone.waitFor("the loading screen", () -> scene().state == 1);
        return Phone.untilFree();
    }

    /** Ends the battle under way as the battle's last confirm does, with result 2 won, 1 fled, 0 lost. */
    private static void endBattle(int result) throws Exception {
        // The result is only forced after the battle has reached gameMenu.state 1.
        Phone.waitFor("the battle", () -> scene().subState == 6 && scene().gameMenu.state == 1);
        synchronized (GameCanvas.instance) {
            // One direct updateWorld acts on the result held in npcManager.mode; setMode(0) then
            // returns the mode to 0.
            scene().npcManager.mode = (byte) result;
            scene().updateWorld();
            scene().npcManager.setMode(0);
        }
    }

    /** Takes the chief's errand in the village and brings the hunter's quest to its boss battle. */
    private static GameScene toTheRockMonster() throws Exception {
        GameScene scene = Phone.newGame();
        Unit chief = scene.findRoleSprite(2);
        // Below the chief facing 1 this time; the errand's chat runs to subState 5, where fire
        // sets phase 2, event 102 and the first task.
        place(chief.x, chief.y + 24, 1);
        Phone.press(-5);
        talkThrough(() -> scene.subState == 5);
        Phone.press(-5);
        Phone.untilFree();
        assertEquals(2, GameSaveData.phase);
        assertTrue(GameSaveData.hasEventOnce(102));
        assertTrue(GameSaveData.activeTasks[0] == 1);

        enter(2, 2);
        Unit hunter = scene.findRoleSprite(3);
        // Twenty-eight pixels below the hunter, facing 1, reaches his talk.
        place(hunter.x, hunter.y + 28, 1);
        Phone.press(-5);
        untilSub(2);
        assertSame(hunter, scene.chatBox.speaker);
        talkThrough(() -> scene.subState == 5);
        Phone.press(-5);
        untilSub(2);
        // The screen shakes while the script's next chat shows and stops by the time it flashes.
        assertTrue(scene.shaking);
        talkThrough(() -> scene.flashing);
        assertFalse(scene.shaking);
        Phone.waitFor("the bubble", () -> scene.bubbleVisible);
        Phone.press(-5);
        // The first fire moves the bubble to state 3; the second closes it and the battle follows.
        assertEquals(3, scene.bubbleState);
        Phone.press(-5);
        Phone.waitFor("the bubble closing", () -> !scene.bubbleVisible);
        Phone.waitFor("the battle", () -> scene.subState == 6);
        // The boss battle is scripted: petIdList starts with 3 and autoMode is on, unlike the
        // random battle, whose petIdList is null.
        assertEquals(3, scene.gameMenu.petIdList[0]);
        assertTrue(scene.gameMenu.autoMode);
        return scene;
    }

    @Test
    public void theHuntersQuestRunsItsScriptThroughTheWonBattle() throws Exception {
        GameScene scene = toTheRockMonster();
        endBattle(2);
        // A won battle clears battleFlag; the script then runs on until restFlag is set.
        assertFalse(scene.npcManager.battleFlag);
        talkThrough(() -> scene.restFlag);
        // Return, pressed as soon as the script stops, does not start the finished event again.
        Phone.waitFor("the script's end", () -> {
            synchronized (GameCanvas.instance) {
                // The check and the key press share one hold of the lock, so fire lands exactly
                // when running has just turned false, with no frame between.
                boolean stopped = !scene.npcManager.running;
                if (scene.subState == 2 || stopped) {
                    GameCanvas.instance.keyPressed(-5);
                    GameCanvas.instance.keyReleased(-5);
                }
                return stopped;
            }
        });
        Phone.frames(8);
        assertFalse(scene.npcManager.running);
        Phone.untilFree();
        // The hunter is gone from this load, yet removedRoleIds lacks his id, so the removal lasts
        // only for the map now loaded.
        assertNull(scene.findRoleSprite(3));
        assertFalse(TextUtil.contains(GameSaveData.removedRoleIds, 3));
        assertEquals(3, GameSaveData.phase);
        assertTrue(GameSaveData.hasEventOnce(201));
        assertEquals(2, GameSaveData.activeTasks[GameSaveData.activeTasks.length - 1]);
        // Restored, the hunter stands in the grassland again from its next load.
        enter(2, 3);
        assertNotNull(scene.findRoleSprite(3));
    }

    @Test
    public void losingTheScriptedBattleShowsGameOverAndAnyKeyGoesToTheCover() throws Exception {
        final GameScene scene = toTheRockMonster();
        // A loss in the scripted battle leads to scene state 3.
        endBattle(0);
        Phone.waitFor("game over", () -> scene.state == 3);
        Phone.frames(2);
        // Key 50, the character '2', stands for any key and returns to the cover, screenState 0.
        Phone.press(50);
        assertEquals(0, GameCanvas.screenState);
        // A new game from there starts afresh with the opening story.
        Phone.press(-5);
        Phone.waitFor("the opening story", () -> scene.storyActive);
        assertEquals(1, GameSaveData.phase);
        Phone.untilFree();
    }

    @Test
    public void theLockedNorthAsksForTheUnlockWhichTheStandInLeavesUnpaid() throws Exception {
        Phone.newGame();
        final GameScene scene = enter(2, 2);
        Unit hero = GameSaveData.roles[0];
        // Just below the locked north edge; holding up walks into it until the prompt, subState 8.
        place(128, 44, 1);
        // The prompt's confirm opens the SMS page, which waits for its answer: backing out, then
        // a send the operator refuses. Either way the script goes on and the hero steps back.
        int[] confirms = { -6, -5 };
        int[] answers = { -7, -5 };
        for (int n = 0; n < 2; n++) {
            hold(-1, () -> scene().subState == 8);
            Phone.press(confirms[n]);
            Phone.frames(8);
            assertEquals(7, scene.subState);
            // At most twenty answers five frames apart, so a page that never closes ends the loop
            // and the next wait fails instead of spinning forever.
            for (int i = 0; i < 20 && scene.subState == 7; i++) {
                Phone.press(answers[n]);
                Phone.frames(5);
            }
            untilSub(2);
            assertTrue(scene.chatBox.lines[0].endsWith("还是先回去吧。"));
            // bonusUnlocked stays false either way, since the default Protocol.operator bills no
            // message.
            assertFalse(SmsPurchaseScreen.bonusUnlocked);
            int y = hero.y;
            Phone.untilFree();
            // The hero is moved 24 pixels back down, the distance the village exit uses sideways.
            assertEquals(y + 24, hero.y);
        }
        // Event 202 is set only once the unlock is owned, as the block below shows.
        assertFalse(GameSaveData.hasEventOnce(202));

        // Once bought, the prompt is skipped.
        SmsPurchaseScreen.bonusUnlocked = true;
        try {
            // Placing the hero at y 30, past the prompt's spot, sets off event 202 without any
            // key.
            place(128, 30, 1);
            Phone.waitFor("the event", () -> GameSaveData.hasEventOnce(202));
            assertEquals("前方区域已开启，敬请期待！", toast());
        } finally {
            SmsPurchaseScreen.bonusUnlocked = false;
        }
    }

    @Test
    public void walkingIntoTheGrassStartsARandomBattleOfTheScenesMonsters() throws Exception {
        Phone.newGame();
        final GameScene scene = enter(2, 2);
        Unit hero = GameSaveData.roles[0];
        place(150, 230, 3);
        // Holding -4 walks into the grass until a chat opens; talkThrough then pages on to the
        // battle.
        hold(-4, () -> scene().subState == 2);
        talkThrough(() -> scene.subState == 6);
        Phone.waitFor("the battle", () -> scene.gameMenu.state == 1);
        assertNull(scene.gameMenu.petIdList);
        Unit[] enemies = scene.gameMenu.enemyUnits;
        assertTrue(enemies.length >= 1 && enemies.length <= 3);
        for (int i = 0; i < enemies.length; i++) {
            // Between one and three enemies, each with stats[0] from 1 to 3.
            assertTrue(enemies[i].stats[0] >= 1 && enemies[i].stats[0] <= 3);
        }
        // Fled: the hero is led out of the grass, which stays wild.
        endBattle(1);
        Phone.untilFree();
        // Fleeing puts the hero at (160, 272).
        assertEquals(160, hero.x);
        assertEquals(272, hero.y);
        assertFalse(GameSaveData.hasEventOnce(203));
    }

    @Test
    public void theStoryTypesOutUnderAHeldKeyAndRightSoftSkipsIt() throws Exception {
        Phone.cover();
        // On a fresh cover, fire on the first entry starts a new game with the opening story.
        Phone.press(-5);
        final GameScene scene = scene();
        Phone.waitFor("the story", () -> scene.state == 2 && scene.storyActive && !scene.screenWipe.isActive());
        assertEquals(2, scene.storyPanel.mode);
        assertTrue(scene.storyPanel.lines[1].startsWith(GameSaveData.roleNames[0]));
        int x = GameSaveData.roles[0].x;
        // Ten frames of held -3 must leave x alone: during the story a held key types the text out
        // instead of walking.
        hold(-3, null);
        assertEquals(x, GameSaveData.roles[0].x);
        Phone.press(-7);
        assertFalse(scene.storyActive);
        // Skipping the story still leads to element point allocation for the new hero before free
        // roam.
        Phone.waitFor("the new hero's element points", () -> scene.allocatingElements);
        Phone.untilFree();
    }

    @Test
    public void theKeysNineAndPoundTransformAsTheCodeSays() throws Exception {
        final GameScene scene = Phone.newGame();
        Unit hero = GameSaveData.roles[0];
        place(hero.x, hero.y, 0);
        // 57 is '9' and 35 is '#'; without featureUnlocked, 9 shows a message and # does nothing.
        Phone.press(57);
        assertEquals(3, scene.subState);
        assertEquals("变身功能未开启！", scene.messageLines[0]);
        Phone.press(-5);
        assertEquals(1, scene.subState);
        Phone.press(35);
        assertFalse(hero.transformed);
        SmsPurchaseScreen.featureUnlocked = true;
        GameConfig2.debug = true;
        try {
            // With debug on, 9 is still refused in the starting scene with a toast while # toggles
            // the transform; with debug off, 9 works in scene 2.
            Phone.press(57);
            assertFalse(hero.transformed);
            assertEquals("此场景不能使用变身", toast());
            Phone.press(35);
            assertTrue(hero.transformed);
            Phone.press(35);
            assertFalse(hero.transformed);
            GameConfig2.debug = false;
            enter(2, 1);
            place(hero.x, hero.y, 0);
            Phone.press(57);
            assertTrue(hero.transformed);
            Phone.press(57);
            assertFalse(hero.transformed);
        } finally {
            SmsPurchaseScreen.featureUnlocked = false;
            GameConfig2.debug = false;
        }
    }

    @Test
    public void theChiefOffersAnotherRoundOnSceneFiftyTwoOrTheEndingAndCredits() throws Exception {
        final GameScene scene = Phone.newGame();
        int level = GameSaveData.gameLevel;
        // Scene 1 in phase 3 holds the chief's closing choice, subState 9.
        enter(1, 3);
        place(184, 180, 1);
        Phone.press(-5);
        talkThrough(() -> scene.subState == 9);
        // -6 picks another round; -7 further down picks the ending.
        Phone.press(-6);
        Phone.waitFor("the loading screen", () -> scene.state == 1);
        Phone.untilFree();
        assertEquals(52, GameSaveData.currentScene);
        assertEquals(level + 1, GameSaveData.gameLevel);
        assertEquals(1, GameSaveData.phase);
        assertNotNull(scene.findRoleSprite(2));

        // Entered again in phase 3 so the chief's choice comes back in scene 52.
        enter(52, 3);
        place(184, 180, 1);
        Phone.press(-5);
        // Each line of the chief's event has a speaker in the scene.
        talkThrough(() -> {
            // The assert sits inside the stop condition, so every poll while a chat is open checks
            // its speaker, not only the last one.
            assertTrue(scene.subState != 2 || scene.chatBox.speaker != null);
            return scene.subState == 9;
        });
        Phone.press(-7);
        assertTrue(GameSaveData.endingMode);
        // Under the ending held keys do not walk, and keys wait for the credits.
        int x = GameSaveData.roles[0].x;
        hold(-3, null);
        assertEquals(x, GameSaveData.roles[0].x);
        Phone.press(-5);
        assertEquals(1, GameCanvas.screenState);
        // Fire every twenty frames for up to a minute until screenState returns to 0.
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.screenState != 0 && System.currentTimeMillis() < end) {
            Phone.frames(20);
            Phone.press(-5);
        }
        assertEquals(0, GameCanvas.screenState);
        // Back on the cover, endingMode has been cleared.
        assertFalse(GameSaveData.endingMode);
    }
}
