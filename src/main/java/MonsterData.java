/**
 * The skill table from /bin/skill.bin, and one learned skill per instance. The static arrays hold
 * one entry per table row, so they are indexed by GameSaveData.indexOfSkill(skillId).
 */
public final class MonsterData {

    public short id;

    public static short[] ids;

    public static String[] names;

    /** Mp paid on every cast. */
    public static short[] costs;

    /** 0 the caster itself, 1 an ally, 2 an enemy. */
    public static byte[] kinds;

    /** 1 one target, 2 all. */
    public static byte[] ranges;

    /** 0 common, 1 earth, 2 water, 3 fire, 4 wind; a learner needs points in that element. */
    public static byte[] element;

    /** Level a learner needs. */
    public static short[] minLevel;

    /** Price in the skill shop. */
    public static short[] skillValues;

    /** 1 for a skill that can be chosen in battle; passive skills have 0. */
    public static byte[] enabled;

    public static String[] descriptions;

    public MonsterData(int skillId) {
        this.id = (short) skillId;
    }

    /**
     * Reads the "skill:" table. Columns: 0 id, 1 name, 2 effect file, 3 type, 4 range, 5 cost,
     * 6 element, 7 level, 8 price, 9 effect frames, 10 effect steps, 11 enabled, 12 description.
     * Columns 2, 9 and 10 are read by the battle from GameSaveData.skillTable.
     */
    public static void loadTables() {
        String[][] table = TextUtil.parseTable(TextUtil.readText("/bin/skill.bin"), "skill:", "skillend", null, "\t");

        ids = null;
        names = null;
        costs = null;
        kinds = null;
        ranges = null;
        element = null;
        minLevel = null;
        skillValues = null;
        enabled = null;
        descriptions = null;

        for (int i = 0; table != null && i < table.length; i++) {
            ids = TextUtil.append(ids, TextUtil.toInt(table[i][0]));
            names = TextUtil.append(names, table[i][1]);
            kinds = TextUtil.append(kinds, TextUtil.toInt(table[i][3]));
            ranges = TextUtil.append(ranges, TextUtil.toInt(table[i][4]));
            costs = TextUtil.append(costs, TextUtil.toInt(table[i][5]));
            element = TextUtil.append(element, TextUtil.toInt(table[i][6]));
            minLevel = TextUtil.append(minLevel, TextUtil.toInt(table[i][7]));
            skillValues = TextUtil.append(skillValues, TextUtil.toInt(table[i][8]));
            enabled = TextUtil.append(enabled, TextUtil.toInt(table[i][11]));
            descriptions = TextUtil.append(descriptions, table[i][12]);
        }
    }
}
