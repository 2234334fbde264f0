/*
 * Takes a fresh game to the free field with toField, then checks field play by key code: 54 held
 * to walk, 53 to open a chest, 51 for a skill and 42 for an item, reading the player, the card
 * list and the message log.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldTest extends GameTest {
    @Test
    public void holdingSixWalksRightAndReleaseStops() {
        toField();
        int x = session.player.posX;
        // One handled press followed by ten ticks moves the player ten WALK_STEPs; after the
        // release, five ticks must leave it in place.
        hold(54, 10);
        assertEquals(x + 10 * Layout.WALK_STEP, session.player.posX);
        int stopped = session.player.posX;
        tick(5);
        assertEquals(stopped, session.player.posX);
    }

    @Test
    public void chestGivesItsItemsAndGoldOnceWithLogLines() {
        toField();
        placeAt(80, 560); // the village chest (index 0): 2 HP potions, 500 gold, a bronze sword
        assertTrue(session.room != null);
        int gold = session.player.gold;
        press(53);
        assertTrue(session.room.opened);
        assertEquals(1, screen.openedChests[0]);
        assertEquals(gold + 500, session.player.gold);
        assertEquals(2, screen.cards.size());
        assertEquals(2, ((Card) screen.cards.elementAt(0)).quantity);
        assertEquals(6, ((Card) screen.cards.elementAt(1)).id);
        // Log lines are int pairs: kind 2 with card id 0, kind 1 with the 500 gold, kind 2 with
        // card 6.
        assertArrayEquals(new int[] {2, 0}, (int[]) screen.messages.elementAt(0));
        assertArrayEquals(new int[] {1, 500}, (int[]) screen.messages.elementAt(1));
        assertArrayEquals(new int[] {2, 6}, (int[]) screen.messages.elementAt(2));
        Object lastLine = screen.messages.lastElement();
        tick(1);
        // Pressing the opened chest again must change nothing, down to the identical last log
        // object.
        press(53);
        assertEquals(gold + 500, session.player.gold);
        assertEquals(2, ((Card) screen.cards.elementAt(0)).quantity);
        assertSame(lastLine, screen.messages.lastElement());
    }

    @Test
    public void skillWithoutEnoughMpShowsTheNotice() {
        toField();
        session.player.mp = 4; // skill 3 takes 5
        press(51);
        assertArrayEquals(new int[] {3, 0}, (int[]) screen.messages.lastElement());
        assertEquals(1, screen.noticeFlag);
        tick(1);
        assertNotEquals(10, session.player.action);
        assertEquals(4, session.player.mp);
    }

    @Test
    public void starUsesTheFirstHpItemCappedAtMaxHp() {
        toField();
        screen.addCard(new Card(1)); // MP potion: skipped by *
        screen.addCard(new Card(0)); // HP potion, 30 HP
        screen.addCard(new Card(0));
        // At maxHp - 10 the 30 HP potion heals only 10, which the newest floater records; the HP
        // stack at index 1 drops from 2 to 1.
        session.player.hp = session.player.maxHp - 10;
        press(42);
        assertEquals(session.player.maxHp, session.player.hp);
        assertEquals(1, ((Card) screen.cards.elementAt(1)).quantity);
        assertEquals(10, ((int[]) session.floaters.lastElement())[2]);
    }
}
