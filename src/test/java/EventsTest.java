/*
 * Feeds script records straight into Action.queue during a battle and plays them with fire and
 * down. First a dialog runs over a five-line text, then a two-item choice whose pick releases one
 * of two parked stat changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventsTest {

    @Test
    public void dialogPagesWithFiveAndTheChoiceListReleasesTheChosenBlock() throws Exception {
        Game.start();
        Game.newGame();
        Player lord = Player.findById(1);
        Player.registry.addElement(new Player((byte) 60, "一\n二\n三\n四\n五"));
        Player.registry.addElement(new Player((byte) 61, "留守"));
        Player.registry.addElement(new Player((byte) 62, "出击"));

        // Text 60 is paged two lines at a time. Fire moves dialogLine from 0 to 2 and then 4, and
        // the press on the last page ends the dialog.
        Action.queue.addElement(Game.record(0x07, 0, 0, 1, 60, 0, 0));
        Game.waitFor("the dialog", () -> Player.awaitingKey && Player.dialogLines == 5);
        assertTrue(Player.speaking);
        Game.tap(Game.FIRE);
        assertEquals(2, Player.dialogLine);
        Game.tap(Game.FIRE);
        assertEquals(4, Player.dialogLine);
        assertTrue(Player.awaitingKey);
        Game.tap(Game.FIRE);
        Game.waitFor("the dialog to end", () -> !Player.awaitingKey && Game.idle());
        assertEquals(0, Player.dialogLine);

        Action.queue.addElement(Game.record(0x11, 20000, -1, 1, 0, 1, 0));
        Action.queue.addElement(Game.record(0x11, 20100, -3, 1, 0, 1, 0));
        // The choice is over texts 61 and 62. Picking the second releases the record parked at
        // 20100, whose count -3 takes the lord from 40 to 37 life. The one parked at 20000 stays
        // behind the check and the win.
        Action.queue.addElement(Game.record(0x0e, 0, 20000, 2, 61, 0, 0));
        Game.waitFor("the choice", () -> Player.choices != null);
        assertEquals(2, Player.choiceCount);
        assertEquals("留守", Player.choices[0].label);
        Game.tap(Game.DOWN);
        assertEquals(1, Player.choiceIndex);
        Game.tap(Game.FIRE);
        Game.waitFor("the chosen block", () -> lord.life == 37);
        Game.waitIdle();
        assertEquals(37, lord.life);
        assertFalse(Player.awaitingKey);
        assertEquals(20000, ((Action) Action.queue.elementAt(2)).ticksLeft);
    }
}
