package unnamed;

import javax.microedition.lcdui.Graphics;

//=============================================================================
//	ScreenRenderer — lays out, draws and works the shown page.
//
//	A page is a run of items: a tag byte and a length-prefixed label; a
//	link ('l') adds its command, a setting ('s') its value byte. 't' is
//	text, 'b' back, 'f' the search field, named by its one-byte label.
//	Lines are 16 px from y 16 down to the bottom bar.
//=============================================================================
public final class ScreenRenderer {
	public static int	mode	= 0;		// 10 while the touch keypad shows
	public static boolean	touchMode	= false;
	public static int	leftKeyType	= 0;		// left soft key: 6 Ans, 3 Select, 0 none
	public static int	rightKeyType	= 1;		// right soft key: 5 Clr, 1 Back
	public static boolean	wrapped	= false;	// the lines run past the bottom

	public static int	width;
	public static int	height;
	public static int	scroll	= 0;		// first line shown
	public static int	lineCount	= 0;

	//--- The shown page ---
	private static byte[]	data;
	private static int	itemCount	= 0;
	private static int[]	itemTag	= new int[64];
	private static int[]	itemLabel	= new int[64];	// offset of the label's length byte
	private static int[]	itemExtra	= new int[64];	// offset of a link's command or a setting's value
	private static int[]	itemLine	= new int[64];	// first line of the item
	/**
	 * Lines map back to their items; at most 256 lines, and addLine() drops any beyond that.
	 */
	private static int[]	lineItem	= new int[256];
	private static int[]	lineStart	= new int[256];
	private static int[]	lineEnd	= new int[256];
	/**
	 * focus is the focused item and field is the 'f' item; each is -1 when absent.
	 */
	private static int	focus	= -1;
	private static int	field	= -1;

	//--- Field text and multi-tap ---
	private static byte[]	fieldText	= new byte[20];
	private static int	fieldLength	= 0;
	private static int	lastKey	= -1;
	private static long	lastTime	= 0;
	private static String[]	keyLetters	= {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};

	public static void setSize(int h, int w) {
		height	= h;
		width	= w;
	}

	// The keypad takes the bottom while it shows, else the soft key bar
	private static int bottom() {
		// For example, height 320 with the soft key bar gives a bottom of 306.
		return height - ((mode == 10 && UiLayout.pointerSupported) ? UiLayout.softKeyHeight : 14);
	}

	public static int visibleLines() {
		// Whole 16 px lines only. For example, bottom 306 gives (306 - 16) / 16 = 18 lines.
		return (bottom() - 16) / 16;
	}

	private static int lastLine(int i) {
		// An item's last line is one before the next item's first line.
		return (i+1 < itemCount ? itemLine[i+1] : lineCount) - 1;
	}

	//====================================================================
	//	       LAYOUT
	//====================================================================

	// A fresh page (reflow false) starts at the top, focused on its first
	// focusable item, with an empty field; reflow keeps all three.
	public static void showText(byte[] d, int start, int end, boolean home, boolean reflow) {
		data	= d;
		itemCount	= 0;
		lineCount	= 0;
		field	= -1;
		// Leaves room for the scroll bar and a 4 px margin.
		int textWidth = width - UiLayout.barWidth - 4;
		// Items past 64 are ignored.
		for (int p = start; p < end && itemCount < itemTag.length; itemCount++) {
			int tag = d[p], label = p+1;
			// p steps past the tag, the length byte and the label, so itemExtra points just after
			// the label.
			p	= label + 1 + (d[label] & 0xFF);
			itemTag[itemCount]	= tag;
			itemLabel[itemCount]	= label;
			itemExtra[itemCount]	= p;
			itemLine[itemCount]	= lineCount;
			// A link skips its length-prefixed command; a setting skips its one value byte.
			if (tag == 'l') p += 1 + (d[p] & 0xFF);
			else if (tag == 's') p++;
			if (tag == 'f') {
				field	= itemCount;
				// The field takes one empty line; its text is drawn from fieldText, not data.
				addLine(itemCount, p, p);
				continue;
			}
			// Wrap the label at spaces
			int s = label+1, e = itemExtra[itemCount];
			do {
				int w = 0, cut = s, space = -1;
				// Takes as many characters as fit in textWidth.
				while (cut < e && w + TextRenderer.charWidth(d[cut]) <= textWidth) {
					if (d[cut] == ' ') space = cut;
					w	+= TextRenderer.charWidth(d[cut++]);
				}
				// When the text runs on, the line breaks at the last space that fits, unless that
				// space is the first character.
				if (cut < e && space > s) cut = space;
				// A character wider than the line still gets a line to itself, so the loop always
				// advances.
				if (cut == s && cut < e) cut++;
				addLine(itemCount, s, cut);
				// Spaces at the start of the next line are skipped.
				for (s = cut; s < e && d[s] == ' '; s++);
			} while (s < e);
		}
		// On a touch screen the keypad shows exactly when the page has a field.
		if (touchMode) mode = field >= 0 ? 10 : 0;
		// A kept focus must still point at a focusable item of the new layout.
		if (!reflow || focus >= itemCount || focus < 0 || itemTag[focus] == 't') {
			focus	= -1;
			moveFocus(1);
		}
		if (!reflow) {
			scroll	= 0;
			fieldLength	= 0;
			lastKey	= -1;
		}
		// Clamped to 0..lineCount - visibleLines(); for example, 30 lines with 18 shown allows
		// 0-12.
		scroll	= Math.max(0, Math.min(scroll, lineCount - visibleLines()));
		wrapped	= lineCount > visibleLines();
		update();
	}

	private static void addLine(int item, int start, int end) {
		if (lineCount == lineItem.length) return;
		lineItem[lineCount]	= item;
		lineStart[lineCount]	= start;
		lineEnd[lineCount++]	= end;
	}

	// Soft key types follow the focus and the field
	private static void update() {
		// 6 when the field is focused, 3 on another focusable item, 0 when nothing is focusable.
		leftKeyType	= focus < 0 ? 0 : (focus == field ? 6 : 3);
		rightKeyType	= (field >= 0 && fieldLength > 0) ? 5 : 1;
	}

	public static void setField(byte name, byte[] b, int start, int end) {
		// Only the field whose one-byte label equals name is filled; a page without one ignores
		// the call.
		if (field < 0 || data[itemLabel[field]+1] != name) return;
		// Text longer than 20 bytes is cut to 20.
		fieldLength	= Math.min(end - start, fieldText.length);
		System.arraycopy(b, start, fieldText, 0, fieldLength);
		lastKey	= -1;
		update();
	}

	//====================================================================
	//	       INPUT
	//====================================================================

	// Returns 0 when the screen changed, -1 when nothing happened, or the
	// action of the selected item: 1 follow CommandBuffer, 5 back, 6 setting.
	public static int sendKey(int k) {
		// -2 and 2 give a direction of -1 or 1; the page scrolls only when the focus cannot move.
		if (k == -2 || k == 2) return moveFocus(k/2) ? 0 : scrollLine(k/2);
		if (k == 0) return select();
		if (field < 0) return -1;
		// Key 58 deletes the last letter and ends any multi-tap.
		if (k == 58) {
			if (fieldLength == 0) return -1;
			fieldLength--;
			lastKey	= -1;
		} else if (k >= '2' && k <= '9') {
			String letters = keyLetters[k-'2'];
			long now = System.currentTimeMillis();
			// The same key within a second cycles the last letter. lastKey is reset by Clr,
			// setField and showText, so that letter is always present.
			if (k == lastKey && now - lastTime < 1000) {
				int at = letters.indexOf(fieldText[fieldLength-1]);
				// (at + 1) % length wraps around; for example, pressing 2 four times gives a, b,
				// c, a.
				fieldText[fieldLength-1] = (byte)letters.charAt((at+1) % letters.length());
			} else if (!append(letters.charAt(0))) return -1;
			lastKey	= k;
			lastTime	= now;
		} else if (k >= 'a' && k <= 'z') {
			if (!append((char)k)) return -1;
			// A letter key ends any multi-tap.
			lastKey	= -1;
		} else return -1;
		update();
		return 0;
	}

	private static boolean append(char c) {
		if (fieldLength == fieldText.length) return false;
		fieldText[fieldLength++] = (byte)c;
		return true;
	}

	// 0 while a multi-tap letter can still change
	public static int isReady() {
		return (lastKey >= 0 && System.currentTimeMillis() - lastTime < 1000) ? 0 : 1;
	}

	// Focus the next focusable item in that direction when it starts at most
	// one line past the shown ones, scrolling it into view
	private static boolean moveFocus(int dir) {
		int shown = visibleLines();
		for (int i = focus + dir; i >= 0 && i < itemCount; i += dir) {
			if (itemTag[i] == 't') continue;
			// Stops when the next focusable item starts more than one line beyond the view (or
			// ends more than one line above it), so the caller scrolls instead.
			if (focus >= 0 && (dir > 0 ? itemLine[i] > scroll + shown : lastLine(i) < scroll - 1)) return false;
			focus	= i;
			// For an item taller than the view, the next line wins and its end is shown.
			if (itemLine[i] < scroll) scroll = itemLine[i];
			if (lastLine(i) >= scroll + shown) scroll = lastLine(i) - shown + 1;
			update();
			return true;
		}
		return false;
	}

	private static int scrollLine(int dir) {
		int s = scroll + dir;
		// Valid range is 0..lineCount - visibleLines().
		if (s < 0 || s > lineCount - visibleLines()) return -1;
		scroll	= s;
		return 0;
	}

	private static int select() {
		if (focus < 0) return -1;
		int tag = itemTag[focus], x = itemExtra[focus];
		byte[] cmd = CommandBuffer.bytes;
		if (tag == 'l') {
			// A command is at most 255 bytes, so the zero written at bytes[length] fits in 258.
			CommandBuffer.length	= data[x] & 0xFF;
			System.arraycopy(data, x+1, cmd, 0, CommandBuffer.length);
		} else if (tag == 'f' && fieldLength > 0) {
			// Field command: byte 1 and then the letters. For example, "bo" gives 1, 'b', 'o' with
			// length 3.
			cmd[0]	= 1;
			System.arraycopy(fieldText, 0, cmd, 1, fieldLength);
			CommandBuffer.length	= fieldLength + 1;
		} else if (tag == 's') {
			// A setting's value goes in bytes[0] only; length is left unchanged.
			cmd[0]	= data[x];
			return 6;
		} else return tag == 'b' ? 5 : -1;
		cmd[CommandBuffer.length]	= 0;
		return 1;
	}

	// type 1 press, 3 release
	public static int handlePointer(int type, int x, int y) {
		// A release on the soft key bar, while the keypad is hidden: left half gives 1, right half
		// gives 5.
		if (type == 3 && mode != 10 && y >= height - 14) return x < width/2 ? 1 : 5;
		int line = scroll + (y - 16) / 16;
		if (y < 16 || y >= bottom() || line >= lineCount) return -1;
		int i = lineItem[line];
		if (itemTag[i] == 't') return -1;
		if (type == 1) {
			focus	= i;
			update();
			return 0;
		}
		// A press focuses the item; only a release on that same item follows it.
		return (type == 3 && i == focus) ? 1 : -1;
	}

	//====================================================================
	//	       DRAWING
	//====================================================================

	public static void render(Graphics g) {
		int right = width - UiLayout.barWidth;
		g.setColor(UiLayout.color(5));
		g.fillRect(0, 16, width, bottom() - 16);
		for (int l = scroll; l < lineCount && l < scroll + visibleLines(); l++) {
			int i = lineItem[l], y = 16 + (l - scroll) * 16, tag = itemTag[i];
			if (tag == 'f') {
				g.setColor(UiLayout.color(13));
				g.fillRect(2, y+1, right-5, 14);
				g.setColor(UiLayout.color(i == focus ? 6 : 15));
				g.drawRect(2, y+1, right-5, 14);
				g.setColor(UiLayout.color(16));
				TextRenderer.drawLine(g, fieldText, 0, fieldLength, 5, y);
				// Caret after the text, under the last letter while it can still change
				int cx = 5 + TextRenderer.textWidth(fieldText, 0, fieldLength);
				// isReady() 0 means a letter was just cycled in, so fieldLength - 1 is at least 0.
				if (isReady() == 0) g.drawLine(cx - TextRenderer.charWidth(fieldText[fieldLength-1]), y+13, cx, y+13);
				else if (i == focus) g.drawLine(cx, y+3, cx, y+12);
				continue;
			}
			if (i == focus) {
				g.setColor(UiLayout.color(6));
				g.fillRect(0, y, right, 16);
				g.setColor(UiLayout.color(9));
			} else g.setColor(UiLayout.color(tag == 't' ? 10 : 7));
			TextRenderer.drawLine(g, data, lineStart[l], lineEnd[l], 2, y);
		}
	}
}
