/**
 * A chest on the map. What chest index i holds comes from the table "/bin/rooms", one row per
 * index: firstItem firstCount secondItem secondCount thirdItem thirdCount fourthItem fourthCount
 * (item -1: empty slot; 9999: count * 100 gold). Its sprite shows frame `frame` closed and
 * frame + 1 open.
 */
public class Room {
    /** Sprite ("/other") of a chest: frame 0 closed, 1 open. */
    private static final int SPRITE = 3;

    public static int[] firstItem;
    public static int[] secondItem;
    public static int[] thirdItem;
    public static int[] fourthItem;
    public static int[] firstCount;
    public static int[] secondCount;
    public static int[] thirdCount;
    public static int[] fourthCount;

    static {
        int[][] table = GameContext.readTable("/bin/rooms");
        int n = table.length;
        firstItem = new int[n];
        firstCount = new int[n];
        secondItem = new int[n];
        secondCount = new int[n];
        thirdItem = new int[n];
        thirdCount = new int[n];
        fourthItem = new int[n];
        fourthCount = new int[n];
        for (int i = 0; i < n; i++) {
            firstItem[i] = GameContext.cell(table[i], 0, -1);
            firstCount[i] = GameContext.cell(table[i], 1, 0);
            secondItem[i] = GameContext.cell(table[i], 2, -1);
            secondCount[i] = GameContext.cell(table[i], 3, 0);
            thirdItem[i] = GameContext.cell(table[i], 4, -1);
            thirdCount[i] = GameContext.cell(table[i], 5, 0);
            fourthItem[i] = GameContext.cell(table[i], 6, -1);
            fourthCount[i] = GameContext.cell(table[i], 7, 0);
        }
    }

    public boolean opened;
    public MenuSprite sprite;
    /** The closed frame; the open one follows it. */
    public int frame;
    /** Row of the chest table, also its slot in the screen's openedChests. */
    public int index;
    /** World position of the chest's bottom middle. */
    int posX;
    int posY;

    /** Closed chest index at world (x, y). */
    public Room(int index, int x, int y) {
        if (index < 0 || index >= firstItem.length) {
            throw new IllegalArgumentException("no chest " + index + " in /bin/rooms");
        }
        this.index = index;
        posX = x;
        posY = y;
        frame = 0;
        sprite = GameContext.sprite(SPRITE);
        sprite.setFrame(frame);
    }
}
