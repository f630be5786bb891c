/**
 * One pay channel in DialManager's list: the channel number (mode), the text the pay server gave
 * for it (label) and whether the dialog shows that text (visible).
 */
final class DialEntry {
    int mode;
    String label;
    boolean visible;
}
