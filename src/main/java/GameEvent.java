/**
 * One scripted event of a scene, read by EventManager.load from /bin/s<map>e.txt, or built by
 * GameScene for the chat of the NPC talked to.
 */
public final class GameEvent {
    /** Map rectangle {x, y, w, h}; the event is on while the hero's feet touch it. */
    public short[] area;
    /** Starts by itself on touch; otherwise the confirm key starts it. */
    public boolean auto;
    /** Ran to its last row during this visit of the scene. */
    public boolean finished;
    /** Record id in GameSaveData.finishedEvents; a recorded event no longer starts. */
    public short id;
    /** Number of the event in its file, shown by the debug overlay. */
    public int number;
    /** Rows of a command and its arguments; EventManager describes them. */
    public String[][] script;
    /** The speaker of the chat box, who turns to the hero; null for none. */
    public Unit chatSprite;
}
