package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import hello.HelloMidlet;

//=============================================================================
//	Emulator — test helper: starts the real MIDlet in MicroEmulator, which
//	refuses at its source check, then builds the screen behind the check as
//	startApp does after it. main() does the same in the emulator's window.
//=============================================================================
public final class Emulator {
	public static HelloMidlet	midlet;
	public static DictionaryCanvas	canvas;

	//--- Headless start; device is null for the default touch device ---
	public static HelloMidlet start(String device) {
		// null runs the default touch device.
		Headless.main(device == null ? new String[] {"--usesystemclassloader", "hello.HelloMidlet"}
			: new String[] {"--usesystemclassloader", "--device", device, "hello.HelloMidlet"});
		return midlet = (HelloMidlet)MIDletBridge.getCurrentMIDlet();
	}

	//--- What startApp does after the check, then init() as run() does ---
	public static DictionaryCanvas behindCheck() throws Exception {
		Display d = Display.getDisplay(midlet);
		canvas = new DictionaryCanvas(d, midlet);
		midlet.canvas = canvas;
		canvas.setFullScreenMode(true);
		d.setCurrent(canvas);
		canvas.setFullScreenMode(true);
		canvas.init();
		settle();
		return canvas;
	}

	//--- Wait for the loader to answer ---
	public static void settle() throws Exception {
		// Waits up to 200 × 20 ms = 4 s, while loading or while currentEntry is still -1.
		for (int i = 0; i < 200 && (canvas.loader.loading || canvas.currentEntry == -1); i++) Thread.sleep(20);
		Thread.sleep(50);
	}

	//--- A key as a user presses it: down, then up ---
	public static void press(int code) throws Exception {
		// Key down then key up, then settle so the next step sees the answer.
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		settle();
	}

	public static void tap(int x, int y) throws Exception {
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		settle();
	}

	//--- A try in the window, with the emulator's arguments:
	//    mvn test-compile exec:exec -Dexec.classpathScope=test -Drun.main=unnamed.Emulator ---
	public static void main(String[] args) throws Exception {
		String[] a = new String[args.length + 1];
		a[0] = "--usesystemclassloader";
		System.arraycopy(args, 0, a, 1, args.length);
		org.microemu.app.Main.main(a);
		while (!(MIDletBridge.getCurrentMIDlet() instanceof HelloMidlet)) Thread.sleep(100);
		midlet = (HelloMidlet)MIDletBridge.getCurrentMIDlet();
		behindCheck();
	}
}
