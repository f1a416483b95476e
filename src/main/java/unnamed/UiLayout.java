package unnamed;

import javax.microedition.lcdui.Graphics;

//=============================================================================
//	UiLayout — colour schemes, bar colours and the scroll bar.
//
//	Colour roles of a scheme: 0 bar background, 1 bar line, 2 title text,
//	3 soft key text, 4 scroll bar track, 5 page background, 6 focus and
//	scroll thumb, 7 link text, 9 focused text, 10 page text, 13 field
//	background, 15 field border, 16 field text.
//=============================================================================
public final class UiLayout {
	public static boolean	pointerSupported	= false;
	public static int	softKeyHeight	= 14;
	public static int	width;
	public static int	height;
	public static int	barWidth	= 3;
	/**
	 * 19 roles per scheme; setColors() replaces a whole row.
	 */
	public static int[][]	schemes	= new int[6][19];
	public static int	scheme	= 0;

	public static void setBounds(int w, int h) {
		width	= w;
		height	= h;
	}

	public static void setColors(int n, int c0, int c1, int c2, int c3, int c4, int c5, int c6, int c7, int c8, int c9,
			int c10, int c11, int c12, int c13, int c14, int c15, int c16, int c17, int c18) {
		int[] c = {c0, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12, c13, c14, c15, c16, c17, c18};
		// n must be 0-5.
		schemes[n] = c;
	}

	//--- Applies the one saved setting: colour scheme n (0-5, else 0) ---
	public static void setColorScheme(int n) {
		scheme = (n >= 0 && n < 6) ? n : 0;
	}

	//--- Places the scroll bar; the flag is not used by this layout ---
	public static void layout(boolean unused) {
		// ScreenRenderer's text width and the scroll bar both read barWidth, so it must be set
		// before a page is laid out.
		barWidth = pointerSupported ? 6 : 3;
	}

	public static int color(int role) {	return schemes[scheme][role];	}
	public static int background() {	return color(0);	}
	public static int border() {	return color(1);	}
	public static int text() {	return color(2);	}
	public static int softKeyColor() {	return color(3);	}

	//--- Scroll bar at the right edge from y 16 down to height-14-offset ---
	public static void drawBar(Graphics g, int offset) {
		// For example, height 320 with offset 0 gives h = 320 - 14 - 0 - 16 = 290.
		int x = width - barWidth, top = 16, h = height - 14 - offset - top;
		g.setColor(color(4));
		g.fillRect(x, top, barWidth, h);
		int total = ScreenRenderer.lineCount, shown = ScreenRenderer.visibleLines();
		// With no thumb when everything fits, total is never 0 below.
		if (total <= shown) return;
		g.setColor(color(6));
		// For example, h 290, 40 lines, 18 shown and scroll 10 give a thumb at 16 + 72 that is 130
		// px tall.
		g.fillRect(x, top + h * ScreenRenderer.scroll / total, barWidth, Math.max(4, h * shown / total));
	}
}
