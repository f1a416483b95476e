/*
 * On first start, the MIDlet checks an application property against an expected encoded prefix. If
 * the check fails, it stops before building any screen; otherwise it shows a full-screen
 * DictionaryCanvas and starts a thread that calls its init. A later resume only clears the paused
 * flag.
 */
package hello;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.DictionaryCanvas;

public class HelloMidlet extends MIDlet implements Runnable, CommandListener
{

	public DictionaryCanvas canvas = null;
	public boolean paused = false;

	// Decodes a property name, then shifts the property's value and compares it with an expected encoded prefix.
	private boolean isValidSource() {
		String kjs ="NKGpjz";
		kjs += ".Rjb";
		kjs += ".GEZ";

		String kjs_fixed = "";
		// Dots become hyphens, and every other character is shifted back by its 1-based position,
		// wrapping by 26 within its case.
		for(int ti = 0; ti < kjs.length(); ti++) {
			char chr = ' ';
			if((chr = kjs.charAt(ti)) == '.')
				kjs_fixed += '-';
			else
				kjs_fixed += (char)((chr >= 'a' && chr <= 'z') ? (((chr - (ti + 1)) < 'a') ? (chr + (26 - (ti + 1))) : (chr - (ti + 1))) : (((chr - (ti + 1)) < 'A') ? (chr + (26 - (ti + 1))) : (chr - (ti + 1))));
		}
		String kjv = super.getAppProperty(kjs_fixed);
		if(kjv == null) return false;
		kjv = kjv.toUpperCase();
		String mkjv = "";
		char kchr = ' ';
		// Only letters A to Z move forward by one; other characters stay as they are.
		for(int tk = 0; tk < kjv.length(); tk++)
			if((kchr = kjv.charAt(tk)) >= 'A' && kchr <= 'Z')
				mkjv += ((char)(kchr + 1));
			else
				mkjv += kchr;
		if(mkjv.startsWith("IUUQ:"))
			mkjv = mkjv.substring("IUUQ:".length());
		// Up to two leading slashes are removed.
		if(mkjv.startsWith("/"))
			mkjv = mkjv.substring(1);
		if(mkjv.startsWith("/"))
			mkjv = mkjv.substring(1);
		if(mkjv.startsWith("XXX."))
			mkjv = mkjv.substring("XXX.".length());

		if(mkjv.startsWith(("XBQ.PQFOUFDICE.DPN").toUpperCase())) return true;
		return false;
	}
	
	public void startApp()
	{
		// Resuming keeps the canvas and thread from the first start.
		if(paused) {
			paused = false;
			return;
		}
		if(!isValidSource()) {
			destroyApp(true);
			return;
		}
		System.gc();
		Display d = Display.getDisplay(this);
		canvas = new DictionaryCanvas(d, this);
		canvas.setFullScreenMode (true);
		d.setCurrent(canvas);
		canvas.setFullScreenMode (true);
		canvas.repaint();
		new Thread(this).start();
	}

	public void pauseApp()
	{
		paused = true;
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public void commandAction(Command c, Displayable d)
	{
	}

	public void run()
	{
		try {
			// Any exception from the sleep is ignored, so init still runs.
			Thread.sleep(500);
		} catch(Exception exc) {
		}
		canvas.init();
	}

}
