/*
 * Plays two attacks in round one. The lord hits an enemy moved beside it, and the enemy survives.
 * The second own unit then kills a five-life scout, which leaves the registry without raising any
 * scene request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackTest {

    @Test
    public void attackTakesTheDamageOffTheTargetAndAUnitAtZeroLifeLeavesTheRegistry()
            throws Exception {
        Game.start();
        Game.newGame();
        Player lord = Player.findById(1);
        Player enemy = Player.findById(4);
        Game.place(enemy, 4, 6);
        // a second enemy, one tile below the other own unit
        Player scout = new Player(0);
        scout.type = 9;
        scout.subtype = 2;
        scout.name = "斥候";
        scout.life = 5;
        scout.maxLife = 5;
        scout.side = 1;
        Game.place(scout, 3, 9);
        // The scout only takes part once it is in the registry, and side 1 puts it with the enemy
        // of unit 4.
        Player.registry.insertElementAt(scout, 4);

        Game.act(0); // 攻击
        Game.waitFor("the target", () -> Player.commandStep == 3);
        assertSame(enemy, Player.override);
        Game.tap(Game.FIRE);
        // The lord's damage comes off the enemy's 30 life, and the attack spends all of the lord's
        // moves.
        Game.waitFor("the hit", () -> enemy.life == 30 - lord.damage);
        assertEquals(0, lord.moves);
        Game.waitIdle();
        assertTrue(Player.registry.contains(enemy));

        // the turn passes to the other own unit, whose target is the scout
        Player second = Player.findById(2);
        assertSame(second, Player.activeUnit);
        Game.act(0);
        Game.waitFor("the target", () -> Player.commandStep == 3);
        assertSame(scout, Player.override);
        Game.tap(Game.FIRE);
        Game.waitFor("the scout to fall", () -> scout.life == 0);
        Game.waitFor("the scout to leave", () -> !Player.registry.contains(scout));
        // With the enemy still standing, the scout's fall leaves sceneRequest at 0, unlike a win
        // (3) or a game over (4).
        assertEquals(0, Player.sceneRequest);
    }
}
