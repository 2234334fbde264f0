/*
 * Turns the game state into one byte array and keeps it as the record of the RMS store "save".
 * save writes the fields in a fixed order through a DataOutputStream, and load reads them back in
 * exactly that order, so the two methods must change together. read returns the stored bytes only
 * when the store exists, has a record and begins with VERSION, and both exists and load rely on
 * it. stats and setStats share one index layout for the player's numbers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved game: one record in the RecordStore "save" holding the map, the opened chests, the
 * player (place, level, experience, stats and growth, gold, equipment), the inventory, the main
 * mission's place and points, the chapter, and the side missions under way.
 */
public final class SaveGame {
    private static final String STORE = "save";
    /** Format of the record; a record of another format is not loaded. */
    private static final int VERSION = 1;

    private SaveGame() {
        throw new AssertionError("static only");
    }

    /** Whether a saved game is there to load. */
    public static boolean exists() {
        // read gives null for a missing store, an empty store, a record under four bytes or
        // another VERSION, so all of these count as no save.
        return read() != null;
    }

    /** Saves the game in place of the saved one; a failure is reported and the old save stays. */
    public static void save() {
        MenuScreen menu = BaseCanvas.app.menuScreen;
        Actor p = menu.session.player;
        byte[] data;
        try {
            // The whole record is built in memory first, so a write failure returns before the
            // store is opened and the old record is left alone.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(VERSION);
            out.writeInt(BaseCanvas.locationIndex);
            // The length comes before the flags so load can size its array; load copies only as
            // many flags as the current openedChests holds.
            out.writeInt(menu.openedChests.length);
            out.write(menu.openedChests);
            out.writeInt(p.posX);
            out.writeInt(p.posY);
            out.writeByte(p.facing);
            out.writeByte(p.level);
            out.writeInt(p.exp);
            out.writeInt(p.nextExp);
            // Entries go out in stats() order, which setStats reads back by index.
            int[] stats = stats(p);
            for (int i = 0; i < stats.length; i++) {
                out.writeInt(stats[i]);
            }
            out.writeInt(p.weaponId);
            out.writeInt(p.armorId);
            out.writeInt(p.accessoryId);
            out.writeInt(p.helmetId);
            out.writeInt(p.bootsId);
            // The card count comes first, then each card as id and quantity.
            out.writeInt(menu.cards.size());
            for (int i = 0; i < menu.cards.size(); i++) {
                Card c = (Card) menu.cards.elementAt(i);
                out.writeInt(c.id);
                out.writeInt(c.quantity);
            }
            out.writeInt(BaseCanvas.mainMission.index);
            out.writeInt(BaseCanvas.mainMission.points);
            out.writeByte(menu.currentChapter);
            // One total covers both lists; each entry carries a flag naming its list, so load can
            // sort the entries back without two counts.
            out.writeInt(menu.children.size() + menu.otherMissions.size());
            writeMissions(out, menu.children, true);
            writeMissions(out, menu.otherMissions, false);
            out.flush();
            data = bytes.toByteArray();
        } catch (IOException e) {
            System.err.println("SaveGame: cannot write the save: " + e);
            return;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            // The first save adds the record; later saves overwrite the record firstRecord finds,
            // so repeated saves don't add records.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(firstRecord(store), data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            System.err.println("SaveGame: cannot save: " + e);
        } finally {
            // Runs on success and failure alike, so the store is closed on every path once it was
            // opened.
            close(store);
        }
    }

    /**
     * Loads the saved game into the world and the screen: its map with the chests it opened, the
     * player as saved, the inventory and the missions. Without a (readable) save the start map
     * is loaded with the player as it is.
     */
    public static void load() {
        MenuScreen menu = BaseCanvas.app.menuScreen;
        GameContext world = menu.session;
        Actor p = world.player;
        byte[] data = read();
        if (data == null) {
            world.loadMap(0);
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The version was already checked by read, so here it is only skipped.
            in.readInt();
            int map = in.readInt();
            byte[] chests = new byte[in.readInt()];
            in.readFully(chests);
            // Saved flags beyond the current array are dropped and missing ones become 0: with 5
            // saved and 8 slots, slots 5 to 7 become 0.
            for (int i = 0; i < menu.openedChests.length; i++) {
                menu.openedChests[i] = i < chests.length ? chests[i] : 0;
            }
            world.loadMap(map);
            int x = in.readInt();
            int y = in.readInt();
            // Fields are read strictly in written order; reading one out of turn would shift every
            // later value.
            p.moveTo(x, y);
            p.setFacing(in.readByte());
            p.level = in.readByte();
            p.exp = in.readInt();
            p.nextExp = in.readInt();
            // Used only for an array of the right length; every entry is overwritten from the
            // record.
            int[] stats = stats(p);
            for (int i = 0; i < stats.length; i++) {
                stats[i] = in.readInt();
            }
            setStats(p, stats);
            p.weaponId = in.readInt();
            p.armorId = in.readInt();
            p.accessoryId = in.readInt();
            p.helmetId = in.readInt();
            p.bootsId = in.readInt();
            // Equipped cards are rebuilt from their ids; a negative id leaves the slot null.
            p.weapon = card(p.weaponId);
            p.armor = card(p.armorId);
            p.accessory = card(p.accessoryId);
            p.helmet = card(p.helmetId);
            p.boots = card(p.bootsId);
            menu.cards.removeAllElements();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                Card c = new Card(in.readInt());
                c.quantity = in.readInt();
                menu.cards.addElement(c);
            }
            // The main mission is built from its files only when absent; its index and points then
            // come from the save.
            if (BaseCanvas.mainMission == null) {
                BaseCanvas.mainMission = mission("/bin/mainMission.bin", "/bin/maindialo");
            }
            BaseCanvas.mainMission.index = in.readInt();
            BaseCanvas.mainMission.points = in.readInt();
            menu.currentChapter = in.readByte();
            menu.children.removeAllElements();
            menu.otherMissions.removeAllElements();
            int missions = in.readInt();
            for (int i = 0; i < missions; i++) {
                byte number = in.readByte();
                // Each side mission is rebuilt from its number's files, then given the saved index
                // and points.
                MenuItem m = mission("/bin/otherMission" + number + ".bin",
                        "bin/otherdialo" + number);
                m.number = number;
                m.index = in.readInt();
                m.points = in.readInt();
                (in.readBoolean() ? menu.children : menu.otherMissions).addElement(m);
            }
        } catch (IOException e) {
            // Loading stops at the field that failed; the fields read before it stay applied.
            System.err.println("SaveGame: the save is damaged: " + e);
        }
    }

    /** The saved record if there is one of this format, else null. */
    private static byte[] read() {
        // Checking the list first means the store is opened only if it exists, and read never
        // creates it.
        String[] names = RecordStore.listRecordStores();
        boolean found = false;
        for (int i = 0; names != null && i < names.length; i++) {
            found |= STORE.equals(names[i]);
        }
        if (!found) {
            return null;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, false);
            if (store.getNumRecords() == 0) {
                return null;
            }
            byte[] data = store.getRecord(firstRecord(store));
            // The length check makes sure four bytes are there before the version int is read.
            if (data == null || data.length < 4
                    || new DataInputStream(new ByteArrayInputStream(data)).readInt() != VERSION) {
                return null;
            }
            return data;
        } catch (RecordStoreException e) {
            System.err.println("SaveGame: cannot read the save: " + e);
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            close(store);
        }
    }

    private static int firstRecord(RecordStore store) throws RecordStoreException {
        // With no filter or comparator the enumeration returns record ids in no set order, so with
        // one record this is that record.
        return store.enumerateRecords(null, null, false).nextRecordId();
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                System.err.println("SaveGame: cannot close the store: " + e);
            }
        }
    }

    private static void writeMissions(DataOutputStream out, Vector missions, boolean children)
            throws IOException {
        for (int i = 0; i < missions.size(); i++) {
            MenuItem m = (MenuItem) missions.elementAt(i);
            out.writeByte(m.number);
            out.writeInt(m.index);
            out.writeInt(m.points);
            out.writeBoolean(children);
        }
    }

    /** HP, MP, the stats, their growth and the rest of the player's numbers, in save order. */
    private static int[] stats(Actor p) {
        // The order of this array is the save format: hp at 0, gold at 20, stance at 23; adding or
        // moving an entry changes the layout of every save.
        return new int[] {p.hp, p.maxHp, p.mp, p.maxMp, p.attack, p.defense, p.intelligence,
                p.spirit, p.agility, p.dexterity, p.luck, p.hpGrowth, p.mpGrowth, p.attackGrowth,
                p.defenseGrowth, p.intelligenceGrowth, p.spiritGrowth, p.agilityGrowth,
                p.luckGrowth, p.dexterityGrowth, p.gold, p.heroType, p.equipmentBonus, p.stance};
    }

    private static void setStats(Actor p, int[] s) {
        p.hp = s[0];
        p.maxHp = s[1];
        p.mp = s[2];
        p.maxMp = s[3];
        p.attack = s[4];
        p.defense = s[5];
        p.intelligence = s[6];
        p.spirit = s[7];
        p.agility = s[8];
        p.dexterity = s[9];
        p.luck = s[10];
        p.hpGrowth = s[11];
        p.mpGrowth = s[12];
        p.attackGrowth = s[13];
        p.defenseGrowth = s[14];
        p.intelligenceGrowth = s[15];
        p.spiritGrowth = s[16];
        p.agilityGrowth = s[17];
        p.luckGrowth = s[18];
        p.dexterityGrowth = s[19];
        p.gold = s[20];
        p.heroType = s[21];
        p.equipmentBonus = s[22];
        // stance is saved as an int and narrowed back to a byte here.
        p.stance = (byte) s[23];
    }

    private static Card card(int id) {
        // A negative id stands for an empty equipment slot.
        return id >= 0 ? new Card(id) : null;
    }

    private static MenuItem mission(String path, String texts) {
        MenuItem m = new MenuItem();
        m.load(path);
        m.texts = Fonts.getInstance().loadTexts(texts);
        // The index starts at 0 and load then sets the saved one.
        m.index = 0;
        return m;
    }
}
