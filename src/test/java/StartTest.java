import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

public class StartTest {

    private static Displayable current() {
        // The screen as the emulator shows it, Forms included.
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Checks the text screen that 5 opens, then comes back with its 返回 command. */
    private static void openTextScreen(String title, String text) throws Exception {
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        Game.waitFor(title, () -> current() instanceof Form);
        Form form = (Form) current();
        assertEquals(title, form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().indexOf(text) >= 0);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The form's only command, which the test fires as if pressed.
        Command back = ((CommandUI) display.getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
        assertEquals("返回", back.getLabel());
        display.commandAction(back, form);
        Game.waitFor("the title menu again", () -> current() == Game.canvas && Game.titleMenu());
    }

    @Test
    public void splashTitleMenuHelpAboutAndExit() throws Exception {
        long started = System.currentTimeMillis();
        Game.start();
        // two splash screens of 1.5 s each and the title's loading bar come before the menu
        assertTrue(System.currentTimeMillis() - started >= 3000);

        // 新游戏 is shown first; without a save, down skips 读取 and reaches 帮助, then 关于
        openTextScreen("帮助", "2:上 4:左 6:右 8:下 5:攻击");
        openTextScreen("关于", "星河工作室出品");

        // The item after 关于 exits.
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        // Exiting calls notifyDestroyed, and the emulator drops the MIDlet.
        Game.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
        assertNotSame(Game.canvas, current());
    }
}
