/**
 * Static store for a names array and two byte values.
 */
public final class Tables {

    public static String[] names;
	public static byte kind;
    public static byte level;
	

}
