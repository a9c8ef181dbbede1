import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

 public class GameCanvas extends Canvas implements Runnable, CommandListener {

	 //screen states
    static final byte SS_SPLASH	  = 0;
    static final byte SS_MAIN_MENU = 1;
    static final byte SS_GAME	  = 2;

    static final int CANVAS_WIDTH = 128;
    static final int CANVAS_HEIGHT = 112;

    //digit sequences typed on the keypad that trigger a cheat
    static final int[][] cheatCodes = {{2, 5, 5, 7, 7, 3, 5, 5, 7}, {2, 5, 5, 6, 6, 6, 3, 9}, {4, 2, 2, 6, 7, 3, 3, 9, 6, 8},
            {4, 2, 6, 2, 9, 4, 6, 6, 3, 7}, {4, 2, 6, 2, 5, 6, 6, 7, 3, 7}};
    static int[] cheatProgress = new int[cheatCodes.length];
    static boolean useAltScreen = false;
    static Random random = new Random();
    /**
     * 64 is Font.FACE_PROPORTIONAL, with plain style and medium size; monoFont uses 32,
     * Font.FACE_MONOSPACE.
     */
    static Font smallFont = Font.getFont(64, 0, 0);
    static Vector textLines = null;
    static int textOffset;
    static int maxScroll;
    static int lineHeight;
    static boolean textWaiting;
    static int textLength;
    static String statusText;
    static StringBuffer lineBuffer;
    static StringBuffer wordBuffer;
    static int lineWidth;
    static int selectedIndex;
    static int cursorIndex;
    static boolean textFinished;
    static int saveSlot = 0;
    static RecordStore saveStore = null;
    static String saveStoreName = "LordsOfTheChaossave";
    static byte[] saveData;
    static InputStream resourceStream = null;
    static int resourcePos = 0;
    static int resourceIndex = 0;
    static int[] resourceOffsets = {0, 1157, 1412, 1518, 1624, 1726, 2270, 2436, 2921, 3599, 4282, 4739, 5249, 5520, 5990, 6319,
            6603, 6912, 10666, 11185};
    static Font monoFont = Font.getFont(32, 0, 0);
    static String[] texts = new String[142];
    static byte[] resourceData;
    static Image sheetImage;
    static Image panelImage;
    static int[] stepSigns = {-1, 1, 1, 1};
    static Image[] images = new Image[17];
    /**
     * 3072 = 64 * 48 cells, the same size as mapOwners.
     */
    static byte[] mapLayer = new byte[3072];
    static final int[] typeSizes = {1, 1, 1, 1, 4, 2, 4, 2, 2, 3};
    /**
     * 6 rows for objWord0-objWord5 and 24 for objByte0-objByte23, each 100 wide like objFlags.
     */
    static short[][] objShorts = new short[6][100];
    static byte[][] objBytes = new byte[24][100];
    static short[] objWord0;
    static short[] objWord1;
    static short[] objWord2;
    static short[] objWord3;
    static short[] objWord4;
    static short[] objWord5;
    static byte[] objByte0;
    static byte[] objByte1;
    static byte[] objByte2;
    static byte[] objByte3;
    static byte[] objByte4;
    static byte[] objByte5;
    static byte[] objByte6;
    static byte[] objByte7;
    static byte[] objByte8;
    static byte[] objByte9;
    static byte[] objByte10;
    static byte[] objByte11;
    static byte[] objByte12;
    static byte[] objByte13;
    static byte[] objByte14;
    static byte[] objByte15;
    static byte[] objByte16;
    static byte[] objByte17;
    static byte[] objByte18;
    static byte[] objByte19;
    static byte[] objByte20;
    static byte[] objByte21;
    static byte[] objByte22;
    static byte[] objByte23;
    static byte[] mapLayer2 = new byte[3072];
    static final int[][] drawOffsetX = {{9, 0, 6, 0, 0}, {9, 0, 6, 0, 0}};
    static final int[][] drawOffsetY = {{0, 0, -3, 0, 0}, {0, 0, -3, 0, 0}};
    static final int[] terrainTable = {3, 3, 3, 8, 3, 3, 3, 8, 3, 1, 3, 15, 3, 1, 3, 15, 3, 1, 4, 15, 3, 1, 4, 15, 3, 5, 4, 2, 3,
            2, 3, 5};
    static byte[] objFlags = new byte[100];
    static byte turnState = 0;
    static int turnCounter = 0;
    static int turnPhase = 0;
    static final int[] unitPrices = {2500, 1500, 1500, 800, 4000};
    static final int[] unitIcons = {15, 17, 16, 15, 15};
    static final int[] unitValues = {250, 250, 250, 200, 500};
    static final int[] buildingPrices = {500, 50, 5000, 800};
    static final int[] buildingIcons = {11, 13, 18, 14};
    static final int[] buildingValues = {150, 150, 200, 250};
    static int selectedUnit = -1;
    static int selectX;
    static int selectY;
    static long startTime = 0L;
    static long elapsedTime = 0L;
    static int targetIndex = -1;
    static int targetCount;
    static byte[] pathData;
    static int moveState;
    static int moveX;
    static int moveY;
    static int moveStep;
    static int moveTarget;
    static int moveCost;
    static Image mapImage;
    static String messageText = null;
    static final int[] menuTextIds = {132, 131, 133};
    static int[] optionTextIds = {119, 117, 115, 121};
    static final int[] actionTextIds = {109, 111, -1, 113};
    static final int[] infoTextIds = {134, 135, 136, 137};
    static boolean menuOpen = false;
    static final boolean[] menuEnabled = {false, true, true, false, false, false, true, false};
    /**
     * Index 0 right, 1 up, 2 left, 3 down; y grows downward on screen.
     */
    static final byte[] dirX = {1, 0, -1, 0};
    static final byte[] dirY = {0, -1, 0, 1};
    static byte[][] mapTiles = new byte[64][67];
    static byte[][] mapOwners = new byte[64][48];
    static int mapWidth;
    static int mapHeight;
    static int viewX;
    static int viewY;
    static int scrollX;
    static int scrollY;
    static int cursorCol;
    static int cursorRow;
    static byte[] pathQueueX = new byte[1024];
    static byte[] pathQueueY = new byte[1024];
    static int queueHead;
    static int queueTail;
    static boolean hiscoreLoaded = false;
    static int[] scoreTable = new int[10];
    static int scoreIndex;
    static int markX;
    static int markY;
    static int[] scoreValues = new int[10];
    static byte[] playerTypes = new byte[16];
    static byte[] playerTeams = new byte[16];
    static byte[] playerColors = new byte[16];
    static byte[] playerFlags = new byte[16];
    static byte[] playerStatus = new byte[16];
    static int playerCount;
    static int[] startSides = {2, 4, 3, 5};
    static int selectedSide = -1;
    static int highlightSide = -1;
    static int[] statTotals = new int[12];
    static int[] statLosses = new int[12];
    static int animFrame = 0;
    static int animTimer = 0;
    static byte[] orderBuffer = new byte[4];
    static byte orderCount;
    static int orderIndex;
    static final int[] sideColors = {8388608, 192, 12632256};
    static final int[] terrainColors = {6906915, 7701285, 15384937, 6906915, 6906915, 16644328, 6906915, 2824708, 13161113,
            13161113, 13161113, 6906915, 6906915, 11767366, 11767366, 11767366, 13161113, 13491116, 13161113, 13491116,
            13491116, 11767366, 6906915, 11767366, 13161113, 13161113, 13161113, 13491116, 13491116, 11767366, 11767366,
            11767366};
    static Image minimapImage;
    static Graphics minimapGraphics;
    static final int[][] typeSprites = {{48, 49, 50, 51}, {48, 50, 63, 64}, {48, 50, 63, 64}, {48, 50, 63, 64}, {54, 55, 60},
            new int[0], {56, 57, 58, 59}, {54}, new int[0], new int[0]};
    static int[] stockpile = new int[6];
    static int eventTimer = 0;
    static int eventType = 0;
    static int eventValue = 0;
    static int[] eventData = new int[32];
    static int dialogX;
    static int dialogY;
    static int dialogWidth;
    static int dialogState = 0;
    static String dialogTitle = "";
    static String dialogLine1 = "";
    static String dialogLine2 = "";
    static String dialogLine3 = "";
    static int dialogResult;
    static int battleAttacker = 0;
    static int battleDefender = 0;
    static int battleRound = 0;
    static int battleDamage = 0;
    static int battleTimer = 0;
    static int battleResult = 0;
    static int battleSite = -1;
    static int[] playerScore = new int[16];
    static int[] levelTable = new int[20];
    static int[] sideUnits = new int[2];
    static int[] sideHealth = new int[2];
    static int[] sideAttack = new int[2];
    static int[] sideDefense = new int[2];
    static int[] sideX = new int[2];
    static int[] sideY = new int[2];
    static int[] sideFrame = new int[2];
    static int[] sideTarget = new int[2];
    static int[] sideLosses = new int[2];
    static int[] sideMorale = new int[2];
    static int[] sideExp = new int[2];
    static int[] sideBonus = new int[2];
    static boolean battleActive = false;
    static int[] effectX = new int[10];
    static int[] effectY = new int[10];
    static byte[] effectType = new byte[10];
    static byte[] effectTime = new byte[10];
    static short[] particleX = new short[32];
    static short[] particleY = new short[32];
    static short[] particleDx = new short[32];
    static short[] particleDy = new short[32];
    static byte[] particleLife = new byte[32];
    static byte[] particleType = new byte[32];
    static byte[] particleColor = new byte[32];
    static byte[] particleFlags = new byte[32];
    static int particleCount = 0;
    static int particleTimer = 0;
    static int focusIndex = -1;
    static int scrollTimer = 0;
    static int scrollSpeed = 0;
    static int[] cameraFrom = new int[2];
    static int[] cameraTo = new int[2];
    static int gameSpeed = 1;
    static int menuIndex;
    static int menuCount;
    static int activeMenu = -1;
    static int previousMenu = -1;
    static int menuRows = 8;
    static int[] menuItems = new int[16];
    static int[] rankScores = new int[5];
    static int[] rankTurns = new int[5];
    static int[] rankLevels = new int[5];
    static int[] rankBuffer = new int[10];
    static boolean rankChanged;
    static byte[] flashX = new byte[32];
    static byte[] flashY = new byte[32];
    static byte[] flashType = new byte[32];
    static byte[] flashTimer = new byte[32];
    static int flashCount = 0;

    static GameCanvas instance;
    static Class canvasClass;
    static GameMidlet midlet;

    static Graphics graphics;

    static Image backImage;

    static boolean loaded=false;

    public static void requestRedraw(){
        needsRedraw = true;
    }

    public GameCanvas(GameMidlet p_midlet){
        instance = this;
        canvasClass = this.getClass();

        midlet = p_midlet;
        initCanvas();
    }

    static void refresh(){
        openSubMenu();
    }

    static Thread gameThread;

    static void startGameThread(){
        // Once loaded, a restart only reopens the menu; the thread is created at most once.
        if(loaded){
        	openSubMenu();
        	return;
        }

        if(gameThread==null){
        	gameThread = new Thread( instance );
        	gameThread.start();
        }
    }

    static void initGame(){
        showSplash();
        showStatus("Starting");

        try{
        	 backImage = loadImage("logo");
        }catch(Exception e){
        }

        // Tables are bound before loadData fills them.
        bindTables();
        loadData();
        resetScreen();

        // Set before the status bar is cleared, so input stays blocked until loading ends.
        loaded = true;
        setStatusProgress(100);
        clearStatus();

        initSoftKeys();
    }

    public static void stopGameThread(){
    	if(gameThread == null)
    		return;

       // Clearing the field first stops the run loop after its current frame; a second call does
       // nothing.
       gameThread = null;
       shutdown();
    }

    /**
     * Pauses the midlet whenever the canvas is hidden.
     */
    protected void hideNotify(){
       	midlet.pauseApp();
    }

    static void setScreenState(byte state) {//screen status

    	// Same state: the soft-key commands are not rebuilt.
    	if (exitMode == state)
    		return;

    	exitMode = state;

        if(exitMode == SS_MAIN_MENU){
            setSoftKeys("Select","Back");
        }

        else if(exitMode == SS_GAME){
            setSoftKeys("Select","Menu");
        }
    }

    /**
     * Errors while drawing are swallowed so one bad frame cannot stop painting.
     */
    public synchronized void paint(Graphics g){
        try{
            drawScreen(g);
        }catch(Exception e){
        }

        System.gc();
    }

    static boolean dirty=false;

    				static void collectAndRedraw(){
                    System.gc();
                    openSubMenu();
}

    static void drawScreen(Graphics g){//draws the current screen

    	// While the splash is active nothing else is drawn.
    	if(drawSplash2(g))
    		return;

		if(useAltScreen){
            drawTitle(g);
        	return;
        }

    	if(backImage!=null){
    		if(exitMode==0){
    			drawSplash(g);

    			if(statusText2!=null){
    				drawStatusBar(g);
    			}

    			return;
    		}else{
    			// The background is kept only for state 0 and released for collection as soon as
    			// any other state is drawn.
    			backImage=null;
    			System.gc();
    		}
		}

		if(!loaded && exitMode!=0)
    		return;

    	// Guards against re-entering the draw while a previous one is in progress; dirty is
    	// cleared after the catch, so a throwing draw cannot lock drawing out.
    	if(dirty)
    		return;
    	dirty=true;

        try{
	        instance.graphics=g;//for later drawings
            updateScreen();

        	if(exitMode == SS_GAME) {
        		paintState(g);
        	}
        	else if(exitMode == SS_MAIN_MENU){
	            paintIfActive(g);
	        }

        }catch(Exception e){
        }
        dirty=false;
    }

    static boolean needsRedraw = true;

    static void updateScreen(){
        try{
            if(exitMode == SS_MAIN_MENU){
            	drawCurrentScreen();
	        }else if(exitMode == SS_GAME){
	        	paintScreen();
	        }
        }catch(Exception e){
        }

        // Cleared even when the update threw, so a failing update does not request redraws
        // forever.
        needsRedraw = false;
    }

    /**
     * Current screen, one of SS_SPLASH, SS_MAIN_MENU, SS_GAME; starts at the splash.
     */
    static byte exitMode = 0;

    static int mapKeyCode(int keyCode){
        int b=-1;

        switch(keyCode){
            case Canvas.KEY_NUM2: b=Canvas.UP;		break;
            case Canvas.KEY_NUM8: b=Canvas.DOWN; 	break;
            case Canvas.KEY_NUM4: b=Canvas.LEFT; 	break;
            case Canvas.KEY_NUM6: b=Canvas.RIGHT;   break;
            case Canvas.KEY_NUM5: b=Canvas.FIRE;   	break;

            //extended...
            case Canvas.KEY_NUM1: b=65538;		break;
            case Canvas.KEY_NUM3: b=65540;		break;
            case Canvas.KEY_NUM7: b=65539;	break;
            case Canvas.KEY_NUM9: b=65541;	break;
        }

        if(b==-1){
            try{
                // getGameAction throws IllegalArgumentException for an invalid key code; -1 is
                // then returned as "no action".
                b= instance.getGameAction(keyCode);
            }catch(Exception e){

            }
        }

        return b;
    }

    static int lastKey= -1;

    public void commandAction(Command c, Displayable d) {
        handleCommand(c,d);
     }

    //soft key commands are passed on as the virtual key codes 2100 and 2200
    public static void handleCommand(Command c, Displayable d) {
        if(c == lefts){
            instance.keyPressed(2100);
        }else if(c == rights){
            instance.keyPressed(2200);
        }
    }

    static void initSoftKeys(){
        instance.setCommandListener(instance);
        setSoftKeys("Select","Back");
    }

    //standard key actions
    static void handleKeyPress(int keyCode){
        lastKey = keyCode;

        if(!loaded)
        	return;

        if(statusText2 != null)
           return;

        for(int i = 0; i < cheatProgress.length; i++){
            if( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ){
                // cheatProgress[i] is always below the code's length here, because it is reset to
                // 0 on completion. A wrong digit restarts that code from 0 without re-testing it
                // as a first digit.
                if(  keyCode - KEY_NUM0 == cheatCodes[i][cheatProgress[i]]){
                    cheatProgress[i]++;

                    if(cheatProgress[i] == cheatCodes[i].length){
                        applyCheat(i);
                        cheatProgress[i]=0;
                    }
                }else{
                    cheatProgress[i]=0;
                }
            }else{
                // Any non-digit key, soft keys included, cancels every partial cheat.
                cheatProgress[i]=0;
            }
        }

        try {
            int keyAction = -1;

            // Soft keys arrive as virtual codes 2100/2200 and become actions 65536/65537, above
            // the extended actions 65538-65541 from mapKeyCode.
            if( keyCode == 2100 )
                keyAction = 65536;
            else if( keyCode == 2200 )
                keyAction = 65537;
            else
                keyAction = mapKeyCode(keyCode);

            if (exitMode == SS_SPLASH) {
                collectAndRedraw();
            }else if (exitMode == SS_MAIN_MENU){
            	handleStateKey(keyAction);
            }else if(exitMode == SS_GAME) {
            	handleKeyPress2(keyAction);
            }
        }catch(Exception e){
        }
     }

     //repeated key actions
     static void handleKeyAction(int keyCode) {
        lastKey = keyCode;

        if(!loaded)
        	return;

        if(statusText2 != null)
            return;

        try {
            int keyAction = -1;

            if( keyCode == 2100 )
                keyAction = 65536;
            else if( keyCode == 2200 )
                keyAction = 65537;
            else
                keyAction = mapKeyCode(keyCode);

           // getGameAction returns 0 for keys with no game action; repeats of those are ignored.
           if(keyAction == 0)
                return;

            if(exitMode == SS_GAME) {
        		handleKeyRelease(keyAction);
        	}
        }catch(Exception e){
        }
     }

    /**
     * One flag per slot returned by getKeyIndex: 0-4 directions and fire, 5 star, 6 pound, 7-16
     * digits.
     */
    static boolean keyHeld[]= {false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false};

    static int getKeyIndex(int keyCode){

        if( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ){
            // Digits are tested before game actions, so 2/4/5/6/8 fill digit slots 7-16 rather
            // than direction slots 0-4. The 17 slots match keyHeld.
            return 7 + keyCode - KEY_NUM0;
        }

        if( keyCode == KEY_STAR )
            return 5;

        if( keyCode == KEY_POUND )
            return 6;

        int keyAction = keyCode;

        try{
            keyAction= mapKeyCode(keyCode);
        }catch(Exception e){
               return -1;
        }

        switch(keyAction){
            case Canvas.UP: 	return 0;
            case Canvas.DOWN:	return 1;
            case Canvas.LEFT:	return 2;
            case Canvas.RIGHT:	return 3;
            case Canvas.FIRE:	return 4;
        }

        return -1;
    }

    public void keyReleased(int keyCode){
        int i=getKeyIndex(keyCode);
        if(i<0)
            return;

        keyHeld[i]=false;
    }

    static final int QUEUE_MAX=0x10;
    static int cellStates[]= new int[QUEUE_MAX];

    static int gold = 0;

    /**
     * Runs on the event thread; handling is deferred to tick on the game thread so input and game
     * state change on one thread.
     */
    static void queueKey(int ke){

        // Keys past QUEUE_MAX (16) in one tick are dropped; the queue is emptied once per tick by
        // processKeyQueue.
        if(gold >= cellStates.length)
            return;

        cellStates[gold++] = ke;
    }

    static void processKeyQueue(){
        try{
            for(int i=0;i<gold;i++){

                int ke=cellStates[i];

                // Bit 23 (0x800000) marks a repeat, set by keyRepeated's XOR. A plain press has
                // bit 23 equal to bit 24, which also covers negative soft-key codes, where both
                // are set: -6 is 0xFFFFFFFA. Its repeat, 0xFF7FFFFA, has the two bits unequal, and
                // the XOR restores -6.
                if((ke & 0x800000) == ((ke & 0x1000000)>>1))
                    handleKeyPress(ke);
                else
                    handleKeyAction(ke ^ 0x800000);
            }
        }catch(Exception e){
        }
        // Reset even if a handler threw, so a failing key is not replayed next tick.
        gold = 0;
    }

    public void keyPressed(int keyCode){
    	// The key that ends the splash is consumed and never queued.
    	if(splashActive){
    		splashActive=false;
    		return;
    	}

        try{
            int i=getKeyIndex(keyCode);
            if(i >= 0)
                keyHeld[i]=true;

            queueKey(keyCode);
        }catch(Exception e){

        }
    }

    public void keyRepeated(int keyCode){
    	if(splashActive)
    		return;

   	   try{
            queueKey(keyCode ^ 0x800000);
        }catch(Exception e){

        }
    }

    static final long MAX_FRAME_TIME = 100;
    static final long MIN_FRAME_TIME = 1;

    public void run() {
        long ct = 0;
        long lt = 0;

	    // Loading runs on the game thread, so paint can run meanwhile; keys are ignored until
	    // loaded is set.
	    initGame();

        // The loop ends only when stopGameThread clears gameThread; exceptions inside a frame are
        // swallowed so the loop keeps running.
        while (gameThread!=null) {

            try {
                do{
	                Thread.sleep(MIN_FRAME_TIME);
                    ct = System.currentTimeMillis();

	                // A tick runs only after more than MAX_FRAME_TIME (100 ms) since the last one,
	                // so at most about 10 ticks per second; lt starting at 0 makes the first check
	                // fire at once.
	                if(ct> lt+ MAX_FRAME_TIME){
                        if(lt == 0){
                            lt = ct;
                        }
                        else
                            lt = ct;

                        tick();
                        break;
                    }
			        Thread.sleep((MIN_FRAME_TIME*10));
	            }while(true);
            }catch(Exception e){
            }
        }
    }

    static int frameCounter=0;

    static void tick(){
        frameCounter++;

        processKeyQueue();

        if(exitMode== SS_SPLASH){
            // At 100 ms per tick, 40 ticks is just over 4 seconds before the splash screen moves
            // on by itself.
            if(frameCounter>40)
            	collectAndRedraw();
        }else if(exitMode== SS_MAIN_MENU
        	  || exitMode== SS_GAME)
        {

        	if(exitMode==SS_GAME)
        		updateGame();
        	else if(exitMode==SS_MAIN_MENU)
        		refreshPending();
        }

        instance.repaint();
        instance.serviceRepaints();
    }

    static void shutdown(){
        unloadAssets();

        saveGame();
    }

    static void loadData(){
        loadGame2();
    }

    public static void setSoftKeys(String a,String b)
    {
        String leftText="";
        String rightText="";

    	try{
    	  // Old commands are removed before new ones are added so only one pair stays attached;
    	  // handleCommand compares by identity, so these fields must hold the attached instances.
    	  instance.removeCommand(lefts);
    	  instance.removeCommand(rights);
    	}catch(Exception e){}

		lefts = new Command(leftText, Command.OK, 0x1);
    	rights = new Command(rightText, Command.EXIT, 0x1);

         instance.addCommand(lefts);
         instance.addCommand(rights);
    }

    static int randomInt(int limit){

		if(limit<=0)
			return 0;

		// Masking the sign bit keeps the result in [0, limit), since nextInt can be negative; a
		// limit of 0 or less yields 0.
		return (random.nextInt()&0x7FFFFFFF) % limit;
	}

	static Command lefts=null;
    static Command rights=null;

    static Image loadImage(String resName){
		try {
			// Returns null when the resource is missing or unreadable; callers must handle null.
			return Image.createImage("/res/"+resName+".png");
		} catch (Exception e1) {
			return null;
		}
	}

    static void drawShadowText(Graphics g,String t,int x,int y,int anc,int color,int shadowColor){
    	g.setColor(shadowColor);
    	g.drawString(t, x+1, y+1, anc);

    	g.setColor(color);
    	g.drawString(t, x, y, anc);
    }

    static void drawOutlinedText(Graphics g,String t,int x,int y,int anc,int color,int shadowColor){
    	g.setColor(shadowColor);

    	// Draws the outline colour at all eight neighbouring offsets, then the text on top.
    	for(int ox=-1;ox<=1;ox++){
    		for(int oy=-1;oy<=1;oy++){
    			if(ox==0 && oy==0)
    				continue;

    			g.drawString(t, x+ox, y+oy, anc);
    		}
    	}

    	g.setColor(color);
    	g.drawString(t, x, y, anc);
    }

    static void drawImage(Image i,int x,int y,int ox,int oy,int w,int h){
        drawImageClipped(graphics,i,x,y,ox,oy,w,h);
    }

    static void drawImageClipped(Graphics g,Image i,int x,int y,int ox,int oy,int w,int h){
        // Draws the w*h region at (ox, oy) of the image at (x, y) by clipping. The clip is reset
        // to the full 128x112 canvas afterwards, so any earlier clip is lost.
        if(x>=CANVAS_WIDTH || y>=CANVAS_HEIGHT)
            return;

		g.setClip(x,y,w,h);
		g.drawImage(i,x-ox,y-oy,Graphics.TOP | Graphics.LEFT);
		g.setClip(0,0,CANVAS_WIDTH,CANVAS_HEIGHT);
	}

	static String statusText2=null;
	static byte statusProgress=0;

	static void showStatus(String title){//show progress indicator+text

		// An indicator already showing keeps its title; while one shows, all key input is ignored.
		if(statusText2==null){
			statusText2=title;
			statusProgress=0;
			instance.repaint();
			instance.serviceRepaints();
		}
	}

	static void clearStatus(){
		statusText2=null;
		statusProgress=0;
	}

	static void setStatusProgress(int p){
		// Expects 0-100; the byte cast keeps that range unchanged.
		statusProgress=(byte)p;
		instance.repaint();
		instance.serviceRepaints();

		Thread.yield();
	}

	static void drawStatusBar(Graphics g){

		if(statusText2==null)
			return;

		int WID=127;
		int HEI=8;

		int x=0;
		int y=CANVAS_HEIGHT-HEI-1;

		// Scales 0-100 onto 123 px: 50 gives 61 px, 100 gives 123 px. The bar sits at y = 112 - 8
		// - 1 = 103.
		int pwid=statusProgress*(WID-4)/100;

		g.setColor(0x808080);
		g.drawRect(x,y,WID,HEI);

		g.setColor(0xC0C0C0);
		g.fillRect(x+2,y+2,pwid,HEI-2);
	}

	static Image publisherLogo=null;
    static boolean splashActive=true;

    static void showSplash(){
    	publisherLogo=loadImage("logo_impossible");

        // Blocks the caller up to 5000 ms; a key press clears splashActive and ends the wait
        // early.
        long toplimit = 1000*5;//show 5 seconds

        long ct=System.currentTimeMillis();

        try{
	    	  do{
	    		instance.repaint();
	    		instance.serviceRepaints();

		        Thread.yield();
	  	        Thread.sleep(100);
	    	  }while(System.currentTimeMillis()<(toplimit+ct) && splashActive);
    	    }catch(Exception e){

    	    }

    	splashActive=false;
    	publisherLogo=null;
    	System.gc();
    }

    static boolean drawSplash2(Graphics g){

    	if(!splashActive)
    		return false;

    	g.setColor(0xffffff);
    	g.fillRect(0,0,CANVAS_WIDTH,CANVAS_HEIGHT);

    	if(publisherLogo!=null)
    		g.drawImage(publisherLogo,CANVAS_WIDTH/2,CANVAS_HEIGHT/2,Graphics.HCENTER | Graphics.VCENTER);

    	int y=CANVAS_HEIGHT;
    	int col1=0xfb7115;
    	int col2=0xffffff;

    	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

        drawOutlinedText(g,"mobile.studio.example",CANVAS_WIDTH/2,y,Graphics.HCENTER | Graphics.BOTTOM,col1,col2);

        return true;
    }

   static RecordStore recordStore2 = null;
   static String recordStoreName = "LordsOfTheChaoshigh";

    static int cursorIndex2=0;
    static int maxCounter=0;
    static int battleCount=0;

    static final char[] escapeChars={39,'~','`','^','#','%'};

	static String[] accentTable={
		"a\u00e1e\u00e9y\u00fdi\u00edA\u00c1E\u00c9Y\u00ddI\u00cdz\u017aZ\u0178u\u00faU\u00dao\u00f3o\u00d3",
		"cceennrrsszzCCEENNRRSSZZuuUUddDDttTT",
		"i\u00ec",
		"u\u00fbo\u00f4U\u00dbO\u00d4",
		"a\u00e4A\u00c4u\u00fcU\u00dco\u00f6O\u00d6",
		"uuUU"
	};

    static void setText(String t){
		textLength=t.length();
		statusText=t;
		textLines=new Vector();

    	lineHeight=smallFont.getHeight()+1;//+1 for break!

    	lineBuffer=new StringBuffer("  ");//prefix for indentation
        wordBuffer=new StringBuffer();
        lineWidth=measureWidth(lineBuffer);
        selectedIndex=0;

        // The cursor starts one space width in.
        cursorIndex=smallFont.charWidth(' ');

        // Always 0 here, since the line list was just created empty.
        maxScroll=lineHeight*textLines.size();
        textFinished=false;
	}

}
