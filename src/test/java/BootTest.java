/*
 * Boots the MIDlet once for the class and checks, against Engine's running loop, the start-up
 * order of game states, how suspend and resume stop and restart ticks and music, text wrapping,
 * resource lookup by pak id or by name, and bitmap-font metrics. Engine's loop runs on its own
 * thread, so each check that needs a later state polls with waitFor instead of assuming a tick has
 * passed.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** The boot job and suspend/resume on the plain JAD, and the rules they rest on. */
public class BootTest extends GameHarness
{
    @BeforeClass
    public static void start() throws Exception
    {
        // boot returns once gameState has left 0 and -1, so the tests below still wait for the
        // states they need.
        boot();
    }

    @Test
    public void bootReachesSoundQuestionThenBrandNoticeAndTitle() throws Exception
    {
        // State 6 is the sound question, and texts[2] is its prompt from the loaded texts.
        waitFor("sound question", () -> Engine.gameState == 6);
        assertEquals("Enable sound?", Engine.texts[2]);
        // UP then FIRE answers yes, as the soundOn assertion below confirms.
        press(UP);
        press(FIRE);
        assertTrue("sound chosen on", Engine.soundOn);
        // States 5, 8 and 2 follow each other with no key pressed; FIRE on the title then leads to
        // the front end's state 10.
        waitFor("brand", () -> Engine.gameState == 5);
        waitFor("notice", () -> Engine.gameState == 8);
        waitFor("title", () -> Engine.gameState == 2);
        press(FIRE);
        waitFor("front end", () -> Engine.gameState == 10);
    }

    @Test
    public void suspendStopsTheLoopAndResumeRestartsTheSound() throws Exception
    {
        Engine.soundOn = true;
        // With sound on, runCommand(3, 0) starts a tune, and playing() reports whether
        // SoundPlayer's current Player is STARTED.
        GameScreen.runCommand(3, 0);
        waitFor("music", () -> playing());

        Engine.instance.hideNotify();
        // tickCount is taken after hideNotify, so a tick counted 300 ms later would mean the loop
        // kept running while suspended.
        final int ticks = Engine.tickCount;
        Thread.sleep(300);
        assertEquals("no tick while suspended", ticks, Engine.tickCount);

        Engine.instance.showNotify();
        // Waiting for more than two new ticks shows the loop is really running again, not just
        // finishing a tick that was already under way.
        waitFor("ticks again", () -> Engine.tickCount > ticks + 2);
        assertFalse(Engine.restartRequested);
        waitFor("music back", () -> playing());

        Main.instance.pauseApp();
        // The 100 ms pause lets a tick already under way end before the count is taken.
        Thread.sleep(100);
        final int paused = Engine.tickCount;
        Thread.sleep(300);
        assertEquals("no tick while the MIDlet is paused", paused, Engine.tickCount);
        Main.instance.startApp();
        waitFor("ticks after startApp", () -> Engine.tickCount > paused + 2);
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlinesAndCutsLongWords()
    {
        // w is the exact width of "go left", so the four-word string breaks at its second space
        // into two equal lines.
        final int w = FontRenderer.stringWidth(1, "go left");
        assertArrayEquals(new String[] { "go left", "go left" }, Engine.wrapText("go left go left", w, 1));
        // A newline forces a break even though 320 would fit both words on one line.
        assertArrayEquals(new String[] { "go", "left" }, Engine.wrapText("go\nleft", 320, 1));
        assertArrayEquals(new String[] { "go left" }, Engine.wrapText("  go left", 320, 1));
        // This word is wider than w and has no space to break at, so it is cut across lines;
        // joining the pieces gives back every letter.
        String[] cut = Engine.wrapText("abcdefghijklmnopqrstuvwxyz", w, 1);
        assertTrue(cut.length > 1);
        assertEquals("abcdefghijklmnopqrstuvwxyz", String.join("", cut));
    }

    @Test
    public void pakGivesBlobsByIdAndNamedFilesFallBackToTheJar() throws Exception
    {
        byte[] png = ResourceLoader.getResource(65587);
        // 0x89 followed by 'P' opens the PNG signature, so this id holds an image.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        // The id 65536 + 500 lies past the pak's last entry, so getResource gives null.
        assertNull("past the pak's last entry", ResourceLoader.getResource(65536 + 500));
        DataInputStream track = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadByName("L0")));
        assertEquals(200, track.readShort());
        // A name found neither in the pak nor in the JAR gives null.
        assertNull(ResourceLoader.loadByName("missing.png"));
    }

    @Test
    public void fontsTakeTheirMetricsFromThePakAndTextsSelectBitmapFonts() throws Exception
    {
        // texts has more than 140 entries once fully loaded, and its entry 0 being "1" switches
        // bitmapFonts on.
        assertTrue(Engine.texts.length > 140);
        assertTrue("texts[0] is \"1\": bitmap fonts", GameScreen.bitmapFonts);
        // Font 1 is pak slot 2 (fontResources[1 * 2]); its metrics follow in slot 3.
        DataInputStream m = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getResource(0x10003)));
        // The four metric bytes are read in order: spacing, cell width, line height, descent.
        final int spacing = m.readByte(), cell = m.readByte(), height = m.readByte(), descent = m.readByte();
        assertEquals(height, FontRenderer.lineHeight[1]);
        // The baseline is the height minus the descent; for example, height 12 and descent 3 give
        // 9.
        assertEquals(height - descent, FontRenderer.baseline[1]);
        final int a = FontRenderer.stringWidth(1, "A");
        // Two glyphs measure a + spacing + a, so spacing goes between characters but not after the
        // last one.
        assertEquals(2 * a + spacing, FontRenderer.stringWidth(1, "AA"));
        // '~' has no glyph in font 1 and adds half a cell, cell >> 1; a cell of 10 adds 5.
        assertEquals("an unknown character takes half a cell", a + (cell >> 1), FontRenderer.stringWidth(1, "A~"));
    }
}
