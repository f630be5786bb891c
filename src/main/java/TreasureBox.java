import javax.microedition.lcdui.Graphics;

/**
 * A treasure chest on the map. It draws through a Sprite2 whose action is chosen by state on
 * every paint: 0 closed, 1 opened.
 */
public final class TreasureBox extends Sprite {
    private Sprite2 animation;
    public short boxId;
    private byte phase;
    public byte state;
    public short gold;
    /** 1 once the chest has been found already opened. */
    public byte emptied;
    /** Rows of {item id, count}. */
    public short[][] items;
    /** Rows of equipment, id first. */
    public short[][] equipment;
    private short[] hitBox;
    private short[] drawBox;

    public TreasureBox(final Sprite2 animation) {
        this.emptied = 0;
        this.animation = animation;
        // Boxes are {dx, dy, width, height} relative to x and y. The hit box rises above the
        // anchor point.
        this.hitBox = new short[] { -9, -19, 18, 19 };
        this.drawBox = new short[] { -12, -12, 24, 12 };
    }

    /**
     * This constructor sets no animation, and paint needs one, so the chest must stay invisible.
     * Width 18 and height 17 give hitBox {-9,-17,18,17} and drawBox {-9,-8,18,8}, since 17/2 is 8.
     */
    public TreasureBox() {
        this.emptied = 0;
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

    public final void setPhase(final int phase) {
        this.phase = (byte)phase;
    }

    public final void paint(final Graphics g) {
        if (this.visible) {
            this.animation.setAction(this.state);
            this.animation.x = super.x;
            this.animation.y = super.y;
            this.animation.paint(g);
            if (GameCanvas.instance.frameCount % 3 == 0) {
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
                super.x + this.hitBox[0],
                super.y + this.hitBox[1],
                this.hitBox[2],
                this.hitBox[3]);
    }
}
