/*
 * Checks the game's rules directly on two bare units and an emptied Action.queue, calling
 * BattleCanvas.applyEvents by hand once per frame while the game itself waits on its title menu.
 * The tests cover script checks that release parked records, stat changes, the area and story
 * displays, and how a move spreads over its ticks. They also cover saving and reading actions and
 * units, stat lookup by unit and slot, and text wrapping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on; the game waits on its title menu, where it runs no action. */
public class RulesTest {

    private Player a;
    private Player b;

    /**
     * Builds a bare unit on the given tile, whose type serves as the id that getStat and addStat
     * look up.
     */
    private static Player unit(int id, int x, int y, int life) {
        Player p = new Player(0);
        p.type = (byte) id;
        p.name = "u" + id;
        p.life = (byte) life;
        Game.place(p, x, y);
        return p;
    }

    private static Action run(Action action) {
        Action.queue.addElement(action);
        return action;
    }

    /**
     * Each call stands for one frame: a single applyEvents pass over the registry and queue, run
     * on the test thread.
     */
    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            BattleCanvas.applyEvents(Player.registry, Action.queue);
        }
    }

    @Before
    public void units() throws Exception {
        Game.start();
        a = unit(1, 2, 2, 10);
        b = unit(2, 5, 5, 10);
        // A new registry holding only a and b replaces the round's units, and the emptied queue
        // leaves no script action running.
        Player.registry = new Vector();
        Player.registry.addElement(a);
        Player.registry.addElement(b);
        Action.queue.removeAllElements();
    }

    @Test
    public void checksReleaseTheirParkedBlockOnlyOnceMet() {
        // A check's count matches the parked 0x11 whose ticks are that count plus 5. Once the
        // check is met, that record drops to 5 ticks and starts running.
        Action stat = run(Game.record(0x10, 0, 10000, 1, 1, 3, 5)); // a's life <= 5
        Action near = run(Game.record(0x14, 0, 11000, 2, 6, 6, 23)); // b in x 6..7, y 6..8
        Action next = run(Game.record(0x15, 0, 12000, 1, 2, 0, 0)); // a beside b
        Action turn = run(Game.record(0x16, 0, 13000, 3, 0, 0, 0)); // turn above 3
        Action gone = run(Game.record(0x10, 0, 14000, 99, 1, 0, 0)); // no unit 99
        Action[] parked = new Action[5];
        for (int i = 0; i < 5; i++) {
            parked[i] = run(Game.record(0x11, 10005 + 1000 * i, 1, 2, 0, 7, 0));
        }
        // Turn 3 is not above 3, and no other condition holds yet, so three frames leave parked[0]
        // to parked[3] at their starting values.
        Player.turnCount = 3;
        frames(3);
        // A check on a missing unit is dropped without releasing its block, so parked[4] stays at
        // 14005 for good.
        assertFalse(Action.queue.contains(gone));
        assertEquals(14005, parked[4].ticksLeft);
        for (int i = 0; i < 4; i++) {
            assertEquals(10005 + 1000 * i, parked[i].ticksLeft);
        }

        a.life = 5;
        // Tile (7,8) lies inside the area check's bounds, and a's life is now 5, so both checks
        // are met in this one frame.
        Game.place(b, 7, 8);
        frames(1);
        assertFalse(Action.queue.contains(stat));
        assertFalse(Action.queue.contains(near));
        // released to 5 and, standing later in the queue, counted down in the same pass
        assertEquals(4, parked[0].ticksLeft);
        assertEquals(4, parked[1].ticksLeft);
        // a at (2,2) is not beside b at (7,8), so the adjacency check stays queued.
        assertTrue(Action.queue.contains(next));

        // At (7,7) a stands right above b, and turn 4 is above 3, so the last two checks are met
        // together.
        Game.place(a, 7, 7);
        Player.turnCount = 4;
        frames(1);
        assertFalse(Action.queue.contains(next));
        assertFalse(Action.queue.contains(turn));
        // Six more frames let all four released blocks run out their 5 ticks and apply their
        // change.
        frames(6);
        // each released 0x11 added 1 to b's slot 7
        assertEquals(4, b.intelligence);
        assertEquals(14005, parked[4].ticksLeft);
    }

    @Test
    public void checksWaitOutTheirDelayThenTest() {
        // b at (2,3) stands right below a at (2,2), so the adjacency check holds from the start.
        Game.place(b, 2, 3);
        Player.turnCount = 4;
        // Every condition already holds, but each check waits out its delay of 2 first. The test
        // only runs on the third pass, which releases the blocks to 5 and counts them down to 4 in
        // that same pass.
        run(Game.record(0x10, 2, 10000, 1, 1, 0, 10)); // a's life == 10
        run(Game.record(0x14, 2, 11000, 1, 2, 2, 11)); // a at x 2, y 2
        run(Game.record(0x15, 2, 12000, 1, 2, 0, 0)); // a beside b
        run(Game.record(0x16, 2, 13000, 3, 0, 0, 0)); // turn above 3
        Action[] parked = new Action[4];
        for (int i = 0; i < 4; i++) {
            parked[i] = run(Game.record(0x11, 10005 + 1000 * i, 1, 2, 0, 7, 0));
        }
        frames(3);
        for (int i = 0; i < 4; i++) {
            assertEquals(4, parked[i].ticksLeft);
        }
    }

    @Test
    public void statChangeAreaAndStoryScroll() {
        // Slot 1 is life, so a count of -4 takes a from 10 to 6.
        run(Game.record(0x11, 0, -4, 1, 0, 1, 0));
        run(Game.record(0x11, 0, 9, 1, 1, 1, 0)); // a flag: no change
        // After two frames, the 3-tick area at x 4, y 5, 2 wide and 3 high still shows, and text
        // 50 is 2 of its 4 story steps in. Two more frames end both, clear shownText and empty the
        // queue.
        run(Game.record(0x13, 1, 3, 4, 5, 2, 3));
        Player story = new Player((byte) 50, "story");
        Player.registry.addElement(story);
        run(Game.record(0x12, 0, 4, 50, 0, 0, 0));
        frames(2);
        assertEquals(6, a.life);
        assertTrue(Player.showingArea);
        assertEquals(4, Player.areaX);
        assertEquals(5, Player.areaY);
        assertEquals(2, Player.areaWidth);
        assertEquals(3, Player.areaHeight);
        assertTrue(Player.showingStory);
        assertSame(story, Player.shownText);
        assertEquals(4, Player.storySteps);
        assertEquals(2, Player.storyStep);
        frames(2);
        assertFalse(Player.showingArea);
        assertFalse(Player.showingStory);
        assertNull(Player.shownText);
        assertEquals(0, Player.storySteps);
        assertTrue(Action.queue.isEmpty());
    }

    @Test
    public void computeStepsSplitsAMoveOverItsTicks() {
        // The fourth argument is the distance in tiles and the fifth the ticks. Here 4 tiles over
        // 2 ticks make 2 tiles a step, and speed 32 is those 2 tiles of 16 pixels. For the slow
        // move, 3 tiles over 10 ticks give 3 steps per tile, so count is 9 and speed is 16 / 3
        // rounded down to 5. A zero distance gives speed 0.
        Action fast = new Action(Action.TYPE_RUN_MOVE, 0, a, (byte) 1, 4, 2);
        assertEquals(32, fast.speed);
        assertEquals(2, fast.unitsPerStep);
        Action slow = new Action(Action.TYPE_RUN_MOVE, 0, a, (byte) 1, 3, 10);
        assertEquals(9, slow.count);
        assertEquals(3, slow.stepsPerUnit);
        assertEquals(1, slow.midStep);
        assertEquals(5, slow.speed);
        Action still = new Action(Action.TYPE_RUN_MOVE, 0, a, (byte) 1, 0, 1);
        assertEquals(0, still.speed);
        // a one-tile step over four ticks: the tile changes halfway, the pixels glide 16
        run(new Action(Action.TYPE_STEP_MOVE, 0, a, (byte) 1, 1, 4));
        frames(2);
        assertEquals(2, a.tileX);
        frames(1);
        assertEquals(3, a.tileX);
        frames(1);
        assertEquals(3 << 4, a.pixelX);
    }

    @Test
    public void actionRecordsSurviveSaveAndLoad() throws Exception {
        // Each record is ten bytes: type, ticks in two bytes, count in two bytes (0x27 0x10 is
        // 10000), four parameters and a last byte. save writes them back unchanged.
        byte[] record = {0x10, 0, 0, 0x27, 0x10, 4, 1, 3, 0, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Action.fromBytes(record).save(new DataOutputStream(out));
        assertArrayEquals(record, out.toByteArray());

        // Appends a whole 0x17 record with 5 ticks and count 3, then three bytes of another, and
        // readAll fills Action.queue from the stream.
        out.write(new byte[] {0x17, 0, 5, 0, 3, 0, 0, 0, 0, 0, 0x12, 0, 1});
        Action.readAll(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, Action.queue.size()); // the partial third record is dropped
        assertEquals(5, ((Action) Action.queue.elementAt(1)).ticksLeft);
    }

    private static Player roundTrip(Player p) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.writePlayer(new DataOutputStream(out));
        return Player.readPlayer(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
    }

    @Test
    public void unitsSurviveWriteAndReadAndTheSubtypeDecidesJobAndMoves() throws Exception {
        // On read, subtype 5 overrides the stored job 0 and the moves 1 of 9, so the copy comes
        // back with job 4, tier 3 and 4 of 4 moves.
        a.subtype = 5;
        a.damage = 12;
        a.moves = 1;
        a.maxMoves = 9;
        a.job = 0;
        a.status = 1;
        a.side = 2;
        a.facing = 3;
        Player copy = roundTrip(a);
        assertEquals("u1", copy.name);
        assertEquals(10, copy.life);
        assertEquals(12, copy.damage);
        assertEquals(2, copy.tileX);
        assertEquals(2, copy.side);
        assertEquals(3, copy.facing);
        assertFalse(copy.alive);
        assertEquals(4, copy.job);
        assertEquals(3, copy.tier);
        assertEquals(4, copy.moves);
        assertEquals(4, copy.maxMoves);

        a.subtype = 11; // no table entry: job 3, tier 0, stored moves kept
        copy = roundTrip(a);
        assertEquals(3, copy.job);
        assertEquals(0, copy.tier);
        assertEquals(1, copy.moves);
        assertEquals(9, copy.maxMoves);

        // a file refuses reads once closed: readAll reads both units before it closes it
        File file = File.createTempFile("units", ".bin");
        file.deleteOnExit();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // The leading byte gives how many units follow.
        out.writeByte(2);
        a.writePlayer(out);
        b.writePlayer(out);
        out.close();
        Vector units = Player.readAll(new FileInputStream(file));
        assertEquals(2, units.size());
        assertEquals("u2", ((Player) units.elementAt(1)).name);
    }

    @Test
    public void statsAnswer999OrFalseForAnUnknownUnitOrSlot() {
        // An unknown unit or slot 10 answers 999, and addStat returns false for either without
        // changing anything. Slot 8 writes status.
        assertEquals(999, Player.getStat(99, 1));
        assertEquals(999, Player.getStat(1, 10));
        assertFalse(Player.addStat(99, 1, 1));
        assertFalse(Player.addStat(1, 10, 1));
        assertEquals(10, Player.getStat(1, 1));
        assertTrue(Player.addStat(1, 8, 1));
        assertEquals(1, Player.getStat(1, 8));
        assertEquals(1, a.status);
        // On slot 9, adding 2 and then 3 leaves 3, not 5.
        assertTrue(Player.addStat(1, 9, 2));
        assertTrue(Player.addStat(1, 9, 3));
        assertEquals(3, Player.getStat(1, 9));
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndWidth() {
        Font font = Font.getDefaultFont();
        // A newline breaks the line. With room for three x's, each its char width plus 1, seven
        // x's make lines of 3, 3 and 1, and a null text gives null.
        assertArrayEquals(new String[] {"ab", "c"}, BattleCanvas.wrapText("ab\nc", font, 1000));
        int w = font.charWidth('x') + 1;
        assertArrayEquals(new String[] {"xxx", "xxx", "x"},
                BattleCanvas.wrapText("xxxxxxx", font, 3 * w));
        assertNull(BattleCanvas.wrapText(null, font, 100));
        // splitLines returns exactly the number of entries asked for: extra pieces are dropped and
        // missing ones are null.
        assertArrayEquals(new String[] {"a", "b"}, BattleCanvas.splitLines("a,b,c", ',', 2));
        assertArrayEquals(new String[] {"a", "b", null}, BattleCanvas.splitLines("a,b", ',', 3));
    }
}
