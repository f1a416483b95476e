package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

//=============================================================================
//	DictionaryReader — the dictionary in memory.
//
//	key.txt holds the sorted headwords, one a line; dict1..dict5 hold their
//	meanings, one a line, in the same order. Lines are kept as byte[] in the
//	one-byte text encoding (32-126 ASCII, 128-255 U+0980 + (b - 128)).
//=============================================================================
public final class DictionaryReader {
	public static Vector	words	= new Vector();
	public static Vector	meanings	= new Vector();

	//--- Read the headwords, at most size bytes; starts a new dictionary ---
	public static void load(InputStream in, int size) throws IOException {
		// Clearing both lists keeps meaning i aligned with word i when meanings files are appended
		// afterwards.
		words.removeAllElements();
		meanings.removeAllElements();
		readLines(in, size, words);
	}

	//--- Append one meanings file ---
	public static void load(InputStream in) throws IOException {
		// Meanings attach to words by index, so dict1..dict5 must be loaded in order.
		readLines(in, Integer.MAX_VALUE, meanings);
	}

	//--- Split UTF-8 text into lines of the one-byte encoding ---
	private static void readLines(InputStream in, int size, Vector to) throws IOException {
		byte[] b = new byte[4096];
		int len = 0, n;
		while (len < size && (n = in.read(b, len, Math.min(b.length - len, size - len))) > 0) {
			len += n;
			// A full buffer is doubled so the next read never asks for 0 bytes, which would end
			// the loop early.
			if (len == b.length) {
				byte[] nb = new byte[len * 2];
				System.arraycopy(b, 0, nb, 0, len);
				b = nb;
			}
		}
		in.close();
		// Each character yields at most one output byte, so len bytes always suffice.
		byte[] line = new byte[len];
		int out = 0;
		for (int i = 0; i < len; i++) {
			int c = b[i] & 0xFF;
			// This handles a three-byte UTF-8 sequence. A lead byte too near the end is kept as is
			// and then dropped by the filters below.
			if (c >= 0xE0 && i + 2 < len) {
				c = ((c & 0x0F) << 12) | ((b[i+1] & 0x3F) << 6) | (b[i+2] & 0x3F);
				i += 2;
			} else if (c >= 0xC0 && i + 1 < len) {
				c = ((c & 0x1F) << 6) | (b[i+1] & 0x3F);
				i++;
			}
			// A last line with no closing \n is never added.
			if (c == '\n') {
				byte[] l = new byte[out];
				System.arraycopy(line, 0, l, 0, out);
				to.addElement(l);
				out = 0;
			} else if (c >= 32 && c <= 126) {
				line[out++] = (byte)c;
			} else if (c >= 0x980 && c < 0xA00) {
				line[out++] = (byte)(c - 0x980 + 128);
			}
		}
	}
}
