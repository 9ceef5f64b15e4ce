import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.microemu.app.Headless;

/** Starts the game's MIDlet once per test JVM on MicroEmulator's headless device and drives it. */
public abstract class GameHarness
{
    /** Boots Main with the given extra JAD properties ("name: value" lines). */
    static void boot(String... properties) throws Exception
    {
        File jad = File.createTempFile("game", ".jad");
        FileWriter w = new FileWriter(jad);
        // These are the minimum JAD attributes, and MIDlet-1 names Main as the class to start.
        w.write("MIDlet-1: Racer, , Main\nMIDlet-Name: Racer\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n");
        for (String p : properties)
            w.write(p + "\n");
        w.close();
        // This must be set before any AWT class loads.
        System.setProperty("java.awt.headless", "true");
        // With the system class loader, the tests read the same static Engine fields that the
        // MIDlet writes.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "--resizableDevice", "320", "240", "Main" });
        // States 0 and -1 come before boot has finished.
        waitFor("boot", () -> Engine.gameState != 0 && Engine.gameState != -1);
    }

    interface Check { boolean ok() throws Exception; }

    static void waitFor(String what, Check check) throws Exception
    {
        // Polls every 20 ms and gives up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + Engine.gameState + ")");
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key by its MIDP key code, then waits until the tick that took it is over. */
    static void press(int keyCode) throws Exception
    {
        Engine.instance.keyPressed(keyCode);
        Engine.instance.keyReleased(keyCode);
        // keysPressed clears once a tick has taken the key, and waiting one more tick lets that
        // tick's effects finish.
        waitFor("key " + keyCode, () -> Engine.keysPressed == 0);
        final int tick = Engine.tickCount;
        waitFor("tick", () -> Engine.tickCount > tick);
    }

    static boolean playing() throws Exception
    {
        // current is private, so it is read by reflection.
        Field f = SoundPlayer.class.getDeclaredField("current");
        f.setAccessible(true);
        Player p = (Player) f.get(null);
        return p != null && p.getState() == Player.STARTED;
    }

    /**
     * Digit keys use their MIDP codes, which are the characters' ASCII codes: '5' is 0x35. The
     * soft keys use the device's negative codes.
     */
    static final int FIRE = 0x35, UP = 0x32, DOWN = 0x38, LEFT = 0x34, RIGHT = 0x36, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
