/**
 * Screen layout constants shared by the menus and the world: spacing, text metrics, the panel
 * colours and the walking speeds.
 */
public final class Layout {
    /** Gap in pixels kept between text and the screen or panel edge. */
    public static final int margin = 4;
    /** Vertical distance in pixels between two lines of text. */
    public static final int lineHeight = 16;
    /** Fill colour (0xRRGGBB) of text panels. */
    public static final int fillColor = 0x303946;
    /** Border colour (0xRRGGBB) of text panels. */
    public static final int borderColor = 0xFDFEF9;
    /** Nominal width in pixels of one character, used to indent text. */
    public static final int glyphWidth = 8;
    /** Pixels an actor moves per tick when walking. */
    public static final int WALK_STEP = 4;
    /** Pixels an actor moves per tick when running. */
    public static final int RUN_STEP = 6;
    /** Facing value of an actor looking left (sprite drawn unflipped). */
    public static final byte LEFT = 0;
    /** Facing value of an actor looking right (sprite drawn mirrored, setFlip(1)). */
    public static final byte RIGHT = 1;

    private Layout() {
        throw new AssertionError("constants only");
    }
}
