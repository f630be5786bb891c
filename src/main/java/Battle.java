import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Sets up and holds the state of one battle: enemy and player units, their screen positions, turn
 * order, and the item list usable in battle.
 */
public final class Battle {
    public byte state;
    boolean active = false;
    private byte loadStep;
    private byte phase;
    public byte battlePhase;
    public byte count;
    private short barHeight;
    private String[] unitNames;
    private short[][] itemDrops;
    private short[][] effectTable;
    private short[][] equipDrops;
    private short[][] entries;
    private boolean loaded = false;
    public byte attack;
    public static byte battleTick;
    private int battleTime;
    private byte blinkPhase;
    public String[] labels;
    public short elapsed;
    public String[] itemNames;
    public byte flags;
    private byte enemyIndex;
    private byte[] statValues;
    private short[][] actionQueue;
    byte enemyCount = 0;
    public byte[] indexes;
    public byte currentIndex;
    private short[] unitX = null;
    private short[] unitY = null;
    private byte queueIndex;
    private short[] slotX;
    private short[] slotY;
    public boolean ready;
    private boolean paused;
    public Unit[] playerUnits;
    public byte activeSlot;
    public byte targetSlot;
    public byte actionType;
    public short[][] actionTable;
    private byte actionKind;
    private short chosenSkill;
    private short[] petIds;
    public short[] petIdList;
    public short[] petLevels;
    private byte subPhase;
    private byte[][] effectSteps;
    private byte[][] headNumTable;
    private Sprite2 effectSprite;
    private boolean actionDone;
    private boolean messageShown;
    public boolean autoMode;
    public byte maxTurns = 3;
    public byte turnCount;
    private int fillColor = 16777215;
    private int shadowColor = 556710;
    public Unit[] enemyUnits;
    private int[] damageTable;
    private String[][] petData;
    private Image backgroundImage;
    private Image digitSheet;
    private boolean attackDone = false;
    private boolean attackPhase = false;
    private boolean battleOver = false;
    private byte attackMode;
    private boolean defending;
    private Image backImage;
    private Image arrowImage;
    private Image fingerImage;
    private Image barImage;
    private boolean hasTeam = false;
    private boolean doubleDamage = false;
    private Sprite2[] cursorSprites = null;
    private short[] excludedSkills = {30, 31, 32, 33};
    private boolean canCounter;
    private boolean battleEnded = false;
    private byte counterSlot = 0;
    private byte counterTimer = 0;
    public static int nextId = 0;
    private byte rounds = 0;
    private String teamData;
    private String petData2;
    private boolean isBoss;
    private byte delayTimer;
    private static byte MODE_NORMAL = 1;
    private static byte MODE_FAST = 2;
    private int originX = 0;
    private boolean captureMessageShown = false;
    private String loadedData;
    private short messageTimer;
    private boolean attackDone2 = false;
    private int frameIndex;

    /**
     * True when enemies can be chosen, either from a fixed id list or from the random monster
     * pool.
     */
    public final boolean hasMonsters() {
        if (this.petIdList == null && GameData.monsterIds == null) {
            return false;
        }
        return true;
    }

    public final void initBattle() {
        new BattleLoader(this);
    }

    /**
     * loadStep rises through 20, 30, 35, 50, 70, 90 and 100 as each stage finishes. A false return
     * leaves it at 50, with the enemy arrays only partly filled.
     */
    public final boolean loadBattle() {
        // The damage table is dropped, and memory is collected and given a pause, before the image
        // loads that follow.
        this.damageTable = null;
        System.gc();
        try {
            Thread.sleep(300L);
        } catch (InterruptedException ex) {
            InterruptedException ex1 = ex;
            ex.printStackTrace();
        }
        this.loadStep = 20;
        Battle battle = this;
        // barImage is loaded only once. releaseResources never clears it, so later battles reuse
        // it.
        if (battle.barImage == null) {
            System.gc();
            if (Device.moreSleep) {
                try {
                    Thread.sleep(400L);
                } catch (InterruptedException ex) {
                    InterruptedException ex1 = ex;
                    ex.printStackTrace();
                }
            }
            battle.barImage = Images.load("/tp/pet/minnumbers.gf");
        }
        this.loadStep = 30;
        this.digitSheet = Images.load("/tp/pet/maxnumbers.gf");
        this.backgroundImage = Images.load("/tp/pet/fire.gf");
        this.backImage = Images.load("/tp/1.gf");
        this.loadStep = 35;
        this.fingerImage = Images.load("/tp/finger.gf");
        this.arrowImage = Images.load("/tp/arrow.gf");
        String posText;
        String teamPart = Util.section(posText = Util.readFile("/bin/battlepos.bin"), "team:", "teamEnd");
        String enemyPart = Util.section(posText, "enemy:", "enemyEnd");
        this.slotX = new short[3];
        this.slotY = new short[3];
        String teamPos = Util.section(teamPart, "pos:", "posEnd");
        this.slotX = Util.readShorts(teamPos, "x");
        this.slotY = Util.readShorts(teamPos, "y");
        // Without a fixed list the count comes from enemyCountRange. If that is also null,
        // enemyCount keeps its value from the previous battle.
        if (this.petIdList == null) {
            if (GameData.enemyCountRange != null) {
                this.enemyCount = (byte) RandomUtil.range(GameData.enemyCountRange[0], GameData.enemyCountRange[1] - GameData.enemyCountRange[0] + 1);
            }
        } else {
            this.enemyCount = (byte) this.petIdList.length;
        }
        String enemyPos;
        int[] xs = Util.readInts(enemyPos = Util.section(enemyPart, "pos:", "posEnd"), "x");
        int[] ys = Util.readInts(enemyPos, "y");
        // Only counts 1 to 3 have layouts. Each row lists, for each enemy, an index into the enemy
        // x/y lists. Auto mode always takes the last row; otherwise the row is random. A row needs
        // at least enemyCount cells, because unitX and unitY are read per enemy below.
        if (this.enemyCount == 1) {
            String[] amountRows = Util.split(Util.section(enemyPart, "amount1:", "amount1End"), "\r\n");
            int pick;
            if (this.autoMode) {
                pick = amountRows.length - 1;
            } else {
                pick = RandomUtil.range(0, amountRows.length);
            }
            String[] amountCells = Util.split(amountRows[pick], ",");
            for (int idx2 = 0; idx2 < amountCells.length; idx2++) {
                this.unitX = Util.append(this.unitX, xs[Util.parseInt(amountCells[idx2])]);
                this.unitY = Util.append(this.unitY, ys[Util.parseInt(amountCells[idx2])]);
            }
        } else if (this.enemyCount == 2) {
            String[] amountRows = Util.split(Util.section(enemyPart, "amount2:", "amount2End"), "\r\n");
            int pick;
            if (this.autoMode) {
                pick = amountRows.length - 1;
            } else {
                pick = RandomUtil.range(0, amountRows.length);
            }
            String[] amountCells = Util.split(amountRows[pick], ",");
            for (int idx2 = 0; idx2 < amountCells.length; idx2++) {
                this.unitX = Util.append(this.unitX, xs[Util.parseInt(amountCells[idx2])]);
                this.unitY = Util.append(this.unitY, ys[Util.parseInt(amountCells[idx2])]);
            }
        } else if (this.enemyCount == 3) {
            String[] amountRows = Util.split(Util.section(enemyPart, "amount3:", "amount3End"), "\r\n");
            int pick;
            if (this.autoMode) {
                pick = amountRows.length - 1;
            } else {
                pick = RandomUtil.range(0, amountRows.length);
            }
            String[] amountCells = Util.split(amountRows[pick], ",");
            for (int idx2 = 0; idx2 < amountCells.length; idx2++) {
                this.unitX = Util.append(this.unitX, xs[Util.parseInt(amountCells[idx2])]);
                this.unitY = Util.append(this.unitY, ys[Util.parseInt(amountCells[idx2])]);
            }
        }
        // All per-enemy arrays share the enemy index.
        this.enemyUnits = new Unit[this.enemyCount];
        this.unitNames = new String[this.enemyCount];
        this.itemDrops = new short[this.enemyCount][];
        this.effectTable = new short[this.enemyCount][];
        this.equipDrops = new short[this.enemyCount][];
        this.entries = new short[this.enemyCount][];
        this.petIds = new short[this.enemyCount];
        this.loadStep = 50;
        for (int idx = 0; idx < this.enemyCount; idx++) {
            short unitId;
            if (this.petIdList == null) {
                int rnd = RandomUtil.between(0, GameData.monsterIds.length - 1);
                unitId = GameData.monsterIds[rnd];
            } else {
                // petIdList and petLevels are parallel and indexed by enemy.
                unitId = this.petIdList[idx];
            }
            String petDataText = Util.readFile("/bin/petdata.bin");
            this.petData = null;
            this.petData = Util.readTable(petDataText, "petdata", "end", null, "\t");
            String modelPath = new StringBuffer().append("/ft/monster/").append(unitId).append(".av").toString();
            // Ids are 1-based: row id - 1 of petdata belongs to this id.
            short id = unitId;
            if (!modelPath.toLowerCase().endsWith(".png") && !modelPath.toLowerCase().endsWith(".gf")) {
                this.enemyUnits[idx] = new Unit();
                this.enemyUnits[idx].renderType = 1;
                this.enemyUnits[idx].monsterSprite = new Sprite2();
                this.enemyUnits[idx].monsterSprite.load(modelPath);
                this.enemyUnits[idx].poisonSprite = new Sprite2();
                this.enemyUnits[idx].poisonSprite.load("/skill/zhongdu.av");
                this.enemyUnits[idx].confuseSprite = new Sprite2();
                this.enemyUnits[idx].confuseSprite.load("/skill/zhonghunluan.av");
                this.enemyUnits[idx].stoneSprite = new Sprite2();
                this.enemyUnits[idx].stoneSprite.load("/skill/zhongshihua.av");
            } else {
                this.enemyUnits[idx] = new Unit(Images.load(modelPath));
            }
            this.enemyUnits[idx].modelPath = modelPath;
            this.enemyUnits[idx].stats = new int[Unit.statCount];
            if (this.petIdList == null) {
                int roll = RandomUtil.range(1, 1000);
                if (GameData.levelRange == null) {
                    // Only random encounters need levelRange. Without it, the load is abandoned
                    // mid-loop.
                    return false;
                }
                int[] bounds = Util.splitInts(GameData.levelRange, ",");
                // Chance (per mille) that a random enemy spawns at level 1
                int rate = 200 / (Util.parseInt(this.petData[id - 1][1]) * Util.parseInt(this.petData[id - 1][1]));
                if (GameMode.luckyMode) {
                    rate <<= 1;
                }
                if (roll <= rate) {
                    this.enemyUnits[idx].stats[0] = 1;
                } else {
                    int span;
                    // This keeps the count passed to RandomUtil.range positive when the upper
                    // level bound is not above the lower one.
                    if ((span = bounds[1] - bounds[0]) <= 0) {
                        span = 1;
                    }
                    this.enemyUnits[idx].stats[0] = RandomUtil.range(bounds[0], span);
                }
            } else if (this.petLevels != null) {
                this.enemyUnits[idx].stats[0] = this.petLevels[idx];
            } else {
                this.enemyUnits[idx].stats[0] = 1;
            }
            int[] ids;
            // The pair "lo|hi" is passed as a start and a count of hi - lo + 1. For example, "1|5"
            // covers the five values 1 to 5.
            int base = RandomUtil.range((ids = Util.splitInts(this.petData[id - 1][3], "|"))[0], ids[1] - ids[0] + 1);
            int[] spreads;
            int spread = RandomUtil.between((spreads = Util.splitInts(this.petData[id - 1][4], "|"))[0], spreads[1]);
            // Spreads are kept in stats 9 to 12, and the stats they grow in 1 to 4.
            this.enemyUnits[idx].stats[9] = spread;
            // The spread is divided by 1000 before it is multiplied, so only whole thousands
            // count. A spread of 2500 at level 5 adds 2 * 4 = 8, and a spread under 1000 adds
            // nothing.
            this.enemyUnits[idx].stats[1] = base + spread / 1000 * (this.enemyUnits[idx].stats[0] - 1);
            int[] ids2;
            int base1 = RandomUtil.range((ids2 = Util.splitInts(this.petData[id - 1][5], "|"))[0], ids2[1] - ids2[0] + 1);
            int[] spreads2;
            int spread1 = RandomUtil.between((spreads2 = Util.splitInts(this.petData[id - 1][6], "|"))[0], spreads2[1]);
            this.enemyUnits[idx].stats[10] = spread1;
            this.enemyUnits[idx].stats[2] = base1 + spread1 / 1000 * (this.enemyUnits[idx].stats[0] - 1);
            int[] ids3;
            int base2 = RandomUtil.range((ids3 = Util.splitInts(this.petData[id - 1][7], "|"))[0], ids3[1] - ids3[0] + 1);
            int[] spreads3;
            int spread2 = RandomUtil.between((spreads3 = Util.splitInts(this.petData[id - 1][8], "|"))[0], spreads3[1]);
            this.enemyUnits[idx].stats[11] = spread2;
            this.enemyUnits[idx].stats[3] = base2 + spread2 / 1000 * (this.enemyUnits[idx].stats[0] - 1);
            int[] ids4;
            int base3 = RandomUtil.range((ids4 = Util.splitInts(this.petData[id - 1][9], "|"))[0], ids4[1] - ids4[0] + 1);
            int[] spreads4;
            int spread3 = RandomUtil.between((spreads4 = Util.splitInts(this.petData[id - 1][10], "|"))[0], spreads4[1]);
            this.enemyUnits[idx].stats[12] = spread3;
            this.enemyUnits[idx].stats[4] = base3 + spread3 / 1000 * (this.enemyUnits[idx].stats[0] - 1);
            // Worked: a column 1 value of 2 at level 10 gives 3 * 4 * 9 + 1 = 109. A level 1 unit
            // always gets 1.
            this.enemyUnits[idx].stats[5] = 3 * Util.parseInt(this.petData[id - 1][1]) * Util.parseInt(this.petData[id - 1][1]) * (this.enemyUnits[idx].stats[0] - 1) + 1;
            // The text "-1" in a drop or skill column means none, and the array stays null.
            if (this.petData[id - 1][15].equals("-1")) {
                this.itemDrops[idx] = null;
            } else {
                this.itemDrops[idx] = Util.splitShorts(this.petData[id - 1][15], ",");
            }
            if (this.petData[id - 1][16].equals("-1")) {
                this.effectTable[idx] = null;
            } else {
                this.effectTable[idx] = Util.splitShorts(this.petData[id - 1][16], ",");
            }
            if (this.petData[id - 1][17].equals("-1")) {
                this.equipDrops[idx] = null;
            } else {
                this.equipDrops[idx] = Util.splitShorts(this.petData[id - 1][17], ",");
            }
            if (this.petData[id - 1][18].equals("-1")) {
                this.entries[idx] = null;
            } else {
                this.entries[idx] = Util.splitShorts(this.petData[id - 1][18], ",");
            }
            this.enemyUnits[idx].stats[13] = Util.parseInt(this.petData[id - 1][11]);
            this.enemyUnits[idx].stats[14] = Util.parseInt(this.petData[id - 1][12]);
            // Current hp and stats[6] both start at stats[1], so each enemy enters at full hp.
            this.enemyUnits[idx].stats[6] = this.enemyUnits[idx].stats[1];
            this.enemyUnits[idx].hp = this.enemyUnits[idx].stats[1];
            this.enemyUnits[idx].mp = this.enemyUnits[idx].stats[13];
            this.enemyUnits[idx].stats[7] = Util.parseInt(this.petData[id - 1][1]);
            this.enemyUnits[idx].stats[8] = 0;
            if (this.petData[id - 1][14].equals("-1")) {
                this.enemyUnits[idx].skills = null;
            } else {
                this.enemyUnits[idx].skills = Util.splitShorts(this.petData[id - 1][14], ",");
            }
            this.unitNames[idx] = this.petData[id - 1][0];
            resetEffects(this.enemyUnits[idx]);
            if (this.petData[id - 1][2] != null) {
                // Four element digits; "a" stands for 10
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    String skillChar;
                    if ((skillChar = this.petData[id - 1][2].substring(idx2, idx2 + 1)).equals("a")) {
                        this.enemyUnits[idx].elements = Util.appendByte(this.enemyUnits[idx].elements, 10);
                    } else {
                        this.enemyUnits[idx].elements = Util.appendByte(this.enemyUnits[idx].elements, Util.parseInt(skillChar));
                    }
                }
            }
            // baseElements has a fixed size of 4, so elements must hold at most four entries.
            this.enemyUnits[idx].baseElements = new byte[4];
            for (int idx2 = 0; idx2 < this.enemyUnits[idx].elements.length; idx2++) {
                this.enemyUnits[idx].baseElements[idx2] = this.enemyUnits[idx].elements[idx2];
            }
            this.enemyUnits[idx].attack = this.enemyUnits[idx].stats[2] + calcBonus(this.enemyUnits[idx], 1);
            this.enemyUnits[idx].defense = this.enemyUnits[idx].stats[3];
            this.enemyUnits[idx].speed = this.enemyUnits[idx].stats[4];
            this.enemyUnits[idx].posX = this.unitX[idx];
            this.enemyUnits[idx].posY = this.unitY[idx];
            this.enemyUnits[idx].visible = true;
            this.petIds[idx] = unitId;
        }
        this.loadStep = 70;
        // The skill tables are read once. headNumTable is cached per battle, while the skill table
        // and MonsterData are cached globally.
        if (this.headNumTable == null) {
            Battle battle1;
            battle1 = this;
            String skillText = Util.readFile("/bin/skill.bin");
            if (GameData.skillTable == null) {
                GameData.skillTable = Util.readTable(skillText, "skill:", "skillend", null, "\t");
            }
            if (MonsterData.data == null) {
                MonsterData.load();
            }
            battle1.headNumTable = Util.readByteTable(skillText, "headNum:", "headNumEnd", "=");
        }

        if (GameData.roleTable == null) {
            String teamText;
            GameData.roleTable = Util.readTable(teamText = Util.readFile("/bin/team.bin"), "role", "roleend", null, "\t");
        }
        for (int idx = 0; idx < this.playerUnits.length; idx++) {
            if (idx == 0) {
                byte roleIndex = 0;
                for (int idx2 = 0; idx2 < GameData.roleTable.length; idx2++) {
                    if (Util.parseInt(GameData.roleTable[idx2][1]) == this.playerUnits[idx].typeId) {
                        // roleIndex is 1-based and 0 means no match. Player slot 0's typeId must
                        // appear in roleTable column 1, or the lookup below reads index -1.
                        roleIndex = (byte) (idx2 + 1);
                        break;
                    }
                }
                if (this.playerUnits[idx].portrait == null) {
                    this.playerUnits[idx].portrait = Images.load(this.playerUnits[idx].portraitPath);
                }
                this.playerUnits[idx].modelPath = GameData.roleTable[roleIndex - 1][2];
                if (this.playerUnits[idx].modelPath.toLowerCase().endsWith(".av")) {
                    this.playerUnits[idx].renderType = 1;
                    this.playerUnits[idx].sprite = new Sprite2();
                    this.playerUnits[idx].sprite.load(this.playerUnits[idx].modelPath);
                } else {
                    this.playerUnits[idx].renderType = 0;
                    this.playerUnits[idx].image = Images.load(this.playerUnits[idx].modelPath);
                }
            } else {
                // Companions in slots above 0 always load a monster model by typeId and draw it
                // mirrored. Slot 0 uses its role model instead.
                String monsterPath = new StringBuffer().append("/ft/monster/").append(this.playerUnits[idx].typeId).append(".av").toString();
                this.playerUnits[idx].sprite = new Sprite2();
                this.playerUnits[idx].sprite.mirrored = true;
                this.playerUnits[idx].sprite.load(monsterPath);
            }
            this.playerUnits[idx].actionState = 5;
            this.playerUnits[idx].poisonSprite = new Sprite2();
            this.playerUnits[idx].poisonSprite.load("/skill/zhongdu.av");
            this.playerUnits[idx].confuseSprite = new Sprite2();
            this.playerUnits[idx].confuseSprite.load("/skill/zhonghunluan.av");
            this.playerUnits[idx].stoneSprite = new Sprite2();
            this.playerUnits[idx].stoneSprite.load("/skill/zhongshihua.av");
            // The number of players must not exceed the team positions in battlepos.bin.
            this.playerUnits[idx].homeX = this.slotX[idx];
            this.playerUnits[idx].homeY = this.slotY[idx];
            this.playerUnits[idx].visible = true;
            Vector ids = new Vector();
            this.playerUnits[idx].skills = null;
            Vector models = new Vector();
            this.playerUnits[idx].skillData = null;
            this.playerUnits[idx].usableSkills = null;
            // Only skills whose enabled flag is 1 are kept. The excluded skills still go into
            // skills and skillData, but never into usableSkills.
            for (int idx2 = 0; this.playerUnits[idx].skillIds != null && idx2 < this.playerUnits[idx].skillIds.length; idx2++) {
                if (MonsterData.enabled[GameData.skillIndex(this.playerUnits[idx].skillIds[idx2])] == 1) {
                    if (!Util.contains(this.excludedSkills, this.playerUnits[idx].skillIds[idx2])) {
                        this.playerUnits[idx].usableSkills = Util.append(this.playerUnits[idx].usableSkills, this.playerUnits[idx].skillIds[idx2]);
                    }
                    ids.addElement(new Short(this.playerUnits[idx].skillIds[idx2]));
                    models.addElement(this.playerUnits[idx].skillEntries[idx2]);
                }
            }
            // skills and skillData stay parallel. When no skill qualifies, both stay null.
            if (ids.size() > 0) {
                this.playerUnits[idx].skills = new short[ids.size()];
                this.playerUnits[idx].skillData = new MonsterData[models.size()];
                Short[] shorts = new Short[ids.size()];
                ids.copyInto(shorts);
                for (int i = 0; i < this.playerUnits[idx].skills.length; i++) {
                    this.playerUnits[idx].skills[i] = shorts[i].shortValue();
                    this.playerUnits[idx].skillData[i] = (MonsterData) models.elementAt(i);
                }
            }
            resetEffects(this.playerUnits[idx]);
            this.playerUnits[idx].baseElements = new byte[4];
            for (int idx2 = 0; idx2 < this.playerUnits[idx].elements.length; idx2++) {
                this.playerUnits[idx].baseElements[idx2] = this.playerUnits[idx].elements[idx2];
            }
            this.playerUnits[idx].attack = this.playerUnits[idx].props[22];
            this.playerUnits[idx].defense = this.playerUnits[idx].props[23];
            this.playerUnits[idx].speed = this.playerUnits[idx].props[24];
            // A multiplier of 0 or less leaves the stats unchanged.
            if (GameMode.statMultiplier > 0) {
                this.playerUnits[idx].attack = this.playerUnits[idx].attack * GameMode.statMultiplier;
                this.playerUnits[idx].defense = this.playerUnits[idx].defense * GameMode.statMultiplier;
                this.playerUnits[idx].speed = this.playerUnits[idx].speed * GameMode.statMultiplier;
            }
            // The bonus is added after the multiplier, so it is never scaled.
            this.playerUnits[idx].attack += calcBonus(this.playerUnits[idx], 0);
            this.playerUnits[idx].hp = this.playerUnits[idx].props[3];
            this.playerUnits[idx].mp = this.playerUnits[idx].props[5];
        }
        // Turn order: players keep their slot index, enemies are offset by 10; sorted by speed
        this.actionQueue = new short[this.enemyCount + this.playerUnits.length][2];
        for (int idx = 0; this.playerUnits != null && idx < this.playerUnits.length; idx++) {
            this.actionQueue[idx][0] = (short) idx;
            // The queue takes raw props[24], not the speed field, so GameMode.statMultiplier and
            // calcBonus do not affect turn order.
            this.actionQueue[idx][1] = (short) this.playerUnits[idx].props[24];
        }
        int length = this.playerUnits.length;
        for (int idx = 0; idx < this.enemyCount; idx++) {
            // The ids 10 and up mark enemies, so the player count must stay below 10 for the two
            // ranges to stay apart.
            this.actionQueue[length + idx][0] = (short) (idx + 10);
            this.actionQueue[length + idx][1] = (short) this.enemyUnits[idx].stats[4];
        }
        RandomUtil.sortRows(this.actionQueue, 1, 0);
        // indexes maps position to player slot one-to-one (0, 1, 2, ...).
        this.indexes = new byte[this.playerUnits.length];
        int idx = 0;
        for (int idx2 = 0; idx2 < this.playerUnits.length; idx2++) {
            this.indexes[idx] = (byte) idx2;
            idx++;
        }
        this.currentIndex = 0;
        this.activeSlot = this.indexes[this.currentIndex];
        // A dead first player hands the turn to the first living one. If none is alive, slot 0
        // stays selected.
        if (this.playerUnits[this.activeSlot].props[3] <= 0) {
            for (int idx2 = 0; idx2 < this.indexes.length; idx2++) {
                if (this.playerUnits[this.indexes[idx2]].props[3] > 0) {
                    this.currentIndex = (byte) idx2;
                    this.activeSlot = this.indexes[this.currentIndex];
                    break;
                }
            }
        }
        this.loadStep = 90;
        updateSkillList();
        this.ready = false;
        this.paused = false;
        // Three text lines plus 5 pixels, with a floor of 64. For example, a font height of 18
        // gives 59, so 64 is used.
        this.barHeight = (short) (Util.font.getHeight() * 3 + 5);
        if (this.barHeight < 64) {
            this.barHeight = 64;
        }
        this.loadStep = 95;
        this.loadStep = 100;
        // The image cache is kept on the two listed models and cleared on all others.
        if (!Device.model.equals("N7610") && !Device.model.equals("N73")) {
            Images.clearCache();
        }
        return true;
    }

    /**
     * Builds actionTable from the owned items whose battle flag is 1. It is null when none
     * qualify, and the selection always resets to the first entry.
     */
    private void updateSkillList() {
        if (Device.debug) {
            System.out.println("更新道具列表");
        }
        GameData.refreshItems();
        Vector vector = new Vector();
        for (int idx = 0; GameData.items != null && idx < GameData.items.length; idx++) {
            int sIndex = GameData.itemIndex(GameData.items[idx][0]);
            if (GameData.battleItemFlags[sIndex] == 1) {
                vector.addElement(GameData.items[idx]);
            }
        }
        if (vector.size() > 0) {
            this.actionTable = new short[vector.size()][];
            vector.copyInto(this.actionTable);
        } else {
            this.actionTable = null;
        }
        if (this.actionTable != null) {
        	this.actionType = 0;
            if (this.actionType > this.actionTable.length - 1) {
            	this.actionType = (byte) (this.actionTable.length - 1);
                return;
            }
        } else {
        	this.actionType = 0;
        }
    }

    /**
     * Enemy units are dropped entirely. Player units are kept for reuse, but lose their sprites,
     * model path, effect, frame and offsets, which loadBattle rebuilds.
     */
    public final void releaseResources() {
        this.loaded = false;
        for (int idx = 0; this.enemyUnits != null && idx < this.enemyUnits.length; idx++) {
            this.enemyUnits[idx].monsterSprite = null;
            this.enemyUnits[idx] = null;
        }
        for (int idx = 0; this.playerUnits != null && idx < this.playerUnits.length; idx++) {
            if (this.playerUnits[idx] != null) {
                this.playerUnits[idx].sprite = null;
                this.playerUnits[idx].poisonSprite = null;
                this.playerUnits[idx].confuseSprite = null;
                this.playerUnits[idx].stoneSprite = null;
                this.playerUnits[idx].modelPath = null;
                this.playerUnits[idx].frame = 0;
                this.playerUnits[idx].effect = null;
                this.playerUnits[idx].offsetX = 0;
                this.playerUnits[idx].offsetY = 0;
            }
        }
        if (!Device.model.equals("N7610") && !Device.model.equals("N73")) {
            Images.clearCache();
        }
        System.gc();
    }

}
