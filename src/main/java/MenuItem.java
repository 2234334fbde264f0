import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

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
        int[][] rows = readRows(path);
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

    /**
     * Reads a table resource (the format of every data file that is not a text file): one row
     * of whitespace-separated ints per line; blank lines and lines whose first non-blank
     * character is '#' are skipped. A leading "/" in the path is optional. Also used by Card
     * and ShopStock.
     *
     * @throws IllegalStateException naming the path when it is missing or not numbers
     */
    static int[][] readRows(String path) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        InputStream in = MenuItem.class.getResourceAsStream("/" + path);
        if (in == null) {
            throw new IllegalStateException("missing resource /" + path);
        }
        Vector rows = new Vector();
        try {
            try {
                Vector row = new Vector();
                StringBuffer number = new StringBuffer();
                boolean comment = false;
                boolean lineStart = true;
                int line = 1;
                int c;
                do {
                    c = in.read();
                    if (c == -1 || c == '\n' || c == '\r') {
                        endNumber(number, row, path, line);
                        if (row.size() > 0) {
                            rows.addElement(toInts(row));
                            row = new Vector();
                        }
                        comment = false;
                        lineStart = true;
                        if (c == '\n') {
                            line++;
                        }
                    } else if (comment) {
                        continue;
                    } else if (lineStart && c == '#') {
                        comment = true;
                    } else if (c == ' ' || c == '\t') {
                        endNumber(number, row, path, line);
                    } else {
                        number.append((char) c);
                        lineStart = false;
                    }
                } while (c != -1);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read /" + path + ": " + e.getMessage());
        }
        int[][] result = new int[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    /** Ends the number being read, if any, and adds it to the row. */
    private static void endNumber(StringBuffer number, Vector row, String path, int line) {
        if (number.length() == 0) {
            return;
        }
        try {
            row.addElement(Integer.valueOf(number.toString()));
        } catch (NumberFormatException e) {
            throw new IllegalStateException("/" + path + " line " + line + ": not a number: " + number);
        }
        number.setLength(0);
    }

    private static int[] toInts(Vector row) {
        int[] values = new int[row.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((Integer) row.elementAt(i)).intValue();
        }
        return values;
    }
}
