/**
 * A pet's save record in GameSaveData.petSaves, matched to its LevelBuffer by uid.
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
