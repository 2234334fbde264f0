/** A mark on the map (a signpost, a glowing spot) that scripts can animate. */
public class Marker {
    public byte id;
    public short posX;
    public short posY;
    public MenuSprite sprite;

    /** Marker id at world (x, y) showing "/other" sprite spriteId. */
    public Marker(byte id, short x, short y, int spriteId) {
        this.id = id;
        posX = x;
        posY = y;
        sprite = GameContext.sprite(spriteId);
        sprite.setAnimation(0);
        sprite.setLoops(-1);
    }
}
