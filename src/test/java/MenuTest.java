/*
 * Drives the game menu and the NPC shops with raw key presses on a running game, then checks the
 * state each key sequence leaves: hero and pet stats, GameSaveData lists and money, FusionScreen
 * statics and the scene's shopMenu. Most tests begin with start(), which waits until the map shows
 * its hint so that the left soft key reaches the menu. openPage moves down from the top entry
 * before pressing fire. paint renders one frame off screen so paint faults surface, and prompt and
 * count read state for assertions. Within a test, each key assumes the screen state the previous
 * keys produced.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The game menu (left soft key on the map) and the NPC shops, driven with keys from a new game.
 * Raw keys: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft, -7 right soft.
 */
public class MenuTest {
    /**
     * Read again on every call, because the scene sets shopMenu to null when the menu closes, and
     * several tests assert that.
     */
    private static FusionScreen menu() {
        return GameCanvas.instance.scene.shopMenu;
    }

    /**
     * Phone.press waits two frames after each key, so the game handles one key before the next
     * arrives.
     */
    private static void keys(int... raw) throws Exception {
        for (int i = 0; i < raw.length; i++) {
            Phone.press(raw[i]);
        }
    }

    /** A new game, once the map takes the left soft key (its hint shows). */
    private static GameScene start() throws Exception {
        final GameScene scene = Phone.newGame();
        // Phone.waitFor polls every 20 ms and fails after 30 seconds; scene is final so the
        // anonymous Condition can read it.
        Phone.waitFor("the map's hint", new Phone.Condition() {
            public boolean holds() {
                return scene.showHint;
            }
        });
        return scene;
    }

    /** The game menu's entry at index (0 hero .. 4 system), opened with fire. */
    private static void openPage(int index) throws Exception {
        // Left soft opens the menu on its first entry, and each down moves one entry; openPage(3),
        // for example, presses down three times and opens the tasks page (display mode 8).
        Phone.press(-6);
        for (int i = 0; i < index; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
    }

    /** Paints one frame of the canvas here, so a fault in the page's paint fails the test. */
    private static void paint() {
        // Holds the canvas's monitor, as Phone.cover does, so this frame is not painted while
        // other code synchronized on the canvas runs.
        synchronized (GameCanvas.instance) {
            // 240x320 matches the device size Phone.boot starts the emulator with.
            GameCanvas.instance.paint(Image.createImage(240, 320).getGraphics());
        }
    }

    private static String prompt() throws Exception {
        // hintText is private, so it is read by reflection; it holds the prompt the last key
        // produced.
        java.lang.reflect.Field f = FusionScreen.class.getDeclaredField("hintText");
        f.setAccessible(true);
        return (String) f.get(menu());
    }

    /**
     * Each row of GameSaveData.items is an id and a count; the first matching row's count is
     * returned, or 0 when items is null or the id is absent.
     */
    private static int count(int itemId) {
        for (int i = 0; GameSaveData.items != null && i < GameSaveData.items.length; i++) {
            if (GameSaveData.items[i][0] == itemId) {
                return GameSaveData.items[i][1];
            }
        }
        return 0;
    }

    @Test
    public void gameMenuOpensEachPageAndClosesOnTheMap() throws Exception {
        GameScene scene = start();
        Phone.press(-6);
        assertEquals(4, scene.subState);
        assertEquals(1, menu().displayMode);
        int[] modes = { 2, 3, 4, 8, 6 };
        // Entry i opens the page with modes[i], right soft returns to the list (mode 1), and down
        // moves to the next entry.
        for (int i = 0; i < modes.length; i++) {
            Phone.press(-5);
            assertEquals(modes[i], menu().displayMode);
            paint();
            Phone.press(-7);
            assertEquals(1, menu().displayMode);
            Phone.press(-2);
        }
        // Five downs over five entries wrapped the cursor back to the first, so two ups wrap to
        // index 3, the tasks page (mode 8); without wrapping they would land on mode 4.
        keys(-1, -1, -5);
        assertEquals(8, menu().displayMode);
        // The first right soft returns to the list and the second closes the menu, back to walking
        // (subState 1).
        keys(-7, -7);
        assertEquals(1, scene.subState);
        assertNull(scene.shopMenu);
    }

    @Test
    public void heroPointsAreCommittedOrCancelled() throws Exception {
        start();
        openPage(0);
        Unit hero = GameSaveData.roles[0];
        // stats[15] holds the free points to spend.
        hero.stats[15] = 2;
        int strength = hero.stats[11];
        int stamina = hero.stats[13];
        // Right then fire enters point allocation (subMode 2); three rights spend only the two
        // points there are.
        keys(-4, -5);
        assertEquals(2, menu().subMode);
        keys(-4, -4, -4);
        assertEquals(0, hero.stats[15]);
        paint();
        // Right soft cancels: the points come back and strength is unchanged, so stats only change
        // on confirm.
        Phone.press(-7);
        assertEquals(1, menu().subMode);
        assertEquals(2, hero.stats[15]);
        assertEquals(strength, hero.stats[11]);
        // Second row, add, remove, add, then confirm: one point is spent and stamina gains 1.
        keys(-5, -2, -4, -3, -4, -5);
        assertEquals(1, hero.stats[15]);
        assertEquals(stamina + 1, hero.stats[13]);
        assertEquals(strength, hero.stats[11]);
    }

    @Test
    public void newHeroPlacesTenElementPointsOnNeighbours() throws Exception {
        Phone.cover();
        Phone.press(-5);
        final GameScene scene = GameCanvas.instance.scene;
        // Besides waiting, the condition presses right soft whenever the story runs, skipping it
        // until the element page (mode 2) opens.
        Phone.waitFor("the new hero's element points", () -> {
            if (scene.storyActive) {
                GameCanvas.instance.keyPressed(-7);
            }
            return scene.allocatingElements && scene.subState == 4 && scene.shopMenu != null && scene.shopMenu.displayMode == 2;
        });
        // Two more frames let the page settle before the keys.
        Phone.frames(2);
        assertEquals(2, menu().displayMode);
        assertEquals(2, menu().subMode);
        // Six rights put six points on the first element; after two downs the right on the third
        // row adds nothing, as the array shows.
        keys(-4, -4, -4, -4, -4, -4, -2, -2, -4);
        assertArrayEquals(new byte[] { 6, 0, 0, 0 }, menu().heroElements);
        // Fire with points left keeps the page open and sets the prompt instead of committing.
        Phone.press(-5);
        assertEquals("还有元素点，请把元素点加完!", prompt());
        // Up to the second row, where four rights add four; the right on the fourth row again adds
        // nothing, and fire commits the ten points into the hero's actionIds and ends hero
        // creation.
        keys(-1, -4, -4, -4, -4, -2, -2, -4, -5);
        assertArrayEquals(new byte[] { 6, 4, 0, 0 }, GameSaveData.roles[0].actionIds);
        assertNull(scene.shopMenu);
        assertFalse(scene.allocatingElements);
        assertFalse(scene.creatingHero);
        assertEquals(1, scene.subState);
        // Plays the remaining script so the test ends with the hero walking free.
        Phone.untilFree();
    }

    @Test
    public void heroSwapsEquipmentWithItsSkills() throws Exception {
        start();
        Unit hero = GameSaveData.roles[0];
        assertEquals(1, hero.equipIds[0]);
        assertEquals(2, GameSaveData.equipIds[0][0]);
        // An extra skill on the bag's first sword lets the test check that skills follow the
        // equipment.
        GameSaveData.equips[0][0].extraSkills = new short[] { 4 };
        openPage(0);
        // Swapping to the bag sword is refused with a prompt while the hero's level, stats[0], is
        // too low.
        keys(-5, -5, -2, -5);
        assertEquals("等级不够", prompt());
        assertEquals(1, hero.equipIds[0]);
        hero.stats[0] = 3;
        // At level 3 the swap succeeds: the sword's skill 4 joins the hero, and the old sword 1
        // goes to the end of the bag's sword list.
        keys(-5, -2, -5);
        assertEquals(8, menu().subMode);
        assertEquals(2, hero.equipIds[0]);
        assertTrue(TextUtil.contains(hero.skillIds, 4));
        assertEquals(1, GameSaveData.equipIds[0][GameSaveData.equipIds[0].length - 1]);
        // Unequipping empties slot 0 (id 0) and removes skill 4 again.
        keys(-5, -5);
        assertEquals(0, hero.equipIds[0]);
        assertFalse(TextUtil.contains(hero.skillIds, 4));
        // An up at the top of this list (subMode 15) leaves cursorOffset at 0.
        keys(-7, -4, -4, -5, -1);
        assertEquals(15, menu().subMode);
        assertEquals(0, menu().cursorOffset);
        paint();
        keys(-7, -4, -5);
        short capacity = GameSaveData.bagCapacity;
        // With capacity 0, unequipping slot 2 is refused; capacity is restored before the asserts
        // so a failure does not leave it at zero.
        GameSaveData.bagCapacity = 0;
        keys(-2, -2, -5, -5);
        GameSaveData.bagCapacity = capacity;
        assertEquals("背包己满,不能卸下", prompt());
        assertEquals(4, hero.equipIds[2]);
    }

    @Test
    public void petsShowForgetFightReleaseAndRename() throws Exception {
        start();
        // Two pets, so the party limit and the release can be checked against a second one.
        GameSaveData.addPet(1, -1);
        GameSaveData.addPet(2, -1);
        openPage(1);
        assertEquals(3, menu().subMode);
        assertEquals(2, FusionScreen.pets.length);
        paint();
        // The detail view (subMode 10) loads the pet's sprite and fills the petTraits table.
        keys(-5, -5);
        assertEquals(10, menu().subMode);
        assertNotNull(menu().petSprite);
        assertEquals("活泼", FusionScreen.petTraits[0][1]);
        paint();
        // The skill list (subMode 13); an up at its top keeps cursorOffset at 0.
        keys(-7, -2, -5, -1);
        assertEquals(13, menu().subMode);
        assertEquals(0, menu().cursorOffset);
        LevelBuffer pet = FusionScreen.pets[0];
        int skills = pet.skills.length;
        paint();
        // Forgetting removes one skill; skills may become null when none remain, which counts as
        // 0.
        keys(-5, -5);
        assertEquals(skills - 1, pet.skills == null ? 0 : pet.skills.length);
        keys(-7, -2, -5);
        assertTrue(pet.inParty);
        assertEquals(1, GameSaveData.partyPetCount);
        // With one pet already in the party, the second is refused (subMode 11) and stays out.
        keys(-2, -5, -2, -2, -5);
        assertEquals(11, menu().subMode);
        assertEquals("最大参战数量已达1个", menu().description);
        assertFalse(FusionScreen.pets[1].inParty);
        keys(-5, -5, -2, -2, -5);
        Display display = Display.getDisplay(Main.self);
        // Renaming switches the Display to an LCDUI form instead of the canvas.
        assertSame(menu().renameForm, display.getCurrent());
        menu().nameField.setString("阿黄");
        // Command type 4 is Command.OK in MIDP, so this acts as confirming the form.
        menu().commandAction(new Command("确定", 4, 1), menu().renameForm);
        assertEquals(16, menu().subMode);
        // Two frames later the canvas is current again, and fire applies the name.
        Phone.frames(2);
        assertSame(GameCanvas.instance, display.getCurrent());
        Phone.press(-5);
        assertEquals("阿黄", FusionScreen.pets[1].name);
        // Releasing removes the pet from both FusionScreen.pets and the saved pets.
        keys(-2, -5, -1, -1, -5, -5);
        assertEquals("操作成功,宠物已抛弃", menu().description);
        assertEquals(1, FusionScreen.pets.length);
        assertEquals(1, GameSaveData.getAllPets().length);
        Phone.press(-5);
        assertEquals(3, menu().subMode);
    }

    @Test
    public void bagUsesEquipsAndDiscards() throws Exception {
        GameScene scene = start();
        GameSaveData.addPet(1, -1);
        Unit hero = GameSaveData.roles[0];
        // stats[3] drops to 1 so the item's effect is measurable.
        hero.stats[3] = 1;
        openPage(2);
        assertEquals(14, menu().subMode);
        keys(-4, -5, -5, -5);
        assertEquals(5, menu().displayMode);
        paint();
        Phone.press(-5);
        assertEquals(4, menu().displayMode);
        // From 1, the expected min(101, stats[16]) means the item adds up to 100 and stops at
        // stats[16].
        assertEquals(Math.min(101, hero.stats[16]), hero.stats[3]);
        assertEquals(4, count(1));
        LevelBuffer pet = GameSaveData.getAllPets()[0];
        pet.points[1] = 1;
        // Down picks the pet as the target; its points[1] rises and another item 1 is used.
        keys(-5, -5, -2, -5);
        assertTrue(pet.points[1] > 1);
        assertEquals(3, count(1));
        keys(-7, -4, -5, -5, -5);
        assertEquals(0, count(11));
        keys(-7, -4, -5, -4, -5, -5);
        assertEquals(7, menu().subMode);
        paint();
        // Equips equipment 3 from the bag into slot 1.
        keys(-7, -7, -3, -3, -3, -5, -4, -5, -5);
        assertEquals(3, hero.equipIds[1]);
        int equipment = FusionScreen.equipCount;
        // Discarding lowers equipCount by one.
        keys(-5, -4, -5);
        assertEquals(equipment - 1, FusionScreen.equipCount);
        keys(-7, -7, -7);
        assertNull(scene.shopMenu);
    }

    @Test
    public void returnScrollLeavesTheGrassland() throws Exception {
        GameScene scene = start();
        // Scene 2 is loaded, and untilFree plays its arrival script.
        scene.loadMap(2);
        Phone.untilFree();
        assertEquals(2, GameSaveData.currentScene);
        // Reads the canvas's current scene rather than the local one.
        Phone.waitFor("the map's hint", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.instance.scene.showHint;
            }
        });
        openPage(2);
        // Left from the bag's first item picks the scroll (item 7); using it closes the menu, and
        // the script returns the hero to scene 1.
        keys(-3, -5, -5, -5);
        assertEquals(1, count(7));
        assertNull(scene.shopMenu);
        Phone.untilFree();
        assertEquals(1, GameSaveData.currentScene);
    }

    @Test
    public void tasksListTheActiveOnesWithTheirText() throws Exception {
        start();
        // One active task, so the list holds exactly one name.
        GameSaveData.addActiveTask((short) 1);
        openPage(3);
        assertArrayEquals(new String[] { "送信" }, menu().taskNames);
        Phone.press(-5);
        assertEquals(1, FusionScreen.taskPage);
        paint();
        keys(-5, -7);
        assertEquals(1, menu().displayMode);
    }

    @Test
    public void systemSavesASlotThatTheCoverContinues() throws Exception {
        GameScene scene = start();
        // Money set before saving, so a later load shows whether the slot kept it.
        GameSaveData.money = 321;
        openPage(4);
        keys(-2, -5);
        assertEquals(4, menu().subScreenMode);
        paint();
        keys(-2, -7, -1, -5, -2, -5);
        paint();
        // Leaves to the cover (state 0) with the menu gone.
        keys(-7, -2, -2, -5);
        assertNull(scene.shopMenu);
        assertEquals(0, scene.state);
        // Changed after saving; continuing the slot must bring back 321.
        GameSaveData.money = 5;
        keys(-2, -5, -2, -5);
        Phone.untilFree();
        assertEquals(321, GameSaveData.money);
        assertEquals(1, GameSaveData.currentSlot);
    }

    @Test
    public void shopsBuyAndSellWithinMoneyAndBag() throws Exception {
        GameScene scene = start();
        GameSaveData.money = 100;
        // The quantity step is checked against a count near its top.
        GameSaveData.addItem(1, 88);
        scene.openShop("买道具", 1);
        assertEquals(7, menu().displayMode);
        paint();
        // Three rights then buy: 60 of the 100 is spent and the count reaches 96.
        keys(-4, -4, -4, -5, -5);
        assertEquals(40, GameSaveData.money);
        assertEquals(96, count(1));
        // With 40 left, a larger quantity is refused with the money prompt and actionMode 0.
        keys(-4, -4, -4, -4, -5);
        assertEquals("金钱不足，可以在短信服务中购买金钱！", prompt());
        assertEquals(0, menu().actionMode);
        GameSaveData.money = 5000;
        // With ample money this purchase ends in purchaseResult 2, leaving count and money
        // unchanged.
        keys(-5, -5);
        assertEquals(2, menu().purchaseResult);
        assertEquals(96, count(1));
        assertEquals(5000, GameSaveData.money);
        keys(-5, -7);
        assertNull(scene.shopMenu);

        scene.openShop("买装备", 1);
        // The sword costs 50 and its id 1 is appended to the bag's sword list.
        keys(-4, -4, -5, -5);
        assertEquals(5000 - 50, GameSaveData.money);
        assertEquals(1, GameSaveData.equipIds[0][GameSaveData.equipIds[0].length - 1]);
        short capacity = GameSaveData.bagCapacity;
        // With capacity 0 the next equipment purchase ends in purchaseResult 3.
        GameSaveData.bagCapacity = 0;
        keys(-4, -5, -5);
        GameSaveData.bagCapacity = capacity;
        assertEquals(3, menu().purchaseResult);
        keys(-5, -7);

        scene.openShop("卖道具", 1);
        assertEquals(4, menu().displayMode);
        // Selling two of item 1 at 10 each adds 20 and leaves 94.
        keys(-4, -5, -5);
        paint();
        keys(-4, -5, -3, -5);
        assertEquals(5000 - 50 + 2 * 10, GameSaveData.money);
        assertEquals(94, count(1));
        int swords = GameSaveData.equipIds[0].length;
        // Selling a sword adds 80 and shortens the sword list by one.
        keys(-7, -3, -5, -5);
        paint();
        keys(-3, -5);
        assertEquals(5000 - 50 + 2 * 10 + 80, GameSaveData.money);
        assertEquals(swords - 1, GameSaveData.equipIds[0].length);
        keys(-7, -7);
        assertNull(scene.shopMenu);
        assertEquals(1, scene.subState);
    }

    @Test
    public void petSkillShopChecksMoneyLevelElementAndKnownSkills() throws Exception {
        GameScene scene = start();
        GameSaveData.addPet(1, -1);
        LevelBuffer pet = GameSaveData.pets[0];
        scene.openShop("宠物技能", 1);
        assertEquals(10, menu().displayMode);
        paint();
        GameSaveData.money = 0;
        // Checks in order: with 0 money the purchase is refused, and with 1000 the first skill is
        // already known.
        keys(-5, -5);
        assertEquals("金钱不够", menu().description);
        GameSaveData.money = 1000;
        keys(-5, -5);
        assertEquals("技能已学会", menu().description);
        keys(-5, -7, -2, -5, -5);
        assertEquals("人物属性不适", menu().description);
        // Another skill is refused for the hero's attributes; the one reached here reaches step 3.
        keys(-5, -7, -2, -2, -2, -5, -2, -5);
        assertEquals(3, menu().skillShopStep);
        paint();
        // Learning skill 5 takes 150 from the 1000, and buying it again is refused as known.
        Phone.press(-5);
        assertEquals("操作成功", menu().description);
        assertTrue(TextUtil.contains(pet.skillIds, 5));
        assertEquals(1000 - 150, GameSaveData.money);
        keys(-5, -5);
        assertEquals("技能已学会", menu().description);
        keys(-5, -7, -7);
        assertNull(scene.shopMenu);
    }

    @Test
    public void socketingPutsAGemIntoTheWornEquipment() throws Exception {
        GameScene scene = start();
        Unit hero = GameSaveData.roles[0];
        Equipment sword = hero.equips[0];
        int attack = sword.attackBonus;
        scene.openShop("镶嵌", 1);
        assertEquals(9, menu().displayMode);
        // The socketing page works on the sword the hero wears.
        assertSame(sword, FusionScreen.socketEquip);
        paint();
        // Fire takes gem 12 out of the bag into heldGem.
        Phone.press(-5);
        assertEquals(12, FusionScreen.heldGem);
        assertEquals(0, count(12));
        // Left soft fuses it: status 1, attack up 5, one socket used.
        Phone.press(-6);
        assertEquals(1, FusionScreen.fuseStatus[0]);
        assertEquals(attack + 5, sword.attackBonus);
        assertEquals(1, sword.socketsUsed);
        paint();
        // A second fuse attempt reports -1.
        keys(-5, -6);
        assertEquals(-1, FusionScreen.fuseStatus[0]);
        keys(-5, -7);
        assertEquals(4, menu().displayMode);
        keys(-7, -7, -7, -7);
        assertNull(scene.shopMenu);
        // Reopened after this, socketEquip is null and fire closes the shop at once.
        scene.openShop("镶嵌", 1);
        assertNull(FusionScreen.socketEquip);
        Phone.press(-5);
        assertNull(scene.shopMenu);
    }
}
