import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundEndTest {

    @Test
    public void killingTheEnemyWinsLosingTheLordEndsTheGameBothBackToTheTitle()
            throws Exception {
        Game.start();
        Game.newGame();
        Player enemy = Player.findById(4);
        // Low enough that one hit from the lord kills it.
        enemy.life = 10;
        Game.place(enemy, 4, 6);
        Game.act(0); // 攻击
        Game.waitFor("the target", () -> Player.commandStep == 3);
        Game.tap(Game.FIRE);
        // the script's check releases its parked 0x17 with count 3: 你赢了!
        Game.waitFor("the win", () -> Player.sceneRequest == 3);
        Game.waitFor("the title menu", Game::titleMenu);

        Game.newGame();
        Player lord = Player.findById(1);
        lord.life = 1;
        Game.place(lord, 8, 4); // two tiles above the enemy, whose job hits at two
        Game.act(2); // 结束
        Game.waitFor("the lord to fall", () -> lord.life == 0);
        // 游戏结束 clears the round
        Game.waitFor("the end", () -> Player.registry.isEmpty() && Player.sceneRequest == 4);
        // The game ends during the enemy's move, before the turn count passes 1.
        assertEquals(1, Player.turnCount);
        Game.waitFor("the title menu", Game::titleMenu);
        assertTrue(Action.queue.isEmpty());

        // a script that takes the lord's life to 0 ends the game as well
        Game.newGame();
        // Slot 1 of unit 1 is life, and -40 takes the lord from 40 to 0.
        Action.queue.addElement(Game.record(0x11, 0, -40, 1, 0, 1, 0));
        Game.waitFor("the end", () -> Player.registry.isEmpty() && Player.sceneRequest == 4);
    }
}
