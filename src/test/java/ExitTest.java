import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The front end's exit leads to the exit screen, which shows the splash image and quits on a soft key. */
public class ExitTest extends GameHarness
{
    @Test
    public void exitShowsTheSplashAndASoftKeyEndsTheMidlet() throws Exception
    {
        boot();
        press(FIRE);
        waitFor("title", () -> Engine.gameState == 2);
        press(FIRE);
        waitFor("menu", () -> Engine.gameState == 10);
        // UP from the top entry lands on exit, which switches straight to state 200.
        press(UP);
        press(FIRE);
        assertEquals(200, Engine.gameState);

        final Image screen = Image.createImage(320, 240);
        Engine.instance.paint(screen.getGraphics());
        final int[] pixel = new int[1];
        // getRGB returns ARGB, so the alpha is masked off before comparing.
        screen.getRGB(pixel, 0, 1, Engine.instance.getWidth() / 2, Engine.instance.getHeight() / 2, 1, 1);
        assertEquals("the splash image's colour", 0x603030, pixel[0] & 0xFFFFFF);

        Engine.instance.keyPressed(SOFT_RIGHT);
        // The quit happens on the MIDlet's side, so it is waited for.
        waitFor("MIDlet ended", () -> !Engine.running);
    }
}
