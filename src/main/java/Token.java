/**
 * A small moving thing on the map (an animal, a cart...). Once registered with the director and
 * free (mode 1, behaviour 0) it paces at its speed: sideways within rangeX of its home, else up
 * and down within rangeY, or with no range from one side of the map to the other. Its sprite is
 * "/other" 5 unless spawned from a template; a hidden token is not drawn. Scripts wait for the
 * animation of an animated token to end; one that is not animated has none to wait for.
 */
public class Token {
    /** Sprite ("/other") of a token made without a template. */
    private static final int SPRITE = 5;

    public short posX;
    public short posY;
    public byte facing;
    /** The animation it shows when it goes back to its normal life. */
    public byte stance;
    public byte id;
    /** 1 free to pace; 0 held. */
    public int mode;
    /** Whether scripts wait for its animations. */
    public boolean animated;
    /** Whether it is drawn. */
    public boolean visible;
    public MenuSprite sprite;

    /** Its kind and variant (which template it matches). */
    final byte type;
    final byte variant;
    private final int homeX;
    private final int homeY;
    private final int rangeX;
    private final int rangeY;
    private final int speed;
    /** 0 normal; any other behaviour stands still. */
    private int behavior;
    /** Vertical direction when pacing up and down: 1 down, -1 up. */
    private int direction = 1;

    /**
     * A token with its own copy of shared, found by id; type and variant as its template's; at
     * (x, y) pacing within rangeX or rangeY at speed pixels a tick; animated when not 0.
     */
    public Token(MenuSprite shared, byte id, byte type, byte variant, short x, short y,
            short rangeX, short rangeY, byte speed, byte animated) {
        this.id = id;
        this.type = type;
        this.variant = variant;
        posX = x;
        posY = y;
        homeX = x;
        homeY = y;
        this.rangeX = rangeX;
        this.rangeY = rangeY;
        this.speed = speed;
        this.animated = animated != 0;
        visible = true;
        mode = 1;
        sprite = new MenuSprite(shared);
        setBehavior((byte) 0);
        setFacing(Layout.LEFT);
    }

    /** A token of the standard sprite whose id is its type. */
    public Token(byte type, byte variant, short x, short y, short rangeX, short rangeY, byte speed,
            byte animated) {
        this(GameContext.sprite(SPRITE), type, type, variant, x, y, rangeX, rangeY, speed,
                animated);
    }

    /** 0: its normal life (pacing, its stance animation looping); any other behaviour stands. */
    public void setBehavior(byte b) {
        behavior = b;
        sprite.setAnimation(stance);
        sprite.setLoops(-1);
    }

    /** Turns it to Layout.RIGHT (mirrored sprite) or else left. */
    public void setFacing(byte f) {
        facing = f == Layout.RIGHT ? Layout.RIGHT : Layout.LEFT;
        sprite.setFlip(facing == Layout.RIGHT ? (byte) 1 : (byte) 0);
    }

    /** One pacing step when free, shown and with a speed. */
    void move(GameContext world) {
        if (mode != 1 || behavior != 0 || !visible || speed <= 0) {
            return;
        }
        if (rangeX > 0 || rangeY <= 0) {
            int low = rangeX > 0 ? homeX - rangeX : 8;
            int high = rangeX > 0 ? homeX + rangeX : world.mapWidth() - 8;
            int x = posX + (facing == Layout.RIGHT ? speed : -speed);
            if (x <= low || x >= high) {
                x = Math.max(low, Math.min(high, x));
                setFacing(facing == Layout.RIGHT ? Layout.LEFT : Layout.RIGHT);
            }
            posX = (short) x;
        } else {
            int y = posY + direction * speed;
            if (y <= homeY - rangeY || y >= homeY + rangeY) {
                y = Math.max(homeY - rangeY, Math.min(homeY + rangeY, y));
                direction = -direction;
            }
            posY = (short) y;
        }
    }
}
