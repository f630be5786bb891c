/**
 * The raw key codes of each game key. GameConfig2.loadConfig replaces a row when /bin/key.bin
 * names it; GameCanvas turns a raw code into the code the handlers compare.
 */
public final class GameConfig {
    public static short[] keyUp = { -1, 50 };
    public static short[] keyDown = { -2, 56 };
    public static short[] keyLeft = { -3, 52 };
    public static short[] keyRight = { -4, 54 };
    public static short[] keyOk = { -5, 53 };
    public static short[] keySoftLeft = { -6 };
    public static short[] keySoftRight = { -7 };
    public static short[] keyStar = { 42 };
    public static short[] keyPound = { 35 };
    public static short[][] keyNumbers = { { 48 }, { 49 }, { 50 }, { 51 }, { 52 }, { 53 }, { 54 }, { 55 }, { 56 }, { 57 } };
}
