/*
 * Holds either a frame animation over shared Glyph frames or a short particle burst, selected by
 * mode; the particle constructor sets mode to EFFECT. Callers run start, then advance and draw
 * once per tick, and both of those branch on mode. finished is set when a one-shot animation
 * reaches its last frame, or when every particle has stopped.
 */
import javax.microedition.lcdui.Graphics;

public final class Host {
	public static final int EFFECT = 1;

	public int mode;

	public int speed = 1;

	public boolean looping;

	public Glyph[] frames;

	public byte[][] frameTimes;

	public int frameIndex;

	public byte[][] frameSequences;

	public int sequenceIndex;

	/**
	 * 0 loops forever, 1 plays once and holds the last frame, and n > 1 plays n times.
	 */
	public int repeatsLeft = 1;

	public int posX;

	public int posY;

	public int stepX;

	public int stepY;

	public boolean visible = true;

	public boolean finished;

	public int lane, scale, startIndex;

	public short[][] particlePos;

	public byte[][] particleVel;
	
	public final int getFrameCount () {
		return frames.length;
	}
	
	public final int getFrameWidth () {
		return frames[0].width;
	}

	public final int getScale () {
		return scale;
	}

	public final int getStartIndex () {
		return startIndex;
	}
	
	/**
	 * Types 0 and 1 give horizontal speeds at least 3 away from zero in opposite directions. Type
	 * 2 uses Engine.randomMod(9) as is, and any other type leaves the horizontal speed at 0.
	 * velocity adds extra random vertical spread to the start position.
	 */
	public Host(final int x, final int y, final int particleCount, final int effectType, final int velocity) {

		this.mode = Host.EFFECT;
		this.particlePos = new short[particleCount][2];
		this.particleVel = new byte[particleCount][2];
	
		for (int i = 0; i < particleCount; i++) {
			if (effectType == 0) {
				this.particleVel[i][0] = (byte)(-3 - Engine.randomIndex(6));
			} else if (effectType == 1) {
				this.particleVel[i][0] = (byte)(3 + Engine.randomIndex(6));
			} else if (effectType == 2) {
				this.particleVel[i][0] = (byte)Engine.randomMod(9);
			}
			this.particleVel[i][1] = (byte)-Engine.randomIndex(6);
			// The start position already includes one velocity step from (x, y).
			this.particlePos[i][0] = (short)(x + this.particleVel[i][0]);
			this.particlePos[i][1] = (short)(y + this.particleVel[i][1] + (-1 + Engine.randomMod(3) - Engine.randomIndex(velocity)));
		}
		return;
	}

	public final void start(final int animationIndex, final int repeats) {
		this.frameIndex = 0;
		this.sequenceIndex = animationIndex;
		this.repeatsLeft = repeats;
		this.finished = false;
	}

	public final void advance () {
		if (this.mode == Host.EFFECT) {
			this.updateParticles();
			return;
		}
		this.frameIndex++;
		// frameSequences[sequenceIndex] lists indices into frames, so frameIndex counts positions
		// in the sequence, not glyphs.
		if (this.frameIndex >= this.frameSequences[this.sequenceIndex].length) {
			if (this.repeatsLeft > 1) {
				this.frameIndex = 0;
				this.repeatsLeft--;
			} else if (this.repeatsLeft == 0) {
				this.frameIndex = 0;
			} else {
				// Holding the last valid index keeps draw in range after a one-shot animation
				// ends.
				this.frameIndex = this.frameSequences[this.sequenceIndex].length - 1;
				this.finished = true;
			}
		}
		// Position keeps moving every tick, even after finished is set.
		this.posX += this.stepX;
		this.posY += this.stepY;
	}

	public final void draw (final Graphics g) {
		if (!this.visible) {
			return;
		}
		if (this.mode == Host.EFFECT) {
			this.drawParticles(g);
			return;
		}
		this.frames[this.frameSequences[this.sequenceIndex][this.frameIndex]].draw(g, this.posX, this.posY);
	}

	private void updateParticles() {

		// Starts as finished and is cleared if any particle still has a nonzero velocity.
		this.finished = true;

		for (int i = 0; i < this.particlePos.length; i++) {

			// Each component decays by 1 toward zero before it is applied: a speed of 5 moves 4,
			// 3, 2, 1 and then stops.
			if (this.particleVel[i][0] > 0) {

				this.particleVel[i][0] = (byte)(this.particleVel[i][0] - 1);

			} else if (this.particleVel[i][0] < 0) {

				this.particleVel[i][0] = (byte)(this.particleVel[i][0] + 1);
			}
			if (this.particleVel[i][1] > 0) {
				this.particleVel[i][1] = (byte)(this.particleVel[i][1] - 1);
			} else if (this.particleVel[i][1] < 0) {
				this.particleVel[i][1] = (byte)(this.particleVel[i][1] + 1);
			}
			if ((this.particleVel[i][0] != 0) || (this.particleVel[i][1] != 0)) {
				this.particlePos[i][0] += this.particleVel[i][0];
				this.particlePos[i][1] += this.particleVel[i][1];
				this.finished = false;
			}
		}
		return;
	}

	/**
	 * Each moving particle is drawn as a streak from its position back one velocity step, plus a
	 * second line in another colour whose head is one pixel lower. Stopped particles are not
	 * drawn.
	 */
	private void drawParticles(final Graphics g) {
		for (int i = 0; i < this.particlePos.length; i++) {
			if ((this.particleVel[i][0] != 0) || (this.particleVel[i][1] != 0)) {
				g.setColor(8023137);
				g.drawLine(this.particlePos[i][0], this.particlePos[i][1], this.particlePos[i][0] - this.particleVel[i][0], this.particlePos[i][1] - this.particleVel[i][1]);
				g.setColor(5129534);
				g.drawLine(this.particlePos[i][0], this.particlePos[i][1] + 1, this.particlePos[i][0] - this.particleVel[i][0], this.particlePos[i][1] - this.particleVel[i][1]);
			}
		}
		return;
	}

	/**
	 * Shares the source's frames, sequences and timing arrays. Sequence index, repeats, finished
	 * and particles keep their field defaults.
	 */
	public Host(Host host) {
		this.mode = host.mode;
		this.speed = host.speed;
		this.frames = host.frames;
		this.frameSequences = host.frameSequences;
		this.looping = host.looping;
		this.posX = host.posX;
		this.posY = host.posY;
		this.visible = host.visible;
		this.frameTimes = host.frameTimes;
		return;
	}
	
}
