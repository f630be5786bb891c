/**
 * Holds handset settings parsed from text resources. loadConfig reads "/bin/config.txt" into these
 * static fields and fills the logo arrays of Defaults that LogoScreen reads. It then lays key
 * codes from "/bin/key.bin" over GameConfig's arrays. Until loadConfig runs, fields keep their
 * static initial values, so it must run before anything reads screenSize or model, as LogoScreen
 * and ScreenWipe do.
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
    public static boolean cameraLocked;

    static {
        // loadConfig never assigns these four fields, so these values stay in force after it runs.
        unusedFlag = false;
        defaultDepth = 8;
        useStart = true;
        useEnemyFlash = false;
    }

    public static void loadConfig() {
        final String config = TextUtil.readText("/bin/config.txt");
        cutMapImg = TextUtil.getByte(config, "cutMapImg");
        cutAvImg = TextUtil.getByte(config, "cutAvImg");
        cutImg = TextUtil.getByte(config, "cutImg");
        allowMusic = TextUtil.getBoolean(config, "allowMusic");
        playMusic = TextUtil.getBoolean(config, "playMusic");
        TextUtil.getBoolean(config, "notUseMusicClose");
        allowDebug = TextUtil.getBoolean(config, "alowDebug");
        debug = TextUtil.getBoolean(config, "debug");
        model = TextUtil.getString(config, "model");
        TextUtil.getBoolean(config, "allowUseFrameSkip");
        TextUtil.getBoolean(config, "useGlassMirror");
        TextUtil.getBoolean(config, "useWaterMirror");
        TextUtil.getBoolean(config, "useAlphaMirror");
        // A null model becomes a single space, so the model.equals checks in ScreenWipe get a
        // non-null string that matches none of their handset names.
        if (model == null) {
            model = " ";
        }
        modelNo = TextUtil.getString(config, "modelNo");
        // Index 0 is the logical width and index 1 the height; LogoScreen clips to them and
        // centres on them, so the key must give both values.
        screenSize = TextUtil.getShorts(config, "screenSize");
        rmsCount = TextUtil.getByte(config, "rmsCount");
        TextUtil.getStrings(config, "rmsName");
        // Zero is treated as unset and replaced by 3; any other value, negative included, is kept
        // as read.
        if (rmsCount == 0) {
            rmsCount = 3;
        }
        crackList = TextUtil.getStrings(config, "crack");
        // The playMusic key read above is overridden here: playMusic ends equal to allowMusic, so
        // playMusic=true with allowMusic=false still leaves music off.
        if (allowMusic) {
            playMusic = true;
        } else {
            playMusic = false;
        }
        cacheTxt = TextUtil.getBoolean(config, "cacheTxt");
        cacheTxtGroup = TextUtil.getByte(config, "cacheTxtGroup");
        cacheMap = TextUtil.getBoolean(config, "cacheMap");
        cacheMapGroup = TextUtil.getByte(config, "cacheMapGroup");
        cacheAv = TextUtil.getBoolean(config, "cacheAv");
        cacheAvGroup = TextUtil.getByte(config, "cacheAvGroup");
        cacheMusic = TextUtil.getBoolean(config, "cacheMusic");
        TextUtil.getByte(config, "cacheMusicGroup");
        needCopyRight = TextUtil.getBoolean(config, "needCopyRight");
        useImgColorTable = TextUtil.getBoolean(config, "useImgColorTable");
        TextUtil.getBoolean(config, "useStart");
        TextUtil.getBoolean(config, "useEnemyFlash");
        unloadBeforeBattle = TextUtil.getBoolean(config, "unloadBeforeBattle");
        moreSleep = TextUtil.getBoolean(config, "moreSleep");
        TextUtil.getByte(config, "pansShowType");
        // Each of these arrays may come back null, and LogoScreen substitutes its own fallbacks
        // for any that are null.
        Defaults.logoFrames = TextUtil.getStrings(config, "logo");
        Defaults.logoTimes = TextUtil.getShorts(config, "logoTime");
        Defaults.logoColors = TextUtil.getInts(config, "logoBgColor");
        // key mappings override the built-in defaults only when present
        final String keys = TextUtil.readText("/bin/key.bin");
        // Each action keeps GameConfig's existing codes unless key.bin gives a line for it; only a
        // non-null array replaces the built-in one.
        final short[] upKeys = TextUtil.getShorts(keys, "u");
        if (upKeys != null) {
            GameConfig.keyUp = upKeys;
        }
        final short[] downKeys = TextUtil.getShorts(keys, "d");
        if (downKeys != null) {
            GameConfig.keyDown = downKeys;
        }
        final short[] leftKeys = TextUtil.getShorts(keys, "l");
        if (leftKeys != null) {
            GameConfig.keyLeft = leftKeys;
        }
        final short[] rightKeys = TextUtil.getShorts(keys, "r");
        if (rightKeys != null) {
            GameConfig.keyRight = rightKeys;
        }
        final short[] okKeys = TextUtil.getShorts(keys, "ok");
        if (okKeys != null) {
            GameConfig.keyOk = okKeys;
        }
        final short[] softLeftKeys = TextUtil.getShorts(keys, "sl");
        if (softLeftKeys != null) {
            GameConfig.keySoftLeft = softLeftKeys;
        }
        final short[] softRightKeys = TextUtil.getShorts(keys, "sr");
        if (softRightKeys != null) {
            GameConfig.keySoftRight = softRightKeys;
        }
        // Rows between the "number:" and "end" markers, split on "=", give codes for the number
        // keys. Row i replaces keyNumbers[i], so a table with more rows than keyNumbers has
        // entries throws ArrayIndexOutOfBoundsException. A null row leaves that key's codes as
        // they were.
        final short[][] numberKeys = TextUtil.parseShortTable(keys, "number:", "end", "=");
        for (int i = 0; numberKeys != null && i < numberKeys.length; ++i) {
            if (numberKeys[i] != null) {
                GameConfig.keyNumbers[i] = numberKeys[i];
            }
        }
        final short[] starKeys = TextUtil.getShorts(keys, "star");
        if (starKeys != null) {
            GameConfig.keyStar = starKeys;
        }
        final short[] poundKeys = TextUtil.getShorts(keys, "pound");
        if (poundKeys != null) {
            GameConfig.keyPound = poundKeys;
        }
    }
}
