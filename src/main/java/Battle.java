/*
 * Runs one turn-based battle, from loading through the round loop to victory or defeat. loadBattle
 * builds the enemies from the petdata tables and readies the party; render first shows a loading
 * bar, then draws and advances the battle each frame. processTurn walks actionQueue, sending party
 * actions through startAction and drawActionEffect and enemy actions through drawBattleAction,
 * while render waits for numbersDone before starting the next actor. Actions change each unit's
 * pending hp and mp, which are copied into the shown stats when the number animation ends. Victory
 * leads to settleBattle and the result pages, defeat to initMessages or a purchase screen.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 回合制战斗系统
 *
 * 负责战斗画面的加载、绘制以及行动的执行。
 * Sets up and holds the state of one battle: enemy and player units, their screen positions, turn
 * order, and the item list usable in battle.
 */
public final class Battle {
    /**
     * Filled over the whole game screen at the start of every battle frame, before the background
     * tiles and the units, so nothing from the previous frame shows through.
     */
    private static final int BG_COLOR = 4291452;
    /**
     * render treats 0 as the loading screen and any other value as the battle screen. render
     * itself switches it to 1 once the bar reaches 100 and loaded is true.
     */
    public byte state;
    // 加载完成标志
    boolean loaded = false;
    /**
     * loadBattle raises it through 20, 30, 35, 50, 70, 90, 95 and 100 as its stages finish. render
     * moves phase toward it, and both return to 0 when loading ends.
     */
    private byte loadStep; // 目标加载进度
    /**
     * Grows by 3 per loading frame and never passes loadStep. At 100, with loaded set, render
     * starts the battle.
     */
    private byte phase; // 进度条当前显示的进度
    /**
     * Values 3, 4 and 5 are the enemy action, the result pages and the loss lines. The switch in
     * render picks the drawing steps for each value.
     */
    public byte battlePhase; // 1 行动选择 2 行动执行
    /**
     * Sub-screen of the choice phase, read by drawBattle. processTurn sets it back to 0, the
     * command menu, before each action.
     */
    public byte menuStep;
    /**
     * Computed by loadBattle as three font lines plus 5 px, and never below 64.
     */
    private short barHeight;
    /**
     * Enemy display names, one per enemy slot, taken from column 0 of the enemy's petdata row.
     * drawBattle uses them as target titles.
     */
    private String[] unitNames;
    /**
     * Per-enemy item drop ids from petdata column 15. A row is null when the column reads -1.
     * settleBattle pairs entry k with itemDropRates[j][k].
     */
    private short[][] itemDrops;
    /**
     * Per-enemy item drop chances from column 16. settleBattle compares each with a
     * RandomUtil.random(0, 100) roll.
     */
    private short[][] itemDropRates;
    /**
     * Per-enemy equipment drop ids from column 17, null when the column reads -1.
     */
    private short[][] equipDrops;
    /**
     * Per-enemy equipment chances from column 18. They are compared with a RandomUtil.random(0,
     * 1000) roll, so they count in thousandths.
     */
    private short[][] equipDropRates;
    /**
     * Set by render when loading ends and cleared by releaseResources. drawBattle, animateUnits,
     * runAttacks, drawActionEffect and drawBattleAction all do nothing while it is false.
     */
    private boolean active = false; // 战斗画面已就绪
    /**
     * Index into the commands array in drawBattle. The lead uses entries 0 to 6 and the other
     * slots 7 to 10, which is why a new round starts it at 7 when currentIndex is above 0.
     */
    public byte commandCursor;
    /**
     * Static first row of the four-row command window shown for slot 0. Every new round resets it
     * to 0.
     */
    public static byte commandTop;
    /**
     * Counts frames spent waiting for an action to end. Each change of actor resets it to 0.
     */
    private int battleTime; // 等待计数
    /**
     * Pixel offset added to the finger and arrow images, so they bob by 3 px.
     */
    private byte blinkPhase; // 闪烁相位，每3帧在0和3之间切换
    /**
     * Result lines built by settleBattle and drawn four per page in battlePhase 4.
     */
    public String[] labels;
    /**
     * Page of labels now on screen. settleBattle resets it to 0.
     */
    public short resultPage;
    public String[] lossLines; // 消息数组
    /**
     * Index of the lossLines entry drawn in battlePhase 5. initMessages resets it to 0.
     */
    public byte lossLine;
    /**
     * Equals the queue code minus 10. drawBattleAction, castSkill and animateUnits all read it to
     * find the acting enemy.
     */
    private byte enemyIndex; //当前行动的敌方单位
    /**
     * Targets of the current enemy action, coded like the party's targets: party slots stay below
     * 10, enemy slots get 10 added. Each enemy action rebuilds it through TextUtil.append.
     */
    private byte[] enemyTargets;
    /** 行动队列，[i][0] 为单位编号（小于10为己方单位），[i][1] 为排序值 */
    private short[][] actionQueue;
    /**
     * Number of enemies in this battle. Only 1, 2 and 3 get positions from battlepos.bin, and
     * loadBattle sizes every per-enemy array by it.
     */
    byte enemyCount = 0;
    /**
     * Maps menu order to party slots. loadBattle fills it as 0, 1, 2 and so on, so currentIndex
     * and activeSlot match.
     */
    public byte[] indexes;
    /**
     * Position in indexes of the party member whose command is being chosen.
     */
    public byte currentIndex;
    /**
     * Filled from one layout row in loadBattle. It needs an entry for every enemy, because
     * loadBattle reads unitX[idx] for each one and effects and numbers are placed from it.
     */
    private short[] unitX = null; //敌方单位的X坐标，特效显示在其上
    private short[] unitY = null;
    /**
     * Position in actionQueue of the actor now running. processTurn moves it past skipped actors,
     * and when it reaches the queue length the round ends.
     */
    private byte queueIndex; // 行动索引
    /**
     * Party battle positions from the team pos section of battlepos.bin. Entry i is where party
     * slot i stands and where effects and fingers aimed at it are drawn.
     */
    private short[] slotX; // 位置
    private short[] slotY;
    public boolean ready;
    /**
     * While true, processTurn turns every party action into a normal attack on enemy code 10.
     */
    private boolean paused;
    /**
     * Must be filled before loadBattle runs. Slot 0 is the lead: its model comes from team.bin,
     * and defeat is decided by its stats[3] alone.
     */
    public Unit[] playerUnits; // 我方单位
    /**
     * Slot of the party member now choosing or acting. startAction, drawActionEffect and castSkill
     * read it to find the actor.
     */
    public byte activeSlot; // 当前行动的我方单位下标
    public byte skillCursor;
    public byte itemCursor;
    /**
     * Owned items usable in battle. Column 0 of a row is the item id and column 1 the count, which
     * drawBattle shows after an X.
     */
    public short[][] battleItems;
    /** 攻击类型。0为普通攻击，1为用技能攻击，3为防御 */
    private byte actionKind;
    /**
     * Skill id picked by the acting enemy. MonsterData lookups map it through
     * GameSaveData.indexOfSkill, while skillTable is read directly at row chosenSkill - 1.
     */
    private short chosenSkill;
    /**
     * Monster id of each enemy slot. It is handed to addPetWithStats when that enemy is caught.
     */
    private short[] petIds;
    /**
     * Fixed enemy ids for this battle. When null, enemies are drawn at random from
     * GameSaveData.encounterIds, and their count from enemyCountRange.
     */
    public short[] petIdList;
    /**
     * Levels for the fixed enemies, paired by index with petIdList. Without it, fixed enemies are
     * level 1.
     */
    public short[] petLevels;
    /**
     * Action number taken from the effect data. releaseEffects sets it to -1, and runAttacks skips
     * the attacker's animation while it is negative.
     */
    private byte actStep; // 特效步数
    /**
     * Effect placement rows. animateMove reads only row 0: x scale percent, x offset, y scale
     * percent and y offset.
     */
    private byte[][] effectSteps;
    /**
     * Rows of x and y offsets for floating numbers, one row per step. The row count sets how long
     * numbers stay up. Parsed once per Battle from skill.bin.
     */
    private byte[][] headNumTable;
    private Sprite2 effectSprite; // 行动特效动画
    /**
     * Set once the current action's effect has been applied, so damage is dealt only once although
     * the drawing methods run every frame.
     */
    private boolean actionDone;
    /**
     * Set once the skill name or defend notice has been shown for this action.
     */
    private boolean messageShown;
    /**
     * In auto mode loadBattle takes the last layout row, the enemy heal looks at enemy 0 first,
     * and a loss shows a single line.
     */
    public boolean autoMode;
    /**
     * Rows per page in the skill and item lists. drawBattle places entry row + listPage *
     * rowsPerPage on each row.
     */
    public byte rowsPerPage = 3;
    /**
     * Page of the skill or item list now on screen.
     */
    public byte listPage;
    /**
     * Fill and outline colors for title text drawn through TextUtil.drawOutlined.
     */
    private int fillColor = 16777215;
    private int shadowColor = 556710;
    public Unit[] enemyUnits; // 敌方单位
    /**
     * settleBattle appends one 0 per result line. loadBattle drops the array so a new battle
     * starts empty.
     */
    private int[] damageNum;
    /**
     * petdata.bin table, where row id - 1 belongs to monster id. Columns used: 0 name, 1 star
     * value, 2 element digits, 3 to 10 stat ranges and growth, 11 and 12 MP, 14 skills, 15 to 18
     * drops.
     */
    private String[][] petData;
    /**
     * Sheet of 14 x 14 frames. drawBattle picks a frame by element slot.
     */
    private Image elementIcons;
    /**
     * Digit sheet with 7 x 11 cells, used for element values.
     */
    private Image digitSheet;
    /**
     * Set when the attacker's animation reaches its last frame, and effects start only after that.
     * It also ends the red critical flash in render.
     */
    private boolean attackDone = false;
    /**
     * Set when the effect sprite finishes, or at once when there is none. animateMove is no longer
     * called after it.
     */
    private boolean effectPlayed = false;
    /**
     * Set when the floating numbers end. render then starts the next action, provided enemyFading
     * is clear.
     */
    private boolean numbersDone = false;
    /**
     * Who acts on whom: 1 party on enemies, 2 enemy on party, 3 party on party, 4 enemy on
     * enemies. castSkill and drawDamageNumbers pick attacker, target and numbers from it.
     */
    private byte attackMode; // 记录攻击类型
    /**
     * True while a defend action plays. animateMove then keeps targets from blinking.
     */
    private boolean defending;
    private Image backImage; // 战斗背景
    private Image arrowImage;
    private Image fingerImage;
    /**
     * Loaded once and reused, since loadBattle skips it when it is already set. It draws the party
     * status numbers.
     */
    private Image smallDigits;
    /**
     * Set in drawDamageNumbers when an enemy is marked dead. The wait in render holds the next
     * action until a dead, still visible enemy's checkEffect returns true and clears it.
     */
    private boolean enemyFading = false;
    /**
     * Rolled in startAction for party normal attacks. It doubles attack in drawActionEffect and
     * turns the screen red until attackDone.
     */
    private boolean doubleDamage = false; // 暴击
    private Sprite2[] targetSprites = null; // 多目标时每个目标的特效动画
    /** 被普通怪物排除的技能 */
    private short[] excludedSkills = {30, 31, 32, 33};
    /**
     * Cleared by a successful catch and by defend, so no numbers are drawn. processTurn sets it
     * again for each action.
     */
    private boolean showNumbers;
    private boolean refusalShown = false; // 是否显示忠诚度过低拒绝攻击的提示
    private byte refusalSlot = 0; // 拒绝攻击的单位下标
    private byte refusalTimer = 0; // 拒绝攻击提示的剩余帧数
    /**
     * Static. Set to 1 when a loss opens the purchase screen with code 7.
     */
    public static int nextId = 0;
    private byte rounds = 0;
    private String teamData; // /bin/team.bin 的内容缓存
    /**
     * attack section of petdata.txt, read once and used for every enemy normal attack effect.
     */
    private String attackSection;
    private boolean awaitingActionEnd; // 是否在等待行动结束
    /**
     * Which side's action render is waiting on, WAIT_PLAYER or WAIT_ENEMY. Both are handled the
     * same way.
     */
    private byte waitMode;
    private static final byte WAIT_PLAYER = 1;
    private static final byte WAIT_ENEMY = 2;
    /**
     * Recomputed every battle frame from the background image width. The party status bars are
     * placed from it.
     */
    private int originX = 0;
    private boolean captureMessageShown = false; // 是否显示提示信息
    private String hintText; // 提示信息文本
    private short messageTimer; // 提示信息剩余显示帧数
    /**
     * Keeps the rewind to frame 0 to once per action. processTurn clears it.
     */
    private boolean frameRewound = false;
    /**
     * Row of headNumTable used for the floating numbers. It advances every second frame and
     * processTurn resets it.
     */
    private int frameIndex;

    /**
     * True when a battle has a source of enemies: a fixed petIdList or random
     * GameSaveData.encounterIds. loadBattle reads one of these for every enemy it creates.
     */
    public final boolean hasMonsters() {
        if (this.petIdList == null && GameSaveData.encounterIds == null) {
            return false;
        }
        return true;
    }

    public final void initBattle() {
        // Passes this battle to a new BattleLoader and keeps no reference to it.
        new BattleLoader(this);
    }

    public final boolean loadBattle() {
        // Builds all battle state and returns true, or false only when random enemies are wanted
        // and GameSaveData.levelRange is null, which leaves the load half done. damageNum is
        // dropped first because settleBattle appends to it.
        this.damageNum = null;
        System.gc();
        try {
            // The collection request and the pause come before any image loads, so memory from the
            // previous scene can be freed first.
            Thread.sleep(300L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        this.loadStep = 20;
        // smallDigits is loaded only once. releaseResources never clears it, so later battles
        // reuse it.
        if (this.smallDigits == null) {
            // The extra 400 ms pause runs only on devices flagged moreSleep.
            System.gc();
            if (GameConfig2.moreSleep) {
                try {
                    Thread.sleep(400L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            this.smallDigits = Images.load("/tp/pet/minnumbers.gf");
        }
        this.loadStep = 30;
        // These images are loaded again for every battle, unlike smallDigits.
        this.digitSheet = Images.load("/tp/pet/maxnumbers.gf");
        this.elementIcons = Images.load("/tp/pet/fire.gf");
        this.backImage = Images.load("/tp/1.gf");
        this.loadStep = 35;
        this.fingerImage = Images.load("/tp/finger.gf");
        this.arrowImage = Images.load("/tp/arrow.gf");
        String posText;
        // battlepos.bin holds a team section and an enemy section, each with a pos list of x and y
        // values.
        String teamPart = TextUtil.extractSection(posText = TextUtil.readText("/bin/battlepos.bin"), "team:", "teamEnd");
        String enemyPart = TextUtil.extractSection(posText, "enemy:", "enemyEnd");
        this.slotX = new short[3];
        this.slotY = new short[3];
        String teamPos = TextUtil.extractSection(teamPart, "pos:", "posEnd");
        // slotX and slotY need an entry for every party slot, because the party loop below reads
        // slotX[idx] and slotY[idx].
        this.slotX = TextUtil.getShorts(teamPos, "x");
        this.slotY = TextUtil.getShorts(teamPos, "y");
        // A fixed list sets the count by its length. Otherwise enemyCountRange gives the lower
        // bound and the number of values, so range {1, 3} gives a count from 1 to 3. With neither,
        // the count stays 0.
        if (this.petIdList == null) {
            if (GameSaveData.enemyCountRange != null) {
                this.enemyCount = (byte) RandomUtil.random(GameSaveData.enemyCountRange[0], GameSaveData.enemyCountRange[1] - GameSaveData.enemyCountRange[0] + 1);
            }
        } else {
            this.enemyCount = (byte) this.petIdList.length;
        }
        String enemyPos;
        // xs and ys are the candidate enemy positions. A layout row only names indexes into them.
        int[] xs = TextUtil.getInts(enemyPos = TextUtil.extractSection(enemyPart, "pos:", "posEnd"), "x");
        int[] ys = TextUtil.getInts(enemyPos, "y");
        // Only counts 1 to 3 have layouts. Each row lists, for each enemy, an index into the enemy
        // x/y lists. Auto mode always takes the last row; otherwise the row is random. A row needs
        // at least enemyCount cells, because unitX and unitY are read per enemy below. Both start
        // empty, so a later load does not append to an earlier battle's positions.
        this.unitX = null;
        this.unitY = null;
        if (this.enemyCount == 1) {
            String[] amountRows = TextUtil.split(TextUtil.extractSection(enemyPart, "amount1:", "amount1End"), "\r\n");
            int pick;
            if (this.autoMode) {
                pick = amountRows.length - 1;
            } else {
                pick = RandomUtil.random(0, amountRows.length);
            }
            // Cells are comma-separated indexes. A row "2,0" puts enemy 0 at candidate 2 and enemy
            // 1 at candidate 0.
            String[] amountCells = TextUtil.split(amountRows[pick], ",");
            for (int idx2 = 0; idx2 < amountCells.length; idx2++) {
                this.unitX = TextUtil.append(this.unitX, xs[TextUtil.toInt(amountCells[idx2])]);
                this.unitY = TextUtil.append(this.unitY, ys[TextUtil.toInt(amountCells[idx2])]);
            }
        } else if (this.enemyCount == 2) {
            String[] amountRows = TextUtil.split(TextUtil.extractSection(enemyPart, "amount2:", "amount2End"), "\r\n");
            int pick;
            if (this.autoMode) {
                pick = amountRows.length - 1;
            } else {
                pick = RandomUtil.random(0, amountRows.length);
            }
            String[] amountCells = TextUtil.split(amountRows[pick], ",");
            for (int idx2 = 0; idx2 < amountCells.length; idx2++) {
                this.unitX = TextUtil.append(this.unitX, xs[TextUtil.toInt(amountCells[idx2])]);
                this.unitY = TextUtil.append(this.unitY, ys[TextUtil.toInt(amountCells[idx2])]);
            }
        } else if (this.enemyCount == 3) {
            String[] amountRows = TextUtil.split(TextUtil.extractSection(enemyPart, "amount3:", "amount3End"), "\r\n");
            int pick;
            if (this.autoMode) {
                pick = amountRows.length - 1;
            } else {
                pick = RandomUtil.random(0, amountRows.length);
            }
            String[] amountCells = TextUtil.split(amountRows[pick], ",");
            for (int idx2 = 0; idx2 < amountCells.length; idx2++) {
                this.unitX = TextUtil.append(this.unitX, xs[TextUtil.toInt(amountCells[idx2])]);
                this.unitY = TextUtil.append(this.unitY, ys[TextUtil.toInt(amountCells[idx2])]);
            }
        }
        // Every per-enemy array is sized here by enemyCount. With a count of 0 they are empty, and
        // the enemy loop does nothing.
        this.enemyUnits = new Unit[this.enemyCount];
        this.unitNames = new String[this.enemyCount];
        this.itemDrops = new short[this.enemyCount][];
        this.itemDropRates = new short[this.enemyCount][];
        this.equipDrops = new short[this.enemyCount][];
        this.equipDropRates = new short[this.enemyCount][];
        this.petIds = new short[this.enemyCount];
        this.loadStep = 50;
        for (int idx = 0; idx < this.enemyCount; idx++) {
            short unitId;
            if (this.petIdList == null) {
                // Each random enemy is drawn from encounterIds on its own, so the same monster can
                // appear more than once.
                int rnd = RandomUtil.between(0, GameSaveData.encounterIds.length - 1);
                unitId = GameSaveData.encounterIds[rnd];
            } else {
                unitId = this.petIdList[idx];
            }
            // petdata.bin is read and parsed again for each enemy, so petData ends up holding the
            // table from the last pass.
            String petDataText = TextUtil.readText("/bin/petdata.bin");
            this.petData = null;
            this.petData = TextUtil.parseTable(petDataText, "petdata", "end", null, "\t");
            // Model files are named by monster id. A path that ends in neither .png nor .gf gets a
            // Sprite2 plus three status sprites; other paths load a plain image.
            String modelPath = new StringBuffer().append("/ft/monster/").append(unitId).append(".av").toString();
            short id = unitId;
            if (!modelPath.toLowerCase().endsWith(".png") && !modelPath.toLowerCase().endsWith(".gf")) {
                this.enemyUnits[idx] = new Unit();
                this.enemyUnits[idx].animType = 1;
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
            // Stats indexes as this loop fills them: 0 level, 1 shown HP, 2 attack, 3 defense, 4
            // speed, 5 experience given, 6 max HP, 7 star value, 8 caught flag, 9 to 12 growth
            // spreads, 13 MP, 14 max MP.
            this.enemyUnits[idx].stats = new int[Unit.statCount];
            if (this.petIdList == null) {
                int roll = RandomUtil.random(1, 1000);
                if (GameSaveData.levelRange == null) {
                    // A random battle needs levelRange. Without it loading stops here and returns
                    // false.
                    return false;
                }
                int[] bounds = TextUtil.parseInts(GameSaveData.levelRange, ",");
                // Chance (per mille) that a random enemy spawns at level 1
                int rate = 200 / (TextUtil.toInt(this.petData[id - 1][1]) * TextUtil.toInt(this.petData[id - 1][1]));
                // Example: star value 2 gives 200 / 4 = 50, doubled to 100 in lucky mode. A star
                // value of 15 or more gives 0, so no roll can reach it.
                if (SmsPurchaseScreen.luckyMode) {
                    rate <<= 1;
                }
                // With rate 50, any roll up to 50 makes the enemy level 1. Otherwise the level
                // comes from levelRange.
                if (roll <= rate) {
                    this.enemyUnits[idx].stats[0] = 1;
                } else {
                    int span;
                    // The count covers both bounds, as "1,3" gives levels 1 to 3. This keeps it
                    // positive when the upper level bound is below the lower one.
                    if ((span = bounds[1] - bounds[0] + 1) <= 0) {
                        span = 1;
                    }
                    this.enemyUnits[idx].stats[0] = RandomUtil.random(bounds[0], span);
                }
            } else if (this.petLevels != null) {
                this.enemyUnits[idx].stats[0] = this.petLevels[idx];
            } else {
                this.enemyUnits[idx].stats[0] = 1;
            }
            int[] hpRange;
            // Base HP is picked from the "min|max" range in column 3. Growth from column 4 is
            // counted in thousandths per level and divided first, so spread 2500 at level 5 adds
            // 2500 / 1000 * 4 = 8, and spreads under 1000 add nothing.
            int hpBase = RandomUtil.random((hpRange = TextUtil.parseInts(this.petData[id - 1][3], "|"))[0], hpRange[1] - hpRange[0] + 1);
            int[] hpSpreadRange;
            int hpSpread = RandomUtil.between((hpSpreadRange = TextUtil.parseInts(this.petData[id - 1][4], "|"))[0], hpSpreadRange[1]);
            // The spread is kept in stats[9], and the other spreads in stats[10] to stats[12], so
            // a caught enemy passes them on to addPetWithStats.
            this.enemyUnits[idx].stats[9] = hpSpread;
            this.enemyUnits[idx].stats[1] = hpBase + hpSpread / 1000 * (this.enemyUnits[idx].stats[0] - 1);
            int[] atkRange;
            // Attack, defense and speed follow the HP pattern, with columns 5 and 6, 7 and 8, and
            // 9 and 10.
            int atkBase = RandomUtil.random((atkRange = TextUtil.parseInts(this.petData[id - 1][5], "|"))[0], atkRange[1] - atkRange[0] + 1);
            int[] atkSpreadRange;
            int atkSpread = RandomUtil.between((atkSpreadRange = TextUtil.parseInts(this.petData[id - 1][6], "|"))[0], atkSpreadRange[1]);
            this.enemyUnits[idx].stats[10] = atkSpread;
            this.enemyUnits[idx].stats[2] = atkBase + atkSpread / 1000 * (this.enemyUnits[idx].stats[0] - 1);
            int[] defRange;
            int defBase = RandomUtil.random((defRange = TextUtil.parseInts(this.petData[id - 1][7], "|"))[0], defRange[1] - defRange[0] + 1);
            int[] defSpreadRange;
            int defSpread = RandomUtil.between((defSpreadRange = TextUtil.parseInts(this.petData[id - 1][8], "|"))[0], defSpreadRange[1]);
            this.enemyUnits[idx].stats[11] = defSpread;
            this.enemyUnits[idx].stats[3] = defBase + defSpread / 1000 * (this.enemyUnits[idx].stats[0] - 1);
            int[] speedRange;
            int speedBase = RandomUtil.random((speedRange = TextUtil.parseInts(this.petData[id - 1][9], "|"))[0], speedRange[1] - speedRange[0] + 1);
            int[] speedSpreadRange;
            int speedSpread = RandomUtil.between((speedSpreadRange = TextUtil.parseInts(this.petData[id - 1][10], "|"))[0], speedSpreadRange[1]);
            this.enemyUnits[idx].stats[12] = speedSpread;
            this.enemyUnits[idx].stats[4] = speedBase + speedSpread / 1000 * (this.enemyUnits[idx].stats[0] - 1);
            // Experience given is 3 * star^2 * (level - 1) + 1. Star 2 at level 5 gives 3 * 4 * 4
            // + 1 = 49, and any level-1 enemy gives 1.
            this.enemyUnits[idx].stats[5] = 3 * TextUtil.toInt(this.petData[id - 1][1]) * TextUtil.toInt(this.petData[id - 1][1]) * (this.enemyUnits[idx].stats[0] - 1) + 1;
            // A column holding -1 means no drops. The entry becomes null and settleBattle skips
            // it.
            if (this.petData[id - 1][15].equals("-1")) {
                this.itemDrops[idx] = null;
            } else {
                this.itemDrops[idx] = TextUtil.parseShorts(this.petData[id - 1][15], ",");
            }
            if (this.petData[id - 1][16].equals("-1")) {
                this.itemDropRates[idx] = null;
            } else {
                this.itemDropRates[idx] = TextUtil.parseShorts(this.petData[id - 1][16], ",");
            }
            if (this.petData[id - 1][17].equals("-1")) {
                this.equipDrops[idx] = null;
            } else {
                this.equipDrops[idx] = TextUtil.parseShorts(this.petData[id - 1][17], ",");
            }
            if (this.petData[id - 1][18].equals("-1")) {
                this.equipDropRates[idx] = null;
            } else {
                this.equipDropRates[idx] = TextUtil.parseShorts(this.petData[id - 1][18], ",");
            }
            // Columns 11 and 12 give current and max MP. drawHealthBars divides by the max.
            this.enemyUnits[idx].stats[13] = TextUtil.toInt(this.petData[id - 1][11]);
            this.enemyUnits[idx].stats[14] = TextUtil.toInt(this.petData[id - 1][12]);
            // Max HP starts equal to the rolled HP. hp and mp are the pending values that actions
            // change, while stats[1] and stats[13] are what is shown until numbers commit.
            this.enemyUnits[idx].stats[6] = this.enemyUnits[idx].stats[1];
            this.enemyUnits[idx].hp = this.enemyUnits[idx].stats[1];
            this.enemyUnits[idx].mp = this.enemyUnits[idx].stats[13];
            this.enemyUnits[idx].stats[7] = TextUtil.toInt(this.petData[id - 1][1]);
            // 0 means not caught, and settleBattle gives experience and drops only for 0.
            this.enemyUnits[idx].stats[8] = 0;
            if (this.petData[id - 1][14].equals("-1")) {
                this.enemyUnits[idx].skillSlots = null;
            } else {
                this.enemyUnits[idx].skillSlots = TextUtil.parseShorts(this.petData[id - 1][14], ",");
            }
            this.unitNames[idx] = this.petData[id - 1][0];
            // Gives the new unit empty status arrays. processTurn and drawUnitSprite read them
            // without null checks.
            resetEffects(this.enemyUnits[idx]);
            // Column 2 holds four one-character element values, so "30a0" becomes actionIds 3, 0,
            // 10, 0.
            if (this.petData[id - 1][2] != null) {
                // Four element digits; "a" stands for 10
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    String skillChar;
                    if ((skillChar = this.petData[id - 1][2].substring(idx2, idx2 + 1)).equals("a")) {
                        this.enemyUnits[idx].actionIds = TextUtil.append(this.enemyUnits[idx].actionIds, 10);
                    } else {
                        this.enemyUnits[idx].actionIds = TextUtil.append(this.enemyUnits[idx].actionIds, TextUtil.toInt(skillChar));
                    }
                }
            }
            // baseElements has a fixed size of 4, so actionIds must hold at most four entries.
            this.enemyUnits[idx].baseElements = new byte[4];
            // baseElements keeps the starting elements, so attributeBonus later adds only the
            // change since the battle began.
            for (int idx2 = 0; idx2 < this.enemyUnits[idx].actionIds.length; idx2++) {
                this.enemyUnits[idx].baseElements[idx2] = this.enemyUnits[idx].actionIds[idx2];
            }
            // Enemy attack adds calcBonus with side 1, which scales by stats[2].
            this.enemyUnits[idx].attack = this.enemyUnits[idx].stats[2] + calcBonus(this.enemyUnits[idx], 1);
            this.enemyUnits[idx].defense = this.enemyUnits[idx].stats[3];
            this.enemyUnits[idx].battleSpeed = this.enemyUnits[idx].stats[4];
            // The enemy stands at the spot chosen from the layout row.
            this.enemyUnits[idx].posX = this.unitX[idx];
            this.enemyUnits[idx].posY = this.unitY[idx];
            this.enemyUnits[idx].visible = true;
            this.petIds[idx] = unitId;
        }
        this.loadStep = 70;
        // The skill and headNum data are parsed once per Battle object. GameSaveData.skillTable
        // and the MonsterData tables are shared across battles and loaded only when missing.
        if (this.headNumTable == null) {
            String skillText = TextUtil.readText("/bin/skill.bin");
            if (GameSaveData.skillTable == null) {
                GameSaveData.skillTable = TextUtil.parseTable(skillText, "skill:", "skillend", null, "\t");
            }
            if (MonsterData.ids == null) {
                MonsterData.loadTables();
            }
            this.headNumTable = TextUtil.parseByteTable(skillText, "headNum:", "headNumEnd", "=");
        }

        // The team table is parsed once and kept in GameSaveData for later battles.
        if (GameSaveData.teamTable == null) {
            GameSaveData.teamTable = TextUtil.parseTable(TextUtil.readText("/bin/team.bin"), "role", "roleend", null, "\t");
        }
        // Prepares each party member. Only slot 0 gets a portrait and a role model; every slot
        // gets fresh status sprites, a home position and a rebuilt skill list.
        for (int idx = 0; idx < this.playerUnits.length; idx++) {
            if (idx == 0) {
                byte roleIndex = 0;
                // Looks for the team.bin row whose column 1 equals the unit's id.
                for (int idx2 = 0; idx2 < GameSaveData.teamTable.length; idx2++) {
                    if (TextUtil.toInt(GameSaveData.teamTable[idx2][1]) == this.playerUnits[idx].id) {
                        // roleIndex is 1-based and 0 means no match. Player slot 0's roleId must
                        // appear in teamTable column 1, or the lookup below reads index -1.
                        roleIndex = (byte) (idx2 + 1);
                        break;
                    }
                }
                if (this.playerUnits[idx].portrait == null) {
                    this.playerUnits[idx].portrait = Images.load(this.playerUnits[idx].portraitPath);
                }
                this.playerUnits[idx].modelPath = GameSaveData.teamTable[roleIndex - 1][2];
                // A .av model becomes an animated Sprite2 (animType 1); anything else is a plain
                // image (animType 0).
                if (this.playerUnits[idx].modelPath.toLowerCase().endsWith(".av")) {
                    this.playerUnits[idx].animType = 1;
                    this.playerUnits[idx].sprite = new Sprite2();
                    this.playerUnits[idx].sprite.load(this.playerUnits[idx].modelPath);
                } else {
                    this.playerUnits[idx].animType = 0;
                    this.playerUnits[idx].image = Images.load(this.playerUnits[idx].modelPath);
                }
            } else {
                // Companions in slots above 0 always load a monster model by roleId and draw it
                // mirrored. Slot 0 uses its role model instead.
                String monsterPath = new StringBuffer().append("/ft/monster/").append(this.playerUnits[idx].id).append(".av").toString();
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
            this.playerUnits[idx].homeX = this.slotX[idx];
            this.playerUnits[idx].homeY = this.slotY[idx];
            this.playerUnits[idx].visible = true;
            // ids and models collect the enabled skills and their MonsterData in step, so
            // skillSlots[i] and skillData[i] refer to the same skill.
            Vector ids = new Vector();
            this.playerUnits[idx].skillSlots = null;
            Vector models = new Vector();
            this.playerUnits[idx].skillData = null;
            this.playerUnits[idx].usableSkills = null;
            // Only skills whose enabled flag is 1 are kept. The excluded skills still go into
            // skillSlots and skillData, but never into usableSkills.
            for (int idx2 = 0; this.playerUnits[idx].skillIds != null && idx2 < this.playerUnits[idx].skillIds.length; idx2++) {
                // The enabled flag is looked up by the skill's row from indexOfSkill, not by its
                // id.
                if (MonsterData.enabled[GameSaveData.indexOfSkill(this.playerUnits[idx].skillIds[idx2])] == 1) {
                    if (!TextUtil.contains(this.excludedSkills, this.playerUnits[idx].skillIds[idx2])) {
                        this.playerUnits[idx].usableSkills = TextUtil.append(this.playerUnits[idx].usableSkills, this.playerUnits[idx].skillIds[idx2]);
                    }
                    ids.addElement(new Short(this.playerUnits[idx].skillIds[idx2]));
                    models.addElement(this.playerUnits[idx].skills[idx2]);
                }
            }
            // skillSlots and skillData stay parallel. When no skill qualifies, both stay null.
            if (ids.size() > 0) {
                this.playerUnits[idx].skillSlots = new short[ids.size()];
                this.playerUnits[idx].skillData = new MonsterData[models.size()];
                Short[] shorts = new Short[ids.size()];
                ids.copyInto(shorts);
                for (int i = 0; i < this.playerUnits[idx].skillSlots.length; i++) {
                    this.playerUnits[idx].skillSlots[i] = shorts[i].shortValue();
                    this.playerUnits[idx].skillData[i] = (MonsterData) models.elementAt(i);
                }
            }
            resetEffects(this.playerUnits[idx]);
            // Same baseline as for enemies. actionIds may hold at most four entries.
            this.playerUnits[idx].baseElements = new byte[4];
            for (int idx2 = 0; idx2 < this.playerUnits[idx].actionIds.length; idx2++) {
                this.playerUnits[idx].baseElements[idx2] = this.playerUnits[idx].actionIds[idx2];
            }
            // Battle attack, defense and speed come from stats 22, 23 and 24. With
            // rewardMultiplier 2, attack 40 becomes 80 before calcBonus is added.
            this.playerUnits[idx].attack = this.playerUnits[idx].stats[22];
            this.playerUnits[idx].defense = this.playerUnits[idx].stats[23];
            this.playerUnits[idx].battleSpeed = this.playerUnits[idx].stats[24];
            if (SmsPurchaseScreen.rewardMultiplier > 0) {
                this.playerUnits[idx].attack = this.playerUnits[idx].attack * SmsPurchaseScreen.rewardMultiplier;
                this.playerUnits[idx].defense = this.playerUnits[idx].defense * SmsPurchaseScreen.rewardMultiplier;
                this.playerUnits[idx].battleSpeed = this.playerUnits[idx].battleSpeed * SmsPurchaseScreen.rewardMultiplier;
            }
            this.playerUnits[idx].attack += calcBonus(this.playerUnits[idx], 0);
            // Party units keep HP in stats[3] and MP in stats[5], where enemies use stats[1] and
            // stats[13]. The pending hp and mp start from these.
            this.playerUnits[idx].hp = this.playerUnits[idx].stats[3];
            this.playerUnits[idx].mp = this.playerUnits[idx].stats[5];
        }
        // Turn order: players keep their slot index, enemies are offset by 10; sorted by speed
        this.actionQueue = new short[this.enemyCount + this.playerUnits.length][2];
        for (int idx = 0; this.playerUnits != null && idx < this.playerUnits.length; idx++) {
            this.actionQueue[idx][0] = (short) idx;
            // The queue takes raw stats[24], not battleSpeed, so SmsPurchaseScreen.rewardMultiplier and
            // calcBonus do not affect turn order.
            this.actionQueue[idx][1] = (short) this.playerUnits[idx].stats[24];
        }
        int length = this.playerUnits.length;
        for (int idx = 0; idx < this.enemyCount; idx++) {
            // Enemy rows are coded 10 + index, so processTurn can tell them from party slots.
            this.actionQueue[length + idx][0] = (short) (idx + 10);
            this.actionQueue[length + idx][1] = (short) this.enemyUnits[idx].stats[4];
        }
        TextUtil.sortRows(this.actionQueue, 1, 0);
        // indexes is filled 0, 1, 2 and so on, so currentIndex and activeSlot start out equal.
        this.indexes = new byte[this.playerUnits.length];
        int idx = 0;
        for (int idx2 = 0; idx2 < this.playerUnits.length; idx2++) {
            this.indexes[idx] = (byte) idx2;
            idx++;
        }
        // The first party member with stats[3] above 0 chooses first. If nobody has any, slot 0 is
        // kept.
        this.currentIndex = 0;
        this.activeSlot = this.indexes[this.currentIndex];
        if (this.playerUnits[this.activeSlot].stats[3] <= 0) {
            for (int idx2 = 0; idx2 < this.indexes.length; idx2++) {
                if (this.playerUnits[this.indexes[idx2]].stats[3] > 0) {
                    this.currentIndex = (byte) idx2;
                    this.activeSlot = this.indexes[this.currentIndex];
                    break;
                }
            }
        }
        this.loadStep = 90;
        // The item list is built now, so the item menu is ready on the first round.
        updateItemList();
        this.ready = false;
        this.paused = false;
        // Example: a 10 px font gives 3 * 10 + 5 = 35, which is raised to 64.
        this.barHeight = (short) (TextUtil.font.getHeight() * 3 + 5);
        if (this.barHeight < 64) {
            this.barHeight = 64;
        }
        this.loadStep = 95;
        this.loadStep = 100;
        // The image cache is kept on the N7610 and N73 models only, and releaseResources does the
        // same.
        if (!GameConfig2.model.equals("N7610") && !GameConfig2.model.equals("N73")) {
            Images.clearCache();
        }
        return true;
    }

    /**
     * Builds battleItems from the owned items whose battle flag is 1. It is null when none
     * qualify, and the selection always resets to the first entry.
     */
    private void updateItemList() {
        if (GameConfig2.debug) {
            System.out.println("更新道具列表");
        }
        // GameSaveData.loadItems runs first, so the list reflects the current inventory.
        GameSaveData.loadItems();
        Vector vector = new Vector();
        for (int idx = 0; GameSaveData.items != null && idx < GameSaveData.items.length; idx++) {
            // The battle flag is looked up by the item's row from indexOfItem, not by its id.
            int sIndex = GameSaveData.indexOfItem(GameSaveData.items[idx][0]);
            if (GameSaveData.battleItemFlags[sIndex] == 1) {
                vector.addElement(GameSaveData.items[idx]);
            }
        }
        if (vector.size() > 0) {
            this.battleItems = new short[vector.size()][];
            // Vector.copyInto copies references, so these rows are the same arrays as in
            // GameSaveData.items.
            vector.copyInto(this.battleItems);
        } else {
            this.battleItems = null;
        }
        // itemCursor always ends at 0. With no usable items, battleItems is null and drawBattle
        // shows the empty-list text instead.
        if (this.battleItems != null) {
        	this.itemCursor = 0;
            if (this.itemCursor > this.battleItems.length - 1) {
            	this.itemCursor = (byte) (this.battleItems.length - 1);
                return;
            }
        } else {
        	this.itemCursor = 0;
        }
    }

    /**
     * Clears active first, so drawing stops at once. Enemy units are dropped entirely, while party
     * units stay but lose their sprites, model path, frame, effect and offsets, which the next
     * loadBattle rebuilds.
     */
    public final void releaseResources() {
        this.active = false;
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
        if (!GameConfig2.model.equals("N7610") && !GameConfig2.model.equals("N73")) {
            Images.clearCache();
        }
        System.gc();
    }

    /**
     * 渲染方法
     *
     * @param graphics Graphics 对象
     */
    public final void render(Graphics graphics) {
        // The whole body sits in a try, so an exception is printed and GraphicsHelper.paint still
        // runs at the end.
        try {
            if (this.state == 0) { // 加载中
                GraphicsHelper.setMode(0);
                graphics.setColor(0);
                // The clip is widened to the full canvas to clear it, then narrowed to the game
                // screen size for everything else.
                graphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                graphics.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
                graphics.setClip(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);
                graphics.setColor(16777113);
                // The current tip is wrapped to the screen width minus 50 and drawn one line per
                // lineHeight, starting a fifth of the way down.
                if (GameSaveData.tips != null) {
                    // 显示提示文字
                    final String[] centeredText = TextUtil.wrapText(
                        GameSaveData.tips[GameSaveData.tipIndex],
                        GameConfig2.screenSize[0] - 50
                    );
                    for (int i = 0; i < centeredText.length; i++) {
                        graphics.drawString(
                            centeredText[i],
                            GameConfig2.screenSize[0] / 2,
                            GameConfig2.screenSize[1] / 5 + i * TextUtil.lineHeight,
                            17
                        );
                    }
                }
                graphics.setColor(16711680);
                // 加载进度条
                graphics.fillRect(
                    20, GameConfig2.screenSize[1] - 10,
                    GameConfig2.screenSize[0] - 40, 1
                );
                graphics.setColor(16249886);
                // The filled width is the bar width times phase / 100. On a 176 px screen with
                // phase 50 it is 136 * 50 / 100 = 68 px.
                graphics.fillRect(
                    20, GameConfig2.screenSize[1] - 10,
                    (GameConfig2.screenSize[0] - 40) * phase / 100, 1
                );
                // The bar advances 3 points per loading frame and is clamped to loadStep, so it
                // never passes the real progress. For example, with phase 99 and target 100, phase
                // goes to 102 and is cut back to 100.
                if (phase < loadStep){
                    phase += 3;
                    if (phase > loadStep){
                        phase = loadStep;
                    }
                }
                if (loaded && phase >= 100) {
                    // The next tip is chosen now, so the following loading screen shows a
                    // different one.
                    if (GameSaveData.tips != null)
                        // 下次加载时随机选择提示文字
                        GameSaveData.tipIndex = (byte) RandomUtil.random(0, GameSaveData.tips.length);
                    // 状态清空
                    loadStep = 0;
                    // Both counters return to 0, so the next load starts its bar from the left.
                    phase = 0;
                    this.state = 1; // 可以刷新战斗界面
                    this.battlePhase = 1;
                    active = true;
                }
                // Each loading frame sleeps 30 ms, which paces the 3-point steps of the bar.
                try {
                    // 延时
                    Thread.sleep(30);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } else if (GameCanvas.instance.frameCount % GameCanvas.instance.scene.frameIncrement == 0) {
                // This return skips the GraphicsHelper.paint call at the end of render.
                if (!active) return; // 非战斗中不启动渲染

                // 填充背景色
                graphics.setColor(BG_COLOR);
                graphics.fillRect(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);

                // 背景图可能尚未加载
                if (backImage != null) {
                    // The tile's width is used for both axes; rows step down by a third of it
                    // minus 5.
                    final short backgroundTileSize = (short) (backImage.getWidth());
                    final short backgroundTileHeight = (short) (backImage.getWidth()); // 背景Y轴

                    // originX leaves three equal gaps around two image widths. On a 240 px screen
                    // with a 64 px image it is (240 - 128) / 3 = 37.
                    originX = (GameConfig2.screenSize[0] - 2 * backImage.getWidth()) / 3;

                    // Two copies are drawn at the first and second party slots, both at the first
                    // slot's y and 20 px up.
                    graphics.drawImage(backImage, slotX[0], slotY[0] - 20, 17);
                    graphics.drawImage(backImage, slotX[1], slotY[0] - 20, 17);
                    // 计算平铺区域的行列数
                    final int ROWS_COLS;
                    int START_X;
                    int START_Y;
                    // Grid size and origin depend on screen width: below 176 a 3 x 3 grid, 240 and
                    // above 8 x 8, otherwise 5 x 5. The P318 model moves the origin.
                    if (GameConfig2.screenSize[0] < 176) { // 小分辨率
                        ROWS_COLS = 3;
                        START_X = 35; // 背景绘制位置
                        START_Y = 16;
                    } else if (GameConfig2.screenSize[0] >= 240) {
                        ROWS_COLS = 8;
                        START_X = 95;
                        START_Y = 30;
                        if (GameConfig2.model.equals("P318")){
                            START_X = 135;
                            START_Y = 15;
                        }
                    } else {
                        ROWS_COLS = 5;
                        START_X = 55;
                        START_Y = 16;
                    }
                    //双向for循环填充背景
                    for (int x = 0; x < ROWS_COLS; x++) {
                        for (int y = 0; y < ROWS_COLS; y++) {
                            // Diamond layout: each x step moves half a tile left and each y step
                            // half a tile right, and both move down. With a 32 px tile, x 1 and y
                            // 1 land at the same x as x 0, y 0 and 10 px lower.
                            graphics.drawImage(backImage,
                                START_X - x * (backgroundTileSize / 2) + (y * backgroundTileSize / 2 + 1),
                                START_Y + 8 + x * (backgroundTileHeight / 3 - 5) + y * (backgroundTileHeight / 3 - 5),
                                20
                            );
                        }
                    }
                }
                // While a critical hit is pending, the whole screen is filled red until the
                // attacker's animation ends.
                if (!attackDone) {
                    if (doubleDamage) {
                        graphics.setColor(16711680);
                        graphics.fillRect(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);
                    }
                }
                // The wait check runs every second frame, or every frame on the K700C.
                int interval = 2;
                if (GameConfig2.model.equals("K700C")) {
                    interval = 1;
                }
                // While awaitingActionEnd is set, the next action starts only once numbersDone is
                // set and enemyFading is clear. Until then only battleTime grows. Effects are
                // released before processTurn so that the next action loads into empty slots.
                if (GameCanvas.instance.frameCount % interval == 0 && awaitingActionEnd) {
                    // Both wait modes behave the same way: the next queued action starts once the
                    // numbers are done and no enemy is fading.
                    if (waitMode == WAIT_PLAYER) {
                        if (numbersDone && !enemyFading) {
                            awaitingActionEnd = false;
                            releaseEffects();
                            battleTime = 0;
                            queueIndex++;
                            processTurn();
                        } else {
                            battleTime++;
                        }
                    } else if (waitMode == WAIT_ENEMY) {
                        if (numbersDone && !enemyFading) {
                            awaitingActionEnd = false;
                            releaseEffects();
                            battleTime = 0;
                            queueIndex++;
                            processTurn();
                        } else {
                            battleTime++;
                        }
                    }
                }
                // blinkPhase flips between 0 and 3 every third frame.
                if (GameCanvas.instance.frameCount % 3 == 0) {
                    if (blinkPhase == 0) {
                        blinkPhase = 3;
                    } else {
                        blinkPhase = 0;
                    }
                }

                // Enemies are drawn first, so party members and overlays sit above them.
                Unit[] enemies = enemyUnits; // 绘制敌方
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].draw(graphics);
                    // An enemy with no HP left but still flagged alive runs checkEffect, and a
                    // true result clears enemyFading.
                    if (enemies[i].stats[1] > 0) { // 仍有生命值
                        drawUnitSprite(graphics, enemies[i], 1);
                    } else if (enemies[i].visible) {
                        if (enemies[i].checkEffect(enemies[i])) enemyFading = false;
                    }
                }

                // Empty player slots are skipped. A sprite is drawn only for units whose
                // stats[3] is above zero.
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i] != null) {
                        playerUnits[i].draw(graphics);
                    }
                    if (playerUnits[i] != null && playerUnits[i].stats[3] > 0)
                        drawUnitSprite(graphics, playerUnits[i], 0);
                }
                if (refusalShown) { // 显示忠诚度过低拒绝攻击的提示
                    // refusalTimer counts down once per rendered frame. When it reaches zero, the
                    // refusal state is cleared and the queue moves to the next action.
                    if (refusalTimer > 0) {
                        // The notice is wrapped to the screen width minus 16 and drawn line by
                        // line from y 40.
                        final String[] messageLines = TextUtil.wrapText(
                            "忠诚度低，" + playerUnits[refusalSlot].name + "拒绝攻击",
                            GameConfig2.screenSize[0] - 16);

                        for (int i = 0; i < messageLines.length; i++) {
                            TextUtil.drawOutlined(graphics, messageLines[i],
                                GameConfig2.screenSize[0] >> 1, 40 + i * TextUtil.lineHeight,
                                16711680, 16777215,
                                33);
                        }
                        if (playerUnits[refusalSlot].healthIcon != null) {
                            // The icon is placed at the unit's x, raised by height from
                            // y.
                            playerUnits[refusalSlot].healthIcon.x = playerUnits[refusalSlot].x;
                            playerUnits[refusalSlot].healthIcon.y = (short) (playerUnits[refusalSlot].y - playerUnits[refusalSlot].height);
                            playerUnits[refusalSlot].healthIcon.paint(graphics);
                            if (GameCanvas.instance.frameCount % 3 == 0)
                                playerUnits[refusalSlot].healthIcon.setPlaying(true);
                        }
                        refusalTimer--;
                    } else { // 提示结束，进入下一个行动
                        refusalShown = false;
                        refusalSlot = 0;
                        refusalTimer = 0;
                        queueIndex++;
                        battleTime = 0;
                        processTurn();
                    }
                }
                // Phase 1 is the choice menu, 2 a party action, 3 an enemy action, 4 the result
                // pages and 5 the loss lines. Phase 4 skips animateUnits, so runAttacks alone
                // poses the party there.
                switch (battlePhase) {
                    case 1: // 行动选择
                        animateUnits(graphics);
                        runAttacks(graphics);
                        drawBattle(graphics);
                        updateDamageDisplay(graphics);
                        break;
                    case 2: // 行动执行
                        animateUnits(graphics);
                        runAttacks(graphics);
                        drawActionEffect(graphics);
                        drawBattle(graphics);
                        break;
                    case 3:
                        animateUnits(graphics);
                        runAttacks(graphics);
                        drawBattleAction(graphics);
                        drawBattle(graphics);
                        break;
                    case 4:
                        runAttacks(graphics);
                        drawBattle(graphics);
                        break;
                    case 5:
                        animateUnits(graphics);
                        runAttacks(graphics);
                        drawBattle(graphics);
                        break;
                }
                // The capture hint stays for messageTimer drawn frames. A catch sets it to 10.
                if (active && captureMessageShown && hintText != null) {
                    graphics.setColor(16711680);
                    TextUtil.drawOutlined(
                        graphics,
                        hintText,
                        GameConfig2.screenSize[0] / 2, 30,
                        16711680, 16777215,
                        17
                    );
                    messageTimer--;
                    if (messageTimer <= 0) {
                        captureMessageShown = false;
                        hintText = null;
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // GraphicsHelper.paint finishes every frame except a battle frame drawn while inactive.
        GraphicsHelper.paint(graphics);
    }

    /**
     * 绘制单位血条
     */
    private static void drawHealthBars(Graphics graphics, Unit unit, int side) {
        // Draws an HP bar and an MP bar at the unit, each up to 18 px, and nothing for hidden
        // units. HP width is stats[1] * 18 / stats[6], so 50 of 100 gives 9 px; MP uses stats[13]
        // over stats[14], the enemy layout of stats.
        if (unit.visible) {
            final short hpWidth = (short) (unit.stats[1] * 18 / unit.stats[6]);
            final short mpWidth = (short) (unit.stats[13] * 18 / unit.stats[14]);
            graphics.setColor(16777215); // 单位HP MP 血条
            graphics.drawRect(unit.x - 10, unit.y - 1, 20, 4);
            graphics.drawRect(unit.x - 10, unit.y + 3, 20, 4);
            if (hpWidth > 0) {
                graphics.setColor(16711680);
                graphics.drawRect(unit.x - 10 + 1, unit.y, hpWidth, 2);
                graphics.fillRect(unit.x - 10 + 1, unit.y, hpWidth, 2);
            }
            if (mpWidth > 0) {
                graphics.setColor(2670832);
                graphics.drawRect(unit.x - 10 + 1, unit.y + 4, mpWidth, 2);
                graphics.fillRect(unit.x - 10 + 1, unit.y + 4, mpWidth, 2);
            }
        }
    }

    private static void drawTitleBar(Graphics graphics) {
        // Draws the title strip across the top, lineHeight + 4 px tall, where drawBattle writes
        // names and prompts at y 2.
        graphics.setColor(12673339); // 边框颜色
        graphics.fillRoundRect(0, 0, GameConfig2.screenSize[0] - 1, TextUtil.lineHeight + 4, 6, 6);
        graphics.drawRoundRect(0, 0, GameConfig2.screenSize[0] - 1, TextUtil.lineHeight + 4, 6, 6);
        graphics.setColor(14921528);
        graphics.fillRoundRect(1, 1, GameConfig2.screenSize[0] - 3, TextUtil.lineHeight + 2, 4, 4);
        graphics.setColor(15851706);
        graphics.drawRoundRect(1, 1, GameConfig2.screenSize[0] - 3, TextUtil.lineHeight + 2, 4, 4);
    }

    private static void drawDialogBox(Graphics graphics, int x, int y) {
        graphics.setColor(12673339); // 边框颜色
        // A box tall enough for four text lines plus 10 px, inset by x on both sides and drawn as
        // three nested rounded layers.
        graphics.fillRoundRect(x, y, GameConfig2.screenSize[0] - x * 2, 4 * TextUtil.lineHeight + 10, 6, 6);
        graphics.drawRoundRect(x, y, GameConfig2.screenSize[0] - x * 2, 4 * TextUtil.lineHeight + 10, 6, 6);
        graphics.setColor(16379603);
        graphics.fillRoundRect(x + 1, y + 1, GameConfig2.screenSize[0] - x * 2 - 2, 4 * TextUtil.lineHeight + 10 - 2, 6, 6);
        graphics.drawRoundRect(x + 1, y + 1, GameConfig2.screenSize[0] - x * 2 - 2, 4 * TextUtil.lineHeight + 10 - 2, 6, 6);
        graphics.setColor(14921528);
        graphics.fillRoundRect(x + 2, y + 2, GameConfig2.screenSize[0] - x * 2 - 4, 4 * TextUtil.lineHeight + 10 - 4, 4, 4);
        graphics.drawRoundRect(x + 2, y + 2, GameConfig2.screenSize[0] - x * 2 - 4, 4 * TextUtil.lineHeight + 10 - 4, 4, 4);
    }

    /**
     * 释放特效资源
     */
    private void releaseEffects() {
        // Drops the effect sprite and steps before the next action loads its own. actStep -1 makes
        // runAttacks skip the attacker animation unless the new data sets it again.
        effectSprite = null;
        actStep = -1;
        effectSteps = null;
        System.gc();
        // On devices flagged moreSleep a 200 ms pause follows the collection request.
        if (GameConfig2.moreSleep){
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 开始执行选择的行动
     */
    private void startAction() {
        // Loads the chosen party action's animation data, then hands over to the frame loop by
        // setting battlePhase 2 and awaitingActionEnd. A dead actor instead moves the queue on at
        // once.
        String data = null;
        int formatIndex = 0;
        releaseEffects();

        // 根据行动类型获取动画数据
        String animStr = null;
        // Normal attack, catch and defend take their data from sections of team.bin, cached in
        // teamData. A skill reads its row of skillTable, and an item uses
        // GameSaveData.itemDefaultAni.
        if (playerUnits[activeSlot].command == 0) { // 普通攻击
            if (teamData == null) {
                teamData = TextUtil.readText("/bin/team.bin");
            }
            data = TextUtil.extractSection(teamData, "attackDefault:", "attackDefaultEnd");
        } else if (playerUnits[activeSlot].command == 1) { // 特技
            // The chosen skill is mapped to its row in the skill table.
            final int skillId = playerUnits[activeSlot].skillSlots[playerUnits[activeSlot].skillIndex];
            // skillIndex picks the skill within skillSlots, and indexOfSkill turns its id into the
            // skillTable row.
            formatIndex = GameSaveData.indexOfSkill(skillId);
            if (GameSaveData.skillTable == null) {
                GameSaveData.skillTable = TextUtil.parseTable(
                    TextUtil.readText("/bin/skill.bin"),
                    "skill:", "skillend",
                    null, "\t"
                );
            }
            // Column 9 gives actStep. Column 10 gives the '|'-separated effect steps, parsed into
            // a byte grid.
            animStr = GameSaveData.skillTable[formatIndex][9];
            actStep = TextUtil.toByte(animStr);

            animStr = GameSaveData.skillTable[formatIndex][10];
            final String[] steps = TextUtil.split(animStr, "|");
            effectSteps = TextUtil.parseByteGrid(steps, null);
        } else if (playerUnits[activeSlot].command == 2) { // 物品
            data = GameSaveData.itemDefaultAni;
        } else if (playerUnits[activeSlot].command == 4) { // 捕捉
            if (teamData == null) {
                teamData = TextUtil.readText("/bin/team.bin");
            }
            data = TextUtil.extractSection(teamData, "catchDefault:", "catchDefaultEnd");
        } else if (playerUnits[activeSlot].command == 3) { // 防御
            if (teamData == null) {
                teamData = TextUtil.readText("/bin/team.bin");
            }
            data = TextUtil.extractSection(teamData, "defDefault:", "defDefaultEnd");
        }

        // 获取效果动画名称
        String path;
        // A skill's effect file is column 2, under /skill/. Other commands read the actEffect key,
        // and actStep and effectStep from the same data.
        if (playerUnits[activeSlot].command == 1) {
            path = "/skill/" + GameSaveData.skillTable[formatIndex][2];
        } else {
            path = TextUtil.getString(data, "actEffect");
            if (data != null) {
                actStep = TextUtil.getByte(data, "actStep");
                effectSteps = TextUtil.parseByteTable(data, "effectStep:", "effectStepEnd", "=");
            }
        }

        // Only .av paths get a single-target sprite. Otherwise effectSprite stays null, and
        // animateMove can end at once.
        if (path != null && path.toLowerCase().endsWith(".av")) {
            effectSprite = new Sprite2(); // 播放前初始化
            effectSprite.load(path);
        }

        // 多目标时为每个目标加载特效动画
        final Unit attacker = playerUnits[activeSlot];
        // Several targets get one sprite each, all loaded from the same path, so each target plays
        // its own copy.
        if (attacker != null && attacker.targets.length > 1) {
            targetSprites = new Sprite2[attacker.targets.length];
            for (int i = 0; i < targetSprites.length; i++) {
                targetSprites[i] = new Sprite2();
                targetSprites[i].load(path);
            }
        }

        System.gc();

        battlePhase = 2; // 设置状态，准备展示攻击动画的特效
        int randomValue;
        // A unit whose stats[3] is not above zero does not act. The queue advances
        // immediately.
        if (playerUnits[activeSlot].stats[3] > 0) {
            randomValue = RandomUtil.random(1, 100);

            // critRate works as a percent against a RandomUtil.random(1, 100) roll: with 15, any
            // roll up to 15 is a critical. Only normal attacks can crit.
            if (playerUnits[activeSlot].command == 0 && randomValue <= playerUnits[activeSlot].critRate){
                doubleDamage = true;
            }

            battleTime = 0;
            waitMode = WAIT_PLAYER;
            // Setting awaitingActionEnd starts the wait loop in render, which advances the queue
            // once the effect is over.
            awaitingActionEnd = true;
        } else {
            battleTime = 0;
            queueIndex++;
            processTurn();
        }
    }

  /**
   * Finds the next actor and starts its action. Every path returns except the round end with no
   * member able to act, where the loop runs the next round at once. Skipped actors recurse into
   * processTurn, so the stack grows by one call per skipped entry.
   */
  public final void processTurn() {
    while (true) {
      // The raise that drawBattle gives the choosing unit is removed before anyone acts.
      for (int i = 0; i < playerUnits.length; i++) {
        if (playerUnits[i] != null) {
          playerUnits[i].offsetY = 0;
        }
      }

      GameCanvas.instance.scene.dirty = true;
      GameCanvas.instance.scene.moving = false;

     
      // Menu state is reset, so the next choice starts at the command menu and the first skill.
      menuStep = 0;
      skillCursor = 0;
      // Sums the party's shown HP. Negative values are clamped to 0 first, so they can't cancel
      // out other members' HP.
      int totalHp = 0;
      for (int i = 0; i < playerUnits.length; i++) {
        if (playerUnits[i] != null) {

          playerUnits[i].missed = false;
          // 如果玩家角色血量不足0
          if (playerUnits[i].stats[3] < 0) {
            playerUnits[i].stats[3] = 0;
          }
          // 获得所有玩家剩余血量。用于判定游戏结束
          totalHp += playerUnits[i].stats[3];
        }
      }
      // 如果队伍第一个角色的体力为0
      if (playerUnits[0].stats[3] == 0) {
        totalHp = 0;
      }

      // 如果玩家剩余血量为0 游戏结束
      if (totalHp <= 0) {
        // A loss either shows the loss lines (Defaults.flagA) or opens the purchase screen with
        // code 7 and sets nextId to 1. The queue stops either way.
        if (Defaults.flagA) {

          initMessages();
        } else {
          SmsPurchaseScreen.loadConfig("/bin/smsmenu.bin");

          GameCanvas.instance.scene.subMenu.startPurchase(7);
          nextId = 1;
        }
        return;
      }
      // 获得敌人所有怪物的总血量
      totalHp = 0;
      // Each enemy's miss flag is cleared for the new action, and only active enemies count toward
      // the total.
      for (int i = 0; i < enemyUnits.length; i++) {

        enemyUnits[i].missed = false;
        // A defeated enemy of animType 0 loses its image, while other kinds keep theirs.
        if ((enemyUnits[i].stats[1] <= 0) && (enemyUnits[i].animType == 0)) {
          enemyUnits[i].image = null;
        }
        // 只统计在场怪物的血量
        if (enemyUnits[i].active) {
          totalHp += enemyUnits[i].stats[1];
        }
      }

      // 如果全部怪物都被打败，就结束战斗，算战绩
      if (totalHp <= 0) {
        // With every active enemy at 0 HP the battle is settled and no further action runs.
        settleBattle();
        return;
      }

      // Per-action flags are reset together, so each action runs attack animation, effect, damage
      // and numbers in order from a clean start.
      this.doubleDamage = false;
      frameIndex = 0;

      actionDone = false;
      messageShown = false;
      attackDone = false;
      effectPlayed = false;
      numbersDone = false;
      frameRewound = false;

      // 特效精灵显示数组
      targetSprites = null;

      defending = false;
      showNumbers = true;

      // targetSprites was just cleared, so the previous action's sprites can be collected before
      // new ones load.
      System.gc();

      // 用保存的数值刷新血量和气力
      for (int i = 0; i < enemyUnits.length; i++) {

        // The shown values are overwritten with the pending ones, so the next action's numbers
        // start from no difference. This also shows status damage from the round tick.
        enemyUnits[i].stats[1] = enemyUnits[i].hp;
        enemyUnits[i].stats[13] = enemyUnits[i].mp;

      }

      for (int i = 0; i < playerUnits.length; i++) {

        if (playerUnits[i] != null) {
          playerUnits[i].stats[3] = playerUnits[i].hp;
          playerUnits[i].stats[5] = playerUnits[i].mp;

        }

      }

      // While the queue has entries, this action runs and the method returns; otherwise the round
      // ends below.
      if (queueIndex < actionQueue.length) {

      battleTime = 0;

      // 行动者下标小于10为己方角色
      if (actionQueue[queueIndex][0] < 10) {
        // Codes below 10 are party slots.
        activeSlot = (byte) actionQueue[queueIndex][0];
        // Dead, empty or status-locked slots (stone[0] != 0) are skipped and the next queued
        // actor runs.
        if (playerUnits[activeSlot] == null || playerUnits[activeSlot].stats[3] <= 0 || playerUnits[activeSlot].stone[0] != 0) {
          queueIndex++;

          battleTime = 0;
          processTurn();
          return;
        }

        // 检测是否头晕
        if (playerUnits[activeSlot].confuseTurns > 0) {
              // A confused member always attacks normally. Its target is chosen at random further
              // down.
              playerUnits[activeSlot].command = 0;
            }

        // While paused, every party action becomes a normal attack on enemy code 10.
        if (paused) {
          playerUnits[activeSlot].command = 0;
          playerUnits[activeSlot].targets = new byte[]{10};
        }

        // 如果发了准备命令。则恢复体力和气力
        if (playerUnits[activeSlot].command == 5) {
          // 恢复5%体力

          playerUnits[activeSlot].hp += (playerUnits[activeSlot].stats[16]
              * 5 / 100);
          // Rest heals 5 percent of max HP, stats[16]: 200 max HP heals 10, capped at the max.
          // Rest plays no animation, and the queue moves on at once.
          if (playerUnits[activeSlot].hp > playerUnits[activeSlot].stats[16]) {
            playerUnits[activeSlot].hp = playerUnits[activeSlot].stats[16];
          }

          // 准备一次增加一格气力
          if (playerUnits[activeSlot].mp < playerUnits[activeSlot].stats[17]) {
            playerUnits[activeSlot].mp++;
          }
          queueIndex++;
          battleTime = 0;
          processTurn();
          return;
        }

        // 如果处于醉酒状态。则动作对象乱选
        if (playerUnits[activeSlot].confuseTurns > 0) {
          playerUnits[activeSlot].command = 0;
          // The roll spans the whole queue, party size plus enemy count. Rolls below the party
          // size hit that ally; with 3 members, roll 4 becomes enemy code 4 + 10 - 3 = 11.
          int roll = RandomUtil.random(0, actionQueue.length);
          // 如果落在己方人数的范围内。则攻击己方
          if (roll <= playerUnits.length - 1) {

            // 随机一个队友的下标
            playerUnits[activeSlot].targets = new byte[]{(byte) roll};

            // 判断队友是否存活。若死亡则取有效者
            if (playerUnits[playerUnits[activeSlot].targets[0]] == null
                || playerUnits[playerUnits[activeSlot].targets[0]].stats[3] <= 0) {
              for (int i = 0; i < playerUnits.length; i++) {
                if (playerUnits[i] != null && playerUnits[i].stats[3] > 0) {
                  playerUnits[activeSlot].targets[0] = (byte) i;
                  break;
                }
              }
            }
            // Hitting an ally is a party-on-party action, attackMode 3.
            attackMode = 3;

          }

          else {
            // 怪物的随机下标
            playerUnits[activeSlot].targets = new byte[]{(byte) ((roll + 10)
                - playerUnits.length)};

            // 判断怪物是否存活。若死亡则取有效者
            if (!enemyUnits[(playerUnits[activeSlot].targets[0]) - 10].active
                || enemyUnits[(playerUnits[activeSlot].targets[0]) - 10].stats[1] <= 0) {
              for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i].stats[1] > 0 && enemyUnits[i].active) {
                  playerUnits[activeSlot].targets[0] = (byte) (i + 10);
                  break;
                }
              }
            }
            // 如果醉酒攻击怪物
            attackMode = 1;

          }

          // startAction runs with the random target and attackMode already set.
          startAction();
          return;
        }

        boolean run = false;
        // 如果不在醉酒状态 而且胆怯值<60, 判定是否逃跑
        if (activeSlot > 0 && playerUnits[activeSlot].stats[10] < 60) {
          // Only slots above 0 with stats[10] under 60 can refuse. The refusal happens when a
          // RandomUtil.random(0, 100) roll falls below stats[10], so a lower value refuses more
          // often.
          if (RandomUtil.random(0, 100) < playerUnits[activeSlot].stats[10]) {
            run = true;
          }
        }
        // Fleeing returns without advancing queueIndex. The 30-frame notice is driven by
        // refusalTimer and refusalSlot.
        if (run) {
          battlePhase = 2;
          refusalShown = true;
          refusalSlot = activeSlot;
          // 逃跑提示，提示30帧
          refusalTimer = 30;
          return;
        }
        // 如果是单攻
        if (playerUnits[activeSlot].targets.length == 1) {
          // 单攻时，判断你单攻的是怪物还是人。
          if (playerUnits[activeSlot].targets[0] >= 10) {
            // 下标值-10为怪物的下标
            // 如果单攻的怪死了。则攻击存活怪物
            if (enemyUnits[(playerUnits[activeSlot].targets[0]) - 10].stats[1] <= 0) {
              // A dead single enemy target moves to the first living, active enemy. If there is
              // none, the old target stays.
              for (int i = 0; i < enemyCount; i++) {
                if (enemyUnits[i].stats[1] > 0 && enemyUnits[i].active) {
                  playerUnits[activeSlot].targets[0] = (byte) (i + 10);
                  break;
                }
              }
            }
          } else {

            // 如果单攻目标不是怪物 而是人。判定生死
            if (playerUnits[playerUnits[activeSlot].targets[0]] == null
                || playerUnits[playerUnits[activeSlot].targets[0]].stats[3] <= 0) {
              // A dead or empty ally target is replaced by the actor itself.
              playerUnits[activeSlot].targets[0] = activeSlot;

            }
          }
        }
        // 筛选出活着的怪或队友
        if (playerUnits[activeSlot].targets.length > 0) {
          if (playerUnits[activeSlot].targets[0] >= 10) // 如果是怪物
          {
            // Targets are filtered down to the living. If none remain, targets becomes null.
            byte[] alive = null;
            for (int i = 0; i < playerUnits[activeSlot].targets.length; i++) {
              // 如果第i个怪物活着，而且还在场上
              if (enemyUnits[(playerUnits[activeSlot].targets[i]) - 10].stats[1] > 0
                  && enemyUnits[(playerUnits[activeSlot].targets[i]) - 10].active)
              {
                alive = TextUtil.append(alive,
                    playerUnits[activeSlot].targets[i]);
              }
            }
            playerUnits[activeSlot].targets = alive;

          }
          else {
            byte[] alive = null;
            for (int i = 0; i < playerUnits[activeSlot].targets.length; i++) {
              if ((playerUnits[playerUnits[activeSlot].targets[i]] != null)
                  && (playerUnits[playerUnits[activeSlot].targets[i]].stats[3] > 0)) {
                // 如果攻击目标是队友 筛选没有死的人
                alive = TextUtil.append(alive, playerUnits[activeSlot].targets[i]);
              }

            }
            playerUnits[activeSlot].targets = alive;
          }
        }

        if (playerUnits[activeSlot].command == 0) {

          // 如果攻击目标为空 则攻击第一个怪物
          if (playerUnits[activeSlot].targets == null) {
            // A normal attack with no living target falls back to enemy code 10, and a single ally
            // target is also turned into enemy code 10.
            playerUnits[activeSlot].targets = new byte[]{10};
          }
          // 如果选择了人，则改为攻击怪物
          if (playerUnits[activeSlot].targets.length == 1
              && playerUnits[activeSlot].targets[0] < 10) {
            playerUnits[activeSlot].targets[0] = 10;
          }

          attackMode = 1;
        } else if (playerUnits[activeSlot].command == 1) {

          int skillRow = GameSaveData
              .indexOfSkill(playerUnits[activeSlot].skillSlots[playerUnits[activeSlot].skillIndex]);

          // Kind 2 skills are offensive and act on enemies (attackMode 1); any other kind acts on
          // the party (attackMode 3).
          if (MonsterData.kinds[skillRow] == 2) {
            attackMode = 1;
          } else {
            attackMode = 3;
          }
          // 气力不够时改为普通攻击
          if (playerUnits[activeSlot].mp < MonsterData.costs[skillRow]) {
            playerUnits[activeSlot].command = 0;
            // Short of MP, the skill becomes a normal attack on a random enemy.
            int target = RandomUtil.random(0, enemyUnits.length);
            playerUnits[activeSlot].targets = new byte[]{(byte) (target + 10)};

            if (enemyUnits[target].stats[1] < 0) {
              for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i].stats[1] > 0 && enemyUnits[i].active) {
                  playerUnits[activeSlot].targets[0] = (byte) (i + 10);
                }
              }
            }
            attackMode = 1;
          }

        }

        else if (playerUnits[activeSlot].command == 4) {
          // Catch acts on an enemy (mode 1); defend and item act on the party (mode 3).
          attackMode = 1;
        } else if (playerUnits[activeSlot].command == 3) {

          attackMode = 3;
        } else if (playerUnits[activeSlot].command == 2) {
          attackMode = 3;
        }
        // 准备就绪，开始播放动作
        startAction();
      }
      // 否则为怪物行动
      else {
        // Queue codes of 10 and up are enemies, and 10 is taken off to index enemyUnits.
        enemyIndex = (byte) (actionQueue[queueIndex][0] - 10);
        // enemyIndex是当前在行动的怪物下标
        if (!enemyUnits[enemyIndex].active || enemyUnits[enemyIndex].stats[1] <= 0 || enemyUnits[enemyIndex].stone[0] != 0) {
          // stats[1]是当前血量 如果血量为零，则转入下一个
          queueIndex++;
          battleTime = 0;
          processTurn();
          return;
        }

        if (enemyUnits[enemyIndex].confuseTurns == 0) { // 如果对手没醉
          int lowerBound;
          int upperBound;
          // Attack, skill and defend are chosen by roll bands. With bounds 50/90, rolls below 50
          // attack, 50-89 use a skill and 90-99 defend. With 30/70, rolls below 30 attack, 30-69
          // use a skill and 70-99 defend. A roll not below 100 leaves actionKind at its previous
          // value. The 50/90 bands hold while hp is above half of the max hp, stats[6].
          int stage = RandomUtil.between(1, 100);
          // Healthy means hp above half of stats[6]. With max 100, hp 51 uses the 50/90 bands and
          // hp 50 the 30/70 ones.
          if (enemyUnits[enemyIndex].hp > enemyUnits[enemyIndex].stats[6] / 2) {
            lowerBound = 50;
            upperBound = 90;

          } else {
            lowerBound = 30;
            upperBound = 70;
          }
          if (stage < lowerBound) // 普攻
          {
            actionKind = 0;
          } else if (stage < upperBound) // 用技能
          {
            // 如果当前怪物的技能为空
            if (enemyUnits[enemyIndex].skillSlots == null) {
              // An enemy without any skills defends instead.
              actionKind = 3;
            }
            else {
              // Skills in excludedSkills are removed. If none are left, the enemy defends.
              short[] skills = null;
              for (int i = 0; i < enemyUnits[enemyIndex].skillSlots.length; i++) {
                if (!TextUtil.contains(excludedSkills, enemyUnits[enemyIndex].skillSlots[i])) {

                  skills = TextUtil.append(skills,
                      enemyUnits[enemyIndex].skillSlots[i]);
                }

              }
              if (skills == null) {
                actionKind = 3;
              }
              else {
                // 随机选一个技能
                chosenSkill = skills[RandomUtil.random(0, skills.length)];

                int skillRow = GameSaveData.indexOfSkill(chosenSkill);
                // 判断气力是否够
                short cost = MonsterData.costs[skillRow];
                // Not enough MP turns the skill into a normal attack. MP itself is spent later, in
                // castSkill.
                if (enemyUnits[enemyIndex].mp < cost) {
                  actionKind = 0;
                } else {
                  actionKind = 1;
                }
              }
            }

          }

          else if (stage < 100) {
            actionKind = 3;
          }
        }

        else {
          // 醉酒时普攻
          actionKind = 0;
        }

        if (enemyUnits[enemyIndex].confuseTurns > 0) { // 如果对手是醉酒。乱选目标
          // As for a confused party member, the roll spans the queue. With 3 party members, 0 to 2
          // hit that party slot (mode 2), and 3 upward map to enemy code roll - 3 + 10 (mode 4). A
          // dead pick moves to the first living unit on that side.
          int index = RandomUtil.random(0, actionQueue.length);
          // 如果下标在己方人数范围内，则攻击己方
          if (index <= playerUnits.length - 1) {
            enemyTargets = null;
            enemyTargets = TextUtil.append(enemyTargets, index);
            // 判断队友是否存活
            if (playerUnits[enemyTargets[0]] == null
                || playerUnits[enemyTargets[0]].stats[3] <= 0) {
              for (int i = 0; i < playerUnits.length; i++) {
                if (playerUnits[i] != null && playerUnits[i].stats[3] > 0) {
                  enemyTargets = null;
                  enemyTargets = TextUtil.append(enemyTargets, i);
                  break;
                }

              }
            }
            attackMode = 2;
          }

          else {
            // 否则攻击怪物
            enemyTargets = null;
            enemyTargets = TextUtil.append(enemyTargets, index - playerUnits.length
                + 10);

            if (!enemyUnits[enemyTargets[0] - 10].active
                || enemyUnits[enemyTargets[0] - 10].stats[1] <= 0) {
              for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i].stats[1] > 0 && enemyUnits[i].active) {
                  enemyTargets = null;
                  enemyTargets = TextUtil.append(enemyTargets, i + 10);
                  break;
                }
              }
            }

            attackMode = 4;
          }
        } else {

          // Skill kind decides the targets: 2 hits the party (range 1 one random member, range 2
          // all living), 1 acts on enemies, 0 on the caster.
          if (actionKind == 1) { // 技能

            int skillRow = GameSaveData.indexOfSkill(chosenSkill);

            if (MonsterData.kinds[skillRow] == 2) {

              if (MonsterData.ranges[skillRow] == 1) { // 单体

                // The random party member is replaced by the first living one when it is dead or
                // empty.
                int index = RandomUtil
                    .random(0, playerUnits.length);

                enemyTargets = null;
                enemyTargets = TextUtil.append(enemyTargets, index);

                // 如果目标已死，随机一个活人
                if (playerUnits[enemyTargets[0]] == null
                    || playerUnits[enemyTargets[0]].stats[3] <= 0) {

                  for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i] != null && playerUnits[i].stats[3] > 0) {
                      enemyTargets = null;
                      enemyTargets = TextUtil.append(enemyTargets, i);
                      break;
                    }
                  }

                }

              }
              // 全体
              else if (MonsterData.ranges[skillRow] == 2) {

                // Range 2 collects every living party slot. With none left, enemyTargets stays
                // null.
                enemyTargets = null;
                for (int i = 0; i < playerUnits.length; i++) {

                  if (playerUnits[i] != null && playerUnits[i].stats[3] > 0) {
                    enemyTargets = TextUtil.append(enemyTargets, i);
                  }
                }

              }

              attackMode = 2;

            }
            else if (MonsterData.kinds[skillRow] == 1) {

              // For 治愈术, a caster above two thirds of its max heals the first wounded, living,
              // active ally, or else itself; a weaker caster heals itself.
              if (MonsterData.names[skillRow].equals("治愈术")) {

                // In auto mode enemy 0 is healed first whenever it is alive and below max health
                // (stats[6]).
                if (autoMode) {

                  if (enemyUnits[0].stats[1] > 0
                      && enemyUnits[0].stats[1] < enemyUnits[0].stats[6]) {

                    enemyTargets = null;
                    enemyTargets = TextUtil.append(enemyTargets, 10);

                  }

                  // 自己剩余血量超过2/3时为队友加血
                  else if (enemyUnits[enemyIndex].stats[1] > 2
                      * enemyUnits[enemyIndex].stats[6] / 3) {

                    boolean allyChosen = false;
                    for (int i = 0; i < enemyUnits.length; i++) {
                      if (enemyUnits[i].stats[1] > 0
                          && enemyUnits[i].stats[1] < enemyUnits[i].stats[6]
                          && enemyUnits[i].active) {

                        enemyTargets = null;
                        enemyTargets = TextUtil.append(enemyTargets, i + 10);
                        allyChosen = true;
                        break;
                      }
                    }

                    // 如果没有需要治愈的队友，则为自己加血
                    if (!allyChosen) {
                      enemyTargets = null;
                      enemyTargets = TextUtil.append(enemyTargets, enemyIndex + 10);
                    }

                  } else {

                    enemyTargets = null;
                    enemyTargets = TextUtil.append(enemyTargets, enemyIndex + 10);

                  }

                } else {

                  // With max 90 the limit is 2 * 90 / 3 = 60, so a caster at 61 looks for a
                  // wounded ally and one at 60 heals itself.
                  if (enemyUnits[enemyIndex].stats[1] > 2
                      * enemyUnits[enemyIndex].stats[6] / 3) {

                    boolean allyChosen = false;
                    for (int i = 0; i < enemyUnits.length; i++) {
                      if (enemyUnits[i].stats[1] > 0
                          && enemyUnits[i].stats[1] < enemyUnits[i].stats[6]
                          && enemyUnits[i].active) {

                        enemyTargets = null;
                        enemyTargets = TextUtil.append(enemyTargets, i + 10);
                        allyChosen = true;
                        break;
                      }
                    }

                    // 如果没有需要治愈的队友，则为自己加血
                    if (!allyChosen) {
                      enemyTargets = null;
                      enemyTargets = TextUtil.append(enemyTargets, enemyIndex + 10);
                    }

                  } else {

                    enemyTargets = null;
                    enemyTargets = TextUtil.append(enemyTargets, enemyIndex + 10);

                  }

                }

              } else {

                // Other kind-1 skills pick a random enemy, moved to the first living active enemy
                // when the pick is dead.
                int index = RandomUtil.random(0, enemyUnits.length);
                // 随机一个怪物的下标
                enemyTargets = null;
                enemyTargets = TextUtil.append(enemyTargets, index + 10);

                if (enemyUnits[enemyTargets[0] - 10].stats[1] <= 0) {
                  for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].stats[1] > 0 && enemyUnits[i].active) {
                      // 取第一个还活着的怪物
                      enemyTargets = null;
                      enemyTargets = TextUtil.append(enemyTargets, i + 10);
                      break;
                    }
                  }

                }

              }

              attackMode = 4;

            }

            else if (MonsterData.kinds[skillRow] == 0) {

              // Kind 0 skills target the caster.
              enemyTargets = null;
              enemyTargets = TextUtil.append(enemyTargets, enemyIndex + 10);

            }
          }

          else if (actionKind == 0) { // 普攻

            // A normal attack picks a random party slot, moved to the first living member when it
            // is dead or empty.
            int index = RandomUtil.random(0, playerUnits.length);

            enemyTargets = null;
            enemyTargets = TextUtil.append(enemyTargets, index);

            // 判断队友是否存活
            if (playerUnits[enemyTargets[0]] == null
                || playerUnits[enemyTargets[0]].stats[3] <= 0) {

              for (int i = 0; i < playerUnits.length; i++) {
                if (playerUnits[i] != null && playerUnits[i].stats[3] > 0) {
                  enemyTargets = null;
                  enemyTargets = TextUtil.append(enemyTargets, i);
                  break;
                }
              }

            }
            attackMode = 2;

          }

          else if (actionKind == 3) { // 防御

            // Defend targets the enemy itself, as an enemy-on-enemy action.
            enemyTargets = null;
            enemyTargets = TextUtil.append(enemyTargets, enemyIndex + 10);
            attackMode = 4;

          }

        }

        // The last action's effects are dropped before this one's load.
        releaseEffects();

        String atkEffect = null;

        // Effect data by action: a normal attack uses the cached attack section, a skill its
        // skillTable row, and defend the defDefault section of team.bin.
        if (actionKind == 0) {

          // The attack section is parsed once and cached in attackSection. The full text is held
          // in hintText and dropped again, with any hint, before the gc below.
          if (attackSection == null) {
            hintText = TextUtil.readText("/bin/petdata.txt");
            attackSection = TextUtil.extractSection(hintText, "attack:", "attackEnd");
          }

          atkEffect = TextUtil.getString(attackSection, "actEffect");
          effectSteps = TextUtil.parseByteTable(
              attackSection,
              "effectStep:",
              "effectStepEnd", "=");

        } else if (actionKind == 1) {

          if (GameSaveData.skillTable == null) {
            String data = TextUtil.readText("/bin/skill.bin");
            GameSaveData.skillTable = TextUtil.parseTable(data, "skill:", "skillend",
                null, "\t");

          }

          // skillTable rows are indexed by skill id - 1. Column 9 holds the frame count, column 10
          // the '|'-separated effect steps and column 2 the effect file.
          actStep = TextUtil.toByte(GameSaveData.skillTable[chosenSkill - 1]
              [9]);

          effectSteps = TextUtil.parseByteGrid(TextUtil.split(GameSaveData.skillTable[chosenSkill - 1]
              [10], "|"), null);

          atkEffect = "/skill/" + GameSaveData.skillTable[chosenSkill - 1]
              [2];

        } else if (actionKind == 3) { // 防御

          if (teamData == null) {
            teamData = TextUtil.readText("/bin/team.bin");
          }
          String defData = TextUtil.extractSection(teamData, "defDefault:",
              "defDefaultEnd");

          atkEffect = TextUtil.getString(defData, "actEffect");

          effectSteps = TextUtil.parseByteTable(defData, "effectStep:",
              "effectStepEnd", "=");
        }

        // Only ".av" effects get an effect sprite. The defend animation loops, while attacks
        // and skills play once.
        if (atkEffect != null && atkEffect.toLowerCase().endsWith(".av")) {
          effectSprite = new Sprite2();
          if (actionKind == 3) {
            effectSprite.loop = true;
          } else {
            effectSprite.loop = false;
          }

          effectSprite.load(atkEffect);
        }

        // 多个目标时，每个目标一个特效精灵
        if (enemyTargets.length > 1) {
          // Several targets each get their own effect sprite, all loaded from the same file.
          targetSprites = new Sprite2[enemyTargets.length];
          for (int i = 0; i < targetSprites.length; i++) {
            targetSprites[i] = new Sprite2();
            targetSprites[i].load(atkEffect);
          }
        }
       
        hintText = null;
        System.gc();

        if (GameConfig2.moreSleep) {
          try {
            Thread.sleep(200);
          } catch (InterruptedException interrupted) {
            // An interrupted pause is rethrown unchecked.
            throw rethrow(interrupted);
          }
        }

        // Phase 3 lets render drive the enemy action through animateUnits and drawBattleAction.
        battlePhase = 3;
        // An enemy with no shown HP passes its turn after all.
        if (enemyUnits[enemyIndex].stats[1] <= 0) {
          battleTime = 0;
          queueIndex++;
          processTurn();
          return;

        }

        battleTime = 0;
        // render waits for the enemy action to end, as it does for a player action.
        waitMode = WAIT_ENEMY; // 2
        awaitingActionEnd = true;
      }

      return;
      }

      // 本回合所有行动结束，准备新回合
      RandomUtil.reseed();
      // Round end: items are refreshed, then enemy status effects tick before the party's.
      updateItemList();
      tickEnemyTeamEffects();
      tickPlayerTeamEffects();
      // A round opens the menu only if some party member is alive, not stoned and not confused.
      boolean canAct = false;
      for (int i = 0; i < playerUnits.length; i++) {
        if (playerUnits[i] != null && playerUnits[i].stats[3] > 0 && playerUnits[i].stone[0] == 0
            && playerUnits[i].confuseTurns == 0) {
          canAct = true;
          break;
        }
      }
      if (canAct) {
        paused = false;
        if (paused) {
          queueIndex = 0;
          battleTime = 0;
          processTurn();
          return;
        }
        // New round: the queue restarts from 0 and the menu opens for the first member who can
        // act.
        battlePhase = 1;
        menuStep = 0;
        queueIndex = 0;
        battleTime = 0;
        currentIndex = 0;
        activeSlot = indexes[currentIndex];
        if (playerUnits[activeSlot] == null || playerUnits[activeSlot].stats[3] <= 0
            || playerUnits[activeSlot].stone[0] > 0
            || playerUnits[activeSlot].confuseTurns > 0) {
          // 选出第一个可以行动的角色
          for (int i = 0; i < indexes.length; i++) {
            if (playerUnits[indexes[i]] != null && playerUnits[indexes[i]].stats[3] > 0
                && playerUnits[indexes[i]].stone[0] == 0
                && playerUnits[indexes[i]].confuseTurns == 0) {
              currentIndex = (byte) i;
              activeSlot = indexes[currentIndex];
              break;
            }
          }
        }
        // Companions get the command set starting at 7; the lead starts at 0.
        if (currentIndex > 0) {
          commandCursor = 7;
        } else {
          commandCursor = 0;
        }
        commandTop = 0;
        return;
      }
      // No member can choose, so the loop goes round again and the queue plays the next round
      // without a menu.
      queueIndex = 0;
      battleTime = 0;
    }
  }

  /** Wraps a caught exception so that it can be thrown on unchecked (CLDC has no cause). */
  private static RuntimeException rethrow(Throwable t) {
    // Only the exception's text is kept in the new RuntimeException.
    return new RuntimeException(t.toString());
  }

    // Advances cooldowns and timed status effects of every living player unit by one turn.
    private void tickPlayerTeamEffects()
    {
        // Dead and empty slots are skipped, so their timers stay frozen.
        for (int i = 0; playerUnits != null && i < playerUnits.length; i++)
        {
            if (playerUnits[i] != null)
            {
                if (playerUnits[i].stats[3] > 0)
                {
                    if (playerUnits[i].immuneTurns > 0)
                    {
                        playerUnits[i].immuneTurns--;
                    }
                    // Defend lasts until the next round tick, which clears it here.
                    if (playerUnits[i].defending)
                    {
                        playerUnits[i].defending = false;
                    }
                    if (playerUnits[i].poison[0] > 0)
                    {
                        // Poison deals poison[1] percent of the shown HP each round, at least 1:
                        // 120 HP at 5 percent loses 6. poison[0] counts the rounds left. Only hp
                        // drops here; processTurn shows it at the next action.
                        int damage = (playerUnits[i].stats[3] * playerUnits[i].poison[1]) / 100;
                        if (damage <= 0)
                        {
                            damage = 1;
                        }
                        playerUnits[i].hp -= damage;
                        playerUnits[i].poison[0]--;
                        if (playerUnits[i].poison[0] == 0)
                        {
                            playerUnits[i].poison = new byte[2];
                        }
                    }
                    // When stone ends, the defense castSkill added is taken back: stats[23] 50 at
                    // 80 percent removes 40.
                    if (playerUnits[i].stone[0] > 0)
                    {
                        playerUnits[i].stone[0]--;
                        if (playerUnits[i].stone[0] == 0)
                        {
                            // The defense change reads stone[1], so it must run before the array is
                            // replaced.
                            playerUnits[i].defense -= (playerUnits[i].stats[23] * playerUnits[i].stone[1]) / 100;
                            playerUnits[i].stone = new byte[2];
                        }
                    }
                    if (playerUnits[i].confuseTurns > 0)
                    {
                        playerUnits[i].confuseTurns--;
                    }

                    // defDown ends by giving back the defense it took. The skill sets defDown[0]
                    // to 1, so it lasts one round.
                    if (playerUnits[i].defDown[0] > 0)
                    {
                        playerUnits[i].defDown[0]--;
                        if (playerUnits[i].defDown[0] == 0)
                        {
                            // defDown ends the same way: read defDown[1] first, then reset.
                            playerUnits[i].defense += (playerUnits[i].stats[23] * playerUnits[i].defDown[1]) / 100;
                            playerUnits[i].defDown = new byte[2];
                        }
                    }
                }
            }
        }
    }

    // Advances cooldowns and timed status effects of every living enemy unit by one turn.
    private void tickEnemyTeamEffects()
    {
        for (int i = 0; enemyUnits != null && i < enemyUnits.length; i++)
        {
            // Enemies use stats[1] and stats[3] where players use stats[3] and
            // stats[23]. Keep both loops in step when changing either.
            if (enemyUnits[i].stats[1] > 0)
            {
                if (enemyUnits[i].immuneTurns > 0)
                {
                    enemyUnits[i].immuneTurns--;
                }

                if (enemyUnits[i].defending)
                {
                    enemyUnits[i].defending = false;
                }

                if (enemyUnits[i].poison[0] > 0)
                {
                    // Enemy poison uses the shown HP, stats[1]: 80 at 10 percent loses 8, and at
                    // least 1.
                    int damage = (enemyUnits[i].stats[1] * enemyUnits[i].poison[1]) / 100;
                    if (damage <= 0)
                    {
                        damage = 1;
                    }
                    enemyUnits[i].hp -= damage;
                    enemyUnits[i].poison[0]--;
                    if (enemyUnits[i].poison[0] == 0)
                    {
                        enemyUnits[i].poison = new byte[2];
                    }
                }

                if (enemyUnits[i].stone[0] > 0)
                {
                    enemyUnits[i].stone[0]--;
                    if (enemyUnits[i].stone[0] == 0)
                    {
                        enemyUnits[i].defense -= (enemyUnits[i].stats[3] * enemyUnits[i].stone[1]) / 100;
                        enemyUnits[i].stone = new byte[2];
                    }
                }

                if (enemyUnits[i].confuseTurns > 0)
                {
                    enemyUnits[i].confuseTurns--;
                }

                if (enemyUnits[i].defDown[0] > 0)
                {
                    enemyUnits[i].defDown[0]--;
                    if (enemyUnits[i].defDown[0] == 0)
                    {
                        enemyUnits[i].defense += (enemyUnits[i].stats[3] * enemyUnits[i].defDown[1]) / 100;
                        enemyUnits[i].defDown = new byte[2];
                    }
                }
            }
        }
    }

   // Enemy targets are stored as enemy index + 10, player targets as the plain slot index.
   private void drawBattle(Graphics g) {
      // Draws the party status bars in every phase, then the phase's own overlay: the command menu
      // and target screens in phase 1, result pages in 4 and loss lines in 5.
      if (!this.active) {
         return;
      }

      for(int i = 0; i < this.playerUnits.length; ++i) {
         if (this.playerUnits[i] != null && this.playerUnits[i].stats[3] > 0) {
            g.setColor(16273424);
            Unit unit = this.playerUnits[i];
            Image digits = this.smallDigits;
            // Bars are spaced by half the width to the right of originX. With originX 37 on a 240
            // px screen, slot 0 sits at 37 and slot 1 at 138.
            int barX = this.originX + (GameConfig2.screenSize[0] - this.originX) / 2 * i;
            int barY = GameConfig2.screenSize[1] - 17;
            // Bar lengths are out of 18 px: stats[3] over the max stats[16], and stats[5] over the
            // max stats[17].
            short hpWidth = (short)(unit.stats[3] * 18 / unit.stats[16]);
            short mpWidth = (short)(unit.stats[5] * 18 / unit.stats[17]);
            int mpY = barY + 10;
            // The bar frames are drawn first; the lines on top then show the current amount.
            g.setColor(3711940);
            g.fillRect(barX, barY, 20, 6);
            g.fillRect(barX - 1, barY + 1, 22, 4);
            g.setColor(7083794);
            g.fillRect(barX, barY + 1, 20, 4);
            g.setColor(10619916);
            g.fillRect(barX, barY + 2, 20, 2);
            g.setColor(3711940);
            g.fillRect(barX, mpY, 20, 6);
            g.fillRect(barX - 1, mpY + 1, 22, 4);
            g.setColor(1590416);
            g.fillRect(barX, barY + 1 + 10, 20, 4);
            g.setColor(3116750);
            g.fillRect(barX, barY + 2 + 10, 20, 2);
            if (hpWidth > 0) {
               g.setColor(14692128);
               g.drawLine(barX, barY + 1, barX + 1 + hpWidth, barY + 1);
               g.drawLine(barX, barY + 3, barX + 1 + hpWidth, barY + 3);
               g.drawLine(barX, barY + 4, barX + 1 + hpWidth, barY + 4);
               g.setColor(16445168);
               g.drawLine(barX, barY + 2, barX + 1 + hpWidth, barY + 2);
            }

            if (mpWidth > 0) {
               g.setColor(2670832);
               g.drawLine(barX, mpY + 1, barX + 1 + mpWidth, mpY + 1);
               g.drawLine(barX, mpY + 3, barX + 1 + mpWidth, mpY + 3);
               g.drawLine(barX, mpY + 4, barX + 1 + mpWidth, mpY + 4);
               g.setColor(16445168);
               g.drawLine(barX, mpY + 2, barX + 1 + mpWidth, mpY + 2);
            }

            // HP and MP values are drawn to the right of the bars with smallDigits, 7 x 10 px per
            // digit.
            TextUtil.drawNumber(g, unit.stats[3], barX + 24, barY, digits, 7, 10, Graphics.TOP | Graphics.LEFT);
            TextUtil.drawNumber(g, unit.stats[5], barX + 24, barY + 8, digits, 7, 10, Graphics.TOP | Graphics.LEFT);
         }
      }

      if (this.battlePhase == 1 && this.menuStep == 0) {
         // Entries 0 to 6 are the lead's commands and 7 to 10 the companions'.
         String[] commands = new String[]{"\u653b\u51fb", "\u9632\u5fa1", "\u5492\u672f", "\u7269\u54c1", "\u6355\u6349", "\u9003\u8dd1", "\u79d2\u6740", "\u653b\u51fb", "\u6280\u80fd", "\u4f11\u606f", "\u9632\u5fa1"};
         int rowHeight = TextUtil.lineHeight + 4;
         // The menu x leaves room for the width of a three-character string plus 6 px at the right
         // edge.
         int menuX = GameConfig2.screenSize[0] - TextUtil.font.stringWidth("\u653b\u51fb\u529b") - 6;

         // Four rounded menu rows are drawn from y 34 down, one per lineHeight + 4.
         for(int row = 0; row < 4; ++row) {
            g.setColor(14219512);
            g.fillRoundRect(menuX, 34 + rowHeight * row, GameConfig2.screenSize[0] - menuX - 1, rowHeight, 6, 6);
            g.setColor(7352464);
            g.drawRoundRect(menuX, 34 + rowHeight * row, GameConfig2.screenSize[0] - menuX - 1, rowHeight, 6, 6);
            g.setColor(5820664);
            g.fillRoundRect(menuX + 2, 36 + rowHeight * row, GameConfig2.screenSize[0] - menuX - 5, rowHeight - 4, 4, 4);
            g.drawRoundRect(menuX + 2, 36 + rowHeight * row, GameConfig2.screenSize[0] - menuX - 5, rowHeight - 4, 4, 4);
         }

         // A nonzero slot always shows commands 7 to 10. Slot 0 shows a four-row window starting
         // at commandTop.
         if (this.activeSlot > 0) {
            for(int row = 0; row < 4; ++row) {
               if (this.commandCursor == row + 7) {
                  TextUtil.drawOutlined(g, commands[this.commandCursor], menuX + 3 + TextUtil.font.stringWidth("\u653b\u51fb\u529b") / 2, 36 + rowHeight * row, 16711680, 16777215, 17);
               } else {
                  g.setColor(0);
                  g.drawString(commands[row + 7], menuX + 3 + TextUtil.font.stringWidth("\u653b\u51fb\u529b") / 2, 36 + rowHeight * row, 17);
               }
            }
         } else {
            for(int row = 0; row < 4; ++row) {
               // The row equal to commandCursor is drawn outlined; the rest are plain black.
               if (this.commandCursor == row + commandTop) {
                  TextUtil.drawOutlined(g, commands[this.commandCursor], menuX + 3 + TextUtil.font.stringWidth("\u653b\u51fb\u529b") / 2, 36 + rowHeight * row, 16711680, 16777215, 17);
               } else {
                  g.setColor(0);
                  g.drawString(commands[row + commandTop], menuX + 3 + TextUtil.font.stringWidth("\u653b\u51fb\u529b") / 2, 36 + rowHeight * row, 17);
               }
            }

            // The down arrow shows while commandCursor < 6, and the up arrow while
            // commandCursor > 0. blinkPhase moves them in opposite directions.
            if (this.commandCursor < 6) {
               TextUtil.drawFrame(g, this.arrowImage, 10, 7, 1, menuX + 3 + TextUtil.font.stringWidth("\u653b\u51fb\u529b") / 2, 34 + (rowHeight << 2) + this.blinkPhase, 17, 0);
            }

            if (this.commandCursor > 0) {
               TextUtil.drawFrame(g, this.arrowImage, 10, 7, 0, menuX + 3 + TextUtil.font.stringWidth("\u653b\u51fb\u529b") / 2, 34 - this.blinkPhase, 33, 0);
            }
         }
      }

      if (this.battlePhase == 1) {
         for(int i = 0; i < this.playerUnits.length; ++i) {
            if (this.playerUnits[i] != null) {
               this.playerUnits[i].offsetY = 0;
            }
         }

         // The choosing unit is raised 5 px. processTurn puts it back.
         this.playerUnits[this.activeSlot].offsetY = -5;
         // The menuStep sub-screens are 0 for the command menu, 1 and 4 for an enemy target, 2
         // for the skill list, 21 for a skill target, 3 for the item list and 31 for an item
         // target.
         if (this.menuStep == 0) {
            if (this.currentIndex == 0) {
               GraphicsHelper.setMode(1);
            } else {
               GraphicsHelper.setMode(3);
            }

            drawTitleBar(g);
            // A dead chooser gets only its name with a suffix, and the rest of the screen is
            // skipped.
            if (this.playerUnits[this.activeSlot].stats[3] <= 0) {
               TextUtil.drawOutlined(g, this.playerUnits[this.activeSlot].name + "\u6b7b\u4ea1", GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
               return;
            }

            String message = this.playerUnits[this.activeSlot].name + "\u5f00\u59cb\u653b\u51fb";
            // Messages wider than the screen are wrapped instead of centred.
            if (TextUtil.font.stringWidth(message) > GameConfig2.screenSize[0]) {
               TextUtil.drawWrapped(g, message, 2);
               return;
            }

            TextUtil.drawOutlined(g, message, GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
         } else if (this.menuStep == 1) {
            GraphicsHelper.setMode(3);
            drawTitleBar(g);
            // Several targets each get only a finger; no name is shown.
            if (this.playerUnits[this.activeSlot].targets.length > 1) {
               for(int t = 0; t < this.playerUnits[this.activeSlot].targets.length; ++t) {
                  if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].animType == 0) {
                     g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[t] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[t] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].image.getHeight() + this.blinkPhase, 33);
                  } else {
                     g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[t] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[t] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].height + this.blinkPhase, 33);
                  }
               }

               return;
            }

            // If the single target cannot be shown, the first enemy with stats[1] > 0 that
            // is active is chosen instead. If none qualifies, the old target is
            // kept.
            if (!this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].active || this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[1] <= 0) {
               for(int i = 0; i < this.enemyUnits.length; ++i) {
                  if (this.enemyUnits[i].stats[1] > 0 && this.enemyUnits[i].active) {
                     this.playerUnits[this.activeSlot].targets[0] = (byte)(i + 10);
                     break;
                  }
               }
            }

            int iconDrawn = 0;

            // Element icons are drawn for positive actionIds, with the slot as frame and the value
            // as number. The first sits at the base x, any later one 31 px to its right.
            for(int slot = 0; this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].actionIds != null && slot < this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].actionIds.length; ++slot) {
               if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].actionIds[slot] > 0) {
                  if (iconDrawn == 0) {
                     TextUtil.drawFrame(g, this.elementIcons, 14, 14, slot, GameConfig2.screenSize[0] - 2 * this.elementIcons.getWidth() / 4 - 30, TextUtil.lineHeight + 5, Graphics.TOP | Graphics.LEFT, 0);
                     TextUtil.drawNumber(g, this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].actionIds[slot], GameConfig2.screenSize[0] - 2 * this.elementIcons.getWidth() / 4 - 30 + this.elementIcons.getWidth() / 4 + 3, TextUtil.lineHeight + 7, this.digitSheet, 7, 11, Graphics.TOP | Graphics.LEFT);
                     iconDrawn = 1;
                  } else {
                     TextUtil.drawFrame(g, this.elementIcons, 14, 14, slot, GameConfig2.screenSize[0] - 2 * this.elementIcons.getWidth() / 4 - 30 + 16 + 15, TextUtil.lineHeight + 5, Graphics.TOP | Graphics.LEFT, 0);
                     TextUtil.drawNumber(g, this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].actionIds[slot], GameConfig2.screenSize[0] - 2 * this.elementIcons.getWidth() / 4 - 30 + 16 + 15 + this.elementIcons.getWidth() / 4 + 3, TextUtil.lineHeight + 7, this.digitSheet, 7, 11, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }

            // An elementAdvantage of 10 or more adds a red tag after the name, and -10 or less a
            // different one.
            int advantage = elementAdvantage(this.playerUnits[this.activeSlot], this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10]);
            TextUtil.drawOutlined(g, this.unitNames[this.playerUnits[this.activeSlot].targets[0] - 10] + "(\u7b49\u7ea7" + this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[0] + ")", GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
            if (advantage >= 10) {
               TextUtil.drawOutlined(g, "[\u514b]", GameConfig2.screenSize[0] / 2 + TextUtil.font.stringWidth(this.unitNames[this.playerUnits[this.activeSlot].targets[0] - 10] + "(\u7b49\u7ea7" + this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[0] + ")") / 2 + 5, 2, this.fillColor, 16711680, Graphics.TOP | Graphics.LEFT);
            } else if (advantage <= -10) {
               TextUtil.drawOutlined(g, "[\u88ab\u514b]", GameConfig2.screenSize[0] / 2 + TextUtil.font.stringWidth(this.unitNames[this.playerUnits[this.activeSlot].targets[0] - 10] + "(\u7b49\u7ea7" + this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[0] + ")") / 2 + 5, 2, this.fillColor, 16711680, Graphics.TOP | Graphics.LEFT);
            }

            // The finger is anchored HCENTER|BOTTOM (33) above the sprite. animType 0 measures by
            // image height, other modes by height, and blinkPhase makes it bob.
            if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].animType == 0) {
               g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[0] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[0] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].image.getHeight() + this.blinkPhase, 33);
            } else {
               g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[0] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[0] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].height + this.blinkPhase, 33);
            }

            drawHealthBars(g, this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10], 20);
         } else if (this.menuStep == 4) {
            GraphicsHelper.setMode(3);
            drawTitleBar(g);
            if (this.playerUnits[this.activeSlot].stats[3] > 0) {
               boolean hasTarget = true;
               // menuStep 4 needs an enemy target; a party target draws nothing.
               if (this.playerUnits[this.activeSlot].targets == null || this.playerUnits[this.activeSlot].targets[0] < 10) {
                  return;
               }

               // This retarget checks only stats[1], not availability. If every enemy is down,
               // hasTarget turns false and no name or finger is drawn.
               if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[1] <= 0) {
                  boolean found = false;

                  for(int i = 0; i < this.enemyUnits.length; ++i) {
                     if (this.enemyUnits[i].stats[1] > 0) {
                        this.playerUnits[this.activeSlot].targets[0] = (byte)(i + 10);
                        found = true;
                        break;
                     }
                  }

                  if (!found) {
                     hasTarget = false;
                  }
               }

               if (hasTarget) {
                  TextUtil.drawOutlined(g, this.unitNames[this.playerUnits[this.activeSlot].targets[0] - 10] + " \u7b49\u7ea7" + this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[0], GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
                  if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].animType == 0) {
                     g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[0] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[0] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].image.getHeight() + this.blinkPhase, 33);
                  } else {
                     g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[0] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[0] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].height + this.blinkPhase, 33);
                  }

                  drawHealthBars(g, this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10], 20);
               }
            }
         } else if (this.menuStep == 2) {
            GraphicsHelper.setMode(3);
            int rowHeight = TextUtil.lineHeight + 1;
            // With no skills, only a message is drawn.
            if (this.playerUnits[this.activeSlot].skillSlots == null) {
               TextUtil.drawOutlined(g, "\u6ca1\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd", 82, 8, this.fillColor, this.shadowColor, 17);
               return;
            }

            int panelX;
            int panelY;
            int panelWidth;
            // Panel position and width depend on screen width: 240 and above, above 176, or else a
            // narrow 120 px panel.
            if (GameConfig2.screenSize[0] >= 240) {
               panelX = 40;
               panelY = 70;
               panelWidth = 160;
            } else if (GameConfig2.screenSize[0] > 176) {
               panelX = 8;
               panelY = 30;
               panelWidth = 160;
            } else {
               panelX = 4;
               panelY = 10;
               panelWidth = 120;
            }

            // drawPanel fixes the height at 107. The description box below the three rows is drawn
            // over it.
            drawPanel(g, panelX, panelY, panelWidth, 107);
            g.setColor(6679799);
            g.fillRoundRect(panelX + 6, panelY + 10 + rowHeight * 3, panelWidth - 12, 127 - (30 + rowHeight * 3) - 8, 6, 6);
            g.setColor(2207479);
            g.drawRoundRect(panelX + 6, panelY + 10 + rowHeight * 3, panelWidth - 12, 127 - (30 + rowHeight * 3) - 8, 6, 6);
            if (this.playerUnits[this.activeSlot].skillSlots != null) {
               // The list is paged by rowsPerPage, and listPage is the page. The entry shown is
               // row + listPage * rowsPerPage, so rowsPerPage 3 and listPage 1 show entries 3 to 5.
               for(int row = 0; row < this.rowsPerPage; ++row) {
                  // The highlighted row is skillCursor within the page.
                  if (this.skillCursor % this.rowsPerPage == row) {
                     g.setColor(16711680);
                     g.drawString(MonsterData.names[GameSaveData.indexOfSkill(this.playerUnits[this.activeSlot].skillSlots[row + this.listPage * this.rowsPerPage])], panelX + 3, panelY + 10 + rowHeight * row, Graphics.TOP | Graphics.LEFT);
                     g.setColor(16777215);
                     g.drawString("\u6c14: " + MonsterData.costs[GameSaveData.indexOfSkill(this.playerUnits[this.activeSlot].skillSlots[row + this.listPage * this.rowsPerPage])], panelX + 3 + 5 * TextUtil.font.stringWidth("\u4f73") + 1, panelY + 10 + rowHeight * row, Graphics.TOP | Graphics.LEFT);
                  } else {
                     g.setColor(16777215);
                     g.drawString(MonsterData.names[GameSaveData.indexOfSkill(this.playerUnits[this.activeSlot].skillSlots[row + this.listPage * this.rowsPerPage])], panelX + 3, panelY + 10 + rowHeight * row, Graphics.TOP | Graphics.LEFT);
                     g.drawString("\u6c14: " + MonsterData.costs[GameSaveData.indexOfSkill(this.playerUnits[this.activeSlot].skillSlots[row + this.listPage * this.rowsPerPage])], panelX + 3 + 5 * TextUtil.font.stringWidth("\u4f73") + 1, panelY + 10 + rowHeight * row, Graphics.TOP | Graphics.LEFT);
                  }

                  // Stops after the last entry: with 5 skills on page 1, row 1 shows entry 4 and
                  // the loop ends.
                  if (row + this.listPage * this.rowsPerPage >= this.playerUnits[this.activeSlot].skillSlots.length - 1) {
                     break;
                  }
               }
            }

            // The description box shows the skill at skillIndex.
            TextUtil.drawTextBox(g, TextUtil.wrapText(MonsterData.descriptions[GameSaveData.indexOfSkill(this.playerUnits[this.activeSlot].skillSlots[this.playerUnits[this.activeSlot].skillIndex])], panelWidth - 12), panelX + 7, panelY + 10 + rowHeight * 3 + 2, panelWidth - 12, 20, 1, 0, null, true);
         } else if (this.menuStep == 21) {
            GraphicsHelper.setMode(3);
            drawTitleBar(g);
            g.setColor(this.fillColor);
            if (this.playerUnits[this.activeSlot].skillSlots != null) {
               int skillId = GameSaveData.indexOfSkill(this.playerUnits[this.activeSlot].skillSlots[this.playerUnits[this.activeSlot].skillIndex]);
               String title;
               // Kind 2 skills target enemies and show element icons and the target's bars; kinds
               // 1 and 0 target party slots.
               if (MonsterData.kinds[skillId] == 2) {
                  if (this.playerUnits[this.activeSlot].stats[3] <= 0) {
                     return;
                  }

                  if (this.playerUnits[this.activeSlot].targets.length == 1) {
                     if (this.playerUnits[this.activeSlot].targets[0] >= 10 && (this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[1] <= 0 || !this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].active)) {
                        for(int i = 0; i < this.enemyUnits.length; ++i) {
                           if (this.enemyUnits[i].stats[1] > 0 && this.enemyUnits[i].active) {
                              this.playerUnits[this.activeSlot].targets[0] = (byte)(i + 10);
                              break;
                           }
                        }
                     }

                     title = this.unitNames[this.playerUnits[this.activeSlot].targets[0] - 10];
                     int iconDrawn = 0;

                     for(int slot = 0; this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].actionIds != null && slot < this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].actionIds.length; ++slot) {
                        if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].actionIds[slot] > 0) {
                           if (iconDrawn == 0) {
                              TextUtil.drawFrame(g, this.elementIcons, 14, 14, slot, GameConfig2.screenSize[0] - 2 * this.elementIcons.getWidth() / 4 - 30, TextUtil.lineHeight + 5, Graphics.TOP | Graphics.LEFT, 0);
                              TextUtil.drawNumber(g, this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].actionIds[slot], GameConfig2.screenSize[0] - 2 * this.elementIcons.getWidth() / 4 - 30 + this.elementIcons.getWidth() / 4 + 3, TextUtil.lineHeight + 7, this.digitSheet, 7, 11, Graphics.TOP | Graphics.LEFT);
                              iconDrawn = 1;
                           } else {
                              TextUtil.drawFrame(g, this.elementIcons, 14, 14, slot, GameConfig2.screenSize[0] - 2 * this.elementIcons.getWidth() / 4 - 30 + 16 + 15, TextUtil.lineHeight + 5, Graphics.TOP | Graphics.LEFT, 0);
                              TextUtil.drawNumber(g, this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].actionIds[slot], GameConfig2.screenSize[0] - 2 * this.elementIcons.getWidth() / 4 - 30 + 16 + 15 + this.elementIcons.getWidth() / 4 + 3, TextUtil.lineHeight + 7, this.digitSheet, 7, 11, Graphics.TOP | Graphics.LEFT);
                           }
                        }
                     }

                     int advantage = elementAdvantage(this.playerUnits[this.activeSlot], this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10]);
                     TextUtil.drawOutlined(g, title + "(\u7b49\u7ea7" + this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[0] + ")", GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
                     if (advantage >= 10) {
                        TextUtil.drawOutlined(g, "[\u514b]", GameConfig2.screenSize[0] / 2 + TextUtil.font.stringWidth(title + "(\u7b49\u7ea7" + this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[0] + ")") / 2 + 5, 2, this.fillColor, 16711680, Graphics.TOP | Graphics.LEFT);
                     } else if (advantage <= -10) {
                        TextUtil.drawOutlined(g, "[\u88ab\u514b]", GameConfig2.screenSize[0] / 2 + TextUtil.font.stringWidth(title + "(\u7b49\u7ea7" + this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[0] + ")") / 2 + 5, 2, this.fillColor, 16711680, Graphics.TOP | Graphics.LEFT);
                     }

                     drawHealthBars(g, this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10], 20);
                  } else {
                     // Several enemy targets get a shared title.
                     title = "\u5168\u4f53\u653b\u51fb";
                     TextUtil.drawOutlined(g, title, GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
                  }

                  for(int t = 0; t < this.playerUnits[this.activeSlot].targets.length; ++t) {
                     if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].animType == 0) {
                        g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[t] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[t] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].image.getHeight() + this.blinkPhase, 33);
                     } else {
                        g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[t] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[t] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].height + this.blinkPhase, 33);
                     }
                  }
               } else if (MonsterData.kinds[skillId] == 1 || MonsterData.kinds[skillId] == 0) {
                  // Party targets show the first target's name, wrapped when wider than the
                  // screen, and a finger over each target slot.
                  title = this.playerUnits[this.playerUnits[this.activeSlot].targets[0]].name;
                  if (TextUtil.font.stringWidth(title) <= GameConfig2.screenSize[0]) {
                     TextUtil.drawOutlined(g, title, GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
                  } else {
                     TextUtil.drawWrapped(g, title, 2);
                  }

                  for(int t = 0; t < this.playerUnits[this.activeSlot].targets.length; ++t) {
                     g.drawImage(this.fingerImage, this.slotX[this.playerUnits[this.activeSlot].targets[t]], this.slotY[this.playerUnits[this.activeSlot].targets[t]] - this.playerUnits[this.playerUnits[this.activeSlot].targets[t]].height + this.blinkPhase, 33);
                  }
               }
            }
         } else if (this.menuStep == 3) {
            GraphicsHelper.setMode(3);
            int rowHeight = TextUtil.lineHeight + 2;
            // Without battle items, only a message is drawn.
            if (this.battleItems == null) {
               TextUtil.drawOutlined(g, "\u6ca1\u6709\u4efb\u4f55\u9053\u5177", GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
               return;
            }

            int panelX;
            int panelY;
            int panelWidth;
            if (GameConfig2.screenSize[0] >= 240) {
               panelX = 40;
               panelY = 70;
               panelWidth = 160;
            } else if (GameConfig2.screenSize[0] > 176) {
               panelX = 8;
               panelY = 30;
               panelWidth = 160;
            } else {
               panelX = 4;
               panelY = 10;
               panelWidth = 120;
            }

            drawPanel(g, panelX, panelY, panelWidth, 107);
            g.setColor(6679799);
            g.fillRoundRect(panelX + 6, panelY + 10 + rowHeight * 3, panelWidth - 12, 127 - (30 + rowHeight * 3) - 8, 6, 6);
            g.setColor(2207479);
            g.drawRoundRect(panelX + 6, panelY + 10 + rowHeight * 3, panelWidth - 12, 127 - (30 + rowHeight * 3) - 8, 6, 6);
            if (this.battleItems != null) {
               // Item paging works like the skill list: row + listPage * rowsPerPage, with
               // itemCursor within the page highlighted.
               for(int row = 0; row < this.rowsPerPage; ++row) {
                  if (this.itemCursor % this.rowsPerPage == row) {
                     g.setColor(16711680);
                     g.drawString(GameSaveData.itemNames[GameSaveData.indexOfItem(this.battleItems[row + this.listPage * this.rowsPerPage][0])], panelX + 3, panelY + 10 + rowHeight * row, Graphics.TOP | Graphics.LEFT);
                     g.setColor(16777215);
                     g.drawString("X" + this.battleItems[row + this.listPage * this.rowsPerPage][1], panelX + 3 + 5 * TextUtil.font.stringWidth("\u4f73") + 1, panelY + 10 + rowHeight * row, Graphics.TOP | Graphics.LEFT);
                  } else {
                     g.setColor(16777215);
                     g.drawString(GameSaveData.itemNames[GameSaveData.indexOfItem(this.battleItems[row + this.listPage * this.rowsPerPage][0])], panelX + 3, panelY + 10 + rowHeight * row, Graphics.TOP | Graphics.LEFT);
                     g.drawString("X" + this.battleItems[row + this.listPage * this.rowsPerPage][1], panelX + 3 + 5 * TextUtil.font.stringWidth("\u4f73") + 1, panelY + 10 + rowHeight * row, Graphics.TOP | Graphics.LEFT);
                  }

                  if (row + this.listPage * this.rowsPerPage >= this.battleItems.length - 1) {
                     break;
                  }
               }
            }

            // The item description uses itemCursor as an absolute index and a box 30 px narrower
            // than the skill one.
            TextUtil.drawTextBox(g, TextUtil.wrapText(GameSaveData.itemDescs[GameSaveData.indexOfItem(this.battleItems[this.itemCursor][0])], panelWidth - 30), panelX + 15, panelY + 10 + rowHeight * 3 + 2, panelWidth - 30, 20, 1, 0, null, false);
         } else if (this.menuStep == 31) {
            GraphicsHelper.setMode(3);
            drawTitleBar(g);
            // A party target shows its name and one finger; an enemy target shows its name and a
            // finger for every target.
            if (this.playerUnits[this.activeSlot].targets[0] < 10) {
               String targetName = this.playerUnits[this.playerUnits[this.activeSlot].targets[0]].name;
               if (TextUtil.font.stringWidth(targetName) <= GameConfig2.screenSize[0]) {
                  TextUtil.drawOutlined(g, targetName, GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
               } else {
                  TextUtil.drawWrapped(g, targetName, 2);
               }

               g.drawImage(this.fingerImage, this.slotX[this.playerUnits[this.activeSlot].targets[0]], this.slotY[this.playerUnits[this.activeSlot].targets[0]] - this.playerUnits[this.playerUnits[this.activeSlot].targets[0]].height + this.blinkPhase, 33);
            } else {
               if (this.playerUnits[this.activeSlot].targets[0] < 10 || this.playerUnits[this.activeSlot].stats[3] <= 0) {
                  return;
               }

               if (this.playerUnits[this.activeSlot].targets.length == 1) {
                  // The single enemy target is moved to the first enemy with stats[1] > 0,
                  // without an availability check.
                  if (this.playerUnits[this.activeSlot].targets[0] >= 10 && this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[1] <= 0) {
                     for(int i = 0; i < this.enemyUnits.length; ++i) {
                        if (this.enemyUnits[i].stats[1] > 0) {
                           this.playerUnits[this.activeSlot].targets[0] = (byte)(i + 10);
                           break;
                        }
                     }
                  }

                  TextUtil.drawOutlined(g, this.unitNames[this.playerUnits[this.activeSlot].targets[0] - 10], GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
               }

               for(int t = 0; t < this.playerUnits[this.activeSlot].targets.length; ++t) {
                  if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].animType == 0) {
                     g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[t] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[t] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].image.getHeight() + this.blinkPhase, 33);
                  } else {
                     g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[t] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[t] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].height + this.blinkPhase, 33);
                  }
               }
            }
         }
      } else if (this.battlePhase == 4) {
         // The result box is centred vertically: half the screen height, minus four lines and 5
         // px.
         int boxY = GameConfig2.screenSize[1] / 2 - 4 * TextUtil.lineHeight - 5;
         if (this.labels != null) {
            // The L6 and K506 models get a 4 px margin instead of 20.
            if (!GameConfig2.model.equals("L6") && !GameConfig2.model.equals("K506")) {
               drawDialogBox(g, 20, boxY);
            } else {
               drawDialogBox(g, 4, boxY);
            }

            // Each page shows four lines, and resultPage is the page, since resultPage << 2 is
            // resultPage * 4. For example, resultPage 2 shows labels 8 to 11, and indices past the
            // end are skipped.
            for(short line = 0; line < 4; ++line) {
               if (line + (this.resultPage << 2) < this.labels.length) {
                  g.setColor(0);
                  g.drawString(this.labels[line + (this.resultPage << 2)], GameConfig2.screenSize[0] / 2, boxY + 3 + TextUtil.lineHeight * line, 17);
               }
            }
         }
      } else if (this.battlePhase == 5) {
         drawTitleBar(g);
         g.setColor(this.fillColor);
         // An out-of-range lossLine draws no line. The console message appears only in debug
         // builds.
         if (this.lossLines != null && this.lossLine < this.lossLines.length) {
            TextUtil.drawOutlined(g, this.lossLines[this.lossLine], GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
         } else if (GameConfig2.debug) {
            System.out.println("loseInfo\u4e3a\u7a7a");
         }
      }

   }

        private void animateUnits(Graphics graphics) {
            // Plays the enemy sprites: the acting enemy's attack in phase 3, and idle loops for
            // everyone else.
            if (!active) {
                return;
            }
            for (int i = 0; enemyUnits != null && i < enemyUnits.length; i++) {
                // Only sprite enemies, animType 1, are animated here.
                if (enemyUnits[i].animType == 1 && enemyUnits[i] != null) {
                    // In battlePhase 3 the acting enemy plays action 1 through to its last frame and
                    // then stops. The other enemies loop action 0.
                    if (battlePhase == 3 && i == enemyIndex && !attackDone) {
                        if (enemyUnits[i].monsterSprite != null) {
                            enemyUnits[enemyIndex].monsterSprite.setAction(1);
                            // The attack starts from frame 0, once per action.
                            if (enemyUnits[enemyIndex].monsterSprite.getFrame() != 0 && !frameRewound) {
                                enemyUnits[enemyIndex].monsterSprite.setFrame(0);
                                frameRewound = true;
                            }
                            // Frames advance every third render frame.
                            if (GameCanvas.instance.frameCount % 3 == 0) {
                                enemyUnits[enemyIndex].monsterSprite.nextFrame(false);
                            }
                            // Reaching the last frame of action 1 sets attackDone and stops the
                            // sprite, which lets drawBattleAction start the effect.
                            if (enemyUnits[enemyIndex].monsterSprite.getFrame() >= enemyUnits[enemyIndex].monsterSprite.getFrameCount(1) - 1) {
                                attackDone = true;
                                enemyUnits[enemyIndex].monsterSprite.setPlaying(false);
                            }
                        }
                    } else if (enemyUnits[i].monsterSprite != null) {
                        if (enemyUnits[i].stats[1] > 0) {
                            enemyUnits[i].monsterSprite.setAction(0);
                            enemyUnits[i].monsterSprite.setMotion(0, 0, 0);
                            // height 40 is the offset at which status sprites and damage numbers
                            // sit above the unit.
                            enemyUnits[i].height = 40;
                        }
                        // Idle sprites loop through nextFrame(true).
                        if (GameCanvas.instance.frameCount % 3 == 0 && enemyUnits[i] != null && enemyUnits[i].animType == 1) {
                            enemyUnits[i].monsterSprite.nextFrame(true);
                        }
                    }
                }
            }
        }

        private void runAttacks(Graphics graphics) {
            // Plays the party sprites: in phase 2 the acting member's attack, everyone else idle.
            if (!active) {
                return;
            }
            int i;
            // battlePhase 4 only poses units: action 0 for a unit with HP left, action 2 for one with
            // none. No attack runs in this phase.
            if (battlePhase == 4) {
                for (i = 0; i < playerUnits.length; ++i) {
                    if (playerUnits[i] != null) {
                        if (playerUnits[i].stats[3] > 0) {
                            playerUnits[i].sprite.setAction(0);
                        } else {
                            playerUnits[i].sprite.setAction(2);
                        }
                        if (GameCanvas.instance.frameCount % 3 == 0 && playerUnits[i].animType == 1) {
                            playerUnits[i].sprite.nextFrame(true);
                        }
                    }
                }
                return;
            }
            for (i = 0; playerUnits != null && i < playerUnits.length; ++i) {
                // Start attack animation after player animation completes
                if (battlePhase == 2 && i == activeSlot && !attackDone) {
                    // For the lead, actStep also names the sprite action to play.
                    if (actStep >= 0) {
                        byte animIndex = actStep;
                        // Only the slot 0 unit uses the action number in actStep. Every other unit
                        // always plays action 1.
                        if (activeSlot != 0) {
                            animIndex = 1;
                        }
                        // The frame count is taken for the action about to be set, so the end
                        // check below matches it.
                        int frameCount = playerUnits[activeSlot].sprite.getFrameCount(animIndex);
                        playerUnits[activeSlot].sprite.setAction(animIndex);
                        // frameRewound makes the rewind to frame 0 happen only once per action,
                        // so later frames are not reset again.
                        if (playerUnits[activeSlot].sprite.getFrame() != 0 && !frameRewound) {
                            playerUnits[activeSlot].sprite.setFrame(0);
                            frameRewound = true;
                        }
                        // Movement and motion are reset, and height is set to 40 for the number
                        // and status offsets.
                        playerUnits[i].moveStep = 0;
                        playerUnits[i].moveTimer = 0;
                        playerUnits[i].sprite.setMotion(0, 0, 0);
                        playerUnits[i].height = 40;

                        if (GameCanvas.instance.frameCount % 3 == 0) {
                            playerUnits[activeSlot].sprite.nextFrame(false);
                        }
                        // At the last frame attackDone is set and the unit goes back to idle.
                        if (playerUnits[activeSlot].sprite.getFrame() >= frameCount - 1) {
                            attackDone = true;
                            playIdle(i);
                        }
                        continue;
                    }
                    // A negative actStep skips the attack animation and goes straight to the
                    // effect.
                    attackDone = true;
                }
                playIdle(i);
            }
        }

        private void playIdle(int i) {
            // Living members loop action 0; dead members have their sprite hidden.
            if (playerUnits[i] != null && playerUnits[i].stats[3] > 0) {
                playerUnits[i].sprite.setAction(0);

                playerUnits[i].height = 40;
                if (GameCanvas.instance.frameCount % 3 == 0 && playerUnits[i].animType == 1) {
                    playerUnits[i].sprite.nextFrame(true);
                }
            } else if (playerUnits[i] != null) {
                playerUnits[i].sprite.visible = false;
            }
        }

        private void drawActionEffect(Graphics graphics) {
            String desc;
            // Nothing happens while the refusal notice is up.
            if (active && !refusalShown) {
                // messageShown makes the skill or defend message appear only once per
                // action, even though this runs every frame.
                if (playerUnits[activeSlot] != null && playerUnits[activeSlot].command == 1 && !messageShown) {
                    final int formatIndex = GameSaveData.indexOfSkill(this.playerUnits[this.activeSlot].skillSlots[this.playerUnits[this.activeSlot].skillIndex]);
                    desc = MonsterData.names[formatIndex];
                    GameCanvas.instance.scene.showMessage(desc, (short) 20);
                    this.messageShown = true;
                } else if (playerUnits[activeSlot] != null && playerUnits[activeSlot].command == 3 && !messageShown) {
                    GameCanvas.instance.scene.showMessage("防御", (short) 20);
                    this.defending = true;
                    this.messageShown = true;
                }
                if (playerUnits[activeSlot] != null && playerUnits[activeSlot].stats[3] > 0) {
                    // animateMove runs each frame between the end of the attacker's animation and
                    // the end of the effect.
                    if (attackDone && !effectPlayed) {
                        this.animateMove(graphics, this.playerUnits[activeSlot].targets);
                    }
                    // Effects are resolved only after the cast animation has finished
                    // (effectPlayed). actionDone keeps this to a single pass per action.
                    if (this.headNumTable != null && !actionDone && effectPlayed) {
                        if (playerUnits[activeSlot].command == 0) {
                            // 物理攻击,进行命中判断
                            if (attackMode==1) {
                                // Each enemy target rolls its own hit. A miss sets missed and
                                // deals nothing.
                                for (int i = 0; i < this.playerUnits[activeSlot].targets.length; ++i) {
                                    // A miss can only be rolled while the target's stone[0]
                                    // is not positive. A target with an active stone status is
                                    // always hit.
                                    if ((enemyUnits[this.playerUnits[activeSlot].targets[i] - 10].stone[0] <= 0)
                                            && !rollHit(this.playerUnits[activeSlot], enemyUnits[this.playerUnits[activeSlot].targets[i] - 10], 0)) {
                                        enemyUnits[this.playerUnits[activeSlot].targets[i] - 10].missed = true;
                                    } else {
                                        final int advantage = elementAdvantage(playerUnits[activeSlot], this.enemyUnits[this.playerUnits[activeSlot].targets[i] - 10]);
                                        // Damage is attack * (200 + advantage) / 100 - defense
                                        // plus a RandomUtil.random(0, 5) bonus. Attack 40,
                                        // advantage 10, defense 30, bonus 2: 84 - 30 + 2 = 56. A
                                        // critical doubles attack first, giving 168 - 30 + 2 =
                                        // 140.
                                        final int rate = 200 + advantage;
                                        final int randomBonus = RandomUtil.random(0, 5);
                                        int attackValue = this.playerUnits[activeSlot].attack;
                                        if (doubleDamage) {
                                            attackValue *= 2;
                                        }
                                        int damage = attackValue * rate / 100 - this.enemyUnits[this.playerUnits[activeSlot].targets[i] - 10].defense + randomBonus;
                                        // A defending target takes a fifth, so 56 becomes 11.
                                        if (this.enemyUnits[this.playerUnits[activeSlot].targets[i] - 10].defending) {
                                            damage /= 5;
                                        }
                                        if (damage <= 0) {
                                            damage = 1;
                                        }
                                        // Damage only lowers hp. stats[1] is overwritten
                                        // with it in updateDamageDisplay once the damage numbers
                                        // finish, so several hits in one action add up here first.
                                        enemyUnits[this.playerUnits[activeSlot].targets[i] - 10].hp -= damage;
                                    }
                                }
                            } else if (attackMode == 3) {
                                // A hit on an ally (mode 3) strikes only targets[0] and cannot be
                                // critical.
                                if ((playerUnits[this.playerUnits[activeSlot].targets[0]].stone[0] <= 0)
                                        && !rollHit(this.playerUnits[activeSlot], playerUnits[this.playerUnits[activeSlot].targets[0]], 0)) {
                                    playerUnits[this.playerUnits[activeSlot].targets[0]].missed = true;
                                } else {
                                    final int advantage = elementAdvantage(playerUnits[activeSlot], this.playerUnits[this.playerUnits[activeSlot].targets[0]]);
                                    final int rate = 200 + advantage;
                                    final int randomBonus = RandomUtil.random(0, 5);
                                    int damage = playerUnits[activeSlot].attack * rate / 100 - playerUnits[this.playerUnits[activeSlot].targets[0]].defense + randomBonus;
                                    if (this.playerUnits[this.playerUnits[activeSlot].targets[0]].defending) {
                                        damage /= 5;
                                    }
                                    if (damage <= 0) {
                                        damage = 1;
                                    }
                                    playerUnits[this.playerUnits[activeSlot].targets[0]].hp -= damage;
                                }
                            }

                        } else if (playerUnits[activeSlot].command == 1) {
                            // 施法魔法攻击,判断 mp
                            int index = GameSaveData.indexOfSkill(this.playerUnits[this.activeSlot].skillSlots[this.playerUnits[this.activeSlot].skillIndex]);
                            // MP is checked against the shown stats[5]; castSkill spends it from
                            // the pending mp.
                            final short cost = MonsterData.costs[index];
                            // If stats[5] is below the skill cost, nothing is cast. The
                            // action is still marked completed below, so the turn moves on.
                            if (this.playerUnits[this.activeSlot].stats[5] >= cost) {
                                this.castSkill(this.playerUnits[this.activeSlot].skillSlots[this.playerUnits[this.activeSlot].skillIndex]);
                            }
                        } else if (playerUnits[activeSlot].command == 2) {
                            // 使用道具
                            if (playerUnits[activeSlot].targets[0] < 10) {
                                //物品作用于我方单位
                                if (this.battleItems != null && this.playerUnits[this.activeSlot].itemIndex < this.battleItems.length) {

                                    // The item only takes effect when column 1 of its battleItems
                                    // row is positive. Column 0 is what is passed to useItemOnRole.
                                    if (this.battleItems[this.playerUnits[this.activeSlot].itemIndex][1] > 0) {

                                        // Every party target is gathered, so the item applies to
                                        // each one.
                                        Vector targetUnits = new Vector(1, 1);
                                        for (int i = 0; this.playerUnits[this.activeSlot].targets != null && i < this.playerUnits[this.activeSlot].targets.length; ++i) {
                                            // Targets below 10 index playerUnits directly. This
                                            // branch is only reached when targets[0] is below 10.
                                            targetUnits.addElement(playerUnits[this.playerUnits[this.activeSlot].targets[i]]);
                                        }
                                        if (targetUnits.size() > 0) {
                                            Unit[] units = new Unit[targetUnits.size()];
                                            targetUnits.copyInto(units);
                                            GameSaveData.useItemOnRole(units, this.battleItems[this.playerUnits[this.activeSlot].itemIndex][0]);
                                        }
                                    }
                                }
                                // itemIndex is reset even when no item was applied, so the next
                                // item action starts from 0.
                                this.playerUnits[this.activeSlot].itemIndex = 0;
                            } else if (playerUnits[activeSlot].targets[0] >= 10) {
                                //目标为敌方单位时不使用物品
                                this.playerUnits[this.activeSlot].itemIndex = 0;
                            }
                        } else if (playerUnits[activeSlot].command == 4) {
                            // 尝试捕获怪物
                            boolean caught = false;
                            // Example: max 100, HP 20, star 2 gives 100 / 40 = 2, times 10 = 20.
                            // Since 100 / 20 = 5 is at least 3, stats[10] 45 adds 4 for 24.
                            // Integer division comes before the times 10, so the base chance is a
                            // multiple of 10.
                            int roll = RandomUtil.random(1, 100);
                            // 捕获概率: 最大血量 / (当前血量 * 星值) * 10
                            int chance = enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[6] / (enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[1] * enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[7]) * 10;
                            // 目标剩余血量不超过三分之一时,加上主宠的属性加成
                            if ((enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[6] / enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[1]) >= 3) {
                                // The bonus comes from the slot 0 unit's stats[10],
                                // truncated. For example, 45 adds 4.
                                chance += (playerUnits[0].stats[10] / 10);
                            }
                            if (chance > 80) {
                                chance = 80;
                            }
                            // 未购买道具时,目标等级比主角高出9级以上则无法捕获
                            if (!SmsPurchaseScreen.powerUpPurchased && GameSaveData.roles[0].stats[0] < enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[0] - 9) {
                                chance = 0;
                            }
                            if (GameConfig2.debug) {
                                System.out.println("星值 " + enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[7]);
                                System.out.println("血量 " + enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[1] + "/" + enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[6]);
                                System.out.println("抓捕的成功概率为 " + chance + "%");
                            }
                            // The roll must be strictly below chance.
                            if (roll < chance) {
                                caught = true;
                                // A successful catch or a defend clears showNumbers, which stops
                                // the drawDamageNumbers pass below.
                                showNumbers = false;
                            }
                            if (caught) {
                                // The caught enemy's level, stats and growth spreads go to
                                // addPetWithStats under its monster id.
                                int level = enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[0];
                                int hp = enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[1];
                                int stat2 = enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[2];
                                int stat3 = enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[3];
                                int stat4 = enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[4];
                                int stat9 = enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[9];
                                int stat10 = enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[10];
                                int stat11 = enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[11];
                                int stat12 = enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[12];
                                int stat13 = enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[13];
                                int maxHp = enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[6];

                                short petId = petIds[this.playerUnits[this.activeSlot].targets[0] - 10];
                                GameSaveData.addPetWithStats(petId, -1, level, hp, stat2, stat3, stat4, stat9, stat10, stat11, stat12, stat13, maxHp);
                                enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[8] = 1;
                                captureMessageShown=true;
                                hintText="捕捉成功";
                                // captureMessageShown, hintText and messageTimer are set on both
                                // outcomes, so the result text is shown for either one.
                                messageTimer=10;

                                // Zeroing both stats[1] and hp makes the caught unit count
                                // as defeated when HP is committed. stats[8] = 1 is set before
                                // this.
                                enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].stats[1] = 0;
                                enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].hp=0;
                                GameSaveData.getFreePets();
                            } else {
                                captureMessageShown=true;
                                hintText="捕捉失败";
                                messageTimer=10;
                            }
                        } else if (playerUnits[activeSlot].command == 3) {
                            // 防御
                            showNumbers = false;
                            // Marking the actor as defending cuts damage to it to a fifth until
                            // the next round tick clears the flag.
                            playerUnits[activeSlot].defending = true;
                        }
                        // Marked done even when nothing was applied, so the action always moves
                        // on.
                        actionDone = true;
                    }
                }
                if (this.effectPlayed && this.actionDone) {
                    // While showNumbers holds, drawDamageNumbers runs every frame. Otherwise
                    // numbersDone is set, which makes updateDamageDisplay skip drawing the
                    // numbers.
                    if (this.showNumbers) {
                        this.drawDamageNumbers(graphics, 1);
                        return;
                    }
                    this.numbersDone = true;
                }
                return;
            }
        }

        private static void drawUnitSprite(Graphics graphics, Unit unit, int side) {
            short x;
            int y;
            // side == 0 positions by the unit's battle slot (homeX, homeY), and any other value by
            // its enemy sprite. y is raised by height.
            if (side == 0) {
                x = unit.homeX;
                y = unit.homeY - unit.height;
            } else {
                x = unit.monsterSprite.x;
                y = unit.monsterSprite.y - unit.height;
            }
            // Only one status sprite is drawn, checked in the order poison, stone, confusion.
            if (unit.poison[0] > 0) {
                if (unit.poisonSprite != null) {
                    unit.poisonSprite.x = x;
                    unit.poisonSprite.y = (short) y;
                    unit.poisonSprite.paint(graphics);
                    if (GameCanvas.instance.frameCount % 3 == 0) {
                        unit.poisonSprite.nextFrame(true);
                    }

                }
            } else if (unit.stone[0] > 0) {
                if (unit.stoneSprite != null) {
                    unit.stoneSprite.x = x;
                    unit.stoneSprite.y = (short) y;
                    unit.stoneSprite.paint(graphics);

                    if (GameCanvas.instance.frameCount % 3 == 0) {
                        unit.stoneSprite.nextFrame(true);
                    }
                }
            } else if (unit.confuseTurns > 0 && unit.confuseSprite != null) {
                unit.confuseSprite.x = x;
                unit.confuseSprite.y = (short) y;
                unit.confuseSprite.paint(graphics);

                if (GameCanvas.instance.frameCount % 3 == 0) {
                    unit.confuseSprite.nextFrame(true);
                }
            }
        }

        // targets是作用目标的编号数组,小于10为我方单位,否则减去10为敌方单位
        private void animateMove(Graphics graphics, byte[] targets) {
            // With neither a single-target nor a multi-target effect sprite, effectPlayed is set
            // at once so the action resolves without an animation.
            if (effectSprite == null && targetSprites == null) {
                // Ends the effect stage at once, so damage and numbers follow with no effect
                // animation.
                effectPlayed = true;
                return;
            }

            // The defaults mean no change: 100 percent scale and 0 offset.
            byte scaleX = 100;
            byte offsetX = 0;
            byte scaleY = 100;
            byte offsetY = 0;
            //特效位置的缩放和偏移参数取自二维数组的第一行
            if (effectSteps == null) {
                //如果二维数组为空,参数为100 0 100 0,即原样不动
                scaleX = 100;
                offsetX = 0;
                scaleY = 100;
                offsetY = 0;
            } else if (effectSteps != null) {
                // Example: a target at x 100 with row 0 holding 90 and -5 puts the effect at 100 *
                // 90 / 100 - 5 = 85.
                scaleX = effectSteps[0][0];
                offsetX = effectSteps[0][1];
                scaleY = effectSteps[0][2];
                offsetY = effectSteps[0][3];
            }
            if (!effectPlayed) {
                if (targets.length > 1) {							// 全体范围攻击
                    // Each target k is paired with targetSprites[k], so targetSprites must hold at
                    // least as many sprites as there are targets.
                    if (targets.length != targetSprites.length) {
                        System.out.println("new的时候有问题");
                    }
                    for (int k = 0; k < targets.length; ++k) {
                        short targetX = 0, targetY = 0;

                        if (targets[k] < 10) {
                            // Unless the action is a defend, targets blink by toggling visibility
                            // every second frame until the effect ends.
                            if (!defending && GameCanvas.instance.frameCount % 2 == 0) {
                                playerUnits[targets[k]].sprite.visible = !playerUnits[targets[k]].sprite.visible;
                            }
                            targetX = slotX[targets[k]];
                            targetY = slotY[targets[k]];
                        } else {
                            if (!defending && GameCanvas.instance.frameCount % 2 == 0) {
                                enemyUnits[targets[k] - 10].monsterSprite.visible = !enemyUnits[targets[k] - 10].monsterSprite.visible;
                            }
                            targetX = unitX[targets[k] - 10];
                            targetY = unitY[targets[k] - 10];
                        }
                        targetSprites[k].x = (short) (targetX * scaleX / 100 + offsetX);
                        targetSprites[k].y = (short) (targetY * scaleY / 100 + offsetY);

                        targetSprites[k].paint(graphics);
                        // At its last frame the effect rewinds and hides, and the target is shown
                        // again, so blinking never leaves it hidden.
                        if (targetSprites[k].getFrame() >= targetSprites[k].getFrameCount(0) - 1) {
                            targetSprites[k].setFrame(0);
                            targetSprites[k].visible = false;

                            if (targets[k] >= 10) {
                                enemyUnits[targets[k] - 10].monsterSprite.visible = true;    // 目标重新显示
                            } else if (targets[k] < 10) {
                                playerUnits[targets[k]].sprite.visible = true;    // 目标重新显示
                            }
                            // effectPlayed is set as soon as any one effect reaches its last
                            // frame, which ends the multi-target animation for all targets.
                            effectPlayed = true;
                        } else {
                            targetSprites[k].nextFrame(false);
                        }
                    }
                    return;
                }
                // 单体攻击
                short targetX = 0, targetY = 0;
                // A single target uses effectSprite, placed the same way.
                if (targets[0] >= 10) {
                    if (!defending && GameCanvas.instance.frameCount % 2 == 0) {
                        enemyUnits[targets[0] - 10].monsterSprite.visible = !enemyUnits[targets[0] - 10].monsterSprite.visible;
                    }
                    targetX = unitX[targets[0] - 10];
                    targetY = unitY[targets[0] - 10];
                } else {
                    if (!defending && GameCanvas.instance.frameCount % 2 == 0) {
                        playerUnits[targets[0]].sprite.visible = !playerUnits[targets[0]].sprite.visible;
                    }
                    targetX = slotX[targets[0]];
                    targetY = slotY[targets[0]];
                }
                effectSprite.x = (short) (targetX * scaleX / 100 + offsetX);
                effectSprite.y = (short) (targetY * scaleY / 100 + offsetY);
                effectSprite.paint(graphics);
                if (effectSprite.getFrame() >= effectSprite.getFrameCount(0) - 1) {
                    effectSprite.setFrame(0);
                    effectSprite.visible = false;
                    effectPlayed = true;
                    if (targets[0] >= 10) {
                        enemyUnits[targets[0] - 10].monsterSprite.visible = true;    // 目标重新显示
                    } else if (targets[0] < 10) {
                        playerUnits[targets[0]].sprite.visible = true;    // 目标重新显示
                    }
                } else {
                    effectSprite.nextFrame(false);
                }
            }
        }

        private void updateDamageDisplay(Graphics graphics) {
            // Only phase 1 calls this. It draws numbers for any unit whose pending hp is below the
            // shown value, then after the last headNumTable row commits pending HP.
            if (!numbersDone && headNumTable != null) {
                byte textOffsetY = this.headNumTable[this.frameIndex][1];
                byte textOffsetX = this.headNumTable[this.frameIndex][0];
                for (int i = 0; i < enemyUnits.length; i += 1) {
                    if (enemyUnits[i].hp < enemyUnits[i].stats[1]) {
                        graphics.setColor(16711680);
                        if (enemyUnits[i].animType == 0) {
                            // The number shown is hp minus the shown stats[1], which is negative for
                            // damage. It is only drawn when hp is below stats[1].
                            graphics.drawString(String.valueOf(enemyUnits[i].hp - enemyUnits[i].stats[1]), this.unitX[i], this.unitY[i] - enemyUnits[i].image.getHeight() + textOffsetY, 33);
                        } else {
                            TextUtil.drawOutlined(graphics, String.valueOf(enemyUnits[i].hp - enemyUnits[i].stats[1]), this.unitX[i] - textOffsetX, this.unitY[i] - enemyUnits[i].height + textOffsetY, 16711680, 16777215, 33);
                        }
                    }
                }


                for (int i = 0; i < playerUnits.length; i += 1) {
                    if (playerUnits[i] != null && playerUnits[i].hp < playerUnits[i].stats[3]) {
                        graphics.setColor(16711680);
                        TextUtil.drawOutlined(graphics, String.valueOf(playerUnits[i].hp - playerUnits[i].stats[3]), this.slotX[i] - textOffsetX, this.slotY[i] - playerUnits[i].height + textOffsetY, 16711680, 16777215, 33);
                    }
                }
            }
            // headNumTable is read outside the guard above, so it must already be loaded here.
            if (GameCanvas.instance.frameCount % 2 == 0) {
                this.frameIndex++;
                // The number display advances one row of headNumTable every second tick. After
                // the last row, the pending HP of every unit is committed at once.
                if (this.frameIndex > this.headNumTable.length - 1) {
                    this.numbersDone = true;
                    int totalHp = 0;
                    for (int j = 0; j < enemyUnits.length; j++) {
                        enemyUnits[j].stats[1] = enemyUnits[j].hp;
                        // Only enemies with a visible sprite are clamped to 0 and marked dead.
                        if (enemyUnits[j].stats[1] <= 0 && enemyUnits[j].monsterSprite != null && enemyUnits[j].monsterSprite.visible) {
                            enemyUnits[j].stats[1] = 0;
                            enemyUnits[j].hp = 0;
                            enemyUnits[j].alive = false;
                        }
                        // Only units with active set count toward the total. When that total reaches
                        // 0 the battle is settled, and the player units' HP is then never
                        // committed here.
                        if (enemyUnits[j].active) {
                            totalHp += enemyUnits[j].stats[1];
                        }
                    }
                    if (totalHp <= 0) {
                        settleBattle();
                        return;
                    }
                    for (int j = 0; j < playerUnits.length; j++) {
                        if (playerUnits[j] != null) {
                            // mp is captured at the same moment HP is committed, so both
                            // reflect the same finished action.
                            playerUnits[j].stats[3] = playerUnits[j].hp;
                            playerUnits[j].mp = playerUnits[j].stats[5];
                        }
                    }
                    // Only the unit in slot 0 decides defeat. Depending on Defaults.flagA,
                    // losing either goes to initMessages or opens the revive offer (code 7, as
                    // in processTurn) with nextId set to 1.
                    if (playerUnits[0].stats[3] == 0) {
                        if (Defaults.flagA) {
                            initMessages();
                            return;
                        }
                        SmsPurchaseScreen.loadConfig("/bin/smsmenu.bin");
                        GameCanvas.instance.scene.subMenu.startPurchase(7);
                        nextId = 1;
                        return;
                    }
                }
            }
        }

    /**
     * Draws floating numbers for the gap between live hp/mp and the shown values. Those are
     * stats[3] and stats[5] for the party, stats[1] and stats[13] for enemies. For
     * example, hp 70 against a shown 100 draws -30. Phase 1 covers party actions and phase 2 enemy
     * actions. After the last animation frame the live values are committed.
     */
    private void drawDamageNumbers(Graphics graphics, int phase) {
        // Numbers are drawn only until numbersDone; the offset row moves them as frameIndex grows.
        if (!this.numbersDone && this.headNumTable != null) {
            // These are the vertical and horizontal offsets from the current animation frame row, so
            // the text moves as frameIndex advances.
            final byte textOffsetY = this.headNumTable[this.frameIndex][1];
            final byte textOffsetX = this.headNumTable[this.frameIndex][0];
            if (phase == 1) {
                // For a party attack on enemies, numbers and miss labels show only on enemies
                // among the actor's targets. Party HP changes show as well, with gains drawn 50 px
                // lower.
                if (this.attackMode == 1) {
                    for (int i = 0; i < this.enemyUnits.length; ++i) {
                        // enemy targets are numbered from 10 upwards
                        if (this.playerUnits[this.activeSlot] != null && TextUtil.contains(this.playerUnits[this.activeSlot].targets, i + 10)) {
                            if (this.enemyUnits[i].hp < this.enemyUnits[i].stats[1]) {
                                final int shwDam = this.enemyUnits[i].hp - this.enemyUnits[i].stats[1];
                                graphics.setColor(16711680);
                                // Enemies with animType 0 are placed by image height, and the
                                // rest by their height field.
                                if (this.enemyUnits[i].animType == 0) {
                                    graphics.drawString(String.valueOf(shwDam), this.unitX[i], this.unitY[i] - this.enemyUnits[i].image.getHeight() + textOffsetY, 33);
                                }
                                else {
                                    TextUtil.drawOutlined(graphics, String.valueOf(shwDam), this.unitX[i] - textOffsetX, this.unitY[i] - this.enemyUnits[i].height + textOffsetY, 16711680, 16777215, 33);
                                }
                            }
                            if (this.enemyUnits[i].missed) {
                                graphics.setColor(61695);
                                graphics.drawString("\u95ea\u907f", this.unitX[i] - textOffsetX, this.unitY[i] - this.enemyUnits[i].height + textOffsetY, 33);
                            }
                        }
                    }
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        if (this.playerUnits[i] != null) {
                            if (this.playerUnits[i].hp > this.playerUnits[i].stats[3]) {
                                final int shwDam = this.playerUnits[i].hp - this.playerUnits[i].stats[3];
                                graphics.setColor(16711680);
                                TextUtil.drawOutlined(graphics, "+" + String.valueOf(shwDam), this.slotX[i] - textOffsetX, this.slotY[i] - this.playerUnits[i].height + 50 + textOffsetY, 16711680, 16777215, 33);
                            }
                            else if (this.playerUnits[i].hp < this.playerUnits[i].stats[3]) {
                                final int shwDam = this.playerUnits[i].hp - this.playerUnits[i].stats[3];
                                graphics.setColor(16711680);
                                TextUtil.drawOutlined(graphics, String.valueOf(shwDam), this.slotX[i] - textOffsetX, this.slotY[i] - this.playerUnits[i].height + textOffsetY, 16711680, 16777215, 33);
                            }
                            if (this.playerUnits[i].mp > this.playerUnits[i].stats[5]) {
                                final int shwDam = this.playerUnits[i].mp - this.playerUnits[i].stats[5];
                                graphics.setColor(61695);
                                TextUtil.drawOutlined(graphics, "+" + String.valueOf(shwDam), this.slotX[i] - textOffsetX, this.slotY[i] - this.playerUnits[i].height + textOffsetY, 61695, 16777215, 33);
                            }
                        }
                    }
                }
                else if (this.attackMode == 3) {
                    // For a party action on allies, only targeted members show changes, and MP
                    // gains sit one line lower.
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        if (this.playerUnits[this.activeSlot] != null && TextUtil.contains(this.playerUnits[this.activeSlot].targets, i)) {
                            if (this.playerUnits[i].hp > this.playerUnits[i].stats[3]) {
                                final int shwDam = this.playerUnits[i].hp - this.playerUnits[i].stats[3];
                                graphics.setColor(16711680);
                                TextUtil.drawOutlined(graphics, "+" + String.valueOf(shwDam), this.slotX[i] - textOffsetX, this.slotY[i] - this.playerUnits[i].height + textOffsetY, 16711680, 16777215, 33);
                            }
                            else if (this.playerUnits[i].hp < this.playerUnits[i].stats[3]) {
                                final int shwDam = this.playerUnits[i].hp - this.playerUnits[i].stats[3];
                                graphics.setColor(16711680);
                                TextUtil.drawOutlined(graphics, String.valueOf(shwDam), this.slotX[i] - textOffsetX, this.slotY[i] - this.playerUnits[i].height + textOffsetY, 16711680, 16777215, 33);
                            }
                            if (this.playerUnits[i].missed) {
                                graphics.setColor(61695);
                                graphics.drawString("\u95ea\u907f", this.slotX[i] - textOffsetX, this.slotY[i] - this.playerUnits[i].height + textOffsetY, 33);
                            }
                            if (this.playerUnits[i].mp > this.playerUnits[i].stats[5]) {
                                final int shwDam = this.playerUnits[i].mp - this.playerUnits[i].stats[5];
                                graphics.setColor(61695);
                                TextUtil.drawOutlined(graphics, "+" + String.valueOf(shwDam), this.slotX[i] - textOffsetX, this.slotY[i] - this.playerUnits[i].height + TextUtil.lineHeight + textOffsetY, 61695, 16777215, 33);
                            }
                        }
                    }
                }
            }
            // attackMode 4 is an enemy acting on enemies, whose enemyTargets codes start at 10.
            // attackMode 2 is an enemy acting on the party.
            if (phase == 2) {
                if (this.attackMode == 4) {
                    for (int i = 0; i < this.enemyUnits.length; ++i) {
                        if (TextUtil.contains(this.enemyTargets, i + 10)) {
                            if (this.enemyUnits[i].hp > this.enemyUnits[i].stats[1]) {
                                final int shwDam = this.enemyUnits[i].hp - this.enemyUnits[i].stats[1];
                                TextUtil.drawOutlined(graphics, "+" + String.valueOf(shwDam), this.unitX[i], this.unitY[i] - this.enemyUnits[i].height + textOffsetY, 16711680, 16777215, 33);
                            }
                            else if (this.enemyUnits[i].hp < this.enemyUnits[i].stats[1]) {
                                final int shwDam = this.enemyUnits[i].hp - this.enemyUnits[i].stats[1];
                                graphics.setColor(16711680);
                                graphics.drawString(String.valueOf(shwDam), this.unitX[i], this.unitY[i] - this.enemyUnits[i].height + textOffsetY, 33);
                            }
                            if (this.enemyUnits[i].missed) {
                                graphics.setColor(61695);
                                graphics.drawString("\u95ea\u907f", this.unitX[i] - textOffsetX, this.unitY[i] - this.enemyUnits[i].height + textOffsetY, 33);
                            }
                        }
                    }
                }
                else if (this.attackMode == 2) {
                    // For an enemy attack on the party, targeted members show changes and misses,
                    // and every enemy's change shows as well.
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        if (TextUtil.contains(this.enemyTargets, i)) {
                            if (this.playerUnits[i].hp > this.playerUnits[i].stats[3]) {
                                final int shwDam = this.playerUnits[i].hp - this.playerUnits[i].stats[3];
                                graphics.setColor(16711680);
                                TextUtil.drawOutlined(graphics, "+" + String.valueOf(shwDam), this.slotX[i] - textOffsetX, this.slotY[i] - this.playerUnits[i].height + textOffsetY, 16711680, 16777215, 33);
                            }
                            else if (this.playerUnits[i].hp < this.playerUnits[i].stats[3]) {
                                final int shwDam = this.playerUnits[i].hp - this.playerUnits[i].stats[3];
                                graphics.setColor(16711680);
                                TextUtil.drawOutlined(graphics, String.valueOf(shwDam), this.slotX[i] - textOffsetX, this.slotY[i] - this.playerUnits[i].height + textOffsetY, 16711680, 16777215, 33);
                            }
                            if (this.playerUnits[i].missed) {
                                graphics.setColor(61695);
                                graphics.drawString("\u95ea\u907f", this.slotX[i] - textOffsetX, this.slotY[i] - this.playerUnits[i].height + textOffsetY, 33);
                            }
                        }
                    }
                    for (int i = 0; i < this.enemyUnits.length; ++i) {
                        if (this.enemyUnits[i].hp > this.enemyUnits[i].stats[1]) {
                            final int shwDam = this.enemyUnits[i].hp - this.enemyUnits[i].stats[1];
                            graphics.setColor(16711680);
                            TextUtil.drawOutlined(graphics, "+" + String.valueOf(shwDam), this.unitX[i], this.unitY[i] - this.enemyUnits[i].height + textOffsetY, 16711680, 16777215, 33);
                        }
                        if (this.enemyUnits[i].hp < this.enemyUnits[i].stats[1]) {
                            final int shwDam = this.enemyUnits[i].hp - this.enemyUnits[i].stats[1];
                            graphics.setColor(16711680);
                            TextUtil.drawOutlined(graphics, String.valueOf(shwDam), this.unitX[i], this.unitY[i] - this.enemyUnits[i].height + textOffsetY, 16711680, 16777215, 33);
                        }
                    }
                }
            }
        }
        // advance the animation every other tick; at its end the shown values become the real ones
        if (GameCanvas.instance.frameCount % 2 == 0) {
            ++this.frameIndex;
            // With 12 rows, the numbers stay up for 12 steps, one every second frame, before the
            // values commit.
            if (this.frameIndex > this.headNumTable.length - 1) {
                this.numbersDone = true;
                // Enemy HP and MP are committed. A visible enemy at 0 or below is marked dead and
                // starts enemyFading.
                for (int i = 0; i < this.enemyUnits.length; ++i) {
                    this.enemyUnits[i].stats[1] = this.enemyUnits[i].hp;
                    // Only enemies whose monsterSprite is visible are clamped to 0 and marked dead.
                    // Others keep hp at or below zero and stay alive.
                    if (this.enemyUnits[i].stats[1] <= 0 && (this.enemyUnits[i].monsterSprite != null && this.enemyUnits[i].monsterSprite.visible)) {
                        this.enemyUnits[i].stats[1] = 0;
                        this.enemyUnits[i].hp = 0;
                        this.enemyUnits[i].alive = false;
                        this.enemyFading = true;
                    }
                    this.enemyUnits[i].stats[13] = this.enemyUnits[i].mp;
                }
                for (int i = 0; i < this.playerUnits.length; ++i) {
                    if (this.playerUnits[i] != null) {
                        this.playerUnits[i].stats[3] = this.playerUnits[i].hp;
                        // A party member with a visible sprite at 0 hp has its effects cleared through
                        // resetEffects. sprite is read without a null check.
                        if (this.playerUnits[i].stats[3] <= 0 && this.playerUnits[i].sprite.visible) {
                            this.playerUnits[i].stats[3] = 0;
                            this.playerUnits[i].hp = 0;
                            resetEffects(this.playerUnits[i]);
                        }
                        // MP and HP are clamped to their maxima, stats[17] and stats[16].
                        this.playerUnits[i].stats[5] = this.playerUnits[i].mp;
                        if (this.playerUnits[i].stats[5] > this.playerUnits[i].stats[17]) {
                            this.playerUnits[i].stats[5] = this.playerUnits[i].stats[17];
                        }
                        if (this.playerUnits[i].stats[3] > this.playerUnits[i].stats[16]) {
                            this.playerUnits[i].stats[3] = this.playerUnits[i].stats[16];
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the turn of enemy enemyIndex. actionKind 0 attacks, 1 uses a skill and 3 defends.
     * Nothing happens while inactive or once the enemy's shown hp is 0 or less.
     */
    private void drawBattleAction(Graphics graphics) {
        if (!this.active) {
            return;
        }
        // Runs only while the acting enemy's shown HP is above 0.
        if (this.enemyUnits[this.enemyIndex].stats[1] > 0) {
            if (this.actionKind == 1 && !this.messageShown) {
                // chosenSkill is mapped through GameSaveData.indexOfSkill to an index into
                // MonsterData.names.
                final String skillName = MonsterData.names[GameSaveData.indexOfSkill(this.chosenSkill)];
                GameCanvas.instance.scene.showMessage(skillName, (short)20);
                this.messageShown = true;
            }
            else if (this.actionKind == 3 && !this.messageShown) {
                GameCanvas.instance.scene.showMessage("\u9632\u5FA1", (short)30);
                this.defending = true;
                this.messageShown = true;
            }
            // The effect plays once the enemy's attack animation has finished.
            if (this.attackDone && !this.effectPlayed) {
                this.animateMove(graphics, this.enemyTargets);
            }
            // actionDone makes sure the effects are applied only once per action.
            if (this.attackDone && this.effectPlayed && !this.actionDone) {
                if (this.actionKind == 0) {
                    if (this.attackMode == 2) {
                        for (int i = 0; i < this.enemyTargets.length; ++i) {
                            // A target with stone[0] above zero is always hit. Otherwise
                            // rollHit decides.
                            if (this.playerUnits[this.enemyTargets[i]].stone[0] > 0 || this.rollHit(this.enemyUnits[this.enemyIndex], this.playerUnits[this.enemyTargets[i]], 0)) {
                                // Damage is attack * (200 + elementAdvantage) / 100 - defense + a
                                // RandomUtil.random(0, 5) roll, in integer maths. For example,
                                // attack 30, advantage 0, defense 20 and roll 3 gives 60 - 20 + 3
                                // = 43.
                                final int rate = elementAdvantage(this.enemyUnits[this.enemyIndex], this.playerUnits[this.enemyTargets[i]]) + 200;
                                final int randomValue = RandomUtil.random(0, 5);
                                int hurtDamage = this.enemyUnits[this.enemyIndex].attack * rate / 100 - this.playerUnits[this.enemyTargets[i]].defense + randomValue;
                                if (this.playerUnits[this.enemyTargets[i]].defending) {
                                    hurtDamage /= 5;
                                }
                                if (hurtDamage <= 0) {
                                    hurtDamage = 1;
                                }
                                this.playerUnits[this.enemyTargets[i]].hp -= hurtDamage;
                            }
                            else {
                                this.playerUnits[this.enemyTargets[i]].missed = true;
                            }
                        }
                    }
                    else if (this.attackMode == 4) {
                        // enemyTargets hold enemy codes offset by 10, so 10 is subtracted to index
                        // enemyUnits. stats[3] serves as the defense.
                        for (int i = 0; i < this.enemyTargets.length; ++i) {
                            // Enemy-on-enemy attacks use the target's stats[3] as defense instead
                            // of its defense field.
                            if (this.enemyUnits[this.enemyTargets[i] - 10].stone[0] > 0 || this.rollHit(this.enemyUnits[this.enemyIndex], this.enemyUnits[this.enemyTargets[i] - 10], 0)) {
                                final int rate = elementAdvantage(this.enemyUnits[this.enemyIndex], this.enemyUnits[this.enemyTargets[i] - 10]) + 200;
                                final int randomValue = RandomUtil.random(0, 5);
                                int hurtDamage = this.enemyUnits[this.enemyIndex].attack * rate / 100 - this.enemyUnits[this.enemyTargets[i] - 10].stats[3] + randomValue;
                                if (this.enemyUnits[this.enemyTargets[i] - 10].defending) {
                                    hurtDamage /= 5;
                                }
                                // The damage floor is 1 here as well.
                                if (hurtDamage <= 1) {
                                    hurtDamage = 1;
                                }
                                this.enemyUnits[this.enemyTargets[i] - 10].hp -= hurtDamage;
                            }
                            else {
                                this.enemyUnits[this.enemyTargets[i] - 10].missed = true;
                            }
                        }
                    }
                }
                else if (this.actionKind == 1) {
                    // Skills resolve through castSkill, with attackMode choosing attacker and
                    // target.
                    castSkill(this.chosenSkill);
                }
                else if (this.actionKind == 3) {
                    // Clearing showNumbers makes the next pass end the turn without drawing
                    // numbers.
                    this.showNumbers = false;
                    this.enemyUnits[this.enemyIndex].defending = true;
                }
                this.actionDone = true;
            }
            // Without numbers the action ends at once; otherwise phase-2 numbers run until they
            // commit.
            if (this.effectPlayed && this.actionDone) {
                if (!this.showNumbers) {
                    this.numbersDone = true;
                    return;
                }
                this.drawDamageNumbers(graphics, 2);
            }
        }
    }

    /**
     * Builds the result lines into labels and grants experience, level-ups, money, meat and drops.
     * Then it clears resultPage and sets battlePhase to 4. Each line added also appends one 0 to
     * damageNum.
     */
    public final void settleBattle() {
        // damageTable collects the result lines. Money and experience are added up before any line
        // is built.
        final Vector damageTable = new Vector();
        int exp = 0;
        int money = 0;
        for (int i = 0; i < this.playerUnits.length; ++i) {
            if (this.playerUnits[i] != null) {
                // Living party members with ids 61 to 66 earn 60 money with equipment 158, or else
                // 30 with 157.
                if (this.playerUnits[i].id >= 61 && this.playerUnits[i].id <= 66 && this.playerUnits[i].stats[3] > 0) {
                    if (TextUtil.contains(this.playerUnits[i].equipIds, 158)) {
                        money += 60;
                    }
                    else if (TextUtil.contains(this.playerUnits[i].equipIds, 157)) {
                        money += 30;
                    }
                }
            }
        }
        // Only enemies with stats[8] equal to 0 give experience or drops.
        for (int i = 0; this.enemyUnits != null && i < this.enemyUnits.length; ++i) {
            // Caught enemies, with stats[8] set, add no experience.
            if (this.enemyUnits[i].stats[8] == 0) {
                exp += this.enemyUnits[i].stats[5];
            }
        }
        damageTable.addElement("\u6218\u6597\u80DC\u5229");
        this.damageNum = TextUtil.append(this.damageNum, 0);
        // With upgradeLevel above 1 and some experience, a line names the multiplier.
        if (exp > 0 && SmsPurchaseScreen.upgradeLevel > 1) {
            damageTable.addElement(SmsPurchaseScreen.upgradeLevel + "\u500D\u7ECF\u9A8C\u72B6\u6001");
            this.damageNum = TextUtil.append(this.damageNum, 0);
        }
        // The equipment and item tables are loaded so drop names can be looked up.
        if (Equipment.names == null) {
            Equipment.loadTables();
        }
        GameSaveData.loadItems();
        if (exp > 0) {
            for (int i = 0; i < this.playerUnits.length; ++i) {
                if (this.playerUnits[i] != null) {
                    // Each member gets the full total, not a share: enemies giving 49 and 13 make
                    // 62, doubled to 124 at upgradeLevel 2.
                    int showTxt3 = 0;
                    for (int j = 0; this.enemyUnits != null && j < this.enemyUnits.length; ++j) {
                        if (this.enemyUnits[j].stats[8] == 0) {
                            showTxt3 += this.enemyUnits[j].stats[5];
                        }
                    }
                    if (SmsPurchaseScreen.upgradeLevel > 1) {
                        showTxt3 *= SmsPurchaseScreen.upgradeLevel;
                    }
                    // The lead is always credited, even at 0 HP. Its level gains come from its
                    // role section in upgrade.bin.
                    if (i == 0) {
                        damageTable.addElement(this.playerUnits[i].name + "+" + showTxt3);
                        this.damageNum = TextUtil.append(this.damageNum, 0);
                        final String upgradeFile = TextUtil.readText("/bin/upgrade.bin");
                        final String upgradeTxt = TextUtil.extractSection(upgradeFile, "role" + this.playerUnits[i].id + ":", "role" + this.playerUnits[i].id + "End");
                        final String upgradeTxt2 = TextUtil.extractSection(upgradeTxt, "status:", "statusEnd");
                        this.playerUnits[i].stats[1] += showTxt3;
                        // Levels rise while experience, stats[1], reaches stats[2]. Leftover
                        // experience is discarded, and the next need is (level + 1)^2 * 10, so
                        // reaching level 4 sets 250.
                        while (this.playerUnits[i].stats[1] >= this.playerUnits[i].stats[2]) {
                            this.playerUnits[i].stats[0]++;
                            // Each lead level adds 3 to stats[15] and the role's upgrade gains to
                            // stats 4, 6, 7, 8 and 9.
                            this.playerUnits[i].stats[15] += 3;
                            this.playerUnits[i].stats[25] = this.playerUnits[i].stats[2];
                            final int nextLevel = this.playerUnits[i].stats[0] + 1;
                            this.playerUnits[i].stats[1] = 0;
                            this.playerUnits[i].stats[25] = 0;
                            this.playerUnits[i].stats[2] = nextLevel * nextLevel * 10;
                            this.playerUnits[i].stats[4] += TextUtil.getInt(upgradeTxt2, "hp");
                            this.playerUnits[i].stats[6] += TextUtil.getInt(upgradeTxt2, "mp");
                            this.playerUnits[i].stats[7] += TextUtil.getInt(upgradeTxt2, "attack");
                            this.playerUnits[i].stats[8] += TextUtil.getInt(upgradeTxt2, "def");
                            this.playerUnits[i].stats[9] += TextUtil.getInt(upgradeTxt2, "speed");
                            // stats[10] grows by 2 per level, capped at 100.
                            this.playerUnits[i].stats[10] += 2;
                            if (this.playerUnits[i].stats[10] > 100) {
                                this.playerUnits[i].stats[10] = 100;
                            }
                            damageTable.addElement(this.playerUnits[i].name + "\u5347\u5230" + this.playerUnits[i].stats[0] + "\u7EA7");
                            this.damageNum = TextUtil.append(this.damageNum, 0);
                            // GameSaveData.writeStats runs before the refill, so hp is
                            // restored to stats[16] as that call leaves it.
                            GameSaveData.writeStats(this.playerUnits[i]);
                            this.playerUnits[i].stats[3] = this.playerUnits[i].stats[16];
                        }
                    }
                    else {
                        // Companions at 0 HP get no experience.
                        if (this.playerUnits[i].stats[3] <= 0) {
                            continue;
                        }
                        damageTable.addElement(this.playerUnits[i].name + "+" + showTxt3);
                        this.damageNum = TextUtil.append(this.damageNum, 0);
                        this.playerUnits[i].stats[1] += showTxt3;
                        while (this.playerUnits[i].stats[1] >= this.playerUnits[i].stats[2]) {
                            this.playerUnits[i].stats[0]++;
                            this.playerUnits[i].stats[25] = this.playerUnits[i].stats[2];
                            final int nextLevel = this.playerUnits[i].stats[0] + 1;
                            this.playerUnits[i].stats[1] = 0;
                            this.playerUnits[i].stats[25] = 0;
                            this.playerUnits[i].stats[2] = nextLevel * nextLevel * 10;
                            // Companion growth comes from applyGrowth, then HP and MP are refilled
                            // to their maxima.
                            GameSaveData.applyGrowth(this.playerUnits[i]);
                            this.playerUnits[i].stats[3] = this.playerUnits[i].stats[16];
                            this.playerUnits[i].stats[5] = this.playerUnits[i].stats[17];
                            damageTable.addElement(this.playerUnits[i].name + "\u5347\u5230" + this.playerUnits[i].stats[0] + "\u7EA7");
                            this.damageNum = TextUtil.append(this.damageNum, 0);
                        }
                    }
                }
            }
        }
        // The party is written back before items and money are added to the save.
        GameSaveData.updatePetsFromRoles(this.playerUnits);
        if (money > 0) {
            damageTable.addElement("\u83B7\u5F97\u91D1\u5E01" + money);
            this.damageNum = TextUtil.append(this.damageNum, 0);
            GameSaveData.money += money;
        }
        // Meat: rolls below 10 give item 10, 10 to 24 item 9, 25 to 44 item 8, and higher rolls
        // nothing.
        int meatRoll = RandomUtil.random(0, 100);
        if (meatRoll < 10) {
            damageTable.addElement("\u83B7\u5F97\u4F18\u8D28\u8089");
            this.damageNum = TextUtil.append(this.damageNum, 0);
            GameSaveData.addItem(10, 1);
        }
        else if (meatRoll < 25) {
            damageTable.addElement("\u83B7\u5F97\u666E\u901A\u8089");
            this.damageNum = TextUtil.append(this.damageNum, 0);
            GameSaveData.addItem(9, 1);
        }
        else if (meatRoll < 45) {
            damageTable.addElement("\u83B7\u5F97\u52A3\u8D28\u8089");
            this.damageNum = TextUtil.append(this.damageNum, 0);
            GameSaveData.addItem(8, 1);
        }
        // Row j of itemDrops belongs to enemy j. itemDropRates[j][k] is a chance compared
        // against RandomUtil.random(0, 100), and featureUnlocked doubles it, so 15 becomes 30.
        // With no chance entry the item always drops.
        for (int j = 0; this.itemDrops != null && j < this.itemDrops.length; ++j) {
            for (int k = 0; this.itemDrops[j] != null && k < this.itemDrops[j].length; ++k) {
                if (this.enemyUnits[j].stats[8] == 0) {
                    // Caught enemies, with stats[8] set, give no drops.
                    boolean dropped = true;
                    if (this.itemDropRates[j] != null && k < this.itemDropRates[j].length) {
                        int stroageSlot2 = this.itemDropRates[j][k];
                        if (SmsPurchaseScreen.featureUnlocked) {
                            stroageSlot2 <<= 1;
                        }
                        final int dropRand = RandomUtil.random(0, 100);
                        dropped = (dropRand <= stroageSlot2);
                    }
                    if (dropped) {
                        final int itemSlot = GameSaveData.indexOfItem(this.itemDrops[j][k]);
                        // Ids outside the item table print a message and are not added.
                        if (itemSlot < GameSaveData.itemNames.length) {
                            boolean listed = false;
                            // The line is listed once per item name, but each drop still adds one
                            // item.
                            for (int l = 0; l < damageTable.size(); ++l) {
                                if (((String)damageTable.elementAt(l)).equals("\u83B7\u5F97" + GameSaveData.itemNames[itemSlot])) {
                                    listed = true;
                                }
                            }
                            if (!listed) {
                                damageTable.addElement("\u83B7\u5F97" + GameSaveData.itemNames[itemSlot]);
                                this.damageNum = TextUtil.append(this.damageNum, 0);
                            }
                            GameSaveData.addItem(this.itemDrops[j][k], 1);
                        }
                        else {
                            System.out.println("\u654C\u4EBA" + this.unitNames[j] + "\u7684\u9053\u5177" + this.itemDrops[j][k] + "\u8D8A\u754C");
                        }
                    }
                }
            }
        }
        // Equipment chances are out of 1000 and doubled under featureUnlocked, so an entry of 25 hits
        // when the roll is at most 25, or at most 50 when doubled. With no chance entry the drop
        // is certain.
        for (int m = 0; this.equipDrops != null && m < this.equipDrops.length; ++m) {
            for (int k = 0; this.equipDrops[m] != null && k < this.equipDrops[m].length; ++k) {
                if (this.enemyUnits[m].stats[8] == 0) {
                    boolean dropped = true;
                    if (this.equipDropRates[m] != null && k < this.equipDropRates[m].length) {
                        int dropChance = this.equipDropRates[m][k];
                        if (SmsPurchaseScreen.featureUnlocked) {
                            dropChance <<= 1;
                        }
                        final int dropRand = RandomUtil.random(0, 1000);
                        dropped = (dropRand <= dropChance);
                    }
                    if (dropped) {
                        // The equipment tables are reloaded before each lookup.
                        Equipment.loadTables();
                        final int equipSlot = GameSaveData.indexOfEquip(this.equipDrops[m][k]);
                        if (equipSlot < Equipment.names.length) {
                            boolean listed = false;
                            for (int n = 0; n < damageTable.size(); ++n) {
                                if (((String)damageTable.elementAt(n)).equals("\u83B7\u5F97" + Equipment.names[equipSlot])) {
                                    listed = true;
                                }
                            }
                            if (!listed) {
                                damageTable.addElement("\u83B7\u5F97" + Equipment.names[equipSlot]);
                                this.damageNum = TextUtil.append(this.damageNum, 0);
                            }
                            // Each enemy gives at most one piece of equipment: the first drop ends
                            // that enemy's loop.
                            GameSaveData.addEquipToBag(this.equipDrops[m][k], 1);
                            break;
                        }
                        System.out.println("\u654C\u4EBA" + this.unitNames[m] + "\u7684\u88C5\u5907" + this.equipDrops[m][k] + "\u8D8A\u754C");
                        break;
                    }
                }
            }
        }
        if (damageTable.size() > 0) {
            this.labels = new String[damageTable.size()];
            damageTable.copyInto(this.labels);
        }
        // The results start at page 0 in phase 4.
        this.resultPage = 0;
        this.battlePhase = 4;
    }

    // ==================== 普攻 / 技能 ====================

    /**
     * Sums a bonus for each of skill ids 164, 167, 166 and 165, which read element slots 0, 1, 2
     * and 3 in that order. Each adds (actionIds[i] - baseElements[i]) * factor / 10. The factor is
     * stats[22] for side 0 and stats[2] otherwise. Example: element 5 over a base of 2 with a
     * factor of 30 gives 3 * 30 / 10 = 9. A drop below base gives a negative bonus, and a repeated
     * id counts twice. A null skillIds yields 0.
     */
    private static int attributeBonus(Unit unit, int side) {
        int bonus = 0;
        if (unit.skillIds != null) {
            for (int k = 0; k < unit.skillIds.length; k++) {
                if (unit.skillIds[k] == 164) {
                    if (unit.actionIds[0] - unit.baseElements[0] != 0) {
                        if (side == 0) {
                            bonus += (unit.actionIds[0] - unit.baseElements[0]) * unit.stats[22] / 10;
                        } else {
                            bonus += (unit.actionIds[0] - unit.baseElements[0]) * unit.stats[2] / 10;
                        }
                    }
                } else if (unit.skillIds[k] == 167) {
                    if (unit.actionIds[1] - unit.baseElements[1] != 0) {
                        if (side == 0) {
                            bonus += (unit.actionIds[1] - unit.baseElements[1]) * unit.stats[22] / 10;
                        } else {
                            bonus += (unit.actionIds[1] - unit.baseElements[1]) * unit.stats[2] / 10;
                        }
                    }
                } else if (unit.skillIds[k] == 166) {
                    if (unit.actionIds[2] - unit.baseElements[2] != 0) {
                        if (side == 0) {
                            bonus += (unit.actionIds[2] - unit.baseElements[2]) * unit.stats[22] / 10;
                        } else {
                            bonus += (unit.actionIds[2] - unit.baseElements[2]) * unit.stats[2] / 10;
                        }
                    }
                } else if (unit.skillIds[k] == 165) {
                    if (unit.actionIds[3] - unit.baseElements[3] != 0) {
                        if (side == 0) {
                            bonus += (unit.actionIds[3] - unit.baseElements[3]) * unit.stats[22] / 10;
                        } else {
                            bonus += (unit.actionIds[3] - unit.baseElements[3]) * unit.stats[2] / 10;
                        }
                    }
                }
            }
        }
        return bonus;
    }

    private static int elementAdvantage(Unit attacker, Unit target) {
        // Elements form a cycle: each positive attacker element gains against the next slot and
        // loses against the previous one, with slot 3 beating slot 0. Attacker 3, 0, 0, 0 against
        // target 0, 2, 0, 1 gives 3 * 2 - 3 * 1 = 3. Callers add it to 200 as a damage percent.
        int total = 0;
        for (int element = 0; element < 4; element++) {
            if (attacker.actionIds[element] > 0) {
                if (element == 0) {
                    if (target.actionIds[element + 1] > 0) {
                        total += attacker.actionIds[element] * target.actionIds[element + 1];
                    }
                    if (target.actionIds[3] > 0) {
                        total -= attacker.actionIds[element] * target.actionIds[3];
                    }
                } else if (element == 1) {
                    if (target.actionIds[element + 1] > 0) {
                        total += attacker.actionIds[element] * target.actionIds[element + 1];
                    }
                    if (target.actionIds[element - 1] > 0) {
                        total -= attacker.actionIds[element] * target.actionIds[element - 1];
                    }
                } else if (element == 2) {
                    if (target.actionIds[element + 1] > 0) {
                        total += attacker.actionIds[element] * target.actionIds[element + 1];
                    }
                    if (target.actionIds[element - 1] > 0) {
                        total -= attacker.actionIds[element] * target.actionIds[element - 1];
                    }
                } else if (element == 3) {
                    if (target.actionIds[0] > 0) {
                        total += attacker.actionIds[element] * target.actionIds[0];
                    }
                    if (target.actionIds[element - 1] > 0) {
                        total -= attacker.actionIds[element] * target.actionIds[element - 1];
                    }
                }
            }
        }
        return total;
    }

    /**
     * Base chance is level * 100 / (level + target.stats[0]) + level / 10, so the two levels must not
     * sum to 0. Every non-null target equipment then subtracts its dodgeBonus and dodgeStat. Example: two
     * level-10 units give 50 + 1 = 51, and with modifier 0 the final chance is 91.
     */
    private static boolean rollHit(Unit attacker, Unit target, int modifier) {
        boolean hit = false;
        // A hit needs a roll at most equal to chance, so a chance of 100 or more always hits.
        int roll = RandomUtil.random(1, 100);
        int level = attacker.stats[0];
        int baseChance = level * 100 / (level + target.stats[0]) + level / 10;
        // Each equipment piece lowers the chance by its dodgeBonus and its dodgeStat when they are
        // positive.
        for (int k = 0; target.equips != null && k < target.equips.length; k++) {
            if (target.equips[k] != null && target.equips[k].dodgeBonus > 0) {
                baseChance -= target.equips[k].dodgeBonus;
            }
            if (target.equips[k] != null && target.equips[k].dodgeStat > 0) {
                baseChance -= target.equips[k].dodgeStat;
            }
        }
        int chance = baseChance + modifier;
        chance += 20;
        chance += 20;

        if (GameConfig2.debug) {
            System.out.println("敌人攻击命中+20");
        }
        if (roll <= chance) {
            hit = true;
        }
        return hit;
    }

    // Applies the named skill; attacker and target are picked according to attackMode.
    private void castSkill(int skillId) {
        // Both default to the active player unit, so an attackMode outside 1..4 casts the skill on
        // its own caster. Player targets[0] and enemyTargets[0] number enemy slots from 10, hence
        // the - 10 in modes 1 and 4.
        Unit attacker = playerUnits[activeSlot];
        // Skills are matched by name. Each branch spends the cost from the caster's pending mp and
        // changes pending hp or status; the loops at the end then clamp the results.
        Unit target = playerUnits[activeSlot];
        if (attackMode == 1) {
            attacker = playerUnits[activeSlot];
            target = enemyUnits[playerUnits[activeSlot].targets[0] - 10];
        } else if (attackMode == 2) {
            attacker = enemyUnits[enemyIndex];
            target = playerUnits[enemyTargets[0]];
        } else if (attackMode == 3) {
            attacker = playerUnits[activeSlot];
            target = playerUnits[playerUnits[activeSlot].targets[0]];
        } else if (attackMode == 4) {
            attacker = enemyUnits[enemyIndex];
            target = enemyUnits[enemyTargets[0] - 10];
        }

        // damage is reused by the defending step in the loops at the end.
        int damage;
        if (MonsterData.names == null) {
            MonsterData.loadTables();
        }
        String name;
        // names and costs are read at index - 1, i.e. the position given by indexOfSkill.
        int index = GameSaveData.indexOfSkill(skillId) + 1;
        if ((name = MonsterData.names[index - 1]).equals("猛毒1") || name.equals("猛毒2") || name.equals("猛毒3") || name.equals("猛毒4") || name.equals("猛毒5")) {
            int[][] table = {{2, 2, 5}, {2, 2, 7}, {3, 2, 8}, {4, 2, 10}, {4, 2, 12}};
            // The level is the name's trailing digit, so 猛毒3 uses row 2.
            int levelRow = TextUtil.toInt(name.substring(2)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            // A target for which hasEffect is true, or with immuneTurns above 0, always misses without
            // a roll.
            if (!hasEffect(target) && target.immuneTurns <= 0) {
                // Rolls up to 50 poison the target: poison[0] gets a turn count from the row's
                // first two values, and poison[1] the percent from the third.
                if (RandomUtil.random(0, 100) <= 50) {
                    target.poison[0] = (byte) RandomUtil.random(table[levelRow][0], table[levelRow][1]);
                    target.poison[1] = (byte) table[levelRow][2];
                } else {
                    target.missed = true;
                }
            } else {
                target.missed = true;
            }
        } else if (name.equals("石化1") || name.equals("石化2") || name.equals("石化3") || name.equals("石化4") || name.equals("石化5")) {
            int[][] table = {{2, 1, 100}, {2, 2, 80}, {2, 3, 80}, {2, 3, 70}, {2, 4, 12}};
            int levelRow = TextUtil.toInt(name.substring(2)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            if (!hasEffect(target) && target.immuneTurns <= 0) {
                boolean hit = false;
                // Stone lands on rolls up to 30. stone[0] holds the turns and stone[1] the defense
                // percent.
                if (RandomUtil.random(0, 100) <= 30) {
                    hit = true;
                }
                if (hit) {
                    target.stone[0] = (byte) RandomUtil.random(table[levelRow][0], table[levelRow][1]);
                    target.stone[1] = (byte) table[levelRow][2];
                    // Mode 1 scales the target's defense by stats[3] and mode 2 by stats[23];
                    // other modes leave it unchanged. Example: 40 at 80 percent adds 32.
                    if (attackMode == 1) {
                        target.defense += target.stats[3] * target.stone[1] / 100;
                    } else if (attackMode == 2) {
                        target.defense += target.stats[23] * target.stone[1] / 100;
                    }
                } else {
                    target.missed = true;
                }
            } else {
                target.missed = true;
            }
        } else if (name.equals("混乱1") || name.equals("混乱2") || name.equals("混乱3") || name.equals("混乱4") || name.equals("混乱5")) {
            int[][] table = {{2, 1}, {2, 2}, {2, 3}, {2, 4}, {2, 5}};
            int levelRow = TextUtil.toInt(name.substring(2)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            if (!hasEffect(target) && target.immuneTurns <= 0) {
                boolean hit = false;
                if (RandomUtil.random(0, 100) <= 30) {
                    hit = true;
                }
                if (hit) {
                    // Confusion lands on rolls up to 30 and sets only the turn count.
                    target.confuseTurns = (byte) RandomUtil.random(table[levelRow][0], table[levelRow][1]);
                } else {
                    target.missed = true;
                }
            } else {
                target.missed = true;
            }
        } else if (name.equals("治愈精灵1") || name.equals("治愈精灵2") || name.equals("治愈精灵3") || name.equals("治愈精灵4") || name.equals("治愈精灵5")) {
            // The 治愈精灵 skills heal the caster whatever the target: level 3 heals 200, capped at
            // stats[16].
            int[][] table = {{50}, {100}, {200}, {400}, {600}};
            int levelRow = TextUtil.toInt(name.substring(4)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            attacker.hp += table[levelRow][0];
            if (attacker.hp > attacker.stats[16]) {
                attacker.hp = attacker.stats[16];
            }
        } else if (name.equals("滋润精灵1") || name.equals("滋润精灵2") || name.equals("滋润精灵3") || name.equals("滋润精灵4") || name.equals("滋润精灵5")) {
            int[][] table = {{50}, {100}, {200}, {400}, {600}};
            int levelRow = TextUtil.toInt(name.substring(4)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            short amount = (short) table[levelRow][0];
            // Only modes 3 and 4 heal, and only a target whose stats[3] or stats[1] is
            // positive. In any other mode the mana is spent without effect.
            if (attackMode == 3) {
                if (target.stats[3] > 0) {
                    target.hp += amount;
                    if (target.hp > target.stats[16]) {
                        target.hp = target.stats[16];
                    }
                }
            } else if (attackMode == 4) {
                if (target.stats[1] > 0) {
                    target.hp += amount;
                    if (target.hp > target.stats[6]) {
                        target.hp = target.stats[6];
                    }
                }
            }
        } else if (name.equals("恩惠精灵1") || name.equals("恩惠精灵2") || name.equals("恩惠精灵3") || name.equals("恩惠精灵4") || name.equals("恩惠精灵5")) {
            // The 恩惠精灵 skills heal every living party member by the row's amount, capped at each
            // member's max.
            int[][] table = {{50}, {100}, {200}, {400}, {600}};
            int levelRow = TextUtil.toInt(name.substring(4)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            for (int slot = 0; slot < playerUnits.length; slot++) {
                if (playerUnits[slot].stats[3] > 0) {
                    playerUnits[slot].hp += table[levelRow][0];
                    if (playerUnits[slot].hp > playerUnits[slot].stats[16]) {
                        playerUnits[slot].hp = playerUnits[slot].stats[16];
                    }
                }
            }
        } else if (name.equals("一击必杀1") || name.equals("一击必杀2") || name.equals("一击必杀3")) {
            int[] table = {20, 30, 40};
            int levelRow = TextUtil.toInt(name.substring(4)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            // A target with positive stone[0] is always hit. Example at level 1 with attack 50,
            // element total 0, defense 30: 120 * 50 / 100 = 60, times 2 = 120, minus 30 = 90 plus
            // the random bonus. Damage never falls below 1.
            if (target.stone[0] > 0 || rollHit(attacker, target, 0)) {
                int rate = elementAdvantage(attacker, target) + 200;
                int bonus = RandomUtil.random(0, 5);
                if ((damage = (table[levelRow] + 100) * attacker.attack / 100 * rate / 100 - target.defense + bonus) <= 1) {
                    damage = 1;
                }
                target.hp -= damage;
            } else {
                target.missed = true;
            }
        } else if (name.equals("一击必杀改")) {
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            // This form has a 30-point lower hit chance and deals 3 * attack / 2 before the
            // element rate.
            if (target.stone[0] > 0 || rollHit(attacker, target, -30)) {
                int rate = elementAdvantage(attacker, target) + 200;
                int bonus = RandomUtil.random(0, 5);
                if ((damage = 3 * attacker.attack / 2 * rate / 100 - target.defense + bonus) <= 1) {
                    damage = 1;
                }
                target.hp -= damage;
            } else {
                target.missed = true;
            }
        } else if (name.equals("背水一战1") || name.equals("背水一战2") || name.equals("背水一战3") || name.equals("背水一战4") || name.equals("背水一战5")) {
            int[][] table = {{50, 30}, {50, 40}, {50, 50}, {40, 50}, {30, 50}};
            int levelRow = TextUtil.toInt(name.substring(4)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            // The caster's defense drops by defDown[1] percent before the attack: stats[23] in mode 1
            // and stats[3] in mode 2. This damage formula does not subtract target.defense.
            attacker.defDown[0] = 1;
            attacker.defDown[1] = (byte) table[levelRow][0];
            if (attackMode == 1) {
                attacker.defense -= attacker.stats[23] * attacker.defDown[1] / 100;
            } else if (attackMode == 2) {
                attacker.defense -= attacker.stats[3] * attacker.defDown[1] / 100;
            }
            if (target.stone[0] > 0 || rollHit(attacker, target, 0)) {
                int rate = elementAdvantage(attacker, target) + 200;
                int bonus = RandomUtil.random(0, 5);
                if ((damage = (attacker.attack + table[levelRow][1] * attacker.attack / 100) * rate / 100 + bonus) <= 1) {
                    damage = 1;
                }
                target.hp -= damage;
            } else {
                target.missed = true;
            }
        } else if (name.equals("嗜血术1") || name.equals("嗜血术2") || name.equals("嗜血术3") || name.equals("嗜血术4") || name.equals("嗜血术5")) {
            // 嗜血术 lowers attack by the first value in percent and heals the caster by the second
            // percent of the damage. Attack 100 at level 1 gives (100 - 40) * 200 / 100 = 120
            // before defense and bonus, and heals half of the result.
            int[][] table = {{40, 50}, {30, 50}, {30, 60}, {20, 60}, {20, 70}};
            int levelRow = TextUtil.toInt(name.substring(3)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            if (target.stone[0] <= 0 && !rollHit(attacker, target, 0)) {
                target.missed = true;
            } else {
                int rate = elementAdvantage(attacker, target) + 200;
                int bonus = RandomUtil.random(0, 5);
                if ((damage = (attacker.attack - table[levelRow][0] * attacker.attack / 100) * rate / 100 - target.defense + bonus) <= 1) {
                    damage = 1;
                }
                attacker.hp += damage * table[levelRow][1] / 100;
                target.hp -= damage;
            }
        } else if (name.equals("真星尘坠落")) {
            // 真星尘坠落 hits every living target on the other side for attack * 25 / 10 - defense +
            // bonus, with no hit roll or element. Attack 40 against defense 30 gives 70 plus the
            // bonus. Only modes 1 and 2 do anything.
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            if (attackMode == 1) {
                for (int slot = 0; slot < enemyUnits.length; slot++) {
                    if (enemyUnits[slot].stats[1] > 0 && enemyUnits[slot].alive) {
                        int bonus = RandomUtil.random(0, 5);
                        if ((damage = attacker.attack * 25 / 10 - enemyUnits[slot].defense + bonus) <= 1) {
                            damage = 1;
                        }
                        enemyUnits[slot].hp -= damage;
                    }
                }
            } else if (attackMode == 2) {
                for (int slot = 0; slot < playerUnits.length; slot++) {
                    if (playerUnits[slot].stats[3] > 0) {
                        int bonus = RandomUtil.random(0, 5);
                        if ((damage = attacker.attack * 25 / 10 - playerUnits[slot].defense + bonus) <= 1) {
                            damage = 1;
                        }
                        playerUnits[slot].hp -= damage;
                    }
                }
            }
        } else if (name.equals("星尘坠落")) {
            // 星尘坠落 hits one target with the same formula, also without a hit roll.
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            int bonus = RandomUtil.random(0, 5);
            if ((damage = attacker.attack * 25 / 10 - target.defense + bonus) <= 1) {
                damage = 1;
            }
            target.hp -= damage;
        } else if (name.equals("水鸣波")) {
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            // Attack grows by actionIds[i] tenths of the skill's element (water here, slot 1), so
            // element 3 adds 30 percent before the element multiplier.
            int rate = elementAdvantage(attacker, target) + 200;
            int bonus = RandomUtil.random(0, 5);
            if ((damage = (attacker.attack + attacker.attack * attacker.actionIds[1] / 10) * rate / 100 - target.defense + bonus) <= 1) {
                damage = 1;
            }
            target.hp -= damage;
        } else if (name.equals("烈焰")) {
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            // 烈焰 uses element slot 2, 落石 slot 0 and 风刃 slot 3, in the same formula as 水鸣波.
            int rate = elementAdvantage(attacker, target) + 200;
            int bonus = RandomUtil.random(0, 5);
            if ((damage = (attacker.attack + attacker.attack * attacker.actionIds[2] / 10) * rate / 100 - target.defense + bonus) <= 1) {
                damage = 1;
            }
            target.hp -= damage;
        } else if (name.equals("落石")) {
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            int rate = elementAdvantage(attacker, target) + 200;
            int bonus = RandomUtil.random(0, 5);
            if ((damage = (attacker.attack + attacker.attack * attacker.actionIds[0] / 10) * rate / 100 - target.defense + bonus) <= 1) {
                damage = 1;
            }
            target.hp -= damage;
        } else if (name.equals("风刃")) {
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            int rate = elementAdvantage(attacker, target) + 200;
            int bonus = RandomUtil.random(0, 5);
            if ((damage = (attacker.attack + attacker.attack * attacker.actionIds[3] / 10) * rate / 100 - target.defense + bonus) <= 1) {
                damage = 1;
            }
            target.hp -= damage;
        } else if (name.equals("治愈术")) {
            // 治愈术 heals by the caster's attack, capped at stats[16] for party targets (mode 3) or
            // stats[6] for enemies (mode 4).
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            target.hp += attacker.attack;
            if (attackMode == 3) {
                if (target.hp > target.stats[16]) {
                    target.hp = target.stats[16];
                }
            } else if (attackMode == 4 && target.hp > target.stats[6]) {
                target.hp = target.stats[6];
            }
        }
        // After every skill, the shown MP of each party member follows its pending mp, living
        // members add attributeBonus to attack again, and hp is capped at the max.
        for (int slot = 0; slot < playerUnits.length; slot++) {
            if (playerUnits[slot] != null) {
                playerUnits[slot].stats[5] = playerUnits[slot].mp;
                if (playerUnits[slot].stats[3] > 0) {
                    // The bonus is added again on every cast, so it builds up over the battle.
                    playerUnits[slot].attack += attributeBonus(playerUnits[slot], 0);
                }
                if (playerUnits[slot].hp > playerUnits[slot].stats[16]) {
                    playerUnits[slot].hp = playerUnits[slot].stats[16];
                }
                // A defending unit below stats[3] keeps only a fifth of the loss: 100 with hp 50
                // becomes 100 - 10 = 90. A loss under 5 rounds to 0 and leaves hp unchanged.
                if (playerUnits[slot].defending && playerUnits[slot].hp < playerUnits[slot].stats[3] && (damage = (playerUnits[slot].stats[3] - playerUnits[slot].hp) / 5) != 0) {
                    playerUnits[slot].hp = playerUnits[slot].stats[3] - damage;
                }
            }
        }
        // Enemies get the same treatment, with stats[13], stats[6] and stats[1].
        for (int slot = 0; slot < enemyUnits.length; slot++) {
            enemyUnits[slot].stats[13] = enemyUnits[slot].mp;
            if (enemyUnits[slot].stats[1] > 0) {
                enemyUnits[slot].attack += attributeBonus(enemyUnits[slot], 1);
            }
            if (enemyUnits[slot].hp > enemyUnits[slot].stats[6]) {
                enemyUnits[slot].hp = enemyUnits[slot].stats[6];
            }
            if (enemyUnits[slot].defending && enemyUnits[slot].hp < enemyUnits[slot].stats[1] && (damage = (enemyUnits[slot].stats[1] - enemyUnits[slot].hp) / 5) != 0) {
                enemyUnits[slot].hp = enemyUnits[slot].stats[1] - damage;
            }
        }
    }

    /**
     * 按单位技能计算属性加成
     * @param unit 单位
     * @param statIndex 为0时按 stats[22] 计算，否则按 stats[2] 计算
     * @return 加成值
     */
    private static int calcBonus(Unit unit, int statIndex) {
        int bonus = 0;

        if (unit.skillIds != null) {
            // Each of the four skill ids reads its own actionIds slot. An id listed twice in
            // skillIds adds its bonus twice. With null skillIds the result is 0.
            for (int i = 0; i < unit.skillIds.length; i++) {
                // Example: actionIds[0] 3 with stats[22] 40 adds 3 * 40 / 10 = 12.
                if (unit.skillIds[i] == 164 && unit.actionIds[0] > 0) {
                    if (statIndex == 0) {
                        bonus += unit.actionIds[0] * unit.stats[22] / 10;
                    } else {
                        bonus += unit.actionIds[0] * unit.stats[2] / 10;
                    }
                }
                if (unit.skillIds[i] == 167 && unit.actionIds[1] > 0) {
                    if (statIndex == 0) {
                        bonus += unit.actionIds[1] * unit.stats[22] / 10;
                    } else {
                        bonus += unit.actionIds[1] * unit.stats[2] / 10;
                    }
                }
                if (unit.skillIds[i] == 166 && unit.actionIds[2] > 0) {
                    if (statIndex == 0) {
                        bonus += unit.actionIds[2] * unit.stats[22] / 10;
                    } else {
                        bonus += unit.actionIds[2] * unit.stats[2] / 10;
                    }
                }
                if (unit.skillIds[i] == 165 && unit.actionIds[3] > 0) {
                    if (statIndex == 0) {
                        bonus += unit.actionIds[3] * unit.stats[22] / 10;
                    } else {
                        bonus += unit.actionIds[3] * unit.stats[2] / 10;
                    }
                }
            }
        }

        return bonus;
    }

    /**
     * 检查单位是否处于异常状态
     */
    private static boolean hasEffect(Unit unit) {
        // castSkill uses this so a unit already poisoned, stoned or confused can't get another
        // status.
        return (unit.poison != null && unit.poison[0] > 0) ||
               (unit.stone != null && unit.stone[0] > 0) ||
               unit.confuseTurns > 0;
    }

    /**
     * 重置单位的状态效果
     */
    public static void resetEffects(Unit unit) {
        // Used when units load and when a party member drops to 0 HP, so statuses never outlast a
        // death.
        unit.poison = new byte[2];
        unit.stone = new byte[2];
        unit.confuseTurns = 0;
        unit.defDown = new byte[2];
        unit.immuneTurns = 0;
    }

    /**
     * 收集敌方就绪单位
     * @return 就绪单位编号数组（索引加10）
     */
    public final byte[] collectReady() {
        // Counts first to size the array, then fills it in slot order: living active enemies 0 and
        // 2 give {10, 12}.
        int count = 0;

        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].stats[1] > 0 && enemyUnits[i].active) {
                count++;
            }
        }

        byte[] result = new byte[count];
        int index = 0;

        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].stats[1] > 0 && enemyUnits[i].active) {
                result[index++] = (byte) (i + 10);
            }
        }

        return result;
    }

    /**
     * 初始化战斗失败的消息列表
     * The money line shows when GameSaveData.restoreHealth halves the money on the way back to
     * town, that is without powerUpPurchased.
     */
    public final void initMessages() {
        // Auto mode shows only the loss line. Without powerUpPurchased a money line is added.
        if (autoMode) {
            lossLines = new String[] {"战斗失败"};
        } else if (!SmsPurchaseScreen.powerUpPurchased) {
            lossLines = new String[] {"战斗失败", "金钱损失一半", "自动回城"};
        } else {
            lossLines = new String[] {"战斗失败", "自动回城"};
        }
        
        lossLine = 0;
        // The party is written back before phase 5 shows the lines.
        GameSaveData.updatePetsFromRoles(playerUnits);
        battlePhase = 5;
    }

    /**
     * 准备新回合
     */
    public final void prepareTurn() {
        // Same round start as the end of processTurn: refresh items, tick enemy then party
        // effects, then open the menu for the first member who can act, or run the queue when none
        // can.
        updateItemList();
        tickEnemyTeamEffects();
        tickPlayerTeamEffects();
        
        // 检查是否有能行动的玩家单位
        int aliveCount = 0;
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].stats[3] > 0 && playerUnits[i].stone[0] == 0 && playerUnits[i].confuseTurns == 0) {
                aliveCount++;
                break;
            }
        }
        
        if (aliveCount != 0) {
            paused = false;

            if (!paused) {
                // 初始化战斗状态
                battlePhase = 1;
                menuStep = 0;
                queueIndex = 0;
                
                battleTime = 0;
                currentIndex = 0;
                activeSlot = indexes[currentIndex];

                // 查找第一个能行动的单位
                if (playerUnits[activeSlot].stats[3] <= 0 || playerUnits[activeSlot].stone[0] > 0 ||
                        playerUnits[activeSlot].confuseTurns > 0) {
                    for (int i = 0; i < indexes.length; i++) {
                        if (playerUnits[indexes[i]].stats[3] > 0 && playerUnits[indexes[i]].stone[0] == 0 &&
                            playerUnits[indexes[i]].confuseTurns == 0) {
                            currentIndex = (byte) i;
                            break;
                        }
                    }
                    activeSlot = indexes[currentIndex];
                }

                if (currentIndex > 0) {
                    commandCursor = 7;
                } else {
                    commandCursor = 0;
                }

                commandTop = 0;
                return;
            }
        }

        // 没有能行动的玩家单位，直接进入回合处理
        queueIndex = 0;
        battleTime = 0;
        processTurn();
    }
    
    /**
     * 绘制固定高度的圆角面板
     * @param g 图形上下文
     * @param x 起始X坐标
     * @param y 起始Y坐标
     * @param width 面板宽度
     * @param height 未使用，面板高度固定
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height) {
        // 外层边框
        g.setColor(0x1791DC);
        // The height argument is ignored. The layers are 107, 105 and 103 px tall, with a 102 px
        // fill inside.
        g.fillRoundRect(x, y, width, 107, 6, 6);
        g.drawRoundRect(x, y, width, 107, 6, 6);
        
        // 内层边框
        g.setColor(0x65ECF7);
        g.fillRoundRect(x + 1, y + 1, width - 2, 105, 6, 6);
        g.drawRoundRect(x + 1, y + 1, width - 2, 105, 6, 6);
        
        // 内容区域
        g.setColor(0x1791DC);
        g.fillRoundRect(x + 2, y + 2, width - 4, 103, 4, 4);
        g.drawRoundRect(x + 2, y + 2, width - 4, 103, 4, 4);
        
        // 内容填充
        g.setColor(0x3DB9D2);
        g.fillRect(x + 3, y + 3, width - 5, 102);
    }
    
    /**
     * 排序行动队列，并把可优先行动的己方单位移到队首
     */
    public final void sortOrder() {
        // The queue is sorted by the value in column 1; then every own unit (number below 10)
        // whose command is 1 or 3 and that is neither stunned nor frozen is moved to the front.
        // Later matches land ahead of earlier ones, so sorted [A, B, C] with B and C matching ends
        // as [C, B, A].
        TextUtil.sortRows(actionQueue, 1, 0);
        
        for (int i = 1; i < actionQueue.length; i++) {
            if (actionQueue[i][0] < 10 && playerUnits[actionQueue[i][0]] != null &&
                    (playerUnits[actionQueue[i][0]].command == 3 ||
                    playerUnits[actionQueue[i][0]].command == 1) &&
                    playerUnits[actionQueue[i][0]].confuseTurns == 0 &&
                    playerUnits[actionQueue[i][0]].stone[0] == 0) {
                // The matched row is saved, rows 0 to i - 1 shift down by one, and the saved row
                // goes to the front.
                short[][] temp = new short[1][2];
                temp[0][0] = actionQueue[i][0];
                temp[0][1] = actionQueue[i][1];
                
                for (int j = i - 1; j >= 0; j--) {
                    actionQueue[j + 1][0] = actionQueue[j][0];
                    actionQueue[j + 1][1] = actionQueue[j][1];
                }
                
                actionQueue[0][0] = temp[0][0];
                actionQueue[0][1] = temp[0][1];
            }
        }
    }
    
    /**
     * 结算战斗
     */
    public final void update() {
        // Only calls settleBattle.
        settleBattle();
    }

    /**
     * Leaves the battle as a successful escape does: the party is written back, the event
     * manager gets mode 1 (left) and the map is restored.
     */
    public final void leaveBattle() {
        GameSaveData.updatePetsFromRoles(playerUnits);
        GameSaveData.setActiveParty(playerUnits);
        GameCanvas.instance.scene.npcManager.mode = 1;
        GameCanvas.instance.scene.updateWorld();
        // The scene is also reset when GameConfig2.unloadBeforeBattle is set.
        if (GameConfig2.unloadBeforeBattle) {
            GameCanvas.instance.scene.resetState();
        }
    }
}
