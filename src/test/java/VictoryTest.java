/*
 * Opens the 胜利条件 text from the map menu and checks its paging by comparing captured screens. Fire
 * closes the text back to the menu list, which keeps that item selected, and the right soft key
 * steps out one level at a time. A 0x19 record then makes text 60 the objective, and its eleven
 * lines scroll one per key and stop at both ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class VictoryTest {

    /** Left soft key on the map, then 胜利条件, two steps below 恢复. */
    private static int[] openConditions() throws Exception {
        Game.tap(Game.LEFT_SOFT);
        Game.tap(Game.DOWN);
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        assertTrue(Player.showingText);
        return Game.screen();
    }

    @Test
    public void menuShowsTheConditionsOfTheScriptsTextAndScrollsThem() throws Exception {
        Game.start();
        Game.newGame();
        int[] conditions = openConditions();
        Game.tap(Game.FIRE);
        assertFalse(Player.showingText);
        int[] list = Game.screen();
        assertFalse(Arrays.equals(list, conditions));
        Game.tap(Game.FIRE); // the list kept 胜利条件 selected
        assertArrayEquals(conditions, Game.screen());
        Game.tap(Game.RIGHT_SOFT);
        assertFalse(Player.showingText);
        Game.tap(Game.RIGHT_SOFT); // back to the battle
        Game.tap(Game.RIGHT);
        Game.waitIdle();
        assertEquals(4, Player.cursor.tileX);

        Player.registry.addElement(new Player((byte) 60, "一\n二\n三\n四\n五\n六\n七\n八\n九\n十\n十一"));
        Action.queue.addElement(Game.record(0x19, 0, 0, 60, 0, 0, 0));
        Game.waitFor("the new conditions", () -> Player.objectiveId == 60);
        int[] top = openConditions();
        assertFalse(Arrays.equals(conditions, top));
        // UP on the first line changes nothing on screen, while one DOWN scrolls it.
        Game.tap(Game.UP); // already at the top
        assertArrayEquals(top, Game.screen());
        Game.tap(Game.DOWN);
        assertFalse(Arrays.equals(top, Game.screen()));
        for (int i = 0; i < 12; i++) {
            Game.tap(Game.DOWN);
        }
        int[] bottom = Game.screen();
        // Thirteen downs in all pin the view at its last line, yet ten ups from there reach the
        // top again. The scroll stops at its end instead of counting the extra presses.
        Game.tap(Game.DOWN); // the last line stays in view
        assertArrayEquals(bottom, Game.screen());
        for (int i = 0; i < 10; i++) {
            Game.tap(Game.UP);
        }
        assertArrayEquals(top, Game.screen());
    }
}
