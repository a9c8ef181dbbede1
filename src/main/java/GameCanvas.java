/*
 * Runs a complete real-time strategy game on a 128x112 MIDP canvas, with splash, menus, map play,
 * a computer opponent and saving. A game thread started by startGameThread runs initGame once and
 * then ticks about ten times a second; each tick drains the key queue that the canvas callbacks
 * fill, updates either the menu or the game, and repaints synchronously. Up to 100 units live in
 * parallel column arrays, the rows of unitStats and byteTables that bindTables names, and stand on
 * a 64x48 tile grid through unitMap, while visibility drives the fog and a minimap at 2 pixels per
 * tile. During play every tick updates all units and projectiles and runs one step of the side-1
 * planner, picked by frameCounter modulo difficulty. Levels are read from per-level map resources,
 * images and texts from one packed resource, and the running game and the high score are kept in
 * two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

 /**
  * Runnable supplies the game loop in run and CommandListener receives the two soft-key commands;
  * nearly all state is static, and the single instance is kept so that static code can reach
  * canvas calls such as repaint and addCommand.
  */
 public class GameCanvas extends Canvas implements Runnable, CommandListener {

	 //screen states
    static final byte SS_SPLASH	  = 0;
    static final byte SS_MAIN_MENU = 1;
    static final byte SS_GAME	  = 2;

    /**
     * Logical screen size used for clipping and the splash screens; much of the drawing code uses
     * the literal values 128 and 112 instead, so changing these alone does not resize the game.
     */
    static final int CANVAS_WIDTH = 128;
    static final int CANVAS_HEIGHT = 112;

    //digit sequences typed on the keypad that trigger a cheat
    static final int[][] cheatCodes = {{2, 5, 5, 7, 7, 3, 5, 5, 7}, {2, 5, 5, 6, 6, 6, 3, 9}, {4, 2, 2, 6, 7, 3, 3, 9, 6, 8},
            {4, 2, 6, 2, 9, 4, 6, 6, 3, 7}, {4, 2, 6, 2, 5, 6, 6, 7, 3, 7}};
    /**
     * For each entry of cheatCodes, the number of its digits typed in a row so far; handleKeyPress
     * advances it on a matching digit and sets it back to 0 on any other key.
     */
    static int[] cheatProgress = new int[cheatCodes.length];
    /**
     * When set, drawScreen draws only the title text from messages and skips every other screen.
     */
    static boolean useAltScreen = false;
    static Random random = new Random();
    /**
     * Font face 64, style 0, size 0 is the proportional, plain, medium system font; setText
     * measures with it and paintMessage draws the scrolled text with it.
     */
    static Font smallFont = Font.getFont(64, 0, 0);
    /**
     * Word-wrap state for long scrolled texts: setText starts a layout, fillLines adds lines to
     * this vector only as far as paintMessage needs them, and maxScroll follows the number of
     * lines laid out.
     */
    static Vector textLines = null;
    static int textOffset;
    static int maxScroll;
    static int lineHeight;
    static boolean textWaiting;
    static int textLength;
    static String layoutText;
    static StringBuffer lineBuffer;
    static StringBuffer wordBuffer;
    static int lineWidth;
    static int layoutIndex;
    static int spaceWidth;
    static boolean textFinished;
    static int saveSlot = 0;
    /**
     * Opened lazily by openSave on the first load or save; the saved game always lives in its
     * first record.
     */
    static RecordStore saveStore = null;
    static String saveStoreName = "LordsOfTheChaossave";
    static byte[] saveData;
    /**
     * Stream over the packed resource, open only between openResource and closeResource while
     * loadAssets reads it.
     */
    static InputStream resourceStream = null;
    static int resourcePos = 0;
    /**
     * Index of the next chunk in resourceOffsets; readChunk and readImageChunk both advance it, so
     * chunks must be read strictly in file order, and openResource does not reset it.
     */
    static int resourceIndex = 0;
    // chunk offsets inside pack.bin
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
     * 3072 = 64 * 48 cells, the same size as searchMarks.
     */
    static byte[] mapLayer = new byte[3072];
    static final int[] typeSizes = {1, 1, 1, 1, 4, 2, 4, 2, 2, 3};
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
    /**
     * Index of the selected unit, or -1; takeOffMap and destroyUnit set it back to -1 when that
     * unit leaves the map, so drawing code can index the tables with it whenever it is not
     * negative.
     */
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
     * Tile step for each direction index: 0 right, 1 up, 2 left, 3 down, with y growing downward;
     * opposite directions differ by 2, which buildPath uses to reverse a step with dir ^ 2.
     */
    static final byte[] dirX = {1, 0, -1, 0};
    static final byte[] dirY = {0, -1, 0, 1};
    /**
     * Pathfinding scratch grid indexed [x][y]: 0 not yet visited, -1 a goal cell, and a positive
     * value the step number at which a search reached the cell; findPath clears it before every
     * search.
     */
    static byte[][] searchMarks = new byte[64][48];
    static int mapWidth;
    static int mapHeight;
    static int viewX;
    static int viewY;
    static int scrollX;
    static int scrollY;
    static int cursorCol;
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
    /**
     * Minimap colour for each of the 32 terrain codes, the low 5 bits of a mapGrid cell, read by
     * tileColor for explored cells.
     */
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
    static int[] razed = new int[16];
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
    static int buildKind = 1;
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

    /**
     * The one canvas, created by GameMidlet; the static code reaches repaint, serviceRepaints,
     * addCommand and getGameAction through it.
     */
    static GameCanvas instance;
    /**
     * Class used by openResource to locate the packed resource with getResourceAsStream.
     */
    static Class canvasClass;
    static GameMidlet midlet;

    /**
     * Set by drawScreen at the start of each draw; drawImage, drawAlignedText and the other
     * helpers draw into it, so they only work while a paint is in progress.
     */
    static Graphics graphics;

    /**
     * Logo shown under the loading bar while the screen state is still splash; drawScreen drops it
     * on the first draw of any other state.
     */
    static Image backImage;

    /**
     * Becomes true once initGame has finished; until then key presses are ignored and drawScreen
     * only draws the splash states.
     */
    static boolean loaded=false;

    public static void requestRedraw(){
        // updateScreen clears this flag after every draw.
        needsRedraw = true;
    }

    public GameCanvas(GameMidlet p_midlet){
        // instance and canvasClass are stored before initCanvas runs, because initCanvas and all
        // later static code reach the canvas through instance.
        instance = this;
        canvasClass = this.getClass();

        midlet = p_midlet;
        initCanvas();
    }

    static void refresh(){
        // Reopening the main menu rebuilds its entry list, so a Continue entry appears or
        // disappears with gameInProgress.
        openMainMenu();
    }

    static Thread gameThread;

    static void startGameThread(){
        // After loading has finished, a second start only returns to the main menu instead of
        // starting another thread.
        if(loaded){
        	openMainMenu();
        	return;
        }

        // The null check keeps a repeated start during loading from creating a second game thread.
        if(gameThread==null){
        	gameThread = new Thread( instance );
        	gameThread.start();
        }
    }

    /**
     * Runs on the game thread before the tick loop, so the blocking splash and all loading happen
     * there.
     */
    static void initGame(){
        // Blocks for up to five seconds, or until a key press clears splashActive.
        showSplash();
        showStatus("Starting");

        try{
        	 backImage = loadImage("logo");
        }catch(Exception e){
        }

        // bindTables must run before loadData, because the saved game is read straight into the
        // column arrays it binds and drawn into the minimap image it creates; tileData is still
        // null at that point, so markBrush does no fog marking during that read.
        bindTables();
        loadData();
        // Loads the images and texts and, when a saved game was found, resumes it; this needs the
        // texts, so it comes after loadData.
        resetScreen();

        // Set before the progress bar finishes so that the first full draw after loading already
        // goes through the normal screens.
        loaded = true;
        setStatusProgress(100);
        clearStatus();

        initSoftKeys();
    }

    public static void stopGameThread(){
    	if(gameThread == null)
    		return;

       // Clearing gameThread ends the loop in run after its current pass; shutdown then frees the
       // texts and images and saves the game.
       gameThread = null;
       shutdown();
    }

    protected void hideNotify(){
       	// Hiding the canvas, for example for an incoming call, pauses the application.
       	midlet.pauseApp();
    }

    static void setScreenState(byte state) {//screen status

    	// Setting the same state again does nothing, so the soft keys are relabelled only when the
    	// screen really changes; the splash state keeps whatever labels were set before.
    	if (screenState == state)
    		return;

    	screenState = state;

        if(screenState == SS_MAIN_MENU){
            setSoftKeys("Select","Back");
        }

        else if(screenState == SS_GAME){
            setSoftKeys("Select","Menu");
        }
    }

    public synchronized void paint(Graphics g){
        // Any exception while drawing is swallowed so a single bad frame cannot stop painting.
        try{
            drawScreen(g);
        }catch(Exception e){
        }

        // A collection after every frame keeps heap use low on small devices, at the cost of time
        // per paint.
        System.gc();
    }

    static boolean drawing=false;

    				static void leaveSplash(){
                    // Collecting first lets the memory held by the splash images be reused before
                    // the menu is built.
                    System.gc();
                    openMainMenu();
}

    static void drawScreen(Graphics g){//draws the current screen

    	// The publisher splash covers everything else while it is active.
    	if(drawPublisherSplash(g))
    		return;

		if(useAltScreen){
            drawTitle(g);
        	return;
        }

    	// backImage is non-null only until the first draw outside the splash state, which frees
    	// it.
    	if(backImage!=null){
    		if(screenState==SS_SPLASH){
    			drawTitleScreen(g);

    			if(loadingTitle!=null){
    				drawStatusBar(g);
    			}

    			return;
    		}else{
    			backImage=null;
    			System.gc();
    		}
		}

		// Before loading finishes, only the splash state has anything to draw.
		if(!loaded && screenState!=SS_SPLASH)
    		return;

    	// Guards against re-entering the draw while a previous one is in progress; drawing is
    	// cleared after the catch, so a throwing draw cannot lock drawing out.
    	if(drawing)
    		return;
    	drawing=true;

        try{
	        // Stored for the static drawing helpers, which all draw through graphics.
	        instance.graphics=g;//for later drawings
            updateScreen();

        	// The text pass runs after updateScreen so scrolled message text is drawn over the
        	// background.
        	if(screenState == SS_GAME) {
        		paintGameText(g);
        	}
        	else if(screenState == SS_MAIN_MENU){
	            paintMenuText(g);
	        }

        }catch(Exception e){
        }
        drawing=false;
    }

    static boolean needsRedraw = true;

    /**
     * Draws the background layer of the current screen; the scrolled text layer is drawn
     * afterwards by drawScreen.
     */
    static void updateScreen(){
        try{
            if(screenState == SS_MAIN_MENU){
            	drawMenuScreen();
	        }else if(screenState == SS_GAME){
	        	paintScreen();
	        }
        }catch(Exception e){
        }

        needsRedraw = false;
    }

    /**
     * Starts at SS_SPLASH, which is 0.
     */
    static byte screenState = 0;

    /**
     * Maps a raw key code to an action: keypad digits 2, 4, 6, 8 and 5 become the standard
     * actions, and 1, 3, 7, 9 become the extended codes 65538 to 65541, which sit just above
     * FUNC_LEFT and FUNC_RIGHT; any other key is left to getGameAction, and an exception from it
     * leaves -1.
     */
    static int mapKeyCode(int keyCode){
        int action=-1;

        switch(keyCode){
            case Canvas.KEY_NUM2: action=Canvas.UP;		break;
            case Canvas.KEY_NUM8: action=Canvas.DOWN; 	break;
            case Canvas.KEY_NUM4: action=Canvas.LEFT; 	break;
            case Canvas.KEY_NUM6: action=Canvas.RIGHT;   break;
            case Canvas.KEY_NUM5: action=Canvas.FIRE;   	break;

            //extended...
            case Canvas.KEY_NUM1: action=65538;		break;
            case Canvas.KEY_NUM3: action=65540;		break;
            case Canvas.KEY_NUM7: action=65539;	break;
            case Canvas.KEY_NUM9: action=65541;	break;
        }

        if(action==-1){
            try{
                action= instance.getGameAction(keyCode);
            }catch(Exception e){

            }
        }

        return action;
    }

    /**
     * Raw code of the latest key event, set before any mapping; the map handlers test it to tell
     * keypad digits, '#' and '*' apart from the mapped arrows.
     */
    static int lastKey= -1;

    public void commandAction(Command c, Displayable d) {
        handleCommand(c,d);
     }

    //soft key commands are passed on as the virtual key codes 2100 and 2200
    public static void handleCommand(Command c, Displayable d) {
        // Soft-key commands arrive as virtual key codes through keyPressed, so they pass through
        // the same queue as real keys.
        if(c == leftCommand){
            instance.keyPressed(2100);
        }else if(c == rightCommand){
            instance.keyPressed(2200);
        }
    }

    static void initSoftKeys(){
        // The canvas listens to its own commands and starts with the main-menu labels.
        instance.setCommandListener(instance);
        setSoftKeys("Select","Back");
    }

    //standard key actions
    static void handleKeyPress(int keyCode){
        // lastKey is recorded even before loading ends or while a status bar shows, although the
        // key is then dropped.
        lastKey = keyCode;

        if(!loaded)
        	return;

        if(loadingTitle != null)
           return;

        // Each cheat sequence is matched independently; a mismatching digit sets its progress back
        // to 0 without testing that digit as the first one of the sequence.
        for(int i = 0; i < cheatProgress.length; i++){
            if( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ){
                if(  keyCode - KEY_NUM0 == cheatCodes[i][cheatProgress[i]]){
                    cheatProgress[i]++;

                    if(cheatProgress[i] == cheatCodes[i].length){
                        // Completing sequence i applies cheat i and starts that sequence over.
                        applyCheat(i);
                        cheatProgress[i]=0;
                    }
                }else{
                    cheatProgress[i]=0;
                }
            }else{
                cheatProgress[i]=0;
            }
        }

        try {
            int keyAction = -1;

            // The virtual soft-key codes become FUNC_LEFT and FUNC_RIGHT; every other code goes
            // through mapKeyCode.
            if( keyCode == 2100 )
                keyAction = FUNC_LEFT;
            else if( keyCode == 2200 )
                keyAction = FUNC_RIGHT;
            else
                keyAction = mapKeyCode(keyCode);

            // On the splash screen any key skips straight to the main menu.
            if (screenState == SS_SPLASH) {
                leaveSplash();
            }else if (screenState == SS_MAIN_MENU){
            	handleMenuScreenKey(keyAction);
            }else if(screenState == SS_GAME) {
            	handleGameKey(keyAction);
            }
        }catch(Exception e){
        }
     }

     //repeated key actions
     static void handleKeyRepeat(int keyCode) {
        // Repeats update lastKey too, since the map handlers read it for both presses and repeats.
        lastKey = keyCode;

        if(!loaded)
        	return;

        if(loadingTitle != null)
            return;

        try {
            int keyAction = -1;

            if( keyCode == 2100 )
                keyAction = FUNC_LEFT;
            else if( keyCode == 2200 )
                keyAction = FUNC_RIGHT;
            else
                keyAction = mapKeyCode(keyCode);

           // An action of 0 carries no meaning here, so the repeat is dropped.
           if(keyAction == 0)
                return;

            // Only the game screen reacts to held keys; menus take presses only.
            if(screenState == SS_GAME) {
        		handleGameKeyRepeat(keyAction);
        	}
        }catch(Exception e){
        }
     }

    /**
     * Held state per key index from getKeyIndex: 0 to 4 the arrows and fire, 5 star, 6 pound, 7 to
     * 16 the digits 0 to 9.
     */
    static boolean keyHeld[]= {false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false};

    /**
     * Digit keys are checked before any mapping, so keypad 2, 4, 6 and 8 get digit indexes 9, 11,
     * 13 and 15, not the arrow indexes; for example KEY_NUM3 gives 7 + 3 = 10.
     */
    static int getKeyIndex(int keyCode){

        if( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ){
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
        // Keys without an index, such as soft keys, are ignored.
        int i=getKeyIndex(keyCode);
        if(i<0)
            return;

        keyHeld[i]=false;
    }

    /**
     * Capacity of each key buffer; queueKey drops keys once 16 are waiting.
     */
    static final int QUEUE_MAX=0x10;
    static int keyQueue[]= new int[QUEUE_MAX];
    /**
     * Second buffer that processKeyQueue swaps in, so keys can be queued while the previous batch
     * is handled without copying.
     */
    static int spareKeyQueue[]= new int[QUEUE_MAX];

    /**
     * Number of keys waiting in keyQueue; reset to 0 when the buffers are swapped.
     */
    static int keyCount = 0;

    /**
     * Synchronized on the class, as is the swap in processKeyQueue, because the canvas callbacks
     * and the game thread both use the queue.
     */
    static synchronized void queueKey(int key){

        // When 16 keys are already waiting, further keys are dropped until the next tick.
        if(keyCount >= keyQueue.length)
            return;

        keyQueue[keyCount++] = key;
    }

    static void processKeyQueue(){
        int[] keys;
        int count;
        // The queue is swapped with the spare buffer and emptied at once, so a key that queueKey
        // adds meanwhile waits for the next tick.
        synchronized(GameCanvas.class){
            keys = keyQueue;
            count = keyCount;
            keyQueue = spareKeyQueue;
            spareKeyQueue = keys;
            keyCount = 0;
        }
        try{
            for(int i=0;i<count;i++){

                int key=keys[i];

                // keyRepeated flips bit 23 of the code. A plain press has bit 23 equal to bit 24,
                // which holds both for small positive codes, where both bits are 0, and for
                // negative codes such as -1, where both are 1; a flipped code breaks that
                // equality, and flipping it again restores the original code for handleKeyRepeat.
                if((key & 0x800000) == ((key & 0x1000000)>>1))
                    handleKeyPress(key);
                else
                    handleKeyRepeat(key ^ 0x800000);
            }
        }catch(Exception e){
        }
    }

    public void keyPressed(int keyCode){
    	// The first key press during the splash only ends the splash and is not queued.
    	if(splashActive){
    		splashActive=false;
    		return;
    	}

        try{
            int i=getKeyIndex(keyCode);
            if(i >= 0)
                keyHeld[i]=true;

            // The key is only queued here; handleKeyPress runs later on the game thread inside
            // tick.
            queueKey(keyCode);
        }catch(Exception e){

        }
    }

    public void keyRepeated(int keyCode){
    	if(splashActive)
    		return;

   	   try{
            // Marks the key as a repeat by flipping bit 23; processKeyQueue detects the mark and
            // removes it again.
            queueKey(keyCode ^ 0x800000);
        }catch(Exception e){

        }
    }

    /**
     * Minimum gap between ticks; run starts a tick only after more than this many milliseconds.
     */
    static final long MAX_FRAME_TIME = 100;
    /**
     * Base sleep in milliseconds; run sleeps this long before each clock check and ten times this
     * long between failed checks.
     */
    static final long MIN_FRAME_TIME = 1;

    public void run() {
        long now = 0;
        long last = 0;

	    // All loading happens on this thread before the first tick.
	    initGame();

        // stopGameThread clears gameThread, which ends this loop after the current tick.
        while (gameThread!=null) {

            try {
                do{
	                Thread.sleep(MIN_FRAME_TIME);
                    now = System.currentTimeMillis();

	                // A tick runs only after more than MAX_FRAME_TIME (100 ms) since the last one,
	                // so at most about 10 ticks per second; last starting at 0 makes the first check
	                // fire at once.
	                if(now> last+ MAX_FRAME_TIME){
                        last = now;

                        tick();
                        break;
                    }
			        // About 10 ms between checks of the clock while waiting for the next tick.
			        Thread.sleep((MIN_FRAME_TIME*10));
	            }while(true);
            }catch(Exception e){
            }
        }
    }

    /**
     * Counts ticks since start; unit animation, regeneration, auto-engagement and the planner all
     * key off it modulo some value.
     */
    static int frameCounter=0;

    static void tick(){
        frameCounter++;

        // Keys are handled at the start of the tick, before the state updates and the repaint.
        processKeyQueue();

        if(screenState== SS_SPLASH){
            // After 40 ticks, roughly four seconds, the title screen moves on by itself.
            if(frameCounter>40)
            	leaveSplash();
        }else if(screenState== SS_MAIN_MENU
        	  || screenState== SS_GAME)
        {

        	if(screenState==SS_GAME)
        		updateGame();
        	else if(screenState==SS_MAIN_MENU)
        		updateMenuScreen();
        }

        // repaint followed by serviceRepaints paints the frame before tick returns, so updates and
        // drawing never overlap.
        instance.repaint();
        instance.serviceRepaints();
    }

    static void shutdown(){
        // Texts and images are dropped before saving; the save needs neither.
        unloadAssets();

        saveGame();
    }

    static void loadData(){
        // Any saved game is read first; resetScreen later resumes it once the assets are loaded.
        loadSavedGame();
    }

    public static void setSoftKeys(String leftText,String rightText)
    {
    	// The old commands are removed first so the canvas always shows exactly two.
    	try{
    	  instance.removeCommand(leftCommand);
    	  instance.removeCommand(rightCommand);
    	}catch(Exception e){}

		// OK for the left key and EXIT for the right one; handleCommand tells them apart by
		// identity, not by type.
		leftCommand = new Command(leftText, Command.OK, 0x1);
    	rightCommand = new Command(rightText, Command.EXIT, 0x1);

         instance.addCommand(leftCommand);
         instance.addCommand(rightCommand);
    }

    /**
     * Returns a value in 0..limit-1, and 0 for a limit of 0 or below.
     */
    static int randomInt(int limit){

		if(limit<=0)
			return 0;

		// Masking the sign bit keeps the remainder non-negative; for example a limit of 3 yields
		// 0, 1 or 2.
		return (random.nextInt()&0x7FFFFFFF) % limit;
	}

	/**
	 * The current soft-key commands; handleCommand compares an incoming command against these by
	 * identity.
	 */
	static Command leftCommand=null;
    static Command rightCommand=null;

    /**
     * Images are looked up under /res with a .png extension; a missing or broken image yields
     * null.
     */
    static Image loadImage(String resName){
		try {
			return Image.createImage("/res/"+resName+".png");
		} catch (Exception e1) {
			return null;
		}
	}

    /**
     * Shadow drawn one pixel down and right of the text in the shadow colour, then the text on
     * top.
     */
    static void drawShadowText(Graphics g,String t,int x,int y,int anc,int color,int shadowColor){
    	g.setColor(shadowColor);
    	g.drawString(t, x+1, y+1, anc);

    	g.setColor(color);
    	g.drawString(t, x, y, anc);
    }

    /**
     * Draws the text eight times in the outline colour at every one-pixel offset around it, then
     * once in the main colour on top.
     */
    static void drawOutlinedText(Graphics g,String t,int x,int y,int anc,int color,int shadowColor){
    	g.setColor(shadowColor);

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
        // Always draws into graphics, so it can only be used during a paint.
        drawImageClipped(graphics,i,x,y,ox,oy,w,h);
    }

    /**
     * Draws only the w x h part of an image starting at (ox, oy), placing it at (x, y): the clip
     * is set to the target rectangle and the whole image is shifted so that (ox, oy) lands on (x,
     * y); for example ox 18 and w 9 show the third 9-pixel icon of a strip.
     */
    static void drawImageClipped(Graphics g,Image i,int x,int y,int ox,int oy,int w,int h){
        // Only images that start past the right or bottom edge are skipped; ones starting left of
        // or above the screen are drawn clipped.
        if(x>=CANVAS_WIDTH || y>=CANVAS_HEIGHT)
            return;

		g.setClip(x,y,w,h);
		g.drawImage(i,x-ox,y-oy,Graphics.TOP | Graphics.LEFT);
		// The clip goes back to the full canvas so later drawing is not limited to this rectangle.
		g.setClip(0,0,CANVAS_WIDTH,CANVAS_HEIGHT);
	}

	/**
	 * Title of the loading bar; while it is set, key presses are ignored and the splash draw adds
	 * the bar.
	 */
	static String loadingTitle=null;
	static byte loadingProgress=0;

	static void showStatus(String title){//show progress indicator+text

		// Only the first call sets the title; a later call before clearStatus changes nothing.
		if(loadingTitle==null){
			loadingTitle=title;
			loadingProgress=0;
			// Painted at once, since the calling game thread is busy loading and no tick runs
			// meanwhile.
			instance.repaint();
			instance.serviceRepaints();
		}
	}

	/**
	 * Hides the loading bar and lets key presses through again.
	 */
	static void clearStatus(){
		loadingTitle=null;
		loadingProgress=0;
	}

	/**
	 * Progress in percent, 0 to 100, repainted immediately because loading blocks the game thread.
	 */
	static void setStatusProgress(int p){
		loadingProgress=(byte)p;
		instance.repaint();
		instance.serviceRepaints();

		Thread.yield();
	}

	/**
	 * Draws an outline along the bottom edge and fills it according to loadingProgress.
	 */
	static void drawStatusBar(Graphics g){

		if(loadingTitle==null)
			return;

		int width=127;
		int height=8;

		int x=0;
		int y=CANVAS_HEIGHT-height-1;

		// The fill spans width - 4 pixels at 100 percent; for example 50 percent gives 50 * 123 /
		// 100 = 61 pixels.
		int barWidth=loadingProgress*(width-4)/100;

		g.setColor(0x808080);
		g.drawRect(x,y,width,height);

		g.setColor(0xC0C0C0);
		g.fillRect(x+2,y+2,barWidth,height-2);
	}

	/**
	 * Splash logo, freed again when showSplash ends.
	 */
	static Image publisherLogo=null;
    /**
     * Starts true; keyPressed clears it so the user can skip the splash, and showSplash clears it
     * when time runs out.
     */
    static boolean splashActive=true;

    /**
     * Blocks the calling thread, repainting about every 100 ms for up to five seconds or until a
     * key press clears splashActive.
     */
    static void showSplash(){
    	publisherLogo=loadImage("logo_impossible");

        long duration = 1000*5;//show 5 seconds

        long start=System.currentTimeMillis();

        try{
	    	  do{
	    		instance.repaint();
	    		instance.serviceRepaints();

		        Thread.yield();
	  	        Thread.sleep(100);
	    	  }while(System.currentTimeMillis()<(duration+start) && splashActive);
    	    }catch(Exception e){

    	    }

    	// Clearing the flag and the logo frees the image and lets drawScreen fall through to the
    	// next screen.
    	splashActive=false;
    	publisherLogo=null;
    	System.gc();
    }

    /**
     * Returns true while the splash is active, so drawScreen draws nothing else on top.
     */
    static boolean drawPublisherSplash(Graphics g){

    	if(!splashActive)
    		return false;

    	g.setColor(0xffffff);
    	g.fillRect(0,0,CANVAS_WIDTH,CANVAS_HEIGHT);

    	if(publisherLogo!=null)
    		g.drawImage(publisherLogo,CANVAS_WIDTH/2,CANVAS_HEIGHT/2,Graphics.HCENTER | Graphics.VCENTER);

    	int y=CANVAS_HEIGHT;
    	int textColor=0xfb7115;
    	int outlineColor=0xffffff;

    	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

        drawOutlinedText(g,"mobile.studio.example",CANVAS_WIDTH/2,y,Graphics.HCENTER | Graphics.BOTTOM,textColor,outlineColor);

        return true;
    }

   /**
    * High-score store, opened lazily by openHighScoreStore and kept separate from the saved game.
    */
   static RecordStore highScoreStore = null;
   static String highScoreStoreName = "LordsOfTheChaoshigh";

    /**
     * Score that most recently beat the stored high score; set in updateHighScore.
     */
    static int beatenHighScore=0;
    /**
     * Player score, copied from totalScores[0] in computeScores.
     */
    static int score=0;
    /**
     * Best score, read from and written to the high-score store.
     */
    static int highScore=0;

    /**
     * Escape characters that decodeText recognises; the position of a character here picks the
     * accentTable row applied to the character before it.
     */
    static final char[] escapeChars={39,'~','`','^','#','%'};

	/**
	 * Each row lists character pairs: a base character followed by its replacement when the escape
	 * at the same index follows it.
	 */
	static String[] accentTable={
		"a\u00e1e\u00e9y\u00fdi\u00edA\u00c1E\u00c9Y\u00ddI\u00cdz\u017aZ\u0178u\u00faU\u00dao\u00f3o\u00d3",
		"cceennrrsszzCCEENNRRSSZZuuUUddDDttTT",
		"i\u00ec",
		"u\u00fbo\u00f4U\u00dbO\u00d4",
		"a\u00e4A\u00c4u\u00fcU\u00dco\u00f6O\u00d6",
		"uuUU"
	};

    static void setText(String t){
		// Only the state is reset here; lines are built later by fillLines as painting needs them.
		textLength=t.length();
		layoutText=t;
		textLines=new Vector();

    	// Line pitch is the font height plus one pixel of spacing.
    	lineHeight=smallFont.getHeight()+1;//+1 for break!

    	// The text starts on a line holding two spaces, which indents its first line.
    	lineBuffer=new StringBuffer("  ");//prefix for indentation
        wordBuffer=new StringBuffer();
        lineWidth=measureWidth(lineBuffer);
        layoutIndex=0;

        // The gap between words is one space.
        spaceWidth=smallFont.charWidth(' ');

        // No lines exist yet, so this makes maxScroll 0 until fillLines runs.
        maxScroll=lineHeight*textLines.size();
        textFinished=false;
	}

    /**
     * Vertical scroll in pixels; negative values push the text down, so showMessage's -112 starts
     * it just below the visible area.
     */
    static int          scrollOffset;
    /**
     * True while the text moves up by itself; a manual scroll key clears it.
     */
    static boolean      scrolling;

    // resource stuff
    static byte[]  imageBuffer;
    /**
     * Total bytes read from the packed resource since it was opened.
     */
    static int     bytesRead = 0;

    /**
     * Monospace plain font of medium size, used by drawAlignedText and drawOutlinedChar for menu
     * and dialog text.
     */
    static Font    largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, 0);
    /**
     * The 142 text strings read from the packed resource; code throughout uses fixed indexes into
     * it.
     */
    static String[] messages       = new String[142];
    static byte[]  tileData;         // data chunk: fog brush and unit values
    /**
     * Image 5 of the pack, the glyph sheet read by drawChar and drawNumber.
     */
    static Image   fontImage;
    static Image   cursorImage;
    /**
     * The 17 images of the pack, in chunk order; getImage returns them by index.
     */
    static Image[] iconImages = new Image[17];

    /**
     * Six short columns of 100 entries each; bindTables names the rows (pixelX, pixelY, unitTimer,
     * timerLength, spareWord4, strength) and the save writes them whole.
     */
    static short[][] unitStats = new short[6][100];
    /**
     * Twenty-four byte columns of 100 entries each, named by bindTables, such as unitState, unitX
     * and unitType; saved and restored whole.
     */
    static byte[][]  byteTables = new byte[24][100];

    // per-unit tables
    static short[] timerLength;
    static byte[]  unitX;
    static byte[]  unitY;
    static byte[]  destX;
    static byte[]  unitType;
    static byte[]  spareByte20;

    static final int[] baseValues = {15, 17, 16, 15, 15};
    /**
     * Message index of the first banner line, or -1 when no banner shows; tickMessage draws
     * bannerLines consecutive messages and counts bannerTimer down.
     */
    static int     bannerId = -1;
    static int     bannerLines;
    static int     bannerTimer;

    // tile map
    static byte[]  mapGrid;
    static int     tileWidth;
    static int     tileHeight;
    /**
     * Copies of viewX and viewY taken by clampView; drawMap and drawVisibleUnits read these.
     */
    static int     clampedViewX;
    static int     clampedViewY;
    /**
     * Image 0 of the pack, set by resetScreen; drawMap cuts tiles from it eight per row.
     */
    static Image   tileSheet;

    static final int[] specialIds = {134, 135, 136, 137};
    /**
     * Toggled by a cheat; when set, fog is not drawn and units are shown whatever their
     * visibility.
     */
    static boolean revealMap = false;
    static final boolean[] typeFlags = {false, true, true, false, false, false, true, false};
    static int     workX;
    static int     workY;
    static int     workStep;
    static byte[]  statusBytes = new byte[16];
    static int[]   statusValues = new int[12];
    static byte[]  statusFlags = new byte[4];
    static int     tickPhase = 0;
    static int     pendingIndex = -1;
    static int[]   tempValues = new int[16];

    // per-side counters
    static int[]   unitsByType = new int[20];
    static int[]   sideValues = new int[2];
    /**
     * Units of kind 5 per side, kept by incrementCount and decrementCount.
     */
    static int[]   farmCount = new int[2];
    /**
     * Population per side: kinds 0 to 2 count 1 and kind 3 counts 2, compared against
     * getPopulationCap by hasFoodFor.
     */
    static int[]   population = new int[2];
    /**
     * Live units per side, capped at 50 by spawnUnit.
     */
    static int[]   sideUnitCount = new int[2];
    /**
     * Units of types below 8, kinds 0 to 3, per side, capped at 32 by spawnUnit.
     */
    static int[]   sideMobileCount = new int[2];
    /**
     * Experience pool per side, raised by addExperience when a kind-2 unit deals melee damage.
     */
    static int[]   heroExperience = new int[2];
    static int[]   sideScores = new int[2];

    /**
     * True while a game can be continued; saved as the leading flag of the save record and tested
     * when building the main menu.
     */
    static boolean gameInProgress = false;
    static int[]   slotValues = new int[10];
    static int[]   sideTotals = new int[5];

    /**
     * Word-wraps layoutText into lines narrower than 128 px, stopping once maxLines exist so text
     * is laid out only as far as it is shown. The index equal to textLength acts as a final
     * newline that flushes the last word.
     */
    static void fillLines(int maxLines) {

        if (textFinished) {
            return;
        }
        // Stops as soon as maxLines lines exist, leaving layoutIndex where a later call resumes.
        while (layoutIndex <= textLength && textLines.size() < maxLines) {
            char ch = (layoutIndex == textLength ? '\n' : layoutText.charAt(layoutIndex));
            if (ch == ' ' || ch == '\n') {
                int wordWidth = measureWidth(wordBuffer);
                // Adding the word with its separating space would reach 128 pixels, so the current
                // line is emitted and the word starts the next line; for example a line of 100, a
                // space of 3 and a word of 30 give 133.
                if ((lineWidth + spaceWidth + wordWidth) >= 128) {
                    textLines.addElement(new String(lineBuffer));
                    lineBuffer = wordBuffer;
                    lineWidth = wordWidth;
                    wordBuffer = new StringBuffer();
                } else {
                    // The word fits after a space; the width is measured again for the whole line.
                    lineBuffer.append(" " + wordBuffer);
                    lineWidth = measureWidth(lineBuffer);
                    wordBuffer = new StringBuffer();
                }
                // A newline also emits the current line, so paragraph breaks always end a line;
                // the next line starts from an empty buffer without the two-space indent.
                if (ch == '\n') {
                    textLines.addElement(new String(lineBuffer));
                    lineBuffer = wordBuffer;
                    lineWidth = wordWidth;
                    wordBuffer = new StringBuffer();
                }
            } else {
                wordBuffer.append(ch);
            }
            layoutIndex++;
        }
        // maxScroll equals the height of the lines laid out so far, so it grows while the text is
        // laid out.
        maxScroll = lineHeight * textLines.size();
        // The last character, including the virtual final newline, has been handled, so later
        // calls return at once.
        if (layoutIndex > textLength) {
            textFinished = true;
        }
    }

    static int measureWidth(StringBuffer buffer) {
        // Measured with smallFont, the font paintMessage draws with.
        return smallFont.stringWidth(new String(buffer));
    }

    static void showMessage(String a) {
        setText(a);
        // Starting at -112 places the first line at the bottom edge, from where it scrolls up.
        scrollOffset = -112;
        scrolling = true;
    }

    static void paintMessage(Graphics canvasGraphics) {
        // Text may cover the full screen, so the clip is reset first.
        canvasGraphics.setClip(0, 0, 128, 112);
        canvasGraphics.setFont(smallFont);
        int lineSize = smallFont.getHeight() + 1;
        // Lines needed to fill the screen at the current offset; for example a 13-pixel line pitch
        // at offset -112 needs 1 line and at offset 0 needs 1 + 112 / 13 = 9.
        int visibleLines = 1 + (112 + scrollOffset) / lineSize;
        fillLines(visibleLines);
        // Line y positions start at -scrollOffset, so raising scrollOffset moves the whole text
        // upward.
        int offset = -scrollOffset;
        for (int lineIndex = 0; lineIndex < textLines.size(); lineIndex++) {
            String line = getLine(lineIndex);
            // Each line is centred at x 64 in white with a dark shadow.
            drawShadowText(canvasGraphics, line, 64, 0 + offset, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0x404040);
            offset += lineSize;
        }
    }

    static String getLine(int index) {
        return (String) textLines.elementAt(index);
    }

    /**
     * Moves the text up one pixel per tick while auto-scroll is on and reports true once the
     * offset has passed the laid-out text.
     */
    static boolean advanceScroll() {
        if (scrolling) {
            scrollOffset += 1;
        }
        // A redraw is requested every tick, even when manual scrolling has stopped the motion.
        requestRedraw();
        if (scrolling && scrollOffset > maxScroll) {
            return true;
        }
        return false;
    }

    static void updateScroll() {
        // When the text has scrolled past its end, the screen continues as if fire had been
        // pressed.
        if (advanceScroll()) {
            handleFire();
        }
        return;
    }

    static void handleKey(int key) {
        // Up and down jump by half a screen, 56 pixels, and stop auto-scroll; for example from
        // -112 one press of down gives -56.
        if (key == Canvas.UP && scrollOffset > -112) {
            scrollOffset -= 56;
            scrolling = false;
        } else if (key == Canvas.DOWN && scrollOffset < maxScroll) {
            scrollOffset += 56;
            scrolling = false;
        } else if (key == Canvas.FIRE || key == FUNC_RIGHT || key == FUNC_LEFT) {
            handleFire();
        }
    }

    static void openSave() {
        try {
            // The store is created if missing; on failure saveStore stays null.
            saveStore = RecordStore.openRecordStore(saveStoreName, true);
        } catch (RecordStoreException e) {
        }
        return;
    }

    /**
     * Returns the id of the first record, or -1 when the store is empty; any exception, including
     * a null saveStore, gives 0 instead.
     */
    static int findRecordId() {
        try {
            RecordEnumeration recordEnumeration = saveStore.enumerateRecords(null, null, false);
            recordEnumeration.reset();
            int recordId = -1;
            if (recordEnumeration.hasNextElement()) {
                recordId = recordEnumeration.nextRecordId();
            }
            recordEnumeration.destroy();
            return recordId;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads size ints into arr starting at index num; the stream carries no lengths, so each read
     * must use the same count as the matching write.
     */
    static void readInts(DataInputStream dis, int[] arr, int num, int size) throws Exception {
        for (int j=0; j < size; j++) {
            arr[num+j] = dis.readInt();
        }
    }
    /**
     * Writes arr[num] to arr[num + size - 1] as big-endian ints.
     */
    static void writeInts(DataOutputStream dos, int[] arr, int num, int size) throws Exception {
        for (int j=0; j < size; j++) {
            dos.writeInt(arr[num+j]);
        }
    }
    /**
     * Reads size shorts into arr starting at num, with the same counts as writeShorts.
     */
    static void readShorts(DataInputStream dis, short[] arr, int num, int size) throws Exception {
        for (int j=0; j < size; j++) {
            arr[num+j] = dis.readShort();
        }
    }

    static void writeShorts(DataOutputStream dos, short[] arr, int num, int size) throws Exception {
        for (int j=0; j < size; j++) {
            dos.writeShort(arr[num+j]);
        }
    }

    /**
     * Reads size bytes into arr starting at num, with the same counts as writeBytes.
     */
    static void readBytes(DataInputStream dis, byte[] arr, int num, int size) throws Exception {
        for (int j=0; j < size; j++) {
            arr[num+j] = dis.readByte();
        }
    }

    static void writeBytes(DataOutputStream dos, byte[] arr, int num, int size) throws Exception {
        for (int j=0; j < size; j++) {
            dos.writeByte(arr[num+j]);
        }
    }

    /**
     * The leading boolean says whether state follows. False means there is no game to load, and
     * any read error also leaves gameInProgress false.
     */
    static boolean loadSavedGame() {
        if (saveStore == null) {
            openSave();
        }
        // Only the first record is ever read; saveGame writes to the same one.
        int recordId = findRecordId();
        if (recordId < 0) {
            return false;
        }
        try {
            byte[] data = saveStore.getRecord(recordId);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // A false flag means the last session ended without a game in progress, so nothing
            // more is read.
            gameInProgress = dis.readBoolean();
            if (!gameInProgress) {
                return false;
            } else {
                // readState replaces the whole game state, so a record that fails partway can
                // leave part of the state replaced.
                readState(dis);
            }
            return true;

        } catch (Exception e) {
            gameInProgress = false;
        }
        return false;
    }

    /**
     * Layout must mirror loadSavedGame: the flag first, then the state only when the flag is set.
     */
    static void saveGame() {
        if (saveStore == null) {
            openSave();
        }
        int recordId = findRecordId();
        int len = 0;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The flag is written even when no game is running, so loadSavedGame can tell an empty
            // save from a missing one.
            dos.writeBoolean(gameInProgress);
            if (gameInProgress) {
                writeState(dos);
            }
            byte[] data = baos.toByteArray();
            len = data.length;
            int avail = saveStore.getSizeAvailable();
            // Prints the record size and the free space in the store to the console.
            System.out.println("hyberSave:  len=" + len + " " + "avail" + "=" + avail);
            // The first save adds a record and later saves overwrite it, so the store holds a
            // single save; any error leaves the previous record as it was.
            if (recordId < 0) {
                saveStore.addRecord(data, 0, len);
            } else {
                saveStore.setRecord(recordId, data, 0, len);
            }
        } catch (Exception e) {
        }
    }

    static void openResource() {
        try {
            resourceStream = canvasClass.getResourceAsStream("/res/pack.bin");
            bytesRead = 0;
            // bytesRead restarts at 0 and the shared image buffer is allocated; resourceIndex
            // keeps its value.
            imageBuffer = new byte[3754];
            return;
        } catch (Exception e) {
        }
    }

    static void closeResource() {
        try {
            // The buffer and stream are released before the strings are parsed, to lower peak
            // memory.
            resourceStream.close();
            resourceStream = null;
            imageBuffer = null;
            System.gc();
        } catch (Exception e) {
        }
        return;
    }

    static byte[] readChunk() {
        byte[] buffer;
        int read = 0;
        try {
            // A chunk's size is the gap between its offset and the next offset in resourceOffsets.
            int size = resourceOffsets[resourceIndex + 1] - resourceOffsets[resourceIndex];
            buffer = new byte[size];
            do {
                // InputStream.read may return fewer bytes than asked, so reading repeats until the
                // chunk is complete.
                read += resourceStream.read(buffer, read, size - read);
            } while (read < size);
            // The index advances only after a complete read; on failure the method returns null.
            resourceIndex++;
            bytesRead += size;
        } catch (Exception e) {
            return null;
        }
        return buffer;
    }

    static Image readImageChunk() {
        int read = 0;
        try {
            // A chunk's size is the gap between its offset and the next one. All image chunks
            // share imageBuffer, which is 3754 bytes, the largest gap (6912..10666), so any chunk
            // fits.
            int size = resourceOffsets[resourceIndex + 1] - resourceOffsets[resourceIndex];
            do {
                read += resourceStream.read(imageBuffer, read, size - read);
            } while (read < size);
            resourceIndex++;
            bytesRead += size;
            // The image is decoded from the first size bytes of the shared buffer, so the buffer
            // can be reused for the next chunk right away.
            return Image.createImage(imageBuffer, 0, size);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * align below 0 anchors the text's left edge at x, 0 centres it and above 0 anchors its right
     * edge; for example TEXT_RIGHT at x 128 puts the text flush with the right side, white with a
     * black outline in largeFont.
     */
    static void drawAlignedText(String text, int x, int y, int align) {
        int anchor = Graphics.TOP
                | (align < 0 ? Graphics.LEFT : (align == 0 ? Graphics.HCENTER : Graphics.RIGHT));
        graphics.setFont(largeFont);
        graphics.setColor(0xffffff);
        drawOutlinedText(graphics, text, x, y, anchor, 0xffffff, 0);
    }

    /**
     * Draws one character white with a black outline in largeFont, anchored top-left at (x, y).
     */
    static void drawOutlinedChar(char character, int x, int y) {
        graphics.setFont(largeFont);
        graphics.setColor(0xffffff);
        drawOutlinedText(graphics, ""+character, x, y, Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
    }

    static void clearStrings() {
        for (int i = 0; i < 142; i++) {
            messages[i] = null;
        }
        // After this the texts are gone and messages itself is null; it runs only on shutdown.
        messages = null;
        System.gc();
    }

    /**
     * Reads 142 zero-terminated strings and then consumes one more byte after them.
     */
    static void readStrings(InputStream is) throws Exception {
        int i = 0;
        while (i < 142) {
            messages[i] = readString(is);
            i++;
        }
        is.read();
    }

    /**
     * Errors leave the strings read so far in place and the rest unchanged.
     */
    static void loadStrings(byte[] data) {
        try {
            InputStream is = new ByteArrayInputStream(data);
            readStrings(is);
            is.close();
            data = null;
            is = null;
        } catch (Exception e) {
            return;
        }
        return;
    }

    static void fillBackground(int color) {
        // The screen is always filled with the dark blue 0x40 before a menu, dialog or text screen
        // is drawn.
        graphics.setColor(0x40);
        graphics.fillRect(0, 0, 128, 112);
        return;
    }

    static Image getImage(int id) {
        // Index range 0 to 16, in the order the chunks were read; 0 is the tile sheet, 1 the icon
        // strip, 5 the glyph sheet.
        return iconImages[id];
    }

    /**
     * Reads the chunks in file order: 17 images, then the texts, then the data chunk kept as
     * tileData; the resource closes before the texts are parsed.
     */
    static void loadAssets() {
        openResource();
        for (int x = 0; x < 17; x++) {
            iconImages[x] = readImageChunk();
            // Progress runs from 10 to 85 percent across the images; for example the last image, x
            // 16, gives 10 + 1280 / 17 = 85.
            setStatusProgress(10 + ((x * 80) / 17));
        }
        byte[] messageBytes = readChunk();
        tileData = readChunk();
        GameCanvas.closeResource();
        loadStrings(messageBytes);
        messageBytes = null;
        System.gc();
        // Two images are also kept under their own names, the glyph sheet and the cursor.
        fontImage = GameCanvas.getImage(5);
        cursorImage = GameCanvas.getImage(6);
        setStatusProgress(100);
    }

    static void unloadAssets() {
        clearStrings();
        // Dropping the references lets the images be collected; getImage returns null afterwards.
        for (int i = 0; i < 17; i++) { // 17 images
            iconImages[i] = null;
        }
    }

    static void drawTitleScreen(Graphics g) {
        // Black background with the logo centred and the outlined credit line near the bottom.
        g.setColor(0);
        g.fillRect(0, 0, 128, 112);
        g.drawImage(backImage, 64, 56, Graphics.HCENTER | Graphics.VCENTER);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawOutlinedText(g, "games.impossible.cz", 64, 96, Graphics.BOTTOM | Graphics.HCENTER,
                16478485,  8404992);
    }

    /**
     * Two extra tiles per axis cover partly visible tiles at both edges. Unexplored tiles are
     * skipped unless revealMap is set.
     */
    static void drawMap() {
        int tilesInARow    = 8; // tiles in a row
        // The screen spans 16 x 14 tiles of 8 pixels; two more per axis cover tiles cut at both
        // edges.
        int visibleWidth   = 2 + 128/tileWidth;
        int visibleHeight  = 2 + 112/tileHeight;
        int screenWorldX   = clampedViewX/tileWidth;
        int screenWorldY   = clampedViewY/tileHeight;
        int screenX;
        int screenY;
        int tileX;
        int tileY;
        for (int y=0; y < visibleHeight; y++) {
            tileY = screenWorldY + y;
            if (tileY < mapHeight) {
                for (int x=0; x < visibleWidth; x++) {
                    tileX = screenWorldX + x;
                    if (tileX < mapWidth) {
                        if (revealMap || getCell(tileX, tileY) >= 0) {
                            screenX = (tileX*tileWidth) - clampedViewX;
                            screenY = (tileY*tileHeight) - clampedViewY;
                            if (screenX >= 128 || screenY >= 112) {
                                continue;
                            }
                            // The low 5 bits select one of 32 tiles in a sheet eight tiles wide;
                            // for example tile 13 is column 5, row 1, read from source (40, 8).
                            int tile = mapGrid[(tileY * mapWidth) + tileX] & 0x1F;
                            drawImage(tileSheet, screenX, screenY, (tile % tilesInARow) * tileWidth, (tile / tilesInARow) * tileHeight, tileWidth, tileHeight);
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-cell sight of the player's side in row-major 64 x 48 order: -1 unexplored, 0 explored
     * but not currently seen, and a positive value the number of side-0 sight brushes covering it.
     */
    static byte[] visibility = new byte[64*48];

    static byte getCell(int x, int y) {
        // Off-map cells read as unexplored.
        if (isOutOfBounds(x, y)) {
            return -1;
        }
        return visibility[(y*64) + x];
    }

    /**
     * Adds delta to a cell's sight count and redraws its minimap pixel when the cell changes
     * between seen and unseen.
     */
    static void changeCell(int x, int y, int delta) {
        if (isOutOfBounds(x, y)) {
            return;
        }

        // An unexplored cell takes delta directly, so the first sighting gives 1 rather than 0.
        if (visibility[(y*64) + x] == -1) {
            visibility[(y*64) + x] = (byte) delta;
        } else {
            visibility[(y*64) + x] += delta;
        }

        // Only the change to 0 (sight lost) and the change to 1 on an increase (sight gained)
        // alter the minimap colour, so only those redraw it.
        if (visibility[(y*64) + x] == 0 || (visibility[(y*64) + x] == 1 && delta == 1)) {
            drawMinimapTile(x, y);
        }
    }

    static void clearMap() {
        int x;
        // Every cell goes back to unexplored; the minimap is not redrawn here.
        for (int y = 0; y < 48; y++) {
            for(x = 0; x < 64; x++){
                visibility[(y*64) + x] = -1;
            }
        }
    }

    /**
     * Checks the size x size square whose top-left corner is (x, y).
     */
    static boolean hasCellAbove(int x, int y, int size, int threshold){
        // A single cell needs no loop.
        if (size == 1) {
            return getCell(x, y) > threshold;
        }
        for (int dx = 0; dx < size; dx++) {
            for (int dy = 0; dy < size; dy++) {
                if (getCell(x + dx, y + dy) > threshold) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Footprint size comes from UNIT_SIZES. Kind 9 counts any explored cell (> -1); other kinds
     * need a cell currently covered (> 0).
     */
    static boolean isUnitVisible(int unit) {
        // The footprint's top-left tile is the unit's position.
        int x = unitX[unit];
        int y = unitY[unit];
        int kind = unitType[unit] >> 1;
        int size = UNIT_SIZES[kind];
        return hasCellAbove(x, y, size, kind == 9 ? -1 : 0);
    }

    /**
     * Draws the fog over the map: black over unexplored cells and image 4 centred on explored
     * cells not currently seen; cells in sight are left untouched.
     */
    static void drawFog() {
        int screenY;
        int screenX;

        // 18 x 16 boxes of 8 pixels cover the 128 x 112 screen with one spare box for partly
        // visible cells.
        int widthBoxes = 18;
        int heightBoxes = 16;
        int currentBoxOffsetBoxX = viewX/8;
        int currentBoxOffsetBoxY = viewY/8;

        for (int y=0; y < heightBoxes; y++) {
            if ((currentBoxOffsetBoxY+y) < 48) {
                for (int x=0; x < widthBoxes; x++) {
                    if ((currentBoxOffsetBoxX+x) < 64) {
                        byte cell = visibility[((currentBoxOffsetBoxY+y)*64) + (currentBoxOffsetBoxX + x)];
                        screenX = ((currentBoxOffsetBoxX+x) * 8)-viewX;
                        screenY = ((currentBoxOffsetBoxY+y) * 8)-viewY;
                        if (cell < 0) {
                            graphics.setColor(0);
                            graphics.fillRect(screenX, screenY, 8, 8);
                        } else if (cell == 0) {
                             // Image 4 is centred 4 pixels into the box, at its middle.
                             graphics.drawImage(getImage(4), screenX+(7-3), screenY+(7-3), Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the sight brush at each corner of a size x size footprint, or once for a single-tile
     * unit; for example size 4 at (10, 10) marks from (10, 10), (10, 13), (13, 10) and (13, 13).
     */
    static void markFootprint(int x, int y, int size, int delta) {
        markBrush(x, y, delta);
        if (size > 1) {
            size--;
            markBrush(x, y + size, delta);
            markBrush(x + size, y, delta);
            markBrush(x + size, y + size, delta);
        }
    }

    static void markBrush(int tileX, int tileY, int delta){
    // 11x11 brush
        if(tileData == null)
            return;
        // The first 121 bytes of tileData are an 11 x 11 mask read row by row; a cell is in the
        // brush when its byte is 1.
        int brushIndex = 0;
        for(int y = -5; y <= 5; y++){
            for(int x = -5; x <= 5; x++){
                if(tileData[brushIndex++] == 1){
                    changeCell(tileX + x, tileY + y, delta);
                }
            }
        }
    }

    /**
     * Packs only the explored flag of the 3072 cells, eight per byte with the first cell in the
     * most significant bit, 384 bytes in all; current sight counts are not saved.
     */
    static void writeMap(DataOutputStream os) throws Exception {
        int numIndies = 3072;
        for (int arrIndex=0; arrIndex < numIndies; arrIndex += 8) {
            byte bv = 0;
            for (int bitIndex=0; bitIndex < 8; bitIndex++) {
                bv <<= 1;
                // <0 -> 0,  >=0 -> 1
                bv |= ((visibility[arrIndex+bitIndex] < 0) ? 0 : 1);
            }
            os.writeByte(bv);
        }
    }

    /**
     * Explored cells come back as 0, not seen; the sight counts are rebuilt when initUnitMap
     * places the units again.
     */
    static void readMap(DataInputStream dis) throws Exception {
        clearMap();
        int numIndies = 3072;
        for (int arrIndex = 0; arrIndex < numIndies; arrIndex += 8) {
            byte bv = dis.readByte();
            for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
                // The most significant bit belongs to the first of the eight cells, matching
                // writeMap.
                if ((bv & 0x80) != 0) {
                    visibility[arrIndex + bitIndex] = 0;
                }
                bv <<= 1;
            }
        }
    }

    /**
     * A unitType of -1 marks a free slot for indexOfFree; unitMap is emptied as well, but
     * visibility is left as it is.
     */
    static void resetUnits() {
        for (int unit = 0; unit < 100; unit++) {
            unitType[unit] = -1;
        }
        fillArray(unitsByType, 0);
        for (int i = 0; i < 3072; i++) {
            unitMap[i] = -1;
        }
    }

    /**
     * Kinds above 3 always pass. Otherwise population plus the new unit's share (2 for kind 3, else
     * 1) must not exceed getPopulationCap. Example: population 4 and kind 3 needs at least 6.
     */
    static boolean hasFoodFor(int config) {
        // config is a unit type, kind * 2 + side.
        int side = config & 1;
        int kind = config >> 1;
        if (kind > 3) {
            return true;
        }
        int v = population[side] + 1;
        if (kind == 3) {
            v += 1;
        }
        return (getPopulationCap(side) >= v);
    }

    /**
     * Must stay the exact mirror of decrementCount. Kinds 0-2 add 1 to population, kind 3 adds 2, and
     * kind 5 also counts in farmCount.
     */
    static void incrementCount(int type) {

        // Kinds 4 and up change only unitsByType and, for kind 5, farmCount.
        unitsByType[type]++;
        int side = type & 1;
        int kind = type >> 1;
        if (kind < 3) {
           population[side]++;
        } else if (kind == 3) {
           population[side] += 2;
        }
        if (kind == 5) {
           farmCount[side]++;
        }
    }

    static void decrementCount(int type) {

        unitsByType[type]--;
        int side = type & 1;
        int kind = type >> 1;
        if (kind < 3) {
           population[side]--;
        } else if (kind == 3) {
           population[side] -= 2;
        }
        if (kind == 5) {
           farmCount[side]--;
        }
    }

    /**
     * Claims the first free slot for a unit of the given type and resets all its columns. The unit
     * starts off the map, with unitPlaced 0, so callers must position it and call putOnMap.
     * Returns -1 when the side already has 50 units, when no slot is free, or when a unit of kind
     * 0 to 3 would exceed 32 such units.
     */
    static int spawnUnit(byte unitType) {
        int side = unitType & 1;
        if (sideUnitCount[side] >= 50) {
            return -1;
        }
        int unit = indexOfFree(GameCanvas.unitType);
        if (unit < 0) {
            return unit;
        }
        if (unitType < 8) {
            // The mobile cap is tested only after a free slot was found, and nothing has been
            // counted yet when it fails.
            if (sideMobileCount[side] >= 32) {
                return -1;
            }
            sideMobileCount[side]++;
        }
        sideUnitCount[side]++;
        unitState[unit] = 0;
        GameCanvas.unitType[unit] = unitType;
        pixelX[unit] = 0;
        pixelY[unit] = 0;
        unitX[unit] = 0;
        unitY[unit] = 0;
        destX[unit] = 0;
        destY[unit] = 0;
        homeX[unit] = -1;
        homeY[unit] = -1;
        targetUnit[unit] = -1;
        destSize[unit] = 0;
        // Starting strength is the class's base value times 10, the level-0 value of
        // getMaxStrength, so a new unit starts at full strength.
        strength[unit] = (short) (tileData[0x83 + (unitType / 2)] * 0xa);
        unitTimer[unit] = 0;
        timerLength[unit] = 0;
        unitDir[unit] = 0;
        unitLevel[unit] = 0;
        cargo[unit] = 0;
        unitPlaced[unit] = 0;
        unitMarked[unit] = 0;
        attackBonus[unit] = 0;
        defenseBonus[unit] = 0;
        unitAggressive[unit] = 0;
        spareByte20[unit] = -1;
        aiRole[unit] = -1;
        aiRoleUnit[unit] = -1;
        // Kinds 4, 6 and 7 start aggressive and so take part in tryAutoEngage; other kinds start
        // passive.
        switch (unitType >> 1) {
            case 4:
            case 6:
            case 7:
                unitAggressive[unit] = 1;
                break;
            default:
                break;
        }
        // Only types below 8 get one of the 64 path slots; -1 means no slot, when the unit cannot
        // move or none is free.
        unitPath[unit] = (byte) (unitType < 8 ? findFreePath() : -1);
        if(unitPath[unit] >= 0){
            resetPath(unitPath[unit]);
        }
        incrementCount(unitType);
        byte kind = (byte) (unitType >> 1);
        if (kind == 2) {
            // A new kind-2 unit becomes its side's hero and restarts the side's experience pool.
            heroUnit[side] = unit;
            heroExperience[side] = 0;
        }
        if (kind == 9) {
            // Kind 9 units are registered as mines, starting with 10000 gold.
            addMine(unit);
        }
        return unit;
    }

    /**
     * Reads type and side before unitType is set to -1. decrementCount must also run before that
     * reset. Decrementing sideMobileCount for kind < 4 mirrors the increment for type < 8 in spawnUnit.
     */
    static void destroyUnit(int unit) {
        int kind = unitType[unit] >> 1;

        int side = unitType[unit] & 1;
        // Losing side 0's hero shows banner 101 for 20 ticks.
        if (side == 0 && kind == 2) {
            bannerId = 101;
            bannerLines = 2;
            bannerTimer = 20;
        }
        sideUnitCount[side]--;
        if (kind < 4) {
            sideMobileCount[side]--;
        }
        // Taking the unit off the map also removes its sight brushes, its selection and its open
        // panel.
        takeOffMap(unit);
        if(unitPath[unit] >= 0){
            releasePath(unitPath[unit]);
        }
        decrementCount(unitType[unit]);
        if (kind == 2) {
            heroUnit[side] = -1;
        }
        if (kind == 4) {
            // A destroyed kind-4 unit releases the workers sheltering inside it.
            releaseWorkersAt(unit);
        }
        if (kind == 9) {
            removeMine(unit);
        }
        unitType[unit] = -1;
        // Planner registers and lists drop the index, then units that targeted it are retargeted
        // or stopped.
        clearReferences(unit);
        unlinkUnit(unit);
        if (selectedUnit == unit) {
            selectedUnit = -1;
        }
        closePanelFor(unit);
        return;
    }

    /**
     * Reads three-byte records of type, x and y and spawns each unit there; a type byte read as
     * negative, at end of stream or any value of 128 and up, ends the list.
     */
    static void readUnits(InputStream is) throws Exception {
        resetUnits();
        byte type;
        while (true) {
            type = (byte) is.read();
            if (type < 0) {
                break;
            }
            int x = is.read();
            int y = is.read();
            int unit = spawnUnit(type);
            setUnitPosition(unit, x, y);
            putOnMap(unit);
        }
        return;
    }

    /**
     * Writes the columns and then the explored map, in the exact order readUnitTables expects.
     */
    static void writeUnitTables(DataOutputStream ds) throws Exception {
        for (int i = 0; i < 6; i++) {
            writeShorts(ds, unitStats[i], 0, 100);
        }
        for (int i = 0; i < 24; i++) {
            writeBytes(ds, byteTables[i], 0, 100);
        }
        writeMap(ds);
    }
    static int menuState;
    static int keyState;
    static Image image;
    // unit size in tiles for each unit class
    static final int[] UNIT_SIZES = {1, 1, 1, 1, 4, 2, 4, 2, 2, 3};
    // per-unit short and byte columns
    static short[] pixelX;
    static short[] pixelY;
    static byte[] unitCounters;
    static byte[] targetUnit;
    static byte[] unitGroups;
    static byte[] unitOrders;
    static byte[] cargo;
    static byte[] defenseBonus;
    // colored patch (x, y, width, height) drawn behind each unit image
    static final int[] patchRects = {3, 3, 3, 8, 3, 3, 3, 8, 3, 1, 3, 15, 3, 1, 3, 15, 3, 1, 4, 15, 3, 1, 4, 15, 3, 5, 4, 2, 3,
            2, 3, 5};
    static int stepCount = 0;
    static final int[] LAYOUT_VALUES = {15, 17, 16, 15, 15};
    static long lastTime = 0L;
    static String errPtr = null;
    static final byte[] DIR_DELTA = {0, -1, 0, 1};
    static byte[][] mapBuffer = new byte[64][67];
    /**
     * Its value is unused in the shown code.
     */
    static int lossSafety;
    static int winCanon;
    static int maxFood;
    static int cntO;
    static int cursorDelay;
    static int totalTroops = 0;
    static byte[] line = new byte[16];
    static int cursorItem;
    static byte[] keyStates = new byte[4];
    static int tick = 0;
    static int inputMode = 0;
    static int waitCount = 0;
    static int phase = 0;
    static int delayCount = 0;
    // unit skipped while searching for targets
    static int trappedUnit = -1;
    static int[] workValues = new int[20];
    /**
     * Per side, enemy units of classes 0 to 3 destroyed by that side, counted in damageUnit.
     */
    static int[] kills = new int[2];
    /**
     * Side-wide attack upgrades, added into getAttackValue; the defence counterpart below works
     * the same way.
     */
    static int[] sideAttackBonus = new int[2];
    static int[] sideDefenseBonus = new int[2];
    static int[] sideCounts = new int[2];
    static byte[] byteBuffer = new byte[32];
    /**
     * Sub-mode of the map screen that picks the key handler in dispatchByState and the cursor
     * icon: 0 free scrolling, 1 tile cursor, 2 placing a building, 3 choosing a guard point, 4
     * choosing a demolish target, 5 group marking.
     */
    static int mapMode = 0;
    static int actionCount = 0;
    static int level = 1;

    /**
     * Reads 6 short columns, then 24 byte columns of 100 entries each, then the map, and this
     * order must match the stream. initUnitMap reads the columns just filled, so it must come
     * after them.
     */
    static void readUnitTables(DataInputStream dis) throws Exception {
        for (int i = 0; i < 6; i++) {
            readShorts(dis, unitStats[i], 0, 100);
        }
        for (int i = 0; i < 24; i++) {
            readBytes(dis, byteTables[i], 0, 100);
        }
        readMap(dis);
        initUnitMap();
        // The minimap is redrawn from the restored terrain, fog and units.
        drawMinimap();
    }

    // get unit index on tile (x, y), -1 if none
    static byte unitAt(int x, int y) {
        if (isOutOfBounds(x, y)) {
            return -1;
        }
        return unitMap[y * 64 + x];
    }

    // get type of the unit on tile (x, y), -1 if none
    static byte unitTypeAt(int x, int y) {
        byte v = unitAt(x, y);
        if (v < 0) {
            return -1;
        }
        return unitType[v];
    }

    // check x,y tile is out of bounds
    static boolean isOutOfBounds(int x, int y) {
        return x < 0 || x >= 64 || y < 0 || y >= 48;
    }

    // check x,y tile pos is passable and not occupied
    static boolean isFreeTile(int x, int y) {
        if (!isPassable(x, y)) {
            return false;
        }
        return unitAt(x, y) == -1;
    }

    // check x,y tile pos is passable
    static boolean isPassable(int x, int y) {
        int code = cellCost(x, y);
        // tileData from offset 245 holds one passability byte per cell code; a nonzero byte means
        // walkable, and off-map cells use the entry for code 5.
        return tileData[245 + code] != 0;
    }

    // rebuild the unit map from all active units
    static void initUnitMap() {
        int cellCount = 3072;
        for (int i = 0; i < cellCount; ++i) {
            unitMap[i] = -1;
        }
        for (int i = 0; i < 100; ++i) {
            // Only units on the map are placed; units inside buildings or mines keep their slot
            // but occupy no cell.
            if ((unitType[i] >= 0) && isActive(i)) {
                byte curTileX = unitX[i];
                byte curTileY = unitY[i];
                // set the x,y pixel position
                setUnitPosition(i, curTileX, curTileY);
                // put the unit on the unit map
                placeUnit(curTileX, curTileY, i);
            }
        }
    }

    // place unit at tile coord x,y
    static void placeUnit(int x, int y, int idx) {
        int t = (unitType[idx] >> 1);
        int f = (unitType[idx] & 1);
        int size = UNIT_SIZES[t];
        for (int iy = 0; iy < size; ++iy) {
            for (int ix = 0; ix < size; ++ix) {
                unitMap[(y + iy) * 64 + (x + ix)] = (byte)idx;
            }
        }
        // markFootprint runs only for side 0 units below class 9, and removeUnit undoes it with -1.
        // Placement and removal must therefore be paired at the same x, y.
        if (t < 9) {
            if (f == 0) {
                markFootprint(x, y, size, 1);
            }
        }
        // The footprint's minimap pixels are redrawn in the unit's side colour.
        drawMinimapUnit(x, y, size, size);
    }

    // remove unit from unit map
    static void removeUnit(int x, int y, int idx) {
        int t = (unitType[idx] >> 1);
        int f = (unitType[idx] & 1);
        int size = UNIT_SIZES[t];
        for (int iy = 0; iy < size; ++iy) {
            for (int ix = 0; ix < size; ++ix) {
                unitMap[(y + iy) * 64 + (x + ix)] = -1;
            }
        }
        if (t < 9) {
            if (f == 0) {
                markFootprint(x, y, size, -1);
            }
        }
        // Redrawing the freed cells brings back their terrain colour on the minimap.
        drawMinimapUnit(x, y, size, size);
    }

    static void setTimer(int i, int v) {
        // Starts the countdown at v and keeps v as its full length, which the progress bars use.
        unitTimer[i] = (short)v;
        timerLength[i] = (short)v;
    }

    // set unit state value
    static void setUnitState(int i, int v) {
        if (unitState[i] == v) {
            return;
        }
        unitState[i] = (byte)v;
    }

    /**
     * A unit is on the map while unitPlaced is not 0; units inside buildings, inside mines or
     * carried off by a job are not.
     */
    static boolean isActive(int i) {
        return (unitPlaced[i] != 0);
    }

    // attack value in the range 1..9
    static int getAttackValue(int i) {
        if (i < 0) {
            return 0;
        }
        int t = (unitType[i] >> 1);
        if (t == 0) {
            return 1;
        }
        int f = (unitType[i] & 1);
        // Side and unit bonuses add up, and class 7 also adds its level; for example bonuses 2 and
        // 1 with level 3 give 6, plus 1 makes 7.
        int ra = sideAttackBonus[f] + attackBonus[i];
        if (t == 7) {
            ra += unitLevel[i];
        }
        if (ra < 0) {
            ra = 0;
        }
        ++ra;
        if (ra > 9) {
            ra = 9;
        }
        return ra;
    }

    // defense value in the range 1..9
    static int getDefenseValue(int i) {
        if (i < 0) {
            return 0;
        }
        int t = (unitType[i] >> 1);
        if (t == 0 || t == 3) {
            return 1;
        }
        int f = (unitType[i] & 1);
        // Example: side bonus 1 and unit bonus 2 give 3, plus 1 makes a defence of 4.
        int rd = sideDefenseBonus[f] + defenseBonus[i];
        if (rd < 0) {
            rd = 0;
        }
        ++rd;
        if (rd > 9) {
            rd = 9;
        }
        return rd;
    }

    static int getMaxStrength(int i) {
        if (i < 0) {
            return 0;
        }
        int t = (unitType[i] >> 1);
        int mult = unitLevel[i];
        // For example, table values 3 and 2 with unitLevel 2 give 30 + 40 = 70.
        return tileData[131 + t] * 10 + tileData[141 + t] * 10 * mult;
    }

    static int getPopulationCap(int t) {
        int count = 0;
        // t is a side, so t + 10 is the unit type of that side's kind-5 units, the ones farmCount
        // also counts.
        int ut = t + 10;
        for (int i = 0; i < 100; ++i) {
            if (unitType[i] == ut) {
                if (unitState[i] != 1) {
                    ++count;
                }
            }
        }
        // Counts farms of type t + 10 not in state 1, at 4 each: 3 farms allow 16, and 12 or more
        // hit the cap of 50.
        int p = 4 + 4 * count;
        if (p > 50) {
            p = 50;
        }
        return p;
    }

    /**
     * Sets the tile position and the matching pixel centre, 8 pixels per tile plus 4; for example
     * tile (3, 2) gives pixels (28, 20). unitMap is not touched, so callers place the unit
     * themselves.
     */
    static void setUnitPosition(int i, int x, int y) {
        unitX[i] = (byte)x;
        unitY[i] = (byte)y;
        pixelX[i] = (short)((x * 8) + 4);
        pixelY[i] = (short)((y * 8) + 4);
    }

    // returns true if the unit was destroyed
    static boolean damageUnit(int i, int amount, int attacker) {
        int newStrength = strength[i] - amount;
        // Strength is clamped at 0. For example 5 minus 8 leaves 0, and the unit is destroyed.
        if (newStrength <= 0) {
            newStrength = 0;
        }
        strength[i] = (short)newStrength;
        if (newStrength == 0) {
            // The point goes to the attacker's side, and the victim's class picks the counter:
            // classes 0 to 3 bump kills, the rest bump razed. attacker must be a live
            // index, since its type is read.
            int f = (unitType[attacker] & 1);
            if ((unitType[i] >> 1) < 4) {
                ++kills[f];
            } else {
                ++razed[f];
            }
            destroyUnit(i);
        }
        return (newStrength == 0);
    }

    /**
     * Returns the nearest kind-4 unit of the same side that is not under construction, looking
     * only at indexes above start, or -1; passing the previous result lets sendToHall try the next
     * candidate.
     */
    static int findNearestHall(int i, int start) {
        int nearest = -1;
        int nearestDist = 1000;
        byte x = unitX[i];
        byte y = unitY[i];
        // Type 8 + side is kind 4 of the unit's side.
        int hallType = 8 + (unitType[i] & 1);
        for (int j = start + 1; j < 100; ++j) {
            if (unitType[j] == hallType) {
                if (unitState[j] != 1) {
                    int dist = distanceBetweenUnits(i, j);
                    if ((nearest == -1) || (dist < nearestDist)) {
                        nearest = j;
                        nearestDist = dist;
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Classes 1 to 3 only; workers, class 0, are not counted.
     */
    static boolean isMobileType(int type) {
        if (type < 0) {
            return false;
        }
        int t = (type >> 1);
        return (t >= 1) && (t <= 3);
    }

    static boolean isMobileUnit(int idx) {
        // Only aggressive fighters look for enemies on their own in retargetUnit.
        return (isMobileType(unitType[idx])) && (unitAggressive[idx] == 1);
    }

    /**
     * True when the unit's footprint overlaps the view, the player can see it (unless revealMap is
     * set) and it is on the map.
     */
    static boolean isInView(int i) {
        if (unitType[i] < 0) {
            return false;
        }
        byte x = unitX[i];
        byte y = unitY[i];
        int t = (unitType[i] >> 1);
        int unitSize = UNIT_SIZES[t];
        // A footprint that ends left of or above the view is skipped; one starting beyond the
        // right or bottom edge is skipped too.
        if (((x + unitSize - 1) * 8) < viewX) {
            return false;
        }
        if (((y + unitSize - 1) * 8) < viewY) {
            return false;
        }
        if ((x * 8) > (viewX + 128)) {
            return false;
        }
        if ((y * 8) > (viewY + 112)) {
            return false;
        }
        if (!revealMap) {
            if (!hasCellAbove(x, y, unitSize, (t == 9) ? -1 : 0)) {
                return false;
            }
        }
        if (!isActive(i)) {
            return false;
        }
        return true;
    }

    /**
     * The highlight is image 2 cut to the unit's size.
     */
    static void drawHighlight(int x, int y, int unitSize) {
        drawImage(getImage(2), x, y, 0, 0, unitSize, unitSize);
    }

    static void drawUnit(int i, boolean drawCurrentFrame) {
        // On screen 5 in view mode 0, the outline follows unitMarked instead of the caller's flag.
        if ((inputMode == 0) && (mapMode == 5)) {
            drawCurrentFrame = unitMarked[i] != 0;
        }

        byte x = unitX[i];
        byte y = unitY[i];
        byte flags = unitState[i];

        int t = (unitType[i] >> 1);
        byte type = unitType[i];
        int f = (unitType[i] & 1);
        int unitSizePx = UNIT_SIZES[t] * 8;
        // Pixel positions are tile centres, so subtracting 4 gives the top-left corner of the tile
        // on screen.
        int px = pixelX[i] - 4 - viewX;
        int py = pixelY[i] - 4 - viewY;
        // animation frame column in the unit image
        int column = 0;
        // step alternates every two ticks, and XOR with the index puts neighbouring units out of
        // step with each other.
        int step = (((frameCounter >> 1) ^ i) & 1);
        // Only classes 0 to 3 animate. column holds image column 0, 1 or 2.
        if (t < 4) {
            if (unitState[i] == 2) {
                column = (step << 1);
                if (t == 3) {
                    // Class 3 in state 2 shows column 2 only while unitTimer is below 3.
                    column = ((unitTimer[i] < 3) ? 1 : 0) << 1;
                }
            } else {
                if ((unitState[i] & 0x40) != 0) {
                    column = step;
                } else {
                    switch(unitState[i] & ~0x40) {
                        case 6:
                        case 10:
                        case 12:
                            column = (step << 1);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // One image per class, shared by both sides, at index 7 + kind.
        Image img = getImage(7 + (unitType[i] / 2));

        // Classes 4 and up are drawn over a square in the side colour, except class 9, anchored at
        // the bottom of the footprint.
        if (t >= 4) {

            if (f == 0) {
                graphics.setColor(0xc00000);
            } else {
                graphics.setColor(0x0000ff);
            }
            if (t < 9) {
                graphics.fillRect(px, py, unitSizePx, unitSizePx);
            }
            graphics.drawImage(img, px, py + unitSizePx, Graphics.BOTTOM | Graphics.LEFT);
            // if selecting a unit, draw outline
            if (drawCurrentFrame) {
                graphics.setColor(0xff0000);
                graphics.drawRect(px, py, unitSizePx - 1, unitSizePx - 1);
            }
            if (unitState[i] == 1) {
                // draw cell highlight marker (tile) at unit position
                drawHighlight(px, py, unitSizePx);
            }
        } else {
            // unit image size in pixels
            byte ux = tileData[503 + type];
            byte uy = tileData[511 + type];
            // The image x comes from column and the row from unitDir. For example ux 6 with
            // column 2 starts at x 12.
            int imgX = column * ux;
            int imgY = unitDir[i] * uy;
            // The frame is centred horizontally in the 8-pixel tile and drawn upward from the
            // tile's bottom edge.
            int drawX = px + ((8 - ux) / 2);
            int drawY = py + (unitSizePx);
            if (f == 0) {
                graphics.setColor(0xc00000);
            } else {
                graphics.setColor(0x0000ff);
            }
            // draw the side colored patch behind the unit
            int tOffIdx = (t * 8) + ((unitDir[i] & 1) * 4);
            // patchRects holds 4 values per class and unitDir parity, so 8 per class for classes 0 to 3,
            // 32 in all.
            graphics.fillRect(drawX + patchRects[tOffIdx + 0],
                       (drawY - uy) + patchRects[tOffIdx + 1],
                           patchRects[tOffIdx + 2],
                           patchRects[tOffIdx + 3]);
            // draw the unit image
            drawImage(img, drawX, drawY - uy, imgX, imgY, ux, uy);

            if (drawCurrentFrame) {
                graphics.setColor(0xff0000);
                // draw three lines to make the unit border
                graphics.drawLine(drawX , drawY - (8), drawX , drawY); // left
                graphics.drawLine(drawX + ux - 1, drawY - (8), drawX + ux - 1, drawY); // right
                graphics.drawLine(drawX, drawY, drawX + ux - 1, drawY); // bottom
            }
        }
    }

    /**
     * Walks the visible tiles through unitMap, so only units standing on visible tiles are drawn,
     * and only when isInView accepts them.
     */
    static void drawVisibleUnits() {
        int colCount = 2 + (128 / tileWidth);
        int rowCount = 2 + (112 / tileHeight);
        int firstTileX = clampedViewX / tileWidth;
        int firstTileY = clampedViewY / tileHeight;
        for (int iy = 0; iy < rowCount; ++iy) {
            int tileY = firstTileY + iy;
            if (tileY < mapHeight) {
                for (int ix = 0; ix < colCount; ++ix) {
                    int tileX = firstTileX + ix;
                    if (tileX < mapWidth) {
                        // get the unit, if there are any, for this tile
                        byte idx = unitAt(tileX, tileY);
                        if (idx >= 0) {
                            if (isInView(idx)) {
                                // The selection outline shows only in cursor mode.
                                drawUnit(idx, ((idx == selectedUnit) && (mapMode == 1)));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a black rectangle and then a dotted one over it, giving a dashed frame: yellow for the
     * selected unit, green for any other.
     */
    static void drawUnitOutline(int idx) {
        int t = (unitType[idx] >> 1);
        int px = pixelX[idx] - 4 - viewX;
        int py = pixelY[idx] - 4 - viewY;
        int unitSizePx = 8 * UNIT_SIZES[t];
        unitSizePx -= 1;
        // draw black outline
        graphics.setStrokeStyle(Graphics.SOLID);
        graphics.setColor(0);
        graphics.drawRect(px, py, unitSizePx, unitSizePx);
        // draw dotted yellow (selected) or green highlight
        graphics.setStrokeStyle(Graphics.DOTTED);
        graphics.setColor((idx == selectedUnit) ? 0xffff00 : 0x00ff00);
        graphics.drawRect(px, py, unitSizePx, unitSizePx);
        // revert back to normal stroke
        graphics.setStrokeStyle(Graphics.SOLID);
    }

    static void drawHealthBar(int x, int y, int percent, int color) {
        // Halves each colour channel; masking with 0xfefefe first stops a low bit from shifting
        // into the channel below.
        int dark = (color & 0xfefefe) >> 1;

        int w = 8;

        // Example: 50 percent fills 8 * 50 / 100 = 4 pixels in the full colour and the other 4 in
        // the dark one.
        int filled = ((w * percent) / 100);

        // draw the remaining part in a darker color
        graphics.setColor(dark);
        graphics.fillRect(x + filled, y, w - filled, w);

        graphics.setColor(color);
        graphics.fillRect(x, y, filled, w);

        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x, y, w, w);
    }

    /**
     * Shows the selected unit's bar at the bottom right: job progress while busy, strength
     * otherwise, then cargo for player workers and the defence and attack digits where the class
     * has them.
     */
    static void drawSelectedInfo() {
        if (selectedUnit < 0) {
            return;
        }

        int x = 110;
        int y = 103;

        byte type = unitType[selectedUnit];
        int side = (type & 1);
        int color = (side == 0) ? 0xff0000 : 0x0000ff;
        if (isBusy(selectedUnit)) {
            // Icon 4 of the icon strip marks a busy unit.
            drawImage(getImage(1), x, y, 9*4, 0, 9, 9);

            x += 9;

            int length = timerLength[selectedUnit];
            // For busy units the bar shows how much of the job is done: a length of 20 with 15
            // left gives 25 percent.
            drawHealthBar(x, y, ((length - unitTimer[selectedUnit]) * 100) / length, color);
        } else {
            x += 9;
            // Strength as a percentage of the unit's maximum for its level.
            drawHealthBar(x, y, ((strength[selectedUnit]) * 100) / getMaxStrength(selectedUnit), color);
        }

        switch (type >> 1) {
        case 0:
            if (side == 0) {
                int icon = -1;
                if ((cargo[selectedUnit] & 1) != 0) {
                    icon = 2;
                } else if ((cargo[selectedUnit] & 2) != 0) {
                    icon = 3;
                }
                if (icon >= 0) {
                    drawImage(getImage(1), 119, 94, icon * 9, 0, 9, 9);
                }
            }
            x = 92;
            drawChar('D', x, y);
            drawChar((char)('0' + getDefenseValue(selectedUnit)), x + 4, y);
            break;
        case 1:
        case 2:
        case 3:
            x = 92;
            drawChar('D', x, y);
            drawChar((char)('0' + getDefenseValue(selectedUnit)), x + 4, y);
            break;
        // Class 7 shows only its attack; the default branch returns, so the other building classes
        // show no digits.
        case 7:
            break;
        default:
            return;
        }
        x = 101;
        drawChar('A', x, y);
        drawChar((char)('0' + getAttackValue(selectedUnit)), x + 4, y);
    }

    /**
     * States with a timed job the player must wait for: 1 under construction, 11, 13, 14 and 18
     * training, 15, 16 and 17 upgrading.
     */
    static boolean isBusy(int idx) {
        byte state = unitState[idx];
        return (state == 1) || (state == 11) || (state == 13) || (state == 14) || (state == 16) || (state == 17) || (state == 18) || (state == 15);
    }

    /**
     * Busy states plus 19 show a progress bar on the unit panel.
     */
    static boolean hasProgressBar(int idx) {
        if (isBusy(idx)) {
            return true;
        }
        byte state = unitState[idx];
        return (state == 15) || (state == 19);
    }

    /**
     * Message text naming the job of the unit's state, or an empty string for other states.
     */
    static String getJobName(int i) {
        byte state = unitState[i];
        return (state == 1) ? messages[49] : ((state == 11) ? messages[55] : ((state == 13) ? messages[58] : ((state == 14) ? messages[59] : ((state == 4) ? messages[49] : ((state == 15) ? messages[54] : ((state == 16) ? messages[56] : ((state == 17) ? messages[57] : ((state == 18) ? messages[60] : ((state == 19) ? messages[61] : "")))))))));
    }

    static boolean isAttacking(int i, int target) {
        // The moving bit 0x40 is masked off, so a unit walking to its target also counts as
        // attacking it.
        return ((unitState[i] & ~0x40) == 2) && (targetUnit[i] == target);
    }

    static void unlinkUnit(int idx) {
        // A building in state 1 returns its builder unit through putOnMap before references are
        // cleared.
        if (unitState[idx] == 1) {
            putOnMap(targetUnit[idx]);
        }
        // release units that refer to this idx
        for (int j = 0; j < 100; ++j) {
            if ((unitType[j] >= 0) && isActive(j)) {
                if (isAttacking(j, idx)) {
                    retargetUnit(j);
                }
                if ((unitState[j] == 10) && (targetUnit[j] == idx)) {
                    stopUnit(j);
                }
            }
        }
        // Each side's hero in state 21 is stopped on any unlink, whatever its target.
        // A value of -1 means none.
        for (int side = 0; side < 2; ++side) {
            int raider = heroUnit[side];
            if ((raider >= 0) && ((unitState[raider] & ~0x40) == 21)) {
                stopUnit(raider);
            }
        }
    }

    // return first unit found that targets idx, else -1
    static int findUnitTargeting(int idx) {
        for (int i = 0; i < 100; ++i) {
            if ((unitType[i] >= 0) && isActive(i)) {
                if (isAttacking(i, idx)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // find a nearby enemy unit that is targeting a unit of idx's side, else -1
    static int findEnemyAttackingAlly(int idx) {
        int s = (unitType[idx] & 1);
        for (int j = 0; j < 100; ++j) {
            // In phase 1, trappedUnit is never a candidate.
            if ((j != idx) && (!((phase == 1) && (trappedUnit == j)))) {
                byte target = unitType[j];
                // only units of the other side
                if ((target >= 0) && ((target & 1) != s)) {
                    if (isActive(j)) {
                        if ((unitState[j] & ~0x40) == 2) {
                            byte target0 = targetUnit[j];
                            if (target0 >= 0) {
                                if ((unitType[target0] & 1) == s) {
                                    int dist = distanceBetweenUnits(idx, j);
                                    if (dist < 10) {
                                        return j;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    static boolean tryAttack(int idx, int target) {
        int t = (unitType[idx] >> 1);
        // t is the class and f the side of the attacking unit.
        int f = (unitType[idx] & 1);
        // Classes 0 to 3 attack through state 2, class 7 only when unitLevel is above 0, and other
        // classes cannot. Side 0 calls onPlayerAttack first.
        if (t < 4) {
            if ((f == 0)) {
                onPlayerAttack();
            }
            return approachTarget(idx, target, 2);
        } else {
            if ((t == 7) && (unitLevel[idx] > 0)) {
                if ((f == 0)) {
                    onPlayerAttack();
                }
                return assignTarget(idx, target);
            }
        }
        return false;
    }

    static void beginAttack(int idx, boolean iRotate) {
        byte target = targetUnit[idx];
        if (target < 0) {
            retargetUnit(idx);
            return;
        }
        // When the target is out of reach a pursuit is ordered instead and the attack waits for
        // arrival.
        if (tryMoveTowards(idx, target)) {
            return;
        }

        updateFacing(idx, target);

        // Entering state 2 resets the pixel position and sets unitTimer to 10. While already in
        // that state, unitTimer is refilled only once it reaches 0.
        if (unitState[idx] != 2) {
            resetPixelPosition(idx);
            setUnitState(idx, 2);
            unitTimer[idx] = 10;
        } else {
            if (unitTimer[idx] == 0) {
                unitTimer[idx] = 10;
            }
        }
        // The target reacts, for example by striking back or calling its allies.
        onUnitAttacked(target, idx);
        // Aggressive attackers also call their own nearby fighters onto the same target.
        if (unitAggressive[idx] == 1) {
            alertAllies(idx, target);
        }
    }

    // pick the most valuable enemy within range 8, preferring closer ones
    static boolean seekEnemy(int idx, boolean doAttack) {
        int closest = -1;
        byte bestWeight = -1;
        int closestDist = 10000;
        int side = unitType[idx] & 1;
        for (int j = 0; j < 100; ++j) {
            // if not self
            if ((j != idx) && (!((phase == 1) && (trappedUnit == j)))) {
                if (isActive(j)) {
                    if (unitType[j] >= 0) {
                        // Mines, class 9, are never targets.
                        int t = (unitType[j] >> 1);
                        if (t != 9) {
                            int tside = (unitType[j] & 1);
                            int dist = distanceBetweenUnits(idx, j);
                            if (dist <= 8) {
                                if (side != tside) {
                                    // Per-class target weights come from tileData at offset 493.
                                    byte weight = tileData[493 + t];
                                    // A unit replaces the current pick only when its weight is
                                    // higher and it is also closer, so the result depends on scan
                                    // order.
                                    if (weight > bestWeight) {
                                        if (dist < closestDist) {
                                            bestWeight = weight;
                                            closest = j;
                                            closestDist = dist;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (closest == -1) {
            return false;
        } else {
            // Without doAttack the unit does not attack; it only calls nearby allies onto the
            // enemy.
            if (doAttack) {
                return tryAttack(idx, closest);
            }
            alertAllies(idx, closest);
            return true;
        }
    }

    // move towards the target if not in reach; returns true if a move was ordered
    static boolean tryMoveTowards(int idx, int target) {
        int dist = distanceBetweenUnits(idx, target);
        if (dist > 1) {
            boolean move = true;
            int t = (unitType[idx] >> 1);
            // Classes 3 and 7 are ranged, so they stay where they are while the target is within
            // 8.
            if ((t == 7) || (t == 3)) {
                // ranged units only move when further than 8 away
                move = dist > 8;
            }
            if (move) {
                pursueTarget(idx, target);
                return true;
            }
        }
        return false;
    }

    static void strikeTarget(int idx) {
        byte target = targetUnit[idx];
        if (target < 0) {
            return;
        }
        // A target that left the map, for example into a building, is dropped in favour of a new
        // one.
        if (!isActive(target)) {
            // retarget the unit elsewhere
            retargetUnit(idx);
            return;
        }
        int f = (unitType[idx] & 1);
        int t = (unitType[idx] >> 1);
        if (!tryMoveTowards(idx, target)) {
            if ((t == 7) || (t == 3)) {
                // ranged attack
                spawnProjectile(idx, target, 0);
                unitTimer[idx] = 10;
            } else {
                // melee damage from attack, defense and strength
                int st = (unitType[target] >> 1);
                // Melee damage is (base + attack multiplier × attack − defence multiplier × target
                // defence + own strength × bonus / 100) / 6, in integer math. For example 10 + 2×5 −
                // 1×3 + 50×20/100 = 27, and 27 / 6 = 4. Every row uses the attacker's class except
                // the defence row, which uses the target's class.
                int dmg = (tileData[161 + t] + tileData[171 + t] * getAttackValue(idx) - tileData[181 + st] * getDefenseValue(target) + strength[idx] * tileData[191 + t] / 100) / 6;
                // Every melee hit deals at least 1 point.
                if (dmg <= 0) {
                    dmg = 1;
                }
                // A kill retargets at once. Otherwise unitTimer is reset to 10.
                if (damageUnit(target, dmg, idx)) {
                    retargetUnit(idx);
                } else {
                    unitTimer[idx] = 10;
                }
                if (t == 2) {
                    // Only kind-2 units gain experience, equal to the damage dealt.
                    addExperience(idx, dmg);
                }
            }
        }
    }

    static void actUnit(int idx) {
        // look for enemy, attack
        if (!seekEnemy(idx, true)) {
            dropTarget(idx);
        }
    }

	static boolean canvasFlag = false;
	static byte currentMode = 0;
	static boolean gameFlag = false;
	static int auxCounter;
	static int stateTimer = 0;
	static Image mainImage;
	static Image overlayImage;
	static short[] unitTimer;
	static short[] strength;
	static byte[] unitState;
	static byte[] destY;
	static byte[] destSize;
	static byte[] unitDir;
	static byte[] unitPath;
	static byte[] homeX;
	static byte[] homeY;
	static byte[] unitPlaced;
	// 1 while the unit is marked for group orders
	static byte[] unitMarked;
	static byte[] unitAggressive;
	static byte[] unitMap = new byte[3072];
	static int moveDepth = 0;
	static int recoverDepth = 0;
	static final int[] jobStateCodes = new int[] { 15, 17, 16, 15, 15 };
	static final int[] buildStateCodes = new int[] { 11, 13, 18, 14 };
	static int levelParam;
	static String pendingText = null;
	static boolean menuFlag = false;
	static final boolean[] tileWalkable = new boolean[] { false, true, true, false, false, false, true, false };
	static byte[][] paths = new byte[64][67];
	static byte[][] auxGrid = new byte[64][48];
	static int gameState;
	static int subState;
	static int menuPos;
	static int scrollPos;
	static byte[] saveHeader = new byte[16];
	static int[] counters = new int[12];
	static final int[][] typeActions = new int[][] { { 48, 49, 50, 51 }, { 48, 50, 63, 64 }, { 48, 50, 63, 64 },
			{ 48, 50, 63, 64 }, { 54, 55, 60 }, {}, { 56, 57, 58, 59 }, { 54 }, {}, {} };
	static int menuOffset = 0;
	static int menuScreen = 0;
	static int[] statValues = new int[16];
	static int[] sideResource = new int[2];
	static int[] sideIncome = new int[2];
	static int[] sideScore = new int[2];
	static int[] typeCounts = new int[10];
	static byte[] scratch = new byte[32];
	static int cursorTileX = 0;
	static int cursorTileY = 0;
	static boolean enemyHasAttacked;

	/**
	 * Starts attacking the current target if it is still active and within the
	 * given range.
	 */
	static boolean attackIfInRange(int unit, int range) {
		// targetUnit is -1 when the unit has no target.
		byte target = targetUnit[unit];
		if (target < 0) {
			return false;
		}

		if (!isActive(target)) {
			return false;
		}

		// Distance is measured to the target's whole footprint, so 1 means adjacent.
		if (distanceBetweenUnits(unit, target) > range) {
			return false;
		}

		beginAttack(unit, false);
		return true;
	}

	/**
	 * Reacts to a unit being attacked by another unit.
	 *
	 * @param unit
	 *            the attacked unit
	 * @param attacker
	 *            the attacking unit
	 */
	static void onUnitAttacked(int unit, int attacker) {
		byte kind = unitType[unit];
		// Any attack by a side-1 unit sets the flag that raises the planner's weights for moves 9
		// and 11.
		if ((unitType[attacker] & 1) == 1) {
			enemyHasAttacked = true;
		}

		int side = kind & 1;
		int type = kind >> 1;
		byte state = unitState[unit];
		int baseState = state & ~0x40;

		// A unit already fighting back against this attacker keeps doing so.
		if (baseState == 2 && targetUnit[unit] == attacker) {
			return;
		} else {
			// Player units show a banner by class; showBanner lets at most one through every 100
			// seconds.
			if (side == 0) {
				if (type == 4) {
					showBanner(125);
				} else if (type > 4) {
					showBanner(127);
				} else {
					showBanner(129);
				}
			}

			alertAllies(unit, attacker);

			// A unit in motion always turns on its attacker; a still unit does so only if it is of
			// class 0 to 3 and not already fighting another target.
			if ((state & 64) != 0) {
				setUnitTarget(unit, attacker);
				return;
			} else {
				if (type >= 4) {
					return;
				}

				if (state == 2) {
					return;
				}

				setUnitTarget(unit, attacker);
				return;
			}
		}
	}

	/**
	 * Sets the unit's target and starts attacking it.
	 *
	 */
	static void setUnitTarget(int unit, int target) {
		targetUnit[unit] = (byte) target;
		beginAttack(unit, false);
	}

	/**
	 * Finds the unit a new target, or sends it home when there is none.
	 *
	 */
	static void retargetUnit(int unit) {
		// Priority: an enemy attacking this unit, then, for aggressive fighters, the best enemy
		// nearby, then an enemy attacking an ally within 10, and finally returning home.
		int enemy = findUnitTargeting(unit);
		if (enemy >= 0) {
			approachTarget(unit, enemy, 2);
			return;
		}

		if (isMobileUnit(unit)) {
			actUnit(unit);
			return;
		}

		int other = findEnemyAttackingAlly(unit);
		if (other >= 0) {
			approachTarget(unit, other, 2);
			return;
		}

		returnHome(unit);
	}

	/**
	 * Lets a unit act on another unit: work at a friendly building, approach a
	 * special target or engage an enemy.
	 */
	static boolean tryInteract(int unit, int tileX, int tileY, int other) {
		int type = unitType[unit] >> 1;
		int side = unitType[unit] & 1;
		// Mines and higher kinds never act.
		if (type >= 9) {
			return false;
		} else {
			byte otherX = unitX[other];
			byte otherY = unitY[other];
			int otherType = unitType[other] >> 1;
			int otherSide = unitType[other] & 1;
			// Kind 9 is a mine: only workers go, in state 8 with the mine's 3 x 3 footprint as the
			// goal.
			if (otherType == 9) {
				if (type == 0) {
					bannerId = 107;
					bannerLines = 2;
					bannerTimer = 20;
					startPathMove(unit, otherX, otherY, 8, 3);
					return true;
				}

				return false;
			} else {
				if (side == otherSide) {
					// On its own side only a worker acts, and only on kinds 3 and up, through
					// workAtBuilding.
					if (type != 0 || otherType < 3) {
						return false;
					}

					workAtBuilding(unit, otherX, otherY, other);
				} else {
					// Against enemies, types 0 to 3 always engage, type 7 only while it has been
					// upgraded, every other type never.
					if (type >= 4 && (type != 7 || unitLevel[unit] <= 0)) {
						return false;
					}

					tryAttack(unit, other);
				}

				return true;
			}
		}
	}

	/**
	 * Sends the unit to a tile; a worker sent into the forest makes that tile its home.
	 *
	 */
	static boolean orderMoveTo(int unit, int x, int y) {
		// A free tile, or one the player does not currently see, takes a plain move in state 0.
		if (isFreeTile(x, y) || getCell(x, y) <= 0) {
			return startPathMove(unit, x, y, 0, 1);
		} else {
			// An occupied, seen tile is accepted only when it is forest, terrain code 7, and the
			// unit is a worker; the worker then goes to chop there.
			if ((mapGrid[y * mapWidth + x] & 31) != 7 || unitType[unit] >> 1 != 0) {
				return false;
			} else {
				bannerId = 105;
				bannerLines = 2;
				bannerTimer = 20;
				homeX[unit] = (byte) x;
				homeY[unit] = (byte) y;
				return startPathMove(unit, x, y, 6, 1);
			}
		}
	}

	/**
	 * Finds a path for the unit and starts it moving in the given state.
	 *
	 */
	static boolean startPathMove(int unit, int x, int y, int state, int size) {
		// moveDepth allows one nested call, since a blocked step re-plans through recoverUnitMove,
		// which can call this again; the counter is lowered on every exit path.
		if (moveDepth >= 2) {
			return false;
		} else {
			++moveDepth;
			// Kinds 4 and up never move.
			if (unitType[unit] >> 1 >= 4) {
				--moveDepth;
				return false;
			} else if (!findPath(unitPath[unit], unitX[unit], unitY[unit], x, y, size)) {
				--moveDepth;
				return false;
			} else {
				beginMove(unit, x, y, state, size);
				--moveDepth;
				return true;
			}
		}
	}

	/**
	 * Sends the unit to another unit, which becomes its target.
	 *
	 */
	static boolean approachTarget(int unit, int target, int state) {
		// The target's footprint size becomes the goal area for the path search.
		int type = unitType[target] >> 1;
		int size = UNIT_SIZES[type];
		byte targetX = unitX[target];
		byte targetY = unitY[target];
		// targetUnit is set even when no path is found.
		targetUnit[unit] = (byte) target;
		return startPathMove(unit, targetX, targetY, state, size);
	}

	/**
	 * Turns the unit to face its target.
	 *
	 */
	static void updateFacing(int unit, int target) {
		// Turns the unit toward the target's footprint, with the horizontal test taking priority;
		// inside the footprint's span on both axes the direction is left unchanged.
		byte x = unitX[unit];
		byte y = unitY[unit];
		byte targetX = unitX[target];
		byte targetY = unitY[target];
		int extent = UNIT_SIZES[unitType[target] >> 1] - 1;
		int dir = -1;
		if (x > targetX + extent) {
			dir = 2;
		} else if (x < targetX) {
			dir = 0;
		} else if (y > targetY + extent) {
			dir = 1;
		} else if (y < targetY) {
			dir = 3;
		}

		if (dir != -1) {
			unitDir[unit] = (byte) dir;
		}

	}

	/**
	 * Sets the unit's destination and starts the first step of its path.
	 *
	 */
	static void beginMove(int unit, int x, int y, int state, int size) {
		// A unit already in the middle of a step (moving bit set and timer running) finishes that
		// step first; the new path is taken up when it ends.
		int alreadyMoving = (unitState[unit] & 64) == 0 ? 0
				: (unitTimer[unit] != 0 ? 1 : 0);
		// Bit 0x40 marks the unit as moving; the lower bits keep the state to enter on arrival.
		setUnitState(unit, 64 | state);
		destX[unit] = (byte) x;
		destY[unit] = (byte) y;
		destSize[unit] = (byte) size;
		byte pathNo = unitPath[unit];
		// The path is read from its first step again.
		paths[pathNo][1] = 0;
		if (alreadyMoving == 0) {
			// A still unit starts its first step at once, with 8 pixels to slide.
			unitTimer[unit] = 8;
			stepUnit(unit);
		}

	}

	static void resetPixelPosition(int unit) {
		// Clears the moving bit and snaps the pixel position to the tile centre.
		int state = unitState[unit] & ~0x40;
		setUnitState(unit, state);
		pixelX[unit] = (short) (unitX[unit] * 8 + 4);
		pixelY[unit] = (short) (unitY[unit] * 8 + 4);
	}

	/**
	 * Called when the unit has reached its destination.
	 *
	 */
	static void finishMove(int unit) {
		byte kind = unitType[unit];
		resetPixelPosition(unit);

		// Units that arrive in attack state start fighting at once.
		if (unitState[unit] == 2) {
			beginAttack(unit, false);
			return;
		}

		switch (kind >> 1) {
		case 0:
			onWorkerArrived(unit);
			return;
		case 2:
			// A kind-2 unit arriving in state 20 leaves the map and keeps that state.
			if (unitState[unit] == 20) {
				takeOffMap(unit);
				setUnitState(unit, 20);
				return;
			}

			return;
		default:
			return;
		}
	}

	/**
	 * Stops the unit on its tile and makes it idle.
	 *
	 */
	static void stopUnit(int unit) {
		// A unit stopped mid-step snaps to its tile centre.
		if ((unitState[unit] & 64) != 0) {
			pixelX[unit] = (short) (unitX[unit] * 8 + 4);
			pixelY[unit] = (short) (unitY[unit] * 8 + 4);
		}

		// Workers keep their home so they can return to gathering; other units forget it.
		if (unitType[unit] >> 1 != 0) {
			homeX[unit] = -1;
			homeY[unit] = -1;
		}

		setUnitState(unit, 0);
	}

	/**
	 * Takes the unit off the map and clears its marks and selection.
	 */
	static void takeOffMap(int unit) {
		// Does nothing for a unit already off the map, so it can be called more than once.
		if (unitPlaced[unit] == 0) {
			return;
		}

		unitPlaced[unit] = 0;
		removeUnit(unitX[unit], unitY[unit], unit);
		unitMarked[unit] = 0;
		if (unit == selectedUnit) {
			selectedUnit = -1;
		}

		closePanelFor(unit);
	}

	/**
	 * Puts the unit back on the map at the nearest free tile.
	 */
	static void putOnMap(int unit) {
		// Does nothing for a unit already on the map.
		if (unitPlaced[unit] != 0) {
			return;
		}

		unitPlaced[unit] = 1;
		// When no free tile is found, findFreeTileNear destroys the unit, and nothing is placed.
		if (!findFreeTileNear(unit)) {
			return;
		}

		placeUnit(unitX[unit], unitY[unit], unit);
	}

	/**
	 * Puts the unit on the tile if the tile is free.
	 *
	 */
	static boolean tryReserveTile(int unit, int x, int y) {
		// Only the position changes; the caller enters the unit into unitMap.
		if (!isFreeTile(x, y)) {
			return false;
		}

		setUnitPosition(unit, x, y);
		return true;
	}

	/**
	 * Searches rings of growing size around the unit for a free tile; the unit
	 * is removed if none is found.
	 */
	static boolean findFreeTileNear(int unit) {
		byte x = unitX[unit];
		byte y = unitY[unit];
		if (tryReserveTile(unit, x, y)) {
			return true;
		}

		// Tests the unit's own tile first, then rings of radius 1 to 9 side by side; for example
		// radius 1 tests 8 tiles and radius 2 tests 16.
		for (int radius = 1; radius < 10; ++radius) {
			for (int offset = 0; offset < radius * 2; ++offset) {
				if (tryReserveTile(unit, x - radius + offset, y - radius)) {
					return true;
				}

				if (tryReserveTile(unit, x + radius, y - radius + offset)) {
					return true;
				}

				if (tryReserveTile(unit, x - radius, y + radius - offset)) {
					return true;
				}

				if (tryReserveTile(unit, x + radius - offset, y + radius)) {
					return true;
				}
			}
		}

		destroyUnit(unit);
		return false;
	}

	static boolean tryUnitAction(int unit) {
		int state = unitState[unit] & ~0x40;
		int type = unitType[unit] >> 1;

		if (state == 2) {
			// In attack state, class 3 units strike from up to 7 tiles and all others only when
			// adjacent.
			int range = type == 3 ? 7 : 1;
			return attackIfInRange(unit, range);
		} else {
			if (type == 0 && tryAutoAct(unit)) {
				return true;
			}

			return false;
		}
	}

	static void recoverUnitMove(int unit) {
		// The depth counter lets one nested recovery re-plan, and the try block keeps it balanced
		// even if something throws.
		++recoverDepth;

		try {
			// The moving bit is cleared so the unit stands on its current tile.
			byte state = (byte) (unitState[unit] & ~0x40);
			setUnitState(unit, state);
			if (!tryUnitAction(unit)) {

				// Nested recoveries stop the unit instead of re-planning, and so does a failed
				// re-plan.
				if (recoverDepth >= 2 || !startPathMove(unit, destX[unit], destY[unit], state, destSize[unit])) {
					stopUnit(unit);
				}
			}
		} catch (Exception e) {
		}

		--recoverDepth;
	}

	/**
	 * Takes the next step of the unit's path.
	 */
	static void stepUnit(int unit) {
		byte pathNo = unitPath[unit];
		// The direction of the current step sits at slot paths[p][1] + 2.
		unitDir[unit] = paths[pathNo][paths[pathNo][1] + 2];

		byte stepX = dirX[unitDir[unit]];

		byte stepY = dirY[unitDir[unit]];
		byte nextX = (byte) (unitX[unit] + stepX);
		byte nextY = (byte) (unitY[unit] + stepY);
		// The unit takes the next tile in unitMap at once and then slides into it over the next
		// ticks.
		if (isFreeTile(nextX, nextY)) {
			removeUnit(unitX[unit], unitY[unit], unit);
			placeUnit(nextX, nextY, unit);
			unitX[unit] = nextX;
			unitY[unit] = nextY;
			unitTimer[unit] = 8;
			return;
		} else {
			// A blocked next tile makes the unit act, re-plan or stop.
			recoverUnitMove(unit);
			return;
		}
	}

	/**
	 * Whether the unit stands inside its destination area.
	 */
	static boolean isInZone(int unit) {
		byte x = unitX[unit];
		byte y = unitY[unit];
		byte areaX = destX[unit];
		byte areaY = destY[unit];
		byte size = destSize[unit];
		// The destination area is the size x size square whose top-left corner is destX, destY.
		return x < areaX ? false
				: (y < areaY ? false
						: (x >= areaX + size ? false
								: (y >= areaY + size ? false : true)));
	}

	/**
	 * Moves the unit on within its current step.
	 *
	 */
	static void advanceMove(int unit) {
		// Pixels per tick: 2 for most units and 1 for class 3, so a step of 8 pixels takes 4 or 8
		// ticks.
		int speed = 2;

		if (unitType[unit] >> 1 == 3) {
			speed = 1;

		}
		byte dir = unitDir[unit];
		byte pathNo = unitPath[unit];

		pixelX[unit] += dirX[dir] * speed;
		pixelY[unit] += dirY[dir] * speed;
		unitTimer[unit] -= speed;
		// Only at the end of a step, when the timer reaches exactly 0, does the unit decide what
		// to do next.
		if (unitTimer[unit] != 0) {
			return;
		}

		// An attacking unit may stop to fight here instead of taking the next step.
		if (tryUnitTurn(unit)) {
			return;
		}

		// At the end of the path the unit finishes if it stands in the goal area and re-plans
		// otherwise.
		if (stepPath(unitPath[unit])) {
			if (isInZone(unit)) {
				finishMove(unit);
				return;
			}

			recoverUnitMove(unit);
			return;
		}

		stepUnit(unit);
	}

	/**
	 * Looks at the four tiles next to the unit and sets the first enemy of class 0 to 4 or class 7
	 * as its target.
	 */
	static boolean tryAttackAdjacent(int unit) {
		byte x = unitX[unit];
		byte y = unitY[unit];
		int side = unitType[unit] & 1;
		for (int dir = 0; dir < 4; ++dir) {
			int nextX = x + dirX[dir];
			int nextY = y + dirY[dir];
			if (isOutOfBounds(nextX, nextY)) {
				continue;
			}

			byte other = unitAt(nextX, nextY);
			if (other < 0) {
				continue;
			}

			byte kind = unitType[other];
			if (kind < 0) {
				continue;
			}

			if ((kind & 1) == side) {
				continue;
			}

			if (kind >> 1 <= 4 || kind >> 1 == 7) {
				setUnitTarget(unit, other);
				return true;
			}
		}

		return false;
	}

	/**
	 * Decides after each step whether an attacking unit fights, picks a new
	 * target or uses its ability.
	 */
	static boolean tryUnitTurn(int unit) {
		byte state = unitState[unit];
		if ((state & ~0x40) == 2) {
			int type = unitType[unit] >> 1;
			if (tryAttackAdjacent(unit)) {
				return true;
			} else {
				if (type == 3 && attackIfInRange(unit, 7)) {
					return true;
				}

				byte target = targetUnit[unit];
				if (target >= 0) {
					if (!isActive(target)) {
						retargetUnit(unit);
						return true;
					}
				}
			}
		}

		// After the attack checks, an aggressive unit may also seek an enemy.
		if (!tryAutoEngage(unit)) {
			return false;
		}

		return true;

	}

	/**
	 * Updates every unit, then lets each side's hero regain strength.
	 *
	 */
	static void updateAllUnits() {
		int index;

		for (index = 0; index < 100; ++index) {
			// Free slots are skipped; each unit is updated once per tick in index order.
			if (unitType[index] >= 0) {
				updateUnit(index);
			}
		}

		for (index = 0; index < 2; ++index) {
			if (heroUnit[index] < 0) continue;
			int maxStrength = getMaxStrength(heroUnit[index]);
			// Each hero gains 1 strength every 20 ticks up to its maximum.
			if (strength[heroUnit[index]] < maxStrength && frameCounter % 20 == 0) {
				++strength[heroUnit[index]];
			}
		}
	}

	/**
	 * Finishes the job of the unit's state when its timer runs out.
	 *
	 */
	static void fireUnitTimer(int unit) {
		int type = unitType[unit] >> 1;
		byte state = unitState[unit];
		// State 1 holds another unit in targetUnit; when the timer ends, that unit is put back on
		// the map and made idle.
		if (state == 1) {
			setUnitState(unit, 0);
			putOnMap(targetUnit[unit]);
			setUnitState(targetUnit[unit], 0);
		} else if (state == 2) {
			strikeTarget(unit);
		} else if (state == 15) {
			finishUpgrade(unit, type - 4);
		} else if (state == 16) {
			finishUpgrade(unit, 2);
		} else if (state == 17) {
			finishUpgrade(unit, 1);
		} else if (state == 11) {
			finishTraining(unit, 0);
		} else if (state == 13) {
			finishTraining(unit, 1);
		} else if (state == 18) {
			finishTraining(unit, 2);
		} else if (state == 14) {
			finishTraining(unit, 3);
		} else if (state == 6) {
			chopTree(unit);
		} else if (state == 7) {
			returnToForest(unit);
		} else if (state == 8) {
			takeGold(unit);
		} else if (state == 9) {
			returnToMine(unit);
		}

	}

	/**
	 * Updates one unit for this tick.
	 *
	 */
	static void updateUnit(int unit) {
		// Moving units only advance this tick; their timer counts the step's pixels.
		if ((unitState[unit] & 64) != 0) {
			advanceMove(unit);
			return;
		} else {
			if (isActive(unit)) {
				if (unitState[unit] != 2) {
					// Still units on the map look for enemies every 20 ticks, with the index
					// spreading them over different ticks.
					if ((frameCounter + unit) % 20 == 0) {
						if (tryAutoEngage(unit)) {
							return;
						}
					}
				} else {
					byte target = targetUnit[unit];
					if (target >= 0) {
						// Fighting units call the target's allies onto them again every 30 ticks.
						if ((frameCounter + unit) % 30 == 0) {
							alertAllies(target, unit);
						}
					}
				}
			}

			// The job timer counts down by 1 per tick and runs the job's end once at 0.
			if (unitTimer[unit] > 0) {
				--unitTimer[unit];
				if (0 == unitTimer[unit]) {
					fireUnitTimer(unit);
				}
			}

			// States 6, 10 and 12 also do work every tick while their timer runs.
			switch (unitState[unit]) {
			case 6:
				checkTreeStanding(unit);
				break;
			case 10:
				repairUnit(unit);
				break;
			case 12:
				demolishBuilding(unit);
				break;
			default:
				break;
			}

		}
	}

	static void returnHome(int unit) {
		byte state = unitState[unit];
		state = (byte) (state & ~0x40);
		byte x = homeX[unit];
		byte y = homeY[unit];
		// Home is unset while it holds -1.
		if (x != -1) {
			if (y != -1) {
				startPathMove(unit, x, y, state, 1);
				return;
			}
		}

		stopUnit(unit);
		return;
	}

	static void selectPreviousUnit() {
		selectAdjacentUnit(-1);
	}

	static void selectNextUnit() {
		selectAdjacentUnit(1);
	}

	/**
	 * Selects the player's unit before or after the current one among the
	 * units visible on screen.
	 */
	static void selectAdjacentUnit(int direction) {
		// The window covers 17 x 15 tiles from the view's top-left tile.
		int startX = viewX / 8;
		int startY = viewY / 8;
		int columns = 17;
		int rows = 15;
		byte before = -1;
		byte after = -1;
		boolean passedSelected = false;

		for (int row = 0; row < rows; ++row) {

			int tileY = row + startY;
			for (int column = 0; column < columns; ++column) {
				int tileX = column + startX;
				if (!isOutOfBounds(tileX, tileY)) {
					byte candidate = unitMap[tileY * 64 + tileX];
					if (candidate >= 0) {
						byte kind = unitType[candidate];
						if (kind >= 0) {
							if (kind < 18) {
								// A unit is only counted at its top-left tile, so a building
								// spanning several tiles is counted once.
								if (unitX[candidate] == tileX) {
									if (unitY[candidate] == tileY) {
										if ((unitType[candidate] & 1) == 0) {
											if (candidate == selectedUnit) {
												passedSelected = true;
											} else if (!passedSelected) {
												// Scanning forward, before keeps the first player
												// unit met before the selection when the direction
												// is 1 and the last one when it is -1; after works
												// the same way for units met after it.
												if (before == -1 || direction == -1) {
													before = candidate;
												}
											} else if (after == -1 || direction == -1) {
												after = candidate;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Going forward picks the first unit after the selection, wrapping to the first on screen;
		// going back picks the last one before it, wrapping to the last on screen.
		if (direction == 1) {
			if (after != -1) {
				selectedUnit = after;
				return;
			}

			if (before != -1) {
				selectedUnit = before;
			}
		} else if (before != -1) {
			selectedUnit = before;
		} else if (after != -1) {
			selectedUnit = after;
		}

		return;
	}

	static void selectPreviousReadyUnit() {
		if (selectedUnit == -1) {
			selectNextReadyUnit();
			return;
		}

		for (int offset = 1; offset < 100; ++offset) {
			// Walks the 100 slots backwards with wrap-around; for example from slot 0 the first
			// candidate is slot 99.
			int candidate = (selectedUnit + 100 - offset) % 100;
			if (isActive(candidate)) {
				byte kind = unitType[candidate];
				if (kind >= 0) {
					// Types below 18 with an even type are the player's units; mines are excluded.
					if (kind < 18 && (kind & 1) == 0) {
						selectedUnit = candidate;
						moveCursorToSelection();
						return;
					}
				}
			}
		}

		return;
	}

	static void selectNextReadyUnit() {
		if (selectedUnit == -1) {
			for (int candidate = 0; candidate < 100; ++candidate) {
				if (isActive(candidate)) {
					byte kind = unitType[candidate];
					if (kind >= 0) {
						if (kind < 18 && (kind & 1) == 0) {
							selectedUnit = candidate;
							moveCursorToSelection();
							return;
						}
					}
				}
			}

			return;
		}

		for (int offset = 1; offset < 100; ++offset) {
			// Walks the slots forwards with wrap-around, stopping at the first active player unit.
			int candidate = (selectedUnit + offset) % 100;
			if (isActive(candidate)) {
				byte kind = unitType[candidate];
				if (kind >= 0) {
					if (kind < 18 && (kind & 1) == 0) {
						selectedUnit = candidate;
						moveCursorToSelection();
						return;
					}
				}
			}
		}

		return;
	}

	static void cancelSelection() {
		selectedUnit = -1;
	}

	/**
	 * Marks the player's units within the given radius of the cursor tile.
	 */
	static void markUnitsInRadius(int radius) {
		int radiusSquared = radius * radius;

		for (int unit = 0; unit < 100; ++unit) {
			byte kind = unitType[unit];
			if (kind >= 0 && kind < 18) {
				if (unitMarked[unit] != 1 && isActive(unit)) {
					if (((kind) & 1) == 0) {
						if ((kind) < 8) {
							int deltaX = unitX[unit] - cursorTileX;
							int deltaY = unitY[unit] - cursorTileY;
							// A unit counts when its squared distance is below radius squared; for
							// example with radius 4 an offset of (3, 2), 13, counts and (4, 0),
							// 16, does not.
							if (deltaX * deltaX + deltaY * deltaY < radiusSquared) {
								unitMarked[unit] = 1;
							}
						}
					}
				}
			}
		}

		return;
	}

	static void markUnitsOnScreen() {
		int left = viewX / 8;
		int top = viewY / 8;
		// The window spans 17 columns and 15 rows from the view's top-left tile, edges included.
		int right = left + 1 + 16;
		int bottom = top + 1 + 14;

		for (int unit = 0; unit < 100; ++unit) {
			byte kind = unitType[unit];
			if (kind >= 0) {
				if (kind < 18) {
					if (unitMarked[unit] != 1 && isActive(unit)) {
						if (((kind) & 1) == 0) {
							if ((kind) < 8) {
								byte x = unitX[unit];
								byte y = unitY[unit];
								if (x >= left) {
									if (x <= right) {
										if (y >= top) {
											if (y <= bottom) {
												unitMarked[unit] = 1;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return;
	}

	static void clearUnitMarks() {
		for (int unit = 0; unit < 100; ++unit) {
			unitMarked[unit] = 0;
		}

		return;
	}

	static boolean attackTarget(int unit, int target) {
		return approachTarget(unit, target, 2);
	}

	static void dropTarget(int unit) {
		targetUnit[unit] = -1;
		returnHome(unit);
	}

	static void pursueTarget(int unit, int target) {
		// When no path to the target exists, the unit drops it and looks for another.
		if (!attackTarget(unit, target)) {
			dropTarget(unit);
			retargetUnit(unit);
		}
	}

	/**
	 * Calls nearby fighting units of the same side to help against the
	 * attacker.
	 */
	static void alertAllies(int unit, int attacker) {
		int side = unitType[unit] & 1;
		for (int other = 0; other < 100; ++other) {
			if (other != unit && isActive(other)) {
				byte kind = unitType[other];
				if (kind >= 0 && kind < 18 && (kind & 1) == side) {
					int type = kind >> 1;
					// Only classes 1 to 3 within distance 10 are called.
					if (type > 0 && type < 4 && distanceBetweenUnits(unit, other) < 10) {
						assistAlly(other, unit, attacker);
					}
				}
			}
		}
	}

	static void assistAlly(int unit, int ally, int attacker) {
		byte state = unitState[unit];
		state = (byte) (state & ~0x40);
		// A unit already attacking keeps its current target.
		if (state == 2) {
			return;
		}

		// The unit is stopped before walking to the attacker, so any current job is abandoned.
		stopUnit(unit);
		approachTarget(unit, attacker, 2);
		return;
	}

	/**
	 * Lets an aggressive fighting unit look for an enemy.
	 */
	static boolean tryAutoEngage(int unit) {
		if (unitAggressive[unit] == 0) {
			return false;
		}

		int type = unitType[unit] >> 1;
		int side = unitType[unit] & 1;
		// Workers, class 5 and mines never engage.
		if (type == 0 || type == 5 || type == 9) {
			return false;
		}

		// Classes 1 to 3, and class 7 once upgraded, attack what they find; other aggressive
		// classes only call allies onto it.
		boolean fighter = type >= 1 && type <= 3 || type == 7 && unitLevel[unit] > 0;
		return seekEnemy(unit, fighter);
	}

    static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    static byte[] spareByte15;

    static int cursorRow2 = 0;

    /**
     * Parallel tables indexed by upgradeId 0..4: cost, state set on the builder and its delay.
     */
    final static int upgradeCosts[] = { 2500, 1500, 1500, 800, 4000 };
    final static int upgradeStates[] = { 15, 17, 16, 15, 15 };
    final static int upgradeDelays[] = { 250, 250, 250, 200, 500 };

    /**
     * Parallel tables indexed by the trained type 0 to 3: cost in gold, state set on the training
     * building, and training time in ticks.
     */
    final static int recruitCosts[] = { 500, 50, 5000, 800 };
    final static int recruitStates[] = { 11, 13, 18, 14 };
    final static int recruitDelays[] = { 150, 150, 200, 250 };

    /**
     * Time of the last accepted reply; showReply refreshes it.
     */
    static long lastReplyTime = 0;
    static long lastBannerTime = 0;
    /**
     * First of the four message lines of the open dialog, or -1 when none is open; while set,
     * updateGame pauses and the next key press only closes it.
     */
    static int dialogId = -1;

    /**
     * Value shown in place of a dialog line that starts with '$'.
     */
    static int dialogValue;

    /**
     * Goal text built by buildStatus for the status screen.
     */
    static String goalText = null;
    final static int[] replyMessages = { 132, 131, 133 };
    /**
     * Banner message per upgrade type 0 to 3, as used by finishUpgrade.
     */
    static int[] upgradeMessages = { 119, 117, 115, 121 };
    /**
     * Banner message per trained type; -1 means no banner for that type.
     */
    final static int[] recruitMessages = { 109, 111, -1, 113 };

    /**
     * Banner message shown when a trained unit of type 0 to 3 appears.
     */
    final static int[] trainedMessages = { 134, 135, 136, 137 };

    final static boolean[] passable =
    {
        false, true, true, false, false, false, true, false,
    };

    static int bestY;

    static int buildX;

    static int[] idleWorkers = new int[10];

    static byte[] escortSoldiers = new byte[16];

    static int[] moveWeights = new int[12];

    static byte[] partySoldiers = new byte[4];

    static int menuEntryCount;

    static int selectedEntry;

    static String levelName = "";
    static String briefing = "";

    static String campaignName = "";

    static int levelIndex = 0;
    static int commandCount = 0;

    /**
     * Index of each side's kind-2 unit, or -1 when the side has none.
     */
    static int[] heroUnit = new int[2];

    /**
     * Running score per side across levels; levelScores below holds the last level's part.
     */
    static int[] totalScores = new int[2];
    static int[] levelScores = new int[2];

    /**
     * Upgrade limits: index 2 the hero level, index 6 the side-wide bonuses, the kind index for
     * unit levels; map command 9 sets an entry to its value minus one, and each level starts at
     * 10.
     */
    static byte[] levelLimits = new byte[10];

    /**
     * Index of the unit that fired each projectile, so kills are credited to its side.
     */
    static byte[] projSource = new byte[32];

    /**
     * 0 scrolls the map view 8 pixels per key and 1 scrolls 64; key '0' toggles it.
     */
    static int fastScroll = 0;

    /**
     * Wood per side; spent on buildings and repairs and raised by 100 per delivery.
     */
    static int[] wood = new int[2];

    /**
     * Unit shown in the unit panel, or -1; closePanelFor clears it when that unit goes away.
     */
    static int panelUnit = -1;
    /**
     * Number of mine slots used; slots of removed mines stay counted.
     */
    static int mineCount = -1;

    /**
     * Side-1 town halls known to the planner, -1 for an empty slot.
     */
    static int[] aiHalls = new int[5];

    /**
     * Workers the planner assigned to wood, -1 for an empty slot.
     */
    static int[] woodWorkers = new int[10];

    /**
     * Kind of each build spot from map command 63, stored as a unit type.
     */
    static byte[] spotType = new byte[32];

    final static int TEXT_LEFT = -1;
    final static int TEXT_RIGHT = 1;
    final static int TEXT_CENTER = 0;

    static boolean tryUpgrade(int source, int upgradeId)
    {
        int team = unitType[source] & 1;

        int cost = upgradeCosts[upgradeId];

        // The cost is paid at the start; the upgrade takes effect when the timer runs out.
        if (gold[team] >= cost)
        {
            gold[team] -= cost;

            setUnitState(source, upgradeStates[upgradeId]);
            // The upgrade delay table is what gets passed as the value here.
            setTimer(source, upgradeDelays[upgradeId]);

            // A player upgrade returns from the panel to the map cursor.
            if (team == 0)
            {
                inputMode = 0;
                mapMode = 1;
            }

            return true;
        }
        else if (team == 0)
        {
            // Too little gold shows a dialog naming the cost.
            showDialogValue(cost);
        }

        return false;
    }

    static void finishUpgrade(int index, int type)
    {
        int team = unitType[index] & 1;

        if (team == 0)
        {
            bannerId = upgradeMessages[type];

            bannerLines = 2;
            bannerTimer = 20;
        }

        // Type 1 raises side-wide defence, type 2 side-wide attack, and any other type only this
        // unit's level.
        if (type == 1)
        {
            sideDefenseBonus[team]++;
        } else
        if (type == 2)
        {
            sideAttackBonus[team]++;
        } else
        {
            unitLevel[index]++;
        }

        setUnitState(index, 0);

        // An open panel for the unit is rebuilt so the menu shows the new limits.
        if ((team == 0) && (inputMode == 2))
        {
            if (panelUnit == index) openPanel(index);
        }
    }

    static boolean tryRecruit(int source, int type)
    {
        int team = unitType[source] & 1;

        // type is the trained type 0 to 3; the new unit's type is 2 * type + team.
        int cost = recruitCosts[type];
        if (gold[team] >= cost)
        {
            // Gold is checked first, then the population cap.
            if (hasFoodFor(2 * type + team))
            {
                gold[team] -= cost;

                if ((team == 0) && (recruitMessages[type] >= 0))
                {
                    bannerId = recruitMessages[type];

                    bannerLines = 2;
                    bannerTimer = 20;

                    inputMode = 0;
                }

                setUnitState(source, recruitStates[type]);
                setTimer(source, recruitDelays[type]);

                return true;
            } else
            if (team == 0)
            {
                dialogId = 89;
                drawDialog();
            }
            return false;
        }
        else
        if (team == 0)
        {
            showDialogValue(cost);
        }

        return false;
    }

    static boolean finishTraining(int source, int type)
    {
        int team = unitType[source] & 1;

        setUnitState(source, 0);

        if ((team == 0) && (inputMode == 2))
        {
            if (panelUnit == source) openPanel(source);
        }

        // only one unit of type 2 per team
        if ((type == 2) && (heroUnit[team] >= 0)) return false;

        // The gold was paid when training began; here only a free unit slot of the matching type
        // byte is needed.
        int j = spawnUnit((byte)(2 * type + team));
        if (j >= 0)
        {
            if (team == 0)
            {
                bannerId = trainedMessages[type];

                bannerLines = 1;
                bannerTimer = 20;
            }

            // The new unit starts at the building's position, and putOnMap moves it to the nearest
            // free tile.
            unitX[j] = unitX[source];
            unitY[j] = unitY[source];

            putOnMap(j);
            setUnitState(j, 0);

            return true;
        }
        // When no unit could be spawned the cost is refunded.
        gold[team] += recruitCosts[type];
        if (team == 0)
        {
            dialogId = 97;
            drawDialog();
        }

        return false;
    }

    static void showReply()
    {
        bannerId = replyMessages[randomInt(replyMessages.length)];

        bannerLines = 1;
        bannerTimer = 20;

        long time = System.currentTimeMillis();
        // The reply is always shown; only the timestamp is gated, renewed after 10 s or when the
        // clock went backwards.
        if ((time < lastReplyTime) || (time > lastReplyTime + 10000))
        {
            lastReplyTime = time;
        }
    }

    static void showBanner(int id)
    {
        // A banner is shown at most once every 100 seconds; any time before the last one, for
        // example after a clock reset, also lets it through.
        long time = System.currentTimeMillis();
        if ((time < lastBannerTime) || (time > lastBannerTime + 100000))
        {
            lastBannerTime = time;

            bannerId = id;

            bannerLines = 2;
            bannerTimer = 20;
        }
    }

    static void tickMessage()
    {
        // Draws the active banner centred near the top and removes it when its timer runs out.
        if (bannerId < 0) return;

        // The banner lasts bannerTimer ticks (20 after each show) and then is cleared.
        if (0 == --bannerTimer)
        {
            bannerId = -1;
        } else
        {
            int step = 9;
            // Lines are 9 pixels apart around y 10; for example two lines start at y 1 and 10.
            int y = 10 - (bannerLines * step / 2);

            for (int c = 0; c < bannerLines; c++)
            {
                drawText(messages[bannerId + c], 64, y, TEXT_CENTER);
                y += step;
            }
        }
    }

    static void showDialogValue(int value)
    {
        // Opens dialog 93, whose '$' line shows this value.
        dialogValue = value;

        dialogId = 93;
        drawDialog();
    }

    static void drawDialog()
    {
        fillBackground(0);

        int space = 2;

        int lines = 4;
        // Four lines of 12 pixels with three 2-pixel gaps take 54 pixels, so the block starts at
        // (112 - 54) / 2 = 29.
        int y = (112 - ((lines - 1) * space + lines * 12)) / 2;

        int lineStep = 12 + space;
        for (int c = 0; c < lines; c++)
        {
            // A dialog always uses four consecutive message lines starting at dialogId.
            String text = messages[dialogId + c];
            // a line starting with '$' is replaced by the dialog value
            if ((text.length() > 0) && (text.charAt(0) == '$'))
            {
                text = "" + dialogValue;
            }
            drawAlignedText(text, 64, y, TEXT_CENTER);

            y += lineStep;
        }
    }

    static void startGame()
    {
        // Only side 0's hero is reset here; loadMap sets up the rest for the first level.
        heroUnit[0] = -1;
        heroExperience[0] = 0;

        gameInProgress = true;
        // -1 makes the first startNewLevel load level 0.
        levelIndex = -1;

        totalScores[0] = totalScores[1] = 0;
        score = 0;

        setScreenState(SS_GAME);
    }

    static void showIntro()
    {
        setScreenState(SS_GAME);
        gameState = 0;
        // The intro text scrolls first; the first fire then loads level 0.
        showMessage(messages[25]);

        startGame();
    }

    static void startNewLevel()
    {
        System.out.println("startNewLevel");

        // Levels run from 0 to 5.
        levelIndex++;

        if (levelIndex >= 6)
        {
            // Past the last level the victory text shows instead of another map.
            showMessage(messages[27]);

            gameState = 3;

            return;
        }

        int savedExperience = 0;
        byte savedLevel = 0;

        // Hero upgrades and heroExperience are read before loadMap and written back after it, so the
        // player's hero keeps its progress across levels.
        if (heroUnit[0] >= 0)
        {
            savedExperience = heroExperience[0];
            savedLevel = unitLevel[heroUnit[0]];
        }

        loadMap();

        // State 1 shows the briefing before the status screen.
        gameState = 1;

        showMessage(briefing);

        {
            if (heroUnit[0] >= 0)
            {
                unitLevel[heroUnit[0]] = savedLevel;
                heroExperience[0] = savedExperience;
            }

            if (heroUnit[1] >= 0)
            {
                unitLevel[heroUnit[1]] = levelLimits[2];
                // The enemy hero's heroExperience is a tileData entry scaled by 100, read at an offset
                // taken from levelLimits[2].
                heroExperience[1] = tileData[413 + levelLimits[2]] * 100;
            }
        }
    }

    static void computeScores()
    {
        for (int team = 0; team < 2; team++)
        {
            // Example: wood 300, gold 1200, 2 kills, 1 razed, three counts in the 500
            // group and one in the 1500 group give 300 + 1200 + 2000 + 2000 + 1500 + 1500 = 8500.
            int inc = wood[team] + gold[team] + 1000 * kills[team] + 2000 * razed[team]
                    + 500 * (unitsByType[team] + unitsByType[2 + team] + unitsByType[4 + team] + unitsByType[6 + team]);

            int buildings = 0;
            buildings += unitsByType[8 + team];
            buildings += unitsByType[10 + team];
            buildings += unitsByType[12 + team];
            buildings += unitsByType[14 + team];
            buildings += unitsByType[16 + team];

            inc += 1500 * buildings;

            levelScores[team] = inc;
            totalScores[team] += inc;
        }

        // The player's score is the running total of side 0.
        score = totalScores[0];

        // State 6 shows the score table for the level.
        gameState = 6;
        updateHighScore();
    }

    static void showStatusScreen()
    {
        gameState = 2;
        buildStatus();

        showMessage(goalText);
        // The goal text starts 36 pixels down, leaving room for the level headings, and only moves
        // with the keys.
        scrollOffset = -36;

        scrolling = false;
    }

    static void setCursorFromView()
    {
        mapMode = 1;

        // The cursor goes to the tile at the centre of the view, pixel (64, 56).
        cursorTileX = (viewX + 64) / 8;
        cursorTileY = (viewY + 56) / 8;
    }

    static void paintGameText(Graphics g)
    {
        // Text states 0 to 3 draw the scrolled message over the background drawn by paintScreen.
        switch (gameState)
        {
            case 0:
            case 1:
            case 2:
            case 3:
                paintMessage(g);
                break;
        }
    }

    static void paintScreen()
    {
        // An open dialog replaces every other game screen.
        if (dialogId >= 0)
        {
            drawDialog();
            return;
        }

        if (gameState == 5)
        {
            paintPlayScreen();
            return;
        }

        if (gameState == 3)
        {
            paintVictory();
            return;
        }

        fillBackground(0);

        drawAlignedText(messages[8], 0, 100, TEXT_LEFT);
        drawAlignedText(messages[10], 128, 100, TEXT_RIGHT);

        if (gameState == 6)
        {
           paintStats();
        } else
        if (gameState == 0)
        {
            // The heading shows only while the text has not scrolled up to it.
            if (scrollOffset < -13)
            {
                drawAlignedText(messages[13], 64, 0, TEXT_CENTER);
            }
        } else
        if (gameState == 2)
        {
            if (scrollOffset < -25)
            {
                if (levelIndex >= 0)
                {
                    drawAlignedText(messages[14] + " " + (levelIndex + 1), 64, 0, TEXT_CENTER);
                }
                drawAlignedText(levelName, 64, 12, TEXT_CENTER);
            }
        } else
        if (gameState == 7)
        {
            drawAlignedText(messages[17], 64, 10, TEXT_CENTER);
            drawAlignedText(messages[18], 64, 30, TEXT_CENTER);
            drawAlignedText(messages[19], 64, 60, TEXT_CENTER);
            drawAlignedText(messages[20], 64, 80, TEXT_CENTER);
        }
    }

    static void paintVictory()
    {
        fillBackground(0);
        // The title's x offset cycles through a 24-entry table in tileData, one entry per tick.
        drawAlignedText(messages[21], 64 + tileData[469 + frameCounter % 24], 10, TEXT_CENTER);
        drawAlignedText(messages[9], 128, 100, TEXT_RIGHT);
    }

    // one row of the score table: label, player value, enemy value
    static void drawStatRow(String label, int left, int right, int alignment, int y)
    {
        // alignment is the digit count of the numbers; six-digit rows move 8 pixels right so they
        // line up with the eight-digit total row.
        int offset = alignment == 8 ? 0 : 8;

        drawText(label, 4, y, TEXT_LEFT);
        y++;

        drawNumber(54 + offset, y, left, alignment);
        drawNumber(92 + offset, y, right, alignment);
    }

    static void paintStats()
    {
        drawAlignedText(messages[21], 64, 0, 0);

        // Units are unit types 0 to 7 of each side, buildings types 8 to 17.
        int playerUnits = unitsByType[0] + unitsByType[2] + unitsByType[4] + unitsByType[6];
        int enemyUnits = unitsByType[1] + unitsByType[3] + unitsByType[5] + unitsByType[7];

        int playerBuildings = unitsByType[8] + unitsByType[10] + unitsByType[12] + unitsByType[14] + unitsByType[16];
        int enemyBuildings = unitsByType[9] + unitsByType[11] + unitsByType[13] + unitsByType[15] + unitsByType[17];

        int top = 30;
        int step = 10;

        graphics.setColor(0xFF8080);
        // Red column for the player, blue column for the enemy, each 38 pixels wide.
        graphics.fillRect(52, top - 2, 38, step * 7 + 4);
        graphics.setColor(0xFF0000);
        graphics.drawRect(52, top - 2, 38, step * 7 + 4);

        graphics.setColor(0x8080FF);
        graphics.fillRect(90, top - 2, 38, step * 7 + 4);
        graphics.setColor(0x0000FF);
        graphics.drawRect(90, top - 2, 38, step * 7 + 4);

        drawStatRow(messages[69], wood[0], wood[1], 6, top);
        top += step;

        drawStatRow(messages[70], gold[0], gold[1], 6, top);
        top += step;

        drawStatRow(messages[74], playerUnits, enemyUnits, 6, top);
        top += step;

        drawStatRow(messages[73], playerBuildings, enemyBuildings, 6, top);
        top += step;

        drawStatRow(messages[76], kills[0], kills[1], 6, top);
        top += step;

        drawStatRow(messages[75], razed[0], razed[1], 6, top);
        top += step;

        graphics.setColor(0xFFFFFF);
        graphics.drawLine(4, top, 124, top);
        top += 2;

        drawStatRow(messages[22], levelScores[0], levelScores[1], 8, top);
    }

    static void updateGame()
    {
        // A dialog pauses the whole game until a key closes it.
        if (dialogId >= 0) return;

        if ((gameState == 0) || (gameState == 1) || (gameState == 3))
        {
            updateScroll();
        }
        else if (gameState == 5)
        {
            updateAllUnits();
            updateProjectiles();
            dispatchFrame();

            // Goals are checked every 8 ticks.
            if ((frameCounter & 0x07) == 0x00)
            {
                int result = checkGoal();

                if (result > 0)
                {
                    computeScores();
                } else if (result < 0)
                {
                    gameState = 7;
                }
            }
        }
    }

    static void handleGameKey(int keyCode)
    {
        // While a dialog is open any press only dismisses it; repeats are ignored and updateGame
        // is paused until then.
        if (dialogId >= 0)
        {
            dialogId = -1;
            return;
        }
        // The left soft key counts as fire here, so every later test only needs KEY_FIRE.
        if (keyCode == FUNC_LEFT) keyCode = KEY_FIRE;

        if ((gameState == 0) || (gameState == 1))
        {
            if (keyCode == FUNC_RIGHT)
            {
                // The right soft key returns to the main menu; the game stays in progress.
                openMainMenu();
            } else
            {
                handleKey(keyCode);
            }
        } else
        if (gameState == 2)
        {
            if (keyCode == FUNC_RIGHT)
            {
                openMainMenu();
            } else
            if ((keyCode == KEY_FIRE) || (keyCode == FUNC_LEFT))
            {
                handleFire();
            } else
            {
                handleKey(keyCode);
            }
        } else
        if (gameState == 5)
        {
            dispatchByMode(keyCode, false);
        } else
        if (gameState == 7)
        {
            if (keyCode == FUNC_RIGHT)
            {
                openMainMenu();
            } else
            if (keyCode == KEY_FIRE)
            {
                // levelIndex is -1 only before the first level, so there is no level to replay.
                if (levelIndex < 0)
                {
                    gameInProgress = false;
                    openMainMenu();
                } else
                {
                    // replay the current level
                    setScreenState(SS_GAME);
                    levelIndex--;

                    startNewLevel();
                }
            }
        } else
        if (gameState == 6)
        {
            if (keyCode == FUNC_RIGHT)
            {
                openMainMenu();
            } else
            if (keyCode == KEY_FIRE)
            {
                if (levelIndex < 0)
                {
                    gameInProgress = false;
                    openMainMenu();
                } else
                {
                    // The next level starts.
                    startNewLevel();
                }
            }
        } else
        if (gameState == 3)
        {
            if ((keyCode == FUNC_RIGHT) || (keyCode == KEY_FIRE))
            {
                System.gc();
                gameInProgress = false;
                openMainMenu();
            } else
            {
                handleKey(keyCode);
            }
        }
    }

    static void handleGameKeyRepeat(int keyCode)
    {
        // While a dialog is open, repeats are ignored.
        if (dialogId >= 0)
        {
            return;
        }
        if (keyCode == FUNC_LEFT)
        {
            keyCode = KEY_FIRE;
        }

        if ((gameState == 0) || (gameState == 1))
        {
            if (keyCode != FUNC_RIGHT)
            {
                handleKey(keyCode);
            }
        } else
        if (gameState == 5)
        {
            dispatchByMode(keyCode, true);
        }
    }

    static void applyCheat(int cheatCode)
    {
        // Cheat 0 does nothing; 1 sets the player's wood and gold to 10000, 2 toggles the fog, 3
        // scores the level as won and 4 enters the lost state.
        if (cheatCode != 0)
        {
            if (cheatCode == 1)
            {
                gold[0] = 10000;
                wood[0] = 10000;
            }
            else
            if (cheatCode == 2)
            {
                revealMap = !revealMap;
            }
            else
            if (cheatCode == 3)
            {
                computeScores();
            }
            else
            if (cheatCode == 4)
            {
                gameState = 7;
            }
        }
    }

    static void handleFire()
    {
        // In the menus the scrolled help text closes back to the main menu.
        if (screenState == SS_MAIN_MENU)
        {
            openMainMenu();
        } else
        {
            // Advances through the level: intro, briefing, status screen, then play in state 5;
            // after the victory text it returns to the menu.
            switch (gameState)
            {
                case 0:
                    startNewLevel();
                    break;
                case 1:
                    showStatusScreen();
                    break;
                case 2:
                    gameState = 5;
                    inputMode = 0;
                    break;
                case 3:
                    gameInProgress = false;
                    openMainMenu();
                    break;
            }
        }
    }

    static void setViewTile(int x, int y)
    {
        // Converts a tile position into the view's top-left pixel.
        viewX = x * 8;
        viewY = y * 8;
        clampView();
    }

    static void clampView()
    {
        // Keeps viewX within 0 to 383 and viewY within 0 to 271.
        if (viewX < 0)
        {
            viewX = 0;
        }
        if (viewX >= 384)
        {
            viewX = 383;
        }

        if (viewY < 0)
        {
            viewY = 0;
        }
        if (viewY >= 272)
        {
            viewY = 271;
        }
        // clampedViewX and clampedViewY always mirror the view only after clamping.
        clampedViewX = viewX;
        clampedViewY = viewY;
    }

    static void centerViewOnCursor()
    {
        if (cursorTileX < 0)
        {
            cursorTileX = 0;
        } else
        if (cursorTileX >= 64)
        {
            cursorTileX = 63;
        }

        if (cursorTileY < 0)
        {
            cursorTileY = 0;
        } else
        if (cursorTileY >= 48)
        {
            cursorTileY = 47;
        }

        // Tile to pixel.
        int px = cursorTileX * 8;
        int py = cursorTileY * 8;

        // keep the cursor inside a margin of the visible area
        int top = viewX + 32;
        // The view moves only when the cursor gets within 32 pixels of the left edge, past 96
        // pixels from it, within 28 pixels of the top or past 84 pixels from it; for example
        // cursor x 200 with viewX 0 moves viewX to 104.
        if (px < top)
        {
            viewX = px - 32;
        }
        if (px > (120 - 24) + viewX)
        {
            viewX = px - (120 - 24);
        }

        top = viewY + 28;
        if (py < top)
        {
            viewY = py - 28;
        }
        if (py > (112 - 28) + viewY)
        {
            viewY = py - (112 - 28);
        }

        clampView();
    }

    static void setSelection(int unit)
    {
        selectedUnit = unit;
    }

    static void handleSelect()
    {
        byte tile = unitAt(cursorTileX, cursorTileY);
        // A unit the player cannot see is treated as an empty cell.
        if ((tile >= 0) && !isUnitVisible(tile)) tile = -1;

        if (selectedUnit >= 0)
        {
            // Selecting the selected unit again opens its panel.
            if (selectedUnit == tile)
            {
                openPanel(selectedUnit);

                return;
            } else
            if ((unitType[selectedUnit] & 1) == 1)
            {
                setSelection(tile);
            } else
            {
                if (tile >= 0)
                {
                    // An own unit acts on the unit under the cursor, or selects it when it cannot
                    // act on it.
                    if (!tryInteract(selectedUnit, cursorTileX, cursorTileY, tile))
                    {
                        setSelection(tile);
                    }
                } else
                {
                    // An empty tile is a move order.
                    orderMoveTo(selectedUnit, cursorTileX, cursorTileY);
                }
            }
        } else
        {
            setSelection(tile);
        }
    }

    static void orderMarkedUnits()
    {
        byte tile = unitAt(cursorTileX, cursorTileY);

        if (tile >= 0)
        {
            int team = unitType[tile] & 1;
            int kind = unitType[tile] >> 1;

            // A mine target sends every marked unit to it.
            if (kind == 9)
            {
                for (int c = 0; c < 100; c++)
                {
                    if (unitType[c] >= 0 && unitMarked[c] == 1 && isActive(c))
                    {
                        tryInteract(c, cursorTileX, cursorTileY, tile);
                    }
                }
            } else
            if (team == 0)
            {
                // Own units of kind 0..3 toggle their group mark; attacking own higher kinds is
                // left to tryInteract.
                if (kind <= 3) unitMarked[tile] ^= 1;
                else
                {
                    for (int c = 0; c < 100; c++)
                    {
                        if (unitType[c] >= 0 && unitMarked[c] == 1 && isActive(c))
                        {
                            tryInteract(c, cursorTileX, cursorTileY, tile);
                        }
                    }
                }
            } else
            {
                for (int c = 0; c < 100; c++)
                {
                    // Enemies are attacked by every marked unit through tryInteract.
                    if (unitMarked[c] == 1 && isActive(c))
                    {
                        tryInteract(c, cursorTileX, cursorTileY, tile);
                    }
                }
            }
        } else
        {
            // An empty tile moves every marked unit there.
            for (int c = 0; c < 100; c++)
            {
                if (unitMarked[c] == 1 && isActive(c))
                {
                    orderMoveTo(c, cursorTileX, cursorTileY);
                }
            }
        }
    }

    static void moveCursorToSelection()
    {
        // Does nothing while nothing is selected.
        if (selectedUnit < 0) return;

        cursorTileX = unitX[selectedUnit];
        cursorTileY = unitY[selectedUnit];

        centerViewOnCursor();
    }

    static void dispatchByMode(int keyCode, boolean repeated)
    {
        // inputMode picks the screen: 0 the map, 1 the overview, 2 the unit panel, 3 the build
        // picker.
        switch (inputMode)
        {
            case 0:
                dispatchByState(keyCode, repeated);
                break;
            case 1:
                handleOverviewKey(keyCode, repeated);
                break;
            case 2:
                handleChoiceKey(keyCode, repeated);
                break;
            case 3:
                handleBuildPickerKey(keyCode, repeated);
                break;
        }
    }

    static void dispatchByState(int keyCode, boolean repeated)
    {
        switch (mapMode)
        {
            case 0:
                handleMapKey(keyCode, repeated);
                break;
            case 1:
                handleCursorKey(keyCode, repeated);
                break;
            case 2:
            case 3:
            case 4:
            case 6:
                handleOrderKey(keyCode, repeated);
                break;
            case 5:
                handleMarkKey(keyCode, repeated);
                break;
        }
    }

    static void handleMapKey(int keyCode, boolean repeated)
    {
        // The view moves 8 pixels per key, or 64 with fast scrolling.
        int step = fastScroll == 0 ? 8 : 64;

        // The raw key is tested first, so digits 1, 3, 7 and 9 scroll diagonally; other digits
        // fall through to their mapped actions.
        switch (lastKey)
        {
            case 35: // '#'
                if (!repeated)
                {
                    inputMode = 1;
                }
                return;
            case 48: // '0' toggles the scroll step
                if (!repeated)
                {
                    fastScroll = 1 - fastScroll;
                }
                return;
            case 49: // '1'
                viewX -= step;
                viewY -= step;
                break;
            case 51: // '3'
                viewX += step;
                viewY -= step;
                break;
            case 53: // '5'
                if (!repeated)
                {
                    setCursorFromView();
                }
                return;
            case 55: // '7'
                viewX -= step;
                viewY += step;
                break;
            case 57: // '9'
                viewX += step;
                viewY += step;
                break;
            default:
                switch (keyCode)
                {
                    case KEY_UP:
                        viewY -= step;
                        clampView();
                        return;
                    case KEY_LEFT:
                        viewX -= step;
                        clampView();
                        return;
                    case KEY_RIGHT:
                        viewX += step;
                        clampView();
                        return;
                    case KEY_DOWN:
                        viewY += step;
                        clampView();
                        return;
                    case KEY_FIRE:
                        if (!repeated)
                        {
                            setCursorFromView();
                        }
                        return;
                    case FUNC_RIGHT:
                        if (!repeated)
                        {
                            openMainMenu();
                        }
                        return;
                    default:
                        return;
                }
        }

        // Diagonal moves reach here and are clamped once.
        clampView();
    }

    /**
     * Moves the cursor one tile within the 64 x 48 map and returns whether it moved.
     */
    static boolean moveCursor(int keyCode)
    {
        if (keyCode == KEY_UP)
        {
            if (cursorTileY > 0)
            {
                cursorTileY--;
                return true;
            }
        }
        else
        if (keyCode == KEY_DOWN)
        {
            if (cursorTileY < 47)
            {
                cursorTileY++;
                return true;
            }
        }
        else
        if (keyCode == KEY_LEFT)
        {
            if (cursorTileX > 0)
            {
                cursorTileX--;
                return true;
            }
        }
        else
        if (keyCode == KEY_RIGHT && cursorTileX < 63)
        {
            cursorTileX++;
            return true;
        }

        return false;
    }

    static void handleCursorKey(int keyCode, boolean repeated)
    {
        boolean moveCursor = false;

        switch (lastKey)
        {
            case 35: // '#'
                if (!repeated) inputMode = 1;
                return;
            case 42: // '*'
                if (!repeated && (selectedUnit >= 0))
                {
                    openPanel(selectedUnit);
                }
                return;
            case 48: // '0'
                // Switches to the group-marking keys handled by handleMarkKey.
                if (!repeated) mapMode = 5;
                break;
            // 1 and 9 cycle through player units on screen, 3 and 7 through all player units, and
            // the view follows the new selection.
            case 49: // '1'
                moveCursor = true;
                selectNextUnit();
                break;
            case 51: // '3'
                moveCursor = true;
                selectNextReadyUnit();
                break;
            case 55: // '7'
                moveCursor = true;
                selectPreviousReadyUnit();
                break;
            case 57: // '9'
                moveCursor = true;
                selectPreviousUnit();
                break;

            default:
                if ((keyCode == KEY_UP) || (keyCode == KEY_DOWN) || (keyCode == KEY_LEFT) || (keyCode == KEY_RIGHT))
                {
                    moveCursor = moveCursor(keyCode);
                } else
                if (keyCode == KEY_FIRE)
                {
                    if (!repeated)
                    {
                        handleSelect();
                    }
                } else
                if (keyCode == FUNC_RIGHT)
                {
                    if (!repeated)
                    {
                        // The right soft key first drops the selection and only opens the main
                        // menu when nothing is selected.
                        if (selectedUnit >= 0)
                        {
                            cancelSelection();
                        } else
                        {
                            openMainMenu();
                        }
                    }
                } else
                {
                    return;
                }
                break;
        }

        if (moveCursor)
        {
            centerViewOnCursor();
        }
    }

    static void handleMarkKey(int keyCode, boolean repeated)
    {
        boolean moveCursor = false;

        switch (lastKey)
        {
            // Same keys as the cursor mode, but the digits mark groups and fire orders every
            // marked unit.
            case 35: // '#'
                if (!repeated) inputMode = 1;
                return;
            case 42: // '*'
                if (!repeated) setCursorFromView();
                return;
            case 48: // '0'
                if (!repeated) mapMode = 0;
                break;
            case 49: // '1'
                // The view is recentred on both press and repeat; marking happens only on press.
                moveCursor = true;
                if (!repeated)
                {
                    markUnitsInRadius(4);
                }
                break;
            case 51: // '3'
                moveCursor = true;
                if (!repeated)
                {
                    markUnitsInRadius(8);
                }
                break;
            case 55: // '7'
                moveCursor = true;
                if (!repeated)
                {
                    markUnitsOnScreen();
                }
                break;
            case 57: // '9'
                moveCursor = true;
                break;

            default:
                if ((keyCode == KEY_UP) || (keyCode == KEY_DOWN) || (keyCode == KEY_LEFT) || (keyCode == KEY_RIGHT))
                {
                    moveCursor = moveCursor(keyCode);
                } else
                if (keyCode == KEY_FIRE)
                {
                    if (!repeated)
                    {
                        orderMarkedUnits();
                    }
                } else
                if (keyCode == FUNC_RIGHT)
                {
                    if (!repeated)
                    {
                        // The right soft key clears all marks.
                        clearUnitMarks();
                    }
                } else
                {
                    return;
                }
                break;
        }

        if (moveCursor)
        {
            centerViewOnCursor();
        }
    }

	static byte[] unitLevel;

	/**
	 * Its values are unused in the shown code.
	 */
	static final int[] buildTimes = { 15, 17, 16, 15, 15 };

	static final int[] soundIds = { 134, 135, 136, 137 };

	/**
	 * Bounding box of the start and goal cells of the last path search, set through expandBounds.
	 */
	static int mapLeft;

	static int mapTop;

	static int mapRight;

	static int mapBottom;

	/**
	 * Closest reachable cell found by the path searches, kept through updateBest for the fallback
	 * route.
	 */
	static int bestX;

	static int bestCost;

	static int bestDist;

	/**
	 * Ring buffer of 1024 cells for the breadth-first search.
	 */
	static byte[] queueX = new byte[1024];

	static byte[] queueY = new byte[1024];

	/**
	 * Side-1 units and the chosen mine that want escorts, with up to 16 entries.
	 */
	static byte[] candidateUnit = new byte[16];

	static int candidateCount;

	/**
	 * Priority per upgrade kind 0 to 3; considerUpgrade keeps the lower value on a conflict, so
	 * kind 0 wins over 2, which wins over 1 and 3.
	 */
	static int[] upgradePriority = { 2, 4, 3, 5 };

	/**
	 * Message indexes of the unit panel's choices per class; openPanel offers those
	 * isChoiceAvailable accepts.
	 */
	static final int[][] menuOptions = { { 48, 49, 50, 51 }, { 48, 50, 63, 64 },
			{ 48, 50, 63, 64 }, { 48, 50, 63, 64 }, { 54, 55, 60 }, {}, { 56,
					57, 58, 59 }, { 54 }, {}, {} };

	static int choiceCursor = 0;

	/**
	 * Planner mode from map command 5; a value of 1 raises moves 9 and 11.
	 */
	static int aiMode = 0;

	/**
	 * Goal counts per kind for phase 2, filled by map command 7 from slot 0 after each setPhase.
	 */
	static int[] goalCounts = new int[16];

	/**
	 * Projectile state in 32 slots: pixel position, velocity, remaining ticks, and in projType the
	 * attack value or -1 for a free slot.
	 */
	static short[] projX = new short[32];

	static short[] projY = new short[32];

	static short[] projDX = new short[32];

	static short[] projDY = new short[32];

	static byte[] projType = new byte[32];

	static byte[] projTimer = new byte[32];

	static byte[] projTeam = new byte[32];

	/**
	 * Gold per side.
	 */
	static int[] gold = new int[2];

	static void handleOrderKey(int key, boolean repeated) {
		boolean moved = false;
		// '#' switches to the overview in every order mode.
		if (lastKey == 35) {
			if (!repeated) {
				inputMode = 1;
			}
			return;
		}
		switch (key) {
		case KEY_UP:
		case KEY_DOWN:
		case KEY_LEFT:
		case KEY_RIGHT: {
			moved = moveCursor(key);
			break;
		}
		case KEY_FIRE:
			if (repeated) {
				return;
			}
			// Fire carries out the mode's order: 2 places a building, 4 demolishes, 3 guards.
			if (mapMode == 2) {
				placeBuilding();
			} else if (mapMode == 4) {
				pickDemolishTarget();
			} else if (mapMode == 3) {
				orderGuard();
			}
			break;
		case FUNC_RIGHT:
			if (!repeated) {
				// The right soft key cancels the order and returns to the cursor.
				mapMode = 1;
			}
			break;
		default: {
		}
		}
		if (moved) {
			centerViewOnCursor();
		}
	}

	static boolean payCost(int kind, boolean deduct, int side) {
		// Costs are table values times 100 from tileData: wood at 151 + kind - 4 and gold at 156 +
		// kind - 4; for example a value of 5 costs 500.
		int woodCost = (tileData[(151 + (kind - 4))] * 100);
		int goldCost = (tileData[(156 + (kind - 4))] * 100);
		if ((woodCost > wood[side]) || (goldCost > gold[side])) {
			return false;
		}
		// With deduct false this only tests whether the side can pay.
		if (deduct) {
			wood[side] -= woodCost;
			gold[side] -= goldCost;
		}
		return true;
	}

	static boolean canPlace(int x, int y, int span, int unit) {
		// The footprint must lie inside the map and stay clear of the last row and column; for
		// example span 2 at x 62 is rejected.
		if ((x < 0) || (((x + span) >= 64))) {
			return false;
		}
		if ((y < 0) || (((y + span) >= 48))) {
			return false;
		}
		for (int dy = 0; dy < span; dy++) {
			for (int dx = 0; dx < span; dx++) {
				int cellX = (dx + x);
				int cellY = (dy + y);
				// The player can only build on explored cells.
				if ((((unitType[unit] & 1) == 0)
						&& (getCell(cellX, cellY) < 0))) {
					return false;
				}
				int c = cellCost(cellX, cellY);
				// Only terrain codes 0 and 6 take buildings.
				if ((c != 0) && (c != 6)) {
					return false;
				}
				byte occupant = unitAt(cellX, cellY);
				// The cells must be empty or hold the builder itself.
				if ((occupant != -1) && (occupant != unit)) {
					return false;
				}
			}
		}
		return true;
	}

	static void placeBuilding() {
		if (!canPlace(cursorTileX, cursorTileY, UNIT_SIZES[buildKind], selectedUnit)) {
			dialogId = 77;
			drawDialog();
			return;
		}
		// The cost is only checked here and is paid when the builder arrives.
		if (!payCost(buildKind, false, 0)) {
			dialogId = 81;
			drawDialog();
			return;
		}

		// The builder walks to the site in state 4, with the building's footprint as its goal
		// area.
		startPathMove(selectedUnit, cursorTileX, cursorTileY, 4,
				UNIT_SIZES[buildKind]);
		// During state 4 targetUnit holds the kind to build, not a unit index.
		targetUnit[selectedUnit] = (byte) buildKind;
		mapMode = 1;
	}

	static void pickDemolishTarget() {
		byte id = unitAt(cursorTileX, cursorTileY);
		if (id < 0) {
			return;
		}
		byte t = unitType[id];
		int side = t & 1;
		int kind = t >> 1;
		// Only the player's own buildings, kinds 4 to 8, can be demolished.
		boolean ownBuilding = (((kind >= 4) && (kind < 9)) && side == 0);
		if (!ownBuilding) {
			dialogId = 85;
			drawDialog();
			return;
		}
		// The worker in the panel demolishes it.
		orderDemolish(panelUnit, unitX[id], unitY[id], id);
	}

	static void orderGuard() {
		targetUnit[panelUnit] = -1;

		startPathMove(panelUnit, cursorTileX, cursorTileY, 2, 1);
		showReply();
		mapMode = 1;

		// The guard point becomes the unit's home, so retargetUnit brings it back there after a
		// fight.
		unitAggressive[panelUnit] = 1;
		homeX[panelUnit] = (byte) cursorTileX;
		homeY[panelUnit] = (byte) cursorTileY;
	}

	static void drawPlacementPreview() {
		int sizePx = (UNIT_SIZES[buildKind] * 8);
		boolean free = canPlace(cursorTileX, cursorTileY, UNIT_SIZES[buildKind], selectedUnit);
		// Image 2 marks a free site and image 3 a blocked one.
		drawImage(getImage(free ? 2 : 3), (cursorTileX * 8)
				- viewX, (cursorTileY * 8) - viewY, 0, 0, sizePx, sizePx);
	}

	static void drawWorldScreen() {
		// Fog is drawn over the map, units and projectiles, and the status bar over the fog.
		drawMap();
		drawVisibleUnits();
		drawProjectiles();
		if (!revealMap) {
			drawFog();
		}
		drawStateIcon();

		if (((mapMode == 1) && (selectedUnit < 0))
				|| (mapMode == 0)) {
			drawAlignedText(messages[10], 128, 100, 1);
		}
		// Wood and gold of the player, each behind its icon from the icon strip.
		drawImage(getImage(1), 9, 103, 18, 0, 9, 9);
		drawNumber(18, 103, wood[0], 6);
		drawImage(getImage(1), 42, 103, 27, 0, 9, 9);
		drawNumber(51, 103, gold[0], 6);
		if ((mapMode == 1) && (selectedUnit >= 0)) {
			drawSelectedInfo();
		}
		if ((mapMode == 1) || (mapMode == 5)
				|| (mapMode == 4)) {
			byte id = unitAt(cursorTileX, cursorTileY);
			// The outline shows only for units on cells the player currently sees.
			if (id >= 0 && getCell(cursorTileX, cursorTileY) > 0) {
				drawUnitOutline(id);
			}
		}
		if ((mapMode == 2)) {
			drawPlacementPreview();
			drawAlignedText(messages[12], 128, 100, 1);
		} else {
			drawCursor();
		}

		if (((mapMode == 3) || (mapMode == 4) || (mapMode == 6))) {
			drawAlignedText(messages[12], 128, 100, 1);
		}
		tickMessage();
	}

	static void paintPlayScreen() {
		graphics.setColor(0);
		graphics
				.fillRect(0, 0, 128, 112);

		switch (inputMode) {
		case 0:
			drawWorldScreen();
			return;
		case 1:
			drawOverview();
			return;
		case 2:
			drawUnitPanel();
			return;
		case 3:
			drawBuildPicker();
			return;
		default:
			return;
		}
	}

	/**
	 * Draws n right-aligned with exactly digits digits, leading zeros included, 4 pixels apart;
	 * for example 1234 with 6 digits shows 001234.
	 */
	static void drawNumber(int x, int y, int n, int digits) {
		x += digits * 4;
		for (int i = 0; i < digits; i++) {
			x -= 4;
			// Digit glyphs sit in row y 27 of the glyph sheet, 5 pixels apart.
			drawImage(fontImage, x, y, 5 * (n % 10), 27,
					5, 9);
			n /= 10;
		}
	}

	/**
	 * Experience goes into a pool per side, not per unit. The level rises by at most one per call,
	 * capped by levelLimits[2]. Only side 0 triggers the level-up effect.
	 */
	static void addExperience(int unit, int amount) {
		int e;
		int pl = unitType[unit] & 1;
		heroExperience[pl] += amount;
		// Experience needed for the next level is a tileData value from offset 413 times 100; for
		// example a value of 3 means more than 300.
		e = tileData[(413 + unitLevel[unit])] * 100;

		if ((heroExperience[pl] > e) && (unitLevel[unit] < levelLimits[2])) {
			unitLevel[unit]++;
			if (pl == 0) {
				bannerId = 123;
				bannerLines = 2;
				bannerTimer = 20;
			}
		}

		// The pool is capped at the threshold of the current level.
		e = tileData[(413 + unitLevel[unit])] * 100;
		if (heroExperience[pl] > e) {
			heroExperience[pl] = e;
		}
	}

	static boolean canAttackWithSelection() {
		if ((mapMode == 5)) {
			return true;
		}
		if (selectedUnit < 0) {
			return false;
		}

		// Types 0, 2, 4 and 6 are player units of classes 0 to 3, and type 14 a player class-7
		// unit, which attacks only once upgraded.
		switch (unitType[selectedUnit]) {
		case 0:
		case 2:
		case 4:
		case 6:
			return true;
		case 14:
			return unitLevel[selectedUnit] > 0;
		}
		return false;
	}

	static boolean isWorkerSelected() {
		if (mapMode == 1) {
			if (selectedUnit < 0) {
				return false;
			}
			// Only type 0, the player's worker.
			return unitType[selectedUnit] == 0;
		} else if ((mapMode == 5)) {
			return true;
		}
		return false;
	}

	static void drawStateIcon() {
				// Icon of the current mode from the icon strip, drawn at the bottom left.
				int icon = -1;
		switch (mapMode) {
		case 0: {
			icon = 0;
			break;
		}
		case 1:
		case 2:
		case 3:
		case 4: {
			icon = 1;
			break;
		}
		case 5: {
			icon = 6;
			break;
		}
		case 6: {
			icon = 7;
			break;
		}
		default: {
		}
		}
		if (icon >= 0) {
			drawImage(getImage(1), 0, 104,
					icon * 9, 0,
					9, 9);
		}
	}

	static void drawCursor() {
		if (mapMode == 0) {
			return;
		}
		int icon = 1;
		int px = (cursorTileX * 8) - viewX;
		int py = (cursorTileY * 8) - viewY;
		// The order modes show the target icon 5.
		if (mapMode == 3) {
			icon = 5;
		} else if (mapMode == 4) {
			icon = 5;
		}
		if (icon == 1) {
			byte id = unitAt(cursorTileX, cursorTileY);
			if (id >= 0 && getCell(cursorTileX, cursorTileY) > 0) {
				byte type = unitType[id];
				if (type < 18) {
					int side = type & 1;
					if (side == 1) {
						// Over a seen enemy the icon becomes the attack icon when the selection
						// can attack.
						if (canAttackWithSelection()) {
							icon = 5;
						}
					} else {
						if (isWorkerSelected()) {
							// Over an own building the work icon 8 appears for workers; in group
							// mode only from type 8 up.
							if ((type >= 6)
									&& ((mapMode != 5) || (type >= 8))) {
								icon = 8;
							}
						}
					}
				}
			}
		}
		if (icon == 1) {
			// The plain cursor is drawn slightly offset from the tile corner.
			px += 2;
			py += 4;
		}
		if (icon >= 0) {
			drawImage(getImage(1), px,
					py, icon * 9, 0,
					9, 9);
		}
	}

	static void clearProjectiles() {
		for (int i = 0; i < 32; i++) {
			projType[i] = -1;
		}
	}

	/**
	 * Fires a projectile from the source's tile centre to the target's top-left tile centre,
	 * arriving after 8 ticks; it does nothing when all 32 slots are in use.
	 */
	static void spawnProjectile(int source, int target, int owner) {
		int n = indexOfFree(projType);
		if (n < 0) {
			return;
		}

		projTimer[n] = 8;
		projX[n] = (short) ((unitX[source] * 8) + 4);
		projY[n] = (short) ((unitY[source] * 8) + 4);

		// The velocity is one eighth of the offset, rounded toward zero; for example 24 pixels
		// apart give 3 pixels per tick.
		projDX[n] = (short) ((((unitX[target] * 8 + 4) - projX[n])) / 8);
		projDY[n] = (short) ((((unitY[target] * 8 + 4) - projY[n])) / 8);

		// The shooter's attack value at the moment of firing sets the damage.
		projType[n] = (byte) getAttackValue(source);
		projTeam[n] = (byte) owner;
		projSource[n] = (byte) source;
	}

	static void updateProjectiles() {
		for (int i = 0; i < 32; i++) {
			if (projType[i] < 0) {
				continue;
			}

			projX[i] += projDX[i];
			projY[i] += projDY[i];

			// The flight ends when the timer reaches 0.
			if (0 == --projTimer[i]) {
				hitProjectile(i);
			}
		}
	}

	/**
	 * Damages whatever unit stands on the landing tile when the flight ends, so a target that
	 * moved away is missed, and then frees the slot.
	 */
	static void hitProjectile(int p) {
		int t;
		int id;
		short x = projX[p];
		short y = projY[p];
		x = (short) (x / 8);
		y = (short) (y / 8);
		if (!isOutOfBounds(x, y)) {
			id = unitAt(x, y);
			if (id >= 0) {
				t = unitType[id];
				if ((t >= 0) && (t < 18)) {
					applyDamage(projType[p], id, p);
				}
			}
		}
		projType[p] = -1;
	}

	static void applyDamage(int damage, int unit, int p) {
		int t;
		int dmg;
		t = (unitType[unit] >> 1);
		// Example: attack value 3 gives 130, minus defence 2 times a table value of 5 leaves 120,
		// and 120 / 6 = 20; at least 1 is dealt.
		dmg = damage * 20 + 70;
		dmg -= getDefenseValue(unit) * tileData[(181 + t)];

		dmg /= 6;
		if (dmg <= 0) {
			dmg = 1;
		}
		damageUnit(unit, dmg, projSource[p]);
	}

	static void drawProjectiles() {
		Graphics g = graphics;
		int y, x, i;
		for (i = 0; i < 32; i++) {
			if (projType[i] < 0) {
				continue;
			}
			x = projX[i] - viewX;
			y = projY[i] - viewY;
			// Side 0 projectiles are grey, side 1 orange.
			g.setColor((projTeam[i] == 0) ? 0x404040 : 0xFF8000);
			g.fillArc(x - 3, y - 3, 6, 6, 0, 360);
		}
	}

	static void clearPaths() {
		// Releases all 64 path slots, including those of living units.
		for (int i = 0; i < 64; i++) {
			releasePath(i);
		}
	}

	static int findFreePath() {
		for (int i = 0; i < 64; i++) {
			// paths[i][0] below 0 marks a free slot.
			if (paths[i][0] < 0) {
				return i;
			}
		}
		return -1;
	}

	static void releasePath(int path) {
		paths[path][0] = -1;
	}

	static void resetPath(int path) {
		// Length 0 keeps the slot taken but with no steps.
		paths[path][0] = 0;
		paths[path][1] = 0;
	}

	/**
	 * Advances to the next step; at the end the path is emptied and true is returned.
	 */
	static boolean stepPath(int p) {
		paths[p][1]++;
		if (paths[p][1] >= paths[p][0]) {
			paths[p][0] = 0;
			paths[p][1] = 0;
			return true;
		}
		return false;
	}

	static void resetSearch() {
		// -1 marks the bounding box and best cell as unset, and 10000 marks no best yet.
		mapBottom = -1;
		mapRight = mapTop = mapLeft = bestX = bestY = -1;
		bestCost = bestDist = 10000;
	}

	/**
	 * Bounding box of the search; mapBottom holds the largest y here.
	 */
	static void expandBounds(int x, int y) {
		if (mapLeft == -1) {
			mapLeft = mapRight = x;
			mapTop = mapBottom = y;
		} else {
			if (x < mapLeft) {
				mapLeft = x;
			} else if (x > mapRight) {
				mapRight = x;
			}
			if (y < mapTop) {
				mapTop = y;
			} else if (y > mapBottom) {
				mapBottom = y;
			}
		}
	}

	static boolean findPath(int path, int startX, int startY, int goalX,
			int goalY, int size) {
		int x, y;
		byte dir;
		resetPath(path);
		// A goal next to the start needs no search: a path of one step.
		if ((dir = directionBetween(startX, startY, goalX, goalY)) != -1) {
			paths[path][0] = 1;
			paths[path][2] = dir;
			return true;
		}

		for (y = 0; y < 48; y++) {
			for (x = 0; x < 64; x++) {
				searchMarks[x][y] = 0;
			}
		}

		resetSearch();
		// The start is marked 1 and each goal cell -1, which both searches test.
		searchMarks[startX][startY] = 1;
		expandBounds(startX, startY);
		for (y = 0; y < size; y++) {
			for (x = 0; x < size; x++) {
				expandBounds(goalX + x, goalY + y);
				searchMarks[goalX + x][goalY + y] = -1;
			}
		}
		// First a straight greedy walk, then a breadth-first search, and finally a path to the
		// closest cell found.
		if (greedyPath(path, startX, startY, goalX, goalY, size)) {
			return true;
		}
		if (bfsSearch(path, startX, startY, goalX, goalY, size)) {
			return true;
		}
		// Fall back to the closest reachable cell found by the searches
		if (bestCost < 1000 && bestX != -1 && bestY != -1) {
			// The mark holds the step number plus 1, so the path to that cell has mark - 1 steps.
			byte steps = (byte) (searchMarks[bestX][bestY] - 1);
			if (steps > 0) {
				paths[path][0] = steps;
				buildPath(path, bestX, bestY, steps);
				return true;
			}
		}
		return false;
	}

	/**
	 * Signed distance from a to the nearest cell of the span b to b + m - 1: positive below it, 0
	 * inside, negative beyond it; for example with b 10 and m 3, a of 8 gives 2, 11 gives 0 and 13
	 * gives -1.
	 */
	static int signedDelta(int a, int b, int m) {
		b = (b - a);
		if (b < 0) {
			b += (m - 1);
			if (b > 0) {
				b = 0;
			}
		}
		return b;
	}

	/**
	 * Absolute distance from a to the nearest cell of the span b to b + n - 1; for example with b
	 * 10 and n 3, a of 13 gives 1 and 11 gives 0.
	 */
	static int reverseDelta(int a, int b, int n) {
		b = (b - a);
		if (b < 0) {
			b = -(b);
			b = (b - n);
			b = b + (0 + 1);
			if (b < 0) {
				b = 0;
			}
		}
		return b;
	}

	/**
	 * Keeps the cell with the smallest remaining distance p to the goal; on a tie the one nearer
	 * (gx, gy) wins, which callers pass as the start.
	 */
	static boolean updateBest(int p, int x, int y, int gx, int gy) {
		if (p > bestCost) {
			return false;
		}
		int dist = x - gx;
		if (dist < 0) {
			dist = -(dist);
		}
		int b = y - gy;
		if (b < 0) {
			b = -(b);
		}
		dist += b;
		if ((p == bestCost) && (dist > bestDist)) {
			return false;
		}
		bestCost = p;
		bestX = x;
		bestY = y;
		bestDist = dist;
		return true;
	}

	/**
	 * Walks from the start toward the goal one cell at a time, first along the axis with more
	 * distance left and then the other axis, through free cells or goal cells. It stops on a goal
	 * cell, after 38 steps, or when both moves are blocked, and succeeds only on reaching the
	 * goal.
	 */
	static boolean greedyPath(int path, int startX, int startY, int goalX,
			int goalY, int size) {
		int x, y, tx, ty, step, dx, dy, rx, ry;
		boolean moved;
		x = startX;
		y = startY;
		tx = goalX;
		ty = goalY;
		step = 1;
		while (true) {
			if (searchMarks[x][y] == -1) {
				break;
			}

			// Each visited cell is marked with its step number for buildPath.
			searchMarks[x][y] = (byte) step++;
			if (step == 40) {
				break;
			}

			dx = signedDelta(x, tx, size);
			dy = signedDelta(y, ty, size);
			rx = reverseDelta(x, tx, size);
			ry = reverseDelta(y, ty, size);
			updateBest(rx + ry, x, y, startX, startY);
			moved = (false);
			int s, d;
			for (s = 0; s < 2; s++) {
				// When ry > rx the y move is tried first in round 0; otherwise the x move.
				if ((s ^ ((ry > rx) ? 0 : 1)) == 0) {
					if (ry != 0) {
						d = (dy < 0) ? -1 : 1;
						// A goal cell counts as reachable even when occupied, so a unit can be led
						// straight to a building.
						if ((isFreeTile(x, y + d))
								|| (searchMarks[x][y + d] == -1)) {
							y += d;
							moved = true;
							break;
						}
					}
				}
				if ((s ^ ((ry > rx) ? 0 : 1)) == 1) {
					if (rx != 0) {
						d = (dx < 0) ? -1 : 1;
						if ((isFreeTile(x + d, y))
								|| (searchMarks[x + d][y] == -1)) {
							x += d;
							moved = true;
							break;
						}
					}
				}
			}

			if (!moved) {
				break;
			}
		}
		// step ends as the number of moves made.
		step--;
		if (searchMarks[x][y] != -1) {
			return false;
		}
		if (step >= 0) {
			paths[path][0] = (byte) step;
			buildPath(path, x, y, step);
		}
		return true;
	}

	/**
	 * Walks back from the goal cell (x, y) to the start, each time to the neighbour with the
	 * smallest positive mark. It relies on every cell along the way having such a neighbour.
	 * Directions are written from the end of the path towards slot 2. For example, with step = 3
	 * and marks 1, 2, 3 beside the goal, slots 4, 3 and 2 are filled and slot ends at 0.
	 */
	static void buildPath(int path, int x, int y, int step) {
		int lowest, d, mark, dir, nx, ny, slot, length;
		slot = length = step;
		while (step > 0) {
			dir = -1;
			lowest = step + 1;
			for (d = 0; d < 4; d++) {
				nx = x + dirX[d];
				ny = y + dirY[d];
				if (isOutOfBounds(nx, ny)) {
					continue;
				}

				mark = searchMarks[nx][ny];
				if ((mark < lowest) && (mark > 0)) {
					lowest = mark;
					dir = d;
				}
			}

			nx = x + dirX[dir];
			ny = y + dirY[dir];
			// The walk runs from the goal back to the start, so each direction is reversed before
			// it is stored.
			dir ^= 2;
			slot--;
			step = lowest - 1;
			// Only slots that fit in the 67-byte row are written.
			if (slot < 65) {
				paths[path][slot + 2] = (byte) dir;
			}
			x = nx;
			y = ny;
		}
		paths[path][0] = (byte) ((length < 65) ? length : 65);
		// If the walk took a shortcut through a lower mark, slot stays above 0. Starting the current
		// step at slot skips the unwritten leading slots.
		paths[path][1] = (byte) slot;
	}

	static void enqueue(int x, int y) {
		queueX[queueTail] = (byte) x;
		queueY[queueTail] = (byte) y;
		queueTail++;
		// The queue wraps at 1024 entries.
		if (queueTail >= 1024) {
			queueTail = 0;
		}
	}

	/**
	 * Breadth-first search over free cells out to 20 steps from the start, marking each cell with
	 * its step; it succeeds when a free goal cell is reached and otherwise leaves the closest cell
	 * in bestX and bestY.
	 */
	static boolean bfsSearch(int path, int startX, int startY, int goalX,
			int goalY, int size) {
		int mark, d, lx, ly, nx, ny, step, distA, distB;
		queueHead = queueTail = 0;
		enqueue(startX, startY);

		while (true) {
			lx = queueX[queueHead];
			ly = queueY[queueHead];

			queueHead++;
			if (queueHead >= 1024) {
				break;
			}

			step = (searchMarks[lx][ly] + 1);
			for (d = 0; d < 4; d++) {
				nx = lx + dirX[d];
				ny = ly + dirY[d];

				// Occupied goal cells are never entered here, so reaching an occupied target
				// depends on the fallback in findPath.
				if (!isFreeTile(nx, ny)) {
					continue;
				}

				mark = searchMarks[nx][ny];
				// Cells already reached in as few or fewer steps are skipped.
				if ((mark > 0) && (mark <= step)) {
					continue;
				}

				searchMarks[nx][ny] = (byte) step;
				if (mark == -1) {
					mark = step - 1;
					if (mark > 0) {
						paths[path][0] = (byte) mark;
						buildPath(path, nx, ny, mark);
						return true;
					}
				}

				distA = reverseDelta(nx, goalX, size);
				distB = reverseDelta(ny, goalY, size);
				updateBest(distA + distB, nx, ny, startX, startY);
				// Only cells within 20 steps are expanded further.
				if (step < 20) {
					enqueue(nx, ny);
				}
			}

			if (queueHead == queueTail) {
				return false;
			}

		}
		return false;
	}

	static byte directionBetween(int startX, int startY, int neighborX,
			int neighborY) {
		// Returns the dirX/dirY direction from the start to a neighbour, or -1 when the cells are
		// not neighbours.
		if (startX == neighborX) {
			if (startY == neighborY - 1) {
				return 3;
			} else if (startY == neighborY + 1) {
				return 1;
			}
		} else if (startY == neighborY) {
			if (startX == neighborX - 1) {
				return 0;
			} else if (startX == neighborX + 1) {
				return 2;
			}
		}
		return -1;
	}

	/**
	 * The store is created if missing; on failure highScoreStore stays null.
	 */
	static void openHighScoreStore() {
		try {
			highScoreStore = RecordStore
					.openRecordStore(highScoreStoreName, true);
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * First record id or -1 when empty; any exception gives 0.
	 */
	public static int findHighScoreRecordId() {
		try {
			final RecordEnumeration enumerate = highScoreStore
					.enumerateRecords(null, null,
							false);
			enumerate.reset();
			int r = -1;
			if (enumerate.hasNextElement()) {
				r = enumerate.nextRecordId();
			}
			enumerate.destroy();
			return r;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Replaces highScore with the stored value when a record exists.
	 */
	public static void loadHighScore() {
		if (highScoreStore == null) {
			openHighScoreStore();
		}
		final int recordId = findHighScoreRecordId();
		if (recordId < 0) {
			return;
		}
		try {
			readCounter(highScoreStore.getRecord(recordId));
		} catch (Exception e) {
		}
	}
    static int phaseIndex;
    static byte[] unitTeam;
    static byte[] aiRole;
    static byte[] aiRoleUnit;
    static byte[][] tileCache = new byte[64][67];
    /**
     * Set once a level's score beat the stored high score.
     */
    static boolean highScoreBeaten = false;
    /**
     * Scratch counts of player units per kind used by checkGoal.
     */
    static int[] remaining = new int[10];
    /**
     * Mines that have already received an amount from map command 1.
     */
    static int minesWithGold;
    static int buildY;
    static byte[] partyMembers = new byte[16];
    /**
     * Unit that performs the upgrade the planner chose.
     */
    static int upgradeUnit = -1;
    /**
     * Minimap image of 128 x 96 pixels, 2 per tile, drawn by drawMinimapTile and shown on the
     * overview.
     */
    static Image backBuffer;
    static Graphics backGraphics;
    /**
     * Name built from levelIndex in loadMap and saved with the game.
     */
    static String opponentName = "";
    static int gold2;
    /**
     * Gold left in each mine slot, at the same index as mineUnit.
     */
    static int[] mineGold = new int[10];
    static int[] mineUnit = new int[10];
    /**
     * Per class, 1 forbids building or training it; set by map command 8 and reset for each level.
     */
    static byte[] actionLocks = new byte[10];
    /**
     * Planner cycle length: dispatchFrame runs step frameCounter % difficulty and only steps 0 to
     * 4 do anything, so a larger value leaves the planner idle more often; at 8 each step runs
     * once every 8 ticks.
     */
    static int difficulty = 8;
    // The planner's registers: [0] idle workers queued, [1] the unit last found, [2] the repairer,
    // [3] [4] [6] [7] the builders of a town hall, barracks, tower and farm, [9] the mine,
    // [10] [11] the centroid, [12] the chosen upgrade, [13] [14] the soldier and catapult goals,
    // [15] the frame of the last ranking.
    static int[] planState = new int[16];
    /**
     * Side-1 barracks known to the planner, -1 for an empty slot.
     */
    static int[] aiBarracks = new int[5];
    /**
     * Workers the planner assigned to gold, -1 for an empty slot.
     */
    static int[] goldWorkers = new int[5];
    /**
     * Build spot positions from map command 63, parallel to spotType.
     */
    static byte[] spotX = new byte[32];
    static byte[] spotY = new byte[32];
    static byte[] spotUsed = new byte[32];
    static int spotCount = 0;

    /**
     * The high score is kept in a single record, added on the first save and overwritten after
     * that; write failures are ignored.
     */
    public static void saveHighScore() {
        if (highScoreStore == null) {
            openHighScoreStore();
        }
        int recordId = findHighScoreRecordId();
        // The high score is stored as one 4-byte int.
        byte[] data = counterBytes();
        try {
            if (recordId < 0) {
                highScoreStore.addRecord(data, 0, data.length);
            } else {
                highScoreStore.setRecord(recordId, data, 0, data.length);
            }
        } catch (Exception ignored) {
        }
    }

    static boolean updateHighScore() {
        // loadHighScore runs before the comparison. The high score is raised only when levelIndex is
        // not negative and highScore is behind score, and the new value is saved at once.
        loadHighScore();
        if (levelIndex >= 0 && highScore < score) {
            highScoreBeaten = true;
            beatenHighScore = score;
            highScore = score;
            saveHighScore();
            return true;
        } else {
            return false;
        }
    }

    static void readCounter(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Data shorter than 4 bytes leaves highScore unchanged.
            highScore = in.readInt();
        } catch (IOException e) {
        }
    }

    static byte[] counterBytes() {
        try {
            // Writes highScore as a 4-byte big-endian int, the layout readCounter reads.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(4);
            DataOutputStream dos = new DataOutputStream(bos);

            dos.writeInt(highScore);
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Resets per-level state before the map's commands are read: view, cursor and modes, per-side
     * counters, 1000 wood and gold for each side, action locks, upgrade limits of 10, mines,
     * projectiles and planner state.
     */
    static void resetState() {
        int i;
        cursorTileX = 0;
        cursorTileY = 0;
        viewX = 0;
        viewY = 0;
        fastScroll = 0;
        mapMode = 0;
        for (i = 0; i < 2; i++) {
            sideAttackBonus[i] = 0;
            sideDefenseBonus[i] = 0;
            farmCount[i] = 0;
            population[i] = 0;
            // -1 marks no hero.
            heroUnit[i] = -1;
            wood[i] = 1000;
            gold[i] = 1000;
            sideUnitCount[i] = 0;
            sideMobileCount[i] = 0;
            heroExperience[i] = 0;
            razed[i] = 0;
            kills[i] = 0;
        }

        for (i = 0; i < 10; i++) {
            actionLocks[i] = 0;
            levelLimits[i] = 10;
        }

        selectedUnit = -1;
        buildKind = 1;
        panelUnit = -1;
        resetMines();
        clearProjectiles();
        resetPlanning();
        levelName = "<none>";
        briefing = "<none>";
        campaignName = "<none>";
        gold2 = 0;
    }

    // An escape character applies an accent to the character before it; a doubled one stands for itself.
    static int decodeText(char[] buf, int len) {
        int prev = -1;
        int idx = 0;
        int out = 0;

        while (idx < len) {
            // The text is rewritten in place; out never passes idx, so no unread character is
            // overwritten.
            int cur = prev == -1 ? buf[idx++] : prev;
            int esc = -1;

            for (int i = 0; i < escapeChars.length; i++) {
                if (cur == escapeChars[i]) {
                    esc = i;
                    break;
                }
            }

            // An escape followed by a different character changes the character before it to its
            // pair in the matching accentTable row; a doubled escape is written once; an escape at
            // the start of the text is copied as it is.
            if (esc != -1 && out != 0) {
                int next = idx < len ? buf[idx++] : -1;
                if (next != cur) {
                    char ch = buf[out - 1];
                    String set = accentTable[esc];
                    boolean hit = false;

                    for (int i = 0; i < set.length(); i += 2) {
                        if (set.charAt(i) == ch) {
                            buf[out - 1] = set.charAt(i + 1);
                            hit = true;
                            break;
                        }
                    }
                }
                // The character after the escape is written without checking it for escapes, and
                // at the end of the text nothing more is written.
                cur = next;
            }

            if (cur != -1) {
                buf[out++] = (char) cur;
            }
            prev = -1;
        }

        return out;
    }

    /**
     * Reads one byte per character until byte 0 or end of stream, dropping carriage returns, with
     * a limit of 2048 characters.
     */
    static String readString(InputStream in) throws Exception {
        char[] chars = new char[2048];
        int len = 0;

        int c;
        while ((c = in.read()) > 0) {
            if (c != 13) {
                chars[len++] = (char) c;
            }
        }

        len = decodeText(chars, len);
        return new String(chars, 0, len);
    }

    /**
     * Runs the map's command bytes until a 0 or end of stream; each opcode reads a fixed number of
     * argument bytes, and an unknown opcode takes no arguments.
     */
    static void readCommands(InputStream in) {
        try {
            while (true) {
                while (true) {
                    int op;
                    if ((op = in.read()) != 0 && op != -1) {
                        switch (op) {
                            case 1:
                                // Opcode 1 gives the next mine its gold, in thousands.
                                setMineGold(in.read());
                                break;
                            case 4:
                                setViewTile(in.read(), in.read());
                                break;
                            case 5:
                                aiMode = in.read();
                                break;
                            case 6:
                                setPhase(in.read());
                                break;
                            case 7:
                                goalCounts[commandCount++] = in.read();
                                break;
                            case 8:
                                // Opcode 8 locks a class; opcode 9 sets an upgrade limit to its
                                // value minus one.
                                actionLocks[in.read()] = 1;
                                break;
                            case 9:
                                levelLimits[in.read()] = (byte) (in.read() - 1);
                                break;
                            case 10:
                                gold2 = in.read();
                                break;
                            case 11:
                                levelName = readString(in);
                                break;
                            case 12:
                                briefing = readString(in);
                                break;
                            case 13:
                                campaignName = readString(in);
                                break;
                            case 14:
                                difficulty = in.read();
                                break;
                            case 63:
                                // Opcode 63 adds a build spot from three bytes: kind, x and y.
                                addBuildSpot(in.read(), in.read(), in.read());
                        }
                    } else {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void loadMap() {
        try {
            // Both names are built from levelIndex, e.g. 3 gives "/res/map3_en.bin" and an
            // opponentName of "3.bin".
            opponentName = new StringBuffer().append(levelIndex).append(".bin").toString();

            readMapData(
            instance.getClass().getResourceAsStream(
            new StringBuffer().append("/res/map").append(levelIndex).append("_").append("en").append(".bin").toString()
            )
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void readMapData(InputStream in) throws Exception {
        // The reset must run before the commands are read, so that command values such as
        // difficulty or levelName override the defaults.
        resetState();
        clearPaths();
        clearMap();
        // The terrain is cleared before the new map is read.
        for (int i = 0; i < mapWidth * mapHeight; i++) {
            mapGrid[i] = 0;
        }
        // The minimap image is cleared to black.
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        goalText = null;
        viewY = 0;
        viewX = 0;
        clampedViewX = viewX;
        clampedViewY = viewY;
        byte[] buf = new byte[3072];

        try {
            // Reads the 8-byte header and compares it with the expected tag; a mismatch is caught
            // and ignored, so reading goes on.
            for (int i = 0; i < 8; i += in.read(buf, i, 8 - i)) {
            }
            for (int i = 0; i < 8; i++) {
                if (buf[i] != "LOTCMAP1".charAt(i)) {
                    throw new Exception("Boo");
                }
            }
        } catch (Exception ignored) {
        }

        int i;

        // 3072 terrain bytes follow, one per cell, row by row.
        for (i = 0; i < 3072; i += in.read(buf, i, 3072 - i)) {
        }

        for (i = 0; i < 48; i++) {
            for (int col = 0; col < 64; col++) {
                mapGrid[i * mapWidth + col] = buf[i * 64 + col];
            }
        }

        // Units come before commands, so commands such as mine amounts can refer to the mines just
        // created.
        readUnits(in);
        readCommands(in);
        computeCentroid();
        // Without a view command the view centres on the player's hero; for example a hero at tile
        // (20, 15) gives view tile (12, 8).
        if (viewX == 0 && viewY == 0 && heroUnit[0] >= 0) {

            int px = unitX[heroUnit[0]];
            int py = unitY[heroUnit[0]];
            px -= 8;
            py -= 7;

            if (px < 0) {
                px = 0;
            }
            if (py < 0) {
                py = 0;
            }
            setViewTile(px, py);
        }

        in.close();

        in = null;
        buf = null;
        System.gc();
    }

    /**
     * Reloads only the terrain of the current level, skipping its 8-byte header; the saved game
     * holds units and fog but not the terrain grid.
     */
    static void reloadMap() {
        try {
            System.gc();

            InputStream in = instance.getClass().getResourceAsStream(
                            new StringBuffer().append("/res/map").append(levelIndex).append("_").append("en")
                                    .append(".bin").toString());

            for (int i = 0; i < mapWidth * mapHeight; ++i) {
                mapGrid[i] = 0;
            }

            // skip the map header
            for (int skipped = 0; skipped < 8; skipped += in.skip(8 - skipped)) {
            }

            for (int row = 0; row < 48; ++row) {
               for (int col = 0; col < 64; ++col) {
                  mapGrid[row * mapWidth + col] = (byte) in.read();
               }
            }

            in.close();

            in = null;

            System.gc();

        } catch (Exception ignored) {
        }
     }

    /**
     * True when all four neighbours are forest, code 7; off-map neighbours read as 5, so units on
     * the map edge never count.
     */
    static boolean isSurrounded(int unit) {
        int ux = unitX[unit];
        int uy = unitY[unit];
        int mountains = 0;

        if (cellCost(ux - 1, uy) == 7) {
            mountains++;
        }
        if (cellCost(ux + 1, uy) == 7) {
            mountains++;
        }
        if (cellCost(ux, uy - 1) == 7) {
            mountains++;
        }
        if (cellCost(ux, uy + 1) == 7) {
            mountains++;
        }

        return mountains == 4;
    }

    static void setPhase(int value) {
        phase = value;
        // Resetting commandCount makes the following opcode-7 entries fill goalCounts from slot 0.
        commandCount = 0;

        switch (phase) {
            case 0:
                break;
            case 1:
                trappedUnit = -1;

                for (int i = 0; i < 100; i++) {
                    int t = unitType[i];
                    // Picks the first player-0 unit of kind 0 to 2 enclosed on all four sides.
                    // trappedUnit stays -1 when there is none.
                    if (t >= 0 && t < 6 && (t & 1) == 0 && isSurrounded(i)) {
                        trappedUnit = i;
                        break;
                    }
                }

                break;
            case 2:
                break;
            default:
                break;
        }
    }

    /**
     * Returns 1 when the phase goal is met, -1 when player 0 can no longer win, and 0 otherwise.
     * unitsByType holds counts at kind*2 + team.
     */
    static int checkGoal() {
        // done starts true and is cleared when a requirement fails.
        boolean done = true;
        switch (phase) {
            case 0:
                done = true;
                // Phase 0 is won when side 1 has no unit of kinds 0 to 8; mines, kind 9, do not
                // count.
                for (int i = 0; i < 9; i++) {
                    if (unitsByType[i * 2 + 1] > 0) {
                        done = false;
                        break;
                    }
                }
                if (done) {
                    return 1;
                }
                break;
            case 1:
                // Phase 1 is lost when the trapped unit is gone and won when its cell is no longer
                // enclosed.
                if (trappedUnit < 0 || unitType[trappedUnit] < 0) {
                    return -1;
                } else if (!isSurrounded(trappedUnit)) {
                    return 1;
                }
                break;
            case 2:
                done = true;
                for (int i = 0; i < 9; i++) {
                    // Phase 2 is won when the player has at least goalCounts[i] units of every
                    // kind i.
                    if (unitsByType[i * 2] < goalCounts[i]) {
                        done = false;
                        break;
                    }
                }
                if (done) {
                    return 1;
                }
                break;
            case 3:
                // Phase 3 is won once team 1 has no hero.
                done = heroUnit[1] < 0;
                if (done) {
                    return 1;
                }
                break;
        }

        for (int i = 0; i < 9; i++) {
            remaining[i] = unitsByType[i * 2];
            // In phase 1 the trapped unit itself does not count as a unit still in play.
            if (phase == 1 && unitType[trappedUnit] == i * 2) {
                remaining[i]--;
            }
        }

        // Player 0 stays in play with any unit of kinds 0 to 3. Kind 4 counts only while
        // gold[0] is at least 50, and kind 6 only at 500 or more.
        if (remaining[0] > 0 || remaining[1] > 0 || remaining[2] > 0 || remaining[3] > 0) {
            return 0;
        } else if (remaining[4] > 0 && gold[0] >= 50) {
            return 0;
        } else if (remaining[6] > 0 && gold[0] >= 500) {
            return 0;
        } else {
            return -1;
        }
    }

    static void buildStatus() {
        StringBuffer buf = new StringBuffer();
        // The text is chosen by phase; phase 2 adds a line for each kind still below its goal,
        // such as "3* " followed by the kind's name.
        if (phase == 0) {
            buf.append(messages[140]);
        } else if (phase == 1) {
            buf.append(messages[139]);
        } else if (phase == 2) {
            buf.append(messages[141]);
            for (int i = 0; i < 9; i++) {
                if (goalCounts[i] - unitsByType[i * 2] > 0) {
                    buf.append(goalCounts[i]);
                    buf.append("* ");
                    buf.append(messages[28 + i * 2]);
                    buf.append('\n');
                }
            }
        }
        goalText = new String(buf);
    }

    static void resetMines() {
        // Mine slots are reused from the start for the new map.
        mineCount = 0;
        minesWithGold = 0;
    }

    static void addMine(int unit) {
        // A new mine starts at gold 10000 until an amount command sets it.
        mineGold[mineCount] = 10000;
        mineUnit[mineCount] = unit;
        ++mineCount;
    }

    static void setMineGold(int value) {
        if (minesWithGold < mineCount) {
            // Amounts go to mines in the order the mines were added, in thousands, e.g. 5 gives
            // 5000. Once every mine has one, further amounts are ignored.
            mineGold[minesWithGold++] = value * 1000;
        }
    }

    static int indexOfMine(int cell) {
        for (int i = 0; i < mineCount; i++) {
            if (mineUnit[i] == cell) {
                return i;
            }
        }
        return -1;
    }

    static int findAdjacentMine(int x, int y) {
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                int cx = x + j;
                int cy = y + i;
                if (!isOutOfBounds(cx, cy)) {
                    byte obj = unitAt(cx, cy);
                    int cell = obj;
                    // A tile holds a unit index or a negative value. The nine cells are scanned
                    // top row first, and a type-18 unit not registered as a mine yields -1.
                    if (cell >= 0 && unitType[cell] == 18) {
                        return indexOfMine(cell);
                    }
                }
            }
        }
        return -1;
    }

    static void removeMine(int value) {
        for (int i = 0; i < 100; i++) {
            // Frees kind-0 units of either team in state 8 within distance 1 of the mine.
            if ((unitType[i] >> 1) == 0 && unitState[i] == 8 && distanceBetweenUnits(i, value) <= 1) {
                putOnMap(i);
                setUnitState(i, 0);
            }
        }

        int i = indexOfMine(value);
        if (i >= 0) {
            // The slot is kept but marked -1 so that other mine indexes stay valid.
            mineUnit[i] = -1;
        }
    }

    static void resetPlanning() {
        // Planner state back to its defaults; planState[15] at -1 lets the first ranking run at
        // once.
        aiMode = 0;
        enemyHasAttacked = false;
        difficulty = 8;
        spotCount = 0;
        fillArray(planState, -1);
        fillArray(woodWorkers, -1);
        fillArray(goldWorkers, -1);
    }

    static void dispatchFrame() {
        // One planner step per tick: 0 makes a move, 1 updates lists and army goals, 2 handles
        // escorts, 3 sends an idle worker and 4 forms a party.
        int mode = frameCounter % difficulty;
        if (mode == 0) {
            nextMove();
        } else if (mode == 1) {
            rebuildUnitLists();
            computeArmyGoals();
        } else if (mode == 2) {
            assignEscorts();
            moveEscorts();
        } else if (mode == 3) {
            sendIdleWorker();
        } else if (mode == 4) {
            formParty(false);
        }
    }

    static void addBuildSpot(int value, int x, int y) {
        // Holds at most 32 spots; entries are never removed here.
        int i = spotCount;

        spotType[i] = (byte) (value);
        spotX[i] = (byte) (x);
        spotY[i] = (byte) y;
        spotUsed[i] = 0;
        spotCount++;
    }

    /**
     * True when the spans [a1, a1 + a2) and [b1, b1 + b2) overlap; for example [3, 5) and [4, 6)
     * do.
     */
    static boolean rangesOverlap(int a1, int a2, int b1, int b2) {
        return a1 >= b1 && a1 < b1 + b2 || b1 >= a1 && b1 < a1 + a2;
    }

    /**
     * Overlap of two squares given as x, y and side length; box a uses len1 on both axes.
     */
    static boolean boxesOverlap(int a1, int a2, int len1, int b1, int b2, int len2) {
        return rangesOverlap(a1, len1, b1, len2) && rangesOverlap(a2, len1, b2, len2);
    }

    /**
     * Scans side-1 units of the given kind after index previous; required asks for idle units and
     * withoutRole for units without a planner role, and only units on the map count.
     */
    static int findNext(int kind, boolean required, boolean withoutRole, int previous) {
        int type = kind * 2 + 1;
        planState[1] = -1;
        for (int i = previous + 1; i < 100; i++) {
            if (unitType[i] == type && (!required || unitState[i] == 0) && (!withoutRole || aiRole[i] == -1) && unitPlaced[i] != 0) {
                planState[1] = i;
                if (unitState[i] == 0) {
                    // An idle match is returned at once. Otherwise the last match after previous is
                    // returned, or -1, and the same result is left in planState[1].
                    return i;
                }
            }
        }
        return planState[1];
    }

    static boolean findBuildSpot(int unit, int size, int type) {
        // Picks the registered spot of the unit type type nearest the unit by squared distance
        // that canPlace accepts, storing it in buildX and buildY.
        byte ux = unitX[unit];
        byte uy = unitY[unit];
        int bestScore = 10000;
        int bestSpot = -1;
        for (int i = 0; i < spotCount; i++) {
            if (type == spotType[i]) {
                byte targetX = spotX[i];
                byte targetY = spotY[i];
                if (canPlace(targetX, targetY, size, unit)) {
                    int dx = targetX - ux;
                    int dy = targetY - uy;
                    int score = (dx * dx) + (dy * dy);
                    if (score < bestScore) {
                        bestScore = score;
                        bestSpot = i;
                    }
                }
            }
        }
        if (bestSpot != -1) {
            buildX = spotX[bestSpot];
            buildY = spotY[bestSpot];
            return true;
        }
        // With no registered spot usable, the search falls back to rings around the unit.
        return searchPlace(ux, uy, unit, type, size);
    }

    /**
     * Passable and with terrain code 8 or higher; tryPlace needs such a cell all around a
     * building's site.
     */
    static boolean isStrongCell(int x, int y) {
        if (!isPassable(x, y)) {
            return false;
        }
        return cellCost(x, y) >> 1 >= 4;
    }

    static boolean tryPlace(int x, int y, int unit, int mode, int size) {
        // a negative mode only asks for a free cell of group 7
        if (mode < 0) {
            if (cellCost(x, y) != 7) {
                return false;
            }
            // The cell is the worker's home, as a player's order to a forest cell sets it.
            homeX[unit] = (byte) x;
            homeY[unit] = (byte) y;
            return startPathMove(unit, x, y, 6, 1);
        }
        // The local canPlace hides the method of the same name only after this line.
        boolean canPlace = canPlace(x, y, size, unit);
        if (canPlace) {
            for (int i = 0; i < spotCount; i++) {
                // The box may not overlap the footprint of any registered spot, whose side is
                // UNIT_SIZES of that spot's kind.
                if (boxesOverlap(x, y, size, spotX[i], spotY[i], UNIT_SIZES[spotType[i] / 2])) {
                    return false;
                }
            }
            // The ring of cells just outside the site must all pass isStrongCell.
            for (int i = 0; i <= size; i++) {
                if (!isStrongCell(x - 1 + i, y - 1)) {
                    return false;
                }
                if (!isStrongCell(x - 1, y + i)) {
                    return false;
                }
                if (!isStrongCell(x + i, y + size)) {
                    return false;
                }
                if (!isStrongCell(x + size, (y - 1) + i)) {
                    return false;
                }
            }
            // buildX and buildY change only when placement succeeds.
            buildX = x;
            buildY = y;
        }
        return canPlace;
    }

    // Tries positions on growing rings around (x, y).
    static boolean searchPlace(int x, int y, int unit, int mode, int size) {
        int maxDist = 10;
        for (int i = 0; i < maxDist; i++) {
            // Ring i tests 8 * i positions, 2 * i on each side; ring 0 tests nothing, so the
            // unit's own position is not tried.
            for (int j = -i; j < i; j++) {
                if (tryPlace(x + j, y - i, unit, mode, size)) {
                    return true;
                }
                if (tryPlace(x - j, y + i, unit, mode, size)) {
                    return true;
                }
                if (tryPlace(x + i, y + j, unit, mode, size)) {
                    return true;
                }
                if (tryPlace(x - i, y - j, unit, mode, size)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes every planner reference to a destroyed unit: roles of units serving it, registers
     * and the lists of halls, barracks and workers.
     */
    static void clearReferences(int value) {
        for (int i = 0; i < 100; i++) {
            if (aiRoleUnit[i] == value) {
                aiRole[i] = -1;
            }
        }
        if (planState[2] == value) {
            planState[2] = -1;
        }
        // A match on upgradeUnit clears planState[12]; upgradeUnit itself is left as it is.
        if (upgradeUnit == value) {
            planState[12] = -1;
        }
        if (planState[8] == value) {
            planState[8] = -1;
        }
        if (planState[9] == value) {
            planState[9] = -1;
        }
        if (planState[3] == value) {
            planState[3] = -1;
        }
        if (planState[4] == value) {
            planState[4] = -1;
        }
        if (planState[5] == value) {
            planState[5] = -1;
        }
        if (planState[6] == value) {
            planState[6] = -1;
        }
        if (planState[7] == value) {
            planState[7] = -1;
        }
        clearMatching(aiHalls, value);
        clearMatching(aiBarracks, value);
        clearMatching(woodWorkers, value);
        clearMatching(goldWorkers, value);
        clearMatching(idleWorkers, value);
    }

    static void computeCentroid() {
        // The centroid is the integer average of all side-1 unit positions, in planState[10] and
        // [11].
        planState[10] = 0;
        planState[11] = 0;
        int total = 0;
        int hallCount = 0;
        int barracksCount = 0;
        for (int i = 0; i < 100; i++) {
            byte t = unitType[i];
            if (t >= 0 && t < 18) {
                int team = t & 1;
                int kind = t >> 1;
                if (team != 0) {
                    total++;
                    planState[10] += unitX[i];
                    planState[11] += unitY[i];
                    if (kind == 4) {
                        aiHalls[hallCount++] = i;
                    } else if (kind == 6) {
                        aiBarracks[barracksCount++] = i;
                    }
                }
            }
        }
        if (total > 0) {
            planState[10] /= total;
            planState[11] /= total;
        }
        // The lists of halls and barracks are filled again by rebuildUnitLists, which also queues
        // idle workers.
        rebuildUnitLists();
        planState[9] = -1;
        int bestDist = 100000;
        // planState[9] ends as the type-18 unit nearest the centroid, the earliest one on a tie,
        // or -1 if there is none.
        for (int i = 0; i < 100; i++) {
            if (unitType[i] == 18) {
                int d = distanceSq(i, planState[10], planState[11]);
                if (d < bestDist) {
                    planState[9] = i;
                    bestDist = d;
                }
            }
        }
    }

    static byte[] spareByte21;
    static final int[] colorsSecondary = new int[] {11, 13, 18, 14};
    /**
     * Escort demand per candidate, taken from tileData for the candidate's class.
     */
    static byte[] soldiersWanted = new byte[16];
    static byte[] catapultsWanted = new byte[16];
    static byte[] escortCatapults = new byte[16];
    static int upgradeLevel = -1;
    static int[] moveRanking = new int[12];
    static int rankIndex = 0;
    /**
     * Nesting depth of the purchase in findFreeWorker.
     */
    static int purchaseDepth = 0;
    /**
     * Minimap colour of units per side.
     */
    static final int[] colorPalette = new int[] {
        0x800000, 0xC0, 0xC0C0C0
    };
    static int auxValue;

    /**
     * Returns false only when there is no target cell. Bit 2 of cargo chooses between
     * targeting that cell and holding.
     */
    static boolean sendToMine(int unit)
    {
        if (planState[9] < 0)
            return false;
        // Without gold (cargo value 2 not set) the worker walks to the mine in state 8; with gold
        // it returns to a hall in state 9.
        if ((cargo[unit] & 2) == 0)
        {
            approachTarget(unit,
                    planState[9],
                    8);
        }
        else
            sendToHall(unit, 9);
        return true;
    }

    /**
     * Bit 1 of cargo chooses holding over searching a spot from the unit's position.
     * Returns false only when that search fails.
     */
    static boolean sendToForest(int unit)
    {
        if ((cargo[unit] & 1) == 0)
        {
            // Without wood (cargo value 1 not set) the worker looks for a forest cell, with mode
            // -1 asking tryPlace only for forest; with wood it returns to a hall in state 7.
            if (!searchPlace(unitX[unit],
                        unitY[unit],
                        unit,
                        -1, -1))
                return false;
        }
        else
        {
            sendToHall(unit, 7);
        }
        return true;
    }

    static void rebuildUnitLists()
    {
        fillArray(aiHalls, -1);
        fillArray(aiBarracks, -1);
        int hallCount = 0;
        int barracksCount = 0;
        planState[0] = 0;
        for (int i = 0; i < 100; i++)
        {
            byte type = unitType[i];
            // Type 9 is a side-1 town hall and type 13 a side-1 barracks.
            if (type == 9)
                aiHalls[hallCount++] = i;
            else if (type == 13)
                aiBarracks[barracksCount++] = i;
            else if (type == 1)
            {
                // idleWorkers holds at most 10 idle type-1 units; further ones are not queued until
                // the next rebuild.
                if (planState[0] < idleWorkers.length && unitState[i] == 0)
                    idleWorkers[planState[0]++] = 
                        i;
            }
        }
    }

    static void sendIdleWorker()
    {
        // Sends the first queued worker that is still idle and then stops, so at most one per
        // call; entries that are no longer idle are cleared.
        for (int i = 0; i < planState[0];
                i++)
        {
            int unit;

            if ((unit = idleWorkers[i]) < 0)
                continue;
            if (unitState[unit] == 0)
            {
                // If sendToForest fails, the worker is sent to the mine instead.
                if (!sendToForest(unit))
                    sendToMine(unit);
                return;
            }
            idleWorkers[i] = -1;
        }
    }

    static void addCandidate(int cell)
    {
        // 16 matches the size of candidateUnit and the candidate arrays; further candidates are
        // dropped.
        if (candidateCount >= 16)
            return;
        // Escort demand is read from tileData: soldiers at offset 422 and catapults at 432, by
        // class.
        int half = unitType[cell] >> 1;
        
        byte soldiers = tileData[422 + half];
        byte catapults = tileData[432 + half];
        // Candidates needing neither soldiers nor catapults are not tracked, which keeps the 16
        // slots free for ones that do.
        if (soldiers == 0 && catapults == 0)
            return;
        candidateUnit[candidateCount] = (byte)cell;
        escortSoldiers[candidateCount] = 0;
        escortCatapults[candidateCount] = 0;
        soldiersWanted[candidateCount] = soldiers;
        catapultsWanted[candidateCount] = catapults;
        candidateCount++;
    }

    static void countEscort(int cell, int kind)
    {
        for (int i = 0; i < candidateCount; i++)
        {
            if (candidateUnit[i] == cell)
            {
                if (kind == 1)
                    escortSoldiers[i]++;
                else if (kind == 3)
                    
                    escortCatapults[i]++;
                return;
            }
        }

    }

    static void collectCandidates()
    {
        // Every side-1 unit and the chosen mine are candidates.
        candidateCount = 0;
        for (int i = 0; i < 100; i++)
        {
            byte type;
            if ((type = unitType[i]) < 0)
                continue;
            if ((type & 1) == 1)
            {
                
                addCandidate(i);
            }
            else if (i == planState[9])
            {
                addCandidate(i);
            }
        }
        for (int i = 0; i < 100; i++)
        {
            byte type;
            if ((type = unitType[i]) == 3
                || type == 7)
            {
                // Soldiers (type 3) count in escortSoldiers and catapults (type 7) in escortCatapults,
                // since 3 >> 1 is 1 and 7 >> 1 is 3. aiRoleUnit holds the candidate.
                if (aiRole[i] == ROLE_ESCORT)
                {
                    countEscort(aiRoleUnit[i], type >> 1);
                }
            }
        }
    }

    static void assignEscorts()
    {
        collectCandidates();
        for (int i = 0; i < candidateCount; i++)
        {
            // At most one soldier and one catapult are added to each candidate per call. The counts are
            // recomputed on the next call, so a larger gap closes over several calls.
            if (soldiersWanted[i] > escortSoldiers[i])
            {
                int slot;
                if ((slot = findNext(1, true, true, -1)) >= 0)
                {
                    
                    aiRole[slot] = ROLE_ESCORT;
                    aiRoleUnit[slot] = candidateUnit[i];
                }
            }
            if (catapultsWanted[i] > escortCatapults[i])
            {
                int slot;
                if ((slot = findNext(3, true, true, -1)) >= 0)
                {
                    
                    aiRole[slot] = ROLE_ESCORT;
                    aiRoleUnit[slot] = candidateUnit[i];
                }
            }
        }

    }

    /**
     * Always reports false, so a leader never stops moveEscorts.
     */
    static boolean isBlocked(int unit)
    {
        return false;
    }

    static void moveEscorts()
    {
        // At most one escort is sent per call.
        int assigned = 0;
        for (int i = 0; i < 100; i++)
        {
            byte type;
            if ((type = unitType[i]) == 3
                || type == 7)
            {
                if (aiRole[i] == ROLE_LEADER)
                {
                    if (isBlocked(i))
                        return;
                }
                else if (aiRole[i] == ROLE_ESCORT)
                {
                    // Escorts that are fighting keep fighting.
                    if ((unitState[i] & ~0x40) != 2)
                    {
                        byte holder = aiRoleUnit[i];
                        unitAggressive[i] = 1;
                        // Escorts more than 2 away walk to their charge in attack state, ready to
                        // fight on the way.
                        if (distanceBetweenUnits(i, holder) > 2)
                        {
                            startPathMove(i, unitX[holder],
                                    unitY[holder], 2, 
                                    UNIT_SIZES[unitType[holder] >> 1]);
                            if (++assigned >= 1)
                                return;
                        }
                    }
                }
            }
        }

    }

    static boolean reserveGoldWorker(int unit, int index)
    {
        // On failure, both the list entry and the unit's role are rolled back to -1 so the slot
        // can be reused.
        aiRole[unit] = 1;
        // aiRole 1 marks a gold worker and 2 a wood worker; neither has a unit in aiRoleUnit.
        aiRoleUnit[unit] = -1;
        goldWorkers[index] = unit;
        if (!sendToMine(unit))
        {
            goldWorkers[index] = -1;
            aiRole[unit] = -1;
            return false;
        }
        return true;
    }

    static boolean reserveWoodWorker(int unit, int index)
    {
	    aiRole[unit] = 2;
	    aiRoleUnit[unit] = -1;
	    woodWorkers[index] = unit;
	    if (!sendToForest(unit))
	    {
	        woodWorkers[index] = -1;
	        aiRole[unit] = -1;
	        return false;
	    }
	    return true;
    }

    static void computeArmyGoals()
    {
        // Goal [13] starts at unitsByType[1] and goal [14] at a quarter of it. Each type's count at
        // unitsByType[2i+1] is then weighted by its table entry. For example, unitsByType[1] = 8 gives
        // starting values 8 and 2.
        planState[13] = 
            unitsByType[1];
        planState[14] =
            unitsByType[1] / 4;
        for (int i = 0; i < 10; i++)
        {     
            planState[13] += 
                unitsByType[2 * i + 1] * 
                    tileData[422 + i];
            planState[14] +=
                unitsByType[2 * i + 1] *
                    tileData[432 + i];
        }

    }

    /**
     * kind indexes upgradePriority, so it must be 0 to 3.
     */
    static void considerUpgrade(int kind, int level, int unit)
    {
        // A new upgrade replaces the current choice only when its level is at least upgradeLevel
        // and its upgradePriority is not higher than the current kind's. The first candidate is
        // always taken.
        int accept = 1;
        if (planState[12] >= 0)
        {
            if (level < upgradeLevel || 
                    upgradePriority[kind] > upgradePriority[planState[12]])
                    accept = 0;
        }
        if (accept != 0)
        {
            planState[12] = kind;
            upgradeLevel = level;
            upgradeUnit = unit;
        }
    }

    /**
     * Sends every idle leader against a nearby enemy or, finding none, to the player's first town
     * hall or else the player's last unit.
     */
    static void sendPartiesOut(int leader)
    {
        int target = -1;
        int fallback = -1;
        for (int i = 0; i < 100; i++)
        {
            byte type;
            if ((type = unitType[i]) == 8)
            {
                // Prefers the player's first town hall (type 8). Without one, it falls back to the
                // player's last unit, and stays -1 if there is none.
                target = i;
                break;
            }
            if (type >= 0 && (type & 1) == 0)
                fallback = i;
        }
        if (target == -1)
            target = fallback;
        for (int i = 0; i < 100; i++)
        {
            if (unitType[i] == 3
                    && unitState[i] == 0
                    && aiRole[i] == ROLE_LEADER)
            {
                if (!seekEnemy(i, true) && target >= 0)
                    approachTarget(i, target, 2);
            }
        }
    }

    static void scoreMoves()
    {
        // Weights start from tileData and are adjusted here: soldiers are type 3 and catapults
        // type 7.
        int soldiers = unitsByType[3];
        int catapults = unitsByType[7];
        if (unitsByType[2] > soldiers)
            moveWeights[6] += 15;
        if (unitsByType[6] > catapults)
            moveWeights[7] += 15;
        // Upgrades get weight when there are many soldiers per bonus level and when the player's
        // bonuses are ahead.
        if (soldiers > (sideDefenseBonus[1] + sideAttackBonus[1]) * 5)
            moveWeights[8] += 50;
        if (sideDefenseBonus[0] + sideAttackBonus[0] > 
                sideDefenseBonus[1] + sideAttackBonus[1])
            moveWeights[8] += 100;
        // Move 0 loses weight while side 1 has fewer than 10 soldiers and workers together.
        if (soldiers + unitsByType[1] < 10)
            moveWeights[0] -= 50;
        // Weights are added by move number. For example, soldiers 3 against a goal of 10 gives
        // 3 < 5, so move 6 gains (10 - 3) * 10 = 70.
        if (soldiers < planState[13] / 2)
            moveWeights[6] += (planState[13] - soldiers) * 10;
        if (catapults < planState[14] / 2)
            moveWeights[7] += (planState[14] - catapults) * 10;
        // Moves 9 and 11 gain 30 each while aiMode is 1 or enemyHasAttacked is set.
        if (aiMode == 1 ||
                enemyHasAttacked)
        {
            moveWeights[9] += 30;
            moveWeights[11] += 30;
        }
    }

    static void rankMoves()
    {
        // Ranking runs at most once every 50 frames. A throttled call leaves the previous order in
        // moveRanking and rankIndex at 0, so nextMove retries from the top of the old ranking.
        if (planState[15] > -1
                && frameCounter < planState[15] + 50)
            return;
        planState[15] = frameCounter;
        rankIndex = 0;
        for (int i = 0; i < 12; i++)
        {
            moveWeights[i] = 
                tileData[442 + i];
            moveRanking[i] = i;
        }

        scoreMoves();
        // Exchange sort of move numbers by descending weight. moveWeights itself is not reordered,
        // so moveRanking[0] ends up as the highest-weighted move number.
        for (int i = 0; i < 11; i++)
        {
            for (int j = i + 1; j < 12; j++)
            {
                if (moveWeights[moveRanking[i]] < moveWeights[moveRanking[j]])
                {
                    int temp = moveRanking[i];
                    moveRanking[i] = moveRanking[j];
                    moveRanking[j] = temp;
                }
            }
        }

    }

    static int nextMove()
    {
        int result;
        // The ranking is renewed only when starting over from the top.
        if (rankIndex == 0)
            rankMoves();
        
        result = executeMove(moveRanking[rankIndex]);
        // A move that returned 0 is in progress, so the next call starts from the top again; any
        // other result tries the next-ranked move, and after all 12 the ranking starts over.
        if (result == 0)
        {
            rankIndex = 0;
        }
        else if (++rankIndex >= 12)
        {
            rankIndex = 0;
        }
        return result;
    }

    static int executeMove(int move)
    {
        // Results are 1 when the move's goal is already met, 0 when something was started or is
        // pending, and -1 when it failed; move 5 has no case and returns -1.
        switch (move)
        {
        case 0: 
            return planRecruit(2, 4, 5000);
        case 1: 
            return planTownHalls();
        case 3:
            return planBarracks();
        case 2:
            return balanceWorkers();
        case 4:
            return planTowers();
        case 6:
            // Moves 6 and 7 are met once side 1 has more soldiers or catapults than the army
            // goals.
            return unitsByType[3] > planState[13]
                    ? 1 : planRecruit(1, 6, 500);
        case 7:
            return unitsByType[7] > planState[14]
                    ? 1 : planRecruit(3, 6, 800);
        case 8:
            return planUpgrade();
        case 9:
            return noPlan();
        case 10:
            return planRepair();
            
        case 11: 
            return formParty(true);
        }
        return -1;
    }

    static int findFreeWorker()
    {
        // An idle side-1 worker leaves its index in planState[1].
        int unit = findNext(0, true, false, -1);
        if (unit >= 0)
            return 1;

        for (int i = 0; i < 100; i++)
        {
            // Otherwise any side-1 worker without a role is taken.
            if (unitType[i] == 1 && aiRole[i] == -1)
            {
                unit = i;
                break;
            }
        }

        if (unit >= 0)
        {
            planState[1] = unit;
            return 1;
        }
        // Guards against recursion, since planRecruit reaches this method again through
        // planTownHalls and tryBuildUnit. Only one nested purchase is allowed, and the inner call
        // returns -1.
        if (purchaseDepth >= 1)
            return -1;
        purchaseDepth++;
        int result = planRecruit(0, 4, 50);
        purchaseDepth--;
        return result;
    }

    static int planRecruit(int slot, int kind, int amount)
    {
        // Status 1 means every wanted building of that kind stands, which is the only case where a
        // unit is recruited below.
        int status = kind == 4 ? planTownHalls() : planBarracks();

        if (status == -1)
            return -1;
        // When hasFoodFor fails for 2 * slot + 1, the farm plan is handled instead.
        if (!hasFoodFor(2 * slot + 1))
            return planFarm();
        // Too little gold sends a worker to the mine and returns 0 or -1.
        int budget = checkGold(amount);
        
        if (budget == -1)
            return -1;
        if (status != 0 && budget != 0)
        {
            int unit = findNext(kind, false, false, 
                    -1);
            if (unit < 0)
                return -1;
            // A busy building means training is already under way.
            if (unitState[unit] != 0)
                return 0;
            else if (!tryRecruit(unit, slot))
                return -1;
            else
                return 0;
        }
        return 0;
    }

    static int planTownHalls()
    {
        if (actionLocks[4] == 1)
            return -1;
        // One town hall per ten peasants (unitsByType[1]), plus one. For example, 25 peasants need
        // halls in slots 0 to 2.
        int needed = 1 + unitsByType[1] / 10;
        int allFilled = 1;
        for (int i = 0; i < needed; i++)
        {
            if (aiHalls[i] < 0)
            {
                allFilled = 0;
                break;
            }   
        }

        if (allFilled != 0)
            return 1;
        // A build is pending while the unit's state, ignoring bit 0x40, stays 4. Once the state
        // changes, the register is cleared and the building lists rebuilt from unitType.
        if (planState[3] >= 0)
        {
            // Bit 0x40 is masked off, so a builder still walking to the site counts as building.
            if ((unitState[planState[3]] & ~0x40) == 4)
                return 0;
            planState[3] = -1;
            rebuildUnitLists();
            return 0;
        }
        int status = tryBuildUnit(4);
        if (status == 0)
            planState[3] = planState[1];
        return status;
    }

    static int planBarracks()
    {
        if (actionLocks[6] == 1)
            return -1;
        // One barracks per ten soldiers, plus one.
        int needed = 1 + unitsByType[3] / 10;
        int allFilled = 1;
        int slotIndex;
        for (slotIndex = 0; slotIndex < needed; slotIndex++)
        {
            if (aiBarracks[slotIndex] < 0)
            {
                allFilled = 0;
                break;
            }
            
        }

        if (allFilled != 0)
            return 1;
        if (planState[4] >= 0)
        {
            if ((unitState[planState[4]] & ~0x40) == 4)
                return 0;
            planState[4] = -1;
            // Unlike planTownHalls, only the first empty slot is refreshed here instead of
            // rebuilding the lists.
            aiBarracks[slotIndex] =
                findNext(6, false, false, -1);
            return 0;
        }
        int status = tryBuildUnit(6);
        if (status == 0)
            planState[4] = planState[1];
        return status;
    }

    static int planFarm()
    {
        if (actionLocks[5] == 1)
            return -1;
        // Only one farm is built at a time, with no count goal.
        if (planState[7] >= 0)
        {
            if ((unitState[planState[7]] & ~0x40) == 4)
                return 0;
            planState[7] = -1;
            return 0;
        }
        int status = tryBuildUnit(5);
        if (status == 0)
            planState[7] = planState[1];
        return status;
    }

    /**
     * Starts a side-1 worker building a unit of the given kind: checks wood and then gold (either
     * may assign a gatherer and return), finds a worker and a site, and sends the worker there in
     * state 4.
     */
    static int tryBuildUnit(int type)
    {
        int index = type - 4;
        int checkA =
            checkWood(tileData[
                    151 + index] * 100);
        if (checkA != 1)
            return checkA;
        int checkB = checkGold(tileData[
                156 + index] * 100);
        
        if (checkB != 1)
            return checkB;
        // 0 means the worker search is still buying one; -1 with no worker to take over fails.
        int freeStatus = findFreeWorker();
        if (freeStatus == 0)
            return freeStatus;
        else if (freeStatus == -1
                && takeAnyWorker() == -1)
            return -1;
        int unit = planState[1];
        // Build spots are stored as unit types, so the side-1 type 2 * type + 1 is passed.
        if (!findBuildSpot(unit, UNIT_SIZES[type], 2 * type + 1))
            return -1;
        int size = UNIT_SIZES[type];
        // targetUnit carries the kind to build until the builder arrives.
        targetUnit[unit] = (byte)type;
        if (!startPathMove(unit, buildX, buildY, 4, size))
            return -1;
        return 0;
    }

    static int planTowers()
    {
        if (actionLocks[7] == 1)
            return -1;
        // The tower goal is a fifth of unitsByType[3]. For example, unitsByType[3] = 12 needs unitsByType[15]
        // of at least 2.
        int threshold = unitsByType[3] / 5;
        if (unitsByType[15] >= threshold)
            return 1;
        if (planState[6] >= 0)
        {
            if ((unitState[planState[6]] & ~0x40) == 4)
                return 0;
            planState[6] = -1;
            return 0;
        }
        if (tryBuildUnit(7) == 0)
            planState[6] = planState[1];
        return -1;
    }

    static int planUpgrade()
    {
        // The current choice is kept only while its level is still below upgradeLevel and
        // upgradeUnit is in the matching state: 15 for kinds 0 and 3, 16 for kind 2, 17 for kind 1.
        // Otherwise it is dropped and a new one is chosen.
        if (planState[12] == 0
                || planState[12] == 3)
        {
            // Kinds 0 and 3 raise a unit's level, kind 2 side attack and kind 1 side defence.
            if (unitLevel[upgradeUnit] >= upgradeLevel)
            {
                planState[12] = -1;
            }
            else if (unitState[upgradeUnit] != 15)
                planState[12] = -1;
        }
        else if (planState[12] == 2)
        {
            if (sideAttackBonus[1] >= upgradeLevel)
            {
                planState[12] = -1;
            }
            else if (unitState[upgradeUnit] != 16)
                planState[12] = -1;
        }
        else if (planState[12] == 1)
        {
            if (sideDefenseBonus[1] >= upgradeLevel)
            {
                planState[12] = -1;
            }
            else if (unitState[upgradeUnit] != 17)
                planState[12] = -1;
        }
        if (planState[12] == -1)
        {
            planState[12] = -1;
            upgradeLevel = -1;
            int unit;
            // A side-1 barracks is needed for the side-wide upgrades.
            if ((unit = findNext(6, false, false, -1)) >= 0)
            {
                if (levelLimits[6] > sideAttackBonus[1])
                    considerUpgrade(2, 
                        sideAttackBonus[1] + 1, unit);
                if (levelLimits[6] > sideDefenseBonus[1])
                    considerUpgrade(1, 
                        sideDefenseBonus[1] + 1, unit);
            }
            // Only odd types of kind 4 or 7 compete here. They map to upgrade kinds 0 and 3 and are
            // passed with their level plus one.
            for (int i = 0; i < 100; i++)
            {
                int kind = unitType[i] >> 1;
                if ((unitType[i] & 1) != 0)
                {
                    byte level = unitLevel[i];
                    if ((kind == 7 || kind == 4)
                            && levelLimits[kind] > level)
                        considerUpgrade(kind - 4
                                , level + 1, i);
                }
            }
            if (planState[12] >= 0)
            {
                // A 0 from checkGold means a gold worker was assigned instead, so the upgrade
                // waits for a later call.
                if (0 == checkGold(upgradeCosts[
                       planState[12]]))
                    return 0;
                // The upgrade is paid and started on the chosen unit.
                tryUpgrade(upgradeUnit, planState[12]);
            }
        }
        return 0;
    }

    static int checkGold(int amount)
    {
        // Returns 1 when gold[1] covers the amount. Otherwise a gold worker is assigned, and
        // the result is -1 if that fails and 0 if not.
        if (amount <= 
               gold[1])
           return 1;
        else if (-1 == assignGoldWorker())
           return -1;
        return 0;
    }

    static int checkWood(int amount)
    {
        if (amount <= 
               wood[1])
            return 1;
        else if (-1 == assignWoodWorker())
            return -1;
        return 0;
    }

    static int assignGoldWorker()
    {
        // Gold workers need a mine in planState[9].
        if (planState[9] < 0)
            return -1;
        // Up to 5 gold workers.
        for (int i = 0; i < 5; i++)
        {
            if (goldWorkers[i] >= 0)
            {
                // A listed worker that no longer mines gold is released, and only one change is made
                // per call.
                if (!isMiningGold(goldWorkers[i]))
                {
                    aiRole[goldWorkers[i]] = 
                       -1;
                    goldWorkers[i] = -1;
                    return 0;
                }
            }
            else if (goldWorkers[i] == -1)
            {
                int status;
                if ((status = findFreeWorker()) != 1)
                {
                    // With no free unit, a unit is taken over only when wood[1] exceeds
                    // gold[1] by more than 1000; otherwise the status is returned as is.
                    if (status != -1
                        || wood[1] <= 1000
                        + gold[1])
                    return status;
                    else
                        return takeGoldWorker(i);
                }
                else
                {
                    if (reserveGoldWorker(planState[1], i))
                        return 0;
                    return -1;
                }
            }
        }
        // Returns 1 only when all five slots hold gold miners.
        return 1;
    }

    // takes a worker for the gold list, returns -1 if none is found
    static int takeGoldWorker(int index)
    {
        int lastUnit = -1;
        while (true)
        {
            int unit;
            if ((unit = findNext(0, false, false, 
                    lastUnit)) < 0)
                return -1;
            lastUnit = unit;
            // Only workers gathering wood or idle are taken.
            if (!isCuttingWood(unit)
                    && unitState[unit] != 0)
                continue;
            // The unit is removed from woodWorkers first, so it is never held in both plan
            // lists.
            clearMatching(woodWorkers, unit);
            if (reserveGoldWorker(unit, index))
                return 0;
        }
    }

    // takes a worker for the wood list, returns -1 if none is found
    static int takeWoodWorker(int index)
    {
        int lastUnit = -1;
        while (true)
        {
            int unit;
            if ((unit = findNext(0, false, false, 
                    lastUnit)) < 0)
                return -1;
            lastUnit = unit;
            // Only workers mining gold or idle are taken.
            if (!isMiningGold(unit) && unitState[unit] != 0)
                continue;
            // The unit is removed from goldWorkers first, so it is never held in both plan lists.
            clearMatching(goldWorkers, unit);
            if (reserveWoodWorker(unit, index))
                return 0;
        }
    }

    static int takeAnyWorker()
    {
        int lastUnit = -1;
        int unit;
        while (true)
        {
            if ((unit = findNext(0, false, false, lastUnit)) < 0)
                return -1;
            lastUnit = unit;
            // Takes the first worker that mines gold, cuts wood or is idle and frees it from both
            // lists. The return value is 1, not the unit.
            if (isMiningGold(unit) || isCuttingWood(unit) || unitState[unit] == 0)
                break;
        }
        clearMatching(woodWorkers, unit);
        clearMatching(goldWorkers, unit);
        return 1;
    }

    static int assignWoodWorker()
    {
        // Two slots per unit of unitsByType[9], capped at the 10 entries of woodWorkers. For
        // example, unitsByType[9] = 3 allows 6.
        int limit = unitsByType[9] * 2;
        if (limit > 10) limit = 10;
        for (int i = 0; i < limit; i++)
        {
            if (woodWorkers[i] >= 0)
            {
                if (!isCuttingWood(woodWorkers[i]))
                {
                    aiRole[woodWorkers[i]] = 
                            -1;
                    woodWorkers[i] = -1;
                    return 0;
                }
            }
            else if (woodWorkers[i] == -1)
            {
                int status;
                if ((status = findFreeWorker()) != 1)
                {
                    // Mirror of the gold side: units are taken over only when gold[1]
                    // exceeds wood[1] by more than 1000.
                    if (status != -1
                        || gold[1] <= 1000
                        + wood[1])
                    return status;
                    else
                    return takeWoodWorker(i);
                }
                else
                {
                    if (reserveWoodWorker(planState[1], i))
                        return 0;
                    return -1;
                }
            }   
        }
        // Unlike assignGoldWorker, this returns -1 when every slot within the limit is held,
        // including when the limit is 0.
        return -1;
    }

    static int balanceWorkers()
    {
        int goldMiners = 0;
        int woodCutters = 0;
        for (int i = 0; i < 5; i++)
        {
            if (goldWorkers[i] >= 0
                && isMiningGold(goldWorkers[i]))
                goldMiners++;
        }
        
        for (int i = 0; i < 10; i++)
        {
            if (woodWorkers[i] >= 0
                    && isCuttingWood(woodWorkers[i]))
                woodCutters++;
        }
        // The list with fewer working units is filled first, and gold wins ties. Returns 1 when
        // both lists are full.
        if (goldMiners <= woodCutters)
        {
            // Example: 2 miners and 3 wood cutters means a gold worker is assigned next.
            if (goldMiners < 5)
                return assignGoldWorker();
            else if (woodCutters < 10)
                return assignWoodWorker();
        }
        else
        {
            if (woodCutters < 10)
                return assignWoodWorker();
            if (goldMiners < 5)
                return assignGoldWorker();
        }
        return 1;
    }

    static int noPlan()
    {
        // Always fails, so move 9 only passes on to the next-ranked move.
        return -1;
    }

    static int planRepair()
    {
        if (planState[2] >= 0)
        {
            // The repairer is still at work while its state is 10.
            if (unitState[planState[2]] == 10)
                return 0;
            planState[2] = -1;
        }
        for (int i = 0; i < 100; i++)
        {
            byte type;
            if ((type = unitType[i]) < 0)
                continue;
            // Side-1 units of class 4 and up.
            if ((type & 1) != 0 && (type >> 1) > 3)
            {
                
                // Only odd types with kind above 3 and strength under half their maximum
                // qualify. For example, a maximum of 40 triggers below 20.
                int maxStrength = getMaxStrength(i);
                if (strength[i] < maxStrength / 2)
                {
                    int status;
                    if ((status = takeAnyWorker()) != 1)
                        return status;
                    planState[2] = 
                        planState[1];
                    approachTarget(planState[2], i
                            , 10);
                    // Returns 1 both after sending a repairer and when no building qualifies.
                    return 1;
                }
            }
        }

        return 1;
    }
    /**
     * These action codes equal the MIDP game action values (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE
     * 8), so a mapped key compares directly.
     */
    private static final int KEY_LEFT = 2;
	private static final int KEY_RIGHT = 5;
    private static final int KEY_UP = 1;
	private static final int KEY_DOWN = 6;
	private static final int KEY_FIRE = 8;
	/**
	 * Virtual soft-key actions above the range mapKeyCode produces for real keys.
	 */
	private static final int FUNC_LEFT = 65536;
	private static final int FUNC_RIGHT = 65537;
	/**
	 * aiRole values: 1 gold worker, 2 wood worker, 3 escort, 4 party leader.
	 */
	private static final int ROLE_ESCORT = 3;
	private static final int ROLE_LEADER = 4;
    private static final int MESSAGE_COUNT = 142;
    private static final int BUILDING_TYPE_COUNT = 10;
	static short[] spareWord4;
	static byte[] attackBonus;
    static final int[] buildCost = {500, 50, 5000, 800};
	/**
	 * First unassigned catapult found by formParty, or -1.
	 */
	static byte partyCatapult;
	static int partyCount;
	/**
	 * Message indexes of the unit panel's current choices.
	 */
	static int[] menuChoices = new int[6];
	static int menuRow = 0;
	static int choiceCount = 0;
	/**
	 * Message indexes of the current menu's entries.
	 */
	static int[] menuEntries = new int[32];
	/**
	 * First of the four visible menu rows; moveMenuCursor keeps the selection in view.
	 */
	static int firstVisibleEntry;

	// Groups four soldiers (type 3), and a catapult (type 7) if there is one, into a party.
	static int formParty(boolean report) {
		// Only side-1 soldiers (type 3) and catapults (type 7) without a role are gathered.
		partyCatapult = -1;
		partyCount = 0;
		for (int i = 0; i < 100; i++) {
			byte type = unitType[i];
			if (type < 0) {
				continue;
			}
            if (type != 3 && type != 7) {
                continue;
            }
			// Units that already have an aiRole are skipped, so no unit is counted in two
			// parties.
			if (aiRole[i] != -1) {
				continue;
			}
            if (type == 7) {
				if (partyCatapult == -1) {
					partyCatapult = (byte) i;
				}
			} else if (partyCount < 4) {
				partySoldiers[partyCount++] = (byte) i;
			}
		}
		// With fewer than four free soldiers no party forms; the planner call recruits another
		// soldier instead.
		if (partyCount < 4) {
			if (report) {
				return planRecruit(1, 6, 500);
			}
			return 0;
		}
		// A party without a catapult is still formed, and the planner also orders one.
		if (partyCatapult == -1 && report) {
			planRecruit(3, 6, 800);
		}
		// The first member leads with ROLE_LEADER and aiRoleUnit -1; the others, and the type-7
		// unit if found, escort with aiRoleUnit set to the leader's index.
		byte leader = partySoldiers[0];
		aiRole[leader] = ROLE_LEADER;
		aiRoleUnit[leader] = -1;
		if (partyCatapult != -1) {
			aiRole[partyCatapult] = ROLE_ESCORT;
			aiRoleUnit[partyCatapult] = leader;
		}
		for (int i = 1; i < 4; i++) {
			aiRole[partySoldiers[i]] = ROLE_ESCORT;
			aiRoleUnit[partySoldiers[i]] = leader;
		}
		sendPartiesOut(leader);
		return 1;
	}

	static void drawOverview() {
		Graphics g = graphics;
		fillBackground(0);
		// The 128 x 96 minimap centred on the screen starts at y 8.
		g.drawImage(backBuffer, 64, 56, 1 | 2);
		// The frame shows the view at 2 pixels per tile, 16 x 14 tiles, so 32 x 28 pixels; for
		// example viewX 80 puts it at x 20.
		int frameX = viewX / 8 * 2;
		int frameY = 8 + viewY / 8 * 2;
		int frameW = 32;
		int frameH = 28;
		g.setColor(0);
		g.drawRect(frameX, frameY, frameW, frameH);
		g.setStrokeStyle(1);
		g.setColor(0x00FFFFFF);
		g.drawRect(frameX, frameY, frameW, frameH);
		g.setStrokeStyle(0);
		drawAlignedText(messages[8], 0, 100, -1);
		drawAlignedText(messages[24], 128, 100, 1);
		// The totalScores line is shown only while levelIndex is not negative, the same condition
		// canContinue uses.
		if (levelIndex >= 0) {
			drawAlignedText(messages[22] + " " + totalScores[0], 64, 2, 0);
		}
	}

	static void handleOverviewKey(int key, boolean repeated) {
		// The overview moves the view 64 pixels per key.
		int step = 64;
		switch (lastKey) {
		case KEY_POUND:
		case KEY_STAR:
		case KEY_NUM0:
		case KEY_NUM5:
			// '#', '*', '0', '5' and fire return to the map with the cursor at the view's centre.
			if (!repeated) {
				resetCursorTile();
			}
			break;
		case KEY_NUM1:
			viewX -= step;
			viewY -= step;
			clampView();
			break;
		case KEY_NUM2:
			viewY -= step;
			clampView();
			break;
		case KEY_NUM3:
			viewX += step;
			viewY -= step;
			clampView();
			break;
		case KEY_NUM4:
			viewX -= step;
			clampView();
			break;
		case KEY_NUM6:
			viewX += step;
			clampView();
			break;
		case KEY_NUM7:
			viewX -= step;
			viewY += step;
			clampView();
			break;
		case KEY_NUM8:
			viewY += step;
			clampView();
			break;
		case KEY_NUM9:
			viewX += step;
			viewY += step;
			clampView();
			break;
		default:
			switch (key) {
			case KEY_UP:
				viewY -= step;
				clampView();
				break;
			case KEY_LEFT:
				viewX -= step;
				clampView();
				break;
			case KEY_RIGHT:
				viewX += step;
				clampView();
				break;
			case KEY_DOWN:
				viewY += step;
				clampView();
				break;
			case KEY_FIRE:
				if (!repeated) {
					resetCursorTile();
				}
				break;
			case FUNC_RIGHT:
				if (!repeated) {
					// The right soft key opens the status screen with the goals.
					showStatusScreen();
				}
				break;
			}
			return;
		}
	}

	static void resetCursorTile() {
		inputMode = 0;
		// Cursor at the centre tile of the view.
		cursorTileX = (viewX + 64) / 8;
		cursorTileY = (viewY + 56) / 8;
	}

	static int tileColor(int x, int y) {
		byte seen = visibility[y * 64 + x];
		// Unexplored cells are black.
		if (seen < 0) {
			return 0;
		}
		// mapGrid uses mapWidth as its stride while visibility and unitMap use 64; bindTables sets
		// mapWidth to 64, so all three stay aligned.
		byte terrain = mapGrid[y * mapWidth + x];
		int terrainColor = terrainColors[terrain & 0x1F];
		// Cells not currently seen show terrain only, so units there stay hidden.
		if (seen == 0) {
			return terrainColor;
		}
		byte unit = unitMap[y * 64 + x];
		if (unit == -1) {
			return terrainColor;
		}
		int side = unitType[unit] & 1;
		return colorPalette[side];
	}

	static void drawMinimap() {
		backGraphics.setColor(0);
		// Clears the minimap and redraws every cell.
		backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				drawMinimapTile(x, y);
			}
		}
	}

	static void drawMinimapTile(int x, int y) {
		int color = tileColor(x, y);
		backGraphics.setColor(color);
		// Each cell is a 2 x 2 block.
		backGraphics.fillRect(x * 2, y * 2, 2, 2);
	}

	/**
	 * Redraws the w x h block of cells starting at (x, y).
	 */
	static void drawMinimapUnit(int x, int y, int w, int h) {
		for (int dy = 0; dy < h; dy++) {
			for (int dx = 0; dx < w; dx++) {
				drawMinimapTile(x + dx, y + dy);
			}
		}
	}

	static void drawBuildPicker() {
		Graphics g = graphics;
        int side = unitType[selectedUnit] & 1;
		// variant is the unit type (kind * 2 + side) of the chosen building, the same index
		// drawUnitPanel uses for messages[28 + type].
		int variant = buildKind * 2 + side;
		int size = UNIT_SIZES[buildKind] * 8;
		fillBackground(0);
		drawAlignedText(messages[49], 64, 8, 0);
		drawAlignedText(messages[28 + variant], 64, 22, 0);
		drawAlignedText("<<", 0, 56, -1);
		drawAlignedText(">>", 127, 56, 1);
		// A 40-pixel panel with an 18-pixel row below for the costs.
		int panelW = 40;
		int panelX = (128 - panelW) / 2;
		int panelY = (112 - panelW) / 2;
		int panelH = panelW + 18;
		g.setColor(0x00404040);
		g.fillRect(panelX, panelY, panelW, panelH);
		g.setColor(0x00808080);
		g.drawRect(panelX, panelY, panelW, panelH);
		g.setColor(0x00FF0000);
		// The building is drawn over a red square of its size.
		g.fillRect((128 - size) / 2, (112 - size) / 2, size, size);
		g.drawImage(getImage(7 + variant / 2), (128 - size) / 2, (112 - size) / 2, Graphics.TOP | Graphics.LEFT);
		int rowY = panelY + panelW;
		int labelX = 47;
        drawImage(getImage(1), labelX, rowY, 2 * 9, 0, 9, 9);
        // buildKind stays within 4..7 in handleBuildPickerKey, so these read tileData 151..154 and
        // 156..159, scaled by 100.
        drawNumber(labelX + 9, rowY, tileData[151 + (buildKind - 4)] * 100, 6);
        drawImage(getImage(1), labelX, rowY + 9, 3 * 9, 0, 9, 9);
        drawNumber(labelX + 9, rowY + 9, tileData[156 + (buildKind - 4)] * 100, 6);
		drawAlignedText(messages[49], 0, 100, -1);
		drawAlignedText(messages[9], 128, 100, 1);
	}

    static void handleBuildPickerKey(int key, boolean repeated) {
		// Repeats are ignored in the picker.
		if (repeated) {
			return;
		}
		if (key == FUNC_RIGHT) {
			if (!repeated) {
				inputMode = 0;
				mapMode = 1;
			}
			return;
		}
		if (key == FUNC_LEFT || key == KEY_FIRE) {
			// Fire only checks the cost; the player then chooses the site in mode 2.
			if (!payCost(buildKind, false, 0)) {
                dialogId = 81;
				drawDialog();
			} else {
                inputMode = 0;
                mapMode = 2;
			}
			return;
		}
		// Cycles through kinds 4 to 7, skipping locked ones.
		if (key == KEY_RIGHT || key == KEY_DOWN) {
			do {
				buildKind += 1;
                if (buildKind > 7) {
					buildKind = 4;
				}
			} while (actionLocks[buildKind] != 0);
			return;
		}
		if (key == KEY_LEFT || key == KEY_UP) {
			do {
				buildKind -= 1;
                if (buildKind < 4) {
                    buildKind = 7;
				}
			} while (actionLocks[buildKind] != 0);
		}
	}

	static void closePanelFor(int unit) {
		if (panelUnit == unit) {
			panelUnit = -1;
			// Only modes that act on the selected unit are dropped back to mode 0 with
			// mapMode 1; other screens are left as they are.
			if (inputMode == 2 || inputMode == 3 || inputMode == 4
					|| inputMode == 0 && mapMode > 1) {
				inputMode = 0;
				mapMode = 1;
			}
		}
	}

	static void drawBar(int y, int color, int value, int max) {
		Graphics g = graphics;
		// Bars are 104 pixels wide and 4 high, filled in proportion to value / max; for example 30
		// of 60 fills 52 pixels.
		int x = 12;
		int w = 128 - 2 * x;
		int h = 4;
		g.setColor(0);
		g.fillRect(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y, value * w / max, h);
		g.setColor(0x00808080);
		g.drawRect(x, y, w, h);
	}

	static void drawUnitPanel() {
		Graphics g = graphics;
		byte type = unitType[panelUnit];
		int side = type & 1;
		fillBackground(0);
		// Message 28 + type is the type's name.
		drawAlignedText(messages[28 + type], 64, 0, 0);
		drawBar(14, (type & 1) == 0 ? 0xFF0000 : 0x0000FF, strength[panelUnit], getMaxStrength(panelUnit));
		drawAlignedText(messages[14], 64, 20, 1);
		// 49 is '1', so a unitLevel value of 0 shows as 1.
		drawOutlinedChar((char) (49 + unitLevel[panelUnit]), 74, 20);
		// Types 0 and 1 are workers and show what they carry.
		if (type < 2) {
			int icon = -1;
			if ((cargo[panelUnit] & 1) != 0) {
				icon = 2;
			} else if ((cargo[panelUnit] & 2) != 0) {
				icon = 3;
			}
            if (icon >= 0) {
                drawImage(getImage(1), 4, 20, icon * 9, 0, 9, 9);
            }
		} else if (type == 18) {
			int mine = indexOfMine(panelUnit);
			if (mine >= 0) {
                drawImage(getImage(1), 52, 56, 3 * 9, 0, 9, 9);
				drawNumber(61, 56, mineGold[mine], 6);
			}
		}
		drawAlignedText(messages[9], 128, 100, 1);
		// Enemy units show only their name, strength and level.
		if (side == 1) {
			return;
		}
		if (isBusy(panelUnit)) {
			drawAlignedText(getJobName(panelUnit), 64, 56, 0);
			drawBar(70, 0xFF00, timerLength[panelUnit] - unitTimer[panelUnit], timerLength[panelUnit]);
		} else {
            // The hero shows the side's experience and the next threshold.
            if (type >> 1 == 2) {
                drawText(messages[71] + ": " + heroExperience[0] + "/" + (tileData[413 + unitLevel[panelUnit]] * 100),
						64, 40, 0);
			} else if (type >> 1 == 5) {
				int lineStep = 14;
				int y = 56;
				drawAlignedText(messages[74] + " " + population[side], 64, y - lineStep, 0);
                drawAlignedText(messages[72] + " " + getPopulationCap(side), 64, y, 0);
			} else if (hasProgressBar(panelUnit)) {
				drawBar(34, 0xFF00, timerLength[panelUnit] - unitTimer[panelUnit], timerLength[panelUnit]);
			}
			drawAlignedText(messages[8], 0, 100, -1);
			int y = 50;
			int lineStep = 14;
			// Without choices the panel shows no menu.
			if (choiceCount == 0) {
				return;
			}
			for (int choice = 0; choice < choiceCount; choice++) {
				drawAlignedText(messages[menuChoices[choice]], 64, y, 0);
				if (choiceCursor == choice) {
					g.setColor(0x00FFFFFF);
					g.drawRect(1, y - 1, 125, 14);
				}
				y += lineStep;
			}
		}
	}

	/**
	 * Appends a choice; openPanel offers at most four, within the six slots.
	 */
	static void addMenuChoice(int choice) {
		menuChoices[choiceCount++] = choice;
	}

	static void openPanel(int unit) {
		if (unit < 0) {
			return;
		}
		panelUnit = unit;
		inputMode = 2;
		byte type = unitType[unit];
		choiceCount = 0;
		menuRow = 0;
		// Side-1 units and categories 5 and 9 get an empty menu, so choiceCount stays 0.
		if ((type & 1) == 1) {
			return;
		}
		int category = type >> 1;
		if (category == 5 || category == 9) {
			return;
		}
		int[] options = menuOptions[category];
		for (int i = 0; i < options.length; i++) {
			if (isChoiceAvailable(unit, options[i])) {
				addMenuChoice(options[i]);
			}
		}
		choiceCursor = 0;
	}

	static void handleChoiceKey(int key, boolean repeated) {
		if (choiceCount > 0 && !isBusy(panelUnit)) {
			switch (key) {
			case KEY_LEFT:
			case KEY_UP:
				// Adding choiceCount keeps the result non-negative: cursor 0 with 3 choices wraps to
				// 2.
				choiceCursor = (choiceCursor - 1 + choiceCount) % choiceCount;
				return;
			case KEY_RIGHT:
			case KEY_DOWN:
				choiceCursor = (choiceCursor + 1) % choiceCount;
				return;
			case KEY_FIRE:
				if (!repeated) {
					runUnitCommand(menuChoices[choiceCursor]);
				}
				return;
			}
		}
		// Any other key, or any key when there are no choices or the unit is a busy unit, closes
		// the panel on press.
		if (!repeated) {
			inputMode = 0;
		}
	}

	// choice is the messages index of the menu entry's text.
	static void runUnitCommand(int choice) {
		int category = unitType[panelUnit] >> 1;
		if (choice == 63) {
			// Choices 63 and 64 toggle unitAggressive. openPanel rebuilds the menu because
			// isChoiceAvailable offers only the one matching the new value.
			unitAggressive[panelUnit] = 0;
			openPanel(panelUnit);
		} else if (choice == 64) {
			unitAggressive[panelUnit] = 1;
			openPanel(panelUnit);
		} else if (choice == 48) {
			stopUnit(panelUnit);
			inputMode = 0;
		} else if (choice == 49) {
			// Mode 3 opens the handleBuildPickerKey picker starting at category 5.
			inputMode = 3;
			buildKind = 5;
		} else if (choice == 59) {
			tryRecruit(panelUnit, 3);
		} else if (choice == 50) {
			inputMode = 0;
			mapMode = 3;
		} else if (choice == 51) {
			inputMode = 0;
			mapMode = 4;
		} else if (choice == 55) {
			tryRecruit(panelUnit, 0);
		} else if (choice == 58) {
			tryRecruit(panelUnit, 1);
		} else if (choice == 56) {
			tryUpgrade(panelUnit, 2);
		} else if (choice == 57) {
			tryUpgrade(panelUnit, 1);
		} else if (choice == 54) {
			tryUpgrade(panelUnit, category - 4);
		} else if (choice == 60) {
			tryRecruit(panelUnit, 2);
		}
	}

	/**
	 * Whether a panel choice may be offered for this unit now.
	 */
	static boolean isChoiceAvailable(int unit, int choice) {
		int category = unitType[unit] >> 1;
		int side = unitType[unit] & 1;
        if (choice == 64) {
			return unitAggressive[unit] == 0;
        }
        if (choice == 63) {
			return unitAggressive[unit] == 1;
		}
		if (choice == 60) {
			// The hero can be trained only when not locked and the side has no hero.
			return actionLocks[2] == 0 ? heroUnit[side] == -1 : false;
		}
		if (choice == 56) {
			return sideAttackBonus[side] < levelLimits[6];
		}
		if (choice == 57) {
			return sideDefenseBonus[side] < levelLimits[6];
		}
		if (choice == 54) {
			// Unit upgrades are limited per class by levelLimits.
			return unitLevel[unit] < levelLimits[unitType[unit] >> 1];
		}
		if (choice == 61) {
			return unitState[unit] == 0;
		}
		if (choice == 55) {
			// Training choices are closed by the lock of the type they train.
			return actionLocks[0] == 0;
		}
		if (choice == 58) {
			return actionLocks[1] == 0;
		}
		if (choice == 59) {
			return actionLocks[3] == 0;
		}
		return true;
	}

	static void drawMenuEntries() {
		Graphics g = graphics;
		if (menuEntryCount == 0) {
			return;
		}
		int rowHeight = 13;
		// Up to four rows of 13 pixels are centred; for example three entries start at y (112 -
		// 39) / 2 = 36.
		int y = (112 - rowHeight * (menuEntryCount < 4 ? menuEntryCount : 4)) / 2;
		// "..." above or below shows there are more entries out of view.
		if (firstVisibleEntry > 0) {
			drawAlignedText("...", 64, y - rowHeight, 0);
		}
		for (int row = 0; row < 4 && row + firstVisibleEntry < menuEntryCount; row++) {
			drawAlignedText(messages[menuEntries[row + firstVisibleEntry]], 64, y, 0);
			if (row + firstVisibleEntry == selectedEntry) {
				drawAlignedText(">>", 0, y, -1);
				drawAlignedText("<<", 127, y, 1);
			}
			y += rowHeight;
		}
		if (firstVisibleEntry + 4 < menuEntryCount) {
			drawAlignedText("...", 64, y - 8, 0);
		}
	}

	static void moveMenuCursor(int key) {
		int moved = 0;
		if (key == KEY_LEFT || key == KEY_UP) {
			// menuEntryCount must be above zero. Paging keeps the cursor within the 4 visible rows:
			// cursor 5 sets firstVisibleEntry to 2, and wrapping from 0 to the last entry jumps to the
			// last page.
			selectedEntry = (byte) ((selectedEntry - 1 + menuEntryCount) % menuEntryCount);
			moved = 1;
		} else if (key == KEY_DOWN || key == KEY_RIGHT) {
			selectedEntry = (byte) ((selectedEntry + 1) % menuEntryCount);
			moved = 1;
		}
		if (moved != 0) {
			if (selectedEntry < firstVisibleEntry) {
				firstVisibleEntry = selectedEntry;
			}
			if (selectedEntry >= firstVisibleEntry + 4) {
				firstVisibleEntry = selectedEntry - 4 + 1;
			}
		}
	}

	static void openMainMenu() {
		setScreenState(SS_MAIN_MENU);
		// menuScreen 0 is the main list, 1 the high score, 3 the help text and 4 the new-game
		// list.
		menuScreen = 0;
		menuEntryCount = 0;
		selectedEntry = 0;
		firstVisibleEntry = 0;
		if (gameInProgress) {
			// menuEntries holds messages indices; handleMainKey dispatches on the same values 0, 1,
			// 2 and 0x0B.
			menuEntries[menuEntryCount++] = 0;
		}
		menuEntries[menuEntryCount++] = 1;
		menuEntries[menuEntryCount++] = 2;
		menuEntries[menuEntryCount++] = 0x0B;
	}

	static void paintMenuText(Graphics graphics) {
		if (menuScreen == 3) {
			paintMessage(graphics);
		}
	}

	static void drawMenuScreen() {
		fillBackground(0);
		drawAlignedText(messages[8], 0, 100, -1);
		// The right label names leaving on the main list and going back elsewhere.
		drawAlignedText(menuScreen == 0 ? messages[5] : messages[9], 128, 100,
				1);
		switch (menuScreen) {
		case 0:
			drawMenuEntries();
			break;
		case 1: {
			int y = 44;
			drawAlignedText(messages[2], 64, y, 0);
			y += 17;
			drawAlignedText("" + highScore, 64, y, 0);
			break;
		}
		case 2:
			drawMenuEntries();
			break;
		case 4:
			drawMenuEntries();
			break;
		}
	}

	static void updateMenuScreen() {
		// Only the help text scrolls by itself.
		if (menuScreen == 3) {
			updateScroll();
		}
	}

	static void handleMainKey(int key) {
		switch (key) {
        case KEY_FIRE:
        case FUNC_LEFT:
            int icon = menuEntries[selectedEntry];
			// Entry 0 continues, 1 opens the new-game list, 2 shows the high score and 0x0B the
			// help text.
			if (icon == 0) {
				setScreenState(SS_GAME);
				inputMode = 0;
			} else if (icon == 1) {
				openNewGameMenu();
			} else if (icon == 2) {
				loadHighScore();
				menuScreen = 1;
			} else if (icon == 0x0B) {
				menuScreen = 3;
                showMessage(messages[26]);
			}
			break;
		case FUNC_RIGHT:
			// The right soft key on the main list quits the application.
			GameMidlet.instance.exitApp();
			break;
		default:
			moveMenuCursor(key);
			break;
		}
	}

	static void handleMenuScreenKey(int key) {
		switch (menuScreen) {
		case 0:
			handleMainKey(key);
			break;
		case 1:
			// Any confirm or back key leaves the high score screen.
			if (key == FUNC_RIGHT || key == KEY_FIRE || key == FUNC_LEFT) {
				menuScreen = 0;
			}
			break;
		case 3:
			if (key == FUNC_RIGHT || key == KEY_FIRE || key == FUNC_LEFT) {
				menuScreen = 0;
			} else {
				// In message state, keys other than confirm or back are passed to handleKey.
				handleKey(key);
			}
			break;
		case 4:
			handleNewGameKey(key);
			break;
		}
	}

	static boolean canContinue() {
		// A game can be continued only when one is in progress and a level has started.
		if (!gameInProgress) {
			return false;
		}
        if (levelIndex < 0) {
			return false;
		}
		return true;
	}

	static void openNewGameMenu() {
		menuScreen = 4;
		menuEntryCount = 0;
		selectedEntry = 0;
		firstVisibleEntry = 0;
		// 0x0F starts a new game; 0x10, offered only when canContinue is true, replays the current
		// level.
		menuEntries[menuEntryCount++] = 0x0F;
		if (canContinue()) {
			menuEntries[menuEntryCount++] = 0x10;
		}
	}

	static void handleNewGameKey(int key) {
		if (key == KEY_FIRE || key == FUNC_LEFT) {
			int icon = menuEntries[selectedEntry];
			// The icon is read before openMainMenu, which rebuilds menuEntries; reading it afterwards
			// would return the main menu's entry instead of the chosen one.
			openMainMenu();
			switch (icon) {
			case 0x0F:
				showIntro();
				break;
			case 0x10:
				setScreenState(SS_GAME);
                // canContinue needs levelIndex >= 0, so once this brings it to -1 the continue
                // entry is no longer offered.
                levelIndex--;
				startNewLevel();
				break;
			}
			return;
		}
		if (key == FUNC_RIGHT) {
			openMainMenu();
			return;
		}
		moveMenuCursor(key);
	}

	static void bindTables() {
		// Each per-unit array is a row of unitStats or byteTables, so a write through it lands in
		// the table that the save writes whole. This must run before any row is used, and replacing
		// a row array would leave its name pointing at the old one.
		pixelX = unitStats[0];
		pixelY = unitStats[1];
		unitTimer = unitStats[2];
		timerLength = unitStats[3];
		spareWord4 = unitStats[4];
        strength = unitStats[5];
		unitState = byteTables[0];
		unitX = byteTables[1];
		unitY = byteTables[2];
		destX = byteTables[3];
		destY = byteTables[4];
		targetUnit = byteTables[5];
		destSize = byteTables[6];
        unitLevel = byteTables[7];
		unitType = byteTables[8];
		unitDir = byteTables[9];
		unitPath = byteTables[10];
		homeX = byteTables[11];
		homeY = byteTables[12];
		cargo = byteTables[13];
		unitPlaced = byteTables[14];
        spareByte15 = byteTables[15];
		unitMarked = byteTables[16];
		attackBonus = byteTables[17];
		defenseBonus = byteTables[18];
		unitAggressive = byteTables[19];
		spareByte20 = byteTables[20];
		spareByte21 = byteTables[21];
		aiRole = byteTables[22];
		aiRoleUnit = byteTables[23];
		mapGrid = new byte[3072];
		for (int i = 0; i < 3072; i++) {
			mapGrid[i] = 0;
		}
		mapWidth = 64;
		mapHeight = 48;
		tileWidth = 8;
		tileHeight = 8;
		tileSheet = null;
		clampedViewX = 0;
		clampedViewY = 0;
		// The minimap image of 128 x 96 pixels holds 64 x 48 cells at 2 pixels each.
		backBuffer = Image.createImage(128, 96);
		backGraphics = backBuffer.getGraphics();
	}

	static void resetScreen() {
		// Images and texts must be loaded before resumeGame, which shows messages.
		loadAssets();
		tileSheet = getImage(0);
		if (gameInProgress) {
			resumeGame();
		}
	}

	/**
	 * Called before a player unit attacks; it does nothing.
	 */
	static void onPlayerAttack() {
	}

	static void sendToHall(int unit, int state) {
		int holder = -1;
		// Each call gets the last rejected candidate. Candidates are tried until startPathMove
		// accepts one, and the unit is stopped when none remains.
		do {
			holder = findNearestHall(unit, holder);
			if (holder == -1) {
				stopUnit(unit);
				return;
			}
			// Halls have a 4 x 4 footprint, so the goal area is 4.
			if (startPathMove(unit, unitX[holder], unitY[holder], state, 4)) {
				targetUnit[unit] = (byte) holder;
				return;
			}
		} while (holder != -1);
	}

    static boolean running = false;

    static int animStep;

    static int statusCode;

    static final int[] tileCosts = {11, 13, 18, 14};

    static void workAtBuilding(int unit, int x, int y, int target) {
        int type = unitType[target] >> 1;
        // Kinds below 3 are ignored.
        if (type < 3) return;
        if (type == 4 && cargo[unit] != 0) {
            // Flag value 1 selects hall order 7, and any other nonzero value selects 9.
            sendToHall(unit, cargo[unit] == 1 ? 7 : 9);
            return;
        }
        // A damaged unit is repaired in state 10.
        if (strength[target] < getMaxStrength(target)) {
            approachTarget(unit, target, 10);
            return;
        }
    }

    /**
     * Checks whether a worker already stands where its job can begin, so a blocked step can start
     * the job instead of re-planning.
     */
    static boolean tryAutoAct(int unit) {
        int side = unitType[unit] & 1;
        // bit 0x40 is a modifier on the order code and is ignored here
        int kind = unitState[unit] & ~0x40;
        byte target = targetUnit[unit];
        if (kind == 10) {
            // Repairing (10) or demolishing (12) counts as reached once adjacent to the target.
            if (target >= 0 && distanceBetweenUnits(unit, target) == 1) return true;
        } else if (kind == 12) {
            if (target >= 0 && distanceBetweenUnits(unit, targetUnit[unit]) == 1) return true;
        } else if (kind == 0 || kind == 6) {
            byte x = destX[unit];
            byte y = destY[unit];
            // The destination must be a forest cell and at most one step away before the move
            // starts.
            if (cellCost(x, y) == 7 && distanceSq(unit, x, y) <= 1) {
                startChopping(unit);
                return true;
            }
        }
        if (kind == 0 || kind == 8) {
            // A worker idle or heading for a mine (state 8) enters it when adjacent.
            if (tryEnterMine(unit)) return true;
        } else if (kind == 7) {
            byte t = targetUnit[unit];
            // Workers returning wood (7) or gold (9) finish their trip when adjacent to the hall.
            if (t >= 0 && distanceBetweenUnits(unit, t) == 1) {
                finishMove(unit);
                return true;
            }
        } else if (kind == 9) {
            byte t = targetUnit[unit];
            if (t >= 0 && distanceBetweenUnits(unit, t) == 1) {
                finishMove(unit);
                return true;
            }
        }
        return false;
    }

    static void onWorkerArrived(int unit) {
        // The arrival state chooses the job: 4 build, 9 deliver gold, 7 deliver wood, 8 enter a
        // mine.
        switch (unitState[unit]) {
            case 4:
                constructBuilding(unit);
                break;
            case 9:
                deliverGold(unit);
                break;
            case 7:
                deliverWood(unit);
                break;
            case 8: {
                tryEnterMine(unit);
                break;
            }
        }
    }

    /**
     * Chopping takes 100 ticks; chopTree runs when the timer ends.
     */
    static void startChopping(int unit) {
        setUnitState(unit, 6);
        setTimer(unit, 100);
        // The destination is copied to homeX and homeY, which chopTree and checkTreeStanding
        // read later.
        unitDir[unit] = directionBetween(unitX[unit], unitY[unit], destX[unit], destY[unit]);
        homeX[unit] = destX[unit];
        homeY[unit] = destY[unit];
    }

    static void chopTree(int unit) {
        // Cell code 6 replaces the forest code 7, so the cell stops counting as forest. The minimap
        // tile is redrawn to match.
        mapGrid[homeY[unit] * mapWidth + homeX[unit]] = 6;
        drawMinimapTile(homeX[unit], homeY[unit]);
        cargo[unit] = 1;
        sendToHall(unit, 7);
    }

    static void deliverWood(int unit) {
        // The worker waits inside the hall for 20 ticks; then state 7 sends it back to the forest.
        takeOffMap(unit);
        int side = unitType[unit] & 1;
        setUnitState(unit, 7);
        setTimer(unit, 20);
        // Each delivery adds 100 to the side's wood pool, which repairUnit spends.
        wood[side] += 100;
        cargo[unit] = 0;
    }

    static void checkTreeStanding(int unit) {
        // Another worker has felled the tree, so this one looks for a new one.
        if (cellCost(homeX[unit], homeY[unit]) != 7) {
            returnToForest(unit);
        }
    }

    /**
     * Picks the forest cell (code 7) among 24 neighbours that is nearest this unit. On a tie, it
     * picks the cell nearer the closest hall, if there is one.
     */
    static void returnToForest(int unit) {
        int bestCellX = -1;
        int bestCellY = -1;
        int bestTie = 0;
        int bestMetric = 0;
        int hall = findNearestHall(unit, -1);
        // The worker is put back on the map before it looks for a tree.
        putOnMap(unit);
        byte curX = homeX[unit];
        byte curY = homeY[unit];
        // 24 neighbour offsets stored as (dx, dy) pairs in the data table
        for (int step = 0; step < 48; step += 2) {
            int nx = curX + tileData[277 + step];
            int ny = curY + tileData[277 + (step + 1)];
            if (isOutOfBounds(nx, ny)) continue;
            if (cellCost(nx, ny) != 7) continue;
            int tie;
            if (hall == -1) {
                tie = 0;
            } else {
                tie = distanceSq(hall, nx, ny);
            }
            int dist = distanceSq(unit, nx, ny);
            if (bestCellX == -1 || dist < bestMetric || dist == bestMetric && tie < bestTie) {
                bestCellX = nx;
                bestCellY = ny;
                bestTie = tie;
                bestMetric = dist;
            }
        }
        // Without a nearby tree the worker walks back to its old home idle, or stops.
        if (bestCellX != -1 && startPathMove(unit, bestCellX, bestCellY, 6, 1)) return;
        if (!startPathMove(unit, curX, curY, 0, 1)) stopUnit(unit);
    }

    static void constructBuilding(int builder) {
        int side = unitType[builder] & 1;
        // During state 4 targetUnit holds the kind to build.
        byte kind = targetUnit[builder];
        int slot = kind * 2 + side;
        byte x = unitX[builder];
        byte y = unitY[builder];
        byte tx = destX[builder];
        byte ty = destY[builder];
        // The builder is lifted off the map so its own footprint does not block the placement
        // test. It is put back before any early return below.
        removeUnit(x, y, builder);
        boolean canPlaceOk = canPlace(tx, ty, UNIT_SIZES[kind], builder);
        placeUnit(x, y, builder);
        if (!canPlaceOk) {
            if (side == 0) {
                dialogId = 77;
                drawDialog();
            }
            stopUnit(builder);
            return;
        }
        // The cost is paid only when the builder arrives and the site is still free.
        if (!payCost(kind, true, side)) {
            if (side == 0) {
                dialogId = 81;
                drawDialog();
            }
            stopUnit(builder);
            return;
        }
        takeOffMap(builder);
        int newUnit = spawnUnit((byte) slot);
        // Without a free unit slot the cost is refunded.
        if (newUnit < 0) {
            wood[side] += tileData[151 + (kind - 4)] * 100;
            gold[side] += tileData[156 + (kind - 4)] * 100;
            if (side == 0) {
                dialogId = 97;
                drawDialog();
            }
            stopUnit(builder);
            return;
        }
        // The building starts under construction, state 1, holding its builder in targetUnit;
        // fireUnitTimer puts the builder back when the timer ends.
        setUnitState(newUnit, 1);
        // Build time is a tileData value from offset 121 times 10 ticks.
        setTimer(newUnit, tileData[121 + kind] * 10);
        targetUnit[newUnit] = (byte) builder;
        setUnitPosition(newUnit, tx, ty);
        putOnMap(newUnit);
        if (side == 0) {
            bannerId = 103;
            bannerLines = 2;
            bannerTimer = 20;
        }
    }

    static void deliverGold(int unit) {
        takeOffMap(unit);
        int side = unitType[unit] & 1;
        // The worker waits inside the hall for 20 ticks; then state 9 sends it back to the mine.
        setUnitState(unit, 9);
        setTimer(unit, 20);
        // Each delivery adds 100 to the side's gold pool.
        gold[side] += 100;
        cargo[unit] = 0;
    }

    static boolean tryEnterMine(int unit) {
        byte tile = unitAt(destX[unit], destY[unit]);
        // A negative result from unitAt means no unit is there.
        if (tile < 0) return false;
        // Type 18 is a mine.
        if (unitType[tile] != 18) return false;
        if (distanceBetweenUnits(unit, tile) == 1) {
            homeX[unit] = destX[unit];
            homeY[unit] = destY[unit];
            takeOffMap(unit);
            setUnitState(unit, 8);
            // Mining takes 50 ticks inside the mine.
            setTimer(unit, 50);
            return true;
        }
        return false;
    }

    static void takeGold(int unit) {
        // Cargo 2 marks gold.
        cargo[unit] = 2;
        int idx = findAdjacentMine(unitX[unit], unitY[unit]);
        if (idx >= 0) {
            // Each trip takes 100 gold; the mine goes away when it reaches exactly 0, so 10000
            // lasts 100 trips.
            mineGold[idx] -= 100;
            if (mineGold[idx] == 0) {
                destroyUnit(mineUnit[idx]);
            }
        }
        putOnMap(unit);
        // The worker carries the gold to the nearest hall.
        sendToHall(unit, 9);
    }

    static void returnToMine(int unit) {
        putOnMap(unit);
        // The mine's 3 x 3 footprint is the goal area.
        startPathMove(unit, homeX[unit], homeY[unit], 8, 3);
    }

    static void repairUnit(int unit) {
        // Repairs happen every 5 ticks and add 10 strength each.
        if (frameCounter % 5 != 0) return;
        byte building = targetUnit[unit];
        int side = unitType[unit] & 1;
        updateFacing(unit, building);
        int type = unitType[building] >> 1;
        int maxStrength = getMaxStrength(building);
        int goldCost;
        int woodCost;
        if (type == 3) {
            if (distanceBetweenUnits(unit, building) > 1) {
                stopUnit(unit);
                return;
            }
            // Class 3 pays 2000 gold per full repair, spread over 10-point steps; for example a
            // maximum of 40 costs 50 gold per step.
            goldCost = 2000 / maxStrength;
            // Type 3 is paid from gold alone and only while adjacent.
            woodCost = 0;
        } else {
            // Buildings pay a quarter of the building cost per full repair, spread per point; for
            // example gold value 4 and a maximum of 400 cost 4000 / 4 / 400 = 2 gold per step.
            goldCost = tileData[156 + (type - 4)] * 100 * 10 / 4 / maxStrength;
            woodCost = tileData[151 + (type - 4)] * 100 * 10 / 4 / maxStrength;
            if (woodCost < 1) woodCost = 1;
        }
        if (goldCost < 1) goldCost = 1;
        if (wood[side] >= woodCost && gold[side] >= goldCost) {
            int newStrength = strength[building];
            if (newStrength < maxStrength) {
                wood[side] -= woodCost;
                gold[side] -= goldCost;
                newStrength += 10;
                if (newStrength > maxStrength) newStrength = maxStrength;
            } else {
                // A fully repaired unit stops the repairer.
                stopUnit(unit);
            }
            strength[building] = (short) newStrength;
            return;
        }
        stopUnit(unit);
    }

    static void demolishBuilding(int unit) {
        // Demolition takes 10 strength every tick.
        byte building = targetUnit[unit];
        updateFacing(unit, building);
        int newStrength = strength[building];
        newStrength -= 10;
        if (newStrength <= 0) {
            int type = (unitType[building] >> 1) - 4;
            int side = unitType[unit] & 1;
            // Half the building's cost is refunded to the demolisher's side.
            wood[side] += tileData[151 + type] * 100 / 2;
            gold[side] += tileData[156 + type] * 100 / 2;
            destroyUnit(building);
            stopUnit(unit);
            targetUnit[unit] = -1;
        } else {
            strength[building] = (short) newStrength;
        }
    }

    static void orderDemolish(int unit, int x, int y, int target) {
        if (unitType[target] >> 1 < 4) return;
        approachTarget(unit, target, 12);
        // A player order returns to the map cursor.
        if ((unitType[unit] & 1) == 0) {
            inputMode = 0;
            mapMode = 1;
        }
    }

    static boolean isMiningGold(int unit) {
        int kind = unitState[unit] & ~0x40;
        // States 8 and 9, in or going to the mine and carrying gold back.
        return kind == 9 || kind == 8;
    }

    static boolean isCuttingWood(int unit) {
        int kind = unitState[unit] & ~0x40;
        // States 6 and 7, chopping and carrying wood back.
        return kind == 7 || kind == 6;
    }

    static void releaseWorkersAt(int target) {
        for (int unit = 0; unit < 100; unit++) {
            // Workers inside the hall, delivering gold (9) or wood (7), come out idle.
            if (unitType[unit] >> 1 == 0 && (unitState[unit] == 9 || unitState[unit] == 7) && distanceBetweenUnits(unit, target) <= 1) {
                putOnMap(unit);
                setUnitState(unit, 0);
            }
        }
    }

    /**
     * Starts attacking without moving; tryAttack uses it for upgraded class-7 units.
     */
    static boolean assignTarget(int unit, int target) {
        targetUnit[unit] = (byte) target;
        setUnitState(unit, 2);
        unitTimer[unit] = 10;
        return true;
    }

    /**
     * Reads the state in the same order as writeState; each read must mirror a write.
     */
    static void readState(DataInputStream stream) throws Exception {
        menuScreen = stream.readInt();
        levelName = stream.readUTF();
        opponentName = stream.readUTF();
        briefing = stream.readUTF();
        campaignName = stream.readUTF();
        gold2 = stream.readInt();
        gameState = stream.readInt();
        inputMode = stream.readInt();
        levelIndex = stream.readInt();
        aiMode = stream.readInt();
        phase = stream.readInt();
        commandCount = stream.readInt();
        trappedUnit = stream.readInt();
        readInts(stream, goalCounts, 0, 16);
        readInts(stream, unitsByType, 0, 20);
        readInts(stream, razed, 0, 2);
        readInts(stream, kills, 0, 2);
        readInts(stream, heroUnit, 0, 2);
        readInts(stream, sideAttackBonus, 0, 2);
        readInts(stream, sideDefenseBonus, 0, 2);
        readInts(stream, farmCount, 0, 2);
        readInts(stream, population, 0, 2);
        readInts(stream, sideUnitCount, 0, 2);
        readInts(stream, sideMobileCount, 0, 2);
        readInts(stream, heroExperience, 0, 2);
        readInts(stream, totalScores, 0, 2);
        readInts(stream, levelScores, 0, 2);
        gameInProgress = stream.readBoolean();
        readInts(stream, mineGold, 0, 10);
        readInts(stream, mineUnit, 0, 10);
        readBytes(stream, actionLocks, 0, 10);
        readBytes(stream, levelLimits, 0, 10);
        readShorts(stream, projX, 0, 32);
        readShorts(stream, projY, 0, 32);
        readShorts(stream, projDX, 0, 32);
        readShorts(stream, projDY, 0, 32);
        readBytes(stream, projType, 0, 32);
        readBytes(stream, projTimer, 0, 32);
        readBytes(stream, projTeam, 0, 32);
        readBytes(stream, projSource, 0, 32);
        mapMode = stream.readInt();
        fastScroll = stream.readInt();
        selectedUnit = stream.readInt();
        cursorTileX = stream.readInt();
        cursorTileY = stream.readInt();
        readInts(stream, wood, 0, 2);
        readInts(stream, gold, 0, 2);
        buildKind = stream.readInt();
        viewX = stream.readInt();
        viewY = stream.readInt();
        panelUnit = stream.readInt();
        mineCount = stream.readInt();
        difficulty = stream.readInt();
        readInts(stream, planState, 0, 16);
        readInts(stream, aiHalls, 0, 5);
        readInts(stream, aiBarracks, 0, 5);
        readInts(stream, goldWorkers, 0, 5);
        readInts(stream, woodWorkers, 0, 10);
        enemyHasAttacked = stream.readBoolean();
        readBytes(stream, spotType, 0, 32);
        readBytes(stream, spotX, 0, 32);
        readBytes(stream, spotY, 0, 32);
        readBytes(stream, spotUsed, 0, 32);
        spotCount = stream.readInt();
        // The map view and cursor mode are always restored to their defaults.
        inputMode = 0;
        mapMode = 0;
        readUnitTables(stream);
        // Path slots are not saved, so they are all released.
        clearPaths();
    }

    static void resumeGame() {
        // The terrain comes from the map resource, and units are placed on it again.
        reloadMap();
        initUnitMap();
        // The saved game state picks the text shown on resuming.
        switch (gameState) {
            case 0:
                showMessage(messages[25]);
                break;
            case 1:
                showMessage(briefing);
                break;
            case 2:
                buildStatus();
                showMessage(goalText);
                scrollOffset = -36;
                scrolling = false;
                break;
            case 3:
                showMessage(messages[27]);
                break;
            case 5:
                clampView();
                break;
        }
    }

    /**
     * Writes the state; any change here must be matched in readState.
     */
    static void writeState(DataOutputStream stream) throws Exception {
        stream.writeInt(menuScreen);
        stream.writeUTF(levelName);
        stream.writeUTF(opponentName);
        stream.writeUTF(briefing);
        stream.writeUTF(campaignName);
        stream.writeInt(gold2);
        stream.writeInt(gameState);
        stream.writeInt(inputMode);
        stream.writeInt(levelIndex);
        stream.writeInt(aiMode);
        stream.writeInt(phase);
        stream.writeInt(commandCount);
        stream.writeInt(trappedUnit);
        writeInts(stream, goalCounts, 0, 16);
        writeInts(stream, unitsByType, 0, 20);
        writeInts(stream, razed, 0, 2);
        writeInts(stream, kills, 0, 2);
        writeInts(stream, heroUnit, 0, 2);
        writeInts(stream, sideAttackBonus, 0, 2);
        writeInts(stream, sideDefenseBonus, 0, 2);
        writeInts(stream, farmCount, 0, 2);
        writeInts(stream, population, 0, 2);
        writeInts(stream, sideUnitCount, 0, 2);
        writeInts(stream, sideMobileCount, 0, 2);
        writeInts(stream, heroExperience, 0, 2);
        writeInts(stream, totalScores, 0, 2);
        writeInts(stream, levelScores, 0, 2);
        stream.writeBoolean(gameInProgress);
        writeInts(stream, mineGold, 0, 10);
        writeInts(stream, mineUnit, 0, 10);
        writeBytes(stream, actionLocks, 0, 10);
        writeBytes(stream, levelLimits, 0, 10);
        writeShorts(stream, projX, 0, 32);
        writeShorts(stream, projY, 0, 32);
        writeShorts(stream, projDX, 0, 32);
        writeShorts(stream, projDY, 0, 32);
        writeBytes(stream, projType, 0, 32);
        writeBytes(stream, projTimer, 0, 32);
        writeBytes(stream, projTeam, 0, 32);
        writeBytes(stream, projSource, 0, 32);
        stream.writeInt(mapMode);
        stream.writeInt(fastScroll);
        stream.writeInt(selectedUnit);
        stream.writeInt(cursorTileX);
        stream.writeInt(cursorTileY);
        writeInts(stream, wood, 0, 2);
        writeInts(stream, gold, 0, 2);
        stream.writeInt(buildKind);
        stream.writeInt(viewX);
        stream.writeInt(viewY);
        stream.writeInt(panelUnit);
        stream.writeInt(mineCount);
        stream.writeInt(difficulty);
        writeInts(stream, planState, 0, 16);
        writeInts(stream, aiHalls, 0, 5);
        writeInts(stream, aiBarracks, 0, 5);
        writeInts(stream, goldWorkers, 0, 5);
        writeInts(stream, woodWorkers, 0, 10);
        stream.writeBoolean(enemyHasAttacked);
        writeBytes(stream, spotType, 0, 32);
        writeBytes(stream, spotX, 0, 32);
        writeBytes(stream, spotY, 0, 32);
        writeBytes(stream, spotUsed, 0, 32);
        stream.writeInt(spotCount);
        writeUnitTables(stream);
    }

    static void drawChar(char ch, int x, int y) {
        // Glyphs are looked up by their position in this character set, lower-cased first; for
        // example '5' is at 35, giving source (25, 27).
        int index = "abcdefghijklmnopqrstuvwxyz,.?!0123456789()+-*/:".indexOf(Character.toLowerCase(ch));
        // Characters not in the set, such as space, are not drawn.
        if (index < 0) return;
        // glyphs are 5x9 cells laid out ten per row in the font image
        int sx = (index % 10) * 5;
        int sy = (index / 10) * 9;
        drawImage(fontImage, x, y, sx, sy, 5, 9);
    }

    static void drawText(String text, int x, int y, int align) {
        if (text == null) return;
        int length = text.length();
        // Text is 4 pixels per character; centred text starts half its width to the left and
        // right-aligned text its full width.
        if (align == 0) x -= length * 4 / 2;
        else if (align > 0) x -= length * 4;
        for (int i = 0; i < length; i++) {
            drawChar(text.charAt(i), x, y);
            x += 4;
        }
    }

    static void fillArray(int[] values, int value) {
        for (int i = 0; i < values.length; i++) values[i] = value;
    }

    static void clearMatching(int[] values, int value) {
        // Sets every entry equal to value to -1.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) values[i] = -1;
        }
    }

    /**
     * Returns the first slot holding -1, or -1 when none; used for unit and projectile slots.
     */
    static int indexOfFree(byte[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == -1) return i;
        }
        return -1;
    }

    /**
     * Squared distance from the unit's tile to (x, y).
     */
    static int distanceSq(int unit, int x, int y) {
        int dxDist = unitX[unit] - x;
        int dyDist = unitY[unit] - y;
        return dxDist * dxDist + dyDist * dyDist;
    }

    /**
     * Indexes UNIT_SIZES by the other unit's kind, so that kind must be below 10. Callers treat a
     * result of 1 as adjacent.
     */
    static int distanceBetweenUnits(int unit, int other) {
        // Example: a unit at (9, 10) and a 3 x 3 building at (10, 10) are 1 + 0 = 1 apart,
        // adjacent.
        int type = unitType[other] >> 1;
        int range = UNIT_SIZES[type];
        return reverseDelta(unitX[unit], unitX[other], range) + reverseDelta(unitY[unit], unitY[other], range);
    }

    /**
     * Only the low 5 bits are the cell code. Off-map cells report 5, which never equals the forest
     * code 7, so they are never chosen as forest.
     */
    static int cellCost(int x, int y) {
        if (isOutOfBounds(x, y)) return 5;
        return mapGrid[y * mapWidth + x] & 0x1F;
    }

    static void drawTitle(Graphics graphics) {
        // Title message centred on the screen, white with a black outline.
        graphics.setFont(Font.getFont(64, 0, 0));
        drawOutlinedText(graphics, messages[6], 64, 56, 1 | 0x20, 0xFFFFFF, 0);
    }

    static void initCanvas() {
        // Normal mode keeps the soft-key bar visible for the two commands.
        instance.setFullScreenMode(false);
    }
}
