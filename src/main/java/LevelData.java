/**
 * Plain data holder; no field is set inside this class.
 */
public final class LevelData {
    public int petType;
    public String name;
    public int[] points;
    public boolean inParty;
    public byte[] elements;
    public short[] skillIds;
    public MonsterData[] skills;
    public int uid;
    short[] growthCarries;
}
