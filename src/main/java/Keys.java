/**
 * The codes the canvas delivers for the two soft keys; they fit in a byte and clash with no game
 * action, digit, '*' or '#'.
 */
public final class Keys {
    public static final int leftSoft = -6;
    public static final int rightSoft = -7;
}
