import javax.microedition.lcdui.Graphics;

/**
 * Draws through a Sprite2 whose action is chosen by kind on every paint.
 */
public final class Actor extends Sprite {
    private Sprite2 animation;
    public short width2;
    private byte frame;
    public byte kind;
    public short tileSize;
    public byte layer;
    public short[][] hitFrames;
    public short[][] drawFrames;
    private short[] hitBox;
    private short[] drawBox;

    public Actor(final Sprite2 animation) {
        this.layer = 0;
        this.animation = animation;
        // Boxes are {dx, dy, width, height} relative to x and y. The hit box rises above the
        // anchor point.
        this.hitBox = new short[] { -9, -19, 18, 19 };
        this.drawBox = new short[] { -12, -12, 24, 12 };
    }

    /**
     * This constructor sets no animation, and paint needs one. Width 18 and height 17 give hitBox
     * {-9,-17,18,17} and drawBox {-9,-8,18,8}, since 17/2 is 8.
     */
    public Actor() {
        this.layer = 0;
        this.width = 18;
        this.height = 17;
        
        this.hitBox = new short[] {
            (short)(-this.width / 2), 
            (short)-this.height, 
            this.width, 
            this.height
        };
        this.drawBox = new short[] {
            (short)(-this.width / 2), 
            (short)-(this.height / 2), 
            this.width, 
            (short)(this.height / 2)
        };
    }

    public final void setFrame(final int frame) {
        this.frame = (byte)frame;
    }

    public final void paint(final Graphics g) {
        if (this.visible) {
            this.animation.setAction(this.kind);
            this.animation.x = super.x;
            this.animation.y = super.y;
            this.animation.paint(g);
            if (GameCanvas.instance.tickCount % 3 == 0) {
                this.animation.nextFrame(true);
            }
        }
    }

    /**
     * type is ignored. A new array placed at the current position is returned on each call, while
     * getHitBox returns the shared relative array.
     */
    public final short[] getBox(final int type) {
        return new short[] { 
            (short) (super.x + this.drawBox[0]), 
            (short)(super.y + this.drawBox[1]), 
            this.drawBox[2], 
            this.drawBox[3] 
        };
    }

    public final short[] getHitBox() {
        return this.hitBox;
    }

    public final void drawHitBox(final Graphics g) {
        g.drawRect(
                super.x + this.drawBox[0],
                super.y + this.drawBox[1],
                this.drawBox[2],
                this.drawBox[3]);
    }
}
