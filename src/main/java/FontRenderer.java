/*
 * Measures and draws text in five font slots, each either a bitmap font cut from a packed glyph
 * image or a device font taken from GameScreen's tables. The static block fills metrics for device
 * slots, and loadFont must run before a bitmap slot is drawn, otherwise drawString shows a red
 * placeholder. Measuring and drawing share the per-slot spacing, cell width, line height and
 * baseline arrays, and both treat a space as half a cell and '@' as the inline icon. The
 * message-id variants look up Engine.texts, and the wrapped variants split text through
 * Engine.wrapText.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontRenderer
{
	/**
	 * Stays null for a slot until loadFont succeeds; each row is parallel to the same slot's
	 * glyphChars row.
	 */
	private static Glyph[][] glyphs = new Glyph[5][];
	private static char[][] glyphChars = new char[5][];
	/**
	 * Extra pixels added after each bitmap glyph.
	 */
	private static int[] spacing = new int[5];
	public static int[] cellWidth = new int[5];
	public static int[] lineHeight = new int[5];
	
	/**
	 * Distance from the top of a line down to its baseline; for bitmap fonts this is line height
	 * minus descent.
	 */
	public static int[] baseline = new int[5];
	
	static
	{
		// device fonts: metrics come from the system font plus its padding
		for (int i = 0; i < 5; i++)
		{
			// Type 1 is a device font, type 0 gets its metrics in loadFont, and type -1 is never
			// drawn.
			if (GameScreen.fontTypes[i] == 1)
			{
				// fontStyles holds two ints per slot: a font index, then a mask resource for
				// bitmap fonts or a colour for device fonts.
				int fontId = GameScreen.fontStyles[i * 2 + 0];
				int padTop = GameScreen.fontPadding[fontId * 2 + 0];
				int padBottom = GameScreen.fontPadding[fontId * 2 + 1];
				// Example: height 12 with padTop 1 and padBottom 2 gives a line height of 15 and a
				// baseline at ascent plus 2.
				lineHeight[i] = GameScreen.fonts[fontId].getHeight() + padBottom + padTop;
				baseline[i] = GameScreen.fonts[fontId].getBaselinePosition() + padBottom;
				// The width of 'W' serves as the cell, and a space advances half of it.
				cellWidth[i] = GameScreen.fonts[fontId].charWidth('W');
			}
		}
	}
	
	public static void loadFont(int id)
	{
		// Device slots and slots that are already loaded return at once, so repeated calls cost
		// nothing.
		if (GameScreen.fontTypes[id] != 0) return;
		if (glyphs[id] != null) return;
		
		int fimg, fdata, mask;
		try
		{
			int fontId = GameScreen.fontStyles[id * 2];
			
			fdata = GameScreen.fontResources[fontId * 2 + 1];
			byte[] fontData = ResourceLoader.getResource(fdata);
			
			DataInputStream fds = new DataInputStream(new ByteArrayInputStream(fontData));
			// Data layout: four signed bytes (spacing, cell width, line height, descent), an
			// unsigned glyph count, a UTF character list, one offset byte per glyph, then an x,y
			// short pair per glyph.
			spacing[id] = fds.readByte();
			cellWidth[id] = fds.readByte();
			lineHeight[id] = fds.readByte();
			
			int descent = fds.readByte();
			baseline[id] = lineHeight[id] - descent;
			
			// read() returns the count unsigned, from 0 to 255.
			int gcount = fds.read();
			
			String chars = fds.readUTF();
			glyphChars[id] = chars.toCharArray();
			
			byte[] offsets = new byte[gcount];
			short[] coords = new short[gcount * 2];
			
			for (int i = 0; i < gcount; i++)
				offsets[i] = fds.readByte();
			
			for (int i = 0; i < gcount * 2; i++)
				coords[i] = fds.readShort();
			
			fimg = GameScreen.fontResources[fontId * 2 + 0];
			byte[] fimgData = ResourceLoader.getResource(fimg);
			Glyph img;
			
			// A mask of -1 uses the image as is; otherwise the mask resource replaces the image's
			// palette chunk.
			if ((mask = GameScreen.fontStyles[id * 2 + 1]) == -1)
				img = new Glyph(fimgData);
			else
			{
				byte[] maskData = ResourceLoader.getResource(mask);
				img = new Glyph(Engine.replacePaletteChunk(fimgData, maskData));
			}
			
			// This local array hides the static field. Every glyph shares one image and is cut at
			// its coordinate pair with the full line height.
			Glyph[] glyphs = new Glyph[gcount];
			for (int i = 0; i < glyphs.length; i++)
				glyphs[i] = new Glyph(img, coords[i * 2], coords[i * 2 + 1], offsets[i], FontRenderer.lineHeight[id] );
			
			// The array is stored only after every glyph is built, so an exception leaves the slot
			// null and drawString falls back to the placeholder.
			FontRenderer.glyphs[id] = glyphs;
			fds.close();
		}
		
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private static int indexOfChar(int id, char ch)
	{
		// When bitmapFonts is off, this returns -1 without reading glyphChars. The search is
		// linear and the first match wins.
		if (GameScreen.bitmapFonts)
			for (int i = 0; i < glyphChars[id].length; i++)
				if (ch == glyphChars[id][i])
					return i;
			
		return -1;
	}
	
	public static int stringWidthById(int id, int messageId)
	{
		return stringWidth(id, Engine.texts[messageId]);
	}

	
	
	public static int stringWidth(int id, String text)
	{
		// Type -1 is measured with the platform default font, even though drawString draws nothing
		// for it.
		if (GameScreen.fontTypes[id] == -1)
			return Font.getDefaultFont().stringWidth(text);
		
		// Example: with spacing 1 and glyphs 'A' of width 5 and 'B' of width 6, "AB" gives
		// 5+1+6+1-1 = 12.
		if (GameScreen.bitmapFonts && GameScreen.fontTypes[id] == 0)
		{
			char[] chars = text.toCharArray();
			int w = 0;
			
			for (int i = 0; i < chars.length; i++)
			{
				char ch = chars[i];
				
				if (ch != ' ')
				{
					if (ch == '@')
					{
						w += Engine.inlineIcon.width;
						continue;
					}
					
					int index;
					if ((index = indexOfChar(id, ch)) != -1)
					{
						w += glyphs[id][index].width + spacing[id];
						continue;
					}
				}				
				// Spaces and characters with no glyph each add half a cell and no spacing.
				w += cellWidth[id] >> 1;			}
			
			w -= spacing[id]; // drop the trailing glyph spacing

			
			return w ;
		}
		else
		{
			Font f = GameScreen.fonts[GameScreen.fontStyles[id * 2 + 0]];
			return f.stringWidth(text);
		}
	}
	
	public static int wrappedHeightById(int id, int messageId, int wrapWidth)
	{
		return wrappedHeight(id, Engine.texts[messageId], wrapWidth);
	}
	
	public static int wrappedHeight(int id, String text, int wrapWidth)
	{
		String[] lines = Engine.wrapText(text, wrapWidth, id);
		// Lines are stacked with no gap, so the height is the line count times the line height.
		return lines.length * lineHeight[id];
	}
	
	public static void drawById(int id, Graphics g, int messageId, int x, int y, int anchor)
	{
		drawString(id, g, Engine.texts[messageId], x, y, anchor);
	}
	
	public static void drawWrappedById(int id, Graphics g, int messageId, int x, int y, int wrapWidth, int anchor)
	{
		drawWrapped(id, g, Engine.texts[messageId], x, y, wrapWidth, anchor);
	}
	
	public static void drawLines(int id, Graphics g, String[] lines, int x, int y, int anchor)
	{
		// The anchor bits are the MIDP Graphics constants. Vertical centring moves y up by half
		// the block's height, then each line is drawn with TOP. Example: 3 lines of 10 pixels
		// moves y up by 15.
		if ((anchor & 2) > 0)
		{
			y -= lines.length * lineHeight[id] >> 1;
			
			anchor &= 0xFFFFFFFD;
			anchor |= 0x10;
		}
		
		for (int i = 0; i < lines.length; i++)
		{
			// Lines outside the clip are skipped, but y still advances, so the lines after them
			// keep their positions.
			if (y + lineHeight[id] >= g.getClipY() && y <= g.getClipY() + g.getClipHeight()) // only draw lines inside the clip
			{
				// A line starting with "$" is drawn in slot 1 without the marker, yet it advances
				// by this slot's line height.
				if( ( lines[i] ).startsWith("$") ) {
				drawString(1, g, lines[ i ].substring(1), x, y, anchor);
				} else {
					drawString(id, g, lines[i], x, y, anchor);
				}
				y += lineHeight[id];
			}
			
			else y += lineHeight[id];
		}
	}
	
	public static void drawWrapped(int id, Graphics g, String text, int x, int y, int wrapWidth, int anchor)
	{
		drawLines(id, g, Engine.wrapText(text, wrapWidth, id), x, y, anchor);
	}
	
	public static void drawString(int id, Graphics g, String str, int x, int y, int anchor)
	{
		if (GameScreen.fontTypes[id] == -1) return;
		
		
		// Null text is drawn as the literal word "null".
		if (str == null) str = "null";
		
				
		if (GameScreen.bitmapFonts && GameScreen.fontTypes[id] == 0)
		{
			if (glyphs[id] == null)
			{
				// The red colour and the label mark a bitmap slot whose glyphs were never loaded.
				g.setColor(16711680);
				g.drawString(new StringBuffer().append("unrealised (").append(str).append(")") .toString(), x, y, anchor);
				return;
			}
			
			int width = 0;
			int strLen = str.length();
			
			char[] chars = str.toCharArray();
			// HCENTER and RIGHT shift x by the measured width; LEFT, or no horizontal bit, leaves
			// x unchanged.
			if ((anchor & 0x1) > 0) x -= stringWidth(id, str) >> 1;
			else if ((anchor & 0x8) > 0) x -= stringWidth(id, str);
			
			// Each of these moves y to the top of the line: BOTTOM by the full line height,
			// BASELINE by the baseline, VCENTER by half a line.
			if ((anchor & 0x20) > 0) y -= lineHeight[id];
			if ((anchor & 0x40) > 0) y -= baseline[id];
			else if ((anchor & 0x2) > 0) y -= lineHeight[id] >> 1;
			
			// The clip is saved here because each glyph narrows it and the saved values restore it
			// afterwards.
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			for (int i = 0; i < strLen; i++)
			{
				char ch2 = chars[i];
				if (ch2 == ' ') x += cellWidth[id] >> 1;
				
				else if (ch2 == '@')
				{
					Engine.inlineIcon.draw(g, x, y);
					x += Engine.inlineIcon.width;
				}
				
				else
				{
					int index;
					
					// A character missing from the set is retried in upper case; for example, a
					// missing 'a' tries 'A'.
					if ((index = indexOfChar(id, ch2)) == -1)
					{
						char ch3;
						if ((ch3 = Character.toUpperCase(ch2)) != '?') ch2 = ch3;
						
						index = indexOfChar(id, ch2);
					}
					
					
					if (index == -1)
					{

						// Characters still not found are drawn as a white box half a cell wide and
						// advance x by that half cell, matching the width stringWidth counts for
						// them.
						g.setColor(16777215);
						g.fillRect(x + 1, y + 1, (cellWidth[id] >> 1) - 1, lineHeight[id] - 1);
						
						x = (x + (cellWidth[id] >> 1));
						
					}
					
					else
					{
						Glyph g2 = glyphs[id][index];
						// The narrowed clip keeps neighbouring glyphs of the shared image from
						// showing through.
						g.clipRect(x, y, g2.width, lineHeight[id]);
						g2.draw(g, x, y);
						g.setClip(cx, cy, cw, ch);
						
						x += g2.width + spacing[id]; 
					}
				}
			}
		}
		
		else
		{
			int color;
			Font f = GameScreen.fonts[GameScreen.fontStyles[id * 2 + 0]];
			
			if ((anchor & 0x1) > 0) x -= f.stringWidth(str) >> 1;
			else if ((anchor & 0x8) > 0) x -= f.stringWidth(str);
			
			if ((anchor & 0x20) > 0) y -= lineHeight[id];
			if ((anchor & 0x40) > 0) y -= baseline[id];
			else if ((anchor & 0x2) > 0) y -= lineHeight[id] >> 1;
			
			// Here the second style entry is a colour, and -1 keeps the current colour.
			if ((color = GameScreen.fontStyles[id * 2 + 1]) != -1) g.setColor(color);
			
			g.setFont(f);
			// The text is drawn anchored top-left after the shift above, with a fixed vertical
			// offset from the font padding table.
			g.drawString(str, x, y + GameScreen.fontPadding[1], 0x14);
		}
	}
	
}
