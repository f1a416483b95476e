package unnamed;

//=============================================================================
//	DictionaryLoader — answers a query with page records, on its own thread.
//
//	A record is marker 1, a two-byte big-endian size, then the entry id and
//	the page: items of a tag byte and a length-prefixed label; a link adds
//	its command, a setting its value. Ids under 200 are cached by the
//	canvas; 200 and up are shown once.
//=============================================================================
public final class DictionaryLoader implements Runnable {
	/**
	 * Set before the thread starts and cleared just before the final -1 callback; Emulator.settle
	 * polls it.
	 */
	public boolean	loading	= false;
	public DictionaryCanvas	canvas;
	public int	size;
	public String	query	= "";
	private byte[]	data;
	private int	len;
	private int	recordStart;

	public static String[]	colourNames	= {"Sky", "Slate", "Light", "Sunset", "Olive", "Forest"};

	public DictionaryLoader(DictionaryCanvas c, int size) {
		canvas	= c;
		this.size	= size;
	}

	public void load(String q) {
		query	= q;
		loading	= true;
		new Thread(this).start();
	}

	public void run() {
		// A new buffer for each answer; size bytes must hold every record one answer writes.
		data	= new byte[size];
		len	= 0;
		if (query.equals("?dict.nclp")) startPages();
		else lookUp(query);
		// The records go first, then loading is cleared, then -1 tells the canvas the answer is
		// complete.
		canvas.onDataReceived(0, data, len);
		loading	= false;
		canvas.onDataReceived(-1, null, 0);
	}

	//--- Pages 0-3: home, search, colours, help ---
	private void startPages() {
		begin(0);
		link("Search", new byte[] {0, 1});
		link("Colours", new byte[] {0, 2});
		link("Help", new byte[] {0, 3});
		item('b', "Exit");
		end();

		begin(1);
		item('t', "Type an English word:");
		item('f', "q");
		item('b', "Back");
		end();

		begin(2);
		for (int i = 0; i < colourNames.length; i++) {
			item('s', colourNames[i]);
			// A setting's value byte is the scheme index, in colourNames' order.
			data[len++] = (byte)i;
		}
		item('b', "Back");
		end();

		begin(3);
		item('t', "Type with the keys 2-9 (press again for the next letter) or the letter keys.");
		item('t', "Clr deletes the last letter.");
		item('t', "Select looks the word up.");
		item('t', "Back goes to the page before.");
		item('b', "Back");
		end();
	}

	//--- Page 10: up to five headwords that start with q and their meanings;
	//    page 200 when there are none ---
	private void lookUp(String q) {
		int n = 0;
		for (int i = 0; i < DictionaryReader.words.size() && n < 5; i++) {
			byte[] w = (byte[])DictionaryReader.words.elementAt(i);
			if (!new String(w).startsWith(q)) continue;
			// The record opens only on the first match, so when nothing matches, page 200 is
			// written instead.
			if (n++ == 0) begin(10);
			text(w);
			// There may be fewer meanings than headwords; a word past the last meaning is shown
			// alone.
			if (i < DictionaryReader.meanings.size()) text((byte[])DictionaryReader.meanings.elementAt(i));
		}
		if (n == 0) {
			begin(200);
			item('t', "Not found: " + q);
			// Command 0, 1 and then "?q=" plus the query reopens page 1 with the field holding q
			// again.
			link("Try again", ("\0\1?q=" + q).getBytes());
		}
		// Both branches share this Back item; end() closes whichever record begin() opened.
		item('b', "Back");
		end();
	}

	//--- Record and item writers ---
	private void begin(int id) {
		data[len++]	= 1;
		recordStart	= len;
		// Two bytes reserved for the size, which end() fills in.
		len	+= 2;
		data[len++]	= (byte)id;
	}

	private void end() {
		// The size counts from the id byte to the end, not the marker or the size bytes. For
		// example, an id plus one item with a 5-byte label gives 1 + 2 + 5 = 8.
		int n = len - recordStart - 2;
		data[recordStart]	= (byte)(n >> 8);
		data[recordStart+1]	= (byte)n;
	}

	private void item(char tag, byte[] b, int start, int end) {
		data[len++]	= (byte)tag;
		// One length byte, so a label longer than 255 bytes would wrap; text() splits long text
		// for this reason.
		data[len++]	= (byte)(end - start);
		System.arraycopy(b, start, data, len, end - start);
		len	+= end - start;
	}

	private void item(char tag, String s) {
		// s.length() counts chars, which equals the byte count only for one-byte text such as
		// these ASCII labels.
		item(tag, s.getBytes(), 0, s.length());
	}

	// A label holds at most 255 bytes, so longer text takes several items
	private void text(byte[] b) {
		for (int i = 0; i < b.length; i += 255)
			item('t', b, i, Math.min(i + 255, b.length));
	}

	private void link(String label, byte[] command) {
		item('l', label);
		// A command is also length-prefixed by one byte.
		data[len++]	= (byte)command.length;
		System.arraycopy(command, 0, data, len, command.length);
		len	+= command.length;
	}
}
