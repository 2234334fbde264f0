/*
 * Checks talking to an NPC, the save crystal and the General Store: each test places the player at
 * the target, presses 53, and reads the state, text lines, message and gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

public class TalkShopTest extends GameTest {
    private Npc npc(int id) {
        for (int i = 0; i < session.npcs.size(); i++) {
            Npc n = (Npc) session.npcs.elementAt(i);
            if (n.id == id) {
                return n;
            }
        }
        // An absent id fails the test with the id in its message rather than returning null.
        throw new AssertionError("no NPC " + id);
    }

    @Test
    public void npcDialogPagesThroughItsLinesThenBackToTheField() {
        toField();
        Npc villager = npc(2); // its name and two lines
        placeAt(villager.posX, villager.posY);
        press(53);
        assertEquals(21, screen.state);
        assertEquals(3, screen.textLines.length);
        assertFalse(villager.moving);
        assertEquals(1, screen.selection); // line 0, the name, heads every page
        press(53);
        assertEquals(21, screen.state);
        assertEquals(2, screen.selection);
        press(53);
        assertEquals(0, screen.state);
        assertNull(session.npc);
    }

    @Test
    public void savePointSavesWithFullHpAndTheSaveExists() throws RecordStoreException {
        try {
            // Deleting the store first makes exists() start false; the exception when there is no
            // store is ignored.
            RecordStore.deleteRecordStore("save");
        } catch (RecordStoreException e) {
            // there was no save yet
        }
        assertFalse(SaveGame.exists());
        toField();
        placeAt(128, 368); // the save crystal (type 14)
        // The first press runs the side mission waiting for the crystal; only the second opens the
        // save prompt.
        press(53); // first the side mission waiting for the crystal runs
        tickUntil(0, 50);
        press(53);
        assertEquals(37, screen.state);
        // HP 1 shows that saving with -6 refills HP to maxHp.
        session.player.hp = 1;
        press(-6);
        assertEquals(session.player.maxHp, session.player.hp);
        assertSame(BaseCanvas.texts[38], screen.message);
        assertTrue(SaveGame.exists());
        press(-7);
        assertEquals(0, screen.state);
    }

    @Test
    public void shopBuysWithEnoughGoldAndRefusesWithTooLittle() {
        toField();
        placeAt(330, 280); // on the General Store's mat
        press(53);
        assertEquals(22, screen.state);
        // Up to five presses page through the greeting until the state leaves 22; the bound keeps
        // a stuck state from looping forever.
        for (int i = 0; i < 5 && screen.state == 22; i++) {
            press(53);
        }
        assertEquals(24, screen.state);
        press(53); // buy
        assertEquals(25, screen.state);
        assertEquals(6, screen.itemList.size());
        int gold = session.player.gold; // 200
        press(53); // the HP potion, 50
        assertSame(BaseCanvas.texts[15], screen.message);
        assertEquals(gold - 50, session.player.gold);
        assertEquals(0, ((Card) screen.cards.elementAt(0)).id);
        press(53); // dismiss
        press(54);
        press(54);
        press(54); // the bronze sword, 300
        // From 200 gold the potion leaves 150, so the 300 sword is refused with texts[16], gold
        // stays and only the potion card is held.
        press(53);
        assertSame(BaseCanvas.texts[16], screen.message);
        assertEquals(gold - 50, session.player.gold);
        assertEquals(1, screen.cards.size());
    }

    @Test
    public void sellingFromAnEmptyListSaysSoAndTheFarewellLeavesTheShop() {
        toField();
        placeAt(330, 280);
        Area shop = session.area;
        press(53);
        for (int i = 0; i < 5 && screen.state == 22; i++) {
            press(53);
        }
        press(56); // sell
        press(53);
        assertEquals(26, screen.state);
        assertEquals(0, screen.itemList.size());
        press(53);
        assertSame(BaseCanvas.texts[18], screen.message);
        press(53); // dismiss
        // -7 moves to the farewell in state 23; paging through it ends in the field with the
        // shop's status -1 and session.area cleared.
        press(-7);
        assertEquals(23, screen.state);
        for (int i = 0; i < 5 && screen.state == 23; i++) {
            press(53);
        }
        assertEquals(0, screen.state);
        assertEquals(-1, shop.status);
        assertNull(session.area);
    }
}
