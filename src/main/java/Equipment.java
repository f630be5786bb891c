/**
 * Describes one piece of equipment and holds shared lookup tables parsed from /bin/equip.bin, one
 * row per item. Each table is static, filled once on first need, and looked up by row through
 * GameSaveData.indexOfEquip. The code constructor loads the tables and then rolls the random
 * bonuses from the item's special-attribute string (column 3). canEquip checks the row's use
 * requirement (column 8) against a unit. buildDescription turns an item into display lines and
 * fills the static lineColors array in step with them.
 */
public final class Equipment {

    // ── 基础数据 ──────────────────────────────────────────────
    public short equipId;
    /**
     * Only values 1 to 4 pick a color in initFromTemplate; the code constructor always sets 1.
     */
    public byte quality;
    /**
     * RGB color of the name line in buildDescription; 0 for quality 1.
     */
    public int color;

    // ── 附加属性槽 ─────────────────────────────────────────────
    /** 基础加成：生命  攻击  防御  闪避  孔数 */
    public short hpBonus;
    public short attackBonus;
    public short defenseBonus;
    public short dodgeBonus;
    public short socketSlots;
    /**
     * Shown as the used half of the "孔数 used/total" line; initFromTemplate resets it to 0.
     */
    public byte socketsUsed;

    // ── 基础属性 ──────────────────────────────────────────────
    public short strength;
    public short agility;
    public short physique;
    public short durability;

    /** 随机范围加成（由特殊属性串生成） */
    public short hpStat;
    public short attackStat;
    public short defenseStat;
    public short dodgeStat;
    public short socketStat;

    /** 额外技能 */
    public short[] extraSkills;

    /**
     * 每件装备的特殊属性串，各项以 | 分隔。
     * 每项首值为类型：0 无  1 生命  2 攻击  3 防御  4 闪避  5 孔数，
     * 其后两值为随机取值的范围。
     */
    public static String[] rawAttributes = null;

    // ── 属性需求表 ──────────────────────────────────────────────
    /** 使用需求：每项为 {类型, 数值}；0 无需求  5 等级 */
    private static short[][] useRequirements = null;

    // ── 静态数据表 ──────────────────────────────────────────────
    public static String[] names;
    /**
     * Parallel arrays from loadTables: entry i comes from row i of GameSaveData.equipTable.
     */
    public static short[] codes;
    public static short[] sellPrices;
    public static String[] descriptions;
    public static short[] slots;
    public static short[] prices;
    private static short[] skillIndexes;
    /**
     * One color per description line, rebuilt from null by every buildDescription call, so it only
     * matches the lines of the latest call; it ends with one extra 0 entry.
     */
    public static int[] lineColors;


    /**
     * Leaves every stat at 0 and loads no tables, unlike the code constructor.
     */
    public Equipment() {
        color = 0;
    }

    /**
     * 根据装备编号创建装备（品质为 1）
     */
    public Equipment(int equipCode) {
        // names is filled only here, and buildDescription reads it without loading it, so this
        // must run before any description is built.
        loadTables();

        if (GameSaveData.equipTable == null) {
            GameSaveData.equipTable = TextUtil.parseTable(
                    TextUtil.readText("/bin/equip.bin"), "equip", "equipend", null, "\t");
        }
        this.equipId = (short) equipCode;
        this.quality = 1;
        // Needs equipId set first, since the attribute string is looked up by it.
        initFromTemplate();
    }

    /**
     * 按品质设置颜色并生成特殊属性加成
     */
    private void initFromTemplate() {
        // Fills rawAttributes and useRequirements if still null; rawAttributes is read below.
        loadRequirements();

        switch (quality) {
            case 1: color = 0;
                break;
            case 2: color = 0xff;
                break;
            case 3: color = 0xff00;
                break;
            case 4: color = 0xce06f9;
                break;
            default:
                // Returns before rolling any bonus, so an unknown quality leaves every Stat field
                // as it was.
                System.out.println("createEquip err");
                return;
        }

        // The row's string holds one attribute per |-separated field; parseGrid turns each field
        // into a row of shorts {type, min, max}.
        String[] specialFields = TextUtil.split(rawAttributes[GameSaveData.indexOfEquip(equipId)], "|");
        short[][] specialValues = TextUtil.parseGrid(specialFields, null);

        // The null check lets an item whose grid parses to null get no bonuses.
        for (int i = 0; specialValues != null && i < specialValues.length; i++) {

            // For example a row {1, 5, 10} adds RandomUtil.between(5, 10) to hpStat; rows of the
            // same type add up.
            switch (specialValues[i][0]) {
                case 0:
                    if (GameConfig2.debug)
                        System.out.println("没有任何负加属性");
                    break;
                case 1: {
                    int lifeBonusVal = RandomUtil.between(
                            specialValues[i][1], specialValues[i][2]);
                    hpStat += lifeBonusVal;
                    break;
                }
                case 2: {
                    int atkBonusVal = RandomUtil.between(
                            specialValues[i][1], specialValues[i][2]);
                    attackStat += atkBonusVal;
                    break;
                }
                case 3: {
                    int defBonusVal = RandomUtil.between(
                            specialValues[i][1], specialValues[i][2]);
                    defenseStat += defBonusVal;
                    break;
                }
                case 4: {
                    int dodgeBonusVal = RandomUtil.between(
                            specialValues[i][1], specialValues[i][2]);
                    dodgeStat += dodgeBonusVal;
                    break;
                }
                case 5: {
                    int holeBonusVal = RandomUtil.between(
                            specialValues[i][1], specialValues[i][2]);
                    // Only the socket total is clamped: a negative roll can lower it but never
                    // below 0, while the other stats may go negative.
                    socketStat += (short) holeBonusVal;
                    if (socketStat < 0)
                        socketStat = 0;
                    break;
                }
                default:
                    System.out.println("createEquip specialField logic err");
                    break;
            }
        }
        // Runs only after a known quality, so a new item starts with no sockets filled.
        socketsUsed = 0;
    }


    /**
     * 加载装备静态数据表
     */
    public static void loadTables() {
        // names acts as the guard for all the arrays below, so they are built once together; rows
        // are appended one by one, giving arrays as long as the table.
        if (names == null) {
            if (GameSaveData.equipTable == null) {
                GameSaveData.equipTable = TextUtil.parseTable(TextUtil.readText("/bin/equip.bin"),
                        "equip", "equipend", null, "\t");
            }

            for (int i = 0; i < GameSaveData.equipTable.length; i++) {
                codes = TextUtil.append(codes, TextUtil.toShort(GameSaveData.equipTable[i][0]));
                names = TextUtil.append(names, GameSaveData.equipTable[i][1]);
                slots = TextUtil.append(slots, TextUtil.toShort(GameSaveData.equipTable[i][2]));
                skillIndexes = TextUtil.append(skillIndexes, TextUtil.toShort(GameSaveData.equipTable[i][4]));
                descriptions = TextUtil.append(descriptions, GameSaveData.equipTable[i][5]);
                prices = TextUtil.append(prices, TextUtil.toShort(GameSaveData.equipTable[i][6]));
                sellPrices = TextUtil.append(sellPrices, TextUtil.toShort(GameSaveData.equipTable[i][7]));
            }
        }
    }

    /**
     * The requirement grid is built here on its own if loadRequirements has not run yet; both read
     * column 8.
     */
    public static boolean canEquip(Unit hero, Equipment equip) {
        boolean canUse = false;

        if (Equipment.useRequirements == null) {
            if (GameSaveData.equipTable == null) {
                GameSaveData.equipTable = TextUtil.parseTable(TextUtil.readText("/bin/equip.bin"),
                        "equip", "equipend", null, "\t");
            }

            String[] reqFields = null;

            for (int i = 0; i < GameSaveData.equipTable.length; i++)
                reqFields = TextUtil.append(reqFields, GameSaveData.equipTable[i][8]);
            Equipment.useRequirements = TextUtil.parseGrid(reqFields, null);
        }
        short[][] reqGrid = Equipment.useRequirements;
        int usable = 0;
        // Row layout is {type, threshold}; the requirement row is found through the same equipment
        // index as the other tables.
        short attrType = reqGrid[GameSaveData.indexOfEquip(equip.equipId)][0];
        short attrThreshold = reqGrid[GameSaveData.indexOfEquip(equip.equipId)][1];
        // Type 0 means no requirement. Type 5 compares the threshold with hero.stats[0]; e.g. {5,
        // 20} with stats[0] = 18 gives false. Any other positive type is allowed after a message.
        // A negative type leaves usable at 0 and returns false.
        if (attrType == 0) {
            usable = 1;
        } else if (attrType > 0) {
            switch (attrType) {
                case 5:
                    if (hero.stats[0] >= attrThreshold)
                        usable = 1;
                    break;
                default:
                    usable = 1;
                    System.out.println("checkEquipUse 0 err");
                    break;
            }
        }
        if (usable != 0)
            canUse = true;
        return canUse;
    }


    /**
     * 加载特殊属性串与使用需求数据
     */
    private static void loadRequirements() {
        // rawAttributes guards both arrays, so the special strings and the requirement grid are
        // parsed together once.
        if (rawAttributes == null) {
            if (GameSaveData.equipTable == null) {
                String rawText = TextUtil.readText("/bin/equip.bin");
                GameSaveData.equipTable = TextUtil.parseTable(rawText,
                        "equip", "equipend", null, "\t");
            }

            String[] reqFields = null;

            for (int i = 0; i < GameSaveData.equipTable.length; i++) {
                reqFields = TextUtil.append(reqFields, GameSaveData.equipTable[i][3]);
                rawAttributes = TextUtil.append(rawAttributes, GameSaveData.equipTable[i][3]);
            }

            String[] fields = null;

            // Column 8 holds the requirement pair parsed into useRequirements.
            for (int i = 0; i < GameSaveData.equipTable.length; i++)
                fields = TextUtil.append(fields, GameSaveData.equipTable[i][8]);

            useRequirements = TextUtil.parseGrid(fields, null);
        }
    }

    /**
     * 构建装备描述文本（用于UI显示）
     */
    public static String[] buildDescription(Equipment equip) {
        // Reset first so lineColors gets exactly the entries added by this call.
        lineColors = null;

        loadRequirements();

        // Extra skill names are taken from MonsterData.names through GameSaveData.indexOfSkill, so
        // that table is loaded here.
        MonsterData.loadTables();

        if (MonsterData.names != null) {
            MonsterData.loadTables();
        }

        String[] info = new String[2];
        StringBuffer temp;
        temp = new StringBuffer();
        // Requires loadTables to have run, since names is filled nowhere else.
        temp.append(names[GameSaveData.indexOfEquip(equip.equipId)]);
        info[0] = temp.toString();

        String[] lines = TextUtil.append((String[]) null, info[0]);

        lineColors = TextUtil.append(lineColors, equip.color);
        temp = new StringBuffer();

        // Each extra skill is appended to one line with no separator between them, shown in green
        // (0x366037).
        if (equip.extraSkills != null) {
            for (int i = 0; i < equip.extraSkills.length; i++) {
                temp.append(new StringBuffer().append("附加技能 ").append(MonsterData.names[
                        GameSaveData.indexOfSkill(equip.extraSkills[i])]).toString());
            }
        }
        // Every group follows the same pattern: a line and its color are appended only when the
        // buffer is non-empty, then the buffer restarts.
        if (!(temp.toString().equals(""))) {
            lines = TextUtil.append(lines, temp.toString());
            lineColors = TextUtil.append(lineColors, 0x366037);
            temp = new StringBuffer();
        }
        // Template bonus and rolled stat are summed as ints and shown only if positive; e.g.
        // hpStat 3 and hpBonus 5 give "生命 +8  ".
        if (equip.hpStat + equip.hpBonus > 0) {
            temp.append(new StringBuffer().append("生命 +").append(equip.hpStat + equip.hpBonus).append("  ").toString());
        }
        if (equip.attackStat + equip.attackBonus > 0) {
            temp.append(new StringBuffer().append("攻击 +").append(equip.attackStat + equip.attackBonus).toString());
        }
        if (!(temp.toString().equals(""))) {
            lines = TextUtil.append(lines, temp.toString());
            lineColors = TextUtil.append(lineColors, 0);
            temp = new StringBuffer();
        }
        if (equip.defenseStat + equip.defenseBonus > 0) {
            temp.append(new StringBuffer().append("防御 +").append(equip.defenseStat + equip.defenseBonus).append("  ").toString());
        }
        if (equip.dodgeStat + equip.dodgeBonus > 0) {
            // Dodge is shown as a percent, e.g. "闪避 +4%".
            temp.append(new StringBuffer().append("闪避 +").append(equip.dodgeStat + equip.dodgeBonus).append("%").toString());
        }
        if (!(temp.toString().equals(""))) {
            lines = TextUtil.append(lines, temp.toString());
            lineColors = TextUtil.append(lineColors, 0);
            temp = new StringBuffer();
        }
        // Shows filled over total sockets, e.g. socketsUsed 1 with socketStat 1 and socketSlots 2
        // gives "孔数 1/3".
        if (equip.socketStat + equip.socketSlots > 0) {
            temp.append(new StringBuffer().append("孔数 ").append(equip.socketsUsed).append("/").append(equip.socketStat + equip.socketSlots).toString());
        }
        if (!(temp.toString().equals(""))) {
            lines = TextUtil.append(lines, temp.toString());
            lineColors = TextUtil.append(lineColors, 0xf3fc01);
            temp = new StringBuffer();
        }
        if (equip.strength > 0) {
            temp.append(new StringBuffer().append("力量+").append(equip.strength).append(" ").toString());
        }
        if (equip.agility > 0) {
            temp.append(new StringBuffer().append("敏捷+").append(equip.agility).toString());
        }
        if (!(temp.toString().equals(""))) {
            lines = TextUtil.append(lines, temp.toString());
            lineColors = TextUtil.append(lineColors, 0xf3fc01);
            temp = new StringBuffer();
        }
        if (equip.physique > 0) {
            temp.append(new StringBuffer().append("体力+").append(equip.physique).append(" ").toString());
        }
        if (equip.durability > 0) {
            temp.append(new StringBuffer().append("强度+").append(equip.durability).toString());
        }
        if (!(temp.toString().equals(""))) {
            lines = TextUtil.append(lines, temp.toString());
            lineColors = TextUtil.append(lineColors, 0xf3fc01);
            temp = new StringBuffer();
        }
        // Same {type, threshold} row that canEquip reads.
        short reqType = useRequirements[GameSaveData.indexOfEquip(equip.equipId)][0];
        short reqValue = useRequirements[GameSaveData.indexOfEquip(equip.equipId)][1];
        // Only type 5 adds a value ("等级" and the threshold); any other positive type leaves the
        // line as "装备需 " alone, and type 0 adds no line.
        if (reqType > 0) {
            temp.append("装备需 ");
            switch (reqType) {
                case 5:
                    temp.append(new StringBuffer().append("等级").append(reqValue).toString());
                    break;
                default:
                    break;
            }
        }
        if (!(temp.toString().equals(""))) {
            lines = TextUtil.append(lines, temp.toString());
            lineColors = TextUtil.append(lineColors, 0);
        }
        // Appended after the last line, so lineColors always holds one more entry than the
        // returned lines.
        lineColors = TextUtil.append(lineColors, 0);
        info[1] = temp.toString();
        return lines;
    }

}
