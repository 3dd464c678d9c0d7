/*
 * Moves the cursor with the number keys from the lord's tile (3,6), showing that it stops at the
 * map's left edge. It also shows that # switches among the own units that can still act, and that
 * keys only work while the canvas thread runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CursorTest {

    private static void step(int key, int x, int y) throws Exception {
        Game.tap(key);
        Game.waitIdle();
        assertEquals(x, Player.cursor.tileX);
        assertEquals(y, Player.cursor.tileY);
    }

    @Test
    public void keysMoveTheCursorInsideTheMapAndPoundPassesToTheNextUnitThatCanAct()
            throws Exception {
        Game.start();
        Game.newGame();
        step(Game.RIGHT, 4, 6);
        step(Game.DOWN, 4, 7);
        step(Game.LEFT, 3, 7);
        step(Game.UP, 3, 6);
        step(Game.LEFT, 2, 6);
        step(Game.LEFT, 1, 6);
        step(Game.LEFT, 0, 6);
        // Column 0 is the edge, so a further LEFT leaves x at 0.
        step(Game.LEFT, 0, 6);

        Player lord = Player.findById(1);
        Player second = Player.findById(2);
        // The first # selects the lord, and each further # swaps between the two own units,
        // putting the cursor on each in turn.
        Game.tap(Game.POUND);
        Game.waitIdle();
        assertSame(lord, Player.activeUnit);
        step(Game.POUND, 3, 8);
        assertSame(second, Player.activeUnit);
        step(Game.POUND, 3, 6);
        assertSame(lord, Player.activeUnit);

        // once the lord has acted (休息), # stays with the one unit that still can
        Game.act(1);
        Game.waitIdle();
        assertSame(second, Player.activeUnit);
        step(Game.POUND, 3, 8);
        assertSame(second, Player.activeUnit);

        // a stopped game thread takes no key; started again, it does
        Game.canvas.stopThread();
        Thread.sleep(200);
        step(Game.RIGHT, 3, 8);
        Game.canvas.startThread();
        step(Game.RIGHT, 4, 8);
    }
}
