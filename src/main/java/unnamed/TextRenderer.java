package unnamed;

import javax.microedition.lcdui.Graphics;

//=============================================================================
//	TextRenderer — the bitmap font.
//
//	Font layout (unicode_font.vtmf): one byte, the rows of every glyph; then
//	per glyph its byte value, advance, signed x offset, bitmap width and its
//	rows, each (width+7)/8 bytes, high bit leftmost. Text is one byte a
//	character: 32-126 ASCII, 128-255 U+0980 + (b - 128).
//=============================================================================
public final class TextRenderer {
	public static byte[]	font	= new byte[0];
	public static int	rows	= 0;
	public static int[]	glyphAt	= new int[256];		// offset of each glyph, -1 when missing

	//--- Copy the font out of the buffer, which is reused as the page cache ---
	public static void load(byte[] data, int len) {
		font = new byte[len];
		System.arraycopy(data, 0, font, 0, len);
		// Each glyph takes 4 + rows * ((width + 7) / 8) bytes. For example, width 10 and 12 rows
		// gives 4 + 12 * 2 = 28.
		rows = font[0];
		for (int i = 0; i < 256; i++) glyphAt[i] = -1;
		// p + 3 < len stops at a cut-off header; a later glyph with the same value replaces an
		// earlier one.
		for (int p = 1; p + 3 < len; p += 4 + rows * ((font[p+3] + 7) / 8))
			glyphAt[font[p] & 0xFF] = p;
	}

	//--- Advance of one character ---
	public static int charWidth(byte b) {
		int p = glyphAt[b & 0xFF];
		// A missing glyph has advance 0, so it takes no room when wrapping.
		return p < 0 ? 0 : font[p+1];
	}

	//--- Width of a run of characters ---
	public static int textWidth(byte[] t, int start, int end) {
		int w = 0;
		while (start < end) w += charWidth(t[start++]);
		return w;
	}

	//--- Draw a length-prefixed string in [start, end) on a 16 px line from y,
	//    clipped to width, centred in it when asked ---
	public static void drawText(Graphics g, byte[] t, int start, int end, int x, int y, int width, boolean centre) {
		// start is the length byte, which is skipped; end bounds the text instead.
		int w = 0, n = start+1;
		while (n < end && w + charWidth(t[n]) <= width) w += charWidth(t[n++]);
		// Centred on the clipped width. For example, width 100 and text 60 gives x + 20.
		if (centre) x += (width - w) / 2;
		drawLine(g, t, start+1, n, x, y);
	}

	//--- Draw the characters in [start, end) from (x, y) in the current colour ---
	public static void drawLine(Graphics g, byte[] t, int start, int end, int x, int y) {
		for (; start < end; start++) {
			int p = glyphAt[t[start] & 0xFF];
			if (p < 0) continue;
			// The x offset is signed, so a glyph may start left of x.
			int bw = font[p+3], nb = (bw + 7) / 8, gx = x + font[p+2];
			for (int r = 0, q = p+4; r < rows; r++, q += nb) {
				// Runs of set bits become one rectangle each
				int run = -1;
				// i runs up to bw so that a run touching the right edge is closed.
				for (int i = 0; i <= bw; i++) {
					boolean on = i < bw && (font[q + i/8] & (0x80 >> (i%8))) != 0;
					if (on && run < 0) run = i;
					else if (!on && run >= 0) {
						g.fillRect(gx + run, y + r, i - run, 1);
						run = -1;
					}
				}
			}
			x += font[p+1];
		}
	}
}
