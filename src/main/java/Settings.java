/**
 * Drawing speed, read when a scene loads: kind 0 draws the scene every frame; 1 and 2 draw it
 * every second frame, and 2 draws battles every second frame too.
 */
public final class Settings {
    public static byte kind;
}
