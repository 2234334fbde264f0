/*
 * Checks the status menu, which key -6 opens in state 98: keys 54 and 52 step through four tabs
 * shown as commandMenu frames, 53 enters a tab and -7 backs out, covering mission log texts,
 * weapons, list paging and an HP item at full HP.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatusMenuTest extends GameTest {
    @Test
    public void tabsCycleAndTheMissionLogListsMainAndSideMissions() {
        toField();
        press(-6);
        assertEquals(98, screen.state);
        assertEquals(0, screen.commandMenu.getFrame());
        press(54);
        press(54);
        press(54);
        assertEquals(3, screen.commandMenu.getFrame());
        // Stepping past frame 3 wraps to 0, and stepping back from 0 wraps to 3.
        press(54);
        assertEquals(0, screen.commandMenu.getFrame()); // wraps round
        press(52);
        assertEquals(3, screen.commandMenu.getFrame());
        press(53);
        assertEquals(31, screen.state);
        MenuItem main = BaseCanvas.mainMission;
        // assertSame checks the description is the very text the current command's param selects,
        // not an equal copy.
        assertSame(main.texts[main.commands[main.index].param], screen.descriptionText);
        press(56); // entry 1: the side mission the opening started
        MenuItem side = (MenuItem) screen.children.elementAt(0);
        assertSame(side.texts[side.commands[side.index].param], screen.descriptionText);
        press(-7);
        assertEquals(98, screen.state);
        press(-7);
        assertEquals(0, screen.state);
    }

    @Test
    public void equipmentTabWithoutWeaponDropsTheMissionLogsDescription() {
        toField();
        press(-6);
        press(54);
        press(54);
        press(54); // the mission log shows the objective
        // Each tick lets the description follow the tab; back on the equipment tab with no weapon
        // it must be null.
        tick(1);
        press(52);
        press(52); // back to the equipment tab, with no weapon worn
        tick(1);
        assertNull(screen.descriptionText);
    }

    @Test
    public void equippingSwapsTheWeaponAndChangesAttack() {
        toField();
        screen.addCard(new Card(6)); // bronze sword, attack +8
        screen.addCard(new Card(7)); // hunting bow, attack +10
        int attack = session.player.attack;
        press(-6);
        press(54);
        press(53);
        assertEquals(29, screen.state);
        press(53); // the weapon slot
        assertEquals(33, screen.state);
        assertEquals(2, screen.itemList.size());
        press(53);
        assertEquals(6, session.player.weaponId);
        assertEquals(attack + 8, session.player.attack);
        // The worn sword leaves the list, so the bow is first; attack is the base plus the bow's
        // 10, not added to the sword's 8, and the sword returns to the end of cards.
        press(53); // the bow, now first in the list
        assertEquals(7, session.player.weaponId);
        assertEquals(attack + 10, session.player.attack);
        assertEquals(6, ((Card) screen.cards.lastElement()).id); // the sword is back
        press(-7);
        assertEquals(29, screen.state);
    }

    @Test
    public void equippingTheOnlyEntryOfTheSecondPageMovesTheCursorBack() {
        toField();
        // Each sword is added as its own entry with addElement, giving eleven entries: ten on the
        // first page and one on the second.
        for (int i = 0; i < 11; i++) {
            screen.cards.addElement(new Card(6)); // eleven swords: two pages of the weapon list
        }
        press(-6);
        press(54);
        press(53);
        press(53); // the weapon slot
        // Ten steps from entry 0 reach entry 10, the first of page 1.
        for (int i = 0; i < 10; i++) {
            press(54);
        }
        assertEquals(1, screen.page);
        press(53); // the eleventh sword is worn and leaves the list
        assertEquals(6, session.player.weaponId);
        // With ten entries left page 1 is empty, so the cursor moves back to page 0, index 9, the
        // last entry.
        assertEquals(0, screen.page);
        assertEquals(9, screen.index);
    }

    @Test
    public void hpItemAtFullHpIsUsedUpWithoutRaisingHp() {
        toField();
        screen.addCard(new Card(0));
        screen.addCard(new Card(0));
        int hp = session.player.maxHp;
        assertEquals(hp, session.player.hp);
        press(-6);
        press(54);
        press(54);
        press(53);
        assertEquals(30, screen.state);
        press(53);
        assertEquals(hp, session.player.hp);
        // The potion is still used up at full HP: quantity 2 goes to 1, and message texts[31]
        // shows with subState 10.
        assertEquals(1, ((Card) screen.cards.elementAt(0)).quantity);
        assertSame(BaseCanvas.texts[31], screen.message);
        assertEquals(10, screen.subState);
        press(53); // dismisses the message
        assertEquals(0, screen.subState);
        assertTrue(screen.cards.size() == 1);
    }
}
