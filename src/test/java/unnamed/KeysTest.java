package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.press;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The keys-only device: soft keys instead of the touch keypad
public class KeysTest {
	@Test
	public void softKeysWorkLinksAndHistoryAndExitEndsTheMidlet() throws Exception {
		// keys.xml is a device without a pointer.
		Emulator.start("org/microemu/device/default/keys.xml");
		DictionaryCanvas c = Emulator.behindCheck();
		assertFalse(UiLayout.pointerSupported);
		// Found from their key names: the right key goes back, the left one selects
		assertEquals(-7, c.leftSoftKey);
		assertEquals(-6, c.rightSoftKey);

		press('2');
		assertEquals(5, ScreenRenderer.rightKeyType);
		press(c.leftSoftKey);	// Clr
		assertEquals(1, ScreenRenderer.rightKeyType);
		press(c.leftSoftKey);	// Back
		assertEquals(0, c.currentEntry);

		press(c.rightSoftKey);	// Colours, focused as the field was
		assertEquals(2, c.currentEntry);
		press(c.leftSoftKey);
		press(c.rightSoftKey);	// Search, focused as Sky was
		assertEquals(1, c.currentEntry);
		press('b');
		press(c.rightSoftKey);
		assertEquals(5, c.entryCount);
		press(c.leftSoftKey);
		assertEquals(1, c.currentEntry);
		// Going back from the results drops their cache entry: 5 becomes 4.
		assertEquals(4, c.entryCount);	// the results' cache rewound
		press(c.leftSoftKey);
		assertEquals(0, c.currentEntry);

		press(c.leftSoftKey);	// Exit
		// Exit ends the MIDlet, so another becomes current.
		assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
