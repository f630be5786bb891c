/**
 * Static defaults read by other classes. LogoScreen reads logoFrames, logoTimes and logoColors,
 * which may be left null.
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
}
