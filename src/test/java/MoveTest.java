/*
 * Opens the lord's move from (3,6), checks the reach map the game builds, walks four tiles right
 * and then undoes the walk with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest {

    @Test
    public void moveWalksToTheChosenTileSpendsMovePointsAndRightSoftKeyPutsItBack()
            throws Exception {
        Game.start();
        Game.newGame();
        Player lord = Player.findById(1);

        Game.act(0); // 移动 is the first item that can be taken
        Game.waitFor("the move range", () -> Player.commandStep == 2 && Player.reachMap != null);
        // four tiles of range on the 16x14 map; the rock at (2,5) is out of it
        assertEquals(16, Player.reachMap.length);
        assertEquals(14, Player.reachMap[0].length);
        // Each cell holds the move range left on that tile. It counts down from 4 on the lord's
        // own tile to 3 one step away, and -1 marks a tile the lord cannot reach.
        assertEquals(4, Player.reachMap[3][6]);
        assertEquals(-1, Player.reachMap[2][5]);
        assertEquals(3, Player.reachMap[2][6]);
        assertEquals(-1, Player.reachMap[8][6]);

        for (int i = 0; i < 4; i++) {
            Game.tap(Game.RIGHT);
            Game.waitIdle();
        }
        Game.tap(Game.FIRE);
        Game.waitFor("the walk", () -> lord.tileX == 7 && Game.idle());
        assertEquals(6, lord.tileY);
        assertEquals(7 << 4, lord.pixelX);
        // Four tiles cost more than 6 of the 8 move points, so fewer than 2 are left. The undo
        // restores all 8.
        assertTrue(lord.moves < 2);
        assertEquals(8, lord.maxMoves);

        Game.tap(Game.RIGHT_SOFT);
        Game.waitFor("the undo", () -> lord.tileX == 3);
        assertEquals(3 << 4, lord.pixelX);
        assertEquals(8, lord.moves);
        assertEquals(0, Player.commandStep);
    }
}
