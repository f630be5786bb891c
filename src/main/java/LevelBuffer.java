/**
 * A pet: the fields of its save record (LevelData) plus a ready flag.
 */
public final class LevelBuffer {
    public int petType;
    public String name;
    public int[] points;
    public boolean inParty;
    byte[] elements;
    short[] skillIds;
    public MonsterData[] skills;
    public int uid;
    short[] growthCarries;
    boolean ready;
}
