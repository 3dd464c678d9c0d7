/*
 * Shows one BattleCanvas whose thread runs the game; exitGame ends the MIDlet through the instance
 * that startApp stores.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    private static GameMidlet instance;
    private BattleCanvas canvas;

    protected void startApp() {
        instance = this;
        // A resume calls startApp again, and this guard keeps the same canvas and thread.
        if (canvas == null) {
            canvas = new BattleCanvas(this);
            canvas.startThread();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
