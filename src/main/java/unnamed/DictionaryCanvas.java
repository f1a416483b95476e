package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

//=============================================================================
//	DictionaryCanvas — main screen of the dictionary.
//
//	Holds the entry cache, navigation history, soft key and keypad layout,
//	touch and key input and all drawing. A background thread polls for
//	repaints and key repeat.
//=============================================================================
public final class DictionaryCanvas extends Canvas implements Runnable {
    //--- Data cache ---
    public int			bufferSize   = 12000;
    public byte[]		cacheData	= new byte[bufferSize];
    public int			cacheOffset	= 0;
    public byte[]		pendingData = null;
    public int			pendingStart   = 0;
    public int			pendingEnd  = 0;
    public int[]		entryOffsets = new int[100];		// byte offset in cacheData
    public int[]		entryLengths = new int[100];		// byte length
    public int[]		historyStack = new int[100];		// back-navigation stack
    public int[]		entryIds   = new int[100];	// entry id from the received data
    public int			entryCount   = 0;
    public int			historyCount   = 0;
    public int			currentEntry = -1;
    public int			firstLoadedCount = 0;
    public int			entryByteEnd = 0;		// byte offset boundary after initial load

    //--- State ---
    public int			canvasWidth;
    public int			canvasHeight;
    public String		searchText  = "";
    public MIDlet		midlet   = null;
    public boolean		loading	= true;
    public int			loadProgress	= 0;

    //--- Loader and title ---
    public DictionaryLoader	loader	= new DictionaryLoader(this, 8000);
    public byte[]		titleBytes   = {14, 69, 50, 66, 32, 68, 73, 67, 84, 73, 79, 78, 65, 82, 89};
    public byte[]		selectBytes   = {6, 83, 101, 108, 101, 99, 116};
    //--- Soft key labels ---
    private static int toUnsigned(byte b) { return b < 0 ? 256 + b : b; }
    public byte[]		backBytes   = {4, 66, 97, 99, 107};
    public byte[]		stopBytes   = {4, 83, 116, 111, 112};
    public byte[]		ansBytes   = {3, 65, 110, 115};
    public byte[]		menuBytes   = {4, 77, 101, 110, 117};
    public byte[]		clearBytes   = {3, 67, 108, 114};
    public byte[]		exitBytes   = {4, 69, 120, 105, 116};

    //--- Constructor ---
    public DictionaryCanvas(Display display, MIDlet owner){
	midlet   = owner;
    }

    //====================================================================
    //	       INITIALIZATION
    //====================================================================

    public final void init(){
    	initSoftKeys();

	//--- Detect whether we have a touchscreen ---
	UiLayout.pointerSupported = hasPointerEvents();

	// Touch screens start in keypad mode
	if( UiLayout.pointerSupported ){
	    ScreenRenderer.mode	 = 10;
	    ScreenRenderer.touchMode = true;
	}

	//--- Canvas dimensions ---
	canvasWidth  = getWidth();
	canvasHeight   = getHeight();

	// Touch mode: keypad area is 1/4 of screen height
	if (UiLayout.pointerSupported){
	    // 320 px tall gives 80; 480 px gives 120, capped to 108.
	    UiLayout.softKeyHeight = canvasHeight / 4;
	    if (UiLayout.softKeyHeight > 108) UiLayout.softKeyHeight = 108;
	}

	loadProgress	 = 0;
	loading	= true;
	entryByteEnd = 0;
	firstLoadedCount  = 0;
	// Reset cache
	historyCount   = 0;
	entryCount   = 0;
	cacheOffset  = 0;
	currentEntry = -1;

	//--- Load font and dictionary data ---
	try{
	    // Load the bitmap font
	    InputStream fontStream = getClass().getResourceAsStream("/hello/unicode_font.vtmf");
	    int	   fontLength  = fontStream.read(cacheData, 0, fontStream.available());

	    fontStream.close();
	    TextRenderer.load(cacheData, fontLength);

	    InputStream	dictStream = getClass().getResourceAsStream("/hello/dict_data/key.txt");
	    DictionaryReader.load(dictStream, 195000);
	    for ( int s = 1; s <= 5; s++){
		String dictName = "/hello/dict_data/dict"+String.valueOf(s)+".txt";
		dictStream = getClass().getResourceAsStream(dictName);
		DictionaryReader.load(dictStream);
		loadProgress	 = s*4;	// rough progress estimate
		repaint();
	    }
	}catch (Exception ex){
	    System.out.println("Problem loading font");
	}

	System.gc();

	layoutButtons();
	UiLayout.setBounds(canvasWidth, canvasHeight);
	UiLayout.setColors(0, 0x0FA0C0, 0xFFFFFF, 0x904000, 0xFFFFFF, 0xC0C0C0, 0xD0C0C0, 0x0FA0C0, 0xE08040, 0x606090, 0xFFFFFF, 0x606090, 0x9090C0, 0xC0B0B0, 0xFFFFFF, 0xE0E0F0, 0xC0B0B0, 0x606090, 0xFFFFFF, 0x9090C0);
	UiLayout.setColors(1, 0x496C8C, 0xC0C0C0, 0xC0C0C0, 0xFFFFFF, 0xB0B0B0, 0x9B9B99, 0x496C8C, 0xE08040, 0xC0C0C0, 0xFFFFFF, 0x404080, 0x505050, 0x808080, 0xFFFFFF, 0xE0E0F0, 0xC0B0B0, 0x606090, 0xFFFFFF, 0x9090C0);
	UiLayout.setColors(2, 0x81BBE8, 0x404040, 0x404040, 0xFFFFFF, 0xA0A0A0, 0xE6E7E3, 0x81BBE8, 0xFF8040, 0x404080, 0xFFFFFF, 0x404080, 0x9090C0, 0xA0A0C0, 0xFFFFFF, 0xE0E0F0, 0xC0B0B0, 0x606090, 0xFFFFFF, 0x9090C0);
	UiLayout.setColors(3, 0xDD8844, 0x808080, 0x404080, 0xFFFFFF, 0xC0C0C0, 0x88C2CD, 0xDD8844, 0xAF1C0C, 0x004080, 0xD0D0D0, 0x404080, 0x9090C0, 0xA0A0C0, 0xFFFFFF, 0xE0E0F0, 0xC0B0B0, 0x606090, 0xFFFFFF, 0x9090C0);
	UiLayout.setColors(4, 0x808040, 0x80C080, 0xC0C0C0, 0xFFFFFF, 0xC0C0C0, 0x9AD0CB, 0x808040, 0xCD8844, 0xC0C0C0, 0xFFFFFF, 0x404080, 0x9090C0, 0xA0A0C0, 0xFFFFFF, 0xE0E0F0, 0xC0B0B0, 0x606090, 0xFFFFFF, 0x9090C0);
	UiLayout.setColors(5, 0x008000, 0xB0B0C0, 0xC0C0C0, 0xFFFFFF, 0xA0A0A0, 0xDCB006, 0x008000, 0xE03828, 0xC0C0C0, 0xFFFFFF, 0x404080, 0x9090C0, 0xA0A0C0, 0xFFFFFF, 0xE0E0F0, 0xC0B0B0, 0x606090, 0xFFFFFF, 0x9090C0);

	//--- Load saved preference ---
	try{
	    // A missing or unparsable preference falls back to 0.
	    int saved = Integer.parseInt(Preferences.get(1));
	    UiLayout.setColorScheme(saved);
	}catch (Exception ex){
	    UiLayout.setColorScheme(0);
	}
	UiLayout.layout(false);
	// for right side scroll bar for touch mode layout
	ScreenRenderer.setSize(canvasHeight, canvasWidth);

	// Cleared before the polling thread starts so paint switches from the progress bar to the
	// screen.
	loading	= false;

	// Start the polling loop in a separate thread
	new Thread(this).start();
	// The first request goes through the loader; its data arrives in onDataReceived.
	search("?dict.nclp");
    }

    private boolean	keyHeld	= false;
    private boolean	heldUp = false;
    private int	repeatCounter	= 0;	// ticks an arrow key has been held, for key repeat
    public int[]	leftKeyCodes	= {-6, -21, 21, 105, -20, -11, -202, -1};
    public int[]	rightKeyCodes	= {-7, -22, 22, 106, -2, 0, -203, -4};
    public int[]	fireKeyCodes	= {-5, -20, 0, -5, 0, -10, -5, -26};

    //--- Touch keypad ---
    public int		pressedButton	= -1;
    public int[]	buttonX	= new int[12];
    public int[]	buttonY	= new int[12];
    public int		buttonWidth	= 20;
    public int		buttonHeight	= 20;
    private byte[]	keypadLabels	= {4, 77, 69, 78, 85, 3, 65, 66, 67, 3, 68, 69, 70, 3, 32, 32, 32, 3, 71, 72, 73, 3, 74, 75, 76,
	    3, 77, 78, 79, 4, 80, 81, 82, 83, 3, 84, 85, 86, 4, 87, 88, 89, 90};

    // Return a normalized name for a key code, or "" if the handset
    // gives no name for it.
    private String keyName(int code){
	String	name;
	// Code 0 fills unused slots in the code tables, so it must never yield a name that could
	// match.
	if (code == 0) return "";
	try {	name = getKeyName(code).toUpperCase().trim();
	}catch (Exception ex){	name = "";
	}
	return name;
    }

    // Probes the known sets of soft key codes by their key names to find
    // which codes are the left and right soft keys on this handset.
    public boolean	swapSoftKeys	= false;
    public int	leftSoftKey	= 256;
    public int	rightSoftKey	= 256;
    private void initSoftKeys(){
	int a, b, c, i, n;
	String	sa	= "";
	String	sb	= "";
	String	sc	= "";
	swapSoftKeys	= false;
	leftSoftKey = -511;
	rightSoftKey = -512;
	// The code sets are tried column by column; the first column where at least two of the three
	// key names match decides both soft keys.
	for( i = 0; i < fireKeyCodes.length; i++){
	    // -512 marks a key not found; leftSoftKey still at -511 afterwards means no soft keys,
	    // which drawSoftKeys tests as <= -256.
	    a = b = c = -512;
	    sa	= keyName(leftKeyCodes[i]);
	    sb	= keyName(rightKeyCodes[i]);
	    sc	= keyName(fireKeyCodes[i]);
	    n	= 0;
	    if (sa.indexOf("LEFT") >= 0 || sa.indexOf("SOFT1") >= 0){
		a = leftKeyCodes[i];
		n++;
	    }
	    if (sb.indexOf("RIGHT") >= 0 || sb.indexOf("SOFT2") >= 0){
		b = rightKeyCodes[i];
		n++;
	    }
	    if (sc.startsWith("SELECT") || sc.startsWith("MIDDLE")){
		c = fireKeyCodes[i];
		n++;
	    }
	    if (n >= 2){
		if (n == 3){	// Huh? seems those codes get mixed up, sometimes 
		    swapSoftKeys = false;
		    leftSoftKey	= b;
		    rightSoftKey = a;
		}else {
		    swapSoftKeys = false;
		    if (c == -512){
			if (getGameAction(a) == FIRE){
			    leftSoftKey	= b;
			}else if (getGameAction(b) == FIRE){
			    swapSoftKeys = true;	// the right key acts as fire
			    leftSoftKey	= a;
			}else {
			    rightSoftKey = a;
			    leftSoftKey	= b;
			}
		    }else {
			rightSoftKey = c;	// firing key is the right key
			if (a != -512){
			    swapSoftKeys = true;
			    leftSoftKey	= a;
			}else {
			    leftSoftKey	= b;
			}
		    }
		}
		return;
	    }
	}
    }

    //====================================================================
    //	       TOUCH / POINTER HANDLING
    //====================================================================

    public final void pointerPressed(int touchX, int touchY){
	keyHeld	= false;
	repeatCounter = 0;
	lastPointerY = touchY;
	pressedButton	= -1;

	// Find nearest keypad button to touch point (for visual feedback)
	int minDistance = 100000;
	// Nearest centre by squared distance, so a touch anywhere in the keypad band picks some
	// button.
	if( ScreenRenderer.mode == 10 && touchY >= canvasHeight-UiLayout.softKeyHeight){
	    for( int i = 0; i < 12; i++){
		int dx = touchX-buttonX[i];
		int dy = touchY-buttonY[i];
		int dist = dx*dx + dy*dy;
		if( dist < minDistance){
		    pressedButton = i;
		    minDistance	= dist;
		}
	    }
	    // Arrow buttons act at once and also start key repeat until release.
	    if (pressedButton == 7){	// up arrow
		keyHeld	= true;
		heldUp	= true;
		handleAction(-2);
	    }else if (pressedButton == 11){	// down arrow
		keyHeld	= true;
		heldUp	= false;
		handleAction(2);
	    }
	}else {
	    ScreenRenderer.handlePointer(1, touchX, touchY);
	}
	repaintScreen();
    }

    public final void pointerDragged(int touchX, int touchY){
	int	steps;
	int	j;
	int	step  = 10;

	if (ScreenRenderer.mode == 10){
	    step = 40;
	}

	// Integer division drops the remainder; a 95 px drag with step 40 gives 2 steps and -95 gives
	// -2.
	steps = (touchY-lastPointerY)/step;
	if( steps == 0 ) return;
	if( steps > 0){	// drag down scrolls up
	    for( j = 0; j < steps; j++ ) handleAction(-2);
	}else {	// drag up scrolls down
	    for( j = 0; j < -steps; j++ ) handleAction(2);
	}
	// Only whole steps are consumed, so the leftover 15 px carries into the next drag event.
	lastPointerY += steps*step;

	repaintScreen();
    }

    public final void pointerReleased(int touchX, int touchY){
	int action;

	// Stop any held arrow, then apply the last part of the drag before handling the release as a
	// tap.
	if(keyHeld) keyReleased(heldUp ? -2 : 2);
	pointerDragged(touchX, touchY);

	if( ScreenRenderer.mode	== 10
	    && touchY >= canvasHeight-UiLayout.softKeyHeight){
	    // Keypad button released — fire digit key
	    if( pressedButton == 1 || pressedButton == 2)
		keyPressed(KEY_NUM1+pressedButton);
	    else if( pressedButton == 4 || pressedButton == 5 || pressedButton == 6 )
		keyPressed(KEY_NUM1+pressedButton-1);
	    else if( pressedButton == 8 || pressedButton == 9 || pressedButton == 10 )
		keyPressed(KEY_NUM1+pressedButton-2);
	    else if( pressedButton == 3 )
		keyPressed(-8);	// delete
	    else if( pressedButton == 0 )
		handleAction(0);	// menu
	}else {
	    action = ScreenRenderer.handlePointer(3, touchX, touchY);
	    if( action == 1 ) handleAction(0);
	    else	if( action == 5 ) handleAction(-6);
	}

	pressedButton	= -1;
	repaintScreen();
    }

    // Calculate keypad button positions (3 rows of 4)
    private void layoutButtons(){
	buttonWidth  = canvasWidth/5;
	buttonHeight   = UiLayout.softKeyHeight/3;
	for( int i = 0; i < 12; i++){
	    // Columns sit at the centres of four quarter-width cells; a 240 px width gives 30, 90, 150
	    // and 210.
	    buttonX[i] = canvasWidth/8 + canvasWidth/4 * (i%4);
	    // Needs softKeyHeight already set; 108 gives rows of 36 with centres at 21, 57 and 93 px
	    // into the keypad band.
	    buttonY[i] = canvasHeight-UiLayout.softKeyHeight + ((i/4) * buttonHeight) + buttonHeight/2+3;
	}
    }

    //====================================================================
    //	       SCREEN RENDERING
    //====================================================================

    // Draw the 12-button keypad (phone keypad layout + delete + menu)
    private void drawKeypad(Graphics g){
	// Background
	g.setColor(UiLayout.background());
	g.fillRect(0, canvasHeight-UiLayout.softKeyHeight, canvasWidth, canvasHeight);
	g.setColor(UiLayout.border());
	g.drawLine(7, canvasHeight-UiLayout.softKeyHeight, canvasWidth-8, canvasHeight-UiLayout.softKeyHeight);
	int w = buttonWidth;
	int h = buttonHeight;
	for( int i = 0; i < 12; i++){
	    int x = buttonX[i];
	    int y = buttonY[i];

	    // Button fill + border
	    if( i != pressedButton )	g.setColor(0xA0A0A0);
	    else	g.setColor(0x404040);
	    g.fillRect(x-w/2+1, y-(h-4)/2+1, w-1, h-4-1);
	    g.setColor(0x000000);
	    g.drawLine(x-w/2+1, y-(h-4)/2,  x+w/2-2,  y-(h-4)/2);
	    g.drawLine(x-w/2+1,  y+(h-4)/2-1, x+w/2-2,  y+(h-4)/2-1);
	    g.drawLine(x-w/2,  y-(h-4)/2+1, x-w/2, y+(h-4)/2-2);
	    g.drawLine(x+w/2-1, y-(h-4)/2+1, x+w/2-1, y+(h-4)/2-2);

	    // Label
	    if( i != pressedButton )	g.setColor(0);
	    else	g.setColor(0xE08080);
	    int ty = y-9;
	    if( i == 0 ){
		TextRenderer.drawText(g, keypadLabels, 0, 5, x-w/2, ty, w, true);
	    }else if( i == 3 ){
		// Backspace arrow
		g.drawLine(x, y-7, x-7, y);
		g.drawLine(x, y+7, x-7, y);
		g.drawLine(x, y-7, x, y+7);
	    }else if( i < 7 ){
		// Letter groups of buttons 1, 2, 4, 5 and 6
		int start = 5+(i-1)*4, end = start+4;
		TextRenderer.drawText(g, keypadLabels, start, end, x-w/2, ty, w, true);
	    }else if( i == 7 ){
		// Up arrow
		g.drawLine(x-8, y+3, x, y-5);
		g.drawLine(x+8, y+3, x, y-5);
		g.drawLine(x-8, y+3, x+8, y+3);
	    }else if( i == 8 ){
		TextRenderer.drawText(g, keypadLabels, 29, 34, x-w/2, ty, w, true);
	    }else if( i == 9 ){
		TextRenderer.drawText(g, keypadLabels, 34, 38, x-w/2, ty, w, true);
	    }else if( i == 10 ){
		TextRenderer.drawText(g, keypadLabels, 38, 43, x-w/2, ty, w, true);
	    }else if( i == 11 ){
		// Down arrow
		g.drawLine(x-8, y-3, x, y+5);
		g.drawLine(x+8, y-3, x, y+5);
		g.drawLine(x-8, y-3, x+8, y-3);
	    }
	}
    }

    // Draw the title bar at the top of the screen
    private void drawTitleBar(Graphics g){
	g.setColor(UiLayout.background());
	g.fillRect(0, 0, canvasWidth, 16);
	g.setColor(UiLayout.border());
	g.drawLine(7, 15, canvasWidth-8, 15);
	g.setColor(UiLayout.text());
	// Narrower screens show an empty title bar.
	if( canvasWidth >= 128 )
	    TextRenderer.drawText(g, titleBytes, 0, titleBytes.length, 5, -2, canvasWidth-10, true);
    }

    // Return the label text for a soft key based on its type
    private byte[] softKeyLabel(int type){
	if( type == 6 ) return ansBytes;
	if( type == 1 ) return backBytes;
	if( type == 5 ) return clearBytes;
	if( type == 8 ) return menuBytes;
	if( type == 3 ) return selectBytes;
	return null;
    }

    // Draw the two soft key labels at the bottom of the screen
    private void drawSoftKeys(Graphics g){
	g.setColor(UiLayout.background());
	g.fillRect(0, canvasHeight-14, canvasWidth, 14);
	g.setColor(UiLayout.border());
	g.drawLine(7, canvasHeight-14, canvasWidth-8, canvasHeight-14);
	g.setColor(UiLayout.softKeyColor());
	byte[] leftLabel = null;
	byte[] rightLabel = null;
	if( loader.loading ){
	    leftLabel	= stopBytes;
	    rightLabel	= stopBytes;
	}else {
	    leftLabel	= softKeyLabel(ScreenRenderer.leftKeyType);
	    rightLabel	= softKeyLabel(ScreenRenderer.rightKeyType);
	    // On the home entry the right key exits.
	    if (currentEntry == 0) rightLabel	= exitBytes;
	}
	// No soft keys detected, so only the left label is drawn, centred.
	if( leftSoftKey <= -256 ){
	    // Handsets without soft keys
	    if (leftLabel != null)	TextRenderer.drawText(g, leftLabel, 0, leftLabel.length,  canvasWidth/2-15,  canvasHeight-16, 40, false);
	}else if ( !swapSoftKeys){
	    if (rightLabel != null)	TextRenderer.drawText(g, rightLabel, 0, rightLabel.length, canvasWidth-40, canvasHeight-16, canvasWidth-5, false);
	    if (leftLabel != null)	TextRenderer.drawText(g, leftLabel, 0,	 leftLabel.length,  5,	   canvasHeight-16, 40, false);
	}else {
	    if (leftLabel != null)	TextRenderer.drawText(g, leftLabel, 0,	 leftLabel.length,  canvasWidth-40, canvasHeight-16, canvasWidth-5, false);
	    if (rightLabel != null)	TextRenderer.drawText(g, rightLabel, 0, rightLabel.length, 5,	   canvasHeight-16, 40, false);
	}
    }

    public final void refreshView(){
	showEntry(true);
	repaintScreen();
    }

    public final void run(){
	// Exceptions are swallowed so a failing tick never ends the polling thread.
	for (;;)
	    try{
		//--- Poll for repaints and key repeat ---
		Thread.sleep(100);
		tick();
	    }catch (Exception e){}
    }

    private void search(String query){
	loader.load(query);
    }

    private void goBack(){
	if( historyCount <= 0) return;
	int prev = currentEntry;
	currentEntry = historyStack[--historyCount];

	// Going back into the initially loaded entries drops the ones loaded later
	if (prev >= firstLoadedCount && currentEntry < firstLoadedCount){
	    entryCount = firstLoadedCount;	// rewind to original size of cache
	    cacheOffset	= entryByteEnd;
	}
	showEntry(true);
	repaintScreen();
    }

    private void exit(){
	Display.getDisplay(midlet).setCurrent(null);
	midlet.notifyDestroyed();
    }

    private void showEntry(boolean reflow){
	// Only -4 and cache indices draw; any other value leaves the screen as it was.
	if( currentEntry == -4){
	    ScreenRenderer.showText(pendingData, pendingStart, pendingEnd, false, reflow);
	}else if( currentEntry >= 0 && currentEntry < entryCount){
	    // The flag marks entry 0, the home entry.
	    ScreenRenderer.showText(cacheData, entryOffsets[currentEntry], entryOffsets[currentEntry]+entryLengths[currentEntry], currentEntry == 0, reflow);
	}
    }

    // Draw the current entry, or a progress bar while loading
    public final void paint(Graphics g){
	if( !loading && !loader.loading ){
	    ScreenRenderer.render(g);
	    drawTitleBar(g);
	    if( UiLayout.pointerSupported && ScreenRenderer.mode == 10 ){
		drawKeypad(g);
		UiLayout.drawBar(g, UiLayout.softKeyHeight-14);
	    }else {
		drawSoftKeys(g);
		UiLayout.drawBar(g, 0);
	    }
	    return;
	}

	int w = getWidth(), h = getHeight();
	// Snaps to a multiple of 5, steps by 5 and wraps below 90, so the 10 px block stays inside the
	// frame; 87 becomes 0.
	if( !loading ) loadProgress	= (loadProgress-loadProgress%5+5)%90;	// advance the moving progress block
	else	if( loading && loader.loading ) loadProgress	+= 2;

	g.setColor(0xE0E0F0);
	g.fillRect(0, 0, w, h);
	g.setColor(0);
	g.drawRect((w/2)-51, (h/2)-31, 103, 16);
	g.setColor(0x8080F0);
	if( loading ) g.fillRect((w/2)-49, (h/2)-29, loadProgress, 13);
	else	g.fillRect((w/2)-49+loadProgress, (h/2)-29, 10, 13);

	if( loader.loading ){
	    drawTitleBar(g);
	    if( !UiLayout.pointerSupported || ScreenRenderer.mode != 10){
		drawSoftKeys(g);
		UiLayout.drawBar(g, 0);
	    }else {
		drawKeypad(g);
		UiLayout.drawBar(g, UiLayout.softKeyHeight-14);
	    }
	}
    }

    private void repaintScreen(){
	repaint();
    }

    private int lastPointerY = 0;

    private void tick(){
	//--- Repaint while loading or while the entry is not ready ---
	if( loader.loading ) repaintScreen();
	if( currentEntry >= 0 && ScreenRenderer.isReady() == 0 )
	    repaintScreen();
	// With 100 ms ticks the counter passes 5 on the seventh tick, so repeat starts after about 700
	// ms and then fires every tick.
	if( keyHeld && repeatCounter++ > 5)	// repeat a held arrow key
	    if( heldUp )handleAction(-2);
	    else	handleAction(2);
    }

    //--- Keyboard action dispatch ---
    private void handleAction(int cmd){
	// While loading, only select and soft key are handled, and they just redisplay the current
	// entry.
	if( loader.loading ){
	    // Stop loading
	    if( cmd == 0 || cmd == -6 ){
		showEntry(true);
		repaintScreen();
	    }
	    return;
	}
	// Detail covers cached entries, the pending entry -4 and -5; the soft key changes meaning only
	// there.
	boolean detail = currentEntry >= 0 || currentEntry == -4 || currentEntry == -5;

	if( cmd == -6 ) cmd = -1;	// soft key acts as -1

	if (cmd == -1 && detail && ScreenRenderer.rightKeyType == 5){
	    cmd	= 58;
	}else if (cmd == -1 && detail && ScreenRenderer.rightKeyType == 1){
	    // Back key
	    if (currentEntry == 0){
		exit();
		return;
	    }
	    // In touch keypad mode back from the soft key is ignored except on entry 0, where it
	    // exits.
	    if (ScreenRenderer.mode != 10 || !UiLayout.pointerSupported){
		goBack();
	    }
	    return;
	}

	int	action = -1;
	if (currentEntry == -4) action = ScreenRenderer.sendKey(cmd);
	else if (currentEntry >= 0) action = ScreenRenderer.sendKey(cmd);

	if( action == 0){
	    repaintScreen();
	}else if( action == 5){
	    // Back key
	    if (currentEntry == 0){
		exit();
	    }else {
		goBack();
	    }
	}else if( action == 6){
	    // Apply and save the chosen setting
	    int	scheme = toUnsigned(CommandBuffer.bytes[0]);
	    UiLayout.setColorScheme(scheme);
	    repaintScreen();
	    Preferences.set(1, String.valueOf(scheme));
	}else if( action == 1){
	    // Follow command
	    int pos = 0;
	    int	kind = toUnsigned(CommandBuffer.bytes[pos++]);
	    if( kind == 1){
		// Search query update
		searchText = "";
		for(; pos < CommandBuffer.length; pos++)
		    searchText = searchText+(char)CommandBuffer.bytes[pos];
		search(searchText);
	    }else if( kind == 0){
		// Navigate to entry
		int	index = toUnsigned(CommandBuffer.bytes[pos++]);
		// Ids are matched newest first; an id with no cached entry is used as the cache index as
		// it is.
		for(int idx = entryCount-1; idx >= 0; idx--)
		    if( entryIds[idx] == index){ index = idx; break;}	// map entry id to cache index

		// A repeat of the same entry is not pushed, so back does not land on the page just shown;
		// nor is anything once the stack is full.
		if( currentEntry >= 0 && currentEntry != index && historyCount < historyStack.length)	// previous had valid entry
		    historyStack[historyCount++] = currentEntry;	// Save current entry in history stack
		currentEntry = index;
		showEntry(false);

		// parse field assignments separated by & with = characters
		if( CommandBuffer.bytes[pos++] == 63 ){
		    int equalPos = 3;	// position of the last equal sign
		    int	i;
		    // i runs up to the length itself so the last field is flushed without a trailing
		    // separator; "a=xy&b=z" at 3 gives setField(bytes[3], bytes, 5, 7), then equalPos = 8.
		    for( i	= 3; i <= CommandBuffer.length; i++){
			byte c = CommandBuffer.bytes[i];
			if( i != CommandBuffer.length && c != 38 ){
			    if( c == 61) equalPos = i;	// remember the equal sign position
			}else {
			    // The field name is the single byte just before the equal sign.
			    ScreenRenderer.setField(CommandBuffer.bytes[equalPos-1], CommandBuffer.bytes, equalPos+1, i);	// value starts after equal sign
			    equalPos = i+1;
			}
		    }

		    repaintScreen();
		    return;
		}

		repaintScreen();
	    }
	}
    }

    //--- Handle key release — stop repeating hold-down key action ---
    public final void keyReleased(int code){
	keyHeld	= false;
    }

    //--- Handle key press — dispatch to handleAction ---
    public final void keyPressed(int code){
	keyHeld	= false;
	repeatCounter = 0;

	//--- Keypad entry mode: type characters for search ---
	if( currentEntry >= 0 && (code == -8 || code == -16 || code == -204 || ((code >= KEY_NUM0 && code <= KEY_NUM9) || (code >= 65 && code <= 90) || (code >= 97 && code <= 122)))){
	    int action = -1;
	    if(code >= KEY_NUM0 && code <= KEY_NUM9) action = ScreenRenderer.sendKey(code);
	    else if(code >= 65 && code <= 90) action = ScreenRenderer.sendKey(code+32);
	    else if(code >= 97 && code <= 122) action = ScreenRenderer.sendKey(code);
	    else	// used for "back" key
		handleAction(-6);
	    if(action == 0) repaintScreen();
	    return;
	}

	// used for "back" key
	if( code == leftSoftKey ){
	    handleAction(-6);
	    return;
	}
	//--- Map game action to navigation command ---
	int action = getGameAction(code);
	switch( action){
	    case	UP:
		handleAction(-2);
		keyHeld	= true;
		heldUp	= true;
		break;

	    case	DOWN:
		handleAction(2);
		keyHeld	= true;
		heldUp	= false;
		break;

	    case	FIRE:
		handleAction(0);
		break;

	    case	LEFT:
		handleAction(-1);
		break;

	    case	RIGHT:
		handleAction(0);
		break;

	    default:	// cope with handsets whose soft keys have no game action
		if( code == leftSoftKey )	handleAction(-6);
		else if( code == rightSoftKey )	handleAction(0);
	}
    }

    public final void onDataReceived(int cmd, byte[] data, int len){
	// A negative command ends the load; the current entry is redrawn as it stands.
	if (cmd < 0){
	    // finished
	    showEntry(false);
	    repaintScreen();
	    return;
	}

	//--- Track whether we received any new entries ---
	boolean	addedAny = false;
	int	pos	= 0;
	int	oldEntry = currentEntry;

	while (pos	< len)
	{
	    // Each record is a marker byte, a two-byte big-endian size and then size payload bytes;
	    // size bytes 0x01, 0x2C give 1*256+44 = 300.
	    byte marker = data[pos++];
	    int size = toUnsigned(data[pos++]);
	    size	= size*256+toUnsigned(data[pos++]);
	    int start = pos;
	    int end = pos+size;
	    pos += size;

	    if( marker == 1){
		// For marker 1 the first payload byte is the entry type, so the stored text starts one
		// byte after the size field; other markers are skipped whole.
		int type = toUnsigned(data[start++]);

		//--- Special: type 200+, or no room in the cache: shown straight from the received data ---
		if( type >= 200 || entryCount == entryIds.length || cacheOffset+end-start > cacheData.length){
			// These are not copied into the cache; the received array is kept by reference and
			// shown as entry -4.
			pendingData	= data;
			pendingStart  = start;
			pendingEnd   = end;
			if (entryCount > 0 && currentEntry >= 0 && historyCount < historyStack.length)
			    historyStack[historyCount++] = currentEntry;
			currentEntry	= -4;
			showEntry(false);
		}else {
		    //--- Regular entry: store in cache ---
		    entryIds[entryCount] = type;
		    entryOffsets[entryCount] = cacheOffset;
		    entryLengths[entryCount] = end-start;
		    System.arraycopy(data, start, cacheData, cacheOffset, end-start);
		    cacheOffset += end-start;

		    //--- Auto-show first new entry ---
		    if( !addedAny){
			if( entryCount > 0 && currentEntry >= 0 && historyCount < historyStack.length)
			    historyStack[historyCount++] = currentEntry;
			currentEntry = entryCount;
		    }

		    entryCount++;
		    addedAny  = true;
		}
	    }
	}

	//--- If first entry (home) is shown, push to history for back-arrow ---
	if( currentEntry == 0){
			if(ScreenRenderer.wrapped)	historyStack[historyCount++] = 4;
			else historyStack[historyCount++] = currentEntry;
	    currentEntry = 1;
	}

	//--- Remember entry count after initial load (for cache reset on 'back') ---
	if (firstLoadedCount <= 0 && entryCount > 0){
	    firstLoadedCount = entryCount;
	    entryByteEnd = cacheOffset;
	}

	//--- Show the new entry ---
	if( oldEntry != currentEntry || oldEntry < 0){
	    showEntry(false);	// move to the rendering step
	    repaintScreen();
	}
    }}
