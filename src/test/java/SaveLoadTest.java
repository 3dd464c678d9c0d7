/*
 * Saves right after a new game, ends a turn, then loads and checks that the turn-one state comes
 * back with fresh unit objects. Finally it resumes the battle from the menu and moves the cursor
 * to prove keys reach the map again.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveLoadTest {

    /**
     * The menu opens on its first item, so downs counts the steps from there.
     */
    private static void menuItem(int downs) throws Exception {
        Game.tap(Game.LEFT_SOFT);
        for (int i = 0; i < downs; i++) {
            Game.tap(Game.DOWN);
        }
        Game.tap(Game.FIRE);
    }

    @Test
    public void saveWritesTheStoreLoadRestoresUnitsAndTurnResumeReturns() throws Exception {
        Game.start();
        Game.newGame();
        menuItem(1); // 保存
        Game.waitFor("the round header", () -> {
            try {
                RecordStore store = RecordStore.openRecordStore("tang", false);
                byte[] header = store.getRecord(2);
                store.closeRecordStore();
                // Record 2 of the "tang" store is a three-byte round header, and its bytes 1 and 2
                // are both 1 once this save is written.
                return header.length == 3 && header[1] == 1 && header[2] == 1;
            } catch (Exception e) {
                return false;
            }
        });
        Game.waitIdle();

        Game.act(2); // 结束
        Game.waitFor("the next turn", () -> Player.turnCount == 2 && Game.idle());
        Player before = Player.findById(4);
        Game.waitIdle();

        menuItem(4); // 读取
        Game.waitFor("the load", () -> Player.sceneRequest == 4);
        // A different object under id 4 shows the units were read back rather than kept from turn
        // 2.
        Game.waitFor("the battle", () -> Player.sceneRequest == 0 && Player.findById(4) != before);
        Game.waitIdle();
        assertEquals(1, Player.turnCount);
        Player lord = Player.findById(1);
        assertEquals(40, lord.life);
        assertEquals(3, lord.tileX);
        assertEquals(6, lord.tileY);
        assertEquals(8, Player.findById(4).tileX);
        assertEquals(8, lord.moves);
        assertEquals(2, Action.queue.size());

        menuItem(0); // 恢复
        Game.tap(Game.RIGHT);
        Game.waitIdle();
        assertEquals(4, Player.cursor.tileX);
    }
}
