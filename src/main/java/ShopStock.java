/**
 * What each shop sells: for shop id s, items[s] lists the card ids on its buy list, in order.
 * Read once from "/bin/shops", one line of card ids per shop id.
 */
public class ShopStock {
    /** Card ids for sale, by shop id. */
    public static int[][] items = GameContext.readTable("/bin/shops");
}
