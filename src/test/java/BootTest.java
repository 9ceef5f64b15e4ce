import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The boot job on the plain JAD, and the rules it rests on. */
public class BootTest extends GameHarness
{
    @BeforeClass
    public static void start() throws Exception
    {
        boot();
    }

    @Test
    public void bootReachesSoundQuestionThenBrandNoticeAndTitle() throws Exception
    {
        assertEquals(6, Engine.gameState);
        assertEquals("Enable sound?", Engine.texts[2]);
        press(UP);
        press(FIRE);
        assertTrue("sound chosen on", Engine.optionFlag);
        waitFor("brand", () -> Engine.gameState == 5);
        waitFor("notice", () -> Engine.gameState == 8);
        waitFor("title", () -> Engine.gameState == 2);
        press(FIRE);
        waitFor("front end", () -> Engine.gameState == 10);
    }
}
