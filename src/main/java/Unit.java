import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A role: the hero, a party member or an NPC walking on the map, and a fighter in battle on either
 * side. id is the role id of role.bin (for a pet in battle, its pet type). On the map x and y are
 * the feet of the role in map pixels; directions are 0 down, 1 up, 2 left and 3 right, and the
 * walking actions of the animation use the same numbers.
 */
public final class Unit extends Sprite {

    /**
     * Length of stats. Role layout: 0 level, 1 exp, 2 next-level exp, 3 hp, 4 base hp, 5 mp,
     * 6 base mp, 7 base attack, 8 base defense, 9 base speed, 10 charm or loyalty, 11 strength,
     * 12 agility, 13 stamina, 14 intellect, 15 free points, 16 max hp, 17 max mp, 18 to 21 total
     * strength, agility, stamina and intellect, 22 attack, 23 defense, 24 speed, 25 exp at which
     * the current level began. Enemies use 0 level, 1 hp, 2 attack, 3 defense, 4 speed, 5 exp
     * reward, 6 max hp, 7 rarity, 8 caught flag, 9 to 12 growth, 13 mp, 14 max mp.
     */
    public static int statCount = 26;

    /**
     * Facing of the hero's last step, kept for a revisited map.
     */
    public static byte lastDirection;

    // ── Role data ─────────────────────────────────────────────
    public String name;
    public String roleDesc;
    /** 1 the leader, 2 other roles and NPCs that face the speaker, 3 NPCs that do not. */
    public byte roleType;
    public byte state;
    public int[] stats;
    /** Element points: earth, water, fire, wind. */
    public byte[] actionIds;
    public short[] skillIds;
    /** One entry per skillIds entry. */
    public MonsterData[] skills;
    public short[] equipIds;
    public Equipment[] equips;
    /** Uid of the pet this unit stands for in battle. */
    public short petUid;
    public int hp;
    public int mp;

    /** Points placed on the hero page but not committed yet, and the changes they preview. */
    public int addedStrength;
    public int addedAgility;
    public int addedStamina;
    public int addedIntellect;
    public int addedAttack;
    public int addedHp;
    public int addedMp;
    public int addedEvasion;

    // ── Map sprite ────────────────────────────────────────────
    /** How the battle draws the unit: 0 image, 1 sprite. */
    public byte animType;
    public Image image;
    /** The model on the map. */
    public Sprite2 animation;
    /** The model in battle; it starts as the map model and the battle may load its own. */
    public Sprite2 sprite;
    /** Walking step in pixels on the map. */
    public int speed;
    public byte direction;
    public byte previousDirection;
    public byte controlType;
    public short boundWidth;
    public short boundHeight;
    public byte targetIndex;
    public boolean moving;
    public boolean following;
    public boolean autoWalk;
    public boolean patrol;
    public boolean placed;
    public boolean transformed;
    public boolean busy;
    /** Leader only: the last steps as rows of {x, y, direction}, newest first. */
    public short[][] trail;
    private short destX;
    private short destY;
    private byte walkSteps;
    private byte fadeTimer;

    // ── Battle ────────────────────────────────────────────────
    public String modelPath;
    public String portraitPath;
    public Image portrait;
    public Sprite2 monsterSprite;
    public Sprite2 poisonSprite;
    public Sprite2 stoneSprite;
    public Sprite2 confuseSprite;
    public Sprite2 healthIcon;
    public int attack;
    public int defense;
    /** Speed in battle; the walking step is speed. */
    public int battleSpeed;
    public int critRate;
    public byte[] baseElements;
    /** Battle skill list, filtered from skillIds; skillData runs parallel to it. */
    public short[] skillSlots;
    public MonsterData[] skillData;
    public short[] usableSkills;
    public short skillIndex;
    public short itemIndex;
    /** 0 attack, 1 skill, 2 item, 3 defend, 4 catch, 5 rest. */
    public byte command;
    /** Target codes: below 10 a player slot, otherwise an enemy slot plus 10. */
    public byte[] targets;
    public boolean missed;
    public boolean defending;
    public boolean alive = true;
    /** {turns, percent per turn} */
    public byte[] poison;
    /** {turns, defense percent} */
    public byte[] stone;
    /** {turns, defense percent} */
    public byte[] defDown;
    public byte confuseTurns;
    public byte immuneTurns;
    /** Enemy position on the battle screen. */
    public short posX;
    public short posY;
    /** Player position on the battle screen. */
    public short homeX;
    public short homeY;
    public short offsetX;
    public short offsetY;
    public byte frame;
    public byte actionState;
    public byte moveStep;
    public byte moveTimer;
    public Object effect;

    public Unit() {
        this.kind = 1;
        this.width = 16;
        this.height = 24;
    }

    public Unit(Image image) {
        this();
        this.image = image;

        if (image != null) {
            this.width = (short) image.getWidth();
            this.height = (short) image.getHeight();
        }
    }

    public Unit(Sprite2 sprite) {
        this();
        this.animType = 1;
        this.animation = sprite;
        this.sprite = sprite;
    }

    public void setAnimMode(int mode) {
        this.animType = (byte) mode;
    }

    /**
     * Turns the role and shows the walking action of the new direction.
     */
    public void setDirection(int direction) {
        this.direction = (byte) direction;

        if (this.animation != null && this.animation.getAction() != direction) {
            this.animation.setAction(direction);
        }
    }

    /**
     * Shows the standing pose: the action of the current direction at the given frame.
     */
    public void setPose(int frame) {
        if (this.animation != null) {
            if (this.animation.getAction() != this.direction) {
                this.animation.setAction(this.direction);
            }

            this.animation.setFrame(frame);
        }
    }

    /**
     * Strength with the equipment worn (stats 18); the other totals below work the same way.
     */
    public int calcStrength() {
        return this.stats[11] + equipTotal(0);
    }

    public int calcAgility() {
        return this.stats[12] + equipTotal(1);
    }

    public int calcStamina() {
        return this.stats[13] + equipTotal(2);
    }

    public int calcIntellect() {
        return this.stats[14] + equipTotal(3);
    }

    /**
     * Each point of strength adds one attack, as the hero page previews it.
     */
    public int calcAttack() {
        return this.stats[7] + calcStrength() + equipTotal(4);
    }

    /**
     * Each point of intellect adds one defense, as the hero page previews it.
     */
    public int calcDefense() {
        return this.stats[8] + calcIntellect() + equipTotal(5);
    }

    /**
     * Stamina adds four hp a point, the other three attributes one each.
     */
    public int calcMaxHp() {
        return this.stats[4] + calcStrength() + 4 * calcStamina() + calcIntellect() + calcAgility() + equipTotal(6);
    }

    public int calcMaxMp() {
        return this.stats[6] + calcIntellect();
    }

    /**
     * Each point of agility adds one speed, and equipment adds its dodge.
     */
    public int calcSpeed() {
        return this.stats[9] + calcAgility() + equipTotal(7);
    }

    /**
     * Sum over the equipment worn of one value: 0 strength, 1 agility, 2 physique, 3 durability,
     * 4 attack, 5 defense, 6 hp, 7 dodge; the last four add the socket bonus and the rolled stat.
     */
    private int equipTotal(int kind) {
        int total = 0;

        for (int i = 0; this.equips != null && i < this.equips.length; i++) {
            Equipment e = this.equips[i];

            if (e != null) {
                switch (kind) {
                case 0:
                    total += e.strength;
                    break;
                case 1:
                    total += e.agility;
                    break;
                case 2:
                    total += e.physique;
                    break;
                case 3:
                    total += e.durability;
                    break;
                case 4:
                    total += e.attackBonus + e.attackStat;
                    break;
                case 5:
                    total += e.defenseBonus + e.defenseStat;
                    break;
                case 6:
                    total += e.hpBonus + e.hpStat;
                    break;
                case 7:
                    total += e.dodgeBonus + e.dodgeStat;
                    break;
                }
            }
        }

        return total;
    }

    /**
     * One walking step of speed pixels in the current direction. The step is taken only when the
     * target stays inside the map bounds and the tile map does not block it. A step of the leader
     * is recorded in its trail for the followers.
     */
    public void step() {
        int nextX = this.x;
        int nextY = this.y;

        switch (this.direction) {
        case 0:
            nextY += this.speed;
            break;
        case 1:
            nextY -= this.speed;
            break;
        case 2:
            nextX -= this.speed;
            break;
        case 3:
            nextX += this.speed;
            break;
        }

        if (this.controlType == 1) {
            lastDirection = this.direction;
        }

        if (nextX >= 0 && nextY >= 0 && (this.boundWidth <= 0 || nextX < this.boundWidth)
                && (this.boundHeight <= 0 || nextY < this.boundHeight)
                && (GameCanvas.instance.scene.tileMap == null
                        || !GameCanvas.instance.scene.tileMap.isBlocked(nextX, nextY))) {
            setPosition(nextX, nextY);

            if (this.trail != null) {
                pushTrail();
            }
        }

        animate();
    }

    /**
     * Starts a scripted walk to (x, y), facing direction; move() runs it without map collision.
     */
    public void moveTo(int x, int y, int direction) {
        this.destX = (short) x;
        this.destY = (short) y;
        setDirection(direction);
        this.moving = true;
    }

    /**
     * One frame of the walk started by moveTo: first along x, then along y. On arrival the role
     * stops in the standing pose.
     */
    public void move() {
        int dx = this.destX - this.x;
        int dy = this.destY - this.y;

        if (dx == 0 && dy == 0) {
            this.moving = false;
            setPose(0);
            return;
        }

        if (dx != 0) {
            setDirection(dx > 0 ? 3 : 2);
            setPosition(this.x + (Math.abs(dx) < this.speed ? dx : (dx > 0 ? this.speed : -this.speed)), this.y);
        } else {
            setDirection(dy > 0 ? 0 : 1);
            setPosition(this.x, this.y + (Math.abs(dy) < this.speed ? dy : (dy > 0 ? this.speed : -this.speed)));
        }

        if (this.trail != null) {
            pushTrail();
        }

        animate();
    }

    /**
     * Puts a follower on the leader's trail, at the point GameSaveData.syncFollowers uses for its
     * place in the party. The walking animation runs while the point moves.
     */
    public void follow() {
        Unit[] roles = GameSaveData.roles;

        for (int i = 1; roles != null && i < roles.length; i++) {
            if (roles[i] == this) {
                short[] point = roles[0].trail[i * GameSaveData.followerGap - 1];

                if (point[0] != this.x || point[1] != this.y) {
                    setPosition(point[0], point[1]);
                    setDirection(point[2]);
                    animate();
                }

                return;
            }
        }
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    /**
     * Idle wandering of an NPC: now and then it turns to a random direction and walks a few map
     * steps, one per frame.
     */
    public void walk() {
        if (this.walkSteps > 0) {
            this.walkSteps--;
            step();

            if (this.walkSteps == 0) {
                setPose(0);
            }
        } else if (RandomUtil.random(0, 40) == 0) {
            setDirection(RandomUtil.random(0, 4));
            this.walkSteps = (byte) RandomUtil.random(4, 8);
        }
    }

    /**
     * Holds the NPC still until resetBehavior.
     */
    public void stop() {
        this.moving = false;
        this.autoWalk = false;
        setPose(0);
    }

    /**
     * Back to the behaviour given at placement: a patrolling NPC wanders again.
     */
    public void resetBehavior() {
        this.moving = false;
        this.autoWalk = this.patrol;
        setPose(0);
    }

    /**
     * Switches the hero to the flying body of role.bin.
     */
    public void transform() {
        this.transformed = true;
        this.animation = new Sprite2();
        this.animation.load(GameSaveData.roleFlyBody);
        this.animation.setAction(this.direction);
    }

    /**
     * Switches back to the role's own model from role.bin.
     */
    public void untransform() {
        this.transformed = false;
        this.animation = new Sprite2();
        this.animation.load(TextUtil.split(GameSaveData.roleImages[GameSaveData.indexOfRole(this.id)], ",")[0]);
        this.animation.setAction(this.direction);
    }

    /**
     * A trail of GameSaveData.trailLength points, all at the current position.
     */
    public void initTrail() {
        this.trail = new short[GameSaveData.trailLength][3];
        resetTrail();
    }

    /**
     * Puts every trail point at the current position and direction, and works out the follower
     * gap for the current party size.
     */
    public void resetTrail() {
        for (int i = 0; i < this.trail.length; i++) {
            this.trail[i][0] = this.x;
            this.trail[i][1] = this.y;
            this.trail[i][2] = this.direction;
        }

        GameSaveData.computeFollowerGap((byte) GameSaveData.roles.length);
    }

    private void pushTrail() {
        for (int i = this.trail.length - 1; i > 0; i--) {
            this.trail[i] = this.trail[i - 1];
        }

        this.trail[0] = new short[] { this.x, this.y, this.direction };
    }

    private void animate() {
        if (this.animation != null && GameCanvas.instance.frameCount % 2 == 0) {
            this.animation.nextFrame(true);
        }
    }

    /**
     * Draws the role on the map, its feet at x, y.
     */
    public void paint(Graphics g) {
        if (this.visible) {
            if (this.animation != null) {
                this.animation.x = this.x;
                this.animation.y = this.y;
                this.animation.paint(g);
            } else if (this.image != null) {
                g.drawImage(this.image, this.x, this.y, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    /**
     * Draws the unit on the battle screen, raised by offsetY: an enemy's monster sprite at posX,
     * posY, a player at homeX, homeY moved by offsetX. The battle advances the frames itself.
     */
    public void draw(Graphics g) {
        if (!this.visible) {
            return;
        }

        if (this.monsterSprite != null) {
            this.monsterSprite.x = this.posX;
            this.monsterSprite.y = (short) (this.posY - this.offsetY);
            this.monsterSprite.paint(g);
        } else if (this.animType == 1 && this.sprite != null) {
            this.sprite.x = (short) (this.homeX + this.offsetX);
            this.sprite.y = (short) (this.homeY - this.offsetY);
            this.sprite.paint(g);
        } else if (this.image != null) {
            g.drawImage(this.image, this.homeX + this.offsetX, this.homeY - this.offsetY,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Death effect of a defeated enemy: its model blinks for 12 frames, then the model and the
     * unit stay hidden. The unit itself stays visible while the model blinks, since the battle
     * calls this only for visible units. Returns true once the effect has finished.
     */
    public boolean checkEffect(Unit unit) {
        unit.fadeTimer++;

        if (unit.fadeTimer < 12) {
            unit.monsterSprite.visible = unit.fadeTimer % 2 == 0;
            return false;
        }

        unit.fadeTimer = 0;
        unit.monsterSprite.visible = false;
        unit.visible = false;
        return true;
    }

    /**
     * The box relative to x, y: {dx, dy, width, height}, the feet at the bottom centre.
     */
    public short[] getHitBox() {
        return new short[] { (short) (-this.width / 2), (short) -this.height, this.width, this.height };
    }

    /**
     * type 1 is the foot box that touches events and chests, 8 pixels high; any other type is the
     * whole body. Both are in map pixels.
     */
    public short[] getBox(int type) {
        if (type == 1) {
            return new short[] { (short) (this.x - this.width / 2), (short) (this.y - 8), this.width, 8 };
        }

        return new short[] { (short) (this.x - this.width / 2), (short) (this.y - this.height), this.width, this.height };
    }

    public void drawHitBox(Graphics g) {
        short[] box = getBox(0);
        g.drawRect(box[0], box[1], box[2], box[3]);
    }

    /**
     * The role with this id among the scene's sprites, or null.
     */
    public static Unit findById(int id) {
        Sprite[] sprites = GameCanvas.instance.scene.spriteLayer.sprites;

        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].kind == 1 && sprites[i].id == id) {
                return (Unit) sprites[i];
            }
        }

        return null;
    }

    /**
     * The visible role that stands in front of the hero, within 16 pixels of the point 16 pixels
     * ahead of it, or null.
     */
    public static Unit findNear(Unit hero) {
        Sprite sprite = findAhead(hero, 1);
        return sprite != null ? (Unit) sprite : null;
    }

    /**
     * The visible chest in front of the hero, or null.
     */
    public static TreasureBox findBox(Unit hero) {
        Sprite sprite = findAhead(hero, 12);
        return sprite != null ? (TreasureBox) sprite : null;
    }

    private static Sprite findAhead(Unit hero, int kind) {
        int aheadX = hero.x;
        int aheadY = hero.y;

        switch (hero.direction) {
        case 0:
            aheadY += 16;
            break;
        case 1:
            aheadY -= 16;
            break;
        case 2:
            aheadX -= 16;
            break;
        case 3:
            aheadX += 16;
            break;
        }

        Sprite[] sprites = GameCanvas.instance.scene.spriteLayer.sprites;

        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i] != hero && sprites[i].kind == kind && sprites[i].visible
                    && Math.abs(sprites[i].x - aheadX) <= 16 && Math.abs(sprites[i].y - aheadY) <= 16) {
                return sprites[i];
            }
        }

        return null;
    }
}
