import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class RestEndTest {

    @Test
    public void restGivesUpToFiveLifeAndEndFinishesTheOwnTurn() throws Exception {
        Game.start();
        Game.newGame();
        Player lord = Player.findById(1);
        Player second = Player.findById(2);
        // Set below the lord's 40 cap so the full 5 of a rest shows.
        lord.life = 30;

        Game.act(1); // 休息
        Game.waitFor("the rest", () -> lord.life == 35);
        assertEquals(0, lord.moves);
        Game.waitIdle();

        // near the cap, a rest gains only what is missing
        assertSame(second, Player.activeUnit);
        // The second unit's cap is 30, so only 2 are gained.
        second.life = 28;
        Game.act(1);
        Game.waitFor("the rest", () -> second.life == 30);
        // The last own unit to act ends the own turn, and the other sides then play turn 1 out.
        Game.waitFor("the next turn", () -> Player.turnCount == 2);
        Game.waitIdle();

        // 结束 ends the turn of every own unit that has not acted yet
        Game.act(2); // 结束
        // 结束 takes the moves at once, before the turn passes.
        assertEquals(0, lord.moves);
        assertEquals(0, second.moves);
        Game.waitFor("the third turn", () -> Player.turnCount == 3);
    }
}
