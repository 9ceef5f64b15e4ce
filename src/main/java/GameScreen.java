/*
 * Full-screen MIDP game canvas that also holds static game tables and platform helpers.
 * mapKeyToAction turns a key code into a single action bit, and taps on the bottom strip are
 * passed to keyPressed as soft-key or keypad codes. runCommand and runStringCommand dispatch
 * numbered requests to SoundPlayer, to the MIDlet's platformRequest or to the bitmapFonts flag.
 * hideNotify and showNotify report visibility through Engine's pause and restart fields, and the
 * static drawing helpers split quads and rectangles into triangles.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas
{
    /**
     * Not final; pointerPressed reads screenCenterX when testing the middle tap area.
     */
    public static int screenCenterX = 160;
    public static int screenCenterY = 120;

    /**
     * Three system fonts in small, medium and large sizes, created once when the class loads.
     */
    public static final Font[] fonts = {
	    Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
	    Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
	    Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)
    };

    public static final int[] fontPadding = new int[] { -1, 0, -1, -1, -1, -2 };

    public static final int[] fontResources = new int[] {
	    0x10000, 0x10001, 0x10002, 0x10003, 0x10004, 0x10005,
	    0x10006, 0x10007, 0x10008, 0x10009
    };

    public static boolean bitmapFonts = false;
    public static int[] fontTypes = new int[] { 0, 0, 0, 0, 0 };
    public static final int[] fontStyles = new int[] { 2, -1, 1, -1, 0, -1, 3, -1, 4, -1 };
    public static final String[] modelNames = new String[] {
	    "Subaru", "Cc4", "Bah", "Cli", "Att", "McB", "Mc", "Evx"
    };
    public static final int[] carExtents = new int[] {
	    0x23e0, 0x6595, 0x2544, 0x6b4c,
	    0x2b2d, 0x5e32, 0x25d4, 0x64f2,
	    0x2829, 0x65ed, 0x1fd2, 0x4f4a,
	    0x1fd2, 0x4f4a, 0x269c, 0x6595
    };
    public static final int[] buttonColors = new int[] {
	    0xa0444444, 0xa0615633, 0xa0937060, 0xa0b6633a,
	    0xa05f5d5d, 0xa05f5d5d
    };
    public static final int[] groundColors = new int[] {
	    0x00cfd7e7, 0x00616026, 0x00987958, 0x00b6633a,
	    0x00558aab, 0x00cbae7a
    };
    public static int[] unlockSlots = new int[] { 1, 7, 2, 0, 4, 3, 6, 5 };
    public static final int[] leftSlots = new int[] { 3, 0, 1, 2, 4, 5, 6, 7 };
    public static final int[] rightSlots = new int[] { 4, 7 };
    public static final int[] topSlots = new int[] { 1, 3, 0, 2, 4, 5, 6, 7 };
    public static final int[] bottomSlots = new int[] { 5, 6 };
    public static final int[] frontOrder = new int[] { 0, 3, 2, 1, 4, 5, 6, 7 };
    public static final int[] sideOrder = new int[] { 1, 2, 0, 3 };
    public static final int[] wheelSlots = new int[] { 3, 4, 7 };
    public static final int[] sideSlots = new int[] { 0, 1, 5 };
    public static final int[] rearSlots = new int[] { 2, 6 };
    public static final int[][] raceOpponents = new int[][] {
	    { 4, 7, 3 }, { 5, 1, 3 }, { 0, 6, 1 }
    };
    public static final int[] battleOpponents = new int[] { 4, 5, 2 };
    public static final int[] missSlots = new int[] { 4, 7, 1 };
    public static final int[][] checkpoints = new int[][] {
	    { 0x2f, 0x59, 0x83, 0xad }, { 0x2a, 0x4e, 0x72, 0x96 },
	    { 0x18, 0x30, 0x48, 0x66 }
    };
    public static final int[][] checkpointTimes = new int[][] {
	    { 0xb4, 0x91, 0x64, 0x78, 0x3c }, { 0x82, 0x5f, 0x64, 0x69, 0x64 },
	    { 0x78, 0x64, 0x64, 0x82, 0x78 }
    };
    public static final int[] rowOffsets = new int[] { 0, 3, 6 };
    public static final int[] columnOffsets = new int[] { 3, 2, 5 };
    public static final int[] tileIndexes = new int[] { 5, 6, 7, 8, 9, 11, 10, 12 };
    public static final int[] spriteFrames = new int[] { 24, 25, 26, 27, 29, 30, 31 };
    public static final int[] animFrames = new int[] { 19, 15, 16, 17, 14, 21, 23, 22 };
    public static final int[] pathSteps = new int[] { 4, 1, 2, 3, 0, 5, 6, 4 };
    public static final int[] levelMap = new int[] { 0, 1, 2, 3, 4, 4, 5, 0 };
    /**
     * Rows differ in length (4, 3 and 1 entries), so code reading them cannot assume a fixed
     * width.
     */
    public static final int[][] stageTracks = new int[][] {
	    {5, 0x0001, 0x0004, 0}, {2, 0x0003, 0x0007}, {6}
    };
    public static final int[] nextUnlock = new int[] { 2, 4, 3, 7, 0, 1, 5, 6 };
    public static int[] bestTimes = new int[] { -1, -1, -1, -1, -1, -1, -1, -1 };
    public static int[] bestSpeeds = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * lockedTracks and unlockedTracks start as exact opposites, with index 5 the only entry open;
     * they are separate arrays and nothing in this class keeps them in step.
     */
    public static boolean[] lockedTracks = new boolean[] {
	    true, true, true, true, true, false, true, true
    };
    public static boolean[] unlockedTracks = new boolean[] {
	    false, false, false, false, false, true, false, false
    };
    /**
     * Nine entries, one more than the eight-entry track arrays, with only index 3 starting false.
     */
    public static boolean[] lockedChallenges = new boolean[] {
	    true, true, true, false, true, true, true, true, true
    };
    public static final int[] stageIds = new int[] {
	    0x002,0x003,0x000,0x000,0x001,0x001,0x001,0x002,
	    0x001,0x002,0x001,0x002,0x001,0x001,0x002,0x003
    };
    public static final int[] menuIds = new int[] { 0x76, 0x77, 0x78 };
    public static final int[] dialogIds = new int[] { 0x79, 0x7a, 0x7b, 0x7c };
    public static final int[] trackFlags = new int[] {
	    0x12, 0x10, 0x18, 0x18, 0x01, 0x11, 0x11, 0x02
    };
    public static final int[] timeTable = new int[] {
	    0x19, 0x1b, 0x1a, 0x19, 0x26, 0x1c, 0x1f, 0x23
    };
    /**
     * Not final; rows hold one to three entries, and row 2 has only one.
     */
    public static int[][] trackOpponents = new int[][] {
	    { 1, 4, 7 }, { 7, 4, 3 }, { 2 }, { 0, 4, 1 },
	    { 7, 4, 3 }, { 3, 7, 4 }, { 0, 6, 4 }, { 6, 4, 7 }
    };
    public static final int[] widthTable = new int[] {
	    0x8, 0xa, 0x8, 0x8, 0x9, 0x6, 0x8, 0xa, 0x8, 0x5,
	    0x7, 0xa, 0x6, 0x9, 0x9, 0x8, 0x8, 0x8, 0x9, 0x9,
	    0x7, 0x7, 0x8, 0x8
    };
    public static final int[] heightTable = new int[] {
	    0x8, 0x7, 0x5, 0x6, 0x4, 0x6, 0x8, 0x6, 0x6, 0x4,
	    0x6, 0x9, 0x7, 0x8, 0x9, 0x8, 0x5, 0x7, 0x9, 0x6,
	    0x7, 0x6, 0x7, 0x8
    };
    public static final int[] powerRatings = new int[] {
	    0xd2, 0xcc, 0xc8, 0xb4, 0xb7, 0xc8, 0xcc, 0xb8
    };
    public static final int[] gripRatings = new int[] {
	    0x13, 0x17, 0x18, 0x14, 0x17, 0x14, 0x16, 0x14
    };
    /**
     * Rows hold five or six values, each in falling order, so a row's length cannot be taken as
     * fixed.
     */
    public static final int[][] gearRatios = new int [][] {
	    { 210, 173, 140, 107, 71, 34 }, { 204, 178, 150, 124, 86, 53 },
	    { 170, 146, 110, 72, 30 }, { 175, 129, 116, 85, 62, 39 },
	    { 180, 111, 94, 61, 33 }, { 188, 176, 130, 100, 80, 38 },
	    { 200, 162, 136, 103, 76, 32 }, { 184, 131, 94, 59, 24 }
    };
    public static final int[] clipCommands = new int[] {
	    0x203, 0x19, 0x203, 0x48, 0x203, 0x11, 0x203, 0x04,
	    0x203, 0x25
    };
    public static final int[] strokeCommands = new int[] {
	    0x87, 0x22, 0x87, 0x12, 0x87, 0x08, 0x87, 0x15,
	    0x87, 0x41, 0x87, 0x02, 0x87, 0x05
    };
    public static final int[] fillCommands = new int[] {
	    0xb4, 0x22, 0xb4, 0x06, 0xb4, 0x08, 0xb4, 0x80,
	    0xb4, 0x02, 0xb4, 0x05, 0xa8, 0x78
    };
    public static final int[] lineCommands = new int[] {
	    0xc9, 0x09, 0xc9, 0x02, 0xc9, 0x9a, 0xc9, 0x02,
	    0xc9, 0x0b, 0xc9, 0x32, 0xc9, 0x03, 0xc9, 0x05
    };
    public static final int[] arcCommands = new int[] {
	    0xb4, 0x22, 0xb4, 0x12, 0xb4, 0x08, 0xb4, 0x12,
	    0xb4, 0x42, 0xb4, 0x04, 0xb4, 0x42, 0xb4, 0x1e,
	    0xb4, 0x03, 0xb4, 0x07
    };
    public static final int[] rectCommands = new int[] {
	    0x87, 0x22, 0x87, 0x12, 0x87, 0x08, 0x87, 0x15,
	    0x87, 0x46, 0x87, 0x02, 0x87, 0x05
    };
    public static final int[] pathCommands = new int[] {
	    0xb4, 0x22, 0xb4, 0x0e, 0xb4, 0x08, 0xb4, 0x15,
	    0xb4, 0x02, 0xb4, 0x15, 0xb4, 0x02, 0xb4, 0x15,
	    0xb4, 0x02, 0xb4, 0x15, 0xb4, 0x04, 0xb4, 0x05
    };
    public static final int[] textCommands = new int[] {
	    0xb4, 0x22, 0xb4, 0x07, 0xb4, 0x08, 0xb4, 0x15,
	    0xb4, 0x1c, 0xb4, 0x04, 0xb4, 0x33, 0xb4, 0x07
    };
    public static final int[] imageCommands = new int[] {
	    0xb4, 0x28, 0xb4, 0x02, 0xb4, 0x80, 0xb4, 0x02,
	    0xb4, 0x04, 0xb4, 0x0f, 0xa8, 0x78
    };
    public static final int[] maskCommands = new int[] {
	    0xde, 0x21, 0xde, 0x05, 0xde, 0x02, 0x4a, 0x50,
	    0x91, 0x50, 0xde, 0x02, 0xde, 0x05, 0x4a, 0x10
    };
    public static final int[] shapeCommands = new int[] {
	    0x88, 0x66, 0x88, 0x0c, 0x88, 0x02, 0x88, 0x23,
	    0x88, 0x35, 0x49, 0x09
    };

    public GameScreen()
    {
        // Passing false keeps key events flowing to keyPressed instead of suppressing them;
        // full-screen mode is set straight after.
        super(false);
        setFullScreenMode(true);
    }

    public static int runCommand(int command)
    {
	    return runCommand (command, 0);
    }

    /**
     * Returns 0 for every command except 2, which reports 1 when SoundPlayer.resumePending is
     * true; n is only used by command 3, and unknown commands do nothing.
     */
    public static int runCommand(int command, int n)
    {
        switch (command)
	    {
            case 0:
		        SoundPlayer.init();
                break;
            case 1:
		        SoundPlayer.stop();
                break;
            case 2:
		        return SoundPlayer.resumePending() ? 1 : 0;
            case 3:
		        SoundPlayer.play(n);
                break;
            default:
                break;
        }

	    return 0;
    }

    /**
     * Command 0 hands str to platformRequest on Engine.midlet, whose exceptions pass to the caller
     * through throws Exception; values of n other than 0 and 1 do nothing, and the result is
     * always 0.
     */
    public static int runStringCommand(int n, String str) throws Exception
    {
	    switch (n)
	    {
            case 0:
            {
                ((MIDlet)Engine.midlet).platformRequest(str);
                break;
            }
            case 1:
            {
                // Bitmap fonts are on only for the exact string "1"; any other text turns them off,
                // and a null str throws.
                bitmapFonts = str.equals("1");
                break;
            }
        }

	    return 0;
    }

    public static void vibrate(int duration)
    {
        // Vibration is skipped entirely when Engine.vibrateEnabled is false; the duration goes to
        // the Display of Main.instance.
        if (Engine.vibrateEnabled)
        {
            Display.getDisplay(Main.instance).vibrate(duration);
        }
    }

    public void hideNotify()
    {
        // Hiding both pauses and requests a restart; showNotify only clears paused, so
        // restartRequested stays set for other code to handle.
        Engine.restartRequested = true;
        Engine.paused = true;
    }

    public void showNotify()
    {
        Engine.paused = false;
    }

    public void pointerPressed(int x, int y)
    {
        // The strip is measured up from a fixed 240, so it assumes a 240-pixel-tall screen.
        if (y > 240 - Engine.getButtonHeight())
        {
            // Within the strip, the left button width maps to soft key -6, the same width at the
            // right of an assumed 320-pixel width maps to -7, and a 9-pixel band round the centre
            // maps to keypad 0 (0x30): with screenCenterX at 160, x from 156 to 164. Other taps do
            // nothing.
            if (x < Engine.getButtonWidth())
            {
                keyPressed(-6);
            }
            else if (x > 320 - Engine.getButtonWidth())
            {
                keyPressed(-7);
            }
            else if (x > screenCenterX - 5 && x < screenCenterX + 5)
            {
                keyPressed(0x30);
            }
        }
    }

    // Maps a key code to the game's action bit
    public final int mapKeyToAction(int keyCode)
    {
        // Explicit codes are checked first: each test pairs a keypad digit or '*' code with a
        // second key code and returns one bit, so keypad 5 (0x35) gives 16.
        if (keyCode == 0x35 || keyCode == 0x67)
        {
            return 16;
        }
        else if (keyCode == -6)
        {
            // mirrorLayout swaps the two soft keys: -6 gives 64 normally and 128 when mirrored,
            // and -7 does the reverse.
            if (Engine.mirrorLayout == true)
            {
                return 128;
            }
            else
            {
                return 64;
            }
        }
        else if (keyCode == -7)
        {
            if (Engine.mirrorLayout == true)
            {
                return 64;
            }
            else
            {
                return 128;
            }
        }
        else if (keyCode == 0x32 || keyCode == 0x74)
        {
            return 1;
        }
        else if (keyCode == 0x38 || keyCode == 0x62)
        {
            return 2;
        }
        else if (keyCode == 0x34 || keyCode == 0x66)
        {
            return 4;
        }
        else if (keyCode == 0x36 || keyCode == 0x68)
        {
            return 8;
        }
        else if (keyCode == 0x31 || keyCode == 0x72)
        {
            return 256;
        }
        else if (keyCode == 0x33 || keyCode == 0x79)
        {
            return 512;
        }
        else if (keyCode == 0x37 || keyCode == 0x76)
        {
            return 1024;
        }
        else if (keyCode == 0x39 || keyCode == 0x6e)
        {
            return 2048;
        }
        else if (keyCode == 0x2a || keyCode == 0x75)
        {
            return 4096;
        }
        else if (keyCode == 0x30 || keyCode == 0x6d)
        {
            return 16384;
        }

        // Only codes not matched above reach getGameAction. Its UP, DOWN, LEFT, RIGHT and FIRE map
        // to 1, 2, 4, 8 and 16, the same bits as keypad 2, 8, 4, 6 and 5; any other result gives
        // 32768.
        int action = getGameAction(keyCode);

        switch(action)
        {
		    case 1:
			    return 1;
		    case 6:
			    return 2;
		    case 2:
			    return 4;
		    case 8:
			    return 16;
		    case 5:
			    return 8;
		    default:
			    return 32768;
		}
    }

    public void paint(Graphics graphics)
    {
    }

    /**
     * Draws triangles (1,2,3) and (2,3,4), so the edge from point 2 to point 3 must be a diagonal:
     * corners passed as top-left, top-right, bottom-left, bottom-right fill a rectangle, while
     * corners given in order around the edge leave a gap.
     */
    public static void fillQuad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.fillTriangle(x2, y2, x3, y3, x4, y4);
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static void drawPixels(Graphics g, Object data, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha)
    {
        // data must be an int[] of pixels, otherwise the cast throws ClassCastException.
        g.drawRGB((int[])data, offset, scanlength, x, y, w, h, processAlpha);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color)
    {
	    // Uses Nokia DirectGraphics so color is a full ARGB value; the rectangle is split along
	    // its diagonal from (x, y) to (x + w, y + h).
	    DirectGraphics dg = DirectUtils.getDirectGraphics (g);

        dg.fillTriangle(x, y, x + w, y, x + w, y + h, color);
        dg.fillTriangle(x, y, x, y + h, x + w, y + h, color);
    }
}
