/**
 * Static settings filled by loadConfig from /bin/config.txt and /bin/key.bin; until it runs,
 * fields hold Java defaults or the static-block values.
 */
public final class GameConfig2 {
    public static boolean needCopyRight;
    public static boolean unusedFlag;
    public static boolean cacheMap;
    public static boolean playMusic;
    public static byte rmsCount;
    public static boolean cacheAv;
    
    public static boolean debug;
    public static boolean cacheTxt;

    private static boolean cacheMusic;
    public static String modelNo;
    public static byte defaultDepth;
    public static boolean useStart;
    public static boolean allowDebug;
    public static boolean allowMusic;
    public static byte cutMapImg;
    public static boolean unloadBeforeBattle;
    public static byte cutAvImg;
    public static short[] screenSize;
    public static byte cutImg;
    public static String model;
    public static boolean moreSleep;
    public static boolean useEnemyFlash;
    public static byte cacheAvGroup;
    public static String[] crackList;
    public static boolean useImgColorTable;
    public static byte cacheTxtGroup;
    public static byte cacheMapGroup;

    static {
        // useStart and useEnemyFlash are never assigned in loadConfig, so these values are the
        // ones that hold.
        unusedFlag = false;
        defaultDepth = 8;
        useStart = true;
        useEnemyFlash = false;
    }

    public static void loadConfig() {
        // Call once at startup, before any screen reads screenSize or model.
        final String config = Tools.readText("/bin/config.txt", false);
        cutMapImg = Tools.getByte(config, "cutMapImg");
        cutAvImg = Tools.getByte(config, "cutAvImg");
        cutImg = Tools.getByte(config, "cutImg");
        allowMusic = Tools.getBoolean(config, "allowMusic");
        playMusic = Tools.getBoolean(config, "playMusic");
        Tools.getBoolean(config, "notUseMusicClose");
        // The key is looked up by this exact spelling, which differs from the field name.
        allowDebug = Tools.getBoolean(config, "alowDebug");
        debug = Tools.getBoolean(config, "debug");
        model = Tools.getString(config, "model");
        Tools.getBoolean(config, "allowUseFrameSkip");
        Tools.getBoolean(config, "useGlassMirror");
        Tools.getBoolean(config, "useWaterMirror");
        Tools.getBoolean(config, "useAlphaMirror");
        // A missing model becomes a single space, so the model.equals checks in ScreenWipe never
        // run on null.
        if (model == null) {
            model = " ";
        }
        modelNo = Tools.getString(config, "modelNo");
        // LogoScreen indexes [0] and [1], so this entry needs at least two values.
        screenSize = Tools.getShorts(config, "screenSize");
        rmsCount = Tools.getByte(config, "rmsCount");
        Tools.getStrings(config, "rmsName");
        // A missing or zero rmsCount falls back to 3.
        if (rmsCount == 0) {
            rmsCount = 3;
        }
        crackList = Tools.getStrings(config, "crack");
        // After loading, playMusic always equals allowMusic, whatever the playMusic key said.
        if (allowMusic) {
            playMusic = true;
        } else {
            playMusic = false;
        }
        cacheTxt = Tools.getBoolean(config, "cacheTxt");
        cacheTxtGroup = Tools.getByte(config, "cacheTxtGroup");
        cacheMap = Tools.getBoolean(config, "cacheMap");
        cacheMapGroup = Tools.getByte(config, "cacheMapGroup");
        cacheAv = Tools.getBoolean(config, "cacheAv");
        cacheAvGroup = Tools.getByte(config, "cacheAvGroup");
        cacheMusic = Tools.getBoolean(config, "cacheMusic");
        Tools.getByte(config, "cacheMusicGroup");
        needCopyRight = Tools.getBoolean(config, "needCopyRight");
        useImgColorTable = Tools.getBoolean(config, "useImgColorTable");
        Tools.getBoolean(config, "useStart");
        Tools.getBoolean(config, "useEnemyFlash");
        unloadBeforeBattle = Tools.getBoolean(config, "unloadBeforeBattle");
        moreSleep = Tools.getBoolean(config, "moreSleep");
        Tools.getByte(config, "pansShowType");
        Tools.getStrings(config, "logo");
        Tools.getShorts(config, "logoTime");
        Tools.getInts(config, "logoBgColor");
        // key mappings override the built-in defaults only when present
        final String keys = Tools.readFile("/bin/key.bin");
        final short[] upKeys = Tools.getShorts(keys, "u");
        if (upKeys != null) {
            GameConfig.keyUp = upKeys;
        }
        final short[] downKeys = Tools.getShorts(keys, "d");
        if (downKeys != null) {
            GameConfig.keyDown = downKeys;
        }
        final short[] leftKeys = Tools.getShorts(keys, "l");
        if (leftKeys != null) {
            GameConfig.keyLeft = leftKeys;
        }
        final short[] rightKeys = Tools.getShorts(keys, "r");
        if (rightKeys != null) {
            GameConfig.keyRight = rightKeys;
        }
        final short[] okKeys = Tools.getShorts(keys, "ok");
        if (okKeys != null) {
            GameConfig.keyOk = okKeys;
        }
        final short[] softLeftKeys = Tools.getShorts(keys, "sl");
        if (softLeftKeys != null) {
            GameConfig.keySoftLeft = softLeftKeys;
        }
        final short[] softRightKeys = Tools.getShorts(keys, "sr");
        if (softRightKeys != null) {
            GameConfig.keySoftRight = softRightKeys;
        }
        // Row i replaces keyNumbers[i] and null rows keep the default. The table must not have
        // more rows than keyNumbers, or the copy throws ArrayIndexOutOfBoundsException.
        final short[][] numberKeys = Tools.getShortTable(keys, "number:", "end", "=");
        for (int i = 0; numberKeys != null && i < numberKeys.length; ++i) {
            if (numberKeys[i] != null) {
                GameConfig.keyNumbers[i] = numberKeys[i];
            }
        }
        final short[] starKeys = Tools.getShorts(keys, "star");
        if (starKeys != null) {
            GameConfig.keyStar = starKeys;
        }
        final short[] poundKeys = Tools.getShorts(keys, "pound");
        if (poundKeys != null) {
            GameConfig.keyPound = poundKeys;
        }
    }
}
