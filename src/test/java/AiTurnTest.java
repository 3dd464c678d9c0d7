import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AiTurnTest {

    /**
     * Distance in tiles, counted as steps along x plus steps along y.
     */
    private static int distance(Player a, Player b) {
        return Math.abs(a.tileX - b.tileX) + Math.abs(a.tileY - b.tileY);
    }

    @Test
    public void friendlyAndEnemySidesMoveOnTheirTargetsAndHandTheTurnBack() throws Exception {
        Game.start();
        Game.newGame();
        Player lord = Player.findById(1);
        Player friend = Player.findById(3);
        Player enemy = Player.findById(4);
        int friendToEnemy = distance(friend, enemy);
        int enemyToLord = distance(enemy, lord);

        Game.act(2); // 结束
        // The turn only comes back after both other sides have moved, and turnCount 2 marks the
        // own side's second turn.
        Game.waitFor("the turn to come back", () -> Player.turnCount == 2 && Game.idle());

        assertTrue(distance(friend, enemy) < friendToEnemy);
        assertTrue(distance(enemy, lord) < enemyToLord);
        // the enemy ends two tiles from the lord, the reach of its job, and hits him
        assertEquals(2, distance(enemy, lord));
        // The lord starts the round at 40 life and the friendly unit at 30. The friendly unit took
        // no hit.
        assertEquals(40 - enemy.damage, lord.life);
        assertEquals(30, friend.life);
        // the own side may move again, the other sides are spent
        assertEquals(lord.maxMoves, lord.moves);
        assertEquals(Player.findById(2).maxMoves, Player.findById(2).moves);
        assertEquals(0, enemy.moves);
        assertEquals(0, friend.moves);
    }
}
