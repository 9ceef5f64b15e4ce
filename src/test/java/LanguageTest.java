import static org.junit.Assert.*;

import org.junit.Test;

/** ms-multiLang: 1 opens the language menu from multi.dat, and the chosen file's texts are used. */
public class LanguageTest extends GameHarness
{
    @Test
    public void languageMenuLoadsTheChosenFile() throws Exception
    {
        boot("ms-multiLang: 1");
        // With ms-multiLang the boot stops at state 7, the language menu, before the sound
        // question.
        assertEquals(7, Engine.gameState);
        // DOWN picks the second file in the list.
        press(DOWN);
        press(FIRE);
        waitFor("sound question", () -> Engine.gameState == 6);
        assertTrue("a file whose name starts with fr", Engine.isFrench);
        assertEquals("Chargement...", Engine.texts[108]);
    }
}
