/*
 * Drives the touch device with keys, on-screen keypad buttons, taps and a drag. The button helper
 * taps the centre coordinates the canvas keeps for each keypad button.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.press;
import static unnamed.Emulator.tap;

import org.junit.BeforeClass;
import org.junit.Test;

// The default device: a touch screen
public class ScreenTest {
	@BeforeClass
	public static void start() {
		Emulator.start(null);
	}

	static void button(DictionaryCanvas c, int i) throws Exception {
		tap(c.buttonX[i], c.buttonY[i]);
	}

	@Test
	public void typingByMultiTapLettersAndKeypadThenClrAndSelectSearches() throws Exception {
		DictionaryCanvas c = Emulator.behindCheck();
		// Nothing loads, and four entries stay cached, one for each start page.
		press(-5);	// an empty field does nothing
		assertEquals(1, c.currentEntry);
		assertFalse(c.loader.loading);
		assertEquals(4, c.entryCount);

		press('2');
		// A second press of the same key within a second moves to the next letter, so a becomes b.
		press('2');	// b
		press('O');	// o
		button(c, 10);
		button(c, 10);
		button(c, 10);	// y
		button(c, 10);	// z
		button(c, 3);	// Clr
		// Mode stays 10 while a page with a field is shown.
		assertEquals(10, ScreenRenderer.mode);
		button(c, 0);	// MENU selects
		assertEquals("bo", c.searchText);
		assertEquals(10, c.entryIds[c.currentEntry]);
		// The results page has no field, so the keypad goes away.
		assertEquals(0, ScreenRenderer.mode);
	}

	@Test
	public void arrowsMoveFocusOrScrollALongPageAndDragScrollsIt() throws Exception {
		DictionaryCanvas c = Emulator.behindCheck();
		press(-2);	// from the field to Back
		// Key type 3 means Select on a link; 6 means the field is focused.
		assertEquals(3, ScreenRenderer.leftKeyType);
		press(-1);
		assertEquals(6, ScreenRenderer.leftKeyType);
		press('b');
		press(-5);
		assertTrue(ScreenRenderer.wrapped);
		press(-2);
		// Back starts more than one line below the shown ones, so down scrolls by a line and focus
		// stays where it is.
		assertEquals(1, ScreenRenderer.scroll);
		press(-1);
		press(-1);
		assertEquals(0, ScreenRenderer.scroll);
		c.pointerPressed(50, 150);
		c.pointerDragged(50, 135);
		c.pointerReleased(50, 125);	// 25 px up: two lines, the last part on release
		assertEquals(2, ScreenRenderer.scroll);
		assertEquals(10, c.entryIds[c.currentEntry]);
	}

	@Test
	public void tapsFollowLinksAndTheSoftKeyBarGoesBack() throws Exception {
		DictionaryCanvas c = Emulator.behindCheck();
		// Lines are 16 px from y 16, so this is the third line, which is Back on the search page
		// and Help on home.
		tap(20, 16 + 2*16 + 8);	// Back, under the field
		assertEquals(0, c.currentEntry);
		assertEquals(0, ScreenRenderer.mode);
		tap(20, 16 + 2*16 + 8);	// Help
		assertEquals(3, c.currentEntry);
		// A release in the right half of the bottom 14 px goes back while the keypad is hidden.
		tap(c.getWidth() - 10, c.getHeight() - 5);
		assertEquals(0, c.currentEntry);
	}
}
