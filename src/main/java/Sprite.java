/*
 * Base for map objects such as TreasureBox. It keeps position and size as shorts and starts
 * visible and active. Subclasses supply painting and their hit and draw boxes.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    public short x;
    public short y;
    public short width;
    public short height;
    public boolean visible;
    /** What the sprite is on a map: 1 a role, 12 a chest. */
    public byte kind;
    public short id;
    public short speed;
    public boolean active;
    
    public Sprite() {
        this.visible = true;
        this.active = true;
    }
    
    public final void setPosition(final int x, final int y) {
        this.x = (short)x;
        this.y = (short)y;
    }
    
    public abstract void paint(final Graphics g);
    
    public abstract short[] getHitBox();
    
    public abstract short[] getBox(final int type);
    
    public abstract void drawHitBox(final Graphics g);
}
