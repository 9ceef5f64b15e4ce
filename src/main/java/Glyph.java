/*
 * Wraps an LCDUI image, or a rectangular region of one, and draws it in one of three ways:
 * directly, through drawRegion with a transform, or as a nearest-neighbour scaled copy held in an
 * ARGB buffer. Region glyphs made by the five-argument constructor or by split share the parent's
 * image and keep an offset into it. Scaled drawing needs its calls in order: loadPixels copies the
 * source pixels, setScale works out the scaled size and resamples when that size changes, and
 * drawAnchored then blits the result.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Glyph {

	public Image image;

	public int width, height, scaledWidth, scaledHeight, cachedScaledWidth, cachedScaledHeight;

	private int[] pixels;

	private int[] scaledPixels;

	private int transform = Sprite.TRANS_NONE;

	public final void loadPixels () {

		pixels = new int[width * height];
		// The buffer is sized for the largest scale setScale allows, 1536/1024 = 1.5x. A 20x10
		// glyph gets 30*15 = 450 entries, so any clamped scale fits.
		scaledPixels = new int[((width * 1536) >> 10) * ((height * 1536) >> 10)];

		// Reading starts at the region offset, so a split frame copies only its own cell. A
		// scanlength of width packs the rows tightly.
		image.getRGB(pixels, 0, width, offsetX, offsetY, width, height);

		// Setting the cache to -1 makes the next non-unit setScale resample from the newly loaded
		// pixels.
		cachedScaledHeight = cachedScaledWidth = -1;
		return;
	}

	public boolean isSubImage = false;

	private int offsetX, offsetY;

	public Glyph(final String filename) throws Exception {
		this(filename, 0);
	}

	private Glyph(final String filename, final int alpha) throws Exception {
		try {

			byte[] data;

			// A missing resource becomes an exception so the catch below can log the filename
			// before rethrowing.
			if ((data = ResourceLoader.loadByName(filename)) == null) {
				throw new NullPointerException();
			}
			this.loadImage(data);

		} catch (final Exception exception) {
			System.out.println("DeviceImage :: Error loading image " + filename);
			System.out.println(exception);
			throw exception;
		}
		return;
	}

	public Glyph(final byte[] source) {
		this.loadImage(source);
		return;
	}

	public Glyph(final int id) {
		this.loadImage(ResourceLoader.getResource(id));
		return;
	}

	/**
	 * Failures, including a null array, are printed and not rethrown, so image stays null and the
	 * sizes stay zero.
	 */
	private void loadImage(final byte[] data) {
		try {

			this.image = Image.createImage(data, 0, data.length);
			this.width = (short)(this.image.getWidth());
			this.height = (short)(this.image.getHeight());

			return;

		} catch (final Exception exception) {
			System.out.println("DeviceImage :: Error loading " + data);
			System.out.println(exception);
		}
		return;
	}

	/**
	 * No pixels are copied; setting isSubImage makes drawWithTransform clip to this region with
	 * drawRegion.
	 */
	public Glyph(final Glyph original, final int x, final int y, final int w, final int h) {

		this.width = (short)w;
		this.height = (short)h;
		this.image = original.image;
		this.offsetX = x;
		this.offsetY = y;

		this.isSubImage = true;

		return;
	}

	public final Glyph[] split(final int columns) {
		// Frames stay full height, so the result is a single row: a 100-wide strip split into 4
		// columns gives four 25-wide glyphs.
		return this.splitGrid(this.width / columns, this.height);
	}

	private Glyph[] splitGrid(final int frameWidth, final int frameHeight) {
		// Integer division drops any leftover pixels at the right and bottom edges; frames are
		// stored row by row.
		final int columns = this.width / frameWidth;
		final int rows = this.height / frameHeight;
		final Glyph[] result = new Glyph[columns * rows];
		int counter = 0;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				result[counter++] = new Glyph(this, col * frameWidth, row * frameHeight, frameWidth, frameHeight);
			}
		}
		return result;
	}

	public final void drawRegion(final Graphics g, final int destX, final int destY, final int transform, final int anchor) {
		g.drawRegion(this.image, this.offsetX, this.offsetY, this.width, this.height, transform, destX, destY, anchor);
		return;
	}

	public final void drawWithTransform(final Graphics g, final int destX, final int destY, final int anchor) {
		// Plain drawImage is only correct for a whole image with no transform; anything else must
		// clip through drawRegion.
		if (this.isSubImage || (this.transform != Sprite.TRANS_NONE)) {
			g.drawRegion(this.image, this.offsetX, this.offsetY, this.width, this.height, this.transform, destX, destY, anchor);
		} else {
			g.drawImage(this.image, destX, destY, anchor);
		}
		return;
	}

	public final void draw(final Graphics g, final int destX, final int destY) {
		// An anchor of 0 is treated by MIDP as TOP|LEFT.
		this.drawWithTransform(g, destX, destY, 0);
		return;
	}

	public final void drawOffset(final Graphics g, final int destX, final int destY) {
		// Draws the whole parent image, shifted so this glyph's region lands at the destination.
		// With offset (25,0) and destination (100,50), the image is drawn at (75,50) and is not
		// clipped.
		g.drawImage(this.image, destX - this.offsetX, destY - this.offsetY, Graphics.TOP | Graphics.LEFT);
		return;
	}

	/**
	 * drawRGB takes no anchor, so the position is shifted by hand using the scaled size. For
	 * example, scaledWidth 30 with HCENTER at x=100 draws from x=85.
	 */
	public final void drawAnchored(final Graphics g, int destX, int destY, final int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			destX -= this.scaledWidth;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			destX -= this.scaledWidth >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			destY -= this.scaledHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			destY -= this.scaledHeight >> 1;
		}
		if ((this.scaledWidth == this.width) && (this.scaledHeight == this.height)) {
			this.draw(g, destX, destY);
		} else {
			// The last argument makes drawRGB honour the alpha channel of the resampled pixels.
			g.drawRGB(this.scaledPixels, 0, this.scaledWidth, destX, destY, this.scaledWidth, this.scaledHeight, true);
		}
		return;
	}

	public final void setScale(int scale) {

		// The clamp keeps the output inside the scaledPixels buffer allocated in loadPixels.
		if (scale > 1536) {
			scale = 1536;
		}

		// Scale is fixed point with 1024 meaning 1.0: width 20 at scale 768 gives (20*768)>>10 =
		// 15.
		this.scaledWidth = (this.width * scale) >> 10;
		this.scaledHeight = (this.height * scale) >> 10;

		// Resampling is skipped when the size matches the last resample, or when the glyph is
		// unscaled, since drawAnchored then draws the image itself.
		if (((this.cachedScaledWidth == this.scaledWidth) && (this.cachedScaledHeight == this.scaledHeight)) || ((this.scaledWidth == this.width) && (this.scaledHeight == this.height))) {
			return;
		}

		this.cachedScaledWidth = this.scaledWidth;
		this.cachedScaledHeight = this.scaledHeight;

		// Passing scaledWidth as the row stride packs the output rows with no gap, matching the
		// scanlength drawAnchored uses.
		scalePixels(this.pixels, this.width, this.height, this.scaledPixels, this.scaledWidth, this.scaledHeight, this.scaledWidth, 0, 0);
		return;
	}

	/**
	 * Nearest-neighbour resampler. The sign of each target size only chooses spaceLeft, the jump
	 * added to the write index after each row.
	 */
	private static void scalePixels(final int[] source, final int sourceWidth, final int sourceHeight, final int[] target, final int targetWidth, final int targetHeight, final int pixelsPerRow, final int offsetX, final int offsetY) {
		if ((targetWidth == 0) || (targetHeight == 0)) {
			return;
		}
		final int zoomX = java.lang.Math.abs(targetWidth);
		final int zoomY = java.lang.Math.abs(targetHeight);
		// 16.16 fixed-point source step per target pixel
		final int incrX = (sourceWidth << 16) / zoomX;
		// For a source of 20 and a target of 30, incrX = (20<<16)/30 = 43690, about 0.667 source
		// pixels per target pixel.
		final int incrY = (sourceHeight << 16) / zoomY;
		int spaceLeft = 0;
		if ((targetWidth > 0) && (targetHeight > 0)) {
			spaceLeft = pixelsPerRow - zoomX;
		} else if ((targetWidth > 0) && (targetHeight < 0)) {
			spaceLeft = -pixelsPerRow - zoomX;
		} else if ((targetWidth < 0) && (targetHeight > 0)) {
			spaceLeft = pixelsPerRow + zoomX;
		} else if ((targetWidth < 0) && (targetHeight < 0)) {
			spaceLeft = -pixelsPerRow + zoomX;
		}
		int fractionY = 0;
		int sourceRow = 0;
		int index = offsetX + (offsetY * pixelsPerRow);
		for (int y = 0; y < zoomY; y++) {
			int x = 0;
			for (int col = 0; col < zoomX; col++) {
				// The integer part of the fixed-point x, x>>16, picks the source column within the
				// current row.
				target[index] = source[sourceRow + (x >> 16)];
				index++;
				x += incrX;
			}
			index += spaceLeft;
			// The fractional row position carries over, and only whole rows advance sourceRow.
			final int nextY = fractionY + incrY;
			sourceRow += (nextY >> 16) * sourceWidth;
			fractionY = nextY & 65535;
		}
		return;
	}
}
