/**
 * Static defaults read by other classes. LogoScreen reads logoFrames, logoTimes and logoColors,
 * which may be left null. The SMS settings SmsPurchaseScreen reads, and the pay server's host
 * (textH) and gateway URL (textI) PayClient reads, come from the file configPath names, one line
 * key=value per field.
 */
public final class Defaults {
    public static String[] logoFrames;
    public static int[] logoColors;
    public static short[] logoTimes;
    public static String configPath;
    static byte styleA;
    public static boolean flagA;
    public static String[] labels;
    public static String textB2;
    public static boolean flagB;
    public static byte styleB;
    public static String textC;
    public static byte styleC;
    public static String textD;
    public static byte styleD;
    public static String textE;
    public static String textF;
    public static String textG;
    public static String textH;
    public static String textI;
    public static String textJ;
    public static String textK;
    public static String textL;
    public static String textM;
    public static String textN;
    public static String textO;
    public static String textP;

    static {
        // flagB is not read: set, it would apply a purchase without sending anything.
        configPath = "/bin/smsconfig.txt";
        final String text = TextUtil.readText(configPath);
        styleA = TextUtil.getByte(text, "styleA");
        flagA = TextUtil.getBoolean(text, "flagA");
        labels = TextUtil.getStrings(text, "labels");
        textB2 = TextUtil.getString(text, "textB2");
        styleB = TextUtil.getByte(text, "styleB");
        textC = TextUtil.getString(text, "textC");
        styleC = TextUtil.getByte(text, "styleC");
        textD = TextUtil.getString(text, "textD");
        styleD = TextUtil.getByte(text, "styleD");
        textE = TextUtil.getString(text, "textE");
        textF = TextUtil.getString(text, "textF");
        textG = TextUtil.getString(text, "textG");
        textH = TextUtil.getString(text, "textH");
        textI = TextUtil.getString(text, "textI");
        textJ = TextUtil.getString(text, "textJ");
        textK = TextUtil.getString(text, "textK");
        textL = TextUtil.getString(text, "textL");
        textM = TextUtil.getString(text, "textM");
        textN = TextUtil.getString(text, "textN");
        textO = TextUtil.getString(text, "textO");
        textP = TextUtil.getString(text, "textP");
    }
}
