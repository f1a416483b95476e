/*
 * Paints the canvas into an image and checks pixel colours, so a scheme shows up in what is drawn.
 * The chosen scheme is saved in Preferences record 1.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.press;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LookTest {
	@BeforeClass
	public static void start() {
		Emulator.start(null);
	}

	// The canvas painted into an image, RGB
	static int[] shot(DictionaryCanvas c) {
		Image img = Image.createImage(c.getWidth(), c.getHeight());
		c.paint(img.getGraphics());
		int[] px = new int[c.getWidth() * c.getHeight()];
		img.getRGB(px, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
		// Alpha is masked off so only RGB is compared.
		for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
		return px;
	}

	@Test
	public void titleBarTakesSchemeColoursAndShowsTitleGlyphs() throws Exception {
		// Saving scheme 0 first keeps the result the same whatever an earlier test chose.
		Preferences.set(1, "0");
		DictionaryCanvas c = Emulator.behindCheck();
		int[] px = shot(c);
		assertEquals(0x0FA0C0, px[1]);
		int glyph = 0;
		// Counts pixels of this colour in the first 14 rows.
		for (int i = 0; i < 14 * c.getWidth(); i++) if (px[i] == 0x904000) glyph++;
		assertTrue("title pixels: " + glyph, glyph > 100);
	}

	@Test
	public void chosenColourSchemeIsAppliedSavedAndRestored() throws Exception {
		DictionaryCanvas c = Emulator.behindCheck();
		press(-2);	// to Back
		press(-5);	// home
		press(-1);	// from Help, kept from the search page, up to Colours
		press(-5);
		assertEquals(2, c.currentEntry);
		press(-2);
		press(-2);
		press(-2);	// to the fourth scheme
		press(-5);
		assertEquals(0xDD8844, shot(c)[1]);
		assertEquals("3", Preferences.get(1));

		// This resets only the scheme in memory, so the next check passes only if a new canvas
		// reapplies the saved value.
		UiLayout.setColorScheme(0);
		assertEquals(0xDD8844, shot(Emulator.behindCheck())[1]);
	}
}
