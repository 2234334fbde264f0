
/**
 * A mission: a script of commands run one at a time by MenuScreen, the texts its commands
 * show, and where it has got to. The main mission is BaseCanvas.mainMission; side missions
 * (number n, from "/bin/otherMission<n>.bin" with texts "bin/otherdialo<n>") live in
 * MenuScreen's children and otherMissions lists.
 */
public class MenuItem {
    /** Fields per command line: opcode type id x y x2 y2 mode style chapter param. */
    private static final int FIELDS = 11;
    /** Byte-sized fields of a command line, by position: type id mode style chapter. */
    private static final int[] BYTE_FIELDS = {1, 2, 7, 8, 9};

    /** The script. */
    public Command[] commands;
    /** The command that runs next. */
    public int index;
    /** Points the script has scored (opcode 98). */
    public int points;
    /** The mission's texts, indexed by the commands. */
    public int[][] texts;
    /** Side mission number (0 for the main mission). */
    public byte number;

    /**
     * Reads the script from a mission file: one command per line, 11 whitespace-separated ints
     * (opcode type id x y x2 y2 mode style chapter param); '#' lines and blank lines are skipped.
     *
     * @throws IllegalStateException when the file is missing or a line is malformed
     */
    public void load(String path) {
        int[][] rows = GameContext.readTable(path);
        Command[] loaded = new Command[rows.length];
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].length != FIELDS) {
                throw new IllegalStateException(path + ": command " + i + " has " + rows[i].length
                        + " numbers, expected " + FIELDS);
            }
            for (int j = 0; j < BYTE_FIELDS.length; j++) {
                int v = rows[i][BYTE_FIELDS[j]];
                if (v < Byte.MIN_VALUE || v > Byte.MAX_VALUE) {
                    throw new IllegalStateException(path + ": command " + i + " field "
                            + BYTE_FIELDS[j] + " = " + v + " does not fit in a byte");
                }
            }
            loaded[i] = new Command(rows[i]);
        }
        if (loaded.length == 0) {
            throw new IllegalStateException(path + ": no commands");
        }
        commands = loaded;
    }
}
