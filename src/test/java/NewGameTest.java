/*
 * Starts a new game and checks round one as loaded. It covers four units and three texts in the
 * registry, the sides of units 1, 4 and 3, the objective text, the first turn, and the cursor on
 * the lord.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameLoadsRoundOneAndReachesTheBattleOnTheLord() throws Exception {
        Game.start();
        Game.newGame();

        int units = 0;
        int texts = 0;
        Enumeration e = Player.registry.elements();
        while (e.hasMoreElements()) {
            Player p = (Player) e.nextElement();
            // Registry entries are told apart by kind: 0 marks a unit and 1 a text, such as the
            // objective.
            units += p.kind == 0 ? 1 : 0;
            texts += p.kind == 1 ? 1 : 0;
        }
        assertEquals(4, units);
        assertEquals(3, texts);
        Player lord = Player.findById(1);
        assertEquals("李世民", lord.name);
        assertEquals(0, lord.side);
        assertEquals(1, Player.findById(4).side);
        assertEquals(2, Player.findById(3).side);
        assertTrue(Player.findById(Player.objectiveId).label.startsWith("胜利条件"));
        assertSame(lord, Player.activeUnit);
        assertEquals(lord.tileX, Player.cursor.tileX);
        assertEquals(lord.tileY, Player.cursor.tileY);
        assertEquals(1, Player.turnCount);
        // the script's win check runs, and the win waits for it
        assertEquals(2, Action.queue.size());
        assertEquals(0x10, ((Action) Action.queue.elementAt(0)).type);
        assertEquals(10000, ((Action) Action.queue.elementAt(1)).ticksLeft);
    }
}
