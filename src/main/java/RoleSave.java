/**
 * The saved record of one role: its stats, elements, skills, equipment and map position.
 * GameSaveData shares the arrays with the live role by reference.
 */
public final class RoleSave {
    public byte roleId;
    public int[] stats;
    /** Element points, always four. */
    public byte[] actionIds;
    public short[] skillIds;
    public MonsterData[] skills;
    public short[] equipIds;
    public Equipment[] equips;
    public short posX;
    public short posY;
    public byte direction;
    public byte state;
}
