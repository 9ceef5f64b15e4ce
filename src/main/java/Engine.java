/*
 * Runs the game's main loop and screen flow on a MIDP canvas: the constructor makes the canvas
 * current and starts a thread whose run loop handles pause requests, calls updateState and then
 * paints synchronously, each pass lasting at least 60 ms. The integer gameState picks the branch
 * in both updateState and paint, moving from resource loading (0) through the language menu (7) or
 * main menu (6), brand pictures (5), a wait screen (8) and a background screen with blinking text
 * (2), while other states hand work to GameLogic, DemoMenu or RaceLevel. Key callbacks OR action
 * bits into the shared static masks keysHeld and keysPressed, which the per-state update code
 * tests and consumes. Localized strings are read from resource files into texts, settings go to
 * the "dirt" record store, and static helpers for text wrapping, random numbers, soft-key icons
 * and PNG palette swapping serve the rest of the game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in the static instance, which repaintNow, loadTexts,
 * readResourceString and isLoaded dereference, so none of them may run before an Engine has been
 * constructed.
 */
public final class Engine extends GameScreen
implements Runnable, CommandListener
{
	/**
	 * Set by handlePause outside a race; while true, every tick calls runCommand(2), and the flag
	 * stays set until that call returns a nonzero value.
	 */
	private boolean inputPending;
	/**
	 * Polled at the top of each loop pass; when set, handlePause runs before the update and clears
	 * it.
	 */
	public static boolean restartRequested = false;
	/**
	 * The loop condition for run; shutdown clears it, after which run leaves its loop and destroys
	 * the MIDlet. paint draws nothing while it is false.
	 */
	public static boolean running = false;
	/**
	 * While true the loop skips both update and repaint but still sleeps, so it idles at one pass
	 * per 60 ms.
	 */
	public static boolean paused = false;
	/**
	 * When not -1, leaving the press-any-key screen (state 4) passes this value to runCommand(3,
	 * ...).
	 */
	public static int savedState = -1;
	public static boolean soundEnabled = true;
	public static boolean soundOn = true;

	private RaceLevel raceLevel;

	public static Display display = null;
	public static Main midlet = null;
	public static Engine instance = null;

	// Pseudo-random number generator.
	public static Random random = new Random();

	// Tick counter.
	public static int tickCount = 0;

	/**
	 * Clock in milliseconds truncated to int, used as the start time by both the brand screen and
	 * the wait screen. Subtracting two truncated values still gives the right small difference
	 * across wraparound, since int subtraction wraps the same way.
	 */
	private int lastTimeMillis;
	
	/**
	 * Nine frames split from one resource in loadResources; drawButtons uses frames 0, 1, 2 and 6,
	 * and frame 0 also supplies the button width and height.
	 */
	public static Glyph [] buttonImages;
	public static Glyph splashImage;
	
	/**
	 * -1 until run starts; run sets it to 0 so the first tick loads resources.
	 */
	public static int gameState = -1;
	/**
	 * Target for state 4: the first key press there moves gameState to this value.
	 */
	public static int nextState;
	
	private static Glyph splashAnim = null;

	/**
	 * Number of the next brandN.png to load; it is incremented after each load attempt.
	 */
	public static int brandIndex;
	private static Glyph brandImage;

	/**
	 * Shared by the main menu (0 or 1) and the language menu (0 to langLabels.length - 1).
	 */
	private int menuSelection;

	private static Glyph bgImage;

	/**
	 * Parallel to langLabels, both read from multi.dat: langLabels[i] is shown in the language
	 * menu and langFiles[i] is the text resource loaded when it is chosen. Both are set to null
	 * once a language is picked.
	 */
	private String [] langFiles;
	private String [] langLabels;

	public static boolean isFrench = false;
	/**
	 * Taken from the ms-skPos property ("1" gives true); it swaps the left and right soft-key
	 * icons in drawButtons.
	 */
	public static boolean mirrorLayout;

	public static long lastFrameTime = 0;

	/**
	 * Four frames; loadingFrame cycles through 0 to 3 in throttleFrame.
	 */
	private static Glyph [] loadingFrames = null;
	private static int loadingFrame = 0;

	// Launch counter, kept in the settings record.
	private static int visitCount = 0;

	/**
	 * Localized strings indexed by id, read by loadTexts. It is null until the first text file
	 * loads, which paintLoading checks before it reads texts[108].
	 */
	public static String [] texts;

	private boolean loaded;

	/**
	 * Records whether the last tick or paint reached its start or its end; it goes into the
	 * exception text built in updateState and paint.
	 */
	public static String traceLabel;

	// Circular list of debugging messages.
	private static int messageIndex = 0;
	/**
	 * A ring buffer that drawDebugLog reads from messageIndex onward, wrapping to 0; while the
	 * array is null nothing is drawn.
	 */
	private static String [] debugLines;

	// Input state.
	public static int keysHeld;
	/**
	 * keysHeld mirrors the keys currently down, and keysPressed gathers presses since the last
	 * consume. Both are bit masks from mapKeyToAction, written by the key callbacks and read by
	 * the game thread.
	 */
	public static int keysPressed;

	/**
	 * Sequence for checkCombo: each entry is an action bit that must be pressed in turn.
	 */
	public static final int [] COMBO_KEYS = { 1, 2, 1, 2, 4, 4, 8, 8 };
	public static int comboIndex = 0;

	// Icon drawn for '@' in bitmap-font text; no text uses it.
	public static Glyph inlineIcon;
	public static int menuDelay;
	public static boolean vibrateEnabled;

	/* === Constructor ========================================================================== */

	public Engine (Main midlet)
	{
		// Assigns the static field, so the last Engine constructed owns midlet, instance and
		// display.
		this.midlet = midlet;
		instance = this;
		display = Display.getDisplay (midlet);
		display.setCurrent (this);
		(new Thread (this)).start();
	}

	/* === Class methods ======================================================================== */

	public final void run()
	{
		running = true;
		gameState = 0;
		
		for (long lastTime = 0; running; )
		{
			lastTime = System.currentTimeMillis();
			
			try
			{
				// A pending restart is handled before the update, so the tick that follows already
				// sees cleared keys.
				if (restartRequested)
					handlePause();
				
				if (paused == false)
				{
					updateState();
					// serviceRepaints blocks until paint returns, so the measured frame time
					// includes painting.
					repaintNow();
				}

				// Keep each frame at least 60 ms long.
				final long elapsedTime = (System.currentTimeMillis() - lastTime);
				// Example: if update and paint took 25 ms, the thread sleeps 35 ms; a 70 ms frame
				// is not shortened and the next one starts at once.
				if (elapsedTime < 60L)
				{
					Thread.sleep (60L - elapsedTime);
				}
			}
			catch (Exception ex)
			{
				// Exceptions and Errors are caught inside the loop, so one failing frame does not
				// end the thread and the next pass runs as usual.
				ex.printStackTrace();
				
				final String text = "Ex in run (mem=\"" + memoryInfo() + "\"): " + ex.toString();
			}
			catch (Error err)
			{
				err.printStackTrace();
				
				final String text = "Err in run (mem=\"" + memoryInfo() + "\"): " + err.toString();
			}
		}

		// Reached only after running is cleared: runCommand(1), then the MIDlet is destroyed and
		// reports itself destroyed.
		runCommand (1);
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	private void updateState()
	{
		traceLabel = "tick Start";

		try
		{
			if (inputPending)
			{
				// The command is retried once per tick until it returns nonzero.
				inputPending = runCommand (2) == 0;
			}

			switch (gameState)
			{
				case 0:
					// loadResources ends in loadLanguage, which normally moves gameState to 7 or
					// 6; if reading multi.dat fails, the state stays 0 and everything is loaded
					// again on the next tick.
					loadResources();
					break;

				case 2:
					updateGame();
					break;

				case 4:
					if (consumeAnyKey() == true)
					{
						// Any press leaves; the screen painted for state 4 shows texts[111].
						gameState = nextState;
						
						if (savedState != -1)
							runCommand (3, savedState);
					}
					break;

				case 5:
					loadBrand (false);
					break;

				case 6:
					updateMenu();
					break;

				case 7:
					updateLanguageMenu();
					break;

				case 8:
					updateWait();
					break;

				case 10:
					GameLogic.update();
					break;

				case 30:
					DemoMenu.processInput();
					break;

				case 40:
					// The tick that sets state 40 has its paint show the loading screen, and the
					// next tick moves on to 10.
					gameState = 10;
					break;

				case 100:
					// Key 128 only pauses the race while raceLevel.phase is 0.
					if (consumeKeyPressed (128) == true && raceLevel.phase == 0)
					{
						// Stopping GameLogic and setting its state to 200 matches handlePause's
						// race branch; the race is not updated on this tick.
						GameLogic.stop();
						GameLogic.setState (200);
						runCommand (3, 9);
						
						 break;
					}

					raceLevel.update();
					break;

				case 200:
					if (consumeKeyPressed (128) == true || consumeKeyPressed (64) == true)
					{
						runCommand (1);
						midlet.destroyApp(true);
						midlet.notifyDestroyed();
					}
					break;
				
				default:
					break;
			}
			
			// Counts only ticks that finished without an exception; paintGame uses its bits for
			// blinking.
			tickCount++;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			
			final String text = "Ex in tick (trace=\"" + traceLabel + "\"): " + ex.toString();
		}

		traceLabel = "tick End";
	}

	public final void paint (Graphics g)
	{
		// Dispatches on the same gameState as updateState; through repaintNow it runs while the
		// game thread waits in serviceRepaints.
		traceLabel = "paint Start";

		if (running == false)
			return;

		try
		{
			switch (gameState)
			{
				case 2:
					paintGame (g);
					break;

				case 3:
				// State 3 is set only for a moment inside throttleFrame, around its forced
				// repaint.
				case 40:
					paintLoading (g);
					break;

				case 4:
					fillBackground (g, 0);

					// Centres one line of font 1 vertically: with a 20-pixel line height, y = (240
					// - 20) >> 1 = 110.
					FontRenderer.drawString (1, g, texts[111], 160, (240 - FontRenderer.lineHeight[1]) >> 1, 17);
					break;

				case 5:
					paintBrand (g);
					break;

				case 6:
					paintMenu (g);
					break;

				case 7:
					paintLanguageMenu (g);
					break;

				case 8:
					paintWait (g);
					break;

				case 10:
					GameLogic.paint (g);
					break;

				case 30:
					DemoMenu.paintMenu (g);
					break;

				case 100:
					raceLevel.draw (g);
					break;

				case 200:
					g.setColor (0);
					g.fillRect (0, 0, getWidth(), getHeight());

					splashImage.drawWithTransform (g, getWidth() >> 1, getHeight() >> 1, 3);
					break;

				default:
					break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			
			final String text = "Ex in paint (trace=\"" + traceLabel + "\"): " + ex.toString();
		}
		catch (Error err)
		{
			err.printStackTrace();
			
			final String text = "Err in paint (mem=\"" + memoryInfo() + "\"): " + err.toString();
		}

		// Draw debugging messages.
		drawDebugLog (g);

		traceLabel = "paint End";
	}

	private void loadResources()
	{
		// Images and fonts are loaded before loadLanguage, and the settings record is read before
		// visitCount is incremented, so a stored count goes up by one per launch. In demo mode the
		// stored settings are not read.
		buttonImages = new Glyph (ResourceLoader.getResource (65587)).split (9);
		loadingFrames = new Glyph (ResourceLoader.getResource (65574)).split (4);
		splashImage = new Glyph (ResourceLoader.getResource (65583));

		FontRenderer.loadFont (0);
		FontRenderer.loadFont (1);
		FontRenderer.loadFont (2);
		FontRenderer.loadFont (3);
		FontRenderer.loadFont (4);

		splashImage = new Glyph (ResourceLoader.getResource (65583));

		runCommand (0);

		// mirrorLayout changes only when ms-skPos is present.
		String skPos = getAppProperty ("ms-skPos");
		if (skPos != null)
			mirrorLayout = skPos.equals("1");

		DemoMenu.setState (1);

		if (DemoMenu.isDemoMode() == false)
			loadSettings (0);

		visitCount++;

		loadLanguage();
	}

	public void openRace()
	{
		// Paints a loading frame before the slow work that follows.
		throttleFrame();

		runCommand (1);
		// Frees memory before the race level is built or reloaded; an existing raceLevel is
		// reused.
		collectGarbage();

		try
		{
			if (raceLevel == null)
			{
				raceLevel = new RaceLevel (this);
			}

			raceLevel.reload();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// gameState becomes 100 even when building or reloading the level threw.
		gameState = 100;
	}

	/* === Brand screen ========================================================================= */

	private void startBrandLoad()
	{
		// Restarts from brand0.png and loads it at once through the forced path.
		brandIndex = 0;

		clearKeys();

		gameState = 5;

		loadBrand (true);
	}

	private static void clearBrand()
	{
		brandImage = null;
	}

	/**
	 * Called once with forced true, then every tick in state 5. It shows the next picture every
	 * 2000 ms and ends the sequence when key 64 is pressed, when brandN.png is absent or when
	 * loading throws, then opens the wait screen. Example: if brand0 and brand1 exist, brand0
	 * shows at once, brand1 after 2 s, and after 4 s the missing brand2 leads to the wait screen.
	 */
	private void loadBrand (boolean forced)
	{
		boolean stopLoading = false;

		// The forced first load skips the key test, so the first picture is always attempted.
		if (forced == false && consumeKeyPressed (64) == true)
		{
			// Stop loading brand images after the button is pressed.
			stopLoading = true;
		}
		else if ((int) System.currentTimeMillis() - lastTimeMillis > 2000 || forced == true)
		{
			try
			{
				byte [] image;
				
				brandImage = null;

				// Load the next brand picture.
				if ((image = ResourceLoader.getResourceBytes ("brand" + brandIndex + ".png")) != null)
					brandImage = new Glyph (image);
				
				if (brandImage == null)
					stopLoading = true;

				brandIndex++;

				lastTimeMillis = (int) System.currentTimeMillis();
			}
			catch (Exception ex)
			{
				stopLoading = true;
			}
		}

		if (stopLoading == true)
		{
			clearBrand();
			startWaitScreen();
		}
	}

	private static void paintBrand (Graphics g)
	{
		fillBackground (g, 0);

		if (brandImage != null)
		{
			// Centres the picture on the fixed 320 x 240 screen.
			brandImage.draw (g, (320 - brandImage.width) >> 1, (240 - brandImage.height) >> 1);
		}

		// Bit 8 draws buttonImages[6] on the left, or on the right when mirrorLayout is set.
		drawButtons (g, 8);
	}

	/* === Misc ================================================================================ */

	public static void fillBackground (Graphics g, int color)
	{
		g.setColor (color);
		// Always fills 320 x 240, whatever the canvas size.
		g.fillRect (0, 0, 320, 240);
	}

	/* === Main menu ============================================================================ */

	private void showMenu()
	{
		gameState = 6;
		menuSelection = 1;
	}

	private void updateMenu()
	{
		// Key 16 or 64 confirms the highlighted entry.
		if (consumeKeyPressed (16) || consumeKeyPressed (64))
		{
			// The menu opens on entry 1, so soundOn is false unless the player moved up to
			// entry 0.
			soundOn = (menuSelection == 0);

			startBrandLoad();
		}
		else if (consumeKeyPressed (1))
		{
			menuSelection--;

			// Wraps: up from 0 goes to 1 and down from 1 goes to 0.
			menuSelection = (menuSelection < 0) ? 1 : menuSelection;
		}
		else if (consumeKeyPressed (2))
		{
			menuSelection++;

			menuSelection = (menuSelection > 1) ? 0 : menuSelection;
		}
	}

	private void paintMenu (Graphics g)
	{
		fillBackground (g, 0x7E7D7B);
		g.setColor (0x4A4A4A);
		g.fillRect (0, 0, 320, 30);
		g.fillRect (0, 210, 320, 30);

		g.setColor (0x6B6B6B);
		g.fillRect (0, 35, 320, 50);
		g.fillRect (0, 155, 320, 50);

		g.fillRect (0, 101, 320, 26);

		FontRenderer.drawById (2, g, 2, 160, 90, 17);

		// Entry 0 is drawn one line height above screenCenterY and entry 1 one below, so each step
		// moves the bar two line heights.
		final int y = screenCenterY + FontRenderer.lineHeight[2] * menuSelection * 2;
		g.setColor (0xB22221);
		// The bar is 60 pixels wide, centred on screenCenterX, and spans from y - 15 to y.
		g.fillRect (screenCenterX - 30, y - 15, 60, 15);

		FontRenderer.drawById (2, g, 109, screenCenterX, screenCenterY - FontRenderer.lineHeight[2], 17);
		FontRenderer.drawById (2, g, 110, screenCenterX, screenCenterY + FontRenderer.lineHeight[2], 17);

		drawButtons (g, 2);
	}

	/* === Wait for input ================================================================================ */

	private void startWaitScreen()
	{
		gameState = 8;
		lastTimeMillis = (int) System.currentTimeMillis();
		
		clearKeys();
	}

	private void updateWait()
	{
		boolean finished = false;

		if (consumeKeyPressed (64))
		{
			finished = true;
		}
		else if ((int) System.currentTimeMillis() - lastTimeMillis > 3000)
		{
			finished = true;
		}

		if (finished)
		{
			startGame();
		}
	}

	private static void paintWait (Graphics g)
	{
		fillBackground (g, 0);

		FontRenderer.drawWrappedById (1, g, 130, screenCenterX, screenCenterY, 320, 3);

		drawButtons (g, 8);
	}

	/* === Gameplay ============================================================================= */

	private static void startGame()
	{
		// bgImage is loaded here and released by clearGameBackground when the screen is left, so
		// it holds memory only while state 2 is shown.
		runCommand (3, 0);

		clearKeys();

		gameState = 2;
		bgImage = new Glyph (65562);
	}
	
	private void updateGame()
	{
		// Any key leaves this screen: in demo mode control passes to DemoMenu (state 30);
		// otherwise GameLogic is reset and given state 0.
		if (consumeAnyKey())
		{
			clearGameBackground();
			
			if (DemoMenu.isDemoMode() == true)
			{
				gameState = 30;
				return;
			}
			
			resetGame();
		}
	}

	private static void paintGame (Graphics g)
	{
		fillBackground (g, 0);

		final int lineH = FontRenderer.lineHeight [0];
		
		bgImage.draw (g, 0, 0);

		if (DemoMenu.isDemoMode() == true)
			DemoMenu.paintTitle (g);

		// Bit 2 of tickCount flips every 4 ticks, so the text is shown for 4 ticks and hidden for
		// 4; at the 60 ms minimum frame time that is about 240 ms per phase.
		if ((tickCount & 4) != 0)
		{
			FontRenderer.drawString (2, g, texts[111], 160, 240 - (lineH << 1), 17);
		}
	}

	private static void clearGameBackground()
	{
		bgImage = null;
	}

	public static void resetGame()
	{
		GameLogic.reset();
		GameLogic.setState (0);
	}

	/* === Language menu ======================================================================== */

	private void loadLanguage()
	{
		// Chooses by ms-multiLang: when absent, lang.dat is loaded and the main menu opens; "1"
		// reads the language list from multi.dat and opens the language menu; any other value is
		// used as the text file name itself.
		String multiLang;
		
		if ((multiLang = getAppProperty ("ms-multiLang")) != null)
		{
			if (multiLang.equals("1"))
			{
				try
				{
					byte [] b = ResourceLoader.getResourceBytes ("multi.dat");
					DataInputStream r = new DataInputStream (new ByteArrayInputStream (b));

					// multi.dat holds an int count, then that many labels, then that many file
					// names, all as UTF strings.
					int items = r.readInt();

					langLabels = new String [items];
					langFiles = new String [items];

					for (int i = 0; i < items; i++)
					{
						langLabels[i] = r.readUTF();
					}

					for (int i = 0; i < items; i++)
					{
						langFiles[i] = r.readUTF();
					}

					// Before a language is picked, the first string of /lang.dat goes to
					// runStringCommand(1, ...); readResourceString gives "0" if that read fails.
					runStringCommand (1, readResourceString ("/lang.dat"));

					gameState = 7;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				loadLanguageFile (multiLang);
				showMenu();
			}
		}
		else
		{
			// Load localized text.
			loadLanguageFile ("lang.dat");
			showMenu();
		}
	}

	private void clearLanguageLists()
	{
		langFiles = null;
		langLabels = null;
	}

	private static void loadLanguageFile (String file)
	{
		// The leading "/" makes getResourceAsStream look up the name from the root of the
		// application's resources.
		loadTexts ("/" + file);

		if (file.startsWith ("fr"))
			isFrench = true;
		else
			isFrench = false;

		try
		{
			// Any exception here, such as texts still being null after a failed load, is ignored.
			runStringCommand (1, texts[0]);
		}
		catch (Exception ex)
		{
		}
	}

	private void updateLanguageMenu()
	{
		if (consumeKeyPressed (16) || consumeKeyPressed (64))
		{
			// menuSelection indexes langFiles; showMenu then resets it to 1, and the lists are
			// dropped once they are no longer needed.
			loadLanguageFile (langFiles[menuSelection]);

			showMenu();

			clearLanguageLists();
		}
		else if (consumeKeyPressed (1))
		{
			menuSelection--;
			// Wraps at both ends: with 3 languages, up from 0 goes to 2 and down from 2 goes to 0.
			menuSelection = (menuSelection < 0) ? (langLabels.length - 1) : menuSelection;
		}
		else if (consumeKeyPressed (2))
		{
			menuSelection++;
			menuSelection = (menuSelection > (langLabels.length - 1)) ? 0 : menuSelection;
		}
	}

	private void paintLanguageMenu (Graphics g)
	{
		fillBackground (g, 0x7E7D7B);
		g.setColor (0x4A4A4A);
		g.fillRect (0, 0, 320, 30);
		g.fillRect (0, 210, 320, 30);

		g.setColor (0x6B6B6B);
		g.fillRect (0, 35, 320, 50);
		g.fillRect (0, 155, 320, 50);

		// Entries are two line heights apart and start above 120 by the count times one line
		// height: with 3 entries and a 12-pixel line height they sit at y = 84, 108 and 132.
		int y = 120 - FontRenderer.lineHeight [2] * langLabels.length;

		for (int i = 0; i < langLabels.length; i++)
		{
			int y2 = y + FontRenderer.lineHeight [2] * i * 2;

			g.setColor ((i == menuSelection) ? 0xB22221 : 0x4A4A4A);
			g.fillRect (screenCenterX - 40, y2 - 4, 80, 15);

			FontRenderer.drawString (2, g, langLabels[i], screenCenterX, y2, 17);
		}

		drawButtons (g, 2);
	}

	/* === Buttons ============================================================================== */

	// Set symbols for LSK and RSK.
	public static void drawButtons (Graphics g, int cmIds)
	{
		// cmIds is a bit set: bit 1, or else bit 4, picks the right-hand icon (frame 1 or 2); bit
		// 2, or else bit 8, picks the left-hand icon (frame 0 or 6); mirrorLayout swaps the sides.
		// Example for bit 0x10: with 12-pixel icons the row is raised (20 - 12) >> 1 = 4 pixels.
		final int x1 = 320 - buttonImages[0].width - 1;
		int y1 = 240 - buttonImages[0].height;

		if ((cmIds & 0x10) != 0)
			y1 -= (20 - buttonImages[0].height) >> 1;

		if ((cmIds & 1) != 0)
		{
			buttonImages[1].draw (g, mirrorLayout ? 1 : x1, y1);
		}
		else if ((cmIds & 4) != 0)
		{
			buttonImages[2].draw (g, mirrorLayout ? 2 : x1 - 1, y1);
		}

		if ((cmIds & 2) != 0)
		{
			buttonImages[0].draw (g, mirrorLayout ? x1 : 1, y1);
		}
		else if ((cmIds & 8) != 0)
		{
			buttonImages[6].draw (g, mirrorLayout ? x1 : 1, y1);
		}
	}

	public static int getButtonHeight()
	{
		return buttonImages[0].height;
	}

	public static int getButtonWidth()
	{
		return buttonImages[0].width;
	}

	/* === Frame rate manipulation ============================================================== */

	public static void throttleFrame()
	{
		// Advance the loading animation at most once every 10 ms.
		if (System.currentTimeMillis() - lastFrameTime < 10L)
		{
			try
			{
				// Sleeps off what remains of the 10 ms since lastFrameTime, so the check below
				// normally passes and the frame advances.
				Thread.sleep (Math.max (0L, 10L - (System.currentTimeMillis() - lastFrameTime)));
			}
			catch (InterruptedException ex)
			{
			}
		}

		if (System.currentTimeMillis() - lastFrameTime >= 10L)
		{
			final int state = gameState;

			// paint dispatches on gameState, so setting 3 around the synchronous repaint draws
			// paintLoading; the previous state is restored right after.
			gameState = 3;
			repaintNow();
			gameState = state;

			loadingFrame = ++loadingFrame % 4;
			lastFrameTime = System.currentTimeMillis();
		}
	}

	private static void paintLoading (Graphics g)
	{
		fillBackground (g, 0);
		
		// The frame is placed two frame widths in from the bottom-right corner: with 16-pixel
		// frames it is drawn at (288, 208).
		final int size = loadingFrames[0].width << 1;
		loadingFrames[loadingFrame].draw (g, 320 - size, 240 - size);
		
		FontRenderer.drawString (1, g, (texts == null) ? "..." : texts[108], 160, (240 - FontRenderer.lineHeight [1]) >> 1, 17);
	}

	/* === MIDlet commands ====================================================================== */

	public final void commandAction (Command c, Displayable d)
	{
	}

	/* === RMS ================================================================================== */

	// Loads the given record; record 0 holds the settings.
	private static void loadSettings (int slot)
	{
		// Record ids start at 1, so slot n is stored in record n + 1 and is read only when the
		// store holds more than n records. Only slot 0 has a layout, read in the same order
		// saveSettings writes it. A failure partway, such as a record shorter than the current
		// arrays, is printed, and the fields not yet read keep their earlier values.
		final String storeName = "dirt";
		RecordStore rs = null;

		try
		{
			// The true flag creates the store if it does not exist yet.
			rs = RecordStore.openRecordStore (storeName, true);

			if (rs.getNumRecords() > slot)
			{
				byte [] b = rs.getRecord (slot + 1);
				ByteArrayInputStream bais = new ByteArrayInputStream (b);
				DataInputStream dis = new DataInputStream (bais);

				// Load settings
				if (slot == 0)
				{
					visitCount = dis.readInt();
					soundEnabled = dis.readBoolean();

					for (int i = 0; i < GameScreen.lockedChallenges.length; i++)
					{
						GameScreen.lockedChallenges[i] = dis.readBoolean();
					}

					for (int i = 0; i < GameScreen.lockedTracks.length; i++)
					{
						GameScreen.lockedTracks[i] = dis.readBoolean();
					}

					for (int i = 0; i < GameScreen.unlockedTracks.length; i++)
					{
						GameScreen.unlockedTracks[i] = dis.readBoolean();
					}

					RaceLevel.maxPlayers = dis.readInt();

					for (int i = 0; i < GameScreen.bestTimes.length; i++)
					{
						GameScreen.bestTimes[i] = dis.readInt();
					}

					for (int i = 0; i < GameScreen.bestSpeeds.length; i++)
					{
						GameScreen.bestSpeeds[i] = dis.readInt();
					}
				}

				dis.close();
				bais.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Serialises slot 0 in exactly the order loadSettings reads it, so changing a field or an
	 * array length makes records saved earlier load out of line. Returns false on any exception
	 * and true otherwise; for any other slot an empty record is written.
	 */
	public static boolean saveSettings (int slot)
	{
		final String storeName = "dirt";
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore (storeName, true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream (baos);

			// Save settings
			if (slot == 0)
			{
				dos.writeInt (visitCount);
				dos.writeBoolean (soundEnabled);

				for (int i = 0; i < GameScreen.lockedChallenges.length; i++)
				{
					dos.writeBoolean (GameScreen.lockedChallenges[i]);
				}

				for (int i = 0; i < GameScreen.lockedTracks.length; i++)
				{
					dos.writeBoolean (GameScreen.lockedTracks[i]);
				}

				for (int i = 0; i < GameScreen.unlockedTracks.length; i++)
				{
					dos.writeBoolean (GameScreen.unlockedTracks[i]);
				}

				dos.writeInt (RaceLevel.maxPlayers);

				for (int i = 0; i < GameScreen.bestTimes.length; i++)
				{
					dos.writeInt (GameScreen.bestTimes[i]);
				}

				for (int i = 0; i < GameScreen.bestSpeeds.length; i++)
				{
					dos.writeInt (GameScreen.bestSpeeds[i]);
				}
			}

			byte [] b = baos.toByteArray();
			dos.close();
			baos.close();

			// On a store holding no more than slot records the data is appended, which for slot 0
			// on an empty store creates record 1; otherwise record slot + 1 is overwritten.
			if (rs.getNumRecords() <= slot)
				rs.addRecord (b, 0, b.length);
			else
				rs.setRecord (slot + 1, b, 0, b.length);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}

		return true;
	}

	// Delete store if it exists.
	private static void deleteStore (String storage)
	{
		try
		{
			RecordStore.deleteRecordStore (storage);
		}
		catch (Exception ex)
		{
			// A failure, such as the store not existing, is only printed.
			System.out.println ("deleteRMS(" + storage + ") :: " + ex);
		}
	}

	// Restore settings to default.
	public static void resetSettings()
	{
		// The defaults are set only in memory; the deleted store is created again by the next
		// openRecordStore, and the defaults stay unsaved until saveSettings runs.
		final String storeName = "dirt";

		deleteStore (storeName);

		for (int i = 0; i < GameScreen.lockedChallenges.length; i++)
		{
			GameScreen.lockedChallenges[i] = true;
		}

		for (int i = 0; i < GameScreen.lockedTracks.length; i++)
		{
			GameScreen.lockedTracks[i] = true;
		}

		for (int i = 0; i < GameScreen.unlockedTracks.length; i++)
		{
			GameScreen.unlockedTracks[i] = false;
		}

		// The first career track, stageTracks[0][0], starts unlocked, and so does its challenge.
		GameScreen.lockedTracks[stageTracks[0][0]] = false;
		GameScreen.unlockedTracks[stageTracks[0][0]] = true;
		GameScreen.lockedChallenges[unlockSlots[stageTracks[0][0]]] = false;

		// The reset value is one less than GameLogic.playerCount.
		RaceLevel.maxPlayers = GameLogic.playerCount - 1;

		for (int i = 0; i < GameScreen.bestTimes.length; i++)
		{
			GameScreen.bestTimes[i] = -1;
		}

		for (int i = 0; i < GameScreen.bestSpeeds.length; i++)
		{
			GameScreen.bestSpeeds[i] = 0;
		}
	}

	/* === Text ================================================================================= */

	private static void loadTexts (String path)
	{
		// The resource holds an int count followed by that many UTF strings. If reading fails
		// before the count, texts keeps its previous value; a failure after the count leaves a new
		// array whose remaining entries are null.
		DataInputStream is = null;
		InputStream s = null;

		try
		{
			// Depends on instance, so it needs a constructed Engine.
			s = instance.getClass().getResourceAsStream (path);
			is = new DataInputStream (s);
			
			texts = new String [is.readInt()];
			
			for (int i = 0; i < texts.length; i++)
			{
				texts[i] = is.readUTF();
			}
		}
		catch (Exception ex)
		{
			System.out.println ("initText(" + path + ") :: " + ex);
		}

		try
		{
			if (is != null)
				is.close();
		}
		catch (Exception ex)
		{
		}
	}

	private static String readResourceString (String resourceName)
	{
		DataInputStream is = null;
		InputStream s = null;
		// Returned unchanged when the resource cannot be read; otherwise only the first string
		// after the count is returned.
		String text = "0";

		try
		{
			s = instance.getClass().getResourceAsStream (resourceName);
			is = new DataInputStream (s);
			
			is.readInt(); // ignore count
			text = is.readUTF();
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (is != null)
				is.close();
		}
		catch (Exception ex)
		{
		}

		return text;
	}

	private static String getText (int index)
	{
		// An index past the end yields a "No text: n" placeholder; a negative index throws.
		return (index < texts.length) ? texts[index] : "No text: " + index;
	}

	public static String getTextFormatted (int index, String value)
	{
		return replaceToken (getText (index), "%U", value);
	}

	/**
	 * Replaces only the first occurrence of token. Example: "Time %U s" with "12" gives "Time 12
	 * s", and text without the token is returned as it is.
	 */
	private static String replaceToken (String text, String token, String id)
	{
		String substr;
		int offset = 0;

		if ((offset = text.indexOf (token)) != -1)
			substr = text.substring (0, offset) + id + text.substring (offset + token.length());
		else
			substr = text;

		return substr;
	}

	/* === Strings ============================================================================== */

	// Splits text into lines no wider than the given width in the given font.
	public static String [] wrapText (String text, int width, int fontId)
	{
		// Each outer pass emits one line. The inner loop extends the line chunk by chunk with
		// findBreak until it gets too wide, reaches a newline or reaches the end, and on overflow
		// falls back to the previous chunk end. Example: if "the quick" fits but "the quick brown"
		// does not, the line is "the quick" and the next one starts at "brown". The text must not
		// be empty, since findBreak reads charAt(0).
		Vector lines = new Vector();
		int offset = 0;
		final int length = text.length();
		String line = null;
		int endOffset;

		do
		{
			endOffset = offset;

			final int nlPos = text.indexOf ('\n', endOffset);

			// Find boundaries to which the text can be broken into lines.
			do
			{
				final int lastOffset = endOffset;
				final String lineTemp = line;

				endOffset = findBreak (text, endOffset);

				// A newline before the chunk end cuts the chunk there.
				if (nlPos > -1 && nlPos < endOffset)
					endOffset = nlPos;

				line = text.substring (offset, endOffset).trim();

				// Is the new line too long?
				if (FontRenderer.stringWidth (fontId, line) > width)
				{
					if (lastOffset == offset)
					{
						// A single word does not fit; cut it.
						int extra = line.length() - 1;

						// Tries shorter prefixes, from length - 1 down, until one fits; if not
						// even one character fits, the whole over-wide chunk is kept so the loop
						// still advances.
						while (true)
						{
							if (extra <= 0)
								break;

							final String temp = line.substring (0, extra);

							if (FontRenderer.stringWidth (fontId, temp) <= width)
							{
								endOffset = lastOffset + extra;
								line = temp;
								break;
							}

							extra--;
						}

						break;
					}

					// Falls back to the line as it stood before this chunk was added.
					endOffset = lastOffset;
					line = lineTemp;
					break;
				}

				if (endOffset == nlPos)
				{
					// Steps past the newline so the next line starts after it.
					endOffset++;
					break;
				}
			}
			while (endOffset < length);

			lines.addElement (line);

			offset = endOffset;
		}
		while (endOffset < length);

		String [] s = new String [lines.size()];

		lines.copyInto (s);

		return s;
	}

	// Returns the offset where the next chunk of text may end.
	private static int findBreak (String s, int start)
	{
		// A wide character is a chunk of its own. Otherwise leading spaces are skipped and the
		// chunk runs through the next space, or to the end of the string, stopping early before
		// any wide character. Example: in "ab cd" from 0 it returns 3, just after the space.
		if (isWideChar (s.charAt (start)))
			return start + 1;

		int spacePos;

		for (; (spacePos = s.indexOf (' ', start)) == start; start++)
		{
		}

		int end = spacePos;

		if (end == -1)
			end = s.length();
		else
			end++;

		for (int i = start + 1; i < end; i++)
		{
			if (isWideChar (s.charAt (i)))
				return i;
		}

		return end;
	}

	private static boolean isWideChar (int c)
	{
		// CJK Radicals up to CJK Unified Ideographs
		if ((c >= 0x2E80) && (c < 0xAC00))
			return true;
		
		// CJK Compatibility Ideographs
		if ((c >= 0xF900) && (c < 0xFB00))
			return true;
		
		// Fullwidth Forms
		if ((c >= 0xFF00) && (c < 0xFFE0))
			return true;
		
		return false;
	}

	/* === JAD =================================================================================== */

	public static String getAppProperty (String name)
	{
		// The value comes back trimmed, or null when the property is absent.
		final String s;

		if ((s = midlet.getAppProperty (name)) != null)
			return s.trim();

		return null;
	}

	public static int getAppPropertyInt (String name)
	{
		// A missing or non-numeric value gives 0; unlike getAppProperty the value is not trimmed,
		// so surrounding spaces also give 0.
		final String s = midlet.getAppProperty (name);

		try
		{
			if (s == null)
				return 0;

			return Integer.valueOf (s);
		}
		catch (Exception e)
		{
		}

		return 0;
	}

	/* === Random numbers ======================================================================= */

	public static int randomMod (int divisor)
	{
		// Keeps the sign of nextInt, so the result lies from -(divisor - 1) to divisor - 1; a
		// divisor of 0 throws ArithmeticException.
		return random.nextInt() % divisor;
	}

	public static int randomIndex (int limit)
	{
		// The remainder's size is below limit, so the result lies from 0 to limit - 1.
		return Math.abs (random.nextInt() % limit);
	}

	/* === Debugging ============================================================================ */

	private static void drawDebugLog (Graphics g)
	{
		if (debugLines == null)
			return;

		final Font lastFont = g.getFont();
		final Font font = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		g.setFont (font);
		// Resets the clip so the log is not cut off by a clip that the state's paint code left
		// behind.
		g.setClip (0, 0, 320, 240);

		int y = 5;
		// Starting at messageIndex and wrapping puts the oldest entry at the top; null entries are
		// skipped and take no space.
		int i = messageIndex;
		
		for (int line = 0; line < debugLines.length; line++)
		{
			final String text = debugLines[i];

			if (text != null)
			{
				// Draw the background
				g.setColor (0xffffff);
				g.fillRect (2, y - 1, font.stringWidth (text) + 2, font.getHeight() + 2);
				
				g.setColor (0);
				g.drawString (text, 5, y, Graphics.TOP | Graphics.LEFT);
				
				y += g.getFont().getHeight();
			}

			if (++i == debugLines.length)
				i = 0;
		}

		g.setFont (lastFont);
	}

	private static String memoryInfo()
	{
		collectGarbage();

		// Collects garbage first, then gives free memory in kilobytes: 524288 free bytes give "512
		// K".
		return (Runtime.getRuntime().freeMemory() >> 10) + " K";
	}

	/* === Input ================================================================================ */

	public static boolean isKeyHeld (int key)
	{
		if ((keysHeld & key) != 0)
			return true;

		return false;
	}

	/**
	 * On a match it clears every pending press, not only the tested bit. In tests chained with ||,
	 * later tests see the presses only if the earlier ones failed, and other keys pressed in the
	 * same frame are dropped.
	 */
	public static boolean consumeKeyPressed (int key)
	{
		if ((keysPressed & key) != 0)
		{
			// Consume this key.
			keysPressed = 0;
			return true;
		}

		return false;
	}

	public static boolean consumeAnyKey()
	{
		if (keysPressed != 0)
		{
			keysPressed = 0;
			return true;
		}

		return false;
	}
	
	public static void clearKeys()
	{
		keysPressed = 0;
		keysHeld = 0;
	}

	/* === Keys ================================================================================= */

	public final void keyPressed (int keyCode)
	{
		try
		{
			final int k = mapKeyToAction (keyCode);

			// keyReleased clears only keysHeld, so a press released before the next tick is still
			// seen through keysPressed.
			keysHeld |= k;
			keysPressed |= k;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			
			final String text = "Ex in keyPressed: " + ex.toString();
		}
	}

	public final void keyReleased (int keyCode)
	{
		try
		{
			final int k = mapKeyToAction (keyCode);

			keysHeld &= ~k;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			
			final String text = "Ex in keyReleased: " + ex.toString();
		}
	}

	/**
	 * Auto-repeat adds no bits, so holding a key counts as one press; continuous input comes from
	 * keysHeld.
	 */
	public final synchronized void keyRepeated (int keyCode)
	{
	}

	/* === System ============================================================================== */

	private static void repaintNow()
	{
		// serviceRepaints blocks until paint has run, so callers know the frame is drawn when this
		// returns.
		instance.repaint();
		instance.serviceRepaints();
	}

	private void handlePause()
	{
		// The request is cleared first, and keys are cleared so presses from before the
		// interruption are not acted on. Outside a race it calls runCommand(1) and sets
		// inputPending so that ticks retry runCommand(2).
		restartRequested = false;
		
		clearKeys();

		// In a race a pause opens the pause menu instead.
		if(gameState == 100)
		{
			GameLogic.stop();
			GameLogic.setState (200);	
			return;
		}
		
		runCommand (1);
		inputPending = true;
	}
	
	/* === Image ================================================================================ */

	public static byte [] replacePaletteChunk (byte [] data, byte [] chunk)
	{
		// Splices a new palette chunk into PNG bytes: it finds the PLTE type tag, reads the 4-byte
		// big-endian length just before it, and replaces the whole old chunk (length, type, data
		// and CRC, so length + 12 bytes) with chunk, which must already be a complete chunk.
		// Example: a 48-byte palette takes 60 bytes, so the result is data.length - 60 +
		// chunk.length bytes long.
		final int size = 4;
		int scan = 37;

		// Find the PLTE chunk.
		for (int i = 0; i < data.length - size; i++)
		{
			if (data[i + 0] == 'P' && data[i + 1] == 'L' && data[i + 2] == 'T' && data[i + 3] == 'E')
			{
				scan = i;
				break;
			}
		}

		// pos starts at the length field; after the four reads it points at the tag, so pos - size
		// is the chunk start again.
		int pos = scan - size;
		// Each byte is masked with 255 so that negative bytes do not sign-extend into the higher
		// bits.
		final int old = ((data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255) & 0xFFFFFFFF;
		final int len = old + 12;
		final byte b [] = new byte [data.length - len + chunk.length];

		System.arraycopy (data, 0, b, 0, pos - size);
		System.arraycopy (chunk, 0, b, pos - size, chunk.length);
		// Copies everything after the old chunk to the place just after the new one.
		System.arraycopy (data, pos - size + len, b, pos - size + chunk.length, data.length - (pos - size + len));

		return b;
	}

	/* === Game lifecycle ======================================================================= */

	public static void shutdown()
	{
		Renderer.dispose();
		// run sees the cleared flag at its next loop check and then destroys the MIDlet.
		running = false;
	}

	public static boolean shouldSkipStress()
	{
		return false;
	}

	// The one sound player has no channels to stop.
	public static void stopChannel (int channel)
	{
	}

	public static boolean isLoaded()
	{
		return instance.loaded;
	}
	
	public static void releaseKey (int k)
	{
		// Only the held bit is cleared; a pending press stays in keysPressed.
		keysHeld &= ~k;
	}

	// Run Java garbage collection.
	public static void collectGarbage()
	{
		System.gc();
	}

	// Is the given button combination valid?
	public static boolean checkCombo()
	{
		// Call once per tick before the presses are consumed: a press matching
		// COMBO_KEYS[comboIndex] advances, any other press restarts at 0 without being checked
		// against the first entry, and no press changes nothing. keysPressed is not cleared here,
		// so a press left unconsumed counts again on the next call. Example: presses 1 then 2
		// bring comboIndex to 2, and pressing 4 next resets it to 0.
		if ((keysPressed & COMBO_KEYS [comboIndex]) != 0)
		{
			// Pressed correct button.
			comboIndex++;
		}
		else if (keysPressed != 0)
		{
			// Pressed wrong button.
			comboIndex = 0;
		}

		// Combination finished?
		if (comboIndex >= COMBO_KEYS.length)
		{
			comboIndex = 0;
			return true;
		}
		
		return false;
	}
}
