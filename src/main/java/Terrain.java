/**
 * Level progression: how much experience the player needs at each level.
 */
public class Terrain {
    /**
     * Experience needed to go from {@code level} to the next level: 50 * level * (level + 1),
     * so 100 at level 1, 300 at level 2, 600 at level 3, growing a little faster each level.
     */
    public static int experienceFor(byte level) {
        int n = level < 1 ? 1 : level;
        return 50 * n * (n + 1);
    }
}
