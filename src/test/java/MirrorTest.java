import static org.junit.Assert.*;

import org.junit.Test;

/** Keys reach the game as action bits, and ms-skPos: 1 swaps the soft keys. */
public class MirrorTest extends GameHarness
{
    @Test
    public void keysBecomeActionBitsAndMirroredSoftKeysSwap() throws Exception
    {
        boot("ms-skPos: 1");
        waitFor("sound question", () -> Engine.gameState == 6);
        assertTrue(Engine.mirrorLayout);

        // Called directly without a tick in between, so the bit can be read while the key is held.
        Engine.instance.keyPressed(LEFT);
        assertEquals("held until released", 4, Engine.keysHeld & 4);
        Engine.instance.keyReleased(LEFT);
        assertEquals(0, Engine.keysHeld & 4);
        assertEquals(8, Engine.instance.mapKeyToAction(RIGHT));
        assertEquals(16, Engine.instance.mapKeyToAction(FIRE));
        assertEquals(32768, Engine.instance.mapKeyToAction('#'));

        // The right soft key is the confirming one when mirrored, so it answers the sound question.
        press(SOFT_RIGHT);
        waitFor("brand", () -> Engine.gameState == 5);
        assertEquals(128, Engine.instance.mapKeyToAction(SOFT_LEFT));
        // Changes static state that later tests in this JVM see.
        Engine.mirrorLayout = false;
        assertEquals(64, Engine.instance.mapKeyToAction(SOFT_LEFT));
        assertEquals(128, Engine.instance.mapKeyToAction(SOFT_RIGHT));
    }
}
