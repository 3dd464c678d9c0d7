import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet once per JVM the way MicroEmulator runs it with no screen, and plays it with
 * the canvas's keys, waiting on the public state of Player and Action.
 */
final class Game {

    /**
     * The digit codes are the keypad characters' codes ('2' is 50, '#' is 35). The soft keys are
     * negative, as MIDP device codes are.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, POUND = 35;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static BattleCanvas canvas;

    static void start() throws Exception {
        // Runs only once per JVM. Later tests share the running MIDlet and get back to the title
        // menu through the game itself.
        if (canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
            waitFor("the canvas", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet())
                    .getCurrent() instanceof BattleCanvas);
            canvas = (BattleCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            waitFor("the title menu", Game::titleMenu);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each wait fails after 30 s instead of hanging the build.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses a key for less than a frame, then gives the game two frames to act on it. */
    static void tap(int key) throws InterruptedException {
        canvas.keyPressed(key);
        // Released within one frame, so the game sees a single press and no repeat.
        Thread.sleep(30);
        canvas.keyReleased(key);
        Thread.sleep(170);
    }

    /** No action is running but the checks and the parked ones. */
    static boolean idle() {
        for (Object o : Action.queue.toArray()) {
            Action a = (Action) o;
            // Ticks of 10000 and up mark a parked block. Types 0x10 and 0x14 to 0x16 are checks
            // that stay queued, so neither counts as running.
            if (a.ticksLeft < 10000 && (a.type < 0x14 || a.type > 0x16) && a.type != 0x10) {
                return false;
            }
        }
        return true;
    }

    static void waitIdle() throws InterruptedException {
        waitFor("the animations to end", Game::idle);
        // Gives the frame after the last action time to finish drawing.
        Thread.sleep(150);
    }

    /** The canvas as the player would see it now, row by row. */
    static int[] screen() {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Image image = Image.createImage(w, h);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    /** White screen, the menu bar's colour at its left end, and the item's text drawn dark on it. */
    static boolean titleMenu() {
        try {
            int w = canvas.getWidth();
            int[] rgb = screen();
            boolean text = false;
            // Rows 94 to 101 hold the first item's text. A pixel whose channels sum under 200
            // counts as dark text.
            for (int i = 94 * w; i < 102 * w; i++) {
                int c = rgb[i];
                text |= ((c >> 16 & 0xff) + (c >> 8 & 0xff) + (c & 0xff)) < 200;
            }
            // The bar is 91 pixels wide and centred. On a 176-wide screen it starts at x 42, and x
            // 43 is tested just inside it.
            return (rgb[0] & 0xffffff) == 0xffffff
                    && (rgb[94 * w + (w - 91) / 2 + 1] & 0xffffff) == 0xe0c896 && text;
        } catch (RuntimeException racingTheGameThread) {
            return false;
        }
    }

    /** From the title menu: 新游戏, then the story and the dialog (5 pages it), to the battle. */
    static void newGame() throws InterruptedException {
        waitFor("the title menu", Game::titleMenu);
        tap(FIRE);
        waitFor("the story", () -> {
            Player text = Player.shownText;
            return Player.showingStory && text != null && text.label.startsWith("隋末");
        });
        waitFor("the dialog", () -> Player.awaitingKey && Player.dialogLines > 0);
        // sceneRequest drops to 0 once the battle is reached.
        while (Player.sceneRequest != 0) {
            // Presses 5 only while a text waits, so no key reaches the map.
            if (Player.awaitingKey && Player.shownText != null) {
                tap(FIRE);
            }
            Thread.sleep(20);
        }
        waitIdle();
    }

    /**
     * 5 on the active own unit, again until its menu opens (a wait bar takes no keys), then the
     * item that many steps below the first one offered.
     */
    static void act(int downs) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // commandStep 1 is the open action menu. Until then, each 5 either selects the unit or is
        // swallowed by a wait bar.
        while (Player.commandStep != 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the action menu");
            }
            tap(FIRE);
        }
        // Lets the menu settle before the first down.
        Thread.sleep(100);
        for (int i = 0; i < downs; i++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** Puts a unit on a tile, as the pack would have. */
    static void place(Player unit, int x, int y) {
        unit.tileX = (byte) x;
        unit.tileY = (byte) y;
        // A tile is 16 pixels, so tile 7 sits at pixel 112.
        unit.pixelX = x << 4;
        unit.pixelY = y << 4;
    }

    static Action record(int type, int ticks, int count, int p1, int p2, int p3, int p4) {
        // Builds the 10-byte record: type, ticks and count as big-endian 16-bit values, four
        // parameters, and a trailing 0. A count of -1 is stored as 0xFF 0xFF.
        return Action.fromBytes(new byte[] {(byte) type, (byte) (ticks >> 8), (byte) ticks,
                (byte) (count >> 8), (byte) count, (byte) p1, (byte) p2, (byte) p3, (byte) p4, 0});
    }
}
