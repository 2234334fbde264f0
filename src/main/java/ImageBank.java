/**
 * A figure: a character the scripts show, move and animate (it has no life of its own). Its id
 * gives its name (ImageBank.names, "/bin/figurenames") and, through the table "/bin/figures"
 * (one row per id: sprite firstLine lastLine), its sprite and the lines of "bin/dialo" it says
 * when the player stands beside it.
 */
public class ImageBank {
    public static int[][] names;
    /** Per figure id: "/other" sprite and default dialog lines. */
    static int[] spriteIds;
    static int[] defaultFirst;
    static int[] defaultLast;

    static {
        names = Fonts.getInstance().loadTexts("/bin/figurenames");
        int[][] table = GameContext.readTable("/bin/figures");
        spriteIds = new int[table.length];
        defaultFirst = new int[table.length];
        defaultLast = new int[table.length];
        for (int i = 0; i < table.length; i++) {
            spriteIds[i] = GameContext.cell(table[i], 0, 6);
            defaultFirst[i] = GameContext.cell(table[i], 1, -1);
            defaultLast[i] = GameContext.cell(table[i], 2, -1);
        }
    }

    public byte id;
    public byte facing;
    public boolean visible;
    public short posX;
    public short posY;
    public MenuSprite sprite;

    /** Its dialog lines in "bin/dialo" (0 0: its id's defaults) and, once attached, the lines. */
    int firstLine;
    int lastLine;
    int[][] lines;

    /**
     * A hidden figure with its own copy of shared, facing style (Layout.RIGHT or else left), at
     * (x, y), saying lines firstLine..lastLine.
     */
    public ImageBank(MenuSprite shared, byte id, byte style, short x, short y, short firstLine,
            short lastLine) {
        this(id, style, x, y, firstLine, lastLine);
        sprite = new MenuSprite(shared);
    }

    /** The same without a sprite yet (Spawner.setupFigure gives it its id's). */
    public ImageBank(byte id, byte style, short x, short y, short firstLine, short lastLine) {
        this.id = id;
        facing = style == Layout.RIGHT ? Layout.RIGHT : Layout.LEFT;
        posX = x;
        posY = y;
        boolean own = firstLine != 0 || lastLine != 0;
        boolean known = id >= 0 && id < spriteIds.length;
        this.firstLine = own ? firstLine : known ? defaultFirst[id] : -1;
        this.lastLine = own ? lastLine : known ? defaultLast[id] : -1;
    }
}
