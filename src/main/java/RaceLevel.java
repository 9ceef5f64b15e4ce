/*
 * Runs one race on a loaded track. loadLevel reads the track points and creates the cars,
 * resetRace puts them on the grid, update steps the simulation each frame, and draw paints the
 * road through the shared Renderer and then the HUD, start lights and minimap. update empties the
 * row buckets, lets the renderer and every actor act, ranks the cars, resolves collisions, moves
 * the actors, then advances the phase and the current mode's race rules. The constructor publishes
 * the object through static fields that racers and drawing code use, and builds integer sine and
 * angle tables with a small set of fixed-point helpers. loadLevel must run before update or draw,
 * because both read the player car, rows and sprites it creates.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class RaceLevel {
	public static boolean hintsEnabled = true;
	/**
	 * Fixed capacity of 200 that never grows. addActor writes at actorCount, so only the first
	 * actorCount entries are live, and releaseLevel nulls exactly those.
	 */
	public Racer[] actors = new Racer[200];
	public int actorCount;
	/**
	 * rowCounts[r] is the number of filled entries in rows[r]. update zeroes every count at the
	 * start of each frame, and addToRow inserts into rows[r], which loadLevel sizes at seven slots
	 * per row.
	 */
	public byte[] rowCounts;
	public Racer[][] rows;
	public Car playerCar;
	public boolean raceOver;
	/**
	 * Grows by one per addRacer call. loadLevel adds the player first, so cars[0] is the player
	 * and opponents sit at indexes 1 to 3; updateRace, resetRace and drawHud index that layout
	 * directly.
	 */
	public Car[] cars = new Car[0];
	/**
	 * Separation to the car one place ahead when findOvertakeDistance finds it close enough,
	 * otherwise -1. It is recomputed on every update.
	 */
	public int overtakeDistance;
	/**
	 * resetRace starts this at 67 and the start lights count it down past -60. endRace sets it to
	 * 45, and update leaves the race when it reaches 0.
	 */
	public int timer;
	public boolean startPhase;
	public boolean showLights;
	/**
	 * 1 is the start countdown and 0 is racing, the only phase in which updateRace acts. 2 waits
	 * for the player's first lap, 3 means finished, and 4 is a fade begun by startFade.
	 */
	public int phase;
	public int displaySpeed;
	public int segmentCount;
	/**
	 * Two points per segment, so segment s uses entries 2s and 2s+1. After loading, the arrays
	 * hold one extra segment copied from segment 0.
	 */
	public short[] trackX;
	public short[] trackElevation;
	public short[] trackY;
	public int[][] trackData;
	public short[] leftScenery;
	public short[] rightScenery;
	public Host activeEffect;
	public Host[] effects;
	public int effectCount;
	/**
	 * -1 here and in loadedMode means nothing is loaded, so the next loadLevel does a full load.
	 */
	public int loadedTrack = -1;
	public int loadedMode = -1;
	public static int gameType;
	public static int currentTrack = 0;
	public static int raceMode;
	public static int playerGridSlot = 0;
	public int laps = 0;
	/**
	 * Eight slot flags, cleared on each full load. pickFreeSlot reads them and leaves the marking
	 * to its caller.
	 */
	public boolean[] usedSlots;
	public static int selectedCar;
	public int loadedCar;
	public static byte[] replayCars;
	public DataOutputStream recordOut;
	public DataInputStream recordIn;
	public Car ghostCar;
	public int rpmLimit;
	public int rpm;
	public int auxCounter;
	public boolean launchRev;
	public int gear;
	public static int finishPosition;
	public static int finishTime;
	public static int bestLap;
	public static int topSpeedReached;
	public static int averageSpeed;
	public int speedSum;
	public int speedSamples;
	public static int maxPlayers = 7;
	private int pauseState;
	public static Renderer renderer;
	public static RaceLevel instance;
	// Read only by AiCar's fixed-point path, which no Car takes.
	public int[][] trackGrid;
	public int[] trackSpeeds;
	public short[] trackFlags;
	public Host overlay;
	private static Glyph speedSprite;
	private static Glyph thSprite;
	private static Glyph angleSprite;
	private static Glyph rpmSprite;
	private static int lightStyle = 0;
	/**
	 * [0] is the leader's time at the lower split (bar y 150) and [1] at the upper split (y 100).
	 * [2] is the player's time minus the leader's at the last split passed.
	 */
	private static int[] splitTimes = { 0, 0, 0 };
	private static int splitDisplayTimer;
	private static int splitStage;
	private int markerY;
	public static int badgeIndex;
	public static int lastBadgeIndex;
	public static int hintIndex;
	public static int hintTimer;
	private static Glyph[] badgeT;
	public int cameraX;
	public int cameraY;
	public int heading;
	public int cameraIndex;
	public Glyph skyImage;
	public Glyph skyOverlay;
	public static int backgroundIndex;
	public static final int[] lightOffsets;
	public static Glyph lightsSprite;
	public static final int[] lightFrameColors;
	public static final int[] lightOffColors;
	public static final int[] lightRedColors;
	public static final int[] lightGreenColors;
	private static short[] sineTable;
	private static byte[] angleTable;
	/**
	 * Fractional bit count for the fixed-point helpers. The static block sets 13, and every
	 * constructor leaves it at 10 through buildAngleTable.
	 */
	public static int fixedBits;
	private static int fracMask;
	private static int radToDeg;
	private static int decimalScale;
	public static int fixedOne;
	public static int fixedPi;
	private static int asinC3;
	private static int asinC2;
	private static int asinC1;
	private static int asinC0;
	private static final int[] seriesBase;
	private static int[] seriesScaled;
	private static final int[] logBase;
	private static int[] logScaled;
	/**
	 * Time limit for raceMode 0. It loses one unit every second tick, and each checkpoint reached
	 * adds more.
	 */
	private static int timeLeft;
	private static int nextCheckpoint;
	public static int stageNumber;
	public static boolean raceFailed;
	public static final int[] sunFlareOffsets;
	public static final int[] sunFlareScales;
	public static Glyph flareSprite;
	public static Glyph sunSprite;
	/**
	 * Number of snow particles drawn each frame, kept between 0 and 100 by drawWeather.
	 */
	private static int snowAmount;
	private static int snowDelta;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleDrift;
	private static byte[] particleStyle;
	private static boolean particlesReady;
	private int fadeTimer;
	private int fadeTarget;

	static {
		lightOffsets = new int[] { 9, 28, 47, 66 };
		lightFrameColors = new int[] { 0, 6446429, 7696496, 4012602 };
		lightOffColors = new int[] { 1775640, 3748916, 6446429 };
		lightRedColors = new int[] { 11469571, 12850196, 16724787 };
		lightGreenColors = new int[] { 3773192, 4434698, 7733033 };
		fixedBits = 0;
		fracMask = 0;
		// Coefficients stored with 16 fractional bits; setFixedBits shifts them down into
		// seriesScaled and logScaled.
		seriesBase = new int[] { 43690, 26214, 18724, 14563, 11916, 10036, 9698 };
		seriesScaled = new int[seriesBase.length];
		logBase = new int[] { 10922, -182, 4 };
		logScaled = new int[logBase.length];
		decimalScale = 1;
		// decimalScale ends as 10000.
		for(int i = 0; i < 4; i++) decimalScale *= 10;
		// Must come after seriesScaled and logScaled are allocated, because setFixedBits writes
		// into them.
		setFixedBits(13);
		// Each flare's position as a share of the sun's offset from screen centre. drawSun shifts
		// by 12, so 4096 means the full offset and negative values fall on the opposite side of
		// the centre.
		sunFlareOffsets = new int[] { 3768, 2867, 2048, 819, -819, -2457, -3276 };
		sunFlareScales = new int[] { 1024, 512, 2048, 512, 1024, 256, 512 };
		// Shared by drawSnow, which uses up to all 100 entries, and drawStars, which uses the
		// first 40.
		particleX = new int[100];
		particleY = new int[100];
		particleDrift = new int[100];
		particleStyle = new byte[100];
		particlesReady = false;
	}

	/**
	 * Builds the lookup tables and publishes this object through instance and Racer.world. The
	 * static drawing code and racers reach the level only through those fields, so a RaceLevel
	 * must be constructed before they run.
	 */
	public RaceLevel(Engine engine) {
		buildSineTable();
		buildAngleTable();
		instance = this;
		Racer.world = this;
	}
	/**
	 * Clips the renderer to the road band from y 30 to y 220, then draws the HUD. The fade overlay
	 * is drawn and stepped only here, so its timing follows frames drawn rather than update calls.
	 */
	public final void draw(Graphics gr) {
		Engine.fillBackground(gr, 0);
		gr.setClip(0, 30, 320, 190);
		renderer.draw(gr);
		drawHud(gr);
		if(phase == 4) drawFade(gr);
	}
	public final void drawHud(Graphics gr) {
		gr.setClip(0, 0, 320, 240);
		drawTopBar(gr);
		String gearText;
		// Forward motion shows gear + 1, so internal gear 0 reads as 1. Reversing shows R and
		// standing still shows 0.
		if(playerCar.speed > 0) gearText = "" + (gear >= 0 ? gear + 1 : 1);
		else if(playerCar.speed < 0) gearText = "R";
		else gearText = "0";
		rpmSprite.drawWithTransform(gr, 290, 194, 3);
		FontRenderer.drawString(3, gr, gearText, 308, 191, 24);
		// The needle angle grows linearly so that the car's top speed lands on 225 degrees. If
		// getMaxSpeedFixed is 40960, its display value is 200, and a displaySpeed of 100 gives 100
		// * 225 / 200 = 112 degrees.
		drawDirectionLine(gr, 290, 194, displaySpeed * 225 / (playerCar.getMaxSpeedFixed() * 200 / 40960));
		drawBottomBar(gr);
		if(raceMode == 0) {
			// checkpoint timer
			FontRenderer.drawString(4, gr, "" + timeLeft, 10, 30, 20);
		} else {
			// progress bar with sector ticks
			GameScreen.fillRect(gr, 9, 50, 5, 151, -2141234341);
			// The bar runs from y 50 at the goal to y 200 at the start. The stretch above the
			// marker takes one colour; the stretch below takes another once the player has a lap.
			// Each tick at y 50, 100, 150 and 200 changes colour when the marker is at or above
			// it.
			int currentPos = calcScreenY(playerCar);
			gr.setColor(0xC0C0C0);
			if(currentPos > 50) gr.drawLine(10, 50, 10, currentPos);
			gr.setColor(0xEF0000);
			if(currentPos <= 200 && playerCar.lap > 0) gr.drawLine(10, currentPos, 10, 200);
			for(int i = 0; i < 4; i++) {
				if(currentPos <= 50 + 50 * i && playerCar.lap > 0) gr.setColor(0xEF0000);
				else gr.setColor(0xC0C0C0);
				gr.drawLine(11, 50 + 50 * i, 13, 50 + 50 * i);
			}
			drawMarker(gr, currentPos, 0);
			// In raceMode 2, opponents that are no longer running are left out of the total shown
			// after the position.
			int totalCars = cars.length;
			if(raceMode == 1) {
				drawMarker(gr, calcScreenY(cars[1]), 1);
			} else if(raceMode == 2) {
				for(int i = 0; i < 3; i++)
					if(!cars[i + 1].running) totalCars--;
			}
			// Tracks with flag 0x10 are raced in laps and show the position at the bottom
			// throughout. Other tracks show it beside the bar only once the race is over.
			if((GameScreen.trackFlags[currentTrack] & 0x10) != 0)
				FontRenderer.drawString(3, gr, Engine.texts[87] + playerCar.position + "/" + totalCars, 40, 226, 17);
			else if(phase == 3)
				FontRenderer.drawString(3, gr, Engine.texts[87] + playerCar.position + "/" + totalCars, 22, 50, 36);
		}
		if(phase == 0) drawBadge(gr);
		if(showLights) drawStartLights(gr, lightStyle);
		// Result text appears only after the finish and while gameState is 100. gameType 3 picks
		// one of two texts by raceFailed; other types draw a header above a text chosen by
		// finishPosition.
		if(phase == 3 && Engine.gameState == 100) {
			if(gameType == 3) {
				if(raceFailed) {
					FontRenderer.drawById(4, gr, 73, GameScreen.screenCenterX, GameScreen.screenCenterY, 3);
					return;
				}
				FontRenderer.drawById(4, gr, 72, GameScreen.screenCenterX, GameScreen.screenCenterY, 3);
				return;
			}
			FontRenderer.drawById(4, gr, 92, GameScreen.screenCenterX, GameScreen.screenCenterY - FontRenderer.lineHeight[4], 3);
			FontRenderer.drawById(4, gr, 92 + finishPosition, GameScreen.screenCenterX, GameScreen.screenCenterY, 3);
		}
	}
	private void drawTopBar(Graphics gr) {
		gr.setColor(0xFFFFFF);
		gr.drawRect(1, 1, 317, 27);
		speedSprite.drawWithTransform(gr, 10, 15, 6);
		thSprite.drawWithTransform(gr, 310, 15, 10);
		// totalTime counts frames at 15 per second, so * 1000 / 15 gives milliseconds. For
		// example, 450 frames become 30000 ms and are shown as 0:30.00.
		FontRenderer.drawString(3, gr, "" + formatTime(playerCar.totalTime * 1000 / 15, true, false), 50, 15, 6);
		String lapText = "-/-";
		if((GameScreen.trackFlags[currentTrack] & 0x10) != 0) {
			// The lap shown is capped at laps, and 0 shows as a dash. After finishing a three-lap
			// race, lap 4 still reads 3/3.
			int done = Math.min(playerCar.lap, laps);
			lapText = (done == 0 ? "-" : String.valueOf(done)) + "/" + laps;
		}
		FontRenderer.drawString(3, gr, lapText, 270, 15, 6);
		angleSprite.drawWithTransform(gr, 160, 30, 3);
		drawMinimap(gr, 160, 30);
	}
	private void drawBottomBar(Graphics gr) {
		gr.setColor(0xFFFFFF);
		gr.drawLine(1, 221, 318, 221);
		gr.drawLine(1, 238, 318, 238);
		gr.drawLine(1, 221, 1, 238);
		gr.drawLine(318, 221, 318, 238);
		gr.setColor(0x342C24);
		gr.fillRect(3, 223, 63, 14);
		GameScreen.fillTriangle(gr, 66, 223, 66, 237, 80, 223);
		gr.drawLine(81, 223, 68, 236);
		gr.setColor(0x922F26);
		gr.fillRect(255, 223, 63, 14);
		GameScreen.fillTriangle(gr, 255, 223, 241, 237, 255, 237);
		gr.drawLine(253, 223, 240, 236);
		FontRenderer.drawString(3, gr, "" + displaySpeed + Engine.texts[117], 280, 226, 17);
		if(gameType == 3) FontRenderer.drawString(2, gr, Engine.texts[71] + (stageNumber + 1), GameScreen.screenCenterX, 226, 17);
		if(phase == 0) Engine.drawButtons(gr, 20);
	}
	/**
	 * Type 0 draws the player's arrow, tipped at x 16, plus the split against the leader while
	 * splitDisplayTimer is positive. Any other type draws the rival's smaller arrow at the bar's
	 * left edge.
	 */
	private void drawMarker(Graphics gr, int y, int type) {
		if(type == 0) {
			gr.setColor(0xEF0000);
			gr.drawLine(16, y, 20, y - 4);
			gr.drawLine(17, y, 20, y - 4 + 1);
			gr.drawLine(18, y, 20, y - 4 + 2);
			gr.drawLine(18, y, 20, y + 4 - 2);
			gr.drawLine(17, y, 20, y + 4 - 1);
			gr.drawLine(16, y, 20, y + 4);
			if(splitDisplayTimer > 0) { // split time against the leader
				if((GameScreen.trackFlags[currentTrack] & 0x10) == 0) {
					FontRenderer.drawString(3, gr, Engine.texts[87] + playerCar.position + "/" + cars.length, 22, y, 36);
					// A negative difference means the player was ahead and is shown without a
					// sign; a positive one gets a leading plus.
					if(splitTimes[2] < 0) FontRenderer.drawString(3, gr, formatTime(-splitTimes[2] * 1000 / 15, true, false), 22, y, 20);
					else FontRenderer.drawString(3, gr, "+" + formatTime(splitTimes[2] * 1000 / 15, true, false), 22, y, 20);
				} else if(splitTimes[2] < 0) {
					FontRenderer.drawString(3, gr, formatTime(-splitTimes[2] * 1000 / 15, true, false), 22, y, 6);
				} else {
					FontRenderer.drawString(3, gr, "+" + formatTime(splitTimes[2] * 1000 / 15, true, false), 22, y, 6);
				}
				// Decremented once per draw, so the split stays up for the 30 drawn frames that
				// updateRace sets.
				splitDisplayTimer--;
			}
		} else {
			gr.setColor(0x00F7B1);
			gr.drawLine(6, y, 3, y - 3);
			gr.drawLine(5, y, 3, y - 3 + 1);
			gr.drawLine(5, y, 3, y + 3 - 1);
			gr.drawLine(6, y, 3, y + 3);
		}
	}
	/**
	 * Maps a car's progress to a bar y between 50 (goal) and 200 (start). On a point-to-point
	 * track with startSegment 0 and endSegment 100, segment 50 gives 50 + 150 * 505 / 1000 = 125.
	 * On a lapped track each lap takes 150 / laps pixels: lap 1 of 3 at segment 0 of 100 gives 50
	 * + 100 + 50 * 1005 / 1000 = 200. A car still on lap 0 sits at 200.
	 */
	private int calcScreenY(Car car) {
		int y;
		if((GameScreen.trackFlags[currentTrack] & 0x10) == 0)
			y = 50 + 150 * ((renderer.endSegment - car.trackIndex) * 10 + 5) / ((renderer.endSegment - renderer.startSegment) * 10);
		else if(car.lap > 0)
			y = 50 + (laps - car.lap) * 150 / laps + 150 / laps * ((segmentCount - car.trackIndex) * 10 + 5) / (segmentCount * 10);
		else y = 200;
		int max = Math.max(y, 50);
		// Only the player's marker keeps state. A jump of more than 4 pixels is ignored and the
		// stored value is returned, which is why resetRace puts markerY back to 200 before each
		// race.
		if(car == playerCar) {
			// the player's marker only moves up, in small steps
			if(max > markerY || markerY - max > 4) return markerY;
			markerY = max;
		}
		return max;
	}
	/**
	 * The badge is centred horizontally at y 80. On the first frame a new index from 0 to 3 shows,
	 * command 12 or 13 runs, chosen by the index's parity. lastBadgeIndex is updated even with
	 * hints off.
	 */
	private static void drawBadge(Graphics gr) {
		if(hintsEnabled && badgeIndex != -1) {
			badgeT[badgeIndex].drawWithTransform(gr, 320 - badgeT[badgeIndex].width >> 1, 80, 20);
			if(lastBadgeIndex != badgeIndex && badgeIndex <= 3) GameScreen.runCommand(3, 12 + badgeIndex % 2);
		}
		lastBadgeIndex = badgeIndex;
	}
	/**
	 * Draws a 15-pixel needle. The tables are scaled by 1024, so >> 10 leaves pixels. Angle 0
	 * points down, 90 left and 180 up.
	 */
	private static void drawDirectionLine(Graphics gr, int x, int y, int angle) {
		int endX = x - (sin(angle) * 15 >> 10);
		int endY = y + (cos(angle) * 15 >> 10);
		gr.setColor(0xFF0000);
		gr.drawLine(x, y, endX, endY);
	}
	/**
	 * One simulation frame, in a fixed order. Row buckets are cleared before the road and actors
	 * update, ranking comes before the overtake check that reads positions, and collisions are
	 * resolved before anything moves. Each pair of active, ready cars is tested once (j starts at
	 * i + 1), and each active non-car actor is tested against every such car.
	 */
	public final void update() {
		// Any nonzero pauseState freezes the frame. A key press resumes play when the state is -1
		// and otherwise sets gameState 40.
		if(pauseState != 0) {
			if(Engine.consumeAnyKey()) {
				if(pauseState == -1) {
					pauseState = 0;
					return;
				}
				Engine.gameState = 40;
			}
			return;
		}
		for(int i = 0; i < rowCounts.length; i++) rowCounts[i] = 0;
		renderer.updateRoad();
		for(int i = 0; i < actorCount; i++) actors[i].onUpdate();
		Renderer.flush();
		rankRacers();
		overtakeDistance = findOvertakeDistance();
		if(overtakeDistance != -1) playerCar.contactFlags |= 0x200;
		for(int i = 0; i < cars.length; i++) {
			Car car = cars[i];
			if(car.active && car.ready) {
				for(int j = i + 1; j < cars.length; j++) {
					Car other = cars[j];
					if(other.active && other.ready) car.resolveCollision(other);
				}
				for(int j = 0; j < actorCount; j++) {
					Racer actor = actors[j];
					if(!(actor instanceof Car) && actor.active) actor.resolveCollision(car);
				}
			}
		}
		renderer.updateCars();
		for(int i = 0; i < actorCount; i++) actors[i].move();
		if(showLights) {
			// True only when timer is exactly -45, so the command runs on one frame of the light
			// sequence.
			if(timer % 15 == 0 && timer == -45) GameScreen.runCommand(3, 3);
			if(--timer <= -60) showLights = false;
		}
		if(phase == 1) {
			// Key 16 skips the intro by jumping the timer to 13 while it is still above 13. At
			// exactly 14 the jump changes nothing.
			if((timer == 14 || Engine.consumeKeyPressed(16)) && timer > 13) timer = 13;
			// The light block above has already decremented the timer, so the start phase ends on
			// the same frame the lights vanish.
			if(timer == -60) {
				startPhase = false;
				phase = 0;
			}
		} else if(phase == 2) {
			if(playerCar.lap > 0) {
				raceOver = false;
				phase = 0;
			}
		} else if(phase == 3 && --timer == 0) {
			if(gameType == 0) {
				if(currentTrack == GameScreen.stageTracks[GameScreen.stageTracks.length - 1][0] && !raceFailed) {
					instance.releaseLevel();
					SceneManager.reset();
					SceneManager.setupScene(0, 1, 1, 6);
					SceneManager.setState(400);
					return;
				}
				SceneManager.stop();
				SceneManager.setState(300);
				return;
			}
			SceneManager.stop();
			SceneManager.setState(300);
			return;
		}
		// speed is scaled so that 40960 maps to 200 on the display.
		displaySpeed = Math.abs(playerCar.speed * 200 / 40960);
		// updateRace runs after the step, so it sees this frame's positions, laps and
		// displaySpeed; a speed of 20480 shows as 100.
		updateRace();
		renderer.updatePhase(phase);
	}
	/**
	 * The sky tiles scroll with heading, and the ground colour fills from below the sky to y 220.
	 * The optional overlay crosses the screen while heading runs from 0 to 180.
	 */
	public final void drawSky(Graphics gr) {
		drawTiledRow(gr, skyImage, 30, 320);
		gr.setColor(GameScreen.groundColors[backgroundIndex]);
		int top = 30 + skyImage.height;
		gr.fillRect(0, top, 320, 220 - top);
		if(skyOverlay != null) {
			drawRotatingSprite(gr, skyOverlay, 0, 180, top - 15);
		}
	}
	private void drawStartLights(Graphics gr, int style) {
		if(lightsSprite != null && timer < 15) {
			// the light bar slides down from the top
			int bottom = 60 + lightsSprite.height;
			// With a 20-pixel sprite, bottom is 80. Timer 14 gives y -10, timer 9 gives y 40, and
			// from timer 7 on the bar rests at y 60.
			int y = 60 - (bottom - (15 - timer) * 10 > 0 ? bottom - (15 - timer) * 10 : 0);
			lightsSprite.draw(gr, 123 - lightsSprite.width, y);
			lightsSprite.drawRegion(gr, 197, y, 2, 20);
			for(int i = 0; i < 3; i++) {
				gr.setColor(lightFrameColors[i]);
				gr.drawLine(123, y + i, 197, y + i);
				gr.drawLine(123, y + 21 - i - 1, 197, y + 21 - i - 1);
			}
			gr.setColor(lightFrameColors[3]);
			gr.fillRect(123, y + 3, 74, 15);
			for(int i = 0; i < lightOffsets.length; i++)
				drawLightRing(gr, 123 + lightOffsets[i] - lightsSprite.width, y + 3, 7, lightOffColors);
			// step is timer / 15 truncated toward zero: 0 for timer 0 to 14 and 0 to -14, -1 for
			// -15 to -29, and so on.
			int step = timer / 15;
			switch(style) {
				case 0:
					// Style 0 lights one more red ring every 15 frames from timer 0: one ring down
					// to -14, two to -29, three to -44, then all four.
					if(timer <= 0) {
						for(int i = 0; i < 1 - step; i++)
							drawLightRing(gr, 123 + lightOffsets[i] - lightsSprite.width, y + 3, 7, lightRedColors);
					}
					break;
				case 1:
					// Style 1 flashes all four red whenever timer % 15 is within 2 of zero, from
					// timer 14 down to -59.
					if(step <= 0 && step > -4 && Math.abs(timer % 15) < 3) {
						for(int i = 0; i < lightOffsets.length; i++)
							drawLightRing(gr, 123 + lightOffsets[i] - lightsSprite.width, y + 3, 7, lightRedColors);
					}
					break;
				default:
					break;
			}
			// Green shows from timer -44 and is painted over whatever red is lit.
			if(timer <= -44) {
				for(int i = 0; i < lightOffsets.length; i++)
					drawLightRing(gr, 123 + lightOffsets[i] - lightsSprite.width, y + 3, 7, lightGreenColors);
			}
			if(gameType == 3) {
				// stage title slides in from the right and out to the left
				int x = GameScreen.screenCenterX;
				// As timer falls from 14 to -14, x climbs from -140 to 140. It holds at
				// screenCenterX from -15 to -30, then continues at 160, 170 and upward.
				if(timer > -15) x = -timer * 10;
				else if(timer < -30) x = -(timer + 15) * 10;
				FontRenderer.drawString(4, gr, Engine.texts[71] + (stageNumber + 1), x, GameScreen.screenCenterY, 17);
			}
		}
	}
	/**
	 * Draws concentric filled circles, each later colour inset by one pixel and drawn on top. With
	 * r 7 and three colours the diameters are 14, 12 and 10.
	 */
	private static void drawLightRing(Graphics gr, int x, int y, int r, int[] colors) {
		for(int i = 0; i < colors.length; i++) {
			gr.setColor(colors[i]);
			gr.fillArc(x + i, y + i, r - i << 1, r - i << 1, 0, 360);
		}
	}
	/**
	 * Tiles enough copies to cover width and scrolls them by heading, so one full turn shifts the
	 * row by the covered width. With 64-pixel tiles over 320, perDegree is 327680 / 360 = 910;
	 * heading 90 then shifts by 79, and drawing starts at -79 % 64 = -15.
	 */
	private void drawTiledRow(Graphics gr, Glyph t, int y, int width) {
		int tiles = width / t.width;
		if(width % t.width != 0) tiles++;
		int totalWidth = tiles * t.width;
		int perDegree = (totalWidth << 10) / 360;
		for(int x = -(perDegree * heading >> 10) % t.width; x < 320; x += t.width)
			t.draw(gr, x, y);
	}
	/**
	 * Draws t only while heading lies in [from, to), wrapping past 360 when to < from. The sprite
	 * moves linearly from x 320 at from to x -t.width at to, entering at the right edge and
	 * leaving at the left.
	 */
	private void drawRotatingSprite(Graphics gr, Glyph t, int from, int to, int y) {
		if(t == null) return;
		int angle = heading;
		if(to < from) {
			if(angle < to) angle += 360;
			to += 360;
		}
		if(angle >= from && angle < to) {
			int span = 320 + t.width;
			int offset = (angle - from) * ((span << 10) / (to - from)) >> 10;
			t.draw(gr, span - offset - t.width, y - t.height);
		}
	}
	public final void reload() throws Exception {
		loadLevel(currentTrack, raceMode);
	}
	/**
	 * When the same track, mode and car are already loaded, only resetRace runs; otherwise the
	 * previous level is released first. throttleFrame calls are spread between the load steps.
	 */
	private void loadLevel(int trackId, int mode) throws Exception {
		if(loadedTrack == trackId && loadedMode == mode && loadedCar == selectedCar) {
			resetRace();
			return;
		}
		if(loadedTrack != -1 || loadedMode != -1) releaseLevel();
		Engine.throttleFrame();
		renderer = new Renderer();
		Engine.throttleFrame();
		speedSprite = new Glyph(Engine.isFrench ? 65572 : 65571);
		thSprite = new Glyph(Engine.isFrench ? 65570 : 65569);
		angleSprite = new Glyph(65573);
		Engine.throttleFrame();
		rpmSprite = new Glyph(65568);
		badgeT = new Glyph(65603).split(2);
		lightsSprite = new Glyph(65584);
		Engine.throttleFrame();
		// The stream begins with the segment count as a short, followed by x, elevation and y
		// shorts for each of the two points per segment.
		DataInputStream ins = new DataInputStream(ResourceLoader.openStream("L" + trackId));
		// read the track points, two per segment
		segmentCount = ins.readShort();
		// Sizes the arrays for one segment more than the file holds. For example, 100 segments
		// give 202 entries, 200 of which are read, and segmentCount becomes 101 below.
		int numPoints = segmentCount + 1 << 1;
		int idx = 0;
		trackX = new short[numPoints];
		trackElevation = new short[numPoints];
		trackY = new short[numPoints];
		numPoints -= 2;
		for(; idx < numPoints; idx++) {
			trackX[idx] = ins.readShort();
			trackElevation[idx] = ins.readShort();
			trackY[idx] = ins.readShort();
		}
		// the extra segment repeats the first one so the track closes
		trackX[segmentCount * 2] = trackX[0];
		trackElevation[segmentCount * 2] = trackElevation[0];
		trackY[segmentCount * 2] = trackY[0];
		trackX[segmentCount * 2 + 1] = trackX[1];
		trackElevation[segmentCount * 2 + 1] = trackElevation[1];
		trackY[segmentCount * 2 + 1] = trackY[1];
		segmentCount++;
		ins.close();
		Engine.throttleFrame();
		renderer.loadTrack(currentTrack);
		Engine.throttleFrame();
		// Mode 0 and point-to-point tracks run one lap; lapped tracks in other modes run three.
		if(mode == 0 || (GameScreen.trackFlags[currentTrack] & 0x10) == 0) laps = 1;
		else laps = 3;
		usedSlots = new boolean[8];
		for(int i = 0; i < usedSlots.length; i++) usedSlots[i] = false;
		loadedCar = selectedCar;
		// The player is created and added before any opponent, which fixes it at cars[0].
		playerCar = renderer.createCar(selectedCar, true);
		addRacer(playerCar);
		Engine.throttleFrame();
		// Modes 2, 3 and 5 add three opponents and mode 1 adds one rival. Mode 0 adds no opponent
		// cars and only registers racer slots with the renderer, the replay car first when
		// replayCars is set.
		if(mode == 2) {
			for(int i = 0; i < 3; i++) {
				int opponent = pickOpponentSlot(trackId);
				addRacer(renderer.createCar(opponent, false));
			}
		} else if(mode == 1) {
			int opponent = pickOpponentSlot(trackId);
			addRacer(renderer.createCar(opponent, false));
		} else if(mode == 0) {
			if(replayCars != null) renderer.addRacerSlot(replayCars[0]);
			renderer.addRacerSlot(selectedCar);
		} else if(mode == 3 || mode == 5) {
			for(int i = 0; i < 3; i++) {
				int opponent = pickOpponentSlot(trackId);
				addRacer(renderer.createCar(opponent, false));
			}
		}
		Engine.throttleFrame();
		// Each opponent applies its difficulty settings and copies the player's halfWidth.
		for(int i = 0; i < cars.length; i++) {
			Car car = cars[i];
			if(car != playerCar) {
				car.applyDifficulty();
				car.halfWidth = playerCar.halfWidth;
			}
		}
		Engine.collectGarbage();
		Engine.throttleFrame();
		Engine.collectGarbage();
		Engine.throttleFrame();
		skyImage = new Glyph("bg" + backgroundIndex + "_0.png");
		// The overlay is optional. If loading it fails, skyOverlay stays null and drawSky skips
		// it.
		try {
			skyOverlay = new Glyph("bg" + backgroundIndex + "_1.png");
		} catch(Exception e) {}
		Engine.throttleFrame();
		// Ten rows of up to seven racers each, filled by addToRow.
		rowCounts = new byte[20];
		rows = new Racer[10][7];
		if((GameScreen.trackFlags[currentTrack] & 1) != 0) loadExtraSprites();
		// The engine value at top speed in the highest gear, which updateThrottle compares against
		// when shifting.
		rpmLimit = playerCar.getMaxSpeedFixed() * playerCar.gearRatios[playerCar.gearRatios.length - 1];
		loadedTrack = trackId;
		loadedMode = mode;
		Engine.throttleFrame();
		renderer.finishLoad();
		// Sixty effect slots, the cap that addEffect enforces.
		effects = new Host[60];
		resetRace();
	}
	/**
	 * Builds a quarter wave with an integer recurrence, giving values near 1024 times the sine of
	 * the index in degrees; callers shift right by 10. It then mirrors: entries 91 to 180 reflect
	 * 89 down to 0, and 181 to 359 are the negatives of 1 to 179.
	 */
	private static void buildSineTable() {
		sineTable = new short[360];
		int remaining = 1024 * 57;
		int accum = 0;
		for(int deg = 0; deg <= 90; deg++) {
			int value = accum / 57;
			sineTable[deg] = (short) value;
			remaining -= value;
			accum += remaining / 57;
		}
		for(int i = 1; i <= 90; i++) sineTable[i + 90] = sineTable[90 - i];
		for(int i = 1; i < 180; i++) sineTable[i + 180] = (short) -sineTable[i];
	}
	/**
	 * Angles of 360 or more are folded by remainder. A negative angle takes a remainder only below
	 * -360 and is then raised by 360, so -90 reads entry 270.
	 */
	public static int sin(int angle) {
		if(angle >= 360) angle %= 360;
		else if(angle < 0) {
			if(angle < -360) angle %= 360;
			angle += 360;
		}
		return sineTable[angle];
	}
	public static int cos(int angle) {
		angle += 90;
		if(angle >= 360) angle %= 360;
		else if(angle < 0) {
			if(angle < -360) angle %= 360;
			angle += 360;
		}
		return sineTable[angle];
	}
	/**
	 * Switches the helpers to 10 fractional bits and fills a 20 by 20 table. Entry row * 20 + col
	 * is atan((row + 1) / (col + 1)) in whole degrees, so row 0, col 0 gives 45. The setting stays
	 * at 10 afterwards, matching the >> 10 scaling in separationOf.
	 */
	private static void buildAngleTable() {
		setFixedBits(10);
		angleTable = new byte[400];
		int idx = 0;
		for(int row = 0; row < 20; row++) {
			for(int col = 0; col < 20; col++) {
				int atan = fixedAtan((row + 1 << 10) / (col + 1));
				angleTable[idx] = (byte) (toDegrees(atan) + 5 >> 10);
				idx++;
			}
		}
	}
	/**
	 * Ignored outside 0 to 13. Constants kept at 16 fractional bits are shifted down to the chosen
	 * precision; at 10 bits, fixedOne is 1024 and fixedPi is 205887 >> 6 = 3216. radToDeg comes
	 * last because fixedDivide reads the new fixedBits.
	 */
	private static void setFixedBits(int bits) {
		if(bits <= 13 && bits >= 0) {
			fixedBits = bits;
			fixedPi = 205887 >> 16 - bits;
			fixedOne = 1 << bits;
			asinC3 = -1228 >> 16 - bits;
			asinC2 = 4866 >> 16 - bits;
			asinC1 = 13901 >> 16 - bits;
			asinC0 = 102939 >> 16 - bits;
			for(int i = 0; i < seriesBase.length; i++) seriesScaled[i] = seriesBase[i] >> 16 - bits;
			for(int i = 0; i < logBase.length; i++) logScaled[i] = logBase[i] >> 16 - bits;
			fracMask = fixedOne - 1;
			radToDeg = fixedDivide(toFixed(180), fixedPi);
		}
	}
	private static int toFixed(int value) {
		if(value < 0) return -(-value << fixedBits);
		return value << fixedBits;
	}
	/**
	 * Divides without a wider intermediate. a is shifted left until bit 30 is set, b is shifted
	 * right past its trailing zeros, and the quotient is shifted by fixedBits - shiftA - shiftB.
	 * At 10 bits, 1.0 / 2.0 gives shiftA 20 and shiftB 11, and 2^30 / 1 shifted right by 21 is
	 * 512, or 0.5. A zero divisor saturates to plus or minus 2147483647.
	 */
	private static int fixedDivide(int a, int b) {
		if(a == 0) return 0;
		if(b == 0) {
			if(a < 0) return -2147483647;
			return Integer.MAX_VALUE;
		}
		int negA = 0;
		int negB = 0;
		if(a < 0) {
			negA = 1;
			a = -a;
		}
		if(b < 0) {
			negB = 1;
			b = -b;
		}
		int shiftA = 0;
		int shiftB = 0;
		for(; (a & 1 << 30 - shiftA) == 0; shiftA++) {}
		for(; (b & 1 << shiftB) == 0; shiftB++) {}
		int shift = fixedBits - (shiftA + shiftB);
		int quotient = (a << shiftA) / (b >> shiftB);
		int result;
		if(shift > 0) result = quotient << shift;
		else result = quotient >> -shift;
		if((negA ^ negB) == 1) result = -result;
		return result;
	}
	private static int fixedAtan(int a) {
		// atan(a) = asin(a / sqrt(1 + a * a))
		return fixedAsin(fixedDivide(a, fixedSqrt(fixedOne + fixedMultiply(a, a))));
	}
	/**
	 * Splits each operand into integer and fraction parts so no partial product needs the doubled
	 * width. At 10 bits, 1.5 * 2.0 is 2048 + 512 * 2 = 3072, or 3.0. Signs are applied after
	 * working on magnitudes.
	 */
	private static int fixedMultiply(int a, int b) {
		if(a != 0 && b != 0) {
			int negA = 0;
			int negB = 0;
			if(a < 0) {
				negA = 1;
				a = -a;
			}
			if(b < 0) {
				negB = 1;
				b = -b;
			}
			int result = ((a >> fixedBits) * (b >> fixedBits) << fixedBits) + (a & fracMask) * (b >> fixedBits) + (a >> fixedBits) * (b & fracMask) + ((a & fracMask) * (b & fracMask) >> fixedBits);
			if((negA ^ negB) == 1) result = -result;
			return result;
		}
		return 0;
	}
	/**
	 * Runs Newton's iteration for eight rounds, starting from (a + 1.0) / 2. At 10 bits, 4.0 goes
	 * 2560, 2099, 2048, which is 2.0.
	 */
	public static int fixedSqrt(int a) {
		int guess = a + fixedOne >> 1;
		for(int i = 0; i < 8; i++) guess = guess + fixedDivide(a, guess) >> 1;
		return guess;
	}
	/**
	 * Negative inputs are handled by symmetry. The input must lie between -1.0 and 1.0 so that 1 -
	 * x has a root. The result is in fixed-point radians.
	 */
	private static int fixedAsin(int x) {
		int negative = 0;
		if(x < 0) {
			negative = 1;
			x = -x;
		}
		int root = fixedSqrt(fixedOne - x);
		// polynomial approximation: pi/2 - sqrt(1 - x) * poly(x)
		int poly = fixedMultiply(fixedMultiply(fixedMultiply(asinC3, x) + asinC2, x) - asinC1, x) + asinC0;
		int result = fixedPi / 2 - fixedMultiply(root, poly);
		if(negative != 0) result = -result;
		return result;
	}
	private static int toDegrees(int radians) {
		return fixedMultiply(radians, radToDeg);
	}
	/**
	 * Angle in degrees of the direction from segment b's midpoint to segment a's; each midpoint
	 * averages the segment's two points.
	 */
	public final int segmentAngle(int a, int b) {
		return angleOfVector(trackX[a * 2] + trackX[a * 2 + 1] >> 1, trackY[a * 2] + trackY[a * 2 + 1] >> 1, trackX[b * 2] + trackX[b * 2 + 1] >> 1,
		    trackY[b * 2] + trackY[b * 2 + 1] >> 1);
	}
	/**
	 * Returns degrees from 0 to 359 for the vector (x1 - x2, y1 - y2). Axis-aligned cases return
	 * directly: dx 0 gives 0 for dy of zero or more and 180 for negative dy; dy 0 gives 270 for
	 * positive dx and 90 for negative dx. Otherwise each axis's share of |dx| + |dy| becomes a
	 * step from 0 to 19 that indexes angleTable, and the quadrant adds 0, 90, 180 or 270. For dx
	 * -10 and dy 10, both shares are 10, giving 45.
	 */
	public static int angleOfVector(int x1, int y1, int x2, int y2) {
		int xPositive = 1;
		int yPositive = 1;
		int dx = x1 - x2;
		int dy = y1 - y2;
		if(dx == 0) {
			if(dy >= 0) return 0;
			return 180;
		}
		if(dy == 0) {
			if(dx >= 0) return 270;
			return 90;
		}
		if(dy < 0) yPositive = 0;
		if(dx < 0) xPositive = 0;
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		int sum = absX + absY;
		// the table is indexed by the share of each axis in 20 steps
		int ratioX = absX * 20 / sum;
		int ratioY = absY * 20 / sum;
		if(xPositive == 0 && yPositive != 0) return angleTable[ratioX * 20 + ratioY];
		if(xPositive == 0) return 90 + angleTable[ratioY * 20 + ratioX];
		if(yPositive == 0) return 180 + angleTable[ratioX * 20 + ratioY];
		return 270 + angleTable[ratioY * 20 + ratioX];
	}
	/**
	 * Skipped after the finish so final positions freeze. A car's position is 1 plus the number of
	 * cars ahead of it: those on a later lap, on the same lap and a later segment, or on the same
	 * segment with a smaller gapDistance. Cars level on all three share a position.
	 */
	private void rankRacers() {
		if(phase == 3) return;
		for(int i = 0; i < cars.length; i++) {
			Car car = cars[i];
			car.position = 1;
			for(int j = 0; j < cars.length; j++) {
				if(i == j) continue;
				Car other = cars[j];
				if(other.lap > car.lap || other.lap == car.lap
				    && (other.trackIndex > car.trackIndex || other.trackIndex == car.trackIndex && other.gapDistance < car.gapDistance))
					car.position++;
			}
		}
	}
	/**
	 * Looks for the car exactly one place ahead of the player, on the same or next segment, within
	 * halfWidth sideways and at most 49152 away. Returns that separation, or -1 if there is none.
	 */
	private int findOvertakeDistance() {
		for(int i = 0; i < cars.length; i++) {
			Car car = cars[i];
			int distance;
			if(car != playerCar && car.position == playerCar.position - 1
			    && (car.trackIndex == playerCar.trackIndex || car.trackIndex == Racer.nextIndex(playerCar.trackIndex))
			    && Math.abs(car.targetRatio - playerCar.targetRatio) <= playerCar.halfWidth && (distance = separationOf(playerCar, car)) <= 49152)
				return distance;
		}
		return -1;
	}
	/**
	 * frames count at 15 per second; a count of zero or less shows a blank time.
	 */
	public static String formatLapTime(int frames, boolean showMinutes) {
		if(frames <= 0) return "-:--.--";
		return formatTime(frames * 1000 / 15, showMinutes, false);
	}
	private void updateRace() {
		if(phase != 0) return;
		// In a duel, progress is lap * segmentCount + trackIndex. The player wins by passing the
		// lap limit while ahead; if the rival passes it while the player is not ahead, the race
		// fails.
		if(raceMode == 1) {
			Car rival = cars[1];
			if(playerCar.lap * segmentCount + playerCar.trackIndex > rival.lap * segmentCount + rival.trackIndex) {
				if(playerCar.lap > laps) endRace(false);
			} else if(rival.lap > laps) {
				endRace(true);
			}
		} else if(raceMode == 2) {
			// elimination: the last car is dropped when it falls a lap behind
			if(playerCar.lap > 0 && playerCar.lap <= laps) {
				// last is the worst-placed car among the player and the running opponents.
				// secondLast is the worst-placed of the remaining cars, starting from cars[0].
				Car last = cars[0];
				AiCar secondLast = cars[0];
				int remaining = cars.length;
				for(int i = 0; i < 3; i++) {
					Car car = cars[i + 1];
					if(!car.running) remaining--;
					else if(car.position > last.position) last = car;
				}
				for(int i = 0; i < 3; i++) {
					AiCar car = cars[i + 1];
					if(car.running && car != last) {
						if(last == secondLast) secondLast = car;
						if(car.position > secondLast.position) secondLast = car;
					}
				}
				// A car a lap behind the next one is dropped. Otherwise, with four cars, one is
				// dropped once remaining + last.lap exceeds 5: with four running, the last goes on
				// reaching lap 2; with three running, on reaching lap 3. If the player is the one
				// dropped, the race fails.
				if(secondLast.lap > last.lap) {
					if(last == playerCar) endRace(true);
					else {
						last.running = false;
						last.active = false;
					}
				} else if(secondLast.lap == last.lap && remaining + last.lap > cars.length + 1) {
					if(last == playerCar) endRace(true);
					else {
						last.running = false;
						last.active = false;
					}
				}
			} else if(playerCar.lap == 0) {
				boolean finish = true;
				for(int i = 0; i < 3; i++) {
					if(cars[i + 1].lap < 2) {
						finish = false;
						break;
					}
				}
				if(finish) endRace(true);
			}
		} else if(raceMode == 0) {
			// Time drops only on even ticks. Checkpoint k (0 to 3) adds checkpointTimes entry k +
			// 1, because entry 0 is the starting time that resetRace sets.
			if(timeLeft > 0 && (Engine.tickCount & 1) == 0) timeLeft--;
			if(timeLeft <= 0) {
				endRace(true);
			} else if(nextCheckpoint < 4 && playerCar.trackIndex == GameScreen.checkpoints[stageNumber][nextCheckpoint]) {
				nextCheckpoint++;
				timeLeft += GameScreen.checkpointTimes[stageNumber][nextCheckpoint];
				GameScreen.runCommand(3, 5);
			}
		} else if(splitDisplayTimer <= 0) {
			// record the leader's time at the split points
			for(int i = 0; i < 4; i++) {
				// Takes the first car in position 1 among cars[0] to cars[3] and stores its time
				// when its bar y is exactly 150 or 100.
				Car car = cars[i];
				if(car.position != 1) continue;
				int y = calcScreenY(car);
				if(y == 100) splitTimes[1] = car.totalTime;
				else if(y == 150) splitTimes[0] = car.totalTime;
				break;
			}
			int y = calcScreenY(playerCar);
			// splitStage steps from 0 to 1 at y 150 and from 1 to 2 at y 100, so each split shows
			// once per race. The difference is the player's time minus the leader's, positive when
			// the player is behind.
			if(splitStage == 1 && y == 100) {
				splitTimes[2] = playerCar.totalTime - splitTimes[1];
				splitDisplayTimer = 30;
				splitStage = 2;
			} else if(splitStage == 0 && y == 150) {
				splitTimes[2] = playerCar.totalTime - splitTimes[0];
				splitDisplayTimer = 30;
				splitStage = 1;
			}
			if(splitTimes[2] == 0) {
				splitTimes[2] = -playerCar.totalTime;
			}
		}
		// Collects stats for endRace: top speed, plus a running sum and count for the average.
		if(displaySpeed > topSpeedReached) topSpeedReached = displaySpeed;
		speedSum += displaySpeed;
		speedSamples++;
		if(laps > 0 && raceMode != 1) {
			// Point-to-point tracks end at endSegment, and a player behind startSegment triggers a
			// fade back to it. Lapped tracks end on reaching lap laps + 1. Duels are settled above
			// instead.
			if((GameScreen.trackFlags[currentTrack] & 0x10) == 0) {
				if(playerCar.trackIndex >= renderer.endSegment) {
					onRaceEnd();
					return;
				}
				if(playerCar.trackIndex < renderer.startSegment) {
					startFade(renderer.startSegment);
					return;
				}
			} else if(playerCar.lap >= laps + 1) onRaceEnd();
		}
	}
	/**
	 * In gameType 0, only first place succeeds. If such a win's next unlock is still locked
	 * outside demo mode, it unlocks that stage, slot and race and advances stageIndex, or moves to
	 * the next stageGroup, capped at the last. raceMode 5 fails unless first; every other case
	 * succeeds.
	 */
	private void onRaceEnd() {
		if(gameType == 0) {
			if(playerCar.position == 1) {
				endRace(false);
				int unlock = GameScreen.nextUnlock[currentTrack];
				if(SceneManager.isLocked(unlock) && !DemoMenu.isDemoMode()) {
					SceneManager.setStage(unlock, false);
					SceneManager.setSlot(GameScreen.unlockSlots[unlock], false);
					SceneManager.pending = true;
					SceneManager.setRace(unlock, false);
					if(SceneManager.stageIndex + 1 < GameScreen.stageTracks[SceneManager.stageGroup].length) {
						SceneManager.stageIndex++;
						return;
					}
					SceneManager.stageIndex = 0;
					SceneManager.stageGroup = ++SceneManager.stageGroup < GameScreen.stageTracks.length - 1 ? SceneManager.stageGroup : GameScreen.stageTracks.length - 1;
				}
				return;
			}
			endRace(true);
			return;
		}
		if(raceMode == 5) {
			endRace(playerCar.position > 1);
			return;
		}
		endRace(false);
	}
	/**
	 * Phase 3 stops ranking and the race rules, and timer 45 is the wait update observes before
	 * leaving. The best lap starts from lapTimes[0] and takes any later positive time that is
	 * lower. In gameType 0, the track's best time is replaced when unset (negative) or beaten, and
	 * the best speed when exceeded.
	 */
	private void endRace(boolean failed) {
		phase = 3;
		raceOver = true;
		raceFailed = failed;
		timer = 45;
		finishPosition = playerCar.position;
		averageSpeed = speedSum / speedSamples;
		bestLap = playerCar.lapTimes[0];
		for(int i = 1; i < playerCar.lapTimes.length; i++)
			if(bestLap > playerCar.lapTimes[i] && playerCar.lapTimes[i] > 0) bestLap = playerCar.lapTimes[i];
		finishTime = playerCar.totalTime;
		// Runs command 7 on failure and 6 on success.
		if(failed) GameScreen.runCommand(3, 7);
		else GameScreen.runCommand(3, 6);
		if(gameType == 0) {
			if(GameScreen.bestTimes[currentTrack] < 0 || GameScreen.bestTimes[currentTrack] > finishTime) GameScreen.bestTimes[currentTrack] = finishTime;
			if(GameScreen.bestSpeeds[currentTrack] < averageSpeed) GameScreen.bestSpeeds[currentTrack] = averageSpeed;
		}
	}
	/**
	 * Puts the loaded level back on the start line without reloading. It clears HUD, gear and stat
	 * state, resets every actor, and sets phase 1 with timer 67 and the lights on.
	 */
	public final void resetRace() {
		launchRev = true;
		rpm = 0;
		gear = 0;
		ghostCar = null;
		badgeIndex = -1;
		lastBadgeIndex = -1;
		hintIndex = 0;
		hintTimer = 0;
		markerY = 200;
		effectCount = 0;
		playerCar.reset();
		for(int i = 0; i < actorCount; i++) actors[i].reset();
		timer = 67;
		startPhase = true;
		showLights = true;
		raceOver = false;
		phase = 1;
		topSpeedReached = 0;
		speedSum = 0;
		speedSamples = 0;
		displaySpeed = 0;
		auxCounter = 0;
		splitStage = 0;
		splitDisplayTimer = 0;
		// The time trial starts already on lap 1, with the starting time taken from
		// checkpointTimes entry 0.
		if(raceMode == 0) {
			bestLap = -1;
			timeLeft = GameScreen.checkpointTimes[stageNumber][0];
			nextCheckpoint = 0;
			playerCar.lap = 1;
		}
		// The player starts at segmentCount - 5 on the +15 side, and opponent i at segmentCount -
		// 2 - i, alternating -15 and +15. Opponent 0 never swaps.
		if(raceMode == 2) {
			playerCar.placeAt(segmentCount - 2 - 3, 15);
			for(int i = 0; i < 3; i++) {
				Car car = cars[i + 1];
				if(i > 0 && playerGridSlot == SceneManager.raceGrid[i - 1]) {
					// swap grid places with the player
					car.placeAt(segmentCount - 2 - 3, 15);
					if((i & 1) == 0) playerCar.placeAt(segmentCount - 2 - i, -15);
					else playerCar.placeAt(segmentCount - 2 - i, 15);
				} else if((i & 1) == 0) {
					car.placeAt(segmentCount - 2 - i, -15);
				} else {
					car.placeAt(segmentCount - 2 - i, 15);
				}
			}
		} else if(raceMode == 1) {
			Car rival = cars[1];
			// The rival starts ahead at segment (stageNumber + 1) * 4, already on lap 1, so stage
			// 0 puts it at segment 4.
			rival.placeAt(stageNumber + 1 << 2, -15);
			rival.lap = 1;
			playerCar.placeAt(segmentCount - 2, 15);
		} else if(phase == 2) {
			playerCar.placeAt(segmentCount - 15, 0);
			playerCar.resetSpeed();
		} else if(raceMode == 0) {
			playerCar.placeAt(renderer.startSegment, 0);
			// On the line rather than behind it, the car must pass the halfway segment first.
			playerCar.lapFlags = 0;
		} else if(raceMode != 3 && raceMode != 5) {
			if((GameScreen.trackFlags[currentTrack] & 0x10) != 0) {
				playerCar.placeAt(segmentCount - 2, 0);
			} else {
				playerCar.lap = 1;
				playerCar.placeAt(renderer.startSegment, 0);
			}
		} else if((GameScreen.trackFlags[currentTrack] & 0x10) != 0) {
			playerCar.placeAt(segmentCount - 2 - 3, 15);
			for(int i = 0; i < 3; i++) {
				Car car = cars[i + 1];
				if(i > 0 && playerGridSlot == SceneManager.trackGrid[i - 1]) {
					car.placeAt(segmentCount - 2 - 3, 15);
					if((i & 1) == 0) playerCar.placeAt(segmentCount - 2 - i, -15);
					else playerCar.placeAt(segmentCount - 2 - i, 15);
				} else if((i & 1) == 0) {
					car.placeAt(segmentCount - 2 - i, -15);
				} else {
					car.placeAt(segmentCount - 2 - i, 15);
				}
			}
		} else {
			// Modes 3 and 5 on point-to-point tracks place the opponents one segment past the
			// start, not yet ready, on alternating sides.
			for(int i = 0; i < 3; i++) {
				Car car = cars[i + 1];
				car.ready = false;
				car.lap = 1;
				if((i & 1) == 0) car.placeAt(renderer.startSegment + 1, -15);
				else car.placeAt(renderer.startSegment + 1, 15);
			}
			playerCar.lap = 1;
			playerCar.placeAt(renderer.startSegment, 0);
		}
		// Keys are cleared before the first update, so a press held from earlier cannot skip the
		// intro through key 16.
		Engine.clearKeys();
		renderer.resetTrack();
		// One update runs immediately to settle positions before the first draw; it also moves
		// timer from 67 to 66.
		update();
	}
	/**
	 * Drops the references the level holds, closes any recording streams while ignoring errors,
	 * and has the renderer release its track. update and draw must not run again until loadLevel,
	 * which does a full load because loadedTrack is now -1. The collection, yield and 100 ms sleep
	 * come before the free-memory print.
	 */
	public final void releaseLevel() {
		loadedTrack = -1;
		loadedMode = -1;
		trackX = null;
		trackElevation = null;
		trackY = null;
		trackData = null;
		leftScenery = null;
		rightScenery = null;
		lightsSprite = null;
		activeEffect = null;
		sunSprite = null;
		flareSprite = null;
		ghostCar = null;
		if(recordIn != null) {
			try {
				recordIn.close();
			} catch(Exception e) {}
			recordIn = null;
		}
		if(recordOut != null) {
			try {
				recordOut.close();
			} catch(Exception e) {}
			recordOut = null;
		}
		playerCar = null;
		cars = new Car[0];
		for(int i = 0; i < actorCount; i++) actors[i] = null;
		actorCount = 0;
		effects = null;
		effectCount = 0;
		skyImage = null;
		skyOverlay = null;
		rowCounts = null;
		rows = null;
		effects = null;
		speedSprite = null;
		thSprite = null;
		angleSprite = null;
		rpmSprite = null;
		for(int i = 0; i < badgeT.length; i++)
			badgeT[i] = null;
		badgeT = null;
		usedSlots = null;
		renderer.releaseTrack();
		renderer = null;
		Engine.collectGarbage();
		try {
			Thread.yield();
			Thread.sleep(100L);
		} catch(Exception e) {}
		System.out.println("free mem after releaseLevel()=" + Runtime.getRuntime().freeMemory());
	}
	/**
	 * time is in milliseconds. For example, 83450 gives 8345 hundredths, 83 seconds, fraction 45,
	 * then 1 minute and 23 seconds, so 1:23.45 with minutes shown. Hours appear only when
	 * requested and at 60 minutes or more. Seconds and hundredths are padded to two digits;
	 * minutes are not.
	 */
	private static String formatTime(int time, boolean showMinutes, boolean showHours) {
		int hundredths = time / 10;
		int seconds = hundredths / 100;
		int fraction = hundredths - seconds * 100;
		int minutes = seconds / 60;
		int secs = seconds - minutes * 60;
		StringBuffer sb = new StringBuffer();
		int hours;
		if(showHours && (hours = minutes / 60) > 0) {
			minutes -= hours * 60;
			sb.append(hours);
			sb.append(':');
		}
		if(showMinutes) {
			sb.append(minutes);
			sb.append(':');
		}
		if(secs < 10) sb.append(0);
		sb.append(secs);
		sb.append('.');
		if(fraction < 10) sb.append(0);
		sb.append(fraction);
		return sb.toString();
	}
	/**
	 * Copies into an array one longer on each call. The car also goes into actors, so every car is
	 * updated and moved through that list as well.
	 */
	private void addRacer(Car car) {
		Car[] grown = new Car[cars.length + 1];
		System.arraycopy(cars, 0, grown, 0, cars.length);
		grown[cars.length] = car;
		cars = grown;
		addActor(car);
	}
	private void addActor(Racer actor) {
		actors[actorCount++] = actor;
	}
	/**
	 * raceMode 2 picks at random from the stage's list, raceMode 1 takes the stage's fixed rival,
	 * and other modes pick at random from the track's list. Each call picks independently.
	 */
	private static int pickOpponentSlot(int trackId) {
		int slot;
		if(raceMode == 2) {
			int pick = Engine.randomIndex(GameScreen.raceOpponents[stageNumber].length);
			slot = GameScreen.raceOpponents[stageNumber][pick];
		} else if(raceMode == 1) {
			slot = GameScreen.battleOpponents[stageNumber];
		} else {
			int pick = Engine.randomIndex(GameScreen.trackOpponents[trackId].length);
			slot = GameScreen.trackOpponents[trackId][pick];
		}
		return slot;
	}
	/**
	 * Tries a random index below length and takes it if free; otherwise it takes the slot at
	 * length - 1 if that is free, else shrinks length by one. An empty array gives -1. If every
	 * slot is used, the last pass's pick is returned, and the chosen slot is never marked.
	 */
	public static int pickFreeSlot(boolean[] used) {
		int slot = -1;
		for(int length = used.length; length > 0; length--) {
			slot = Engine.randomIndex(length);
			if(!used[slot]) break;
			if(!used[length - 1]) {
				slot = length - 1;
				break;
			}
		}
		return slot;
	}
	/**
	 * Each square is taken as d * (d >> 10) to stay within int range. fixedSqrt at 10 bits
	 * multiplies by 1024 inside the root, so the result is close to the plain distance.
	 */
	private static int separationOf(Car first, Car second) {
		int dx = first.posX - second.posX;
		int dy = first.posY - second.posY;
		return fixedSqrt(dx * (dx >> 10) + dy * (dy >> 10));
	}
	/**
	 * Once 60 effects are live, new ones are dropped silently.
	 */
	public final void addEffect(Host effect) {
		if(effectCount < 60) effects[effectCount++] = effect;
	}
	/**
	 * Shifts later entries down over the removed one; slot 59 is cleared because nothing follows
	 * it.
	 */
	private void removeEffect(int index) {
		effects[index] = null;
		for(int i = index; i < effectCount; i++) {
			if(i == 59) effects[i] = null;
			else effects[i] = effects[i + 1];
		}
		effectCount--;
	}
	public final void addToRow(Racer actor, int row) {
		// rows are kept sorted by descending force
		byte count = rowCounts[row];
		// A new actor goes before the first entry with lower force, so equal forces keep arrival
		// order. If none is lower, it is appended.
		for(int i = 0; i < count; i++) {
			if(actor.force > rows[row][i].force) {
				System.arraycopy(rows[row], i, rows[row], i + 1, count - i);
				rows[row][i] = actor;
				rowCounts[row]++;
				return;
			}
		}
		rows[row][rowCounts[row]++] = actor;
	}
	/**
	 * rpm is speed times the current gear's ratio. Above rpmLimit plus 5%, it shifts up if a
	 * higher gear exists; otherwise it shifts down when the lower gear would stay under rpmLimit.
	 * With rpmLimit 1000, rpm 1060 shifts up and 1040 does not.
	 */
	public final void updateThrottle() {
		rpm = playerCar.speed * playerCar.gearRatios[gear];
		if(rpm > rpmLimit + rpmLimit / 20) {
			if(gear < playerCar.gearRatios.length - 1) {
				gear++;
				rpm = playerCar.speed * playerCar.gearRatios[gear];
			}
		} else {
			int lower;
			if(gear >= 1 && (lower = playerCar.speed * playerCar.gearRatios[gear - 1]) < rpmLimit) {
				rpm = lower;
				gear--;
			}
		}
		// During the start and until launchRev clears, the displayed rpm is pinned near the limit.
		// Moving forward sets contact flag 0x1000, and reaching 80% of the limit ends launchRev.
		if(startPhase || launchRev) {
			if(playerCar.speed > 0) {
				playerCar.contactFlags |= 0x1000;
				if(rpm >= rpmLimit * 80 / 100) launchRev = false;
			}
			// the needle jitters at the limit
			if(rpm == rpmLimit) {
				rpm = rpmLimit * (Engine.randomIndex(5) + 90) / 100;
				return;
			}
			rpm = rpmLimit;
		}
	}
	/**
	 * Walks from the end so that removeEffect's shifting cannot skip an entry.
	 */
	public final void updateEffects() {
		for(int i = effectCount - 1; i >= 0; i--) {
			Host effect = effects[i];
			effect.advance();
			if(effect.finished) removeEffect(i);
		}
	}
	/**
	 * Draws last to first, so earlier effects end up on top.
	 */
	private void drawEffectsList(Graphics gr) {
		for(int i = effectCount - 1; i >= 0; i--)
			effects[i].draw(gr);
	}
	/**
	 * Draws a 34 by 34 map centred on (160, 30), with the player fixed just below centre and the
	 * track turned so the heading points up. It spans 15 segments ahead and 6 behind, swapped when
	 * facing backward. Point-to-point tracks clamp to 0 through segmentCount - 2; lapped tracks
	 * wrap.
	 */
	private void drawMinimap(Graphics gr, int centerX, int centerY) {
		int left = centerX - 17;
		int top = centerY - 17;
		int originX = centerX;
		int originY = centerY + 5;
		gr.setClip(left, top, 34, 34);
		int markX1 = -1;
		int markY1 = -1;
		int markX2 = -1;
		int markY2 = -1;
		int markAngle = 0;
		int ahead = cameraIndex + 15;
		int behind = cameraIndex - 6;
		if(playerCar.facingBackward) {
			ahead = cameraIndex + 6;
			behind = cameraIndex - 15;
		}
		if((GameScreen.trackFlags[currentTrack] & 0x10) == 0) {
			ahead = ahead >= segmentCount - 2 ? segmentCount - 2 : ahead;
			behind = behind < 0 ? 0 : behind;
		}
		int prevX1 = 0;
		int prevY1 = 0;
		int prevX2 = 0;
		int prevY2 = 0;
		int prevSegment;
		if((prevSegment = ahead + 1) >= segmentCount) prevSegment -= segmentCount;
		// Each segment after the first is filled as a quad joined to the previous one.
		for(int seg = ahead; seg >= behind; seg--) {
			int index = seg;
			if(seg < 0) index = segmentCount + index;
			else if(index >= segmentCount) index -= segmentCount;
			short leftX = trackX[index * 2];
			short leftY = trackY[index * 2];
			short rightX = trackX[index * 2 + 1];
			short rightY = trackY[index * 2 + 1];
			int angle = segmentAngle(prevSegment, index);
			int dx1 = leftX - playerCar.posX;
			int dy1 = playerCar.posY - leftY;
			int dx2 = rightX - playerCar.posX;
			int dy2 = playerCar.posY - rightY;
			// Shifting by 8, rotating with the 1024-scaled tables, then shifting by 4 and 10 nets
			// one pixel per 64 track units, so a point 640 units ahead lands 10 pixels from the
			// origin.
			int sx1 = dx1 << 8;
			int sy1 = dy1 << 8;
			int sx2 = dx2 << 8;
			int sy2 = dy2 << 8;
			// rotate around the player so the heading points up
			int cosHeading = cos(heading);
			int sinHeading = sin(heading);
			int rx1 = sx1 * cosHeading - sy1 * sinHeading >> 10;
			int ry1 = sx1 * sinHeading + sy1 * cosHeading >> 10;
			int rx2 = sx2 * cosHeading - sy2 * sinHeading >> 10;
			int ry2 = sx2 * sinHeading + sy2 * cosHeading >> 10;
			int px1 = (rx1 >> 4 >> 10) + originX;
			int py1 = originY - (ry1 >> 4 >> 10);
			int px2 = (rx2 >> 4 >> 10) + originX;
			int py2 = originY - (ry2 >> 4 >> 10);
			if(seg != ahead) {
				gr.setColor(0xFFFFFF);
				GameScreen.fillQuad(gr, px1, py1, px2, py2, prevX1, prevY1, prevX2, prevY2);
			}
			prevSegment = index;
			prevX1 = px1;
			prevY1 = py1;
			prevX2 = px2;
			prevY2 = py2;
			// Keeps the screen position of the start or end segment when it falls in range.
			if(index == renderer.startSegment || index == renderer.endSegment) {
				markX1 = px1;
				markY1 = py1;
				markX2 = px2;
				markY2 = py2;
				markAngle = angle - heading;
			}
		}
		for(int i = 0; i < cars.length; i++) {
			AiCar car;
			if((car = cars[i]) != playerCar && car.running && car.ready) {
				drawRacerDot(gr, car, originX, originY, i);
			}
		}
		if(ghostCar != null) drawRacerDot(gr, ghostCar, originX, originY, 0);
		// start / goal line
		if(markX1 != -1) {
			// Thickens the line by 2 pixels along its direction.
			int offY = 2 * cos(markAngle) >> 10;
			int offX = 2 * sin(markAngle) >> 10;
			gr.setColor(0xFF0000);
			GameScreen.fillQuad(gr, markX1 + offX, markY1 - offY, markX2 + offX, markY2 - offY, markX1, markY1, markX2, markY2);
		}
		gr.setColor(0xFF981A);
		GameScreen.fillTriangle(gr, originX, originY - 4, originX - 4, originY + 4, originX + 4, originY + 4);
		// Restores the full-screen clip that the rest of the HUD expects.
		gr.setClip(0, 0, 320, 240);
	}
	/**
	 * Plots a racer only when its segment lies in the window the minimap shows, using the same
	 * one-pixel-per-64-units scaling. The grey lightens with the car index.
	 */
	private void drawRacerDot(Graphics gr, Racer racer, int originX, int originY, int index) {
		int from;
		if((from = cameraIndex - 6) < 0) from += segmentCount - 1;
		int to;
		if((to = cameraIndex + 15) >= segmentCount - 1) to -= segmentCount - 1;
		if(inArc(racer.trackIndex, from, to)) {
			int dx = racer.posX - playerCar.posX;
			int dy = playerCar.posY - racer.posY;
			int sx = dx << 8;
			int sy = dy << 8;
			int rx = sx * cos(heading) - sy * sin(heading) >> 10;
			int ry = sx * sin(heading) + sy * cos(heading) >> 10;
			int px = (rx / 16 >> 10) + originX;
			int py = originY - (ry / 16 >> 10);
			gr.setColor(0x808080 + 0x050505 * index);
			gr.fillArc(px - 3, py - 3, 6, 6, 0, 360);
		}
	}
	/**
	 * Inclusive range test that wraps when bound0 > bound1. With bounds 95 and 10, values 97 and 5
	 * are inside and 50 is outside.
	 */
	private static boolean inArc(int value, int bound0, int bound1) {
		if(bound0 > bound1) {
			if(value < bound0 && value > bound1) return false;
			return true;
		}
		if(value >= bound0 && value <= bound1) return true;
		return false;
	}
	/**
	 * A load failure leaves the sprites null, which drawSun checks.
	 */
	private static void loadExtraSprites() {
		try {
			flareSprite = new Glyph(65586);
			flareSprite.loadPixels();
			sunSprite = new Glyph(65585);
			sunSprite.loadPixels();
		} catch(Exception e) {}
	}
	/**
	 * The sun shows while heading is 90 to 269, moving from just off the right edge at 90 toward
	 * off the left near 270. Flares sit on the line from the screen centre (160, 120) through the
	 * sun's centre, at shares of that offset in 4096ths; negative entries land on the far side.
	 */
	private void drawSun(Graphics gr) {
		if(sunSprite == null) return;
		int angle;
		if((angle = heading) >= 90 && angle < 270) {
			int span = 320 + sunSprite.width;
			int offset = (angle - 90) * ((span << 10) / 180) >> 10;
			int x = span - offset;
			sunSprite.draw(gr, x - sunSprite.width, 70 - sunSprite.height);
			if(flareSprite != null) {
				// lens flares along the line from the sun through the screen centre
				int sunCenterX = x - (sunSprite.width >> 1);
				int sunCenterY = 70 - (sunSprite.height >> 1);
				int dx = sunCenterX - 160;
				int dy = sunCenterY - 120;
				for(int i = 0; i < sunFlareOffsets.length; i++) {
					int flareX = 160 + (dx * sunFlareOffsets[i] >> 12);
					int flareY = 120 + (dy * sunFlareOffsets[i] >> 12);
					flareSprite.setScale(sunFlareScales[i]);
					flareSprite.drawAnchored(gr, flareX, flareY, 3);
				}
			}
		}
	}
	/**
	 * Tracks with flag 2 get snow, otherwise tracks with flag 1 get the sun; effects are drawn on
	 * top either way. Every 100 ticks the snow count moves by snowDelta and bounces between 0 and
	 * 100.
	 */
	public static void drawWeather(Graphics gr) {
		if((GameScreen.trackFlags[currentTrack] & 2) != 0) {
			drawSnow(gr);
			if(Engine.tickCount % 100 == 0) {
				snowAmount += snowDelta;
				if(snowAmount < 0) {
					snowAmount = 0;
					snowDelta = -snowDelta;
				} else if(snowAmount > 100) {
					snowAmount = 100;
					snowDelta = -snowDelta;
				}
			}
		} else if((GameScreen.trackFlags[currentTrack] & 1) != 0) {
			instance.drawSun(gr);
		}
		instance.drawEffectsList(gr);
	}
	private static void drawSnow(Graphics gr) {
		Random random = new Random();
		// The first call only seeds the particles and draws nothing. Snow and stars share the
		// arrays and the ready flag; snowDelta stays 0 until snow has seeded them itself.
		if(!particlesReady || snowDelta == 0) {
			for(int i = 0; i < 100; i++) {
				particleX[i] = random.nextInt() % 100 * 320 / 100;
				particleY[i] = random.nextInt() % 100 * 190 / 100;
				particleDrift[i] = random.nextInt() % 2;
				particleStyle[i] = (byte) (random.nextInt() % 2);
			}
			particlesReady = true;
			snowDelta = 20;
			snowAmount = 20;
			return;
		}
		// Only the first snowAmount flakes move and draw. Each falls 2 pixels plus displaySpeed /
		// 16 per frame, wraps within 320 by 190, and is drawn 30 pixels lower to sit in the road
		// area.
		gr.setColor(255, 255, 255);
		for(int i = 0; i < snowAmount; i++) {
			particleX[i] += particleDrift[i];
			particleY[i] += (instance.displaySpeed >> 4) + 2;
			particleY[i] = (particleY[i] + 190) % 190;
			particleX[i] = (particleX[i] + 320) % 320;
			if(particleStyle[i] != 0) gr.drawLine(particleX[i], particleY[i] + 30, particleX[i], particleY[i] + 30);
			else gr.drawRect(particleX[i], particleY[i] + 30, 1, 1);
		}
	}
	/**
	 * Uses the first 40 particles inside a w by h box at (x, y), and the first call only seeds
	 * them. Each star falls 4 pixels per call, wraps within the box, and takes a new random colour
	 * every frame.
	 */
	public static void drawStars(Graphics gr, int x, int y, int w, int h) {
		Random random = new Random();
		if(!particlesReady) {
			for(int i = 0; i < 40; i++) {
				particleX[i] = random.nextInt() % 100 * w / 100;
				particleY[i] = random.nextInt() % 100 * h / 100;
				particleDrift[i] = random.nextInt() % 2;
				particleStyle[i] = (byte) (random.nextInt() % 2);
			}
			particlesReady = true;
			return;
		}
		for(int i = 0; i < 40; i++) {
			particleX[i] += particleDrift[i];
			particleY[i] += 4;
			particleY[i] = (particleY[i] + h) % h;
			particleX[i] = (particleX[i] + w) % w;
			gr.setColor(Engine.randomIndex(255), Engine.randomIndex(255), Engine.randomIndex(255));
			gr.drawRect(x + particleX[i], y + particleY[i], 1, 1);
		}
	}
	/**
	 * Phase 4 halts the race rules while the fade runs; drawFade later returns the phase to 0.
	 */
	public final void startFade(int target) {
		phase = 4;
		fadeTimer = 20;
		fadeTarget = target;
	}
	/**
	 * Overlay alpha is 255 - |fadeTimer * 10|: 55 at 20, opaque at 0, where the renderer switches
	 * to fadeTarget, then back to 55 at -20. Once the timer drops past -20, phase returns to 0.
	 */
	private void drawFade(Graphics gr) {
		GameScreen.fillRect(gr, 0, 0, 320, 240, (255 - Math.abs(fadeTimer * 10) << 24) | 0xFFFFFF);
		fadeTimer--;
		if(fadeTimer == 0) {
			Renderer.switchScene(fadeTarget);
			return;
		}
		if(fadeTimer < -20) phase = 0;
	}
}
