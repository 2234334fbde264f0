/**
 * A shop on the map: a mat (its rectangle) with a sign. Standing on it and pressing 5 opens the
 * shop of its type. Type table "/bin/areas", one row per type:
 * textStart textEnd skipStart skipEnd lineBase shopId sprite. The greeting is texts
 * textStart..textEnd of "/bin/arealines" and the farewell the same count of lines
 * skipEnd - skipStart later (skipStart -1: none); texts[k] is line lineBase + k. Status 0 ready,
 * -2 in the shop, -1 just left (until the player steps off), -3 hidden.
 */
public class Area {
    public static byte[] shopIds;
    public static int[] textStart;
    public static int[] textEnd;
    public static int[] skipStart;
    public static int[] skipEnd;
    public static int[] lineBase;
    /** Shop names ("/bin/areanames"). */
    public static int[][] names;
    private static int[] spriteIds;
    private static int[][][] typeLines;

    static {
        names = Fonts.getInstance().loadTexts("/bin/areanames");
        int[][] table = GameContext.readTable("/bin/areas");
        int n = table.length;
        textStart = new int[n];
        textEnd = new int[n];
        skipStart = new int[n];
        skipEnd = new int[n];
        lineBase = new int[n];
        shopIds = new byte[n];
        spriteIds = new int[n];
        for (int i = 0; i < n; i++) {
            textStart[i] = GameContext.cell(table[i], 0, -1);
            textEnd[i] = GameContext.cell(table[i], 1, -1);
            skipStart[i] = GameContext.cell(table[i], 2, -1);
            skipEnd[i] = GameContext.cell(table[i], 3, -1);
            lineBase[i] = GameContext.cell(table[i], 4, 0);
            shopIds[i] = (byte) GameContext.cell(table[i], 5, 0);
            spriteIds[i] = GameContext.cell(table[i], 6, 4);
        }
        typeLines = new int[n][][];
    }

    public int status;
    public int type;
    /** Its lines: texts[k] is line lineBase[type] + k of "/bin/arealines". */
    public int[][] texts;
    /** The mat, in world pixels. */
    int x;
    int y;
    int width;
    int height;
    /** The sign, drawn over the mat's top edge. */
    MenuSprite sprite;

    /** A ready shop of type on the mat (x, y, width, height). */
    public Area(int type, int x, int y, int width, int height) {
        if (type < 0 || type >= shopIds.length) {
            throw new IllegalArgumentException("no area type " + type + " in /bin/areas");
        }
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        texts = linesOf(type);
        sprite = GameContext.sprite(spriteIds[type]);
    }

    /** Lines of "/bin/arealines" from the type's lineBase on, read once per type. */
    private static int[][] linesOf(int t) {
        if (typeLines[t] == null) {
            int[][] all = Fonts.getInstance().loadTexts("/bin/arealines");
            int from = Math.min(lineBase[t], all.length);
            int[][] slice = new int[all.length - from][];
            System.arraycopy(all, from, slice, 0, slice.length);
            typeLines[t] = slice;
        }
        return typeLines[t];
    }
}
