/*
 * Checks that a plain start leaves no canvas and nothing on the display, and that a pause followed
 * by startApp keeps the canvas built behind the check.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import hello.HelloMidlet;

public class MidletTest {
	@Test
	public void checkRefusesPlainStartAndPauseKeepsScreenBehindIt() throws Exception {
		HelloMidlet m = Emulator.start(null);
		assertNull(m.canvas);
		assertNull(Display.getDisplay(m).getCurrent());

		DictionaryCanvas c = Emulator.behindCheck();
		m.pauseApp();
		m.startApp();
		assertFalse(m.paused);
		assertSame(c, m.canvas);
		assertSame(c, Display.getDisplay(m).getCurrent());
	}
}
