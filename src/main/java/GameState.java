/*
 * Builds and runs the menu, option and checklist screens of the game and draws their board and
 * icon panels. setScreen rebuilds the shared menu list for a numbered screen, and initScreen
 * prepares either a scrolling text page or a three-entry list. startGame fills a checklist that
 * handleKey then drives through the static dialogState. drawBoard and drawCenteredText paint the
 * backgrounds, anchored number frames and an icon with its description. The static cachedFont is
 * loaded lazily in three places, always by the same load, fetch and release sequence, so any
 * method may be the first to need it.
 */
import javax.microedition.lcdui.Image;

/**
 * Holds the state of many modes at once; most static tables below have five entries, one per
 * level, so a level index used with them must stay within 0..4.
 */
public final class GameState extends BaseScreen implements ByteConstants {
    private ItemList menu;
    static SpriteSheet hudSheet;
    static SpriteSheet panelSheet;
    private byte stage;
    private int score;
    private Entity player;
    /**
     * setScreen stores the screen number here before building the list, so it always names the
     * screen whose items are currently in menu.
     */
    public static byte animFrame;
    private boolean altMode;
    private byte phase;
    private byte phase2;
    private boolean shaking;
    public SpriteSheet boardView;
    private SpriteSheet backSprite;
    public SpriteSheet sheet;
    private SpriteSheet backgroundLayer;
    public SpriteSheet footer;
    private ListItem soundButton;
    private ListItem backButton;
    private ListItem backButton2;
    private ListItem buttonRetry;
    private ListItem backButton3;
    private ListItem exitButton;
    private ListItem background2;
    private ListItem exitButton2;
    private ListItem helpButton;
    private ListItem cursorSprite;
    private ListItem creditsButton;
    public int selectedIndex;
    private Entity[] enemies;
    private boolean inputEnabled;
    private ListItem resumeItem;
    private ListItem restartItem;
    private ListItem settingsItem;
    private ListItem instructionsItem;
    private ListItem aboutItem;
    private ListItem confirmItem;
    private ListItem cancelItem;
    private boolean paused;
    public boolean active;
    private boolean compact;
    private int progressOffset;
    private int lineHeight;
    private String helpText;
    private short[] numberLines;
    private static boolean hasProgress;
    private ItemList listMenu;
    private int cursorIndex2;
    private int scrollY;
    private int scrollTarget;
    private int frame;
    /**
     * Read once at class initialisation, so it follows the length Game.remapRow has then;
     * initScreen sizes the labels array from it.
     */
    private static int levelCount = Game.remapRow.length;
    private String[] labels;
    private Sprite panelA;
    private Sprite panelB;
    public static boolean pendingRestart = false;
    private static String statusText = "";
    private static int fontHeight = 0;
    private String numberText;
    private ListItem soundOnItem;
    private ListItem musicToggle;
    private ListItem levelButton;
    private ListItem vibrationItem;
    private int timer;
    private byte bombCount;
    /**
     * Starts at -1; startGame sets it to 0, and handleKey moves it between 0, 1 and 2, which
     * select its three branches.
     */
    private static int dialogState = -1;
    private ListItem selectedItem;
    private ListItem lastItem;
    private ListItem[] items;
    private static int pendingState = -1;
    private int posX;
    private int posY;
    private int targetX;
    private int targetY;
    private int velocityX;
    private int velocityY;
    private static int speedFactor = 1;
    private static byte lastDirection = 0;
    private Sprite arrowSprite;
    private Sprite markerSprite;
    /**
     * These five tables line up by level index, so the same index reads the goal, speed,
     * multiplier, time limit and spawn range of one level.
     */
    private static short[] levelGoals = {5, 5, 10, 10, 500};
    private static short[] speeds = {1, 1, 2, 2, 3};
    private static short[] multipliers = {1, 1, 2, 2, 2};
    private static short[] timeLimits = {1200, 800, 600, 400, 300};
    private static short[][] spawnRanges = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};
    /**
     * Eight triples of cell indices on a 3×3 grid numbered row by row from 0 to 8: the three rows,
     * the three columns and the two diagonals.
     */
    private static byte[][] winLines = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8},
            {2, 4, 6}};
    private short elapsed;
    private short[] rowValues;
    private short[] columnValues;
    private short remainingTime;
    private short bonusTime;
    private byte selectedRow;
    private boolean confirmed;
    private Entity[] pieces;
    private SpriteSheet pieceSheet;
    private Tile[] tiles;
    private byte pieceTarget;
    private Entity heldPiece;
    private byte cursorIndex;
    private short moveTimer;
    private Entity targetPiece;
    private boolean activated;
    private String resultText;
    private Point anchor;
    private Point[] points;
    private static int[] levelSizes;
    private static int[] delays;
    private static byte[] difficultyLevels;
    private byte difficulty;
    private byte currentPlayer;
    private int moveCount;
    private Particle[] particles;
    private SpriteSheet particleSheet;
    private byte[] grid;
    private int failCount;
    private String titleText;
    private static byte[] rowsByLevel;
    private static byte[] colsByLevel;
    private byte backgroundIndex;
    private Image backgroundImage;
    private Entity[] leftColumn;
    private Entity[] rightColumn;
    private Entity ball;
    private byte inputMode;
    private byte facing;
    private SoundBank effectA;
    private byte attack;
    private Entity boss;
    private SpriteSheet bossSheet;
    private Sprite effectSprite;
    private Sprite explosionSprite;
    private Sprite hitSprite;
    private Sprite glowSprite;
    private String hintText;
    private static byte[] rowCountsByLevel;
    private static byte[] columnCountsByLevel;
    private int roundCount;
    private int combo;
    private SpriteSheet ballSheet;
    private Entity missile;
    private Entity[] targets;
    private byte mode;
    private byte pieceCount;
    private int delayTicks;
    private String scoreText;
    private static byte[] gridColsTable;
    private static byte[] gridRowsTable;
    private static byte[] pieceCounts;
    private BaseScreen board;
    private long lastMoveTime;
    private Entity[] cards;
    private short cardTimer;
    private byte cursor3;
    private short flipTimer;
    private short[] cardValues;
    private Entity selectedCard;
    private boolean dead;
    private byte ammo;
    private boolean bonusEarned;
    private int loadedCount;
    public static int totalScore;
    private boolean endShown;
    private Sprite blinkSprite;
    private byte lastPickIndex;
    private SpriteSheet labelSheet;
    private String messageText;
    private Vibration animator2;
    private Entity holder;
    private byte holderState;
    private Entity leftSelector;
    private Entity rightSelector;
    private String footerText;
    public boolean finished;
    private static int[] highScores;
    private static int highScoreCount;
    private boolean waiting;
    private byte countdown;
    private boolean blinking;
    private int blinkTicks;
    public static byte gameMode;
    private static byte savedMode;
    private static byte savedLevel;
    private static int[] softKeysLeft;
    private static int[] softKeysRight;
    private byte rows;
    private byte columns;
    private short minX;
    private short minY;
    private short maxX;
    private short maxY;
    private short cellWidth;
    private short cellHeight;
    private short offsetX;
    private short offsetY;
    private SoundBank effectB;
    private SoundBank connectorLine;
    private Entity pointer;
    private byte pointerRow;
    private byte pointerColumn;
    private byte startRow;
    private byte startColumn;
    private boolean dragging;
    private Entity startNode;
    private Entity endNode;
    private int[] path;
    private Entity hoverNode;
    public Hud hud;
    public static SpriteSheet iconSheet;
    private int[] bonusLog;
    private int bonusCount;
    private int currentLevel;
    private static boolean soundPending;
    private static int soundId;
    private boolean leftPressed;
    private boolean rightPressed;
    private short areaX;
    private short areaY;
    private short areaWidth;
    private short areaHeight;
    private boolean needsRedraw;
    private int redrawCount;
    private static Entity sharedEntity;
    private short boxX;
    private short boxY;
    private short boxWidth;
    private short boxHeight;
    private short clipX;
    private short clipY;
    private short clipWidth;
    private short clipHeight;
    private short scrollX;
    private short scrollLimit;
    private static SpriteSheet numberFont;
    private static Sprite[] spinners;
    private int spinX;
    private int spinY;
    private int spinWidth;
    private int spinHeight;
    private static SpriteSheet titleSheet;
    private static SpriteSheet logoSheet;
    private static SpriteSheet splashSheet;
    private static boolean splashLoaded;
    private static Sprite loadingSprite;
    private static Sprite busySprite;
    private static int loadProgress;
    private static int loadTotal;
    private static int tickCount;
    private static int lastTick;
    private static int frameCount;
    static int frameTime;
    private static int fps;
    private static int fpsTimer;
    public static int elapsedTime;
    private static boolean timerRunning;
    static boolean timerPaused;
    private static boolean firstRun;
    private static byte lastKey;
    private static byte repeatKey;
    private static boolean keyRepeat;
    static boolean keyHeld;
    private static int[] keyCodes;
    private static int[] keyStates;
    private static int[][] touchAreas;
    private static int viewWidth;
    private static int viewHeight;
    static int touchX;
    public static int touchY;
    private static Entity touchStart;
    private static Entity touchEnd;
    private static byte[] keyOrder;
    private static int[][] mapPositions;
    private static byte[][] moveTable;
    private static byte[][] linkTable;
    private boolean linkMode;
    private static String lastMessage;
    private byte linkIndex;
    private static Game game;
    /**
     * Stays null until first needed; drawCenteredText, initScreen and startGame each load it with
     * loadResourceSet, loadSprite and releaseResources in that order.
     */
    public static SpriteSheet cachedFont;
    private static ItemList activeMenu;
    public static int selectedBonus;
    private static int bonusOffset;
    public static int selectedTrophy;
    int bonusTicks;
    private static String[] trophyNames;
    private static String[] trophyDescriptions;
    private boolean trophyShown;
    private int stateCode;

    static {
        short[][] offsets = {{0, 0}, {-8, 7}, {-9, 17}, {-2, 28}, {11, 30}, {20, 24}, {24, 9}, {25, -6}, {22, -23}, {5, -35},
                {-18, -28}, {-24, -8}, {-22, 12}, {-14, 29}};
        // Like the tables above, each of these arrays has five entries, one per level.
        levelSizes = new int[]{3, 4, 5, 6, 7};
        delays = new int[]{60000, 60000, 70000, 75000, 75000};
        difficultyLevels = new byte[]{0, 1, 2, 3, 3};
        rowsByLevel = new byte[]{3, 3, 4, 4, 5};
        colsByLevel = new byte[]{3, 4, 4, 5, 5};
        rowCountsByLevel = new byte[]{4, 4, 4, 6, 6};
        columnCountsByLevel = new byte[]{3, 4, 5, 5, 6};
        gridColsTable = new byte[]{5, 7, 9, 13, 16};
        gridRowsTable = new byte[]{5, 7, 9, 13, 16};
        pieceCounts = new byte[]{4, 8, 10, 24, 40};
        highScoreCount = 0;
        // The left and right arrays hold the same two codes in swapped order.
        softKeysLeft = new int[]{16, 17};
        softKeysRight = new int[]{17, 16};
        soundPending = false;
        soundId = 0;
        tickCount = 0;
        frameCount = 0;
        frameTime = 0;
        fps = 0;
        fpsTimer = 0;
        elapsedTime = 0;
        timerRunning = false;
        timerPaused = false;
        firstRun = true;
        // View size is fixed at 480 by 320 pixels.
        viewWidth = 480;
        viewHeight = 320;
        touchX = 0;
        touchY = 0;
        keyOrder = new byte[]{7, 6, 0, 5, 4, 3, 12, 13, 14, 9};
        mapPositions = new int[][]{{5, 2}, {0, 1}, {1, 1}, {2, 1}, {6, 2}, {3, 1}, {4, 1}, {0, 2}, {7, 2}, {1, 2}, {2, 2},
                {3, 2}, {8, 2}, {4, 2}, {0, 3}, {1, 3}, {9, 2}, {2, 3}, {3, 3}, {4, 3}, {10, 2}, {0, 4}, {1, 4}, {2, 4},
                {11, 2}, {3, 4}, {4, 4}, {0, 5}, {12, 2}, {1, 5}, {2, 5}, {3, 5}, {13, 2}, {4, 5}, {1, 5}, {2, 5},
                {14, 2}};
        // Ten rows of four bytes each; -1 entries appear in every row.
        moveTable = new byte[][]{{1, 9, 3, -1}, {-1, 0, 2, -1}, {-1, 3, 4, 1}, {2, 7, 4, 0}, {-1, 5, -1, 2}, {4, 6, -1, 7},
                {5, -1, -1, 8}, {3, 6, 5, 9}, {9, -1, 6, -1}, {0, 8, 7, -1}};
        linkTable = new byte[][]{{-1, 1, 1, -1}, {0, -1, 2, 0}, {3, -1, 3, 1}, {-1, 2, -1, 2}, {-1, 1, 1, -1}, {0, -1, 2, 0},
                {-1, 1, 3, 1}, {-1, -1, -1, 2}, {-1, -1, 1, -1}, {-1, -1, 2, 0}, {-1, -1, 3, 1}, {-1, -1, -1, 2},
                {1, -1, -1, -1}, {-1, 0, 2, -1}, {3, -1, -1, 1}, {-1, 2, -1, -2}, {-1, -1, 1, -1}, {-1, -1, 2, 0},
                {-1, 3, -1, 1}, {2, -1, -1, -1}, {-1, 1, -1, 1}, {0, 2, 0, -1}, {1, 3, 3, 1}, {2, -1, -1, 2},
                {1, -1, -1, -1}, {-1, 0, 2, -1}, {-1, -1, 3, 1}, {-1, -1, -1, 2}, {-1, -1, 1, -1}, {-1, -1, 2, 0},
                {-1, -1, 3, 1}, {-1, -1, -1, 2}, {-1, -1, 1, -1}, {-1, -1, 2, 0}, {-1, -1, 3, 1}, {-1, -1, -1, 2},
                {-1, -1, 1, -1}, {-1, -1, 2, 0}, {-1, -1, 3, 1}, {-1, -1, -1, 2}};
        lastMessage = "";
        int[] scratchX = {0, 0, 0, 0};
        int[] scratchY = {0, 0, 0, 0};
        selectedBonus = -1;
        selectedTrophy = -1;
    }

    /**
     * Draws the background, then four number frames whose bottom-right corners sit on layout
     * points, then the footer, back sprite, a second background frame and a text line; later draws
     * land on top of earlier ones.
     */
    private void drawBoard(TranslatedGraphics gfx) {
        backgroundLayer.drawFrame(Game.currentGraphics, 0, 0, 0, 0, 0, 0);
        // The layout is read as x,y pairs, and the loop below uses the first four pairs, so it
        // must hold at least eight values.
        int[] layout = backgroundLayer.getLayout(0, (int[])null, 0, -1);

        for(int i = 0; i < 4; ++i) {
            // Subtracting width plus offset puts the frame's right edge on the layout point: a
            // point at x 100 with frame width 20 and offset 0 draws at x 80. Frames 6 to 9 pair
            // with points 0 to 3.
            int xOffset = layout[i * 2] - (numberFont.getWidth(i + 6) + numberFont.getOffsetX(i + 6));
            int yOffset = layout[i * 2 + 1] - (numberFont.getHeight(i + 6) + numberFont.getOffsetY(i + 6));
            numberFont.drawFrame(Game.currentGraphics, i + 6, xOffset, yOffset, 0, 0, 0);
        }

        footer.drawFrame(Game.currentGraphics, 6, 125, 320, 0, 0, 0);
        backSprite.drawFrame(Game.currentGraphics, 0, 2, 2, 0, 0, 0);
        backgroundLayer.drawFrame(Game.currentGraphics, 1, 120, 313, 0, 0, 0);
        game.drawText(Game.currentGraphics, Game.getText(209), 120, 290, 3);
    }

    /**
     * Clears and rebuilds the shared menu for screen 0, 1, 2 or 4; any other value leaves the list
     * empty but still applies the layout and selects index 0.
     */
    private void setScreen(byte screen) {
        if (screen == 0) {
            Game.setFlagBytes((byte)0, (byte)-1);
        }

        // The item fields are nulled before the rebuild, so after it each of them refers only to
        // an item of the new list or stays null.
        menu.clearItems();
        cursorSprite = null;
        exitButton2 = null;
        background2 = null;
        exitButton = null;
        backButton3 = null;
        buttonRetry = null;
        backButton2 = null;
        backButton = null;
        soundButton = null;
        animFrame = screen;
        menu.applyModeLayout();
        switch(screen) {
            case 0:
                cursorSprite = menu.addItem(Game.getText(195));
                // The label is chosen from the current sound state, so rebuilding screen 0
                // refreshes it.
                if (Game.isSoundOn()) {
                    soundButton = menu.addItem(Game.getText(197));
                } else {
                    soundButton = menu.addItem(Game.getText(196));
                }

                backButton = menu.addItem(Game.getText(189));
                // helpButton and creditsButton are not among the fields cleared above, so when a
                // check fails they keep any item set earlier.
                if (Keys.hasSoftKeys()) {
                    helpButton = menu.addItem(Game.getText(198));
                }

                if (Keys.hasExtraMenu()) {
                    creditsButton = menu.addItem(Game.getText(210));
                }

                backButton2 = menu.addItem(Game.getText(136));
                buttonRetry = menu.addItem(Game.getText(92));
                backButton3 = menu.addItem(Game.getText(97));
                exitButton = menu.addItem(Game.getText(154));
                background2 = menu.addItem(Game.getText(91));
                exitButton2 = menu.addItem(Game.getText(1));
                break;
            case 1:
                menu.addItem(Game.getText(156));
                menu.addItem(Game.getText(2));
                menu.addItem(Game.getText(3));
                menu.addItem(Game.getText(4));
                menu.addItem(Game.getText(5));
                menu.addItem(Game.getText(6));
                break;
            case 2:
                menu.addItem(Game.getText(23));
                menu.addItem(Game.getText(24));
                menu.addItem(Game.getText(25));
                menu.addItem(Game.getText(26));
                menu.addItem(Game.getText(27));
                menu.addItem(Game.getText(28));
                menu.addItem(Game.getText(29));
                menu.addItem(Game.getText(30));
                menu.addItem(Game.getText(31));
                menu.addItem(Game.getText(32));
                break;
            case 4:
                // Adds the five consecutive text ids 149 to 153.
                for(int i = 0; i < 5; ++i) {
                    menu.addItem(Game.getText(i + 149));
                }
        }

        // Every screen starts with its first item selected.
        menu.selectIndex(0);
    }

    /**
     * Sets up two looping panel sprites and the level labels, then builds either a text page
     * (compact) or a three-entry list, makes sure cachedFont is loaded, and sets the soft-key
     * flags from stateCode and hasProgress.
     */
    private void initScreen(boolean compact) {
        this.compact = compact;
        this.panelA = new Sprite(Game.gameState.sheet, 0, 0);
        this.panelB = new Sprite(Game.gameState.sheet, 0, 0);
        this.panelA.setAnimation(3, -1);
        this.panelB.setAnimation(5, -1);
        setupScene(false, false, 0, 0);
        new Point();
        helpText = compact ? Game.getText(91) : Game.getText(154);
        labels = new String[levelCount];

        int i;
        // Labels follow Game.remapRow, so label i is the one for remapped row i and not for row i
        // itself.
        for(i = 0; i < levelCount; ++i) {
            labels[i] = Game.getLabel(Game.remapRow[i]);
        }

        if (compact) {
            numberText = Game.getText(1024);
            // The token is replaced before layout, so line wrapping at width 176 is measured on
            // the final string.
            numberText = Game.replaceToken(numberText, "<number>", game.appVersion);
            numberLines = Game.menuFont.layoutText(numberText, 176, false);
            progressOffset = 0;
            // Dividing 220 by the font measure gives how many lines fit the page: a measure of 20
            // gives 11.
            lineHeight = 220 / Game.measureFont(Game.menuFont);
            // The font's current spacing is saved in fontHeight before it is overwritten with 4,
            // so this order must be kept for the old value to be recoverable.
            fontHeight = Game.menuFont.getSpacing();
            Game.menuFont.lineSpacing = 4;
        } else {
            listMenu = new ItemList(true, Game.menuFont, (byte)2, true, (byte)1);
            listMenu.applyModeLayout();
            listMenu.addItem(Game.getText(2068));
            listMenu.addItem(Game.getText(2069));
            listMenu.addItem(Game.getText(2070));
            cursorIndex2 = 0;
            cursorIndex2 = 0;
            frame = 0;
        }

        if (cachedFont == null) {
            Game.loadResourceSet("/18");
            cachedFont = Game.loadSprite(4, 0);
            Game.releaseResources();
        }

        // Outside state codes 3 and 4 the flags depend on hasProgress: (-1,1) when it is set,
        // (-1,3) otherwise. In states 3 and 4 the compact page gets (-1,1) and the list gets
        // (0,1).
        if (Game.gameState.stateCode != 3 && Game.gameState.stateCode != 4) {
            if (hasProgress) {
                Game.setFlagBytes((byte)-1, (byte)1);
            } else {
                Game.setFlagBytes((byte)-1, (byte)3);
            }
        } else if (this.compact) {
            Game.setFlagBytes((byte)-1, (byte)1);
        } else {
            Game.setFlagBytes((byte)0, (byte)1);
        }

    }

    /**
     * Finds which option the item is by identity and passes its text id and a value to
     * setOptionText; the value is 0 when the matching setting is on and 1 when it is off. A null
     * item changes nothing, and any unmatched item gets text 146 with value 1.
     */
    private void updateToggle(ListItem item) {
        if (item != null) {
            int textIndex;
            int value;
            // soundOnItem reports game.musicEnabled and musicToggle reports game.soundEnabled.
            if (item == this.soundOnItem && this.soundOnItem != null) {
                textIndex = 142;
                value = game.musicEnabled ? 0 : 1;
            } else if (item == this.musicToggle && this.musicToggle != null) {
                textIndex = 143;
                value = game.soundEnabled ? 0 : 1;
            } else if (item == this.levelButton) {
                textIndex = 161;
                value = game.menuBackground ? 0 : 1;
            } else {
                textIndex = 146;
                value = 1;
            }

            game.setOptionText(Game.getText(textIndex), game.labelColor, value);
        }
    }

    /**
     * Puts handleKey into dialog state 0 and builds activeMenu as a checklist of the 18 entries;
     * the icon font is loaded here only if at least one entry is unlocked.
     */
    private void startGame() {
        dialogState = 0;
        setupScene(true, false, 0, 0);
        if (cachedFont == null) {
            boolean found = false;

            for(byte i = 0; i < 18; ++i) {
                if (game.isUnlocked(i)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                Game.loadResourceSet("/18");
                cachedFont = Game.loadSprite(4, 0);
                Game.releaseResources();
            }
        }

        Game.gameState.sheet.getWidth(12);
        activeMenu = new ItemList(true, Game.menuFont, (byte)1, false, (byte)9);
        activeMenu.initCheckStates();
        activeMenu.applyModeLayout();

        // An entry is listed only when Game.playSound(j) returns false, with text j + 98 and a
        // check mark taken from its unlocked state, so once an entry is skipped, list positions no
        // longer equal j.
        for(byte j = 0; j < 18; ++j) {
            if (!Game.playSound(j)) {
                activeMenu.addCheckItem(Game.getText(j + 98), game.isUnlocked(j));
            }
        }

        activeMenu.moveUp();
        activeMenu.moveDown();
    }

    /**
     * Advances the frame first, then acts on dialogState: 0 is the checklist, 1 a detail view and
     * 2 a further view; key 19 steps back one level each time, and from 0 it leaves to scene 4.
     */
    private void handleKey(int input) {
        advanceFrame(input);
        switch(dialogState) {
            case 0:
                // In state 0 only one of the key branches below runs per call, since they form one
                // else-if chain, but the unlock check after them runs regardless.
                activeMenu.scroll(input);
                if (Game.isKeyPressed(19)) {
                    game.markEvent(20);
                    Game.setFlagBytes((byte)0, (byte)-1);
                    Game.enterScene(4, false, true);
                } else if (Game.isKeyPressed(1)) {
                    activeMenu.moveUp();
                } else if (Game.isKeyPressed(2)) {
                    game.markEvent(21);
                    activeMenu.moveDown();
                } else if (Game.isKeyPressed(18) || Game.isKeyPressed(5) || Game.isKeyPressed(11)) {
                    game.markEvent(22);
                    dialogState = 1;
                    Game.setFlagBytes((byte)-1, (byte)1);
                }

                // Shortcut that unlocks every entry.
                if (Game.gameFlagA && Game.checkHotkeyC()) {
                    // Writes itemChecked directly by entry number 0 to 17, so the list must have
                    // at least 18 check slots.
                    for(byte i = 0; i < 18; ++i) {
                        game.markUnlocked(i);
                        activeMenu.itemChecked[i] = true;
                    }
                }
                break;
            case 1:
                if (Game.isKeyPressed(19)) {
                    game.markEvent(20);
                    dialogState = 0;
                    Game.setFlagBytes((byte)0, (byte)1);
                }

                // If key 19 and this check both fire in one call, the state ends as 2, because
                // this block runs after the key test has set it to 0.
                if (Game.gameFlagA && Game.checkHotkeyC()) {
                    // bonusCount is reset first, so the entry in bombCount becomes the only one
                    // logged, at index 0, and the method returns at once in state 2.
                    bonusCount = 0;
                    game.markUnlocked(this.bombCount);
                    bonusLog[bonusCount++] = this.bombCount;
                    this.currentLevel = 0;
                    dialogState = 2;
                    return;
                }
                break;
            case 2:
                if (Game.isKeyPressed(19)) {
                    dialogState = 1;
                }
        }

    }

    /**
     * Draws an icon centred on x 120 with a description under it, spreading any spare height of
     * the box h around them. Indexes below 18 pick an icon through Game.fieldRemap and
     * Game.remapOrder; any other index uses frame -1.
     */
    private void drawCenteredText(int y, int h, byte index) {
        if (cachedFont == null) {
            Game.loadResourceSet("/18");
            cachedFont = Game.loadSprite(4, 0);
            Game.releaseResources();
        }

        short iconIdx;
        if (index < 18) {
            byte remapped = Game.fieldRemap[index];
            iconIdx = (short) Game.remapOrder[remapped];
        } else {
            iconIdx = -1;
        }

        // Spare height starts as the box height minus the icon height; the text height is taken
        // off below.
        int extra = h - cachedFont.getHeight(iconIdx);
        short textId;
        String desc;
        // When getIconIndex gives a non-negative id, the description wraps a group name, taken
        // from the same text ids 23 to 32 that setScreen lists for screen 2, in \1 and \0 markers;
        // otherwise it joins texts 32 and 193.
        if ((textId = getIconIndex(index)) >= 0) {
            Game.getText(textId);
            desc = Game.getText(235) + " \\1\"" + Game.getText(23 + findGroup(index)) + "\"\\0";
        } else {
            desc = Game.getText(32) + Game.getText(193);
        }

        short[] lines = Game.textFont.layoutText(desc, 153, false);
        // lines[0] is used as the line count: 3 lines with character width 12 and spacing 2 give
        // 3×12 + 2×2 = 40 pixels.
        int textHeight = lines[0] * Game.textFont.getCharWidth() + (lines[0] - 1) * Game.textFont.getSpacing();
        // With spare room, a third of it goes above the icon: h 120, icon 50 and text 40 leave 30,
        // so y moves down by 10.
        if ((extra -= textHeight) > 0) {
            y += extra / 3;
        }

        // Half the icon width is subtracted to centre it on x 120: width 40 draws at x 100.
        int x = 120 - (cachedFont.getWidth(iconIdx) >> 1);
        cachedFont.drawFrame(Game.currentGraphics, iconIdx, x, y, 0, 0, 0);
        y += cachedFont.getHeight(iconIdx);
        // Without spare room the text starts 5 pixels under the icon, drawn with flag 17.
        if (extra <= 0) {
            Game.textFont.drawLines(Game.currentGraphics, desc, lines, 120, y + 5, 0, -1, 17, -1);
        } else {
            // With spare room the y passed is the icon bottom plus the full text height plus
            // another third of the spare, drawn with flag 33; in the example above that is icon
            // bottom + 40 + 10.
            textHeight = y + (lines[0] * Game.textFont.getCharWidth() + (lines[0] - 1) * Game.textFont.getSpacing() + extra / 3);
            Game.textFont.drawLines(Game.currentGraphics, desc, lines, 120, textHeight, 0, -1, 33, -1);
        }
    }

}
