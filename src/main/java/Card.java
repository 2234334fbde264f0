/**
 * An item the player owns, buys, sells, equips or uses: a card id plus how many copies are
 * held. The static tables give what each card id is; they are read once from "/bin/cards"
 * (one line per card id: price type hp mp icon [bonus]) and "/bin/carddesc" (one text per
 * card id).
 * Types: 0 HP item, 1 MP item, 2 both, 11-19 effect items, 20-27 weapons, 28 armor,
 * 29-34 other gear, 35 key items.
 */
public class Card {
    /** Buying price by card id; selling gives a fifth of it. */
    public static int[] prices;
    /** Kind of each card id (see the class comment). */
    public static int[] types;
    /** HP a use restores, by card id. */
    public static int[] hpRestore;
    /** MP a use restores, by card id. */
    public static int[] mpRestore;
    /** Icon frame in the item icon strip, by card id. */
    public static int[] iconIndex;
    /**
     * Stat bonus by card id (0 when the line has no sixth number): attack for weapons, defense
     * for other gear, the raised stat for effect items.
     */
    public static int[] bonus;
    /** Description text by card id. */
    public static int[][] descriptions;

    /** Which card this is: the index into the static tables. */
    public int id;
    /** Copies held. */
    public int quantity;

    static {
        int[][] rows = GameContext.readTable("/bin/cards");
        prices = new int[rows.length];
        types = new int[rows.length];
        hpRestore = new int[rows.length];
        mpRestore = new int[rows.length];
        iconIndex = new int[rows.length];
        bonus = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].length != 5 && rows[i].length != 6) {
                throw new IllegalStateException("/bin/cards: card " + i + " has " + rows[i].length
                        + " numbers, expected 5 or 6 (price type hp mp icon [bonus])");
            }
            prices[i] = rows[i][0];
            types[i] = rows[i][1];
            hpRestore[i] = rows[i][2];
            mpRestore[i] = rows[i][3];
            iconIndex[i] = rows[i][4];
            if (rows[i].length == 6) {
                bonus[i] = rows[i][5];
            }
        }
        descriptions = Fonts.getInstance().loadTexts("/bin/carddesc");
        if (descriptions.length < rows.length) {
            throw new IllegalStateException("/bin/carddesc has " + descriptions.length
                    + " texts for " + rows.length + " cards");
        }
    }

    /** One copy of card {@code id}. */
    public Card(int id) {
        this.id = id;
        this.quantity = 1;
    }

    /** One more copy of the same card. */
    public void addCopy() {
        quantity++;
    }

    /**
     * Uses up n copies.
     *
     * @return whether any copy is left
     */
    public boolean consume(byte n) {
        quantity -= n;
        return quantity > 0;
    }
}
