/*
 * Runs the dictionary on the emulator's default device and checks three things: the start state, a
 * prefix search whose page is rebuilt from the bundled dictionary files, and the not-found page
 * with its Try again link. The texts and lines helpers both give one char per byte of the one-byte
 * encoding, so a page's labels and a file's lines compare as plain strings. The type helper ends
 * each word with -5, which the tests use to select the focused item.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.press;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.BeforeClass;
import org.junit.Test;

public class DictionaryTest {
	@BeforeClass
	public static void start() {
		Emulator.start(null);
	}

	// The text items of a page, each as its bytes' chars, one a line
	static String texts(byte[] d, int p, int end) {
		StringBuilder s = new StringBuilder();
		// Steps over one item at a time: tag, length byte and label, plus a link's length-prefixed
		// command or a setting's value byte. For example, a link "Help" with command {0, 3} takes
		// 2 + 4 + 1 + 2 = 9 bytes.
		for (; p < end; p += 2 + (d[p+1] & 0xFF) + (d[p] == 'l' ? 1 + (d[p + 2 + (d[p+1] & 0xFF)] & 0xFF) : d[p] == 's' ? 1 : 0))
			if (d[p] == 't') s.append(new String(d, p+2, d[p+1] & 0xFF, java.nio.charset.StandardCharsets.ISO_8859_1)).append('\n');
		return s.toString();
	}

	// A dictionary file's lines in the one-byte encoding
	static String[] lines(String name) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(DictionaryTest.class.getResourceAsStream("/hello/dict_data/" + name), "UTF-8"));
		StringBuilder s = new StringBuilder();
		// Maps each char below 128 to itself and any other to c - 0x980 + 128, as DictionaryReader
		// does.
		for (int c; (c = r.read()) >= 0; ) s.append((char)(c < 128 ? c : c - 0x980 + 128));
		return s.toString().split("\n");
	}

	static void type(String word) throws Exception {
		for (char ch : word.toCharArray()) press(ch);
		press(-5);
	}

	@Test
	public void startShowsSearchPageWithHomeInHistory() throws Exception {
		DictionaryCanvas c = Emulator.behindCheck();
		assertEquals(1, c.currentEntry);
		assertEquals(1, c.historyCount);
		assertEquals(0, c.historyStack[0]);
		assertEquals(6, ScreenRenderer.leftKeyType);
	}

	@Test
	public void searchShowsEachMatchingWordWithItsMeaning() throws Exception {
		DictionaryCanvas c = Emulator.behindCheck();
		type("b");
		String[] keys = lines("key.txt");
		StringBuilder want = new StringBuilder();
		for (int f = 1, n = 0; f <= 5; f++)
			for (String meaning : lines("dict" + f + ".txt")) {
				// n runs on across dict1 to dict5, so each meaning pairs with the headword at the
				// same place in key.txt.
				if (keys[n].startsWith("b")) want.append(keys[n]).append('\n').append(meaning).append('\n');
				n++;
			}
		int e = c.currentEntry;
		assertEquals(10, c.entryIds[e]);
		assertEquals(want.toString(), texts(c.cacheData, c.entryOffsets[e], c.entryOffsets[e] + c.entryLengths[e]));
	}

	@Test
	public void unknownWordShowsNotFoundAndTryAgainRefillsTheField() throws Exception {
		DictionaryCanvas c = Emulator.behindCheck();
		type("zzz");
		// Page 200 is not cached, so its text is read from the pending buffer.
		assertEquals(-4, c.currentEntry);
		assertEquals("Not found: zzz\n", texts(c.pendingData, c.pendingStart, c.pendingEnd));
		press(-5);	// Try again
		assertEquals(1, c.currentEntry);
		// Right key type 5 (Clr) shows that the link's command refilled the field.
		assertEquals(5, ScreenRenderer.rightKeyType);
		press(-5);	// the field searches what it holds
		// A field search is command byte 1 followed by the field's text.
		assertEquals("zzz", new String(CommandBuffer.bytes, 1, CommandBuffer.length - 1));
		assertEquals(1, CommandBuffer.bytes[0]);
		// Trying again and again fills the back history; answers still come
		for (int i = 0; i < 100; i++) { press(-5); press(-5); }
		assertEquals(-4, c.currentEntry);
		assertEquals("Not found: zzz\n", texts(c.pendingData, c.pendingStart, c.pendingEnd));
	}
}
