/**
 * One command of a mission script (a line of a mission file). The opcode says what the
 * command does; the other fields are its arguments, whose meaning depends on the opcode
 * (see MenuScreen.update). Opcode 11 is an objective: param indexes the mission's texts,
 * type 0 is met by talking to the NPC with this id, type 1 by standing in the rectangle
 * (x, y)-(x2, y2).
 */
public class Command {
    public int opcode;
    public int x;
    public int y;
    public int x2;
    public int y2;
    public int param;
    public byte chapter;
    public byte type;
    public byte id;
    public byte mode;
    public byte style;

    /**
     * A command from the numbers of one mission line, in file order:
     * opcode type id x y x2 y2 mode style chapter param.
     */
    public Command(int[] f) {
        opcode = f[0];
        type = (byte) f[1];
        id = (byte) f[2];
        x = f[3];
        y = f[4];
        x2 = f[5];
        y2 = f[6];
        mode = (byte) f[7];
        style = (byte) f[8];
        chapter = (byte) f[9];
        param = f[10];
    }
}
