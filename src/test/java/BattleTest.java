/*
 * Drives battles through the Phone harness with key presses and frame waits, then checks the
 * Battle's fields, starting each test from a fresh game on the grassland. grassland fills the
 * static scene, start opens a battle on it, input waits until the battle asks again, and end
 * closes a battle still open so the next test starts clean. Changes to game state are made while
 * holding the canvas instance's monitor. As the assertions show, -5 confirms, -2 moves the command
 * cursor one entry down, and -7 goes back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.cdc.io.j2me.sms.Protocol;
import java.util.Arrays;
import org.junit.Test;

/** The battle jobs, from the encounter to the result, on the shipped data of the grassland. */
public class BattleTest {
    /**
     * Set by grassland from what Phone.untilFree returns, then read by start, input, end and the
     * tests.
     */
    private static GameScene scene;

    /** A new game as the menu's return to the cover leaves it, then the grassland (map 2). */
    private static void grassland() throws Exception {
        Phone.cover();
        synchronized (GameCanvas.instance) {
            // The data is cleared and the reload flag and phase are set under the lock, so the
            // confirm press below acts on fresh state rather than on what an earlier test left.
            GameSaveData.clearRuntimeData();
            GameSaveData.reloadPending = true;
            GameSaveData.phase = 1;
        }
        Phone.press(-5);
        scene = Phone.untilFree();
        // Map 2 is loaded and then waited out, so each test stands on the grassland whatever map
        // the new game opened.
        scene.loadMap(2);
        Phone.untilFree();
    }

    /** Starts a battle as the event script does: "battle" alone, or with rows "id|level|x". */
    private static Battle start(String... rows) throws Exception {
        synchronized (GameCanvas.instance) {
            // No rows gives a random encounter; otherwise startListedBattle reads each row, so
            // "3|3|0" is enemy 3 at level 3.
            if (rows.length == 0) {
                scene.startBattle(false);
            } else {
                scene.startListedBattle(rows, 0);
            }
        }
        // State 1 comes after the flash and loading screen, so start returns only once commands
        // can be given.
        Phone.waitFor("the battle", () -> scene.gameMenu != null && scene.gameMenu.state == 1);
        return scene.gameMenu;
    }

    /** Waits for the next command menu, the SMS dialog or the end of the battle. */
    private static void input(Battle b) throws Exception {
        // The wait ends on any of four things: the battle replaced or closed, the SMS dialog
        // (subState 7), a result or defeat phase (4 and up), or phase 1 back at menu step 0, the
        // command menu.
        Phone.waitFor("input", () -> scene.gameMenu != b || scene.subState == 7 || b.battlePhase >= 4
                || b.battlePhase == 1 && b.menuStep == 0);
        Phone.frames(2);
    }

    /** Moves the hero's command cursor to entry n and confirms it. */
    private static void command(int n) throws Exception {
        // Counting from attack at 0, command(1) is defend, 2 skill, 3 item, 4 catch, 5 flee and 6
        // the instant-kill offer.
        for (int i = 0; i < n; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
    }

    /** Ends the battle under way as its last confirm does (cleanup only). */
    private static void end() throws Exception {
        synchronized (GameCanvas.instance) {
            // Does nothing when no battle is open, so it is harmless after a flee or defeat has
            // already closed one.
            if (scene.gameMenu != null) {
                scene.updateWorld();
                scene.npcManager.setMode(0);
            }
        }
    }

    private static void weaken(Battle b) {
        for (Unit e : b.enemyUnits) {
            // Dead enemies are skipped so that weakening never revives one. Living ones drop to 1
            // in both hp fields (stats[1] in the enemy layout).
            if (e.stats[1] > 0) {
                e.hp = e.stats[1] = 1;
            }
        }
    }

    /**
     * Text of the SMS purchase dialog's current page, read through the shop test's helpers.
     */
    private static String page() throws Exception {
        return SmsShopTest.page(SmsShopTest.dialog());
    }

    @Test
    public void aRandomEncounterFlashesLoadsWithATipAndTakesTheScenesMonsters() throws Exception {
        grassland();
        synchronized (GameCanvas.instance) {
            scene.startBattle(false);
        }
        // A random encounter does not open the battle at once: it first sets battlePending and a
        // fade timer of 5.
        assertTrue(scene.battlePending);
        assertEquals(5, scene.fadeTimer);
        Phone.waitFor("the loading screen", () -> scene.gameMenu != null && scene.subState == 6);
        assertEquals(0, scene.gameMenu.state);
        assertTrue(GameSaveData.tips.length > 0);
        Phone.waitFor("the battle", () -> scene.gameMenu.state == 1);
        Battle b = scene.gameMenu;
        assertNull(b.petIdList);
        assertTrue(b.enemyCount >= GameSaveData.enemyCountRange[0] && b.enemyCount <= GameSaveData.enemyCountRange[1]);
        for (Unit e : b.enemyUnits) {
            // The monster id is cut from the model path between the prefix and the first dot, so
            // "/ft/monster/3.av" gives 3. It must be one of the scene's encounter ids.
            String id = e.modelPath.substring("/ft/monster/".length(), e.modelPath.indexOf('.'));
            assertTrue(id, TextUtil.contains(GameSaveData.encounterIds, Integer.parseInt(id)));
            assertTrue(e.stats[0] >= 1 && e.stats[0] <= 3);
            assertTrue(Arrays.asList(90, 40, 140, 60, 120).contains((int) e.posX));
        }
        assertEquals(70, b.playerUnits[0].homeX);
        assertEquals(270, b.playerUnits[0].homeY);
        end();
    }

    @Test
    public void aScriptedBattleTakesItsEnemiesAndLevelsAndRefusesCatchAndFlee() throws Exception {
        grassland();
        Battle b = start("3|3|0", "1|2|0");
        assertTrue(b.autoMode);
        assertEquals("/ft/monster/3.av", b.enemyUnits[0].modelPath);
        assertEquals(3, b.enemyUnits[0].stats[0]);
        assertEquals(2, b.enemyUnits[1].stats[0]);
        // The last layout row for two: enemy positions 3 and 4.
        assertEquals(60, b.enemyUnits[0].posX);
        assertEquals(120, b.enemyUnits[1].posX);
        // Loaded again with one enemy, it stands at the one-enemy place, not at the last battle's.
        synchronized (GameCanvas.instance) {
            // A second loadBattle with these lists gives a single level 1 enemy 1.
            b.petIdList = new short[] { 1 };
            b.petLevels = new short[] { 1 };
            b.loadBattle();
        }
        assertEquals(90, b.enemyUnits[0].posX);
        // Catch is refused here, and the menu stays at step 0.
        command(4);
        assertEquals(0, b.menuStep);
        // One step down reaches flee. Confirming starts the round (phase past 1), but the battle
        // stays open, so the escape is refused.
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(b.battlePhase > 1);
        assertSame(b, scene.gameMenu);
        end();
    }

    @Test
    public void eachHeroCommandFromItsMenu() throws Exception {
        grassland();
        Battle b = start("1|1|0", "2|1|0");
        Unit hero = b.playerUnits[0];
        // Enemy hp before any action, compared with the value after the skill lands.
        int[] e = { b.enemyUnits[0].stats[1], b.enemyUnits[1].stats[1] };
        // Attack: the finger moves to the second enemy; back returns to the menu.
        Phone.press(-5);
        assertEquals(1, b.menuStep);
        // -4 moves the target finger on. Codes from 10 are enemy slots, so 11 is the second enemy.
        Phone.press(-4);
        assertArrayEquals(new byte[] { 11 }, hero.targets);
        Phone.press(-7);
        assertEquals(0, b.menuStep);
        // Skill: a paged list, the mp check, all enemies, the party; then one enemy for real.
        hero.skillSlots = new short[] { 1, 5, 9, 10, 13 };
        command(2);
        for (int i = 0; i < 4; i++) {
            Phone.press(-2);
        }
        assertEquals(1, b.listPage);
        int mp = hero.stats[5];
        // With the hero's own mp this skill is refused and the step stays 2. With 30 mp it reaches
        // step 21 and targets both enemies, 10 and 11.
        Phone.press(-5);
        assertEquals(2, b.menuStep);
        hero.stats[5] = 30;
        Phone.press(-5);
        assertEquals(21, b.menuStep);
        assertArrayEquals(new byte[] { 10, 11 }, hero.targets);
        hero.stats[5] = mp;
        Phone.press(-7);
        // -1 turns the choice to the party, and target 0 is the hero's slot.
        Phone.press(-1);
        Phone.press(-5);
        assertArrayEquals(new byte[] { 0 }, hero.targets);
        Phone.press(-7);
        Phone.press(-7);
        assertEquals(0, b.menuStep);
        // With two skills, the two confirms pick the first one. After the round, mp is expected to
        // be 8 lower.
        hero.skillSlots = new short[] { 1, 5 };
        Phone.press(-5);
        Phone.press(-5);
        Phone.press(-4);
        assertArrayEquals(new byte[] { 11 }, hero.targets);
        Phone.press(-5);
        input(b);
        assertEquals(mp - 8, hero.stats[5]);
        assertTrue(b.enemyUnits[1].stats[1] < e[1]);
        // Item: the first battle item on the hero himself.
        hero.hp = hero.stats[3] = 20;
        // Count in the first battle item row; using the item spends one.
        int n = b.battleItems[0][1];
        command(3);
        Phone.press(-5);
        assertEquals(31, b.menuStep);
        Phone.press(-5);
        input(b);
        assertEquals(n - 1, b.battleItems[0][1]);
        // The second clause covers a battle that ended during the round.
        assertTrue(hero.stats[3] > 20 || scene.gameMenu != b);
        // Defend: the enemies' blows are cut to a fifth.
        command(1);
        assertEquals(3, hero.command);
        end();
    }

    @Test
    public void aCompanionRestsAndBackGoesToThePreviousActor() throws Exception {
        grassland();
        GameSaveData.addPetWithStats(2, -1, 1, 20, 8, 6, 5, 2000, 1000, 900, 800, 20, 40);
        GameSaveData.pets[0].inParty = true;
        // Speed (stats[24]) of 1 makes the hero the slowest.
        GameSaveData.roles[0].stats[24] = 1;
        Battle b = start("1|1|0");
        Unit pet = b.playerUnits[1];
        // The enemy is held, so no status it casts can stop the rest.
        b.enemyUnits[0].stone = new byte[] { 1, 1 };
        command(1);
        // Confirming the hero's command passes the menu to slot 1, the pet. Back returns to the
        // hero with the cursor at 0.
        assertEquals(1, b.activeSlot);
        assertEquals(7, b.commandCursor);
        Phone.press(-7);
        assertEquals(0, b.activeSlot);
        assertEquals(0, b.commandCursor);
        command(1);
        // The pet's mp is set to 10, so the rest shows as exactly one more, 11 after the round.
        // Two downs from defend reach rest, command 5.
        pet.mp = pet.stats[5] = 10;
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(5, pet.command);
        // The slowest, the hero, acts first, as defenders and casters go to the front.
        assertEquals(2, b.battlePhase);
        assertEquals(0, b.activeSlot);
        input(b);
        assertEquals(11, pet.mp);
        end();
    }

    @Test
    public void statusesTickEachRoundAndDamageFollowsTheRule() throws Exception {
        grassland();
        GameSaveData.roles[0].stats[24] = 1;
        // Only the fire element, as team.bin gives it.
        GameSaveData.roles[0].actionIds = new byte[] { 0, 0, 2, 0 };
        Battle b = start("3|1|0");
        Unit boss = b.enemyUnits[0];
        Unit hero = b.playerUnits[0];
        int def = boss.defense;
        int heroDef = hero.defense;
        int hp = boss.hp;
        // Each status gets one turn, so a single prepareTurn ends all of them. The stone boost of
        // half of stats[3] is added by hand, so its expiry must bring defense back to def.
        boss.poison = new byte[] { 1, 10 };
        boss.stone = new byte[] { 1, 50 };
        boss.defense += boss.stats[3] / 2;
        hero.confuseTurns = 1;
        hero.defDown = new byte[] { 1, 50 };
        // The defense cut of half of stats[23] is taken off by hand, so its expiry must restore
        // heroDef.
        hero.defense -= hero.stats[23] / 2;
        synchronized (GameCanvas.instance) {
            b.prepareTurn();
        }
        // Poison takes a tenth of stats[1], at least 1: 35 would give 3, and 8 would give 1.
        assertEquals(hp - Math.max(1, boss.stats[1] / 10), boss.hp);
        assertEquals(def, boss.defense);
        assertEquals(0, hero.confuseTurns);
        assertEquals(heroDef, hero.defense);
        assertEquals(0, boss.poison[0] + boss.stone[0] + hero.defDown[0]);
        assertEquals(1, b.battlePhase);
        // A plain attack: attack x (200 + element) / 100 - defense + 0..4, a fifth on a defender,
        // at least 1; the earth boss and the fire hero have no element edge.
        final int before = boss.hp;
        // A miss earlier in the battle is forgotten once the next action starts.
        boss.missed = true;
        Phone.press(-5);
        Phone.press(-5);
        // Turns go by speed: the boss before the slowed hero.
        assertEquals(3, b.battlePhase);
        assertFalse(boss.missed);
        Phone.waitFor("the blow", () -> boss.hp != before || boss.missed);
        // With no element edge, attack x 200 / 100 is attack x 2. Attack 10 against defense 5
        // gives 15 to 19, or 3 to 3 on a defender.
        int lo = hero.attack * 2 - boss.defense;
        int hi = lo + 4;
        if (boss.defending) {
            lo /= 5;
            hi /= 5;
        }
        int dealt = before - boss.hp;
        // A miss also passes, and both bounds are floored at 1 as the damage is.
        assertTrue(dealt + " " + lo, boss.missed || dealt >= Math.max(1, lo) && dealt <= Math.max(1, hi));
        // A poisoned hero's mark stands over his battle slot.
        hero.poison = new byte[] { 3, 10 };
        Phone.frames(2);
        // After two frames the mark's x is homeX and its y is homeY less the hero's height.
        assertEquals(hero.homeX, hero.poisonSprite.x);
        assertEquals(hero.homeY - hero.height, hero.poisonSprite.y);
        end();
    }

    @Test
    public void aWeakenedMonsterIsCaughtButNotPastThePetLimit() throws Exception {
        grassland();
        Battle b = start();
        // Repeats until a pet exists, the battle ends or 30 tries pass. Each try weakens the
        // enemies again and heals the hero to max hp (stats[16]) so the round cannot end the
        // battle first.
        for (int i = 0; i < 30 && GameSaveData.pets == null && scene.gameMenu == b; i++) {
            weaken(b);
            b.playerUnits[0].hp = b.playerUnits[0].stats[3] = b.playerUnits[0].stats[16];
            command(4);
            assertEquals(4, b.menuStep);
            Phone.press(-5);
            input(b);
        }
        assertEquals(1, GameSaveData.pets.length);
        // Exactly one enemy carries the caught flag (stats[8]) across the up to three slots.
        assertEquals(1, b.enemyUnits[0].stats[8] + (b.enemyCount > 1 ? b.enemyUnits[1].stats[8] : 0)
                + (b.enemyCount > 2 ? b.enemyUnits[2].stats[8] : 0));
        end();
        // With the limit at one pet and one already held, catch is refused. The limit goes back to
        // 3 for later tests.
        GameSaveData.maxPets = 1;
        b = start();
        command(4);
        assertEquals(0, b.menuStep);
        GameSaveData.maxPets = 3;
        end();
    }

    @Test
    public void fleeingTellsTheSceneMode1() throws Exception {
        grassland();
        Battle b = start();
        for (int i = 0; i < 40 && scene.gameMenu == b; i++) {
            // The hero and the enemies outlast any round, the hero's blow after a failed escape
            // too, so only fleeing ends the battle.
            b.playerUnits[0].hp = b.playerUnits[0].stats[3] = 9999;
            for (Unit e : b.enemyUnits) {
                e.hp = e.stats[1] = e.stats[6] = 9999;
            }
            command(5);
            input(b);
            // No round may end in a result or defeat (phase 4 and up), so only the escape closes
            // the battle.
            assertTrue(b.battlePhase < 4);
        }
        assertNull(scene.gameMenu);
        assertEquals(1, scene.npcManager.mode);
        assertEquals(1, scene.subState);
    }

    @Test
    public void victoryGivesExperienceLevelsAndDropsThenReturnsWithMode2() throws Exception {
        grassland();
        Unit hero = GameSaveData.roles[0];
        // Exp is one short of the next level, so the reward of 25 lifts the hero to level 2 and
        // base hp by 12.
        hero.stats[1] = hero.stats[2] - 1;
        int hpBase = hero.stats[4];
        int speed = hero.speed;
        int items = 0;
        for (short[] row : GameSaveData.items) {
            items += row[1];
        }
        Battle b = start("3|3|0");
        weaken(b);
        // Each time the menu is back, the hero attacks: entry 0, then a confirm on the first
        // target.
        while (b.battlePhase != 4) {
            input(b);
            if (b.battlePhase == 1) {
                command(0);
                Phone.press(-5);
            }
        }
        assertEquals("战斗胜利", b.labels[0]);
        assertEquals(hero.name + "+25", b.labels[1]);
        assertEquals(hero.name + "升到2级", b.labels[2]);
        assertEquals(2, hero.stats[0]);
        assertEquals(hpBase + 12, hero.stats[4]);
        // Result lines from index 3 name drops after a two-character prefix. Each one that is an
        // item name adds one to the expected bag total.
        for (int i = 3; i < b.labels.length; i++) {
            if (TextUtil.contains(GameSaveData.itemNames, b.labels[i].substring(2))) {
                items++;
            }
        }
        int bag = 0;
        for (short[] row : GameSaveData.items) {
            bag += row[1];
        }
        assertEquals(items, bag);
        // Each confirm turns one result page. For example, 7 lines give (7-1)/4 = 1 turn, and one
        // more confirm closes the battle.
        for (int i = 0; i < (b.labels.length - 1) / 4; i++) {
            Phone.press(-5);
            assertEquals(i + 1, b.resultPage);
        }
        Phone.press(-5);
        assertNull(scene.gameMenu);
        assertEquals(2, scene.npcManager.mode);
        // The walking step is the same as it was before the battle.
        assertEquals(speed, hero.speed);
    }

    @Test
    public void defeatOffersTheReviveUnpaidThenHalvesTheMoneyAndGoesToTown() throws Exception {
        grassland();
        Battle b = start();
        // With no power-up bought, the revive offer stays unpaid.
        SmsPurchaseScreen.powerUpPurchased = false;
        b.playerUnits[0].hp = b.playerUnits[0].stats[3] = 1;
        // At 1 hp with no defense, the defending hero falls within 20 rounds, and the SMS dialog
        // opens.
        b.playerUnits[0].defense = 0;
        int money = GameSaveData.money;
        for (int i = 0; i < 20 && scene.subState != 7; i++) {
            command(1);
            input(b);
        }
        assertTrue(page().contains("满血复活"));
        Phone.press(-5);
        // Declining leads to phase 5 and three defeat lines, each taken by one confirm, then the
        // town (scene 1).
        Phone.waitFor("the defeat lines", () -> b.battlePhase == 5 && scene.subState == 6);
        assertArrayEquals(new String[] { "战斗失败", "金钱损失一半", "自动回城" }, b.lossLines);
        Phone.press(-5);
        Phone.press(-5);
        Phone.press(-5);
        assertNull(scene.gameMenu);
        assertEquals(0, scene.npcManager.mode);
        assertEquals(money / 2, GameSaveData.money);
        assertEquals(1, GameSaveData.currentScene);
        // No end() here, since the battle is already closed; the wait lets the new scene finish
        // loading.
        Phone.untilFree();
    }

    @Test
    public void theInstantKillOfferGoesUnpaidAndTheBattleResumes() throws Exception {
        grassland();
        Battle b = start("1|1|0");
        int hp = b.enemyUnits[0].stats[1];
        // Entry 6 opens the instant-kill purchase as the SMS dialog.
        command(6);
        assertEquals(7, scene.subState);
        assertTrue(page().contains("一键秒杀"));
        Phone.press(-5);
        // Unpaid, the battle returns to its command menu with the enemy's hp untouched.
        Phone.waitFor("the battle again", () -> scene.subState == 6);
        assertEquals(1, b.state);
        assertEquals(1, b.battlePhase);
        assertEquals(hp, b.enemyUnits[0].stats[1]);
        // Paid, every enemy falls and the battle is won.
        Protocol.Operator operator = Protocol.operator;
        int spent = SmsPurchaseScreen.spentAmount;
        try {
            new SmsShopTest.Billing(true);
            command(6);
            page();
            Phone.press(-5);
            Phone.waitFor("the result", () -> b.battlePhase == 4);
            assertEquals(0, b.enemyUnits[0].stats[1]);
        } finally {
            Protocol.operator = operator;
            SmsPurchaseScreen.spentAmount = spent;
        }
        end();
    }
}
