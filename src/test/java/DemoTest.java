/*
 * Boots with demo mode and a purchase URL set in the JAD, then walks the demo menu. DemoMenu's
 * private state, read by reflection, is 1 on its menu, 2 on the play information and 4 on the
 * closing message. Play leads through to the front end, and leaving the front end there returns
 * through the demo message.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Demo mode: the demo menu's choices, and play reaching the front end, which leaves through the demo's message. */
public class DemoTest extends GameHarness
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Both ms- entries are extra JAD lines; with demoMode 2, FIRE on the title leads to state
        // 30, the demo menu.
        boot("ms-demoMode: 2", "ms-demoUrl: http://localhost/buy");
        press(FIRE);
        waitFor("title", () -> Engine.gameState == 2);
        press(FIRE);
        waitFor("demo menu", () -> Engine.gameState == 30);
    }

    /**
     * DemoMenu.state is private and static, so it is read by reflection with a null receiver.
     */
    private static int demoState() throws Exception
    {
        Field f = DemoMenu.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void playReachesTheFrontEndAndExitGoesThroughTheDemoMessage() throws Exception
    {
        assertTrue(DemoMenu.isDemoMode());
        assertEquals(1, demoState());
        press(DOWN);
        press(FIRE);
        assertEquals("play shows the demo's info", 2, demoState());
        // SOFT_RIGHT is back here: state 2 returns to 1.
        press(SOFT_RIGHT);
        assertEquals("back returns to the menu", 1, demoState());
        press(FIRE);
        press(FIRE);
        waitFor("front end", () -> Engine.gameState == 10);

        // saveSettings creates the "dirt" record store, which front-end entry 5 would otherwise
        // find missing.
        assertTrue(Engine.saveSettings(0));
        FrontEndTest.select(5);
        // openRecordStore with false throws if the store is gone, so this line checks that entry 5
        // left saved progress in place in demo mode.
        RecordStore.openRecordStore("dirt", false).closeRecordStore();
        press(DOWN);
        // DOWN then FIRE leaves the front end, which returns to state 30 showing message state 4.
        press(FIRE);
        waitFor("demo message", () -> Engine.gameState == 30);
        assertEquals(4, demoState());
        press(SOFT_RIGHT);
        assertEquals("back from the message to the demo menu", 1, demoState());
    }
}
