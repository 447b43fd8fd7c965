/*
 * Builds and runs the menu, option and checklist screens of the game and draws their board and
 * icon panels. setScreen rebuilds the shared menu list for a numbered screen, and initScreen
 * prepares either a scrolling text page or a three-entry list. openTrophyList fills a checklist that
 * updateTrophies then drives through the static trophyView. paintTitle and drawCenteredText paint the
 * backgrounds, anchored number frames and an icon with its description. The static cachedFont is
 * loaded lazily in three places, always by the same load, fetch and release sequence, so any
 * method may be the first to need it.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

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
    private Widget2 player;
    /**
     * setScreen stores the screen number here before building the list, so it always names the
     * screen whose items are currently in menu.
     */
    public static byte menuScreen;
    private boolean altMode;
    private byte phase;
    private byte phase2;
    private boolean shaking;
    public LevelScene boardView;
    SpriteSheet backSprite;
    public SpriteSheet sheet;
    private SpriteSheet backgroundLayer;
    public SpriteSheet footer;
    private ListItem storyButton;
    private ListItem backButton;
    private ListItem optionsButton;
    private ListItem statsButton;
    private ListItem trophiesButton;
    private ListItem helpPagesButton;
    private ListItem aboutButton;
    private ListItem quitButton;
    private ListItem extraButton;
    private ListItem demoButton;
    private ListItem extraMenuButton;
    public int selectedIndex;
    private Widget2[] enemies;
    private boolean inputEnabled;
    private ListItem quickPlayItem;
    private ListItem restartItem;
    private ListItem settingsItem;
    private ListItem instructionsItem;
    private ListItem aboutItem;
    private ListItem confirmItem;
    private ListItem cancelItem;
    private boolean storyMode;
    public boolean active;
    private boolean compact;
    private int progressOffset;
    private int lineHeight;
    private String helpText;
    private short[] numberLines;
    private static boolean hasProgress;
    private ItemList listMenu;
    private int helpPage;
    private int scrollY;
    private int scrollTarget;
    private int helpTopic;
    /**
     * Read once at class initialisation, so it follows the length Game.EXTRA_ITEMS has then;
     * initScreen sizes the labels array from it.
     */
    /**
     * Computed once when the class is initialised, from the length of Game.EXTRA_ITEMS.
     */
    private static int levelCount = Game.EXTRA_ITEMS.length;
    private String[] labels;
    private Sprite pagePrevArrow;
    private Sprite pageNextArrow;
    public static boolean pendingRestart = false;
    private static String statusText = "";
    private static int fontHeight = 0;
    private String numberText;
    private ListItem musicItem;
    private ListItem effectsItem;
    private ListItem option160Item;
    private ListItem vibrationItem;
    private int timer;
    private byte bombCount;
    /**
     * Starts at -1; openTrophyList sets it to 0, and updateTrophies moves it between 0, 1 and 2, which
     * select its three branches.
     */
    private static int trophyView = -1;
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
     * These five tables line up by difficulty - 1: ownLineWeights and humanLineWeights weight the
     * level 0 computer's lines, timeLimits sets its turn time, and levelGoals and spawnRanges are
     * not read.
     */
    private static short[] levelGoals = {5, 5, 10, 10, 500};
    private static short[] ownLineWeights = {1, 1, 2, 2, 3};
    private static short[] humanLineWeights = {1, 1, 2, 2, 2};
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
    private boolean storyAdvanced;
    // Memory game cards
    private Widget2[] pieces;
    private SpriteSheet pieceSheet;
    private Widget2[] tiles;
    private byte mineCount;
    private Widget2 heldPiece;
    private byte pickedDifficulty;
    private short moveTimer;
    private Widget2 targetPiece;
    private boolean activated;
    private String resultText;
    private Point anchor;
    private Point[] points;
    private static int[] objectCounts;
    /**
     * Turn durations in milliseconds, indexed by difficulty - 1, so difficulty must stay between 1
     * and the array length.
     */
    private static int[] delays;
    private static byte[] findScenes;
    // Optimal puzzle difficulty tier
    private byte difficulty;
    /**
     * Either 0 or 1; it is flipped with ^= 1, indexes cursorCoords and picks the colour for
     * matched cards.
     */
    private byte currentPlayer;
    /**
     * Memory game: counts pair attempts, one for each second card revealed, whether or not it
     * matches.
     */
    private int moveCount;
    private LevelObject[] particles;
    private SpriteSheet particleSheet;
    private byte[] grid;
    /**
     * Raised only when two revealed cards match, so it counts matched pairs.
     */
    private int failCount;
    private String titleText;
    private static byte[] rowsByLevel;
    private static byte[] colsByLevel;
    private byte backgroundIndex;
    private Image backgroundImage;
    private Widget2[] leftColumn;
    private Widget2[] rightColumn;
    private Widget2 turnTimer;
    private byte inputMode;
    // Index of the cell swapped with the cursor cell
    private byte movingTile;
    private Tween statusBlink;
    private byte action;
    private Widget2 helpTile;
    private SpriteSheet bossSheet;
    private Sprite effectSprite;
    private Sprite explosionSprite;
    private Sprite hitSprite;
    private Sprite glowSprite;
    private String hintText;
    private static byte[] cardColumnsByLevel;
    private static byte[] cardRowsByLevel;
    private int roundCount;
    // Seconds shown in the status line
    private int shownSeconds;
    private SpriteSheet ballSheet;
    private Widget2 sceneClock;
    private Widget2[] targets;
    private byte introPage;
    // Cards total
    private byte pieceCount;
    private int delayTicks;
    private String scoreText;
    private static byte[] gridColsTable;
    private static byte[] gridRowsTable;
    private static byte[] mineCounts;
    BaseScreen board;
    private long lastMoveTime;
    private Widget2[] cards;
    private short cardTimer;
    // Index of the cursor cell
    private byte blankIndex;
    private short flipTimer;
    private short[] cardValues;
    private Widget2 selectedCard;
    private boolean firstReveal;
    private byte sceneNumber;
    // Set when the current game was solved
    private boolean bonusEarned;
    private int loadedCount;
    public static int totalScore;
    private boolean endShown;
    private Sprite blinkSprite;
    // Index of the last element
    private byte lastPickIndex;
    private SpriteSheet labelSheet;
    private String messageText;
    private Vibration highlightColor;
    private Widget2 holder;
    private byte holderState;
    private Widget2 leftSelector;
    private Widget2 rightSelector;
    private String footerText;
    public boolean finished;
    private static int[] highScores;
    private static int highScoreCount;
    private boolean waiting;
    // Timer/counter
    // Timer of the memory game
    private Widget2 countdown;
    private boolean blinking;
    private int blinkTicks;
    public static byte gameMode;
    private static byte savedMode;
    private static byte savedLevel;
    private static int[] winCheatKeys;
    private static int[] endCheatKeys;
    // Game field rows count
    private byte rows;
    // Game field columns count
    private byte columns;
    private short minX;
    private short minY;
    private short maxX;
    private short maxY;
    private short cellWidth;
    // Cards row height
    private short cellHeight;
    private short offsetX;
    private short offsetY;
    // Cursor highlight effect
    private Tween cursorBlink;
    // Connector object
    private Tween connectorLine;
    private Widget2 pointer;
    private byte pointerRow;
    private byte pointerColumn;
    private byte startRow;
    private byte startColumn;
    private boolean dragging;
    private Widget2 startNode;
    private Widget2 endNode;
    private int[] path;
    private Widget2 hoverNode;
    public Widget hud;
    public static SpriteSheet iconSheet;
    /**
     * Ids of bonuses unlocked this session; bonusCount is the next free slot and is raised after
     * each write.
     */
    private int[] bonusLog;
    private int bonusCount;
    private int shownBonus;
    private static boolean soundPending;
    private static int soundId;
    private boolean leftPressed;
    private boolean rightPressed;
    // Stored area coordinates/dimensions
    private short areaX;
    private short areaY;
    /**
     * Used with areaHeight in layoutBoard to centre the board and size the margins.
     */
    private short areaWidth;
    private short areaHeight;
    private boolean needsRedraw;
    private int redrawCount;
    private static Widget2 sharedEntity;
    private short boxX;
    private short boxY;
    private short boxWidth;
    /**
     * Y position of the lower arrow sprite on the statistics page.
     */
    private short downArrowY;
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
    static SpriteSheet titleSheet;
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
    private static Widget2 touchStart;
    private static Widget2 touchEnd;
    private static byte[] keyOrder;
    private static byte[][] moveTable;
    private static byte[][] linkTable;
    private boolean linkMode;
    private static String lastMessage;
    private byte linkIndex;
    // Main game instance
    private static Game game;
    /**
     * Stays null until first needed; drawCenteredText, initScreen and openTrophyList each load it with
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
    /**
     * Progress flags that Game.reset() puts back on a progress reset: hintsShown false,
     * inSubLevel true and musicEnabled false.
     */
    static boolean hintsShown;
    static boolean inSubLevel;
    static boolean musicEnabled;

    static {
        short[][] offsets = {{0, 0}, {-8, 7}, {-9, 17}, {-2, 28}, {11, 30}, {20, 24}, {24, 9}, {25, -6}, {22, -23}, {5, -35},
                {-18, -28}, {-24, -8}, {-22, 12}, {-14, 29}};
        // Like the tables above, each of these arrays has five entries, one per level.
        objectCounts = new int[]{3, 4, 5, 6, 7};
        delays = new int[]{60000, 60000, 70000, 75000, 75000};
        findScenes = new byte[]{0, 1, 2, 3, 3};
        rowsByLevel = new byte[]{3, 3, 4, 4, 5};
        colsByLevel = new byte[]{3, 4, 4, 5, 5};
        cardColumnsByLevel = new byte[]{4, 4, 4, 6, 6};
        cardRowsByLevel = new byte[]{3, 4, 5, 5, 6};
        gridColsTable = new byte[]{5, 7, 9, 13, 16};
        gridRowsTable = new byte[]{5, 7, 9, 13, 16};
        mineCounts = new byte[]{4, 8, 10, 24, 40};
        highScoreCount = 0;
        // The two cheat sequences hold the same two codes in swapped order.
        winCheatKeys = new int[]{16, 17};
        endCheatKeys = new int[]{17, 16};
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
        stageScreens = new int[][]{{5, 2}, {0, 1}, {1, 1}, {2, 1}, {6, 2}, {3, 1}, {4, 1}, {0, 2}, {7, 2}, {1, 2}, {2, 2},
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
    private void paintTitle(TranslatedGraphics gfx) {
        background.drawFrame(Game.currentGraphics, 0, 0, 0, 0, 0, 0);
        // The layout is read as x,y pairs, and the loop below uses the first four pairs, so it
        // must hold at least eight values.
        int[] layout = background.getPartPositions(0, null, 0, -1);

        for(int i = 0; i < 4; ++i) {
            // Subtracting width plus offset puts the frame's right edge on the layout point: a
            // point at x 100 with frame width 20 and offset 0 draws at x 80. Frames 6 to 9 pair
            // with points 0 to 3.
            int xOffset = layout[i * 2] - (numberFont.frameWidth(i + 6) + numberFont.frameOffsetX(i + 6));
            int yOffset = layout[i * 2 + 1] - (numberFont.frameHeight(i + 6) + numberFont.frameOffsetY(i + 6));
            numberFont.drawFrame(Game.currentGraphics, i + 6, xOffset, yOffset, 0, 0, 0);
        }

        footer.drawFrame(Game.currentGraphics, 6, 125, 320, 0, 0, 0);
        backSprite.drawFrame(Game.currentGraphics, 0, 2, 2, 0, 0, 0);
        background.drawFrame(Game.currentGraphics, 1, 120, 313, 0, 0, 0);
        game.drawMessage(Game.currentGraphics, Game.getText(209), 120, 290, 3);
    }

    /**
     * Clears and rebuilds the shared menu for screen 0, 1, 2 or 4; any other value leaves the list
     * empty but still applies the layout and selects index 0.
     */
    private void setScreen(byte screen) {
        if (screen == 0) {
            Game.setSoftKeys((byte)0, (byte)-1);
        }

        // The item fields are nulled before the rebuild, so after it each of them refers only to
        // an item of the new list or stays null.
        menu.clearItems();
        demoButton = null;
        quitButton = null;
        aboutButton = null;
        helpPagesButton = null;
        trophiesButton = null;
        statsButton = null;
        optionsButton = null;
        backButton = null;
        storyButton = null;
        menuScreen = screen;
        menu.applyModeLayout();
        switch(screen) {
            case 0:
                demoButton = menu.addItem(Game.getText(195));
                // The label is chosen from the current sound state, so rebuilding screen 0
                // refreshes it.
                if (game.hasSavedProgress()) {
                    storyButton = menu.addItem(Game.getText(197));
                } else {
                    storyButton = menu.addItem(Game.getText(196));
                }

                backButton = menu.addItem(Game.getText(189));
                // extraButton and extraMenuButton are not among the fields cleared above, so when a
                // check fails they keep any item set earlier.
                if (ExtraMenu.showsItem198()) {
                    extraButton = menu.addItem(Game.getText(198));
                }

                if (ExtraMenu.showsItem210()) {
                    extraMenuButton = menu.addItem(Game.getText(210));
                }

                optionsButton = menu.addItem(Game.getText(136));
                statsButton = menu.addItem(Game.getText(92));
                trophiesButton = menu.addItem(Game.getText(97));
                helpPagesButton = menu.addItem(Game.getText(154));
                aboutButton = menu.addItem(Game.getText(91));
                quitButton = menu.addItem(Game.getText(1));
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
        this.pagePrevArrow = new Sprite(Game.gameState.sheet, 0, 0);
        this.pageNextArrow = new Sprite(Game.gameState.sheet, 0, 0);
        this.pagePrevArrow.setTrack(3, -1);
        this.pageNextArrow.setTrack(5, -1);
        setupScene(false, false, 0, 0);
        new Point();
        helpText = compact ? Game.getText(91) : Game.getText(154);
        labels = new String[levelCount];

        int i;
        // Labels follow Game.EXTRA_ITEMS, so label i is the one for remapped row i and not for row i
        // itself.
        for(i = 0; i < levelCount; ++i) {
            labels[i] = Game.getItemName(Game.EXTRA_ITEMS[i]);
        }

        if (compact) {
            numberText = Game.getText(1024);
            // The token is replaced before layout, so line wrapping at width 176 is measured on
            // the final string.
            numberText = Game.replaceAll(numberText, "<number>", game.appVersion);
            numberLines = Game.menuFont.wrapText(numberText, 176, false);
            progressOffset = 0;
            // Dividing 220 by the font measure gives how many lines fit the page: a measure of 20
            // gives 11.
            lineHeight = 220 / Game.lineHeight(Game.menuFont);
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
            helpPage = 0;
            helpPage = 0;
            helpTopic = 0;
        }

        if (cachedFont == null) {
            Game.loadResourceSet("/18");
            cachedFont = Game.loadSheet(4, 0);
            Game.releaseResources();
        }

        // Outside state codes 3 and 4 the flags depend on hasProgress: (-1,1) when it is set,
        // (-1,3) otherwise. In states 3 and 4 the compact page gets (-1,1) and the list gets
        // (0,1).
        if (Game.gameState.previousState != 3 && Game.gameState.previousState != 4) {
            if (hasProgress) {
                Game.setSoftKeys((byte)-1, (byte)1);
            } else {
                Game.setSoftKeys((byte)-1, (byte)3);
            }
        } else if (this.compact) {
            Game.setSoftKeys((byte)-1, (byte)1);
        } else {
            Game.setSoftKeys((byte)0, (byte)1);
        }

    }

    /**
     * Finds which option the item is by identity and passes its text id and a value to
     * game.startList; the value is 0 when the matching setting is on and 1 when it is off. A null
     * item changes nothing, and any unmatched item gets text 146 with value 1.
     */
    private void updateToggle(ListItem item) {
        if (item != null) {
            int textIndex;
            int value;
            // musicItem reports game.musicEnabled and effectsItem reports game.soundEnabled.
            if (item == this.musicItem && this.musicItem != null) {
                textIndex = 142;
                value = game.musicEnabled ? 0 : 1;
            } else if (item == this.effectsItem && this.effectsItem != null) {
                textIndex = 143;
                value = game.soundEnabled ? 0 : 1;
            } else if (item == this.option160Item) {
                textIndex = 161;
                value = game.option160 ? 0 : 1;
            } else {
                textIndex = 146;
                value = 1;
            }

            game.startList(Game.getText(textIndex), game.confirmChoices, value);
        }
    }

    /**
     * Puts updateTrophies into dialog state 0 and builds activeMenu as a checklist of the 18 entries;
     * the icon font is loaded here only if at least one entry is unlocked.
     */
    private void openTrophyList() {
        trophyView = 0;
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
                cachedFont = Game.loadSheet(4, 0);
                Game.releaseResources();
            }
        }

        Game.gameState.sheet.frameWidth(12);
        activeMenu = new ItemList(true, Game.menuFont, (byte)1, false, (byte)9);
        activeMenu.initCheckStates();
        activeMenu.applyModeLayout();

        // An entry is listed only when Game.isExcluded(j) returns false, with text j + 98 and a
        // check mark taken from its unlocked state, so once an entry is skipped, list positions no
        // longer equal j.
        for(byte j = 0; j < 18; ++j) {
            if (!Game.isExcluded(j)) {
                activeMenu.addCheckItem(Game.getText(j + 98), game.isUnlocked(j));
            }
        }

        activeMenu.moveUp();
        activeMenu.moveDown();
    }

    /**
     * Advances the frame first, then acts on trophyView: 0 is the checklist, 1 a detail view and
     * 2 a further view; key 19 steps back one level each time, and from 0 it leaves to scene 4.
     */
    private void updateTrophies(int delta) {
        advanceFrame(delta);
        switch(trophyView) {
            case 0:
                // In state 0 only one of the key branches below runs per call, since they form one
                // else-if chain, but the unlock check after them runs regardless.
                activeMenu.scroll(delta);
                if (Game.isKeyPressed(19)) {
                    game.playEffect(20);
                    Game.setSoftKeys((byte)0, (byte)-1);
                    Game.goToScene(4, false, true);
                } else if (Game.isKeyPressed(1)) {
                    activeMenu.moveUp();
                } else if (Game.isKeyPressed(2)) {
                    game.playEffect(21);
                    activeMenu.moveDown();
                } else if (Game.isKeyPressed(18) || Game.isKeyPressed(5) || Game.isKeyPressed(11)) {
                    game.playEffect(22);
                    trophyView = 1;
                    Game.setSoftKeys((byte)-1, (byte)1);
                }

                // Shortcut that unlocks every entry.
                if (Game.cheatsOn && Game.checkTripleOne()) {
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
                    game.playEffect(20);
                    trophyView = 0;
                    Game.setSoftKeys((byte)0, (byte)1);
                }

                // If key 19 and this check both fire in one call, the state ends as 2, because
                // this block runs after the key test has set it to 0.
                if (Game.cheatsOn && Game.checkTripleOne()) {
                    // bonusCount is reset first, so the entry in bombCount becomes the only one
                    // logged, at index 0, and the method returns at once in state 2.
                    bonusCount = 0;
                    game.markUnlocked(this.bombCount);
                    bonusLog[bonusCount++] = this.bombCount;
                    this.shownBonus = 0;
                    trophyView = 2;
                    return;
                }
                break;
            case 2:
                if (Game.isKeyPressed(19)) {
                    trophyView = 1;
                }
        }

    }

    /**
     * Draws an icon centred on x 120 with a description under it, spreading any spare height of
     * the box h around them. Indexes below 18 pick an icon through Game.ITEM_ORDER and
     * Game.DISPLAY_ORDER; any other index uses frame -1.
     */
    private void drawCenteredText(int y, int h, byte index) {
        if (cachedFont == null) {
            Game.loadResourceSet("/18");
            cachedFont = Game.loadSheet(4, 0);
            Game.releaseResources();
        }

        short iconIdx;
        if (index < 18) {
            iconIdx = Game.DISPLAY_ORDER[Game.ITEM_ORDER[index]];
        } else {
            iconIdx = -1;
        }

        // Spare height starts as the box height minus the icon height; the text height is taken
        // off below.
        int extra = h - cachedFont.frameHeight(iconIdx);
        short textId;
        String desc;
        // When itemTextId gives a non-negative id, the description wraps a group name, taken
        // from the same text ids 23 to 32 that setScreen lists for screen 2, in \1 and \0 markers;
        // otherwise it joins texts 32 and 193.
        if ((textId = itemTextId(index)) >= 0) {
            Game.getText(textId);
            desc = Game.getText(235) + " \\1\"" + Game.getText(23 + findGroup(index)) + "\"\\0";
        } else {
            desc = Game.getText(32) + Game.getText(193);
        }

        short[] lines = Game.textFont.wrapText(desc, 153, false);
        // lines[0] is used as the line count: 3 lines with character width 12 and spacing 2 give
        // 3×12 + 2×2 = 40 pixels.
        int textHeight = lines[0] * Game.textFont.getHeight() + (lines[0] - 1) * Game.textFont.getSpacing();
        // With spare room, a third of it goes above the icon: h 120, icon 50 and text 40 leave 30,
        // so y moves down by 10.
        if ((extra -= textHeight) > 0) {
            y += extra / 3;
        }

        // Half the icon width is subtracted to centre it on x 120: width 40 draws at x 100.
        int x = 120 - (cachedFont.frameWidth(iconIdx) >> 1);
        cachedFont.drawFrame(Game.currentGraphics, iconIdx, x, y, 0, 0, 0);
        y += cachedFont.frameHeight(iconIdx);
        // Without spare room the text starts 5 pixels under the icon, drawn with flag 17.
        if (extra <= 0) {
            Game.textFont.drawText(Game.currentGraphics, desc, lines, 120, y + 5, 0, -1, 17, -1);
        } else {
            // With spare room the y passed is the icon bottom plus the full text height plus
            // another third of the spare, drawn with flag 33; in the example above that is icon
            // bottom + 40 + 10.
            textHeight = y + (lines[0] * Game.textFont.getHeight() + (lines[0] - 1) * Game.textFont.getSpacing() + extra / 3);
            Game.textFont.drawText(Game.currentGraphics, desc, lines, 120, textHeight, 0, -1, 33, -1);
        }
    }

    /**
     * Called by Game once per frame while a state is running. No field of the class counts
     * frames, so there is nothing to advance here.
     */
    static void tick() {
    }

    /*
     * Renders the statistics and bonus screens and runs a two-player timed matching round as a state
     * machine advanced once per tick by updateFind. The statistics code draws through drawLabel,
     * which stacks label/value rows and returns each row's height so callers can advance a y cursor.
     * The overall page is scrolled by starting the fall-through list at firstRow, and the arrow
     * sprites set up in initScreen are shown when more lines lie above or below. The round moves
     * through intro, a turn clock per player, counting each player's matches, swapping turns, picking
     * a winner and showing result dialogs. Static fields such as statsMode, arrowBits, firstRow and game
     * are shared by every instance.
     */
    private ItemList optionList;
    static SpriteSheet sharedFont;
    private byte selection;
    private boolean shown;
    public SpriteSheet ballLayer;
    private SpriteSheet auxFont;
    private ListItem mapButton;
    // Current state
    public int state;
    private ListItem pickedItem;
    private ListItem resumeButton;
    private ListItem restartButton;
    private static int stageCount = GameState.stageScreens.length;
    private int optionsStep;
    private ListItem activeItem;
    /**
     * Layout selector read by every drawing method: 2 picks the wider layout in initScreen,
     * drawLabel draws only for 1, 2 or 4, and 4 makes showItem look up ten level entries instead
     * of five mode entries.
     */
    private static int statsMode = -1;
    private int cellY;
    /**
     * Starting y of the first row on the overall statistics page.
     */
    private int rowsTop;
    /**
     * Maximum number of rows drawn on one overall statistics page before the fall-through list
     * stops.
     */
    private int rowsPerPage;
    /**
     * Y position of the upper arrow sprite on the statistics page.
     */
    private int upArrowY;
    private int headingY;
    /**
     * First row of the overall statistics list to draw, in the range 1 to 12, matching the switch
     * cases in showItem.
     */
    private static int firstRow = 1;
    /**
     * Arrow bits set by showItem: it starts from 3, clears bit 0 on the first page and clears bit
     * 1 once the final row fits on the page.
     */
    private static byte arrowBits = 0;
    private Sprite upArrow;
    private Sprite downArrow;
    private ByteOffset[] slots;
    private Point[] cellPositions;
    private int objectCount;
    /**
     * Match count per player, indexed by currentPlayer (0 or 1) and cleared when a round starts.
     */
    private byte[] matchCounts;
    /**
     * Remaining turn time in whole seconds, rounded up from the clock.
     */
    private int secondsLeft;
    // Result message of the sliding puzzle
    private String message;
    public static int itemsLeft;
    /**
     * True while a play state runs each frame; cleared when the intro scroll ends and when the
     * result is shown.
     */
    private boolean busy;
    // Sprite splashTimer
    private Sprite introSprite;
    // Time in seconds used to solve game
    private static int elapsedSeconds;
    /**
     * Set for a practice round (quick play or the demo): no best time is stored and bonus 16
     * cannot be unlocked.
     */
    boolean practice;
    private Widget2 roundClock;
    private Widget2 hScrollBar;
    private Widget2 vScrollBar;
    /**
     * Turn time per player in milliseconds, recorded when that player's turn ends; 0 means the
     * player has not finished a turn yet.
     */
    // Time recorded for each player
    private int[] cursorCoords;
    private static int completion;
    private static Widget2 statusLabel;
    // Set when the last game was won
    private static boolean ended;
    private static String[] cachedLabels;
    private static String[] cachedNames;

    private void drawBonusPanel() {
        // Draws nothing unless shownBonus indexes an entry that was already logged in bonusLog.
        if (bonusCount > 0 && shownBonus < bonusCount) {
            int bonusId = bonusLog[shownBonus];
            sheet.drawFrame(Game.currentGraphics, 8, 120, 45, 0, 0, 0);
            String menuLabel = Game.getText(225);
            Game.menuFont.setPalette(1);
            short[] rawWidths = Game.menuFont.wrapText(menuLabel, 150, false);
            Game.menuFont.drawText(Game.currentGraphics, menuLabel, rawWidths, 120, 20, 0, -1, 17, -1);
            Game.menuFont.setPalette(0);
            String xpLabel = Game.getText(bonusId + 98);
            Game.menuFont.setPalette(1);
            rawWidths = Game.menuFont.wrapText(xpLabel, 150, false);
            Game.menuFont.drawText(Game.currentGraphics, xpLabel, rawWidths, 120, 55, 0, -1, 17, -1);
            Game.menuFont.setPalette(0);
            // The first element returned by wrapText is the wrapped line count, so it is used to
            // measure the block height.
            int lineCount = rawWidths[0];
            // The next block starts below the wrapped text plus a 10 px gap; for example two lines
            // with lineHeight 12 and spacing 2 give 55 + (24 + 2 + 10) = 91.
            int y = 55 + (lineCount * Game.menuFont.getHeight() + (lineCount - 1) * Game.menuFont.getSpacing() + 10);
            String levelNum = "\\1" + Game.getText(226) + "\\0" + Game.getText(itemTextId((byte) bonusId));
            rawWidths = Game.textFont.wrapText(levelNum, 150, false);
            Game.textFont.drawText(Game.currentGraphics, levelNum, rawWidths, 47, y, 0, -1, 20, -1);
            lineCount = rawWidths[0];
            y += lineCount * Game.textFont.getHeight() + (lineCount - 1) * Game.textFont.getSpacing();
            int bottom = sheet.frameHeight(8) - 4;
            // Passes the height that remains inside the panel frame, measured from the panel top
            // at 45 down to the frame height less 4.
            drawCenteredText(y, bottom - (y - 45), (byte) bonusId);
        }
    }

    /**
     * Indexes below 18 map through ITEM_ORDER, shifted by 62 into the text table; any other index
     * returns -1.
     */
    private static short itemTextId(byte index) {
        return (short) (index < 18 ? Game.ITEM_ORDER[index] + 62 : -1);
    }

    /**
     * Linear scan that returns the row of stageExtras holding the first occurrence of value, or -1
     * if no row holds it.
     */
    private static int findGroup(byte value) {
        for (int i = 0; i < Game.stageExtras.length; i++) {
            for (int j = 0; j < Game.stageExtras[i].length; j++) {
                if (value == Game.stageExtras[i][j]) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void initScreen() {
        // Every layout except key 2 uses the narrower metrics; key 2 shifts the cells and arrows
        // down by 7 and also counts a game and opens a session.
        if (statsMode != 2) {
            cellY = 20;
            rowsTop = 66;
            rowsPerPage = 9;
            upArrowY = 55;
            downArrowY = 255;
            headingY = 36;
        } else {
            reachedNode++;
            cellY = 20;
            rowsTop = 73;
            rowsPerPage = 9;
            upArrowY = 62;
            downArrowY = 262;
            headingY = 43;
            game.beginSession();
        }

        arrowBits = 0;
        firstRow = 1;
        setupScene(false, false, 0, 0);

        new Point();
        Game.gameState.sheet.frameWidth(12);

        // Rebuilds the shared menu on every call; looping lets the selection wrap from the last
        // entry back to the first.
        activeMenu = new ItemList(true, Game.menuFont, (byte) 1, false, (byte) 1);
        activeMenu.reset();
        activeMenu.wrapAround = true;

        // The overall entry comes first, then five entries from cachedNames, then one closing
        // entry, so items needs at least six slots.
        cancelItem = activeMenu.addItem(Game.getText(93));
        for (int i = 0; i < 5; i++) {
            items[i] = activeMenu.addItem(cachedNames[i]);
        }
        items[5] = activeMenu.addItem(Game.getText(156));
        activeItem = cancelItem;

        // Both arrow sprites share the ball layer; upArrow uses frame 0 as the upper arrow and downArrow
        // uses frame 1 as the lower arrow.
        downArrow = new Sprite(Game.gameState.sheet, 0, 0);
        upArrow = new Sprite(Game.gameState.sheet, 0, 0);
        upArrow.setTrack(0, 1);
        upArrow.x = 120;
        upArrow.y = 70;
        downArrow.setTrack(1, 1);
        downArrow.x = 120;
        downArrow.y = 280;

        if (statsMode == 2) {
            game.playSound(2);
        }
    }

    private void showItem(ListItem item) {
        // Rows start at rowsTop and each draw call adds the height it returns.
        int y = rowsTop;
        activeItem = item;
        // pad is computed and passed on to drawValue for every timed row.
        int pad = 32 - Game.max(5, 5);
        int spacing = Game.textFont.getSpacing();
        if (item == cancelItem) {
            int lastPage = 0;
            int lineCount = 0;
            int rounds = 0;
            int totalTime = 0;
            int sum;
            for (int i = 0; i < 10; i++) {
                rounds += game.levelPlays[i];
            }

            for (int i = 0; i < 10; i++) {
                totalTime += game.levelTotalTimes[i];
            }

            // Each page starts at its own line and falls through to the following ones
            // until rowsPerPage lines are shown.
            switch (firstRow) {
                // Example: with firstRow 3 and rowsPerPage 9, drawing starts here at case 3 and stops
                // after case 11 once nine rows have been counted.
                case 1:
                    y += drawLabel(Game.getText(93), null, y);
                    lineCount++;
                    if (1 == rowsPerPage) {
                        break;
                    }
                case 2:
                    y += drawLabel(Game.getText(188), String.valueOf(game.bestSessionRounds), y);
                    y += spacing;
                    lineCount++;
                    if (lineCount == rowsPerPage) {
                        break;
                    }
                case 3:
                    y += drawLabel(Game.getText(179), null, y);
                    lineCount++;
                    if (lineCount == rowsPerPage) {
                        break;
                    }
                case 4:
                    sum = 0;
                    for (int i = 0; i < 5; i++) {
                        sum += game.modePlays[i];
                    }

                    y += drawLabel(Game.getText(185), String.valueOf(sum), y);
                    lineCount++;
                    if (lineCount == rowsPerPage) {
                        break;
                    }
                case 5:
                    sum = 0;
                    for (int i = 0; i < 5; i++) {
                        sum += game.modeTotalTimes[i];
                    }

                    y += drawValue(Game.getText(182), sum, y, 63, pad);
                    y += spacing;
                    lineCount++;
                    if (lineCount == rowsPerPage) {
                        break;
                    }
                case 6:
                    y += drawLabel(Game.getText(178), null, y);
                    lineCount++;
                    if (lineCount == rowsPerPage) {
                        break;
                    }
                case 7:
                    sum = 0;
                    for (int i = 0; i < 10; i++) {
                        sum += game.levelPlays[i];
                    }

                    y += drawLabel(Game.getText(185), String.valueOf(sum), y);
                    lineCount++;
                    if (lineCount == rowsPerPage) {
                        break;
                    }
                case 8:
                    sum = 0;
                    for (int i = 0; i < 10; i++) {
                        // Folds the per-level best times with Game.min and treats a running value
                        // of 0 as unset, so the next value replaces it.
                        sum = sum == 0 ? game.levelBestTimes[i] : Game.min(sum, game.levelBestTimes[i]);
                    }

                    // When no best time exists the row is skipped without being counted, so the
                    // page can take one more row from later cases.
                    if (sum > 0) {
                        y += drawValue(Game.getText(177), sum, y, 63, pad);
                        lineCount++;
                        if (lineCount == rowsPerPage) {
                            break;
                        }
                    }
                case 9:
                    totalTime = 0;
                    for (int i = 0; i < 10; i++) {
                        totalTime += game.levelTotalTimes[i];
                    }

                    // Guards the average so a zero round count never reaches the division.
                    if (rounds > 0) {
                        y += drawValue(Game.getText(181), totalTime / rounds, y, 63, pad);
                        lineCount++;
                        if (lineCount == rowsPerPage) {
                            break;
                        }
                    }
                case 10:
                    y += drawValue(Game.getText(182), totalTime, y, 63, pad);
                    lineCount++;
                    if (lineCount == rowsPerPage) {
                        break;
                    }
                case 11:
                    sum = 0;
                    for (int i = 0; i < 10; i++) {
                        sum += game.levelObjectsFound[i];
                    }

                    y += drawLabel(Game.getText(183), String.valueOf(sum), y);
                    lineCount++;
                    if (lineCount == rowsPerPage) {
                        break;
                    }
                case 12:
                    sum = 0;
                    for (int i = 0; i < 10; i++) {
                        sum += game.levelExtrasFound[i];
                    }

                    drawLabel(Game.getText(184), String.valueOf(sum), y);
                    lineCount++;
                    // Reaching the last row makes lastPage negative, which tells the arrow logic
                    // that nothing lies below this page.
                    lastPage = -lineCount;
                    break;
            }

            // Arrows are shown only for the layouts that drawLabel actually draws in, apart from
            // key 4.
            if (statsMode == 1 || statsMode == 2) {
                arrowBits = 3;
                if (firstRow == 1) {
                    // The first page has nothing above it, so bit 0 is cleared and the upper arrow
                    // is not started.
                    arrowBits &= 14;
                } else {
                    upArrow.setTrack(0, 1);
                    upArrow.x = 120;
                    upArrow.y = upArrowY;
                    upArrow.draw();
                }

                if (lastPage < 0) {
                    arrowBits &= 13;
                } else {
                    downArrow.setTrack(1, 1);
                    downArrow.x = 120;
                    downArrow.y = downArrowY;
                    downArrow.draw();
                }
            }
        } else {
            // Key 4 lists ten level entries and every other key lists five mode entries; items
            // must hold as many slots as this count.
            int count = statsMode != 4 ? 5 : 10;

            int index;
            // Leaves index equal to count when the item is not found, and then neither branch
            // below draws anything.
            for (index = 0; index < count && item != items[index]; index++) {
            }

            int lines = 3;
            if (count == 5 && index < 5) {
                drawLabel(cachedNames[index], null, y);
                // The mode kind decides which rows exist: kinds 2 and 3 have no losses row, and
                // kind 0 subtracts its draws from its losses.
                int kind = index + game.countRange((byte) 0, (byte) index, ByteConstants.noBytes);
                if (kind != 2 && kind != 3) {
                    lines++;
                }

                if (game.modePlays[index] > 0) {
                    if (game.modeBestTimes[index] > 0) {
                        lines += 2;
                    } else {
                        lines++;
                    }
                }

                // Centres the block on y 160 using half the row count rounded up; for example 5
                // rows with height 10 and spacing 2 start at 160 - 3 * 12 = 124.
                int rowY = 160 - ((lines >> 1) + lines % 2) * (Game.textFont.getHeight() + spacing);
                rowY += drawLabel(Game.getText(185), String.valueOf(game.modePlays[index]), rowY);
                rowY += drawLabel(Game.getText(186), String.valueOf(game.modeWins[index]), rowY);
                if (kind != 2 && kind != 3) {
                    if (kind == 0) {
                        rowY += drawLabel(Game.getText(187), String.valueOf(game.modePlays[index] - game.modeWins[index] - game.noughtsDraws), rowY);
                    } else {
                        rowY += drawLabel(Game.getText(187), String.valueOf(game.modePlays[index] - game.modeWins[index]), rowY);
                    }
                }

                if (game.modePlays[index] > 0) {
                    if (game.modeBestTimes[index] > 0) {
                        rowY += drawValue(Game.getText(177), game.modeBestTimes[index], rowY, 63, pad);
                    }

                    // Reached only when modePlays is positive, so the average never divides by
                    // zero.
                    rowY += drawValue(Game.getText(181), game.modeTotalTimes[index] / game.modePlays[index], rowY, 63, pad);
                }

                drawValue(Game.getText(182), game.modeTotalTimes[index], rowY, 63, pad);
            } else if (count == 10 && index < 10) {
                drawLabel(cachedLabels[index], null, y);
                if (game.levelPlays[index] > 0) {
                    lines += 2;
                }

                // The last level entry has no losses row, so one fewer row is counted.
                if (index != 9) {
                    lines++;
                }

                int rowY = 160 - ((lines >> 1) + lines % 2) * (Game.textFont.getHeight() + spacing);
                rowY += drawLabel(Game.getText(185), String.valueOf(game.levelPlays[index]), rowY);
                if (game.levelPlays[index] > 0) {
                    rowY += drawValue(Game.getText(177), game.levelBestTimes[index], rowY, 63, pad);
                    rowY += drawValue(Game.getText(181), game.levelTotalTimes[index] / game.levelPlays[index], rowY, 63, pad);
                }

                rowY += drawValue(Game.getText(182), game.levelTotalTimes[index], rowY, 63, pad);
                rowY += drawLabel(Game.getText(183), String.valueOf(game.levelObjectsFound[index]), rowY);
                if (index != 9) {
                    drawLabel(Game.getText(184), String.valueOf(game.levelExtrasFound[index]), rowY);
                }
            }
        }
    }

    private static int drawLabel(String text, String prefix, int y) {
        short[] rawWidths;

        // Layouts other than 1, 2 and 4 draw nothing and return 0, so callers do not advance their
        // y cursor.
        if (statsMode != 1 && statsMode != 2 && statsMode != 4) {
            return 0;
        }

        new Vibration(prefix == null ? 16777215 : 10799601);

        // With a value, the label wraps to 95 px at x 47 and the value sits at x 192; without one,
        // the label is drawn bold, centred at x 120 and wrapped to 153 px.
        if (prefix != null) {
            rawWidths = Game.textFont.wrapText(text, 95, false);
            // Each extra wrapped line moves the row down by half a character height so multi-line
            // labels stay aligned with their value.
            int rowY = y + (Game.textFont.getHeight() >> 1) * (rawWidths[0] - 1);
            Game.textFont.drawText(Game.currentGraphics, text, rawWidths, 47, rowY, 0, 999, 6, -1);
            Game.textFont.drawText(Game.currentGraphics, prefix, 192, y + (Game.textFont.getHeight() >> 1) * (rawWidths[0] - 1), 10);
        } else {
            Game.textFont.setPalette(1);
            rawWidths = Game.textFont.wrapText(text, 153, false);
            int rowY = y + (Game.textFont.getHeight() >> 1) * (rawWidths[0] - 1);
            Game.textFont.drawText(Game.currentGraphics, text, rawWidths, 120, rowY, 0, 999, 3, -1);
            Game.textFont.setPalette(0);
        }

        // Row height is 18 plus one character height for each extra line; for example two lines
        // with height 10 return 28.
        return 18 + Game.textFont.getHeight() * (rawWidths[0] - 1);
    }

    /**
     * Formats the millisecond value with Game.formatTime and draws it as a labelled row, returning
     * the same height as drawLabel.
     */
    private int drawValue(String text, int timeMs, int y, int x, int pad) {
        return drawLabel(text, Game.formatTime(timeMs), y);
    }

    private byte pickFreeSlot() {
        byte index;
        byte tries = 10;
        // Picks random slots 0 to 8 and returns at once on any slot whose count is not positive;
        // after the ten retries are used up, it keeps drawing until it picks a slot whose count is
        // exactly 1.
        do {
            index = (byte) Game.rand(9);
            if (slots[index].type <= 0) return index;
        } while (tries-- > 0 || slots[index].type != 1);
        return index;
    }

    private void updateFind(int deltaTime) {
        // Input is turned off at the start of every tick and turned back on only in the play
        // state.
        boardView.active = false;

        switch (state) {
            case -1:
                boardView.animate(deltaTime);
                hScrollBar.visible = false;
                vScrollBar.visible = false;
                if (game.updatePopup()) {
                    state = 0;
                    hScrollBar.visible = true;
                    vScrollBar.visible = true;
                    busy = false;
                    return;
                }
                break;

            case 0:
                if (game.updatePopup()) {
                    // The intro in state 1 is shown only the first time, because markSeen records
                    // it.
                    if (!game.isSeen(1)) {
                        state = 1;
                        game.markSeen(1);
                        return;
                    }
                    state = 3;
                    return;
                }
                break;
            case 1:
                introSprite.advance(Game.frameTime);

                if (Game.isKeyPressed(5)) {
                    state = 3;
                    return;
                }
                break;
            case 3:
                // Clears both players' match counts and turn times before the first turn, then
                // falls through to start the clock.
                currentPlayer = 0;
                cursorCoords[1] = 0;
                cursorCoords[0] = 0;
                matchCounts[1] = 0;
                matchCounts[0] = 0;
                Game.setSoftKeys((byte) 2, (byte) -1);
                // Intentional fall-through

            case 4:
                itemsLeft = objectCount;
                // Each turn starts the clock with the duration for the current difficulty.
                roundClock.setCapacity(delays[difficulty - 1]);
                roundClock.show();
                boardView.active = true;
                state = 5;
                return;
            case 5:
                statusLabel.setText("");
                busy = true;
                roundClock.animate(deltaTime);
                boardView.active = true;
                boardView.animate(deltaTime);
                hScrollBar.animate(deltaTime);
                vScrollBar.animate(deltaTime);
                // Rounds up to whole seconds: 1500 ms gives 2, 1000 ms gives 1 and 0 gives 0.
                secondsLeft = (roundClock.getValue() + 999) / 1000;
                if (roundClock.isDepleted()) {
                    busy = false;
                    state = 8;
                    game.playSound(10);
                }

                // The match check runs after the timeout check, so a match that clears the board
                // in the same tick sends the round to state 17 instead of state 8.
                if (boardView.selected != null) {
                    boardView.selected = null;
                    // Each match is credited to the player whose turn is running.
                    matchCounts[currentPlayer]++;
                    if (boardView.allDone) {
                        statusLabel.setText(Game.getText(3));
                        busy = false;
                        state = 17;
                        return;
                    }
                }
                break;
            case 6:
                message = Game.getText(233);
                bonusEarned = true;
                game.playSound(11);
                ended = true;
                state = 9;
                return;

            case 7:
                message = Game.getText(20);
                ended = false;
                state = 9;
                return;

            case 8:
                message = Game.getText(162);
                state = 9;
                ended = false;
                return;

            case 9:
                statusLabel.setText(Game.getText(3));
                busy = false;
                itemsLeft = 0;
                // Uses the full duration when time ran out and the elapsed time otherwise,
                // truncated to whole seconds.
                elapsedSeconds = (roundClock.isDepleted() ? roundClock.getCapacity() : roundClock.getUsed()) / 1000;
                recordRoundStats();
                state = 15;
                // A cleared board is finished here, and the summary in state 15 waits for the tile
                // font to go idle.
                if (boardView.allDone) {
                    boardView.resetCursor();
                    return;
                }
                break;
            case 10:
                boardView.animate(deltaTime);
                roundClock.animate(deltaTime);

                if (Game.isKeyPressed(19) && roundClock.isDepleted()) {
                    ((Widget) null).visible = false;
                    boardView.active = true;
                    roundClock.setCapacity(delays[difficulty - 1]);
                    roundClock.show();
                    state = 5;
                    return;
                }
                break;
            case 11:
                roundClock.animate(deltaTime);
                boardView.animate(deltaTime);
                if (roundClock.isDepleted()) {
                    // If the other player has no recorded time, the board is reset to full tiles
                    // with the cursor centred, the turn passes to that player and the clock
                    // restarts through state 4.
                    if (cursorCoords[currentPlayer ^ 1] == 0) {
                        for (int i = 0; i < boardView.blockCount; i++) {
                            LevelObject tile = boardView.blocks[i];
                            tile.clearEffects();
                            tile.visible = true;
                            tile.found = false;
                        }
                        boardView.allDone = false;
                        boardView.posX = boardView.width >> 1;
                        boardView.posY = boardView.height >> 1;
                        boardView.refresh();
                        currentPlayer ^= 1;
                        state = 4;
                        return;
                    }

                    // The player with more matches wins; on equal matches the lower recorded time
                    // wins, and full equality (2) goes to the draw state.
                    int winner = 2;
                    if (matchCounts[0] > matchCounts[1]) {
                        winner = 0;
                    } else if (matchCounts[1] > matchCounts[0]) {
                        winner = 1;
                    } else if (cursorCoords[0] < cursorCoords[1]) {
                        winner = 0;
                    } else if (cursorCoords[1] < cursorCoords[0]) {
                        winner = 1;
                    }

                    if (winner == 2) {
                        state = 7;
                        return;
                    }
                    state = 6;
                    message = Game.getText(winner == 0 ? 18 : 19) + Game.getText(21);
                    return;
                }
                break;
            case 12:
                // Records the current player's turn time, then starts a 600 ms pause that state 11
                // waits on.
                cursorCoords[currentPlayer] = roundClock.isDepleted() ? roundClock.getCapacity() : roundClock.getUsed();
                roundClock.setCapacity(600);
                roundClock.show();
                state = 11;
                return;
            case 13:
                if (game.updatePopup()) {
                    game.clearPopupState();
                    state = 14;
                    hScrollBar.visible = false;
                    vScrollBar.visible = false;
                    return;
                }
                break;
            case 14:
                if (game.updatePopup()) {
                    // Moves to the next screen when the round ended through state 6, or when there
                    // was no practice round and completion is 100; otherwise it shows a message and
                    // hands control to handleInput in state 16.
                    if (ended || !practice && completion == 100) {
                        nextScreen();
                    } else {
                        game.startList(Game.getText(213), game.confirmChoices, 0);
                        Game.setSoftKeys((byte) 0, (byte) -1);
                        state = 16;
                        endShown = true;
                    }
                    return;
                }
                break;
            case 15:
                boardView.animate(deltaTime);
                if (Game.hudCursor.isFinished()) {
                    String[] lines;
                    if (elapsedSeconds > 0) {
                        lines = new String[6];
                    } else {
                        lines = new String[2];
                    }

                    lines[0] = Game.getText(190);
                    lines[1] = message;
                    if (elapsedSeconds > 0) {
                        lines[2] = Game.getText(15);
                        lines[3] = Game.formatTime(elapsedSeconds);
                        if (!practice && bonusEarned) {
                            // Keeps the lowest non-zero best time for mode 1, with a stored 0
                            // treated as no record yet.
                            game.modeBestTimes[1] = (short) (game.modeBestTimes[1] == 0 ? elapsedSeconds : Game.min(game.modeBestTimes[1], elapsedSeconds));
                            lines[4] = Game.getText(177);
                            lines[5] = Game.formatTime(game.modeBestTimes[1]);
                        }
                    }

                    game.showPairs(lines, null);
                    state = 13;
                    Game.setSoftKeys((byte) 2, (byte) -1);
                    return;
                }
                break;
            case 16:
                handleInput();
                break;
            case 17:
                boardView.animate(deltaTime);
                // Holds on the cleared board until the tile font goes idle, then moves to the win
                // state.
                if (Game.hudCursor.isFinished()) {
                    state = 6;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Object that represents the state of the game field


    static SpriteSheet smallFont;

	static SpriteSheet largeFont;




	// Board counters
	private byte firstCard;
    /**
     * Memory game: index of the second revealed card, paired with firstCard; the value pieceCount means
     * no card is picked.
     */
    private byte secondCard;
    /**
     * Run of consecutive matches; a mismatch resets it to 0, and a value of 3 can unlock bonus 16.
     */
    private int pairsLeft;
    /**
     * Set by the first navigation or select key; until then a select press only sets this flag and
     * picks no card, and the highlight effect only advances while it is set.
     */
    private boolean cursorShown;

    private byte subMode;
    private byte variant;

    // User's cursor grid coordinates
    private byte cursorCol;
    /**
     * Memory game cursor row; with cursorCol it wraps around the board edges and gives the picked
     * index row * columns + col.
     */
    private byte cursorRow;









    // Horizontal game board start point
	private short originX;

    // Vertical game board start point
	private short originY;

    // Game board width
	private short boardWidth;

	// Game board height
	private short boardHeight;


    // Cards row width
    private short gridCellWidth;


    // Delay before mismatched cards are hidden again
    private Widget2 holdTimer;

    private ListItem rewindButton;

    /**
     * The four arrow sprites are advanced on every sliding-puzzle update, whatever the state.
     */
    private Sprite arrowDown;

    private Sprite arrowLeft;

    private Sprite arrowRight;

    private Sprite arrowUp;

    // Board template
	private Widget2[] boardTemplate;

	// Main board
	private Widget2[] puzzleTiles;





    private ListItem reorderButton;



    // Result message of the memory game
	private String resultMessage;









    private SpriteSheet background;

    /**
     * Dimension 7 of this sheet sets the cell size in layoutBoard.
     */
    private SpriteSheet cardSheet;


    /**
     * Updates the sliding puzzle
     *
     * @param  delta  elapsed time since last update
     */
    private void updatePuzzle(final int delta)
    {
        // Animate buttons
        arrowUp.advance(delta);
        arrowLeft.advance(delta);
        arrowDown.advance(delta);
        arrowRight.advance(delta);

		// Sliding-puzzle state machine: -1 waits for the intro scroll, 0/1 handle the first-run
		// hint, 3/4 start a game, 5 is play, 6 animates a swap, 7/8 set win or draw, 9 shows the
		// result, 10 offers a retry, 11/12 switch players, 13/14 leave, and 16 is the paused
		// state.
		switch (state)
		{
		    default:
                break;

		    case -1:
                // The game only leaves -1 once the scroll animation has finished.
                if (game.isTransitionDone())
                {
                    state = 0;
                    busy = false;;
                }
                break;

		    // Game bit 2 records that the hint was already shown, so only the very first puzzle
		    // shows it.
		    case 0:
                // Show the hint on the first start, otherwise start the game
                if (game.isSeen(2) == false)
                {
                    game.markSeen(2);
                    state = 1;
                }
                else state = 3;
                break;

		    case 1:
                // Wait for a key press
                if (Game.isKeyPressed(5)) {
                    state = 3;
                }
                break;

		    case 2:
                state = 3;
                break;

		    // A new game clears both players' recorded times and falls through into case 4, so the
		    // timer starts in the same frame.
		    case 3:
                cursorCoords[1] = 0;
                cursorCoords[0] = 0;
                currentPlayer = 0;

            // A rematch from state 12 enters here directly, which keeps the first player's
            // recorded time.
            case 4:
				countdown.setCapacity(0);
                countdown.show();

                state = 5;
                // The same flag call is made wherever play resumes in state 5; leaving play uses
                // other values (1 on pause, -1 on result).
                Game.setSoftKeys((byte)2, (byte)7);
                break;

			case 5:
                busy = true;
                countdown.animate(delta);
				// Whole seconds for the status line, truncated; 65400 ms used gives 65.
				shownSeconds = countdown.getUsed() / 1000;

				// Process user's input
				if (Game.isKeyPressed(3)) {
					// Key 3 swaps with the right neighbour (direction 1), key 4 with the left (3),
					// key 1 with the cell below (2) and key 2 with the cell above (0).
					moveTile((byte)1, true);
				} else if (Game.isKeyPressed(4)) {
					moveTile((byte)3, true);
				} else if (Game.isKeyPressed(1)) {
					moveTile((byte)2, true);
				} else if (Game.isKeyPressed(2)) {
					moveTile((byte)0, true);
                } else if (Game.isKeyPressed(19)) {
                    // Key 19 pauses: state 16 waits for the same key to return to play.
                    state = 16;
					game.playEffect(17);
                    Game.setSoftKeys((byte)2, (byte)1);
				}
				break;

            // Input is ignored here until the swap connector finishes, because moveTile put the
            // game into this state.
            case 6:
                countdown.animate(delta);

                // Wait for connector animation
                connectorLine.update(delta, puzzleTiles[movingTile]);
                // The connector is dropped before the order check, so state 7 knows whether a
                // final animation still runs.
                if (connectorLine.isFinished())
                {
                    connectorLine = null;
                    state = 5;
                    Game.setSoftKeys((byte)2, (byte)7);

                    // Check if all cells are in order
                    boolean ok = true;
                    // Row-major scan; index2 only advances while tiles match their home cell, the
                    // inner break leaves the row, and ok = false stops the outer loop. On a 3x3
                    // board, slot 4 must hold the tile with column 1, row 1.
                    for (int br = 0, index2 = 0; br < rows && ok; br++)
                        for (int bc = 0; bc < columns; bc++)
                        {
                            if (puzzleTiles[index2].column != bc ||
                                puzzleTiles[index2].row    != br)
                            {
                                ok = false;
                                break;
                            }
                            else index2++;
                        }

                    // Game ends
                    if (ok)
                    {
                        // When solved, the cursor cell is made visible again and a last connector
                        // runs from the movingTile cell to it; state 7 waits for that connector.
                        state = 7;
                        puzzleTiles[blankIndex].visible = true;
                        connectorLine = new Tween(puzzleTiles[movingTile].position,
                        puzzleTiles[blankIndex].position, 300, 192);
                        connectorLine.start();
                        // A zero-delta update places the connector at its first frame before the
                        // next update.
                        connectorLine.update(0, puzzleTiles[blankIndex]);
                    }
                }
                break;

	        case 7:
                bonusEarned = true;

                // Wait for connector animation
                if (connectorLine != null)
                {
                    connectorLine.update(delta, puzzleTiles[blankIndex]);
                    // Leaving with break keeps the game in state 7 until the connector has
                    // finished.
                    if (!connectorLine.isFinished()) break;
                    connectorLine = null;
                }

                message = Game.getText(233);
                // ended is static, so the win or loss outcome outlives this screen.
                ended = true;

				// Play end melody
                game.playSound(11);
				state = 9;
                break;

	        // Reached from state 12 when both players recorded the same time.
	        case 8:
				message = Game.getText(20);
                ended = false;
				state = 9;
                break;

            case 9:
                Game.setSoftKeys((byte)2, (byte)-1);

                busy = false;

				// Update statistics
				recordRoundStats();

                // Prepare banner and show it on top of field
                String[] args = elapsedSeconds > 0 ? new String[6] : new String[2];
                args[0] = Game.getText(190);
                args[1] = message;

                if (elapsedSeconds > 0)
                {
                    args[2] = Game.getText(15);
                    args[3] = Game.formatTime(elapsedSeconds);
                    
                    if (!practice && bonusEarned)
                    {
                        // modeBestTimes[2] holds the best puzzle time in seconds, 0 meaning none yet;
                        // with a best of 120 and a new time of 95 it becomes 95.
                        if (game.modeBestTimes[2] == 0)
                            game.modeBestTimes[2] = (short)(elapsedSeconds);
                        else 
						    game.modeBestTimes[2] = (short)
                        		Game.min(game.modeBestTimes[2], elapsedSeconds);

                        args[4] = Game.getText(177);
                        args[5] = Game.formatTime(game.modeBestTimes[2]);
                    }
                }

                game.showPairs(args, null);

				// State 13 waits for the result dialog before scrolling away.
				state = 13;
                break;

            case 10:
                countdown.animate(delta);
                // A retry only starts when key 19 is pressed after the counter has run out.
                if (Game.isKeyPressed(19) && countdown.isDepleted())
                {
                    ((Widget2) null).visible = false;
                    // Offer second try
                    countdown.setCapacity(difficulty == 2 ? 60000 :
                                         (difficulty == 3 ? 75000 : 90000));
                    // The retry limit depends on difficulty: 60000 ms at 2, 75000 ms at 3, and
                    // 90000 ms otherwise.
                    countdown.show();
                    state = 5;
                    Game.setSoftKeys((byte)2, (byte)7);
                }
                break;

            // Stores the current player's time: the full capacity if the counter ran out,
            // otherwise the milliseconds used.
            case 11:
                // Update previous player counter
                cursorCoords[currentPlayer] =
                countdown.isDepleted() ? countdown.getCapacity() :
                                         countdown.getUsed();

                // Freeze game for a moment
				countdown.setCapacity(600);
				// A 600 ms pause before the board is reset or the result is decided.
				countdown.show();
				state = 12;
                break;

            case 12:
                // Wait for connector animation
                if (connectorLine != null) {
                    connectorLine.update(delta, puzzleTiles[blankIndex]);
                }
                countdown.animate(delta);
                // After the pause, a zero time for the other player means they have not played
                // yet; otherwise the two times are compared.
                if (countdown.isDepleted())
                {
                    // Other player has not played yet
                    if (cursorCoords[currentPlayer ^ 1] == 0)
                    {
                        // Restore a building template values now
                        for (int index2 = 0, br = 0; br < rows; br++)
                        {
                            // Rebuilds the board from the template in row-major order and places
                            // each cell at originX + column * gridCellWidth, originY + row *
                            // cellHeight.
                            for (int bc = 0; bc < columns; bc++)
                            {
                                // Copy widget from template
                                puzzleTiles[index2] = boardTemplate[index2];
                                puzzleTiles[index2].position.x = bc * gridCellWidth + originX;
                                puzzleTiles[index2].position.y = br * cellHeight + originY;
                                puzzleTiles[index2].visible = true;
                                index2++;
                            }
                        }

                        // Make last element invisible
                        puzzleTiles[blankIndex = lastPickIndex].visible = false;

                        // Remove line
						if (connectorLine != null)  {
							// Drops any running connector so the rematch starts without one.
							connectorLine = null;
						}

						// Switch to the other player
						currentPlayer ^= 1;

						// Let a rematch begin
						state = 4;
                    }
                    else if (cursorCoords[0] == cursorCoords[1])
                        state = 8;
                    else
                    {
                        // Player won
                        state = 7;
                    }
                }
                // Equal times lead to state 8; any other result leads to state 7, which reports a
                // win.
                break;

		    case 13:
				// Waits for the result dialog
				if (game.updatePopup() == true)
				{
				    // updatePopup is what signals that the result dialog was dismissed.
				    game.startTransitionOut();
				    state = 14;
				}
                break;

		    case 14:
				// Return to an interface after scrollable is gone
                if (game.isTransitionDone())
                    nextScreen();
                break;

            // Paused: the counter is still animated and shownSeconds still refreshed, and key 19 resumes
            // play.
            case 16:
                // Process user's input
                if (Game.isKeyPressed(19)) {
                    state = 5;
                    Game.setSoftKeys((byte)2, (byte)7);
                }

                countdown.animate(delta);
                shownSeconds = countdown.getUsed() / 1000;
        }
    }

    /**
     * Renders the time counter
     */
    private void drawStatus()
    {
        // Draw time spent to solve the puzzle
        Game.textFont.drawText(Game.currentGraphics, Game.getText(14),
        124, 290, 24);

        // Draws the elapsed seconds from shownSeconds in the time format, under the label drawn above.
        Game.textFont.drawText(Game.currentGraphics, Game.formatTime(shownSeconds),
        121, 290, 20);
    }

    /**
     * Player chose new direction
     *
     * @param  direction  direction move
     */
    private void moveTile(final byte direction, final boolean user)
    {
        // Save time spent
        elapsedSeconds = countdown.getUsed() / 1000;

        // Sets movingTile to the neighbour of blankIndex in the chosen direction; a move off the board
        // returns before any swap, sound or state change.
        switch (direction)
        {
            case 2:
                // Bottom row: on a 3x3 board (pieceCount 9), blankIndex 6, 7 or 8 is at least 9 - 3,
                // so no move is made.
                if (blankIndex >= pieceCount - columns) return;
                movingTile = (byte)(blankIndex + columns);
                break;

            case 0:
                // Top row: indices below columns have no cell above them.
                if (blankIndex < columns) return;
                movingTile = (byte)(blankIndex - columns);
                break;

            case 1:
                // Rightmost column: with 3 columns, blankIndex 2 gives (2 + 1) % 3 == 0.
                if ((blankIndex + 1) % columns == 0) return;
                movingTile = (byte)(blankIndex + 1);
                break;

            case 3:
                // Leftmost column: an index divisible by columns has no left neighbour.
                if (blankIndex % columns == 0) return;
                movingTile = (byte)(blankIndex - 1);
                break;

            default:
                
        }

        // Swap two cells
        byte index1 = blankIndex;

        // Swaps the two widgets in the array, then exchanges their positions so each widget sits
        // at the coordinates of the slot it now occupies.
        byte index2 = movingTile;
        final Widget2 w2 = puzzleTiles[index2];
        puzzleTiles[index2] = puzzleTiles[index1];
        puzzleTiles[index1] = w2;

        // The copy is needed because the next line overwrites the first position before the second
        // widget receives it.
        final Point pos = new Point(puzzleTiles[index2].position.x, puzzleTiles[index2].position.y);
		puzzleTiles[index2].position.set(puzzleTiles[index1].position);
		puzzleTiles[index1].position.set(pos);

        // Play a sound effect when swapping cells
		game.playEffect(28);

        // Cursor moves to the swapped cell
        byte temp = blankIndex;
        // The cursor follows to the neighbour slot, and movingTile keeps the slot it left; state 6
        // animates the connector between them.
        blankIndex = movingTile;
        movingTile = temp;

		// Activate connector
		connectorLine = new Tween(puzzleTiles[blankIndex].position,
		puzzleTiles[movingTile].position, 300, 192);
		connectorLine.start();
		// State 6 blocks input and checks the board order once this connector has finished.
		state = 6;
		connectorLine.update(0, puzzleTiles[movingTile]);
    }

    /**
     * Shuffle puzzle values
     */
    private void shuffleTiles()
    {
        // On higher difficulties the last cell is shuffled too
        int totalSteps = difficulty >= 3 ? pieceCount : pieceCount - 1;

        // One random swap per step; when the two drawn indices are equal the step is skipped, so
        // fewer swaps can happen.
        for (int index = 0; index < totalSteps; index++)
        {
            int index1 = Game.rand(totalSteps);
            int index2 = Game.rand(totalSteps);
            if (index1 != index2)
            {
				Widget2 w2 = puzzleTiles[index1];
				puzzleTiles[index1] = puzzleTiles[index2];
				puzzleTiles[index2] = w2;
			}
        }
    }

    /**
     * Count number of inversions
     * 
     * @return parity number which is used in solvability test
     */
    private int countInversions()
    {
        // Counts pairs of tiles that are out of order, where a tile's solved rank is column +
        // columns * row, skipping the cursor cell in both loops.
        int k = 0;

        // Count total of inversions
        for (int index1 = 0; index1 < pieceCount - 1; index1++)
		{
			if (index1 == blankIndex) continue;
            for (int index2 = index1 + 1; index2 < pieceCount; index2++)
			{
				if (index2 == blankIndex) continue;
                // With 3 columns, a tile whose home is (1,0), rank 1, placed before a tile homed
                // at (0,0), rank 0, adds one inversion.
                if (puzzleTiles[index1].column + columns * puzzleTiles[index1].row >
                    puzzleTiles[index2].column + columns * puzzleTiles[index2].row) k++;
            }
		}

        // Adjust inversion factor
		if ((columns & 1) == 0)
		{
			// Even columns
            k = k + (blankIndex / columns + 1) + (puzzleTiles[blankIndex].row + 1);
		}

		return k;
	}

    /**
     * Set board dimensions
     */
    private void layoutBoard()
    {
        // The cell is the sprite size plus max(1, size / 20) * 8 in width and * 6 in height; size
        // 40 gives 56 by 52, and size 15 still adds 1, giving 23 by 21.
        gridCellWidth = (short)(cardSheet.frameWidth(7) +
                             (Game.max(1, cardSheet.frameWidth(7) / 20) << 3));
        cellHeight = (short)(cardSheet.frameHeight(7) +
                             (Game.max(1, cardSheet.frameHeight(7) / 20) * 6));

        // Setup border
        boardWidth   = (short)(gridCellWidth * columns);
        boardHeight  = (short)(cellHeight * rows);
        // Centres the board horizontally: areaWidth 240 with 4 columns of 56 leaves 16, so originX
        // = areaX + 8.
        originX = (short)(areaX + ((areaWidth  - gridCellWidth * columns) >> 1));
        // The vertical offset is whole cells: 4 rows gives 60 + 1 * cellHeight, while 5 rows gives
        // (6 - 5) >> 1 = 0, so originY = 60.
        originY = (short)(60 + ((6 - rows) >> 1) * cellHeight);

		// Set margins around the board
        setMargins(((areaWidth  - gridCellWidth * 6) >> 1) + 1,
                    (areaWidth  - gridCellWidth * 6) - (((areaWidth  - gridCellWidth * 6) >> 1) + 1) + 2,
                    60,
                    areaHeight - cellHeight * 6 - 60 + 2);

		// Rebuild already created widgets
        for (int index2 = 0, br = 0; br < rows; br++)
        {
            // Places the existing card widgets row-major at the new cell size, so it must run
            // after pieces is filled.
            for (int bc = 0; bc < columns; bc++)
            {
                pieces[index2].position.x = bc * gridCellWidth + originX;
                pieces[index2].position.y = br * cellHeight + originY;
                pieces[index2].width = gridCellWidth;
                pieces[index2].height = cellHeight;
                index2++;
            }
        }

        Game.setSoftKeys((byte)2, (byte)-1);
    }

    /**
     * Updates the memory game
     *
     * @param  delta  elapsed time since last update
     */
    private void updatePieceState(final int delta)
    {
        // Animate the match effect sprite
        Game.hudCursor.advance(Game.frameTime);

		// Memory-game state machine: -1 to 4 match the puzzle's start-up, 5 is play, 6 resolves a
		// revealed pair, 7/8 set the outcome, 9 shows the result, 10 waits for the dialog, and 12
		// leaves the screen.
		switch (state)
		{
		    default:
                break;

		    case -1:
                if (game.isTransitionDone())
                {
                    state = 0;
                    busy = false;;
                }
                break;

		    // The memory game uses game bit 3, so each game shows its own hint once.
		    case 0:
                // Show the hint on the first start, otherwise start the game
                if (game.isSeen(3) == false)
                {
                    game.markSeen(3);
                    state = 1;
                }
                else state = 3;
                break;

		    case 1:
                // The hint animation runs only while waiting for the key.
                introSprite.advance(Game.frameTime);

                // Wait for a key press
                if (Game.isKeyPressed(5)) {
                    state = 3;
                }
                break;

		    case 2:
                state = 3;
                break;

		    case 3:
                // Setting both picks to pieceCount means no card is revealed; case 4 follows and
                // restarts the highlight effect.
                firstCard = secondCard = pieceCount;
                currentPlayer = 0;
                cursorRow = 0;
                cursorCol = 0;
                Game.setSoftKeys((byte)2, (byte)-1);

            case 4:
                cursorBlink.rewind();
                cursorBlink.start();
				state = 5;
                break;

			// Elapsed seconds are copied to elapsedSeconds every frame, so the result dialog shows
			// the last value.
			case 5:
                countdown.animate(delta);
                shownSeconds = countdown.getUsed() / 1000;
                elapsedSeconds = shownSeconds;

                busy = true;
                for (int index5 = 0; index5 < pieceCount; index5++)
                    pieces[index5].animate(delta);

				// pieceCount acts as "nothing picked this frame"; only a select press with cursorShown
				// set replaces it.
				byte pickedIndex = pieceCount;

				if (Game.isKeyPressed(3))
                {
					// Previous column
                    if (cursorCol > 0) cursorCol--;
                    else cursorCol = (byte)(columns - 1);
					cursorShown = true;
					cursorBlink.rewind();
					cursorBlink.start();
                }
                else if (Game.isKeyPressed(4))
                {
					// Next column
                    if (cursorCol < columns - 1)
                        cursorCol++;
                    else
                        cursorCol = 0;
					cursorShown = true;
					cursorBlink.rewind();
					cursorBlink.start();
				}
                else if (Game.isKeyPressed(1))
                {
					// Previous row
                    if (cursorRow > 0)
                        cursorRow--;
                    else
                        cursorRow = (byte)(rows - 1);
					cursorShown = true;
					cursorBlink.rewind();
					cursorBlink.start();
                }
                else if (Game.isKeyPressed(2))
                {
					// Next row
                    if (cursorRow < rows - 1)
                        cursorRow++;
                    else
                        cursorRow = 0;
					cursorShown = true;
					cursorBlink.rewind();
					cursorBlink.start();
				}
				else if (Game.isKeyPressed(5))
                {
					// First press only shows the cursor, next ones pick the card
					if (!cursorShown) {
						// With 4 columns, row 2 column 1 picks card 2 * 4 + 1 = 9.
						cursorShown = true;
					} else pickedIndex = (byte)(cursorRow * columns +
					                      cursorCol);

					cursorBlink.rewind();
					cursorBlink.start();
				}

                // Do we have a card under cursor?
                if (pickedIndex < pieceCount &&
                    pieces[pickedIndex].animState == 0)
                {
                    // Only cards in animState 0 can be picked, so a card that is already revealed
                    // or moving is ignored.
                    pieces[pickedIndex].startSlideOut();
					// firstCard at or above pieceCount means this is the first card of the pair.
					if (firstCard >= pieceCount)
					{
						// Show first card
						firstCard = pickedIndex;

						// Play a sound effect when revealing first card
						game.playEffect(26);
                    }
                    else
                    {
                        // Pick a second card
                        secondCard = pickedIndex;

						// Show result - cards match or mismatch
						state = 6;
						// The hold timer stays hidden here and is only shown in state 6 after a
						// mismatch, once both cards are fully revealed.
						holdTimer.hide();
						holdTimer.setCapacity(1000);
						moveCount++;

						// Handle both mismatch and match
						if (pieces[firstCard].iconFrame ==
						    pieces[secondCard].iconFrame) {

                            // Update pairs count
                            pairsLeft++;

							// Unlock bonus 16 with three pairs in a row
                            if (!Game.isExcluded((byte)16) &&
                                !game.isUnlocked((byte)16) &&
								pairsLeft == 3 && practice == false)
                            {
								// Bonus 16 needs the third match in a row, not practice, and
								// neither the flag nor an earlier unlock.
								game.markUnlocked((byte)16);
		    					bonusLog[bonusCount++] = 16;
                            }

                            // Show match effect on the second card
							Game.hudCursor.setTrack(0, 1);
							// Restarts the match effect at frame 0 and places it on the second
							// card.
							Game.hudCursor.setFrameIndex(0);
                            Game.hudCursor.x = pieces[secondCard].position.x;
                            Game.hudCursor.y = pieces[secondCard].position.y;

                            game.playEffect(25);

                            failCount++;
                        }
                        else
						{
                            // Reset pairs count
							pairsLeft = 0;

	                        game.playEffect(34);
						}
                    }
                }

				// Animate hint sprite
				if (cursorShown) cursorBlink.advance(delta, null);
                break;

            // The timer keeps running while the pair is resolved.
            case 6:
                countdown.animate(delta);

                // Mismatched cards stay visible for a second
                if (holdTimer.isEnabled())
                {
                    holdTimer.animate(delta);

					// Pair not found - hide two cards again
					if (holdTimer.isDepleted())
					{
						// After the 1000 ms hold, both cards slide back, the picks are cleared and
						// play resumes.
						pieces[firstCard].startSlideIn();
	                    pieces[secondCard  ].startSlideIn();
						firstCard = secondCard   = pieceCount;
						state = 5;
					}
                }
                else
                {
                    // Nothing is decided until both cards reach animState 1, fully revealed.
                    if (pieces[firstCard].animState == 1 &&
                        pieces[secondCard].animState == 1)
                    {
                        if (pieces[firstCard].iconFrame ==
                            pieces[secondCard].iconFrame)
                        {
                            // Color both cards in the current player's color
                            Vibration color = currentPlayer == 0 ?
                            Widget2.COLOR_LIGHT : Widget2.COLOR_FACE;

                            // Set color change animation
                            Tween fade = new Tween(pieces[firstCard].insetColor,
                                      color, 500);

                            // Each card gets its own 500 ms colour fade towards the current
                            // player's colour.
                            pieces[firstCard].addEffect(fade);
							fade.start();
							Tween fade2 = new Tween(pieces[secondCard].insetColor,
                                      color, 500);
                            pieces[secondCard].addEffect(fade2);
							fade2.start();

							// Assumes a win, then returns to play if any card is still in state 0
							// or 2, that is not revealed.
							firstCard = secondCard = pieceCount;
                            state = 7;

                            // Keep playing while hidden cards are left
                            for (int index2 = 0; index2 < pieceCount; index2++)
                            {
                                switch (pieces[index2].animState)
                                {
                                    case 0:
                                    case 2:
                                        state = 5;
                                        break;

                                    default:
                                }
                            }
                        }
                        else holdTimer.show();
                    }
                }

                // Animate cards
                for (int index2 = 0; index2 < pieceCount; index2++)
                    pieces[index2].animate(delta);
                break;

            case 7:
                bonusEarned = true;

                // Color all the cards in the current player's color
                Vibration color = currentPlayer == 0 ?
                Widget2.COLOR_LIGHT : Widget2.COLOR_FACE;

                // All cards take the current player's colour, so the finished board shows one
                // colour.
                for (int index2 = 0; index2 < pieceCount; index2++)
                    pieces[index2].insetColor = color;

                // Play end melody
                game.playSound(11);

                resultMessage = Game.getText(233);
                ended = true;
                state = 9;
                break;

	        case 8:
				resultMessage = Game.getText(20);
                ended = false;
				state = 9;
                break;

            // The result dialog always has six entries; entries 4 and 5 stay null unless the game
            // was won outside practice.
            case 9:
                busy = false;

				// Update statistics
				recordRoundStats();

                // Prepare banner and show it on top of field
                String[] args = new String[6];
                args[0] = Game.getText(190);
                args[1] = resultMessage;
                args[2] = Game.getText(15);
                args[3] = Game.formatTime(elapsedSeconds);
                    
                if (!practice && bonusEarned)
                {
                    // modeBestTimes[3] holds the best memory time in seconds, 0 meaning none yet.
                    if (game.modeBestTimes[3] == 0)
                        game.modeBestTimes[3] = (short)(elapsedSeconds);
                    else 
						game.modeBestTimes[3] = (short)
                        Game.min(game.modeBestTimes[3], elapsedSeconds);

                    args[4] = Game.getText(177);
                    args[5] = Game.formatTime(game.modeBestTimes[3]);
                }

                game.showPairs(args, null);
                // State 10 waits for the dialog to be dismissed, then state 12 waits for the
                // scroll before leaving.
                state = 10;
				Game.setSoftKeys((byte)2, (byte)-1);
                break;

            case 10:
				// Waits for the result dialog
				if (game.updatePopup())
				{
				    game.startTransitionOut();
				    state = 12;
				}
                break;

            case 12:
				// Return to an interface after scrollable is gone
                if (game.isTransitionDone())
                    nextScreen();
                break;
        }
    }


    /**
     * Runs one grid puzzle round as a frame-driven state machine: `updateMines` advances `state` each
     * frame and `paintMines` draws whatever that state needs. `initLevel` builds the cell widgets and
     * places pieces, and `layoutMines` then sizes and positions them, so it must run after
     * `initLevel`. During play the player moves a wrapping cursor and then applies one of three
     * actions to the cell under it. A win (no hidden free cells left) leads through state 8, and a
     * loss leads through state 10; both go to a shared summary state, then a scroll, then either
     * `nextScreen` or a prompt handled by `handleInput`. Cursor position, `cells`, `state` and
     * `itemsLeft` are shared between the painting and update paths.
     */
  /**
   * ST_PLAYING is the input state; ST_HANDLE_KEY applies one chosen action and returns to
   * ST_PLAYING in the same frame; ST_FAILED builds the result summary for both wins (from 8) and
   * losses (from 10).
   */
  private static final byte ST_PLAYING = 5, ST_HANDLE_KEY = 7, ST_FAILED = 11;

  private byte neededBeep;
  private ListItem options;
  private ListItem quickPlayButton;
  public boolean gameRunning;


  private static short[][] thinkDelays = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};

  private short[] gridYs;
  private short thinkDelay;
  private static byte[] cardColumns;

  private Widget2[] cells;
  private short cellCount;
  private short safeCellsLeft;
  private short[] energy;
  private Widget2 cursor2;
  private boolean hasMoved;
  private SpriteSheet bigLabel;
  private static boolean resultWon;


  private void paintBoard(TranslatedGraphics gfx) {
    paintBackground(gfx);


    gfx.setColor(0x000000);
    // Outlines a fixed 6x6 cell frame, centred horizontally in the area, one pixel outside the
    // cell region that starts at y = 60.
    gfx.drawRect(areaX + ((areaWidth - (gridCellWidth * 6)) >> 1) - 1, 59, (gridCellWidth * 6) + 2, (cellHeight * 6) + 2);


    int y = 60;
    // Rows before topRow or after bottomRow are filled completely with dark panels. For example,
    // rows = 2 gives topRow = 2 and bottomRow = 3, so every row except rows 2 and 3 is filled.
    int topRow = (6 - rows) >> 1;
    int bottomRow = topRow + rows - 1;
    for (int row = 0; row < 6; row++) {
      if (row < topRow || row > bottomRow) {

        int x = areaX + ((areaWidth - (gridCellWidth * 6)) >> 1);
        for (int i = 0; i < 6; i++) {


          // The clip test skips panels outside the area being repainted, so partial repaints draw
          // only the affected cells.
          if (gfx.intersectsClip(x, y, x + gridCellWidth, y + cellHeight)) {

            Widget2.drawBevelPanel(gfx, new Point(x, y), gridCellWidth, cellHeight, Widget2.COLOR_DARK);
          }
          x += gridCellWidth;
        }
      } else if (columns < 6) {
        int x = areaX + ((areaWidth - (gridCellWidth * 6)) >> 1);
        for (int i = 0; i < (6 - columns) >> 1; i++) {

          if (gfx.intersectsClip(x, y, x + gridCellWidth, y + cellHeight)) {

            Widget2.drawBevelPanel(gfx, new Point(x, y), gridCellWidth, cellHeight, Widget2.COLOR_DARK);
          }
          x += gridCellWidth;
        }
        // In partial rows, the panels left of the board are drawn from the left edge, x then jumps
        // past `columns` cell widths, and the rest of the six follow; each is still clip-tested.
        x += gridCellWidth * columns;
        for (int i = 0; i < 6 - columns - ((6 - columns) >> 1); i++) {
          if (gfx.intersectsClip(x, y, x + gridCellWidth, y + cellHeight)) {

            Widget2.drawBevelPanel(gfx, new Point(x, y), gridCellWidth, cellHeight, Widget2.COLOR_DARK);
          }
          x += gridCellWidth;
        }
      }

      y += cellHeight;
    }

    for (int i = 0; i < pieceCount; i++) {


      // Each piece is tested against the clip using the position of its first frame and one cell's
      // size.
      if (gfx.intersectsClip(pieces[i].getX(0), pieces[i].getY(0), pieces[i].getX(0) + gridCellWidth, pieces[i].getY(0) + cellHeight)) {
        pieces[i].paintAnimated(gfx);
      }
    }
    // The cursor outline shows only in state 5 and only while `cursorBlink` is idle; every cursor
    // move rewinds and replays `cursorBlink`, so the outline is hidden briefly after each move.
    if (cursorShown && cursorBlink.isVisible() && state == 5) {


      // Outline thickness is the average of the loader's left and right values divided by 128,
      // with a minimum of 1. For example, left 256 and right 256 give 256 >> 7 = 2.
      int thickness = Game.max(((game.screenSize.x + game.screenSize.y) >> 1) >> 7, 1);
      for (int i = 0; i < thickness; i++) {

        gfx.setColor(currentPlayer == 0 ? Widget2.COLOR_HIGHLIGHT : Widget2.COLOR_AMBER);
        // Each pass insets the rectangle by i on every side, so thickness nested rectangles form one
        // thick border.
        gfx.drawRect((originX + cursorCol * gridCellWidth) + i, (originY + cursorRow * cellHeight) + i, gridCellWidth - (i << 1), cellHeight - (i << 1));
      }
    }


    Game.hudCursor.draw();


    // State 10 hands painting to `game`; otherwise, while `busy` is set during play, a status line
    // shows the two counters and the elapsed countdown time.
    if (state == 10) {
      game.paintOverlay(gfx);

    } else if (busy) {

      Game.textFont.drawText(Game.currentGraphics, Game.getText(159) +
              moveCount, 30, 275, 20);
      Game.textFont.drawText(Game.currentGraphics, Game.getText(90) +
              failCount, 145, 275, 20);


      Game.textFont.drawText(Game.currentGraphics, Game.getText(14), 124, 290, 24);
      // getUsed is divided by 1000 so that whole seconds are passed to formatTime.
      Game.textFont.drawText(Game.currentGraphics, Game.formatTime(
              countdown.getUsed() / 1000), 121, 290, 20);
    }


    // State 1 paints the full-screen intro page: bold title, wrapped body text up to 220 px wide
    // centred on x = 120, the animation below it, and a footer line.
    if (state == 1) {
      Game.darkenScreen(0, 0, 240, 320, 0, 192);


      Game.menuFont.setPalette(1);
      Game.menuFont.drawText(Game.currentGraphics, Game.getText(5), 120, 20, 17);
      Game.menuFont.setPalette(0);


      String str = Game.getText(222);


      short[] lineInfo = Game.menuFont.wrapText(str, 220, false);


      int i = 50;


      Game.menuFont.drawText(Game.currentGraphics, str,
              lineInfo, 120, i, 0, -1, 17, -1);
      // The text block needs n line heights plus n - 1 gaps, plus a 20 px margin. For example, 3
      // lines of height 12 with spacing 2 move i from 50 to 50 + 36 + 4 + 20 = 110.
      i += lineInfo[0] * Game.menuFont.getHeight() + (lineInfo[0] - 1) * Game.menuFont.getSpacing() + 20;
      introSprite.x = 120;
      introSprite.y = i;
      // The intro animation is repositioned and drawn on every paint, while `updateMines`
      // advances it in state 1.
      introSprite.draw();


      game.drawMessage(Game.currentGraphics, Game.getText(209), 120, 290, 3);

    } else if (state == 12 &&
            game.isTransitionDone()) {
      // Once the closing scroll has finished in state 12, the whole 240x320 screen is blanked to
      // black.
      gfx.setColor(0);
      gfx.fillRect(0, 0, 240, 320);
    }
  }


  /**
   * Makes `count` random swaps within the first `count` entries and skips draws whose two indices
   * are equal; count 0 leaves the array untouched, and `count` must not exceed `bytes.length`.
   */
  private static void shuffleBytes(byte[] bytes, int count) {
    for (int i = 0; i < count; i++) {
      int first = Game.rand(count);
      int second = Game.rand(count);
      if (first == second) {
        continue;
      }
      byte b = bytes[first];
      bytes[first] = bytes[second];
      bytes[second] = b;
    }
  }


  /**
   * Resets the per-round fields and rebuilds the board. The tables are indexed by difficulty - 1,
   * so `difficulty` must start at 1 and stay within the table lengths.
   */
  private void initLevel() {

    busy = false;
    shownSeconds = 0;
    setupScene(false, false, 0, 0);


    String str = Game.getText(6);


    statusLabel.setText(str);


    roundClock = new Widget2(0, 0);


    cursor2 = new Widget2(0, 0);
    cursor2.setCapacity(0);
    cursor2.show();


    columns = gridColsTable[difficulty - 1];
    rows = gridRowsTable[difficulty - 1];


    cellCount = (short) (columns * rows);
    mineCount = mineCounts[difficulty - 1];


    // `itemsLeft` starts at the mine total, and the mark actions in state 7 raise and lower it
    // from there.
    itemsLeft = mineCount;


    // `safeCellsLeft` counts the cells that hold no mine. For example, 8x8 with 10 mines gives 54;
    // the reveal action declares a win when it reads 0.
    safeCellsLeft = (short) (cellCount - mineCount);


    // Both entries get half the mine count plus one (10 mines give 6), so `energy` must already
    // hold at least two slots.
    energy[0] = energy[1] = (short) ((mineCount >> 1) + 1);


    game.startTransitionIn();

    // State -1 makes `updateMines` wait until the scroll started elsewhere has finished before
    // play can begin.
    state = -1;

    cursorShown = true;
    action = 0;

    hasMoved = false;

    vScrollBar = null;

    hScrollBar = null;


    new Point();


    // The new board is stored in `board` before it is attached, because the cells, the two strips
    // and the layout all refer to it.
    addWidget(board = new BaseScreen(false), -52);


    cells = new Widget2[cellCount];


    for (int i = 0; i < cellCount; i++) {
      cells[i] = new Widget2(6, bigLabel, Game.textFont);
    }


    // `cells` must be fully allocated before mines are placed, and `placeMine` runs once per
    // mine.
    for (int i = 0; i < mineCount; i++) {
      placeMine();
    }
    dumpCellCounts();
    // The two strip widgets are only added here; `layoutBoard` gives them their bounds later.
    hScrollBar = new Widget2(2, true, (byte) 0, (byte) 12);
    vScrollBar = new Widget2(2, false, (byte) 0);
    board.setBar(hScrollBar);
    board.setBar(vScrollBar);
    statusLabel.addEffect(statusBlink = new Tween(600, 200, true));
    cursorBlink = new Tween(0, 500, true);
  }


  /**
   * Chooses cell size from the area's orientation. Each size is clamped between the padded and
   * half limits, and the pixel width and height are always whole multiples of a cell.
   */
  private void layoutMines() {
    if (areaHeight >= areaWidth) {
      gridCellWidth = (short) Game.clamp(areaWidth / columns, paddedWidth(), halfWidth());
      board.levelWidth = (gridCellWidth * columns);
      board.width = Game.min(board.levelWidth, (areaWidth / gridCellWidth) * gridCellWidth);
      // The shift binds after the subtraction, so each term is a halved slack. Taking the larger
      // one centres the view, and when the board is wider than the area the view-based offset
      // wins.
      board.position.x = (areaX + Game.max(areaWidth - board.width >> 1, areaWidth - board.levelWidth >> 1));

      cellHeight = (short) Game.clamp((areaHeight - 10) / rows, paddedHeight(), halfHeight());
      board.levelHeight = (cellHeight * rows);
      board.height = Game.min(board.levelHeight, (((areaHeight - 10) / cellHeight) * cellHeight));

      // Only a quarter of the vertical slack goes above the board, so it sits closer to the top
      // than to the bottom.
      int space = areaHeight - board.height;
      board.position.y = (areaY + space / 4);
    } else {

      cellHeight = (short) Game.clamp(areaHeight / rows, paddedHeight(), halfHeight());
      board.levelHeight = (cellHeight * rows);
      board.position.y = (areaY + Game.max(0, areaHeight - board.levelHeight >> 1));
      board.height = Game.min(board.levelHeight, areaHeight);


      gridCellWidth = (short) Game.clamp(areaWidth / columns, paddedWidth(), halfWidth());
      board.levelWidth = (gridCellWidth * columns);
      board.width = Game.min(board.levelWidth, areaWidth);
      // In this branch the view is centred on a 240 px width and ignores `areaX`; as above, the
      // shift applies to the whole difference.
      board.position.x = 240 - board.width >> 1;
    }

    // Cells are laid out row-major, so index = row * columns + col, the same mapping state 7 uses
    // to find the cursor's cell.
    int i = 0;
    for (int j = 0; j < rows; j++) {
      for (int k = 0; k < columns; k++) {
        cells[i].position.x = k * gridCellWidth + board.position.x;
        cells[i].position.y = j * cellHeight + board.position.y;
        cells[i].width = gridCellWidth;
        cells[i].height = cellHeight;
        i++;
      }
    }
    // `hScrollBar` becomes a 5 px strip along the top of the view and `vScrollBar` a 5 px strip
    // along its right edge.
    hScrollBar.setBounds(board.position.x, board.position.y, board.width, 5);

    vScrollBar.setBounds(board.position.x + board.width, board.position.y, 5, board.height);

    board.updateBars();

    Game.setSoftKeys((byte) 2, (byte) -1);
  }


  /**
   * Called once per frame. Most states do their work and set the next state, which takes effect on
   * the following frame; case 3 falls through into case 4 within the same frame.
   */
  private void updateMines(int delta) {

    hScrollBar.animate(delta);
    vScrollBar.animate(delta);


    switch (state) {


      case -1:
        if (game.isTransitionDone()) {
          state = 0;
          busy = false;
        }
        break;


      case 0:
        // Bit 4 records that the intro has been shown, so only the first round passes through
        // state 1.
        if (!game.isSeen(4)) {
          game.markSeen(4);
          state = 1;
          introPage = 0;
          break;
        }
        state = 3;
        break;


      case 1:
        introSprite.advance(Game.frameTime);

        // Key 5 is needed twice here: the first press moves `introPage` from 0 to 1, and the second
        // starts play.
        if (Game.isKeyPressed(5)) {
          if (introPage == 0) {
            introPage = 1;
          } else {
            state = 3;
          }
        }
        break;


      case 3:
        currentPlayer = 0;
        cursorRow = 0;
        cursorCol = 0;
        // Case 3 puts the cursor in the top-left cell and then falls into case 4, which restarts
        // `cursorBlink` and shows the clock.
        firstReveal = true;

        Game.setSoftKeys((byte) 2, (byte) -1);
        // falls through


      case 4:
        cursorBlink.rewind();
        cursorBlink.start();
        roundClock.show();
        state = ST_PLAYING;
        break;


      case ST_PLAYING:
        // Cursor movement with wraparound, then the action keys.
        busy = true;
        roundClock.animate(delta);
        // `shownSeconds` holds the whole seconds used on `roundClock`.
        shownSeconds = roundClock.getUsed() / 1000;

        boolean newPress = Game.isValidKey(Game.findHighestPressedKey());
        boolean held = Game.isValidKey(Game.findHighestHeldKey());

        // A held key cancels the new-press path, so a held direction moves again only after 220 ms
        // have passed since the previous move.
        if (held) {
          newPress = false;
        }

        // held keys repeat every 220 ms
        if (newPress || (held &&
                System.currentTimeMillis() - lastMoveTime > 220L)) {
          lastMoveTime = System.currentTimeMillis();
          // Keys 7, 9, 13 and 15 appear in both the horizontal and vertical groups, so each one
          // moves the cursor diagonally in a single step.
          if (Game.isKeyHeld(3) || Game.isKeyHeld(7) || Game.isKeyHeld(13)) {

            if (cursorCol > 0) {
              cursorCol--;
            } else {
              // Moving left from column 0 wraps to the last column; for example, with 8 columns it
              // goes to 7.
              cursorCol = (byte) (columns - 1);
            }
            cursorShown = true;
            cursorBlink.rewind();
            cursorBlink.start();
          } else if (Game.isKeyHeld(4) || Game.isKeyHeld(9) || Game.isKeyHeld(15)) {

            if (cursorCol < columns - 1) {
              cursorCol++;
            } else {
              cursorCol = 0;
            }
            cursorShown = true;
            cursorBlink.rewind();
            cursorBlink.start();
          }

          if (Game.isKeyHeld(1) || Game.isKeyHeld(7) || Game.isKeyHeld(9)) {

            if (cursorRow > 0) {
              cursorRow--;
            } else {
              cursorRow = (byte) (rows - 1);
            }
            cursorShown = true;
            cursorBlink.rewind();
            cursorBlink.start();
          } else if (Game.isKeyHeld(2) || Game.isKeyHeld(13) || Game.isKeyHeld(15)) {

            if (cursorRow < rows - 1) {
              cursorRow++;
            } else {
              cursorRow = 0;
            }
            cursorShown = true;
            cursorBlink.rewind();
            cursorBlink.start();
          }
        }

        if (cursorShown) {
          cursorBlink.update(delta, null);


          // The scroll target is the cursor cell's left edge plus two cells, minus the current
          // scroll position and half the view; this difference is passed to scrollTo on both axes.
          Point offset = new Point((cursorCol * gridCellWidth + (gridCellWidth << 1)) - (board.offset.x + (board.width >> 1)), (cursorRow * cellHeight + (cellHeight << 1)) - (board.offset.y + (board.height >> 1)));


          board.scrollBy(new Point(offset.x, offset.y));
        }


        // Keys 5, 16 and 17 select actions 0, 1 and 2; each break ends the frame so that only one
        // action is queued.
        if (Game.isKeyPressed(5)) {
          action = 0;
          state = ST_HANDLE_KEY;
          break;
        }
        if (Game.isKeyPressed(16)) {
          action = 1;
          state = ST_HANDLE_KEY;
          break;
        }
        if (Game.isKeyPressed(17)) {
          action = 2;
          state = ST_HANDLE_KEY;
          break;
        }


        if (Game.isKeyPressed(17)) {
          action = 2;
          state = ST_HANDLE_KEY;
        }
        break;


      case ST_HANDLE_KEY:
        state = ST_PLAYING;
        // `state` is reset to ST_PLAYING first, so every path below returns to play unless it sets
        // another state.
        int n = cursorRow * columns + cursorCol;
        if (n >= 0 && n < cellCount) {

          switch (action) {

            case 0:
              // Reveal acts only on cells not in states 1, 4 or 5; for any other cell the method
              // returns with nothing changed.
              if (cells[n].animState != 4 && cells[n].animState != 5 && cells[n].animState != 1) {


                revealCell(n % columns, n / columns);


                // revealCell may itself set state 10, and the sound effect is chosen from that
                // result.
                if (state == 10) {
                  game.playEffect(24);
                } else {
                  game.playEffect(19);
                }


                // When no free cells remain, every cell not in state 1 is switched to state 4 and
                // the round moves to the win path.
                if (safeCellsLeft == 0) {

                  for (int i = 0; i < cellCount; i++) {
                    if (cells[i].animState != 1) {
                      cells[i].animState = 4;
                    }
                  }


                  state = 8;

                  break;
                }
                break;
              }
              return;


            case 1:
              // Action 1 toggles a mark: states 4 and 5 go back to 0 and give the count back,
              // while states 0 and 6 take one from the count and become 4 or 5 depending on
              // `currentPlayer`.
              switch (cells[n].animState) {

                case 4:
                case 5:
                  cells[n].animState = 0;
                  itemsLeft++;
                  break;


                case 6:
                case 0:
                  itemsLeft--;
                  hasMoved = true;
                  game.playEffect(32);
                  cells[n].animState = (currentPlayer == 0) ? (byte) 4 : (byte) 5;
                  break;
              }

              break;


            case 2:
              // Action 2 moves between 0 and 6; a cell in state 4 also becomes 6 and returns its
              // count, and cells in state 5 are left unchanged.
              switch (cells[n].animState) {


                case 6:
                  cells[n].animState = 0;
                  break;


                case 0:
                  hasMoved = true;
                  cells[n].animState = 6;
                  game.playEffect(33);
                  break;


                case 4:
                  hasMoved = true;
                  cells[n].animState = 6;
                  itemsLeft++;
                  game.playEffect(33);
                  break;
              }

              break;
          }

        }
        break;


      case 8:
        bonusEarned = true;
        game.playSound(11);
        footerText = Game.getText(233);
        // State 8 records a win for the summary and for the check in state 14.
        resultWon = true;
        state = ST_FAILED;
        break;


      case 10:
        game.playSound(10);
        footerText = Game.getText(162);
        resultWon = false;

        state = ST_FAILED;
        break;


      // Both outcomes end here. The summary has six slots, and the last two stay null unless a
      // round outside practice earned the bonus.
      case ST_FAILED:
        busy = false;


        elapsedSeconds = roundClock.getUsed() / 1000;


        recordRoundStats();


        String[] lines = new String[6];


        lines[0] = Game.getText(190);
        lines[1] = footerText;


        lines[2] = Game.getText(15);
        lines[3] = Game.formatTime(elapsedSeconds);
        if (!practice) {
          if (bonusEarned) {

            // A stored value of 0 means no record yet, so the first win always stores its time;
            // after that the smaller time is kept (a record of 95 and a run of 80 give 80).
            game.modeBestTimes[4] = (short) ((game.modeBestTimes[4] == 0) ? elapsedSeconds : Game.min(game.modeBestTimes[4], elapsedSeconds));


            lines[4] = Game.getText(177);
            lines[5] = Game.formatTime(game.modeBestTimes[4]);
          }
        }

        game.showPairs(lines, null);
        state = 12;

        Game.setSoftKeys((byte) 2, (byte) -1);
        break;


      case 12:
        // Waits until `game` is ready before starting the closing scroll.
        if (game.updatePopup()) {
          game.startTransitionOut();
          state = 14;
        }
        break;

      case 13:
        roundClock.animate(delta);
        if (Game.isKeyPressed(19)) {
          if (roundClock.isDepleted()) {
            ((Widget) null).visible = false;
            this.board.visible = true;


            // Refills the clock only after it has run out and key 19 is pressed: 10000 at
            // difficulty 2, 15000 at difficulty 3, and 20000 for any other difficulty.
            roundClock.setCapacity((difficulty == 2) ? 10000 : ((difficulty == 3) ? 15000 : 20000));
            roundClock.show();
            state = ST_PLAYING;
          }
        }
        break;

      case 14:

      {
        hScrollBar.visible = false;
        vScrollBar.visible = false;


        if (!game.isTransitionDone()) {
          break;
        }

        // A won round, or one finished at 100 percent completion outside practice, goes straight
        // to nextScreen; any other round shows a prompt and moves to state 15.
        if (resultWon || (!practice && completion == 100)) {
          nextScreen();
          break;
        }
        game.startList(Game.getText(213), game.confirmChoices, 0);
        Game.setSoftKeys((byte) 0, (byte) -1);
        state = 15;
        endShown = true;
        break;
      }

      case 15:

        // State 15 passes every later frame to handleInput.
        handleInput();
        break;
    }


  }


    /*
     * A screen that runs several small puzzle levels and records their results. Painting draws a
     * scrolled grid of cells, clipped to the board viewport, then overlays that depend on `state`. A
     * minesweeper-style grid is kept in `cells`, where a cell's `badgeCount` is its neighbouring-mine
     * count and any value above 8 marks a mine. `startLevel` sets `level` and the first state, and
     * `nextScreen` moves on after a round. `recordRoundStats` folds the round into the shared statistics and
     * unlock flags on `game`, and `unloadScreen` drops that level's resources. `level` and `state`
     * together choose the behaviour throughout, so both must be set before painting or unloading.
     */
    static SpriteSheet noughtsSheet;
    public static byte selectedSlot;
    private byte nextPhase;
    private byte prevPhase;
    public SpriteSheet backdrop;
    private BaseScreen firstLayer;
    private BaseScreen secondLayer;
    private boolean hasPendingExit;
    private BaseScreen baseLayer;
    private BaseScreen overlayLayer;
    private BaseScreen frontLayer;
    private BaseScreen backLayer;
    private int tick;
    /**
     * Not set or read anywhere.
     */
    private Sprite spriteB;
    private int hintTicks;
    private short[] gridXs;
    private boolean roundDrawn;
    private ListItem[] listItems;
    private byte trackIndex;
    private LevelObject[] effects;
    private SpriteSheet infoFont;
    private SpriteSheet arrowSheet;
    private boolean showStatus;
    public boolean autoSave;
    private static int timeCount;
    private boolean won;
    private int newUnlocks;
    public static byte level;
    public static SpriteSheet activeFont;
    private int bonusIndex;
    private static boolean inProgress;
    static int roundStage;
    private static int roundNode;
    private static int lastY;
    public static int startStage;
    /**
     * Maps a track index to the sound id that `playTrack` plays. Levels 5 to 14 index it with
     * `level - 5`.
     */
    public static int lastSound;

    /**
     * In state 15 the whole 240x320 screen is filled with one colour and nothing else is drawn.
     * Otherwise the cells are drawn in board coordinates inside the board's viewport, followed by
     * the cursor, the panel and the overlays for the current state.
     */
    private void paintMines(TranslatedGraphics g) {
        if (state == 15) {
            g.setColor(2771578);
            g.fillRect(0, 0, 240, 320);
            game.paintButtonList();
            return;
        }
        // Clips to the board's viewport: its position, width and height on screen.
        g.pushClip(board.getX(0), board.getY(0), board.width, board.height);
        // Shifts drawing by the scroll origin so cell positions can be used as they are. The clip
        // pushed just before stays in screen coordinates.
        g.translate(-board.offset.x, -board.offset.y);
        for (int cell = 0; cell < cellCount; cell++) {
            // Gets the far corner (x + gridCellWidth, y + cellHeight) rather than a width and height.
            // Cells wholly outside the viewport are skipped.
            if (g.intersectsClip(
                    cells[cell].getX(0),
                    cells[cell].getY(0),
                    cells[cell].getX(0) + gridCellWidth,
                    cells[cell].getY(0) + cellHeight)) {
                cells[cell].paintContent(g);
            }
        }
        // Undoes the translation before popping the clip, so that later drawing is back in screen
        // coordinates.
        g.translate(board.offset.x, board.offset.y);
        g.popClip();

        if (this.hScrollBar.visible) {
            this.hScrollBar.paint(g);
        }
        if (this.vScrollBar.visible) {
            this.vScrollBar.paint(g);
        }

        // The highlight colour depends on `currentPlayer`: player 0 takes `Widget2.COLOR_HIGHLIGHT` and any
        // other player takes `COLOR_AMBER`. It is copied one component at a time into `highlightColor`,
        // which state 5 then uses through `setColor`.
        Vibration color = currentPlayer == 0 ? Widget2.COLOR_HIGHLIGHT : Widget2.COLOR_AMBER;
        this.highlightColor.red = color.red;
        this.highlightColor.green = color.green;
        this.highlightColor.blue = color.blue;

        switch (state) {
            case 1:
                Game.darkenScreen(0, 0, 240, 320, 0, 192);

                Game.menuFont.setPalette(Graphics.HCENTER);
                Game.menuFont.drawText(Game.currentGraphics, Game.getText(6), 120, 20, 17);

                Game.menuFont.setPalette(0);
                Game.menuFont.lineSpacing = 4;

                // Page 0 shows text 223 on its own. Any other page shows text 224 and also places
                // `introSprite` as a marker below it.
                if (this.introPage == 0) {
                    String introText = Game.getText(223);
                    short[] lines = Game.menuFont.wrapText(introText, 220, false);
                    Game.menuFont.drawText(
                            Game.currentGraphics,
                            introText,
                            lines,
                            120,
                            50,
                            0,
                            -1,
                            17,
                            -1
                    );
                } else {
                    String introText = Game.getText(224);
                    short[] lines = Game.menuFont.wrapText(introText, 220, false);
                    Game.menuFont.drawText(
                            Game.currentGraphics,
                            introText,
                            lines,
                            120,
                            50,
                            0,
                            -1,
                            17,
                            -1
                    );
                    // Place the marker below the wrapped text block
                    int y = 50 + (lines[0] * Game.menuFont.getHeight()
                            + (lines[0] - 1) * Game.menuFont.getSpacing()) + 20;
                    // `lines[0]` is used as the wrapped line count. For example, 3 lines with a
                    // line height of 12 and spacing of 4 give y = 50 + (36 + 8) + 20 = 114.
                    this.introSprite.x = 120;
                    this.introSprite.y = y;
                    this.introSprite.draw();
                }

                game.drawMessage(Game.currentGraphics, Game.getText(209), 120, 290, 3);
                break;
            case ST_PLAYING:
                // While `busy` is set and `cursorBlink` has stopped, a frame is drawn around the cell
                // at column `currentPlayer` and row `cursorRow`. The frame's inset is 1/20 of the
                // cell width, at least 1: a 30-pixel cell gets 1 and a 60-pixel cell gets 3.
                if (busy && cursorBlink.isVisible()) {
                    int inset = Game.max(1, gridCellWidth / 20);

                    g.setColor(this.highlightColor);
                    g.pushClip(board.position.x, board.position.y, board.width, board.height);

                    // Converts grid coordinates to screen coordinates. For example, with
                    // position.x 10, offset.x 0, column 2 and width 30, the frame starts at x =
                    // 70.
                    Game.fillFrame(
                            board.position.x - board.offset.x + cursorCol * gridCellWidth,
                            board.position.y - board.offset.y + cursorRow * cellHeight,
                            gridCellWidth,
                            cellHeight,
                            inset,
                            inset,
                            inset,
                            inset
                    );

                    g.popClip();
                }
                break;
            case 14:
                // Blanks the screen to black once the scroll has finished.
                if (game.isTransitionDone()) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                break;
            default:
                break;
        }

        // State 12 hands painting to `game.paintOverlay` and returns, so the status line below is
        // never drawn over it.
        if (state == 12) {
            game.paintOverlay(g);
            return;
        }

        // Draws text 14 followed by `shownSeconds` formatted as a time on the left, and text 13 followed
        // by `itemsLeft` on the right.
        if (busy) {
            Game.textFont.drawText(Game.currentGraphics, Game.getText(14) + Game.formatTime(shownSeconds), 30, 290, 20);
            Game.textFont.drawText(Game.currentGraphics, Game.getText(13) + String.valueOf(itemsLeft), 210, 290, 24);
        }
    }

    /**
     * Pads each side by 1/20 of the label width, with a minimum of 1. A 40-pixel label gets 2 on
     * each side, giving 44.
     */
    private int paddedWidth() {
        int padding = Game.max(1, bigLabel.frameWidth(0) / 20);
        return bigLabel.frameWidth(0) + (padding << 1);
    }

    /**
     * The padding comes from the label's width, not its height. Both dimensions therefore grow by
     * the same amount.
     */
    private int paddedHeight() {
        int padding = Game.max(1, bigLabel.frameWidth(0) / 20);
        return bigLabel.frameHeight(0) + (padding << 1);
    }

    /**
     * Returns two and a half times the label width, rounded down. For example, 16 gives (16 * 5)
     * >> 1 = 40, and 15 gives 37.
     */
    private int halfWidth() {
        return (bigLabel.frameWidth(0) * 5) >> 1;
    }

    /**
     * Returns two and a half times the label height, rounded down, in the same way as the width.
     */
    private int halfHeight() {
        return (bigLabel.frameHeight(0) * 5) >> 1;
    }

    /**
     * Adds one mine to a cell that is not already a mine. Every in-bounds cell of the 3x3 block
     * around it is then incremented, including the mine cell itself, so a new mine ends with a
     * value of 10. This is why mines are tested with `> 8` and not `== 9`. At least one cell must
     * have a value of 8 or less, or the retry loop never ends.
     */
    private void placeMine() {
        int randomCell;
        do {
            randomCell = Game.rand(cellCount);
        } while (cells[randomCell].badgeCount > 8);

        // Cells are stored row by row. With 8 columns, index 19 is x = 3, y = 2.
        int cellX = randomCell % columns;
        int cellY = randomCell / columns;

        cells[randomCell].badgeCount = 9;

        for (int offsetY = -1; offsetY <= 1; offsetY++) {
            for (int offsetX = -1; offsetX <= 1; offsetX++) {
                // Neighbours are checked against both axes. Without this, a cell on the right edge
                // would wrap around to the first cell of the next row.
                if (cellX + offsetX < 0 || cellX + offsetX >= columns
                        || cellY + offsetY < 0 || cellY + offsetY >= rows) {
                    continue;
                }
                cells[randomCell + offsetX + offsetY * columns].badgeCount++;
            }
        }
    }

    private void dumpCellCounts() {
        for (int row = 0; row < rows; row++) {
            String line = "";

            for (int col = 0; col < columns; col++) {
                line += " " + cells[row * columns + col].badgeCount;
            }
        }
    }

    /**
     * Reveals one cell and flood-fills out from cells with no neighbouring mines. While `firstReveal` is
     * set, a mine found under the revealed cell is moved elsewhere instead of ending the round.
     * Hitting a mine with `firstReveal` clear sets state 10 and stops without counting the cell.
     */
    private void revealCell(int cellX, int cellY) {
        int index = cellY * columns + cellX;

        // A cell already marked 1 stops here. This is what keeps the recursive flood fill from
        // revisiting cells.
        if (cells[index].animState == 1) {
            return;
        }

        cells[index].animState = 1;

        if (cells[index].badgeCount > 8) {
            if (!firstReveal) {
                state = 10;
                return;
            }
            // The mine is moved to another cell and the counts around this cell are rebuilt
            placeMine();
            dumpCellCounts();
            int x = index % columns;
            int y = index / columns;
            // Rebuilds this cell's count from nothing. A neighbour that is a mine adds 1 here. Any
            // other neighbour loses 1, because this cell no longer counts as a mine next to it.
            // For example, a neighbour showing 2 that bordered only this mine and one other drops
            // to 1.
            cells[index].badgeCount = 0;
            for (int j = -1; j <= 1; j++) {
                for (int i = -1; i <= 1; i++) {
                    if ((j != 0 || i != 0) && x + i >= 0 && x + i < columns && y + j >= 0 && y + j < rows) {
                        int idx = index + i + j * columns;
                        if (cells[idx].badgeCount > 8) {
                            cells[index].badgeCount++;
                        } else {
                            cells[idx].badgeCount--;
                        }
                    }
                }
            }
            // `safeCellsLeft` counts the safe cells still to be revealed. It is decremented once for
            // each cell revealed here, whichever branch ran.
            safeCellsLeft--;
            game.playEffect(19);
        } else {
            safeCellsLeft--;
        }

        // A cell with no neighbouring mines reveals its eight neighbours recursively. The
        // recursion depth can grow with the size of the empty region.
        if (cells[index].badgeCount == 0) {
            for (int offsetY = -1; offsetY <= 1; offsetY++) {
                for (int offsetX = -1; offsetX <= 1; offsetX++) {
                    if (cellX + offsetX < 0
                            || cellX + offsetX >= columns
                            || cellY + offsetY < 0
                            || cellY + offsetY >= rows
                            || offsetX == 0 && offsetY == 0) {
                        continue;
                    }
                    // Neighbours whose `animState` value is 4 are left alone by the flood fill.
                    if (cells[(cellY + offsetY) * columns + cellX + offsetX].animState == 4) {
                        continue;
                    }
                    revealCell(cellX + offsetX, cellY + offsetY);
                }
            }
        }

        // Cleared after every reveal that does not end the round. Mine relocation therefore
        // applies only to the first reveal after `firstReveal` is set, including the nested calls within
        // it.
        firstReveal = false;
    }

    private void finishLevelShort() {
        showResult(false);
    }

    /**
     * Enters state 5 and starts the selection on `game`. It passes the position of
     * `boardView.selected` within `blocks`, found by identity, or -1 when nothing is selected. If
     * the selected block is not in the first `blockCount` entries, `blockCount` itself is passed.
     * It then plays effect 17 and writes flag value 3 or 1, depending on `autoSave`.
     */
    private void showResult(boolean selectable) {
        state = 5;

        if (this.boardView.selected == null) {
            game.startSelect(this.boardView.blocks, this.boardView.blockCount, -1, selectable);
        } else {
            int idx = 0;
            while (idx < this.boardView.blockCount && this.boardView.selected != this.boardView.blocks[idx]) {
                idx++;
            }
            game.startSelect(this.boardView.blocks, this.boardView.blockCount, idx, selectable);
        }

        game.playEffect(17);
        if (this.autoSave) {
            Game.setSoftKeys((byte) 2, (byte) 3);
        } else {
            Game.setSoftKeys((byte) 2, (byte) 1);
        }
    }

    /**
     * Drops the current level's assets so the garbage collector can reclaim them, and resets the
     * shared hint timer. Level 4 calls `loadAllSounds`, while the other levels call
     * `stopPlaying`. Levels 5 to 14 share one branch. `clearScreen` runs last for every
     * level, including unknown ones.
     */
    private void unloadScreen() {
        switch (level) {
            case 0: {

                game.stopPlaying();

                this.largeFont = null;

                if (statusLabel != null) {
                    statusLabel.reset();
                }

                if (this.cards != null) {
                    // Assumes `cards` has at least 9 entries; null entries are skipped.
                    for (int i = 0; i < 9; i++) {
                        if (this.cards[i] != null) {
                            this.cards[i].reset();
                        }
                    }
                }
            }
                break;
            case 1: {

                game.stopPlaying();

                if (statusLabel != null) {
                    statusLabel.reset();
                }

                if (this.boardView != null) {
                    this.boardView.release();
                    this.boardView = null;
                }

                if (this.effects != null) {
                    this.effects = null;
                }

                activeFont = null;
                this.introSprite = null;
                this.infoFont = null;

                break;
            }
            case 2: {

                game.stopPlaying();

                if (statusLabel != null) {
                    statusLabel.reset();
                }

                this.puzzleTiles = null;
                this.boardTemplate = null;
                this.backgroundImage = null;
                this.connectorLine = null;

                activeFont = null;
                this.arrowUp = null;
                this.arrowDown = null;
                this.arrowLeft = null;

                this.arrowRight = null;

                this.arrowSheet = null;
                this.helpTile = null;
                break;
            }
            case 3: {

                game.stopPlaying();

                if (this.pieces != null) {
                    for (int i = 0; i < this.pieceCount; i++) {
                        if (this.pieces[i] != null) {
                            this.pieces[i].reset();
                        }
                    }
                    this.pieces = null;
                }

                if (statusLabel != null) {
                    statusLabel.reset();
                }

                this.cursorBlink = null;
                this.cardSheet = null;

                break;
            }
            case 4: {

                game.loadAllSounds();

                if (this.board != null) {
                    this.board.clearScreen();
                }

                if (statusLabel != null) {
                    statusLabel.reset();
                }

                this.cells = null;
                this.cursorBlink = null;
                this.bigLabel = null;
                activeFont = null;
                this.introSprite = null;
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {

                game.stopPlaying();

                if (this.boardView != null) {
                    this.boardView.release();
                    this.boardView = null;
                }

                activeFont = null;
                // The menu state is cleared only when memory is not low.
                if (!Game.isPopupClosed()) {
                    game.clearPopupState();
                }

                // Asks for a collection right after the board view is dropped, as it is the
                // largest object released here.
                System.gc();
                break;
            }
            default:
                break;
        }
        clearScreen();
    }

    /**
     * Each level has a set of states in which the music is left as it is. In any other state the
     * level's own sound or track is started.
     */
    private void requestMusic() {
        switch (level) {
            case 0: {
                if (state == 9 || state == 10 || state == 11 || state == 12) {
                    return;
                }
                game.playSound(8);
                break;
            }
            case 1: {
                if (state == 9 || state == 13 || state == 14 || state == 16) {
                    return;
                }
                playTrack(trackIndex);
                break;
            }
            case 2: {
                if (state == 9 || state == 13 || state == 14) {
                    return;
                }
                game.playSound(1);
                break;
            }
            case 3: {
                if (state == 9 || state == 10 || state == 12) {
                    return;
                }
                game.playSound(1);
                break;
            }
            case 4: {
                if (state == 11 || state == 12 || state == 14 || state == 15) {
                    return;
                }
                game.playSound(8);
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                if (state == 4 || state == 6) {
                    return;
                }
                playTrack(level - 5);
                break;
            }
            default:
                break;
        }
    }

    /**
     * `i` must be a valid index into `keyOrder`. The sound id is stored in `lastSound` after it
     * starts playing.
     */
    private static void playTrack(int i) {
        game.playSound(keyOrder[i]);
        lastSound = keyOrder[i];
    }

    /**
     * For levels 5 and above, `sceneNumber` holds `level - 5`. Level 7, for example, gives 2, which
     * `recordRoundStats` later uses as the index into `levelPlays` to `levelExtrasFound`.
     */
    private void startLevel(byte bLevel, boolean practice, byte bDifficulty) {
        this.practice = practice;
        this.difficulty = bDifficulty;
        level = bLevel;
        startedLevel = bLevel;
        if (bLevel >= 5) {
            this.sceneNumber = (byte) (bLevel - 5);
        }
        openLoader(6, 1, 16);
        inProgress = false;
        // The stage and node on the map when the round starts; recordRoundStats advances the story only
        // when they are the frontier (Game.isFrontier compares them with startStage/reachedNode).
        roundStage = currentStage;
        roundNode = selectedNode;
    }

    /**
     * A practice round skips `finishRound` and the bonus check and goes straight to state 4.
     * Otherwise state 13 is used when the bonus log has entries, and level selection when it does
     * not.
     */
    private void nextScreen() {
        if (this.practice) {
            openLoader(4, 2, 5);
            return;
        }
        finishRound();
        if (bonusCount > 0) {
            openLoader(13, 4, 5);
            return;
        }
        handleLevelSelect();
    }

    /**
     * Opens the map again after a story round, as the post-round prompt's last choice does: with
     * `endResult` 1 the map loader runs `refreshMaxNode` and the map goes on with the stage's track.
     * The bonus screen or the level selection that nextScreen runs next may retarget the loader;
     * when the selection only picks the world map (a new stage reached), this load shows it.
     */
    private void finishRound() {
        endResult = 1;
        enterLoadingState();
    }

    /**
     * A practice round records nothing. It only steps `demoScene` while an exit is pending,
     * wrapping it from 10 back to 0. Every other round updates play counts, progress flags, the
     * per-level statistics and unlocks, rolls for a bonus, logs new unlocks and saves.
     */
    private void recordRoundStats() {
        if (this.practice) {
            if (hasPendingExit) {
                Game.demoScene++;
            }
            if (Game.demoScene == 10) {
                Game.demoScene = 0;
            }
            return;
        }
        // The callers set bonusEarned and elapsedSeconds for the round that just ended.
        won = bonusEarned;
        timeCount = elapsedSeconds;

        game.sessionRounds++;
        // `bestSessionRounds` keeps the highest `sessionRounds` ever reached.
        if (game.sessionRounds > game.bestSessionRounds) {
            game.bestSessionRounds = game.sessionRounds;
        }

        // Snapshot taken before any `markUnlocked` call, so that the XOR below finds exactly the
        // flags set during this round.
        int previousFlags = game.unlockBits;
        if (won && difficulty == 5 && !game.isUnlocked((byte) 5)) {
            game.markHardWin(level);
            boolean allCollected = true;
            for (int i = 0; i < 15; i++) {
                allCollected &= game.hasHardWin((byte) i);
            }
            if (allCollected) {
                game.markUnlocked((byte) 5);
            }
            String beat = "Beat : ";

            for (int i = 0; i < 15; i++) {
                if (game.hasHardWin((byte) i)) {
                    beat = beat + " ," + i;
                }
            }
        }
        if (!game.isUnlocked((byte) 10) && completion == 99) {
            game.markUnlocked((byte) 10);
        }
        // A win raises a level's stored difficulty to `difficulty + 1`, but only while
        // `difficulty` is below 4. Levels 5 to 7 first check flag `level + 3`: level 6, for
        // example, checks flag 9, and a zero value there is set to 2 instead.
        if (won) {
            if (level < 5) {
                if (difficulty < 4) {
                    game.setDifficulty(true, level, (byte) (difficulty + 1));
                }
            } else if (level - 5 < 3 && game.getDifficulty(true, (byte) (level + 3)) == 0) {
                game.setDifficulty(true, (byte) (level + 3), (byte) 2);
            } else if (difficulty < 4) {
                game.setDifficulty(true, level, (byte) (difficulty + 1));
            }
        }

        switch (level) {
            case 0: {
                game.modePlays[0]++;
                if (won) {
                    game.markUnlocked((byte) 3);
                    game.modeWins[0]++;
                    // A stored time of 0 means no record yet, so the first time is taken as it is.
                    // After that the smaller time is kept.
                    game.modeBestTimes[0] = (short) ((game.modeBestTimes[0] == 0) ? timeCount : Game.min(game.modeBestTimes[0], timeCount));
                    if (this.difficulty == 5) {
                        game.markUnlocked((byte) 8);
                    }
                }
                if (this.roundDrawn) {
                    game.noughtsDraws++;
                }
                game.modeTotalTimes[0] += timeCount;
                break;
            }
            case 1: {
                game.modePlays[1]++;
                if (won) {
                    if (timeCount < 30) {
                        game.markUnlocked((byte) 12);
                    }

                    if (!this.boardView.lost && this.difficulty == 5) {
                        game.markUnlocked((byte) 15);
                    }

                    game.modeWins[1]++;
                    game.modeBestTimes[1] = (short) ((game.modeBestTimes[1] == 0) ? timeCount : Game.min(game.modeBestTimes[1], timeCount));
                }
                game.modeTotalTimes[1] += timeCount;
                break;
            }
            case 2: {
                game.modePlays[2]++;
                game.modeWins[2]++;
                game.modeBestTimes[2] = (short) ((game.modeBestTimes[2] == 0) ? timeCount : Game.min(game.modeBestTimes[2], timeCount));

                game.modeTotalTimes[2] = game.modeTotalTimes[2] + timeCount;

                if (timeCount < 45) {
                    game.markUnlocked((byte) 4);
                }

                if (this.difficulty == 5) {
                    game.markUnlocked((byte) 14);
                }
                break;
            }
            case 3: {
                if (this.moveCount <= 25 && this.difficulty == 4) {
                    game.markUnlocked((byte) 6);
                }

                game.modePlays[3]++;
                game.modeWins[3]++;
                game.modeBestTimes[3] = (short) ((game.modeBestTimes[3] == 0) ? timeCount : Game.min(game.modeBestTimes[3], timeCount));
                game.modeTotalTimes[3] = game.modeTotalTimes[3] + timeCount;
                break;
            }
            case 4: {
                game.modePlays[4]++;
                if (won) {
                    game.markUnlocked((byte) 1);
                    game.modeWins[4]++;
                    game.modeBestTimes[4] = (short) ((game.modeBestTimes[4] == 0) ? timeCount : Game.min(game.modeBestTimes[4], timeCount));
                }

                if (won && !this.hasMoved && this.difficulty == 5) {
                    game.markUnlocked((byte) 11);
                }

                game.modeTotalTimes[4] = game.modeTotalTimes[4] + timeCount;
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                // Any exception here is caught and ignored. A failure skips the remaining checks
                // for the shared levels, but the bonus roll and the save below still run.
                try {
                    game.markUnlocked((byte) 0);
                    game.levelPlays[this.sceneNumber]++;
                    game.levelBestTimes[this.sceneNumber] = (short) ((game.levelBestTimes[this.sceneNumber] == 0) ? timeCount : Game.min(game.levelBestTimes[this.sceneNumber], timeCount));

                    game.levelTotalTimes[this.sceneNumber] = game.levelTotalTimes[this.sceneNumber] + timeCount;
                    game.levelObjectsFound[this.sceneNumber] = game.levelObjectsFound[this.sceneNumber] + this.boardView.blockCount;
                    game.levelExtrasFound[this.sceneNumber] = game.levelExtrasFound[this.sceneNumber] + this.boardView.bonusCount;

                    if (timeCount < 30) {
                        game.markUnlocked((byte) 2);
                    }

                    if (this.boardView.extraKind >= 0) {
                        // `extraKind - 25` is used as a reward index. Unlock 7 needs all of rewards 0
                        // to 4.
                        game.markReward((byte) (this.boardView.extraKind - 25));
                        boolean allRewardsFound = true;
                        for (int i = 0; i < 5; i++) {
                            if (!game.hasReward((byte) i)) {
                                allRewardsFound = false;
                                break;
                            }
                        }
                        if (allRewardsFound) {
                            game.markUnlocked((byte) 7);
                        }
                    }

                    boolean allLevelsPlayed = true;
                    // Unlock 9 needs every one of the ten `levelPlays` counters to be at least 1.
                    for (int i = 0; i < 10; i++) {
                        if (game.levelPlays[i] < 1) {
                            allLevelsPlayed = false;
                            break;
                        }
                    }
                    if (allLevelsPlayed) {
                        game.markUnlocked((byte) 9);
                    }

                    if (this.boardView.allBonuses) {
                        game.markAllExtras((byte) (level - 5));
                        boolean allScenesMatched = true;
                        for (int i = 0; i < 9; i++) {
                            if (!game.hasAllExtras((byte) i)) {
                                allScenesMatched = false;
                                break;
                            }
                        }
                        if (allScenesMatched) {
                            game.markUnlocked((byte) 17);
                        }
                    }
                    if (!this.boardView.lost) {
                        game.markUnlocked((byte) 13);
                    }
                } catch (Exception e) {
                }
                break;
            }
            default:
                break;
        }

        if (won) {
            // Each confirmed roll advances `reachedNode`. Once it has reached 3, the next confirmed
            // roll increments `startStage` and resets `reachedNode` to 0: for example, 0, 1, 2, 3,
            // then 0 with the stage raised.
            storyAdvanced = Game.isFrontier(roundStage, roundNode);
            if (this.storyAdvanced) {
                if (reachedNode < 3) {
                    reachedNode++;
                    lastY++;
                } else {
                    startStage++;
                    reachedNode = 0;
                }
            }
        }

        // Collect the unlock bits that changed during this round
        newUnlocks = previousFlags ^ game.unlockBits;
        // Only `bonusIndex` is reset here, and `bonusCount` keeps growing. `bonusLog` therefore
        // needs room for every new unlock still held. For example, flags that go from 0101 to 0111
        // log bit 1.
        bonusIndex = 0;
        for (int bit = 0; bit < 18; bit++) {
            if ((newUnlocks >> bit & 1) == 1) {
                this.bonusLog[this.bonusCount++] = bit;
            }
        }

        // Saved last, so the statistics, flags and unlocks from every branch above are included.
        game.saveStats();
    }

    /**
     * Level 4 also accepts input in state 6. Every level accepts input once the end has been
     * shown.
     */
    public final boolean isInputLocked() {
        switch (level) {
            case 4: {
                return (state != 6) && !endShown;
            }
            default: {
                return !endShown;
            }
        }
    }


    /**
     * Runs one screen's staged resource loading, menu layout and map camera set-up. openLoader records a
     * target state, a loader group and a last step, then passes 10 to Game.goToScene. handleLoadTick
     * is then called once per tick. Each call runs one step of the chosen group and advances loadStep,
     * and once loadStep passes loadCount it hands nextState to Game.goToScene. setupScene builds the
     * digit sprites, the menu widgets and the sharedLabel widget, and advanceFrame and paintBackground
     * animate and draw them. layoutView turns the margins into the cached view rectangle, and
     * setupMap places the map camera for the current stage.
     */
   static SpriteSheet sharedSheet;
   private byte stateFlag;
   private Widget2 titleWidget;
   private byte subState;
   private byte prevState;
   private boolean continueAllowed;
   private ListItem cursorItem;
   private ListItem headItem;
   private ListItem tailItem;
   private Widget2[] menuWidgets;
   private ListItem markItem;
   private ListItem nextItem;
   private ListItem prevItem;
   private ItemList backupItems;
   /**
    * Set to text 239 while loading; not read anywhere.
    */
   private static String champsString = "";
   private static int savedIndex = -1;
   private static int savedOffset = -1;
   private int total;
   private int bonus;
   /**
    * These three tables each hold five entries, one per index from 0 to 4.
    */
   private static short[] stepCounts = {1, 1, 2, 2, 2};
   private static short[][] ranges = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};
   private short[] values;
   private Widget2 hintWidget;
   private byte sceneIndex;
   private byte boardScene;
   private static byte[] levelFlags;
   private SpriteSheet overlaySheet;
   private SpriteSheet bonusSheet;
   private Widget2 sceneHScrollBar;
   private Widget2 sceneVScrollBar;
   private String sceneName;
   private static int[] soundIds;
   private boolean retry;
   public static byte startedLevel;
   private int pendingCount;
   private boolean cameraEnabled;
   private short marginTop;
   private short marginRight;
   private short marginBottom;
   private short marginLeft;
   private boolean widgetsCreated;
   private int footerHeight;
   /**
    * Static, so one instance is shared by every GameState; setupScene creates it, and
    * showMessage, handleLoadTick and paintBackground use it.
    */
   private static Widget2 sharedLabel;
   private short viewLeft;
   private short viewRight;
   private short viewTop;
   private short viewBottom;
   private static Sprite[] digitSprites;
   /**
    * Loader bookkeeping written by openLoader: loadGroup picks the step sequence, loadStep counts
    * calls, loadCount is the last step that runs and nextState is entered when the sequence ends.
    */
   private int loadGroup;
   private int nextState;
   private int loadStep;
   private int loadCount;
   private static SpriteSheet mapSheet;
   private static int lastRound;
   private static int lastCombo;
   static int currentStage;
   private static boolean dialogOpen;
   private static boolean startAtFrontier;
   private static int mapWidth;
   private static int mapHeight;
   static int endResult;
   private static String headerString;
   public static int currentState;

   /**
    * Polls the menu once; updateButtonList returns -1 while nothing is chosen, so the method
    * then does nothing. Choice 0 restarts the current level with the same retry flag and
    * difficulty. Any other choice goes to state 4 through loader group 2 when continuing is not
    * allowed, to state 13 through group 4 while bonusCount is positive, and otherwise sets
    * endResult to 1 so that group 3 runs refreshMaxNode. endShown is cleared after any choice.
    */
   private void handleInput() {
      int choice = game.updateButtonList();
      if(choice != -1) {
         if(choice == 0) {
            this.startLevel(startedLevel, this.practice, this.difficulty);
         } else if(this.practice) {
            this.openLoader(4, 2, 5);
         } else if(this.bonusCount > 0) {
            this.openLoader(13, 4, 5);
         } else {
            endResult = 1;
            this.enterLoadingState();
         }

         this.endShown = false;
      }
   }

   /**
    * Drops the four digit sprites and the number font so they can be collected; setupMap calls
    * this before building map sprites. A null array is simply left null.
    */
   private static void releaseCache() {
      if(digitSprites != null) {
         for(int i = 0; i < 4; ++i) {
            digitSprites[i] = null;
         }
      }

      digitSprites = null;
      numberFont = null;
   }

   /**
    * Zeroes the margins, builds the digit sprites only when numberFont is loaded, creates four
    * menu widgets from Game's spread and speed tables, creates the static sharedLabel on
    * first use, and then lays everything out against game.screenSize and game.screenCenter.
    */
   private void setupScene(boolean enable, boolean force, int x, int y) {
      this.cameraEnabled = false;
      this.marginLeft = 0;
      this.marginRight = this.marginLeft;
      this.marginTop = 0;
      this.marginBottom = this.marginTop;

      if(numberFont != null) {
         // The background table holds an x,y pair per digit, so digit i reads entries 2i and 2i+1;
         // digit 2 uses table[4] and table[5], and four digits need eight entries.
         int[] table = this.background.getPartPositions(0, null, 0, -1);
         digitSprites = new Sprite[4];

         for(int i = 0; i < 4; ++i) {
            digitSprites[i] = new Sprite(numberFont, 0, 0);
            digitSprites[i].setTrack(i, -1);
            int[] bounds = new int[4];
            numberFont.getFrameBounds(bounds, i, 0, 0, 0, 0);
            digitSprites[i].x = table[i * 2];
            // Adds bounds[1], the second value getFrameBounds writes for frame i, to the table's
            // y.
            digitSprites[i].y = table[i * 2 + 1] + bounds[1];
         }
      }

      this.widgetsCreated = false;
      if(!this.widgetsCreated) {
         for(int i = 0; i < 4; ++i) {
            this.menuWidgets[i] = new Widget2(5, (byte)8);
            this.menuWidgets[i].spread = Game.menuWidgetSpreads[i];
            this.menuWidgets[i].halfWidth = 20;
            this.menuWidgets[i].speed = Game.menuWidgetSpeeds[i];
         }

         this.widgetsCreated = true;
      }

      // Built only once; later calls reuse it, and its origin and width are set again below on
      // every call.
      if(sharedLabel == null) {
         sharedLabel = new Widget2(8, (short)20, (short)1000, null, Game.textFont, new Vibration(16777215), true, (byte)16);
         sharedLabel.startScroll();
         // The same widget is the bottom title the level screens read as statusLabel.
         statusLabel = sharedLabel;
      }

      // Recomputes the view rectangle with zero margins through layoutView.
      this.setOffsets(0, 0);
      int baseY = game.screenSize.y;

      for(int i = 0; i < 4; ++i) {
         this.menuWidgets[i].width = game.screenSize.x;
         this.menuWidgets[i].height = game.screenSize.y << 1;
         // Spreads the widgets at fifths of screenSize.x, then pushes each one away from screenCenter.x
         // by a quarter of screenCenter.x. With screenSize.x 240 and screenCenter.x 120, the positions 48,
         // 96, 144 and 192 become 18, 66, 174 and 222.
         this.menuWidgets[i].position.x = game.screenSize.x * (i + 1) / 5;
         if(this.menuWidgets[i].position.x < game.screenCenter.x) {
            this.menuWidgets[i].position.x -= game.screenCenter.x >> 2;
         } else {
            this.menuWidgets[i].position.x += game.screenCenter.x >> 2;
         }

         this.menuWidgets[i].position.y = baseY;
         // Horizontal speed only; the vertical component is zero.
         this.menuWidgets[i].origin.x = game.screenCenter.x;
         this.menuWidgets[i].origin.y = 0;
         this.menuWidgets[i].triangleHeight = 200;
         this.menuWidgets[i].animate(0);
      }

      sharedLabel.position.x = 120;
      // The sharedLabel sits at y 308 for levels 5 and up and at y 311 for the others.
      if(startedLevel >= 5) {
         sharedLabel.position.y = 308;
      } else {
         sharedLabel.position.y = 311;
      }

      sharedLabel.setWidth(194);
   }

   /**
    * Advances the objects built by setupScene, so setupScene must run first. The digit sprites are
    * stepped under the same numberFont check that created them.
    */
   private void advanceFrame(int time) {
      if(numberFont != null) {
         for(int i = 0; i < 4; ++i) {
            digitSprites[i].advance(time);
         }
      }

      for(int i = 0; i < 4; ++i) {
         this.menuWidgets[i].animate(time);
      }

      if(sharedLabel != null) {
         sharedLabel.animate(time);
      }
   }

   private void paintBackground(TranslatedGraphics graphics) {
      // && binds tighter than ||, so the solid fill is used when the background is missing, or in
      // state 6 on level 1 or level 5 and up; in every other case the background sheet is drawn.
      if(this.background == null || currentState == 6 && (startedLevel >= 5 || startedLevel == 1)) {
         graphics.setColor(1983599);
         graphics.fillRect(0, 0, 240, 320);
      } else {
         // The background goes to Game.currentGraphics rather than to the graphics passed in.
         this.background.drawFrame(Game.currentGraphics, 0, 0, 0, 0, 0, 0);
      }

      if(numberFont != null) {
         for(int i = 0; i < 4; ++i) {
            digitSprites[i].draw();
         }
      }

      // The frame uses the view rectangle cached by layoutView, so margins must be set through
      // setOffsets or setMargins first. setupScene clears cameraEnabled.
      if(this.cameraEnabled && (startedLevel == 1 || startedLevel >= 5)) {
         graphics.setColor(0);
         if(startedLevel == 3) {
            Game.fillFrame(this.viewLeft, this.viewTop, this.viewWidth, this.viewHeight, 1, 1, 1, 1);
         } else {
            Game.fillFrame(this.viewLeft, this.viewTop, this.viewWidth, this.viewHeight, 1, 1, 1, 1);
         }
      }

      // The sharedLabel text is drawn only in state 6. It relies on the sharedLabel that setupScene
      // created.
      if(currentState == 6) {
         sharedLabel.paintContent(graphics);
      }
   }

   // Recomputes the visible area from the screen size and the current margins.
   private void layoutView() {
      // The footer is the larger of bar height + 4 and one text line, plus the bottom margin. With
      // softKeyHeight 16, lineHeight 14 and marginBottom 0 it is 20, so viewHeight is 300 - marginTop.
      this.footerHeight = Game.max(Game.softKeyHeight + 4, Game.textFont.getHeight()) + this.marginBottom;
      this.viewWidth = (short)(240 - this.marginLeft - this.marginRight);
      this.viewHeight = (short)(320 - this.footerHeight - this.marginTop);
      this.viewLeft = this.marginLeft;
      // Right and bottom are inclusive last pixels, hence the -1. The inner rectangle leaves a
      // one-pixel border, so a 240-wide view gives viewRight 239, areaX 1 and areaWidth 238.
      this.viewRight = (short)(this.viewLeft + this.viewWidth - 1);
      this.viewTop = this.marginTop;
      this.viewBottom = (short)(this.viewTop + this.viewHeight - 1);
      this.areaX = (short)(this.viewLeft + 1);
      this.areaY = (short)(this.viewTop + 1);
      this.areaWidth = (short)(this.viewWidth - 2);
      this.areaHeight = (short)(this.viewHeight - 2);
   }

   /**
    * Forwards the text to the sharedLabel, which must already exist.
    */
   private static void showMessage(String text) {
      sharedLabel.setText(text);
   }

   /**
    * Splits each total between the two sides, and an odd pixel goes right or down: horizontal 5
    * gives left 2 and right 3.
    */
   private void setOffsets(int horizontal, int vertical) {
      this.marginLeft = (short)(horizontal >> 1);
      this.marginRight = (short)(horizontal - this.marginLeft);
      this.marginTop = (short)(vertical >> 1);
      this.marginBottom = (short)(vertical - this.marginTop);
      this.layoutView();
   }

   /**
    * The view fields are cached, so every margin change has to end with layoutView, as here.
    */
   private void setMargins(int left, int right, int top, int bottom) {
      this.marginLeft = (short)left;
      this.marginRight = (short)right;
      this.marginTop = (short)top;
      this.marginBottom = (short)bottom;
      this.layoutView();
   }

   /**
    * Runs exactly one step per call, chosen by loadGroup and loadStep. Step numbers with no case
    * still advance, so those ticks do nothing. The only exceptions are the arrange and travel
    * waits for levels 5 to 14, which keep the same step until the scene finishes. When loadStep
    * exceeds loadCount, nextState is entered, and sound 2 plays if that state is 9.
    */
   private void handleLoadTick() {
      if(this.loadGroup == 0) {
         switch(this.loadStep) {
         case 0:
            // Each step opens one resource set, takes what it needs and releases it before the
            // next set is opened.
            Game.loadResourceSet("/2");
            Game.menuFont = Game.loadSheet(1, 7);
            short[] charMap = (short[])Game.loadResourceObject(2);
            // The character map is object 2 of set /2 and is applied before the space width and
            // palette are set.
            Game.menuFont.setCharMap(charMap);
            Game.menuFont.spaceWidth = 3;
            Game.menuFont.setPalette(0);
            Game.releaseResources();
            Game.loadResourceSet("/1");
            Game.sinTable = (int[])Game.loadResourceObject(0);
            Game.loadResourceObject(1);
            Game.loadResourceObject(2);
            Game.releaseResources();
            break;
         case 1:
            Game.loadResourceSet("/19");
            Game.spriteFont = Game.loadSheet(1, 5);
            Game.softKeySheet = Game.loadSheet(6, 8);
            Game.initSoftKeyFrames();
            this.iconSheet = Game.loadSheet(10, 12);
            Game.releaseResources();
            break;
         case 2:
            Game.loadResourceSet("/20");
            numberFont = Game.loadSheet(5, 17);
            this.sheet = Game.loadSheet(1, 21);
            this.background = Game.loadSheet(2, 22);
            this.footer = Game.loadSheet(3, 23);
            Game.releaseResources();
            break;
         case 3:
            Game.loadResourceSet("/18");
            titleSheet = Game.loadSheet(4, 0);
            Game.releaseResources();
            break;
         case 4:
            headerString = Game.getText(206);
            champsString = Game.getText(239);
            break;
         case 5:
            // The last step flushes resources and then calls loadAllSounds.
            Game.initSounds();
            game.loadAllSounds();
            break;
         default:
            break;
         }

         ++this.loadStep;
      } else if(this.loadGroup == 1) {
         // The label lets the waiting steps for levels 5 to 14 leave without advancing loadStep.
         levelSwitch:
         switch(startedLevel) {
         case 0:
            switch(this.loadStep) {
            case 0:
               Game.loadResourceSet("/19");
               this.noughtsSheet = Game.loadSheet(5, 4);
               Game.releaseResources();
               break;
            case 1:
               this.introSprite = new Sprite(this.noughtsSheet, 0, 0);
               this.introSprite.setTrack(0, -1);
               break;
            case 2:
               soundIds = new int[]{8, 23, 31};
               game.loadSounds(soundIds);
               break;
            default:
               break;
            }

            ++this.loadStep;
            break;
         case 1:
            switch(this.loadStep) {
            case 0:
               Game.loadResourceSet("/19");
               // Set /19 stays open from this step until step 1 releases it after loading the info
               // font.
               activeFont = Game.loadSheet(4, 14);
               break;
            case 1:
               this.infoFont = Game.loadSheet(11, 25);
               this.introSprite = new Sprite(this.infoFont, 0, 0);
               this.introSprite.setTrack(0, -1);
               Game.releaseResources();
               break;
            case 3: {
               sharedLabel.setText(Game.getText(3));
               this.roundClock = new Widget2(0, 0);
               // Requires difficulty of at least 1 and filled objectCounts and findScenes. sceneIndex
               // and boardScene start equal here.
               this.objectCount = objectCounts[this.difficulty - 1];
               itemsLeft = this.objectCount;
               this.finished = false;
               this.boardScene = this.sceneIndex = findScenes[this.difficulty - 1];
               break;
            }
            case 4: {
               // Puts the object count in place of the backslash-q marker, then puts text 23 +
               // boardScene in place of the plain backslash.
               String text = Game.replaceAll(Game.getText(8), "\\q", "" + this.objectCount);
               text = Game.replaceAll(text, "\\", Game.getText(23 + this.boardScene));
               game.showDialog(text, true, 10);
               game.startTransitionIn();
               this.selectedIndex = -1;
               // Step 3 made both values equal, so this moves sceneIndex one past boardScene.
               // The scene built here only supplies objects and differs from the board built at
               // step 8.
               if(this.sceneIndex >= this.boardScene) {
                  ++this.sceneIndex;
               }

               this.boardView = LevelScene.newInstance(this.sceneIndex, (byte)3);
               break;
            }
            case 5:
               this.boardView.prepare();
               // Set /15 is left open for step 6, which reads its bytes and then releases it.
               Game.loadResourceSet("/15");
               break;
            case 6: {
               byte[] data = Game.loadResourceBytesAt(10);
               Game.releaseResources();
               int offset = 0;

               // Skip the id lists of the preceding scenes; a set high bit marks a list of ranges.
               for(int remaining = this.sceneIndex; remaining > 0; --remaining) {
                  // A header byte with the high bit clear is a count followed by that many ids.
                  // With the high bit set, its low seven bits count the two-byte from/to pairs.
                  // Header 3 skips 4 bytes; a header with the high bit set and low bits 2 skips 5.
                  offset += (data[offset] & 128) == 0 ? data[offset] : (data[offset] & 127) << 1;
                  ++offset;
               }

               byte[] ids = null;
               int count = 0;
               // Plain list: copies the count ids that follow the header.
               if((data[offset] & 128) == 0) {
                  count = data[offset];
                  ids = new byte[count];

                  for(int left = count; left > 0; --left) {
                     ++offset;
                     ids[count - left] = data[offset];
                  }
               } else {
                  // Range list: the low seven bits give the number of from/to byte pairs, and each
                  // pair sets count to to - from + 1.
                  for(int rangeCount = data[offset] & 127; rangeCount > 0; --rangeCount) {
                     ++offset;
                     byte from = data[offset];
                     ++offset;
                     byte to = data[offset];
                     count = to - from + 1;
                     ids = new byte[count];

                     for(int id = from; id <= to; ++id) {
                        ids[id - from] = (byte)id;
                     }
                  }
               }

               // The ids go through shuffleBytes before being handed out from the end of the
               // array.
               shuffleBytes(ids, count);

               this.effects = new LevelObject[this.objectCount];

               // Creates objectCount objects, taking ids from the back. Once they run
               // out, each object repeats the previous object's type: with 3 ids and 5 objects,
               // objects 0 to 2 take ids[2], ids[1] and ids[0], and objects 3 and 4 copy object
               // 2's type.
               for(int i = 0; i < this.objectCount; ++i) {
                  if(count > 0) {
                     this.effects[i] = this.boardView.createObject(ids[count - 1]);
                     --count;
                  } else {
                     this.effects[i] = this.boardView.createObject(this.effects[i - 1].frame);
                  }
               }
               break;
            }
            case 7:
               // Only the objects made above are kept. The helper scene is dropped and collection
               // requested before the real board is built at step 8.
               this.boardView.release();
               this.boardView = null;
               System.gc();
               break;
            case 8:
               this.boardView = LevelScene.newInstance(this.boardScene, (byte)3);
               this.boardView.prepare();
               break;
            case 9:
               // Spins until load and then build report true, so this whole step finishes in one
               // tick.
               while(!this.boardView.load()) {
               }

               while(!this.boardView.build()) {
               }
               break;
            case 10:
               // Clears the sprites the scene built: each is released and its references dropped,
               // and the count is set to zero so nothing iterates stale slots.
               for(int i = 0; i < this.boardView.spriteCount; ++i) {
                  this.boardView.sprites[i].rewind();
                  this.boardView.sprites[i].sprite = null;
                  this.boardView.sprites[i] = null;
               }

               this.boardView.spriteCount = 0;
               break;
            case 11:
               for(int i = 0; i < this.objectCount; ++i) {
                  // Puts each prepared object's sprite and type into the board, with an empty
                  // string as the first argument.
                  this.boardView.placeWithSprite("", this.effects[i].sprite, this.effects[i].frame);
               }
               break;
            case 12:
               while(!this.boardView.arrange()) {
               }

               while(!this.boardView.travel()) {
               }
               // Only the objectCount objects placed at step 11 (blocks 0 on) are to be found,
               // as itemsLeft counts; the scene's own objects that arrange added stay as scenery.
               this.boardView.blockCount = this.objectCount;
               break;
            // Steps 13 and 14 do nothing. This step runs only on the sixteenth call of this
            // sequence.
            case 15:
               this.boardView.active = false;
               break;
            default:
               break;
            }

            ++this.loadStep;
            break;
         case 2:
            switch(this.loadStep) {
            case 0:
               Game.loadResourceSet("/19");
               Game.releaseResources();
               break;
            case 1:
               Game.loadResourceSet("/20");
               this.overlaySheet = Game.loadSheet(6, 19);
               this.arrowSheet = this.overlaySheet; // the arrow sheet the level-2 board and its release use
               Game.releaseResources();
               break;
            case 2:
               soundIds = new int[]{1};
               game.loadSounds(soundIds);
               break;
            default:
               break;
            }

            ++this.loadStep;
            break;
         case 3:
            switch(this.loadStep) {
            case 0:
               Game.loadResourceSet("/19");
               this.bonusSheet = Game.loadSheet(3, 2);
               // The memory cards (frame 7 sizes a cell) come from this sheet.
               this.cardSheet = this.bonusSheet;
               this.introSprite = new Sprite(this.bonusSheet, 0, 0);
               this.introSprite.setTrack(0, -1);
               Game.releaseResources();
               break;
            default:
               break;
            }

            ++this.loadStep;
            break;
         case 4:
            switch(this.loadStep) {
            case 0:
               Game.loadResourceSet("/19");
               this.bigLabel = Game.loadSheet(2, 3);
               this.introSprite = new Sprite(this.bigLabel, 0, 0);
               this.introSprite.setTrack(0, -1);
               break;
            case 1:
               Game.releaseResources();
               break;
            default:
               break;
            }

            ++this.loadStep;
            break;
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         // The title and the inclusive sound range are recomputed on every call because locals do
         // not persist between ticks; step 1 needs them. Level 5 gets text 23 and sounds 35 to 37.
         case 14: {
            int firstSound = -1;
            int lastSound = -1;
            switch(startedLevel) {
            case 5:
               this.sceneName = Game.getText(23);
               firstSound = 35;
               lastSound = 37;
               break;
            case 6:
               this.sceneName = Game.getText(24);
               firstSound = 38;
               lastSound = 39;
               break;
            case 7:
               this.sceneName = Game.getText(25);
               firstSound = 40;
               lastSound = 41;
               break;
            case 8:
               this.sceneName = Game.getText(26);
               firstSound = 42;
               lastSound = 43;
               break;
            case 9:
               this.sceneName = Game.getText(27);
               firstSound = 44;
               lastSound = 45;
               break;
            case 10:
               this.sceneName = Game.getText(28);
               firstSound = 46;
               lastSound = 47;
               break;
            case 11:
               this.sceneName = Game.getText(29);
               firstSound = 48;
               lastSound = 50;
               break;
            case 12:
               this.sceneName = Game.getText(30);
               firstSound = 51;
               lastSound = 53;
               break;
            case 13:
               this.sceneName = Game.getText(31);
               firstSound = 54;
               lastSound = 56;
               break;
            case 14:
               this.sceneName = Game.getText(32);
               firstSound = 57;
               lastSound = 58;
               break;
            default:
               break;
            }

            switch(this.loadStep) {
            case 0:
               // The active font is loaded only when sceneNumber equals 9.
               if(this.sceneNumber == 9) {
                  Game.loadResourceSet("/19");
                  activeFont = Game.loadSheet(4, 14);
                  Game.releaseResources();
               }
               break;
            case 1:
               game.showTextPages(firstSound, lastSound, true, 10);
               break;
            case 2:
               // The scene is created from sceneNumber and difficulty, and garbage collection is
               // requested before it loads.
               this.boardView = LevelScene.newInstance(this.sceneNumber, this.difficulty);
               System.gc();
               break;
            case 3:
               this.boardView.prepare();
               break;
            case 4:
               // load and build are called once each and the step advances whatever they return,
               // unlike the loops for level 1.
               this.boardView.load();
               break;
            case 5:
               this.boardView.build();
               break;
            case 6:
               // Stay on this step until the scene reports it is done.
               if(!this.boardView.arrange()) {
                  break levelSwitch;
               }
               break;
            case 7:
               // Like arrange above, this step repeats until travel returns true.
               if(!this.boardView.travel()) {
                  break levelSwitch;
               }
               break;
            case 8:
               // Both widgets are inserted into the board through addSorted.
               this.sceneHScrollBar = new Widget2(2, true, (byte)0, (byte)12);
               this.sceneVScrollBar = new Widget2(2, false, (byte)0);
               this.boardView.setBar(this.sceneHScrollBar);
               this.boardView.setBar(this.sceneVScrollBar);
               break;
            default:
               break;
            }

            ++this.loadStep;
            break;
         }
         default:
            break;
         }
      } else if(this.loadGroup == 2) {
         switch(this.loadStep) {
         case 1:
            // Reloads the background and footer only when one of them is missing, and the number
            // font separately. Repeating this group therefore does not reload sheets that are
            // still held.
            if(this.background == null || this.footer == null) {
               Game.loadResourceSet("/20");
               this.background = Game.loadSheet(2, 22);
               this.footer = Game.loadSheet(3, 23);
               Game.releaseResources();
            }

            if(numberFont == null) {
               Game.loadResourceSet("/20");
               numberFont = Game.loadSheet(5, 17);
               Game.releaseResources();
            }
            break;
         case 3:
            // The title sheet is reloaded here whether or not it is already loaded.
            Game.loadResourceSet("/18");
            titleSheet = Game.loadSheet(4, 0);
            Game.releaseResources();
            break;
         default:
            break;
         }

         ++this.loadStep;
      } else if(this.loadGroup == 3) {
         switch(this.loadStep) {
         case 3:
            Game.loadResourceSet("/4");
            // mapSheet is static and loaded only once, but the overlay is reloaded from set /4 on
            // every run of this step.
            if(mapSheet == null) {
               mapSheet = Game.loadSheet(0, 24);
            }

            mapRoute = Game.loadSheet(1, 24);
            Game.releaseResources();
            // The route view (mapView 1) also needs the opened stage's route art and points.
            if(mapView == 1) {
               loadRouteMap();
            }
            break;
         case 4:
            // endResult is 1 only after handleInput took its final branch, which is the only path
            // that runs refreshMaxNode.
            if(endResult == 1) {
               refreshMaxNode();
            }
            break;
         default:
            break;
         }

         ++this.loadStep;
      } else if(this.loadGroup == 4) {
         switch(this.loadStep) {
         case 2:
            // Loads the title sheet only when it is missing.
            if(titleSheet == null) {
               Game.loadResourceSet("/18");
               titleSheet = Game.loadSheet(4, 0);
               Game.releaseResources();
            }
            break;
         default:
            break;
         }

         ++this.loadStep;
      }

      // loadCount is the last step that runs, so group 3 with loadCount 10 runs steps 0 to 10
      // before switching.
      if(this.loadStep > this.loadCount) {
         Game.goToScene(this.nextState);
         if(this.nextState == 9) {
            game.playSound(2);
         }
      }
   }

   /**
    * Always records the target and loader settings. If both the requested and the current state
    * are 11, it asks for a redraw instead of passing 10, so the next ticks run the new group
    * without the state changing.
    */
   private void openLoader(int state, int group, int lastStep) {
      this.nextState = state;
      this.loadGroup = group;
      this.loadCount = lastStep;
      if(state == currentState && currentState == 11) {
         Game.goToScene(10, true, false);
         return;
      }

      Game.goToScene(10);
   }

   private void enterLoadingState() {
      // Group 3 loads the map sheets at step 3 and runs the ending set-up at step 4, then returns
      // to state 11 after step 10.
      this.openLoader(11, 3, 10);
   }

   /**
    * Runs at loader group 3 step 4 when the map opens again after a round (endResult 1). A won
    * round may have moved the frontier node on, so the route view of the frontier stage lets the
    * player select up to reachedNode again.
    */
   private static void refreshMaxNode() {
      if(currentStage == startStage) {
         maxNode = reachedNode;
      }
   }

   /**
    * Needs mapSheet loaded, since the sprites and the position table come from it. The table holds
    * an x,y pair per stage, and currentStage selects the pair.
    */
   private void setupMap() {
      releaseCache();
      mapScroller = new Sprite(mapSheet, 0, 0);
      mapCursor = new Sprite(mapSheet, 0, 0);
      mapCursor.setTrack(10, -1);
      if(mapSheet != null) {
         mapWidth = mapSheet.frameWidth(1);
         mapHeight = mapSheet.frameHeight(1);
      }

      lastCombo = 0;
      lastRound = 0;
      // currentStage is taken from startStage only on the first call after startAtFrontier is set.
      if(startAtFrontier) {
         currentStage = startStage;
         startAtFrontier = false;
         // Entered from the main menu: the world map, not the route view or exit dialog left open.
         mapView = 0;
      }

      Game.textFont.setPalette(0);
      Game.setSoftKeys((byte)-1, (byte)-1);
      stageMarkers = new int[20];
      stageMarkers = mapSheet.getPartPositions(8, null, 0, -1);
      // Centres the stage on the 240-wide screen, clamps at zero, negates the result into an
      // offset, then stops at the map's right edge. With mapWidth 600: stage x 400 gives -280,
      // stage x 50 gives 0, and stage x 580 gives -460, which is clamped to -360.
      camShiftX = stageMarkers[currentStage << 1] - 240 / 2;
      if(camShiftX < 0) {
         camShiftX = 0;
      }

      if(camShiftX > 0) {
         camShiftX = -camShiftX;
      }

      if(camShiftX < 240 - mapWidth) {
         camShiftX = 240 - mapWidth;
      }

      camTargetX = camShiftX;
      topY = stageMarkers[(currentStage << 1) + 1];
      // A stage y below 266 shows the top of the map; otherwise the map's bottom is aligned with
      // the screen's 320-pixel bottom.
      if(topY < 133 * 2) {
         topY = 0;
      } else {
         topY = 320 - mapHeight;
      }

      // titleBar and bottomText are created together, so checking titleBar alone covers both.
      if(titleBar == null) {
         titleBar = new Widget2(8, (short)20, (short)1000, null, Game.textFont, new Vibration(16777215), true, (byte)16);
         titleBar.startScroll();
         bottomText = new Widget2(8, (short)20, (short)1000, null, Game.textFont, new Vibration(16777215), true, (byte)16);
         bottomText.startScroll();
      }

      // The opening text shows only when reachedNode, startStage and endResult are all zero, and
      // dialogOpen is set with it.
      if(reachedNode == 0 && startStage == 0 && endResult == 0) {
         dialogOpen = true;
         game.showDialog(Game.getText(60), true, 10);
      }

      camSettled = true;
   }

    /**
     * Runs a stage-selection screen with two views: a scrolling world map of ten stages and a route
     * view of up to four nodes inside the highlighted stage. paintMap paints whichever view mapView
     * selects and eases the camera each frame. updateMap reads the keys, moves currentStage or
     * selectedNode through moveTable and linkTable, and opens the chosen screen. Progress is kept in
     * shared statics: startStage is the furthest unlocked stage and reachedNode is the furthest node
     * within it. The route view reads mapSheet, nodePositions and routeCoords, which loadRouteMap fills;
     * leaving the route view clears them. A counted lock (acquireInputLock/releaseInputLock) frees
     * resources and finishes the screen once every hold is released.
     */

    static Sprite menuFont;
    public boolean needsRefresh;
    private short[] sizes;
    private String levelTitle;
    private int currentBonus;
    private int visibleCount;
    private static int displayMode = 1;
    private short[] connectRoutes;
    private short[] stageFlags;
    private Point[] panel;
    private int gameStage;
    private byte[] header;
    private String bestName;
    private String selectedText;
    private Vibration footerColor;
    private int[] mapCounters;
    private int[] tapEffects;
    private int tapCount;
    private int dots;
    private static SpriteSheet routeArt;
    private static SpriteSheet mapRoute;
    private static boolean camSettled;
    private static Sprite mapScroller;
    private static Sprite mapCursor;
    /**
     * setupMap sets this to an offset of zero or less, no lower than 240 - mapWidth when the map
     * is at least 240 wide.
     */
    /**
     * Current horizontal map offset in pixels; it is always zero or negative, so the map only ever
     * slides left.
     */
    private static int camShiftX;
    private static int topY;
    /**
     * Target offset that camShiftX eases toward; camSettled turns true once it is reached, and until
     * then updateMap ignores all input.
     */
    private static int camTargetX;
    private static int mapCursorX;
    private static int mapCursorY;
    /**
     * Index of the highlighted node in the route view; the route-view tables are read at row
     * (currentStage << 2) + selectedNode, giving four node rows per stage.
     */
    private static int selectedNode;
    /**
     * Highest node index the route view lets the player select: reachedNode on the frontier stage,
     * or 3 on a stage already passed.
     */
    private static int maxNode;
    private static int unusedNodeLimit;
    public static int reachedNode;
    static boolean isAutoPlay;
    /**
     * Frame counter for the auto-walk; every 10 frames the cursor moves one route point further.
     */
    private static byte walkTicks;
    /**
     * Number of route points the auto-walk covers; the walk stops when walkTicks / 10 reaches
     * this value.
     */
    private static byte walkPoints;
    /**
     * Flat x,y pairs holding each stage's marker position on the world map, read at (stage << 1)
     * and (stage << 1) + 1.
     */
    private static int[] stageMarkers;
    /**
     * Four node positions stored as x,y pairs.
     */
    private static int[] nodePositions;
    /**
     * Five routes of up to ten x,y points each; a zero or negative entry marks where a route
     * stops.
     */
    private static int[][] routeCoords;
    // 0: world map, 1: route view of the selected stage, 2: exit dialog
    static int mapView;
    private static Widget2 titleBar;
    private static Widget2 bottomText;
    /**
     * Row (stage << 2) + node: [0] is the screen id, which also picks the route-view caption, and
     * [1] is the extra byte passed to startLevel.
     */
    private static int[][] stageScreens;
    /**
     * moveTable[stage][d] gives the neighbouring stage in direction d, or -1 if there is none; d
     * runs 0..3 for keys 3, 4, 1 and 2.
     */
    /**
     * linkTable holds the node-to-node links inside a stage, indexed like stageScreens; a negative entry means there
     * is no neighbour in that direction.
     */
    private static String pendingName;
    /**
     * Number of outstanding acquireInputLock calls; it is shared by all instances, and the
     * constructor resets it to zero.
     */
    private static int lockDepth;
    private boolean gameStarted;

    private static void loadRouteMap() {
        int routePage;
        // Route art comes from the resource of the stage's first node; its screen id minus 5 picks
        // both the resource and the sprite offset.
        Game.loadResourceSet(Game.packPath(routePage = stageScreens[currentStage << 2][0] - 5));
        routeArt = Game.loadSheet(0, routePage + 27);
        Game.releaseResources();
        nodePositions = new int[8];
        routeCoords = new int[5][20];
        // Sprite group 0 supplies the four node positions; groups 1 to 5 below supply the five
        // routes.
        nodePositions = routeArt.getPartPositions(1, nodePositions, 0, 0);
        for (int i = 0; i < 5; i++) {
            routeCoords[i] = routeArt.getPartPositions(1, routeCoords[i], 0, i + 1);
        }
        if (isAutoPlay) {
            // the walk ends at the first empty point of the route
            for (int i = 0; i < 20; i++) {
                if (routeCoords[selectedNode][i] <= 0) {
                    // Turns a flat index into a point count; for example, if the first empty entry
                    // is at index 6 (the x of point 3), the walk covers points 0 to 2 and
                    // walkPoints is 3.
                    walkPoints = (byte) (i / 2);
                    break;
                }
            }
            // Restarting the counter makes the next route-view frames replay the walk from its
            // first point.
            walkTicks = 0;
        }
    }

    private static void paintMap(TranslatedGraphics painter) {
        // Moves 10 pixels per frame and then snaps; for example, going from 0 to -35 passes -10,
        // -20 and -30, then lands on -35 and sets camSettled.
        if (!camSettled) {
            if (Math.abs(camTargetX - camShiftX) > 10) {
                if (camTargetX > camShiftX) {
                    camShiftX += 10;
                } else {
                    camShiftX -= 10;
                }
            } else {
                camShiftX = camTargetX;
                camSettled = true;
            }
        }
        int i = 0;
        int j = 0;
        if (mapView != 0 && mapView != 2) {
            if (mapView == 1) {
                Game.graphics.setColor(0);
                Game.graphics.fillRect(0, 0, 240, 320);
                routeArt.drawFrame(Game.graphics, 0, 0, 0, 0, 0, 0);
                // Only four node rows exist per stage, so an out-of-range index falls back to node
                // 0.
                if (selectedNode > 4) {
                    selectedNode = 0;
                }
                for (i = 0; i < 4; i++) {
                    // Nodes up to maxNode use the unlocked frame 1; later nodes use frame 0.
                    if (i <= maxNode) {
                        mapRoute.drawFrame(Game.graphics, 1, nodePositions[i << 1], nodePositions[(i << 1) + 1], 0, 0, 0);
                    } else {
                        mapRoute.drawFrame(Game.graphics, 0, nodePositions[i << 1], nodePositions[(i << 1) + 1], 0, 0, 0);
                    }
                }
                int lastRoute = maxNode;
                // On a stage already passed, one extra route is drawn; with maxNode 3 this
                // gives routes 0 to 4, all five.
                if (currentStage < startStage) {
                    lastRoute = maxNode + 1;
                }
                for (i = 0; i <= lastRoute; i++) {
                    for (j = 0; j < routeCoords[i].length / 2; j++) {
                        // A route point with a zero y is treated as empty and skipped.
                        if (routeCoords[i][(j << 1) + 1] != 0) {
                            mapRoute.drawFrame(Game.graphics, 2, routeCoords[i][j << 1], routeCoords[i][(j << 1) + 1], 0, 0, 0);
                        }
                    }
                }
                if (isAutoPlay) {
                    // Each frame draws one more point of the walk only every 10 frames, so the
                    // trail and the cursor advance together at step = walkTicks / 10.
                    int step = walkTicks / 10;
                    for (i = 0; i <= step; i++) {
                        mapRoute.drawFrame(Game.graphics, 2, routeCoords[selectedNode][i << 1], routeCoords[selectedNode][(i << 1) + 1], 0, 0, 0);
                    }
                    mapCursor.x = routeCoords[selectedNode][step << 1] - 12;
                    mapCursor.y = routeCoords[selectedNode][(step << 1) + 1] - 42;
                    mapCursor.draw();
                    // Once the last point has been shown, auto-play ends and the soft keys come
                    // back, which lets updateMap read input again.
                    if (++walkTicks / 10 == walkPoints) {
                        isAutoPlay = false;
                        Game.setSoftKeys((byte) 0, (byte) 1);
                    }
                    // Plays a step sound each time the walk reaches a new point.
                    if (walkTicks % 10 == 0) {
                        game.playSound(31);
                    }
                } else {
                    mapCursor.x = nodePositions[selectedNode << 1] - 12;
                    mapCursor.y = nodePositions[(selectedNode << 1) + 1] - 42;
                    mapCursor.draw();
                }
                Game.getText(156);
                String caption;
                // The caption names the kind of screen behind the selected node: ids 0 to 4 map to
                // texts 2 to 6, and anything else uses text 156.
                switch (stageScreens[(currentStage << 2) + selectedNode][0]) {
                case 0:
                    caption = Game.getText(2);
                    break;

                case 1:
                    caption = Game.getText(3);
                    break;

                case 2:
                    caption = Game.getText(4);
                    break;

                case 3:
                    caption = Game.getText(5);
                    break;

                case 4:
                    caption = Game.getText(6);
                    break;

                default:
                    caption = Game.getText(156);
                    break;
                }
                Game.softKeySheet.drawFrame(Game.graphics, 7, 0, 320, 0, 0, 0);
                Game.softKeySheet.drawFrame(Game.graphics, 6, 0, 320, 0, 0, 0);
                titleBar.position.x = 120;
                titleBar.position.y = 310;
                titleBar.setWidth(144);
                titleBar.setText(caption);
                titleBar.paintContent(painter);
                Game.softKeySheet.drawFrame(Game.graphics, 7, 0, 20, 0, 0, 0);
                bottomText.position.x = 120;
                bottomText.position.y = 10;
                bottomText.setWidth(240);
                // Text 23 + stage is the stage name; the world-map title bar uses the same text.
                bottomText.setText(Game.getText(23 + currentStage));
                bottomText.paintContent(painter);
            }
        }
        else {
            // Aligns the map vertically by the current stage marker: a marker above y 266 shows
            // the top edge, otherwise the bottom edge. For example, a mapHeight of 400 gives a
            // topY of -80.
            if ((topY = stageMarkers[(currentStage << 1) + 1]) < 266) {
                topY = 0;
            }
            else {
                topY = 320 - mapHeight;
            }
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 240, 320);
            mapSheet.drawFrame(Game.graphics, 1, camShiftX, topY, 0, 0, 0);
            for (i = 0; i < 10; i++) {
                if (i != currentStage) {
                    // Stages up to startStage use the reached frame 3, and later stages use frame
                    // 2; the current stage is drawn by mapScroller instead.
                    if (i <= startStage) {
                        mapSheet.drawFrame(Game.graphics, 3, camShiftX + stageMarkers[i << 1], topY + stageMarkers[(i << 1) + 1], 0, 0, 0);
                    }
                    else {
                        mapSheet.drawFrame(Game.graphics, 2, camShiftX + stageMarkers[i << 1], topY + stageMarkers[(i << 1) + 1], 0, 0, 0);
                    }
                }
            }

            mapScroller.setTrack(currentStage, -1);
            mapScroller.x = camShiftX;
            mapScroller.y = topY;
            mapScroller.draw();
            // The cursor sits 12 px left of and 21 px above the marker point; mapCursorX and mapCursorY
            // keep that position for the cursor.
            mapCursorX = camShiftX + stageMarkers[currentStage << 1] - 12;
            mapCursorY = topY + stageMarkers[(currentStage << 1) + 1] - 21;
            mapCursor.x = mapCursorX;
            mapCursor.y = mapCursorY;
            mapCursor.draw();
            Game.softKeySheet.drawFrame(Game.graphics, 7, 0, 320, 0, 0, 0);
            Game.softKeySheet.drawFrame(Game.graphics, 6, 0, 320, 0, 0, 0);
            titleBar.position.x = 120;
            titleBar.position.y = 310;
            titleBar.setWidth(144);
            titleBar.setText(Game.getText(23 + currentStage));
            titleBar.paintContent(painter);
            if (mapView == 2) {
                // While the exit dialog is up (mapView 2), its yes/no buttons are painted over
                // the map.
                game.paintButtonList();
            }
        }
        if (dialogOpen) {
            game.paintOverlay(painter);
        }
    }

    private void handleLevelSelect() {
        // Stage 9 is the last one and goes through checkCompletionAndStart instead of a route
        // view.
        if (currentStage < 9) {
            if (storyAdvanced) {
                // A round won at the frontier jumps straight there: the stage becomes
                // startStage and the node becomes reachedNode. With no node reached yet, the world
                // map is shown, and music 13 starts unless state 13 is already current.
                selectedNode = reachedNode;
                currentStage = startStage;
                if (selectedNode != 0) {
                    isAutoPlay = true;
                    mapView = 1;
                    enterLoadingState();
                }
                else {
                    isAutoPlay = true;
                    mapView = 0;
                    if (currentState != 13) {
                        game.playSound(13);
                    }
                }
                storyAdvanced = false;
            }
            else {
                mapView = 1;
                enterLoadingState();
            }
        }
        else {
            checkCompletionAndStart();
        }
    }

    private void checkCompletionAndStart() {
        if (!Game.isAtFinalNode()) {
            // Until the final node is reached, state 9 is loaded and statsMode is set to 2;
            // otherwise the world map is shown.
            openLoader(9, 2, 5);
            statsMode = 2;
        }
        else {
            mapView = 0;
            enterLoadingState();
        }
    }

    private void updateMap(int time) {
        // Input is gated in order: the camera must settle, any route-view auto-walk must finish,
        // and any open overlay must close before the keys are read.
        if (!camSettled) {
            Game.setSoftKeys((byte) -1, (byte) -1);
            return;
        }
        if (isAutoPlay && mapView == 1) {
            return;
        }
        if (dialogOpen) {
            if (game.updatePopup()) {
                dialogOpen = false;
            }
            return;
        }
        // bottomText is advanced under titleBar's null check, so both are assumed to exist
        // together.
        if (titleBar != null) {
            titleBar.advanceScroll(time);
            bottomText.advanceScroll(time);
        }
        if (mapView == 0) {
            Game.setSoftKeys((byte) 0, (byte) 1);
            mapScroller.advance(Game.frameTime);
            mapCursor.advance(Game.frameTime);
            if (Game.debugMode) {
                // Debug hotkeys: B unlocks every stage, and C unlocks the next stage and moves the
                // camera to it.
                if (Game.checkStarPound()) {
                    startStage = 9;
                }
                if (Game.checkTripleOne() && startStage < 9) {
                    currentStage = ++startStage;
                    reachedNode = 0;
                    selectedNode = 0;
                    camSettled = false;
                    // Centres the marker on the 240 px screen and then clamps it. For example,
                    // with a mapWidth of 480, x 300 gives -180, x 400 gives 280 clamped to -240,
                    // and x 50 gives 0.
                    camTargetX = stageMarkers[currentStage << 1] - 120;
                    if (camTargetX < 0) {
                        camTargetX = 0;
                    }
                    if (camTargetX > 0) {
                        camTargetX = -camTargetX;
                    }
                    if (camTargetX < 240 - mapWidth) {
                        camTargetX = 240 - mapWidth;
                    }
                }
            }
            int i = currentStage;
            // If several direction keys are pressed in one frame, the last one checked wins,
            // because each overwrites i.
            if (Game.isKeyPressed(3) && isRouteOpen(0)) {
                i = moveTable[currentStage][0];
                game.playSound(21);
            }
            if (Game.isKeyPressed(4) && isRouteOpen(1)) {
                i = moveTable[currentStage][1];
                game.playSound(21);
            }
            if (Game.isKeyPressed(1) && isRouteOpen(2)) {
                i = moveTable[currentStage][2];
                game.playSound(21);
            }
            if (Game.isKeyPressed(2) && isRouteOpen(3)) {
                i = moveTable[currentStage][3];
                game.playSound(21);
            }
            if (i != currentStage) {
                currentStage = i;
                camSettled = false;
                camTargetX = stageMarkers[currentStage << 1] - 120;
                if (camTargetX < 0) {
                    camTargetX = 0;
                }
                if (camTargetX > 0) {
                    camTargetX = -camTargetX;
                }
                if (camTargetX < 240 - mapWidth) {
                    camTargetX = 240 - mapWidth;
                }
            }
            if (Game.isKeyPressed(18) || Game.isKeyPressed(5) || Game.isKeyPressed(11)) {
                game.playSound(22);
                // The last stage has no route view; its node 0 screen opens directly.
                if (currentStage == 9) {
                    selectedNode = 0;
                    startLevel((byte) stageScreens[(currentStage << 2) + selectedNode][0], false, (byte) stageScreens[(currentStage << 2) + selectedNode][1]);
                }
                else {
                    mapView = 1;
                    game.stopAllLoop();
                    openLoader(11, 3, 10);
                    // On the frontier stage only nodes up to reachedNode are selectable, and the
                    // auto-walk plays only when reachedNode is 0. On any other stage all four
                    // nodes are open and no walk is played.
                    if (currentStage == startStage) {
                        maxNode = reachedNode;
                        selectedNode = reachedNode;
                        if (selectedNode == 0) {
                            isAutoPlay = true;
                        }
                        else {
                            isAutoPlay = false;
                        }
                    }
                    else {
                        isAutoPlay = false;
                        maxNode = 3;
                        selectedNode = 0;
                    }
                }
            }
            if (Game.isKeyPressed(19)) {
                // Key 19 opens the exit dialog with text 234; its answer is handled in the
                // mapView 2 branch below.
                game.showButtonList(Game.getText(234), game.confirmChoices);
                mapView = 2;
            }
        }
        else {
            if (mapView == 1) {
                if (Game.debugMode) {
                    // Debug hotkey C unlocks the next node within the stage, up to node 3.
                    if (Game.checkTripleOne() && reachedNode < 3) {
                        reachedNode++;
                        maxNode++;
                        selectedNode = reachedNode;
                    }
                }
                mapCursor.advance(Game.frameTime);
                // While the walk plays, the soft keys are hidden and no keys are read.
                if (isAutoPlay) {
                    Game.setSoftKeys((byte) -1, (byte) -1);
                    return;
                }
                if (Game.isKeyPressed(18) || Game.isKeyPressed(5) || Game.isKeyPressed(11)) {
                    game.playSound(22);
                    startLevel((byte) stageScreens[(currentStage << 2) + selectedNode][0], false, (byte) stageScreens[(currentStage << 2) + selectedNode][1]);
                }
                if (Game.isKeyPressed(19)) {
                    // Returning to the world map drops the route-view data, so mapSheet,
                    // nodePositions and routeCoords must be loaded again before this view is drawn
                    // next.
                    mapView = 0;
                    routeArt = null;
                    routeCoords = null;
                    nodePositions = null;
                    try {
                        game.stopAllLoop();
                        game.playSound(20);
                        game.playSound(2);
                        Thread.sleep(50L);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                // A link is followed only to a node index of at least 0 and at most maxNode.
                // Each later check reads the updated selectedNode, so two direction keys in one
                // frame can move two steps.
                if (Game.isKeyPressed(3) && linkTable[(currentStage << 2) + selectedNode][0] >= 0 && linkTable[(currentStage << 2) + selectedNode][0] <= maxNode) {
                    selectedNode = linkTable[(currentStage << 2) + selectedNode][0];
                    game.playSound(21);
                }
                if (Game.isKeyPressed(4) && linkTable[(currentStage << 2) + selectedNode][1] >= 0 && linkTable[(currentStage << 2) + selectedNode][1] <= maxNode) {
                    selectedNode = linkTable[(currentStage << 2) + selectedNode][1];
                    game.playSound(21);
                }
                if (Game.isKeyPressed(1) && linkTable[(currentStage << 2) + selectedNode][2] >= 0 && linkTable[(currentStage << 2) + selectedNode][2] <= maxNode) {
                    selectedNode = linkTable[(currentStage << 2) + selectedNode][2];
                    game.playSound(21);
                }
                if (Game.isKeyPressed(2) && linkTable[(currentStage << 2) + selectedNode][3] >= 0 && linkTable[(currentStage << 2) + selectedNode][3] <= maxNode) {
                    selectedNode = linkTable[(currentStage << 2) + selectedNode][3];
                    game.playSound(21);
                }
            }
            else
            if (mapView == 2) {
                // The value -1 means the dialog is still open. A choice of 0 plays a sound and
                // loads state 4; any other choice returns to the world map, and key 19 also
                // cancels.
                int i = game.updateButtonList();
                if (i != -1) {
                    if (i == 0) {
                        game.playSound(20);
                        openLoader(4, 2, 5);
                    }
                    else {
                        mapView = 0;
                    }
                }
                else {
                    if (Game.isKeyPressed(19)) {
                        mapView = 0;
                    }
                }
            }
        }
    }

    private static boolean isRouteOpen(int i) {
        // A direction is open only if the neighbour exists (not -1) and does not lie past
        // startStage, the furthest unlocked stage.
        if (moveTable[currentStage][i] < startStage + 1) {
            if (moveTable[currentStage][i] != -1) {
                return true;
            }
        }
        return false;
    }

    private static void returnToMenu() {
        // Before switching to state 12, the pending name's key value is reset to 0, Game.sfxIndex
        // is cleared and the stats are saved.
        ExtraMenu.setValue(pendingName, 0);
        Game.sfxIndex = 0;
        game.saveStats();
        Game.goToScene(12, true, false);
    }

    public GameState() {
        super(true);
        new Vibration(2771578);
        new Vibration(8949239);
        new Vibration(13159927);
        new Vibration();
        // The minesweeper cursor colour, refilled by paintMines on each frame.
        this.highlightColor = new Vibration();
        this.menuWidgets = new Widget2[4];
        this.gameRunning = false;
        this.needsRefresh = false;
        this.levelTitle = null;
        this.items = new ListItem[15];
        this.gridXs = new short[6];
        this.gridYs = new short[10];
        new Point();
        this.cards = new Widget2[9];
        this.footerText = "";
        this.anchor = new Point();
        new Point();
        this.cellPositions = new Point[3];
        this.matchCounts = new byte[2];
        this.bestName = "";
        this.lastMoveTime = 0L;
        this.energy = new short[2];
        this.endShown = false;
        this.pickedDifficulty = 0;
        this.selectedText = "";
        this.footerColor = new Vibration();
        this.cursorCoords = new int[2];
        this.bonusLog = new int[18];
        this.tapCount = 0;
        this.dots = 0;
        this.blinking = false;
        this.delayTicks = 0;
        this.gameStarted = false;
        // Because lockDepth is static, creating a screen discards any holds still counted from an
        // earlier instance.
        lockDepth = 0;
        // Keeps the shared Game instance in a static field so the static drawing and loading
        // helpers can call its instance methods.
        game = Game.getInstance();
    }

    public static void acquireInputLock() {
        lockDepth++;
    }

    public final void releaseInputLock() {
        // Any release that leaves the count at zero or below releases resources and finishes the
        // screen, including extra releases beyond the number of acquires.
        lockDepth--;
        if (lockDepth <= 0) {
            releaseResources();
            clearScreen();
        }
    }

    /**
     * Runs a per-frame screen state machine: update dispatches on the static currentState to a sound
     * prompt, splash, pause and main menus, help, options, a two-mode list screen, loading, hotkey and
     * level-intro screens, and a gameplay state that switches again on level and the instance field
     * state. Level 0 is a 3x3 three-in-a-row game against a computer player that scores free cells
     * through the eight lines in winLines, while levels 5 to 14 hand play to boardView. Menu choices
     * are matched by object identity against the ListItem fields. Yes/no dialogs are read in later
     * frames through game.updateButtonList, so a screen disables its menu while a dialog is open
     * and re-enables it on a negative answer. Many statics (level, statsMode, arrowBits, firstRow,
     * confirming, cheatFired) keep their values across screens and instances.
     */

	/**
	 * Timer of the splash state: 5000 ms, then refilled with 4000; phase moves on from 0 to 3 as
	 * it runs out.
	 */
	private Widget2 splashTimer;
	/**
	 * menuScreen is the page of the menu being shown; states 3 and 4 branch on it, and confirm actions in state 3
	 * run only when it is 0.
	 */
	public SpriteSheet titleFont;
	private SpriteSheet iconFont;
	public SpriteSheet hudFont;
	/**
	 * state is the sub-state of the current gameplay level; level 0 uses -1 to wait for the scroll, then 0 to
	 * 12, and levels 5 to 14 use 0 to 7.
	 */
	private ListItem mainMenuButton;
	private ListItem continueButton;
	/**
	 * sizes is not read anywhere; releaseResources drops it when the help screen of state 7 is
	 * left.
	 */
	private int helpTextBase;
	private int helpPageCount;
	private static int textCount = Game.stringCount;
	/**
	 * Set while the leave-help dialog is open, so state 7 waits for it instead of reading keys.
	 */
	public static boolean confirming = false;
	private static String emptyText = "";
	private ListItem resetItem;
	/**
	 * statsMode is the mode of state 9: 0 plain list, 3 rebuilt list, 1 and 4 their detail views, 2 a view whose
	 * back key returns to help; -1 only after leaving from mode 2.
	 */
	/**
	 * firstRow is the step changed by up and down in the state 9 detail views; bit 1 of arrowBits allows decrease and
	 * bit 2 allows increase, and both reset to 0 and 1 on leaving.
	 */
	/**
	 * Per-difficulty tables, indexed by difficulty - 1, so difficulty must lie from 1 to 5. This
	 * one weights a line holding two human pieces, which the computer should block.
	 */
	private static short[] blockWeights = {5, 5, 10, 10, 500};
	/**
	 * ownLineWeights: weight of a line holding only one computer piece.
	 */
	/**
	 * humanLineWeights: weight of a line holding only one human piece.
	 */
	/**
	 * timeLimits: capacity given to the turnTimer at the start of each turn.
	 */
	/**
	 * thinkDelays: lower and upper bounds for thinkDelay, the computer's extra thinking time; every row is the
	 * same here.
	 */
	/**
	 * Cleared when the level 0 board is set up; not read anywhere.
	 */
	private boolean dirty;
	/**
	 * slots holds the nine board cells; type 0 is free, 2 is just placed, 16 is settled and 8 marks a winning
	 * line, while owner is the player who placed the piece.
	 */
	/**
	 * Cell under the human's cursor, 0 to 8, or -1 once a piece is placed.
	 */
	private byte cursorCell;
	private byte bestCell;
	/**
	 * The computer's timer; it runs 1000 plus a random delay from thinkDelays.
	 */
	private Widget2 aiTimer;
	private static byte[] cardRows;
	/**
	 * practice: while true, best times are not recorded and results show fewer lines.
	 */
	/**
	 * How far each two-key sequence has advanced; winCheatKeys and endCheatKeys list the keys to press.
	 */
	private static byte winCheatStep;
	private static byte endCheatStep;
	private static int[] keySeqA;
	private static int[] keySeqB;
	/**
	 * Set when a two-key sequence fires; nothing clears it, so the sequences fire once a run.
	 */
	private static boolean cheatFired;
	/**
	 * Not set or read anywhere; the sum that level 0 compares with 100 before leaving is
	 * completion.
	 */
	static int levelLoaded;
	/**
	 * Not set or read anywhere; the countdown to a delayed sound is delayTicks.
	 */
	private int frameTicks;

	public final void update(int delta) {
		super.animate(delta);
		if (delayTicks != -1) {
			if (delayTicks == 0) {
				// The sound fires once, and only if channel 0 is not playing and lastSound is not
				// negative; setting -1 afterwards stops it from repeating.
				if (!Game.isSoundPlaying(0) && lastSound >= 0) {
					game.playSound(lastSound);
				}
				delayTicks = -1;
			} else {
				delayTicks--;
			}
		}
		switch (currentState) {
		case 0: {
			// Sound prompt: choice 0 turns sound and music both on and plays a cue, any other
			// choice turns both off, and either way the screen moves to state 2.
			Game.setSoftKeys((byte) 0x0, (byte) -1);
			int pick;
			if ((pick = game.updateButtonList()) != -1) {
				if (pick == 0) {
					game.soundEnabled = true;
					game.musicEnabled = true;
					game.playEffect(22);
					game.playSound(2);
				} else {
					game.soundEnabled = false;
					game.musicEnabled = false;
				}
				Game.setSoftKeys((byte) -1, (byte) -1);
				Game.goToScene(2);
			}
			break;
		}

		case 1: {
			switch (this.phase) {
			case 0:
				// Phase 0 waits for the splashTimer to run out, refills it with 4000, phase 1 lets
				// one frame pass, phase 2 waits for the refill to run out, and phase 3 opens the
				// next screen.
				if (this.splashTimer != null && this.splashTimer.isDepleted()) {
					this.splashTimer.setCapacity(4000);
					this.phase++;
				}
				break;
			case 1:
				this.phase++;
				break;
			case 2:
				if (this.splashTimer.isDepleted()) {
					this.phase++;
				}
				break;
			case 3:
				this.openLoader(0, 0, 6);
				break;
			}
			break;
		}

		case 2: {
			super.animate(delta);
			// Waits for key 5 before moving to the main menu.
			if (Game.isKeyPressed(5)) {
				Game.goToScene(4);
			}
			break;
		}

		case 3: {
			if (Game.isSoundPlaying(0)) {
				game.stopPlaying();
			}

			advanceFrame(delta);
			super.animate(delta);
			menu.updateItems(delta);
			Game.setSoftKeys((byte) 0, (byte) 1);

			// A disabled menu means a dialog is open; the else branch below polls its answer on
			// each frame.
			if (menu.visible) {
				if (Game.isKeyPressed(1)) {
					menu.moveUp();
				} else if (Game.isKeyPressed(2)) {
					menu.moveDown();
				} else if (Game.isKeyPressed(18) || Game.isKeyPressed(5)) {
					game.playEffect(22);
					switch (menuScreen) {
					case 0:
						pickedItem = menu.getSelected();
						if (pickedItem == optionsButton) {
							Game.goToScene(8, true, false);
						} else if (pickedItem == helpPagesButton) {
							Game.goToScene(7, false, false);
							initScreen(false);
						} else if (pickedItem == mainMenuButton) {
							menu.visible = false;
							game.showButtonList(Game.getText(234), game.confirmChoices);
							Game.setSoftKeys((byte) 0, (byte) -1);
						} else if (pickedItem == quickPlayButton) {
							menu.visible = false;
							game.showButtonList(Game.getText(236), game.confirmChoices);
							Game.setSoftKeys((byte) 0, (byte) -1);
						} else if (pickedItem == resumeButton) {
							inputMode = 3;
							Game.keepPrevSoftKeys = false;
							Game.setSoftKeys(Game.prevLeftSoftKey, Game.prevRightSoftKey);
							prepareRestart();
							Game.goToScene(6, false, false);
							requestMusic();
						} else if (pickedItem == continueButton) {
							// inputMode 2 makes state 6 return to the menu after the scene change.
							inputMode = 2;
							Game.goToScene(6, false, true);
						} else if (pickedItem == quitButton) {
							menu.visible = false;
							game.showButtonList(Game.getText(141), game.confirmChoices);
							Game.setSoftKeys((byte) 0, (byte) -1);
						} else if (pickedItem == restartButton) {
							menu.visible = false;
							game.showButtonList(Game.getText(216), game.confirmChoices);
							Game.setSoftKeys((byte) 0, (byte) -1);
						} else if (pickedItem == mapButton) {
							menu.visible = false;
							game.showButtonList(Game.getText(231), game.confirmChoices);
							Game.setSoftKeys((byte) 0, (byte) -1);
						}
						break;
					}
				} else if (Game.isKeyPressed(19)) {
					game.playEffect(20);
					switch (menuScreen) {
					case 0:
						inputMode = 3;
						Game.keepPrevSoftKeys = false;
						Game.setSoftKeys(Game.prevLeftSoftKey, Game.prevRightSoftKey);
						Game.goToScene(6, false, false);
						requestMusic();
						break;
					}
				}
			} else {
				Game.setSoftKeys((byte) 0, (byte) -1);
				// pick is -1 while no answer is given, 0 for yes, anything else for no, which
				// re-enables the menu.
				int pick = game.updateButtonList();
				if (pickedItem == mainMenuButton || pickedItem == quickPlayButton) {
					if (pick != -1) {
						if (pick == 0) {
							inputMode = 1;
							// Both items reopen the screen, but only mainMenuButton clears practice
							// first.
							if (pickedItem == mainMenuButton)
								practice = false;
							Game.keepPrevSoftKeys = false;
							openLoader(4, 2, 5);
						} else {
							menu.visible = true;
						}
					}
				} else if (pickedItem == quitButton) {
					if (pick != -1) {
						if (pick == 0) {
							GloftWALL.instance.quit();
						} else {
							menu.visible = true;
						}
					}
				} else if (pickedItem == restartButton) {
					if (pick != -1) {
						if (pick == 0) {
							inputMode = 0;
							Game.keepPrevSoftKeys = false;
							// Restarts the current level, keeping its practice flag and difficulty.
							startLevel(level, practice, difficulty);
						} else {
							menu.visible = true;
						}
					}
				} else if (pickedItem == mapButton) {
					if (pick != -1) {
						if (pick == 0) {
							Game.keepPrevSoftKeys = false;
							// Load settings for this path; the main menu's storyButton uses
							// endResult 0 with startAtFrontier true instead.
							endResult = 1;
							startAtFrontier = false;
							enterLoadingState();
						} else {
							menu.visible = true;
						}
					}
				}
			}

			break;
		}

		case 4: {
			// Soft keys set on a main menu frame record the previous pair.
			Game.keepPrevSoftKeys = false;
			advanceFrame(delta);
			if (menu.visible) {
				menu.tickSprites(delta);
				if (menuScreen == 0) {
					Game.setSoftKeys((byte) 0, (byte) -1);
				} else {
					Game.setSoftKeys((byte) 0, (byte) 1);
				}
			}
			// The hotkey sets cheatsOn, which turns on the key sequences read in state 6; the
			// sleep stops this thread for one second.
			if (Game.checkCheatKeys()) {
				Game.cheatsOn = true;
				// The same hotkey turns on the world map's stage and node sequences.
				Game.debugMode = true;
				try {
					Thread.sleep(1000L);
				} catch (Exception ex) {
				}
			}
			if (!menu.visible) {
				int pick;
				if ((pick = game.updateButtonList()) != -1) {
					if (pick == 0) {
						GloftWALL.instance.quit();
					} else {
						menu.visible = true;
					}
				}
			} else if (Game.isKeyPressed(19)) {
				// Back moves up a page: page 1 returns to page 0 with item 2 selected, and page 4
				// goes to 0 in story mode, otherwise to 2 or 1 depending on altMode.
				if (menuScreen != 0) {
					game.playEffect(20);
				}
				switch (menuScreen) {
				case 1:
					setScreen((byte) 0);
					menu.selectIndex(2);
					break;
				case 2:
					setScreen((byte) 1);
					break;
				case 3:
					setScreen((byte) 1);
					break;
				case 4:
					if (storyMode) {
						setScreen((byte) 0);
						break;
					}
					if (altMode) {
						setScreen((byte) 2);
					} else {
						setScreen((byte) 1);
					}
					break;
				default:
					break;
				}
			} else if (Game.isKeyPressed(1)) {
				menu.moveUp();
			} else if (Game.isKeyPressed(2)) {
				menu.moveDown();
			} else if (Game.isKeyPressed(18) || Game.isKeyPressed(5) || Game.isKeyPressed(11)) {
				switch (menuScreen) {
				case 0: {
					ListItem sel;
					if ((sel = menu.getSelected()) == demoButton) {
						hasPendingExit = true;
						// Starts level demoScene + 5 as practice at difficulty 3; for
						// example demoScene 2 gives level 7.
						startLevel((byte) (Game.demoScene + 5), true, (byte) 3);
					} else if (sel == storyButton) {
						storyMode = true;
						endResult = 0;
						startAtFrontier = true;
						enterLoadingState();
					} else if (sel == backButton) {
						setScreen((byte) 1);
					} else if (sel == optionsButton) {
						Game.goToScene(8, true, false);
					} else if (sel == statsButton) {
						Game.goToScene(9, true, false);
					} else if (sel == trophiesButton) {
						Game.goToScene(5, true, false);
					} else if (sel == extraButton) {
						game.stopPlaying();
						openExtraScreen();
					} else if (sel == extraMenuButton) {
						game.stopPlaying();
						ExtraMenu.open();
						Game.goToScene(12, true, false);
					} else if (sel == helpPagesButton) {
						// hasProgress makes the help screen's back key return to scene 4 without a
						// dialog.
						hasProgress = true;
						Game.goToScene(7, false, false);
						initScreen(false);
					} else if (sel == aboutButton) {
						hasProgress = true;
						Game.goToScene(7, false, false);
						initScreen(true);
					} else if (sel == quitButton) {
						menu.visible = false;
						game.showButtonList(Game.getText(141), game.confirmChoices);
					}
					break;
				}
				case 1:
					// Index 0 opens page 2; index n above 0 stores row n - 1 and opens the
					// difficulty page, so index 3 gives row 2.
					if (menu.getSelectedIndex() == 0) {
						setScreen((byte) 2);
					} else {
						altMode = false;
						selectedRow = (byte) (menu.getSelectedIndex() - 1);
						setScreen((byte) 4);
					}
					break;
				case 2:
					altMode = true;
					selectedRow = (byte) menu.getSelectedIndex();
					// Level number is the page 2 index plus 5, so index 0 gives level 5, the first
					// boardView level.
					selectedRow += 5;
					startLevel(selectedRow, true, (byte) 3);
					break;
				case 4:
					// Difficulty is index + 1, so index 0 gives 1 and the level 0 tables are read
					// at index 0.
					pickedDifficulty = (byte) (menu.getSelectedIndex() + 1);
					startLevel(selectedRow, true, pickedDifficulty);
					break;
				default:
					break;
				}
				// The confirm sound plays for every confirm key here, whatever page handled it.
				game.playEffect(22);
			}

			super.animate(delta);
			break;
		}

		case 5: {
			updateTrophies(delta);
			break;
		}

		case 6: {
			advanceFrame(delta);
			// While the scroll runs it is advanced here, and when holdDuringTransition is set the rest of the
			// frame is skipped.
			if (!game.isTransitionDone()) {
				game.updateTransition();
				if (Game.holdDuringTransition) {
					break;
				}
			}
			// inputMode 2 and 3 run their action once and reset to 0; mode 1 is not reset, so
			// openLoader is called on each frame until the state changes.
			if (this.inputMode != 0) {
				if (this.inputMode == 1) {
					this.openLoader(4, 2, 5);
					break;
				}
				if (this.inputMode == 2) {
					this.returnToMenu();
				} else if (this.inputMode == 3) {
					game.clearPointer();
				}
				this.inputMode = 0;
			} else if (Game.isKeyPressed(18) && this.isInputLocked()) {
				Game.goToScene(3, true, false);
				game.loadAllSounds();
			}
			// two-key cheat sequences
			if (Game.cheatsOn && !cheatFired && this.state > 0 && Game.findHighestPressedKey() != -1) {
				// Each sequence advances on its expected key and restarts on any other pressed
				// key; with cheatFired set and not cleared here, a finished sequence cannot fire
				// again while it stays set.
				if (winCheatStep < 2) {
					if (Game.isKeyPressed(winCheatKeys[winCheatStep])) {
						if (++winCheatStep == 2) {
							cheatFired = true;
							winCheatStep = 0;
							Game.clearKeyState();
							switch (level) {
							// Level 0 jumps straight to a human win: player 0 and state 7.
							case 0:
								this.currentPlayer = 0;
								this.state = 7;
								break;
							case 1:
								this.state = 6;
								break;
							case 2:
								this.state = 7;
								break;
							case 3:
								this.state = 7;
								break;
							case 4:
								this.state = 8;
								break;
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
								// Board levels are ended by marking the first block selected and
								// all blocks done.
								this.boardView.selected = this.boardView.blocks[0];
								this.boardView.allDone = true;
								break;
							}
						}
					} else {
						winCheatStep = 0;
					}
				}
				if (endCheatStep < 2) {
					if (Game.isKeyPressed(endCheatKeys[endCheatStep])) {
						if (++endCheatStep == 2) {
							cheatFired = true;
							endCheatStep = 0;
							Game.clearKeyState();
							// The second sequence sends most levels to their draw or ending states
							// instead.
							switch (level) {
							case 0:
								this.state = 8;
								break;
							case 1:
								this.roundClock.animate(roundClock.value);
								break;
							case 2:
								this.state = 8;
								break;
							case 3:
								this.state = 8;
								break;
							case 4:
								this.state = 10;
								break;
							}
						}
					} else {
						endCheatStep = 0;
					}
				}
			}
			completion = 0;
			for (int i = 0; i < 10; i++) {
				completion += game.levelPlays[i];
			}
			for (int i = 0; i < 5; i++) {
				completion += game.modePlays[i];
			}

			switch (level) {

			case 0: {

				switch (this.state) {
				case -1:
					if (game.isTransitionDone()) {
						this.state = 0;
						this.busy = false;
					}
					break;
				case 0:
					// Bit 0 makes the intro in state 1 appear only the first time; later rounds go
					// straight to state 3.
					if (!game.isSeen(0)) {
						game.markSeen(0);
						this.state = 1;
					} else {
						this.state = 3;
					}
					break;
				case 1:
					this.introSprite.advance(Game.frameTime);
					if (Game.isKeyPressed(5)) {
						this.state = 3;
					}
					break;
				case 3:
					// No break: the round setup falls through into the per-turn setup of case 4.
					// First player comes from parity, so difficulty 1 gives 0 and difficulty 2
					// gives 1.
					this.currentPlayer = (byte) ((this.difficulty - 1) % 2);
					Game.setSoftKeys((byte) 2, (byte) -1);

				case 4:
					showMessage(Game.getText(this.currentPlayer == 0 ? 229 : 230));
					// Each turn resets the effect, places the cursor on a free cell and restarts
					// the turnTimer from timeLimits.
					this.statusBlink.rewind();
					this.cursorCell = this.pickFreeSlot();
					this.turnTimer.reset();
					this.turnTimer.setCapacity(
							timeLimits[this.difficulty - 1]);
					this.turnTimer.show();
					this.phase2 = 4;
					if (this.currentPlayer == 1) {
						// score every free cell by the lines through it and pick the best
						this.bestCell = 0;
						short[] scores = new short[9];
						for (int i = 0; i < 9; i++) {
							scores[i] = 0;
						}
						// For each line, settledCount counts settled pieces (type 16) and computerPieces
						// those owned by the computer; full lines are skipped.
						for (int j = 0; j < 8; j++) {
							byte settledCount = 0;
							byte computerPieces = 0;
							for (int k = 0; k < 3; k++) {
								if (this.slots[winLines[j][k]].type == 16) {
									settledCount++;
									if (this.slots[winLines[j][k]].owner == 1) {
										computerPieces++;
									}
								}
							}
							if (settledCount != 3) {
								short weight;
								if (computerPieces == 2) {
									weight = 0xfff; // completes own line
								} else if ((computerPieces == 0) && (settledCount == 2)) {
									weight = blockWeights[this.difficulty - 1];
								} else if ((computerPieces == 1) && (settledCount == 1)) {
									weight = ownLineWeights[this.difficulty - 1];
								} else if ((computerPieces == 0) && (settledCount == 1)) {
									weight = humanLineWeights[this.difficulty - 1];
								} else if ((computerPieces == 1) && (settledCount == 2)) {
									weight = 1;
								} else {
									weight = 2;
								}
								for (int k = 0; k < 3; k++) {
									if (this.slots[winLines[j][k]].type != 16) {
										// Every unsettled cell of the line gets the weight plus
										// random noise from Game.rand(3 * (10 - difficulty)),
										// argument 27 at difficulty 1 and 15 at difficulty 5.
										scores[winLines[j][k]] += weight
												+ Game.rand(
														3 * (10 - this.difficulty));
									}
								}
							}
						}
						// Ties keep the lower index. A free cell lies only on lines that are not
						// full, so it scores at least 1 and beats any occupied cell, which stays
						// at 0.
						for (int j = 1; j < 9; j++) {
							if (scores[j] > scores[this.bestCell]) {
								this.bestCell = (byte) j;
							}
						}
						// With the table values thinkDelay is between 160 and 350, so aiTimer gets
						// a capacity of 1160 to 1350.
						this.thinkDelay = (short) Game.nextRange(thinkDelays[this.difficulty - 1][0],
										thinkDelays[this.difficulty - 1][1]);
						this.aiTimer.reset();
						this.aiTimer.setCapacity(1000 + this.thinkDelay);
						this.aiTimer.show();
					}
					this.state = 5;
					break;
				case 5:
					this.busy = true;
					short slotIdx = -1;
					this.countdown.animate(delta);
					// shownSeconds is the countdown's used time in whole seconds, e.g. 4500 used gives 4.
					this.shownSeconds = this.countdown.getUsed() / 1000;
					if (this.cursorCell < 0 && this.currentPlayer == 0) {
						this.cursorCell = this.pickFreeSlot();
					}
					if (this.currentPlayer == 1) {
						this.aiTimer.animate(delta);
						// When aiTimer runs out the computer plays bestCell; if the cursor already
						// sits on bestCell after 1000 used, the remaining wait is cut to
						// thinkDelay.
						if (this.aiTimer.isDepleted()) {
							slotIdx = this.bestCell;
						} else if (this.cursorCell == this.bestCell && this.aiTimer.getValue() > this.thinkDelay
								&& this.aiTimer.getUsed() > 1000) {
							this.aiTimer.setCapacity(this.thinkDelay);
						}
					} else {
						slotIdx = -1;
						byte previous = this.cursorCell;
						// Up moves a row back; keys 7 and 9 are diagonals that add a row step only
						// away from the matching edge column, with their sideways step applied
						// below.
						if (Game.isKeyPressed(1)
								|| (Game.isKeyPressed(7) && this.cursorCell % 3 != 0)
								|| (Game.isKeyPressed(9) && this.cursorCell % 3 != 2)) {
							this.cursorCell -= 3;
						}
						if (Game.isKeyPressed(2)
								|| (Game.isKeyPressed(13) && this.cursorCell % 3 != 0)
								|| (Game.isKeyPressed(15) && this.cursorCell % 3 != 2)) {
							this.cursorCell += 3;
						}
						// Leftward moves are blocked from cells 3 and 6 so they don't wrap to the
						// row above; from cell 0 the move gives -1, which the range check undoes.
						if ((Game.isKeyPressed(3)
								|| (Game.isKeyPressed(7) && this.cursorCell % 3 != 0)
								|| (Game.isKeyPressed(13) && this.cursorCell % 3 != 0))
								&& (this.cursorCell != 3 && this.cursorCell != 6)) {
							this.cursorCell--;
						}
						// Rightward moves are blocked from cells 2 and 5; from 8 the move gives 9,
						// which the range check undoes.
						if ((Game.isKeyPressed(4)
								|| (Game.isKeyPressed(9) && this.cursorCell % 3 != 2)
								|| (Game.isKeyPressed(15) && this.cursorCell % 3 != 2))
								&& (this.cursorCell != 2 && this.cursorCell != 5)) {
							this.cursorCell++;
						}
						if (Game.isKeyPressed(5)) {
							slotIdx = this.cursorCell;
						}
						// Any move that leaves 0 to 8 restores the cell held at the start of the
						// frame.
						if (this.cursorCell < 0 || this.cursorCell > 8) {
							this.cursorCell = previous;
						}
					}
					if (slotIdx >= 0) {
						// Only a free cell takes the piece, marked as just placed (type 2); an
						// occupied one turns slotIdx back to -1 so the turn goes on.
						switch (this.slots[slotIdx].type) {
						case 0:
							this.slots[slotIdx].type = 2;
							this.slots[slotIdx].owner = this.currentPlayer;
							// A different effect plays when the chosen cell equals bestCell.
							if (slotIdx == this.bestCell)
								game.playEffect(23);
							else
								game.playEffect(31);
							break;
						default:
							slotIdx = -1;
							break;
						}
					}
					if (slotIdx >= 0) {
						this.cursorCell = -1;
						this.state = 6;
					}
					break;
				case 6:
					this.turnTimer.animate(delta);
					// Settles the board: just placed pieces become 16, and types 1 and 4 go back
					// to free.
					for (int i = 0; i < 9; i++) {
						switch (this.slots[i].type) {
						case 1:
						case 4:
							this.slots[i].type = 0;
							break;
						case 2:
							this.slots[i].type = 16;
							break;
						}
					}
					boolean won = false;
					for (int i = 0; i < 8; i++) {
						// A win needs all three owners equal to the mover, and the AND of the
						// three types with 16 is non-zero only when every cell is settled.
						if ((this.currentPlayer == this.slots[winLines[i][0]].owner)
								&& (this.currentPlayer == this.slots[winLines[i][1]].owner)
								&& (this.currentPlayer == this.slots[winLines[i][2]].owner)
								&& ((this.slots[winLines[i][0]].type & this.slots[winLines[i][1]].type
										& this.slots[winLines[i][2]].type & 16) != 0)) {
							won = true;
							for (int k = 0; k < 3; k++) {
								this.slots[winLines[i][k]].type = 8;
							}
							break;
						}
					}
					if (won) {
						// The turnTimer becomes a 2000 pause before the result in state 7.
						this.turnTimer.setCapacity(2000);
						this.state = 7;
					} else {
						// a draw: every line already holds pieces of both players
						for (int i = 0; i < 8; i++) {
							// Each line is blocked when a later settled cell has an owner
							// different from its first settled cell; a line whose first two cells
							// are not settled, or that is held by one player only, ends the loop
							// with won false, so play goes on.
							won = false;
							int firstSettled = 0;
							if (this.slots[winLines[i][0]].type == 16) {
								firstSettled = 0;
							} else if (this.slots[winLines[i][1]].type == 16) {
								firstSettled = 1;
							} else {
								won = false;
								break;
							}
							for (int k = firstSettled + 1; k < 3; k++) {
								if ((this.slots[winLines[i][k]].type == 16)
										&& (this.slots[winLines[i][k]].owner != this.slots[winLines[i][firstSettled]].owner)) {
									won = true;
								}
							}
							if (!won) {
								break;
							}
						}
						// Here won means every line is blocked: sound 10 and the draw state;
						// otherwise the other player moves next.
						if (won) {
							game.playSound(10);
							this.state = 8;
						} else {
							this.currentPlayer ^= 1;
							this.state = 4;
						}
					}
					break;
				case 7:
					this.busy = false;
					this.showMessage(Game.getText(2));
					this.turnTimer.animate(delta);
					if (this.turnTimer.isDepleted()) {
						// Only a human win counts as bonusEarned and sets ended.
						this.bonusEarned = this.currentPlayer == 0;
						this.levelTitle = new StringBuffer()
								.append(Game.getText(this.currentPlayer != 0 ? 19 : 18))
								.append(Game.getText(21)).toString();
						ended = this.bonusEarned;
						if (this.currentPlayer == 0) {
							game.playSound(11);
						} else {
							game.playSound(10);
						}
						this.state = 9;
					}
					break;
				case 8:
					this.busy = false;
					this.showMessage(Game.getText(2));
					this.roundDrawn = true;
					this.levelTitle = Game.getText(20);
					// A draw sets roundDrawn and leaves ended false.
					ended = false;
					this.state = 9;
					break;
				case 9:
					this.busy = false;
					this.showMessage(Game.getText(2));
					// Elapsed seconds come from the countdown; recordRoundStats is called before the result
					// lines are built.
					elapsedSeconds = this.countdown.getUsed() / 1000;
					this.recordRoundStats();
					{
						String[] strings;
						if (!this.practice) {
							strings = new String[6];
							strings[0] = Game.getText(190);
							strings[1] = levelTitle;
							strings[2] = Game.getText(15);
							strings[3] = Game.formatTime(elapsedSeconds);
							if (!this.practice && this.bonusEarned) {
								// modeBestTimes[0] holds the best time, 0 meaning none yet; a new time of
								// 38 against a record of 45 stores 38. Without a human win
								// strings[4] and strings[5] stay null.
								game.modeBestTimes[0] = (short) (game.modeBestTimes[0] == 0
											? elapsedSeconds
											: Game.min(game.modeBestTimes[0], elapsedSeconds));
								strings[4] = Game.getText(177);
								strings[5] = Game.formatTime(game.modeBestTimes[0]);
							}
						} else {
							strings = new String[6];
							strings[0] = Game.getText(190);
							strings[1] = levelTitle;
							strings[2] = Game.getText(15);
							strings[3] = Game.formatTime(elapsedSeconds);
						}
						game.showPairs(strings, null);
					}
					this.showMessage("");
					Game.setSoftKeys((byte) 2, (byte) -1);
					this.state = 10;
					break;
				case 10:
					if (game.updatePopup()) {
						game.startTransitionOut();
						this.state = 11;
					}
					break;
				case 11:
					this.turnTimer.animate(delta);
					if (game.isTransitionDone()) {
						// When the round did not end in a human win and it was practice or
						// completion is not 100, a dialog opens and state 12 reads its input;
						// otherwise the game moves on.
						if (!ended && (this.practice || completion != 100)) {
							game.startList(Game.getText(213), game.confirmChoices, 0);
							Game.setSoftKeys((byte) 0, (byte) -1);
							this.state = 12;
							this.endShown = true;
						} else {
							this.nextScreen();
						}
					}
					break;
				case 12:
					this.handleInput();
					break;
				}

				break;
			}

			case 1:
				this.updateFind(delta);
				break;

			case 2:
				this.updatePuzzle(delta);
				break;

			case 3:
				this.updatePieceState(delta);
				break;
			case 4:
				this.updateMines(delta);
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:

				// Cleared every frame; only state 3 sets it again, and only while no block is
				// selected.
				this.boardView.active = false;

				switch (this.state) {
				// Waits for the scroll with both scroll bars hidden, then goes back to the menu
				// if hasPendingExit, else to state 2.
				case 0:
					this.boardView.animate(delta);
					this.sceneHScrollBar.visible = false;
					this.sceneVScrollBar.visible = false;
					if (game.isTransitionDone()) {
						if (this.hasPendingExit) {
							this.returnToMenu();
						} else {
							this.state = 2;
						}
						this.sceneHScrollBar.visible = true;
						this.sceneVScrollBar.visible = true;
					}
					break;

				case 1:

					if (Game.isKeyPressed(5)) {
						this.state = 3;

					}
					break;

				case 2:

					if (game.updatePopup()) {
						this.returnToMenu();
					}
					break;

				case 3:
					this.busy = true;
					this.sceneClock.animate(delta);
					this.shownSeconds = this.sceneClock.getUsed() / 1000;
					// A win already flagged skips straight to the results in state 7.
					if (this.bonusEarned) {
						if (this.boardView.won) {
							this.boardView.resetCursor();
						}
						this.state = 7;
					} else {

						Game.setSoftKeys((byte) 2, (byte) 4);

						// Keeps its soft keys set to 2 and 4 while the board is played.
						this.boardView.active = (this.boardView.selected == null);
						this.boardView.animate(delta);
						this.sceneHScrollBar.animate(delta);
						this.sceneVScrollBar.animate(delta);
						// Key 19 opens the result screen with true.
						if (Game.isKeyPressed(19)) {

							showResult(true);

						}

						else if (this.boardView.selected != null) {

							// All blocks done counts as a win: the elapsed seconds come from the
							// sceneClock and the results follow in state 7.
							if (this.boardView.allDone) {

								if (this.boardView.won) {
									this.boardView.resetCursor();
								}

								this.bonusEarned = true;
								elapsedSeconds = this.sceneClock.getUsed() / 1000;

								this.recordRoundStats();

								this.state = 7;

								game.playSound(11);

							} else if (Game.hudCursor.isFinished()) {

								if (game.option160) {
									this.returnToMenu();
								}

								this.boardView.selected = null;

							}
						}
					}
					break;

				case 4:
					this.busy = false;
					if (game.isTransitionDone()) {
						this.nextScreen();
					}
					break;

				case 5:
					if (this.busy) {
						this.sceneClock.animate(delta);
						this.shownSeconds = this.sceneClock.getUsed() / 1000;
						this.boardView.animate(delta);
					}
					if (game.updatePopup()) {
						// Bit 5 marks the intro as seen, so it shows in state 1 only once; a
						// pending exit also skips it.
						if (game.isSeen(5) || this.hasPendingExit) {
							this.state = 3;
						} else {
							this.state = 1;
							Game.setSoftKeys((byte) 2, (byte) -1);
							game.markSeen(5);
						}
						this.autoSave = false;
					}
					break;

				case 6:

					// After the results close, ended is set and state 4 moves to the next screen
					// once the scroll is done.
					if (game.updatePopup()) {

						ended = true;
						game.startTransitionOut();
						this.state = 4;

						this.sceneHScrollBar.visible = false;
						this.sceneVScrollBar.visible = false;

					}
					break;

				case 7:

					this.boardView.animate(delta);

					if (Game.hudCursor.isFinished()) {

						String[] strings;

						// Two lines for practice, four otherwise; the last two stay null when no
						// best time is set.
						if (!this.practice) {
							strings = new String[4];
						} else {
							strings = new String[2];
						}

						strings[0] = Game.getText(15);
						strings[1] = Game.formatTime(elapsedSeconds);

						if (!this.practice && this.bonusEarned) {

							// Best time per sceneNumber index, 0 meaning none yet, kept as the smaller of
							// old and new.
							game.levelBestTimes[this.sceneNumber] = (short) (game.levelBestTimes[this.sceneNumber] == 0
									? elapsedSeconds
									: Game.min(game.levelBestTimes[this.sceneNumber], elapsedSeconds));
							strings[2] = Game.getText(177);
							strings[3] = Game.formatTime(game.levelBestTimes[this.sceneNumber]);

						}

						game.showPairs(strings, null);

						// Done but not won goes back to play; every other case goes on to state 6.
						if (this.boardView.allDone && !this.boardView.won) {
							this.state = 3;
						} else {
							this.state = 6;
						}

						Game.setSoftKeys((byte) 2, (byte) -1);
					}
					break;
				}

				break;
			}

			break;
		}

		case 7: {
			// After the leave dialog is done the help screen opens again and the font line height
			// set aside in fontHeight is restored.
			if (confirming) {
				if (game.updatePopup()) {
					confirming = false;
					game.stopPlaying();
					this.openExtraScreen();
					Game.menuFont.lineSpacing = fontHeight;
				}
			} else {
				pagePrevArrow.advance(delta);
				pageNextArrow.advance(delta);
				advanceFrame(delta);
				if (this.compact) {
					if (Game.isKeyPressed(19)) {
						Game.menuFont.lineSpacing = fontHeight;
						game.playEffect(20);
						// Back leaves at once after a return, or when ExtraMenu is unavailable;
						// otherwise it opens the leave dialog a single time.
						if (hasProgress || !ExtraMenu.isAvailable()) {
							game.playSound(2);
							Game.setSoftKeys((byte) 0, (byte) -1);
							if (hasProgress) {
								Game.goToScene(4, false, true);
							} else {
								openLoader(4, 2, 5);
							}
						} else {
							if (confirming) {
								break;
							}
							confirming = true;
							game.showDialog(emptyText, true, 10);
							Game.setSoftKeys((byte) -1, (byte) -1);
						}
					} else {
						// Scroll speed is 2 per frame, 4 while key 2 is held.
						if (Game.isKeyHeld(2)) {
							progressOffset += 4;
						} else {
							progressOffset += 2;
						}
						if (this.compact) {
							// Wraps past the text width plus 220; for example 10 characters 8 wide
							// with spacing 1 give 80 + 9 + 220 = 309.
							if (progressOffset > numberLines[0] * Game.menuFont.getHeight()
									+ (numberLines[0] - 1) * Game.menuFont.getSpacing() + 220) {
								progressOffset = 0;
							}
						}
					}
				} else {
					switch (this.helpTopic) {
					case 0:
						if (Game.isKeyPressed(1)) {
							listMenu.moveUp();
						} else if (Game.isKeyPressed(2)) {
							listMenu.moveDown();
						} else if (Game.isKeyPressed(18)
								|| Game.isKeyPressed(5)
								|| Game.isKeyPressed(11)) {
							this.helpPage = 0;
							// frame becomes the list index plus 1 and sets how many choices the
							// page has: 3, 5 or 6.
							this.helpTopic = 1 + listMenu.getSelectedIndex();
							if (this.helpTopic == 1) {
								this.helpTextBase = 2048;
								this.helpPageCount = 3;
							} else if (this.helpTopic == 2) {
								this.helpPageCount = 5;
							} else if (this.helpTopic == 3) {
								this.helpTextBase = 2054;
								this.helpPageCount = 6;
							}
							Game.setSoftKeys((byte) -1, (byte) 1);
							game.playEffect(22);
						} else if (Game.isKeyPressed(19)) {
							game.playEffect(20);
							if (this.gameRunning) {
								Game.goToScene(3, false, true);
							} else {
								game.playSound(2);
								Game.goToScene(4, false, true);
							}
						}
						break;
					default:
						if (Game.isKeyPressed(3)) {
							this.helpPage--;
							game.playEffect(21);
							// Left and right wrap inside 0 to helpPageCount - 1; with 3 choices, left
							// from 0 gives 2.
							if (this.helpPage < 0) {
								this.helpPage = this.helpPageCount - 1;
							}
						} else if (Game.isKeyPressed(4)) {
							this.helpPage++;
							game.playEffect(21);
							if (this.helpPage >= this.helpPageCount) {
								this.helpPage = 0;
							}
						} else if (Game.isKeyPressed(19)) {
							game.playEffect(20);
							this.helpTopic = 0;
							if (!this.compact) {
								Game.setSoftKeys((byte) 0, (byte) 1);
							}
						}
						break;
					}
				}
			}

			break;
		}

		case 8: {

			activeMenu.tickSprites(delta);
			advanceFrame(delta);
			// optionsStep 0 browses, 1 waits for the yes/no answer about the selected item, and 2
			// waits for the reset dialog.
			if (this.optionsStep == 0) {
				if (Game.isKeyPressed(19)) {
					game.playEffect(20);
					if (this.gameRunning) {
						Game.goToScene(3, false, true);
					} else {
						Game.setSoftKeys((byte) 0, (byte) -1);

						Game.goToScene(4, false, true);
					}
				} else if (Game.isKeyPressed(1)) {
					activeMenu.moveUp();
				} else if (Game.isKeyPressed(2)) {
					activeMenu.moveDown();
				} else if (Game.isKeyPressed(18)
						|| Game.isKeyPressed(5)
						|| Game.isKeyPressed(11)) {
					game.playEffect(22);
					this.optionsStep = 1;
					this.updateToggle(activeMenu.getSelected());
				}
			} else if (this.optionsStep == 1) {
				if (Game.isKeyPressed(19)) {
					game.playEffect(20);
					this.optionsStep = 0;
				} else {
					int pick = game.updateButtonList();
					ListItem sel = activeMenu.getSelected();
					if (pick != -1) {
						if (sel == this.effectsItem) {
							// Answer 0 means on for every toggle here.
							game.soundEnabled = pick == 0;
							if (game.soundEnabled) {
								game.playEffect(22);
							}
						} else if (sel == this.musicItem) {
							game.musicEnabled = pick == 0;
							if (game.musicEnabled) {
								if (!this.gameRunning) {
									game.playSound(2);
								} else {
									// forceEffects is set only around this one effect and cleared
									// right after it.
									Game.forceEffects = true;
									game.playEffect(22);
									Game.forceEffects = false;
								}
							} else {
								game.loadAllSounds();
							}
						} else if (sel == this.option160Item) {
							// A changed value is saved at once; unless previousState is 3, the
							// resetItem item is removed without focus and added back only when
							// fewer than 4 items exist, so it isn't added twice.
							boolean useMenuBg = pick == 0;
							if (game.option160 != useMenuBg) {
								game.playEffect(22);
								game.option160 = useMenuBg;
								game.saveStats();
								if (Game.gameState.previousState != 3) {
									if (!game.hasSavedProgress()) {
										activeMenu.removeItem(this.resetItem);
									} else if (activeMenu.getItemCount() < 4) {
										if (this.resetItem == null) {
											this.resetItem = activeMenu.addItem(Game.getText(140));
											activeMenu.reset();
										} else {
											activeMenu.appendItem(this.resetItem);
										}
									}
								}
							}
						} else if (sel == this.resetItem) {
							game.playEffect(22);
							// Answer 0 resets progress, renames storyButton, removes resetItem,
							// saves, and sets optionsStep 2 so the reset below doesn't put it back to
							// 0.
							if (pick == 0) {
								game.reset();
								if (this.storyButton != null) {
									this.storyButton.setText(Game.getText(196));
								}
								if (this.resetItem != null) {
									activeMenu.removeItem(this.resetItem);
								}
								game.saveStats();
								game.showDialog(Game.getText(227), true, 10);
								Game.setSoftKeys((byte) -1, (byte) -1);
								this.optionsStep = 2;
							}
						}
						// Sound and music live in the record's first two bytes, so a change is
						// saved at once, as the statistics setting above is.
						if (sel == this.effectsItem || sel == this.musicItem) {
							game.saveStats();
						}
						if (this.optionsStep != 2) {
							this.optionsStep = 0;
						}
					}
				}
				// Called with null after each frame of optionsStep 1.
				this.updateToggle(null);
			} else if (game.updatePopup()) {
				Game.setSoftKeys((byte) 0, (byte) 1);
				this.optionsStep = 0;
			}

			break;
		}

		case 9: {
			advanceFrame(delta);
			this.upArrow.advance(delta);
			this.downArrow.advance(delta);
			// Mode 2: back returns to the help screen in its other layout; up and down change
			// firstRow only when their flag bit allows it.
			if (statsMode == 2) {
				if (Game.isKeyPressed(19)) {
					hasProgress = false;
					statsMode = -1;
					Game.goToScene(7, false, false);
					this.initScreen(true);
				} else if (Game.isKeyPressed(2)) {
					if ((GameState.arrowBits & 2) != 0) {
						GameState.firstRow++;
					}
				} else if (Game.isKeyPressed(1)) {
					if ((GameState.arrowBits & 1) != 0) {
						GameState.firstRow--;
					}
				}
			} else if (statsMode == 1 || statsMode == 4) {
				if (Game.isKeyPressed(19)) {
					GameState.arrowBits = 0;
					GameState.firstRow = 1;
					game.playEffect(20);
					// Back from detail 4 returns to list 3, from detail 1 to list 0, with arrowBits
					// and firstRow reset.
					if (statsMode == 4)
						statsMode = 3;
					else
						statsMode = 0;
					Game.setSoftKeys((byte) 0, (byte) 1);
				} else if (Game.isKeyPressed(2)) {
					if ((GameState.arrowBits & 2) != 0) {
						GameState.firstRow++;
					}
				} else if (Game.isKeyPressed(1)) {
					if ((GameState.arrowBits & 1) != 0) {
						GameState.firstRow--;
					}
				}
			} else {
				activeMenu.tickSprites(delta);
				if (Game.isKeyPressed(19)) {
					game.playEffect(20);
					// Back from list 3 restores the normal layout; from list 0 it returns to scene
					// 4.
					if (statsMode == 3) {
						statsMode = 0;
						this.initScreen();
					} else {
						statsMode = 0;
						Game.setSoftKeys((byte) 0, (byte) -1);
						Game.goToScene(4, false, true);
					}
				} else if (Game.isKeyPressed(1)) {
					this.showItem(activeMenu.moveUp());
				} else if (Game.isKeyPressed(2)) {
					this.showItem(activeMenu.moveDown());
				} else {
					if (Game.isKeyPressed(18)
							|| Game.isKeyPressed(5)
							|| Game.isKeyPressed(11)) {
						game.playEffect(22);
						// Item 5 of the plain list switches to mode 3: cell sizes are set,
						// activeMenu is rebuilt from the 10 cachedLabels, and fresh upArrow and
						// downArrow sprites are placed at y 70 and 280.
						if (statsMode != 3 && activeMenu.getSelected() == this.items[5]) {
							statsMode = 3;
							GameState gs = this;
							if (statsMode == 2) {
								gs.headingY = 20;
								gs.cellY = 73;
								gs.rowsTop = 9;
								gs.rowsPerPage = 62;
								gs.upArrowY = 262;
								gs.downArrowY = 43;
							} else {
								gs.cellY = 20;
								gs.rowsTop = 66;
								gs.rowsPerPage = 9;
								gs.upArrowY = 55;
								gs.downArrowY = 255;
								gs.headingY = 36;
							}
							GameState.arrowBits = 0;
							GameState.firstRow = 1;
							gs.setupScene(false, false, 0, 0);
							new Point();
							Game.gameState.sheet.frameWidth(12);
							activeMenu = new ItemList(true, Game.menuFont, (byte) 1, false, (byte) 1);
							activeMenu.reset();
							activeMenu.visible = true;
							for (int i = 0; i < 10; i++) {
								gs.items[i] = activeMenu.addItem(cachedLabels[i]);
							}
							activeMenu.selectIndex(0);
							gs.activeItem = gs.cancelItem;
							gs.downArrow = new Sprite(Game.gameState.sheet, 0, 0);
							gs.upArrow = new Sprite(Game.gameState.sheet, 0, 0);
							gs.upArrow.setTrack(0, 1);
							gs.upArrow.x = 120;
							gs.upArrow.y = 70;
							gs.downArrow.setTrack(1, 1);
							gs.downArrow.x = 120;
							gs.downArrow.y = 280;
						} else if (statsMode == 3) {
							statsMode = 4;
						} else {
							statsMode = 1;
						}
						Game.setSoftKeys((byte) -1, (byte) 1);
					}

					ListItem sel;
					// Any change of selection, including one just rebuilt, refreshes the item
					// shown.
					if ((sel = activeMenu.getSelected()) != this.activeItem) {
						this.showItem(sel);
					}
				}
			}
			break;
		}

		case 10:
			handleLoadTick();
			break;

		case 11:
			updateMap(delta);
			break;

		case 12:
			if (ExtraMenu.isAvailable()) {
				int key = 0;
				// Later checks overwrite earlier ones, so with keys 1 and 5 both pressed the code
				// is 25; 0 means no key.
				if (Game.isKeyPressed(1)) {
					key = 21;
				}
				if (Game.isKeyPressed(2)) {
					key = 22;
				}
				if (Game.isKeyPressed(3)) {
					key = 23;
				}
				if (Game.isKeyPressed(4)) {
					key = 24;
				}
				if (Game.isKeyPressed(19)) {
					key = 26;
				}
				if (Game.isKeyPressed(5) || Game.isKeyPressed(18)) {
					key = 25;
				}
				// When the key is accepted the game returns to the main menu through loader
				// group 2, which loads its sheets again where a level released them.
				if (ExtraMenu.acceptKey(key)) {
					this.openLoader(4, 2, 5);
					game.playSound(2);
				}
			}

			break;

		case 13: {
			advanceFrame(delta);
			switch (state) {
			case 0:
				if (Game.isKeyPressed(11) || Game.isKeyPressed(5)) {
					// Keys 11 and 5 page through bonusCount entries; past the last one the level
					// choice is handled and the dialog step follows.
					if (shownBonus < bonusCount - 1) {
						shownBonus++;
						game.playEffect(15);
					} else {
						state = 1;
						handleLevelSelect();
					}
				}
				break;

			case 1:
				game.playEffect(30);
				// Shows a dialog titled with the chosen level's label and starts loading in the
				// same frame.
				String title = new StringBuffer().append(Game.getText(228)).append(cachedLabels[currentStage]).toString();

				game.showDialog(title, true, 10);
				game.startParticles();
				state = 2;
				break;

			case 2:
				game.updateParticles();
				if (game.updatePopup()) {
					// Once loading is done, a ready level starts only after
					// checkCompletionAndStart; otherwise loading is entered again.
					if (Game.levelReady(currentStage)) {
						checkCompletionAndStart();
					} else {
						enterLoadingState();
					}
				}
				break;
			}
			break;
		}

		}
	}

	/**
	 * Run before play resumes from the pause menu's first item: keys still held from the menu are
	 * dropped, as after a cheat sequence, so they do not steer the level on its first frames.
	 */
	private void prepareRestart() {
		Game.clearKeyState();
	}

	/**
	 * Hands over to the outside extra-menu service (main-menu item 198, or leaving the about page
	 * after its dialog): its screen 12 is opened the way item 210 opens it, and an accepted key
	 * there returns to the main menu.
	 */
	private void openExtraScreen() {
		ExtraMenu.open();
		Game.goToScene(12, true, false);
	}

    /*
     * Paints whichever screen the static currentState selects and frees the resources that screen
     * used. paint dispatches on currentState. The level screen (state 6) further dispatches on the
     * static level, then on the instance field state, to draw one of several boards, their help pages
     * and their fade-outs. Menus, fonts and sprite sheets are shared through static fields such as
     * activeMenu, cachedFont and the font sheets, together with the static flags trophyView,
     * confirmState and confirming. releaseResources reads the same currentState, so it frees what the
     * painting code for that state was using. update only clears the screen.
     */
    /**
     * Most fields hold sprites, fonts and layout numbers that paint reads for one state or level only;
     * a field used by one state is not assumed to be loaded in another.
     */
    /**
     * phase is the sub-screen of state 1: 0 shows the smallFont picture with wrapped text 238, while 1 and 2
     * show only the largeFont picture.
     */
    /**
     * menuScreen zero means the state 4 menu is drawn with its backdrop and footer frames; any other value
     * draws heading text 189 above the menu instead.
     */
    private byte subPhase;
    private boolean phaseDone;
    public SpriteSheet backgroundSheet;
    private ListItem smallButton;
    private ListItem mapItem;
    private ListItem footerItem;
    private boolean scrollMode;
    private int scrollOffset;
    private int visibleLines;
    private String title;
    /**
     * numberLines holds the line data returned by wrapText; paint treats the first entry as the line count when it works
     * out text heights.
     */
    private int pageIndex;
    private int pageTextBase;
    private int pageCount;
    private int pageType;
    private Sprite arrowPrev;
    private Sprite arrowNext;
    private int hasMessageState;
    /**
     * trophyView is the state 5 sub-screen: 0 paints activeMenu, 1 shows the details of the selected row, 2 shows
     * the bonus panel; -1 matches none of these cases.
     */
    /**
     * statsMode is the state 9 sub-screen: 2 draws the two-line message box, 1 and 4 hide the menu, and every other
     * value, including the initial -1, draws heading 92 and the menu.
     */
    private static int confirmState = -1;
    private int boxTop;
    /**
     * gridXs holds the x positions for the level 0 grid: even indices are divider positions and odd indices 1, 3
     * and 5 are the centres of the three columns.
     */
    /**
     * gridYs holds the y positions for the level 0 grid: indices 3 and 6 are divider rows and 1, 4 and 7 (row * 3 +
     * 1) are the centres of the three rows.
     */
    private short gridLineWidth;
    private short rowSpacing;
    /**
     * Nine board cells in row-major order, read as slots[row * 3 + col]; kind selects how a cell
     * is drawn and owner selects its frame.
     */
    /**
     * blankIndex is the index into puzzleTiles of the selected tile on the level 2 board; row and column come from
     * division and remainder by columns.
     */
    /**
     * Border thickness around the level 2 board; each of the nested rings is a quarter of it
     * thick.
     */
    private short borderX, borderY;
    private byte tileCount;
    public static SpriteSheet smallFont2;
    /**
     * loadStep is the progress numerator for the loading bar of state 10; loadCount is the denominator and must
     * not be zero when that state paints.
     */
    private int stepLimit;

    /**
     * Every state except 6 calls the base paint first. State 6 calls it last instead, so the base
     * drawing lands on top of the level board and on top of its clip.
     */
    public final void paint(final TranslatedGraphics gfx) {
        if (GameState.currentState != 6) {
            super.paint(gfx);
        }
        cameraEnabled = false;
        switch (GameState.currentState) {
        case 0:
            gfx.setColor(2771578);
            gfx.fillRect(0, 0, 240, 320);
            game.paintButtonList();
            break;
        case 1:
            gfx.setColor(2771578);
            gfx.fillRect(0, 0, game.screenSize.x, game.screenSize.y);
            // Both phase 1 and phase 2 draw the same largeFont frame; only phase 0 adds the
            // caption.
            switch (phase) {
            case 0: {
                smallFont.drawFrame(Game.currentGraphics, 0, 120, 160, 0, 0, 0);
                // The caption wraps at 220 pixels and is drawn centred on x 120 under the picture.
                final short[] lines = Game.menuFont.wrapText(Game.getText(238), 220, false);
                Game.menuFont.drawText(Game.currentGraphics, Game.getText(238), lines,
                        120, 250, 0, -1, 17, -1);
                break;
            }
            case 1:
            case 2:
                largeFont.drawFrame(Game.currentGraphics, 0, 120, 160, 0, 0, 0);
                break;
            }
            break;
        case 2:
            paintTitle(gfx);
            break;
        case 3:
            paintBackground(gfx);
            if (this.menu.visible) {
                this.menu.paint(gfx);
            } else {
                game.paintButtonList();
            }
            break;

        case 4:
            paintBackground(gfx);

            // The heading is drawn with palette 1 and palette is then reset to 0, so later text
            // on this frame uses the default setting.
            if (GameState.menuScreen != 0) {
                Game.menuFont.setPalette(1);
                Game.menuFont.drawText(Game.currentGraphics, Game.getText(189), 120, 20, 3);
                Game.menuFont.setPalette(0);
            }

            if (this.menu.visible) {
                // Without a heading, footer frame 5 goes under the menu and footer frame 4 goes
                // over it, with the cursor drawn last so it stays visible.
                if (GameState.menuScreen == 0) {
                    this.backdrop.drawFrame(Game.currentGraphics, 0, 2, 1, 0, 0, 0);
                    this.footer.drawFrame(Game.currentGraphics, 6, 30, 352, 0, 0, 0);
                    this.footer.drawFrame(Game.currentGraphics, 5, 145, 19, 0, 0, 0);
                }
                this.menu.paint(gfx);
                if (GameState.menuScreen == 0) {
                    this.footer.drawFrame(Game.currentGraphics, 4, 145, 19, 0, 0, 0);
                    this.menu.paintArrows(gfx, this.menu.paintOrigin);
                }
            } else {
                game.paintButtonList();
            }
            break;
        case 5:
            paintBackground(gfx);

            Game.measureText(Game.textFont, Game.getText(27));
            Game.gameState.sheet.drawFrame(Game.currentGraphics, 8, 120, 36, 0, 0, 0);

            Game.menuFont.setPalette(1);
            Game.menuFont.drawText(Game.currentGraphics, Game.getText(97), 120, 20, 3);
            Game.menuFont.setPalette(0);

            // Only the detail view (trophyView 1) passes -1 as the left soft key; the list and
            // the bonus panel both pass 0.
            if (GameState.trophyView == 1) {
                Game.setSoftKeys((byte) -1, (byte) 1);
            } else {
                Game.setSoftKeys((byte) 0, (byte) 1);
            }

            switch (GameState.trophyView) {
            case 0:
                GameState.activeMenu.paint(gfx);
                break;

            case 1: {
                // The row shown comes from the menu's current selection, and text ids 98, 116 and
                // the unlock text are all offset by that row.
                this.selectedRow = (byte) GameState.activeMenu.getSelectedIndex();
                this.selectedRow += game.countRange((byte) 0, this.selectedRow,
                        ByteConstants.excludedIds);

                Game.menuFont.setPalette(1);
                final String heading = Game.getText(98 + this.selectedRow);
                final short[] headingLines = Game.menuFont.wrapText(heading, 153, false);
                Game.menuFont.drawText(Game.currentGraphics, heading, headingLines,
                        120, 46, 0, -1, 17, -1);
                Game.menuFont.setPalette(0);

                // Height of the wrapped heading is lines * height + (lines - 1) * spacing, plus
                // a 5-pixel gap. For example, 2 lines with height 14 and spacing 2 give 46 + 28
                // + 2 + 5 = 81.
                int top = 46 + (headingLines[0] * Game.menuFont.getHeight()
                        + (headingLines[0] - 1) * Game.menuFont.getSpacing() + 5);

                // A locked row shows only its locked text 116 + row and leaves the case early, so
                // the unlock details and the centred text are skipped.
                if (!game.isUnlocked(this.selectedRow)) {
                    final String lockedText = Game.getText(116 + this.selectedRow);
                    final short[] lockedLines = Game.textFont.wrapText(lockedText, 153, false);
                    Game.textFont.drawText(Game.currentGraphics, lockedText, lockedLines,
                            120, top, 0, -1, 17, -1);
                    break;
                }
                top += 5;

                Game.textFont.setPalette(1);
                Game.textFont.drawText(Game.currentGraphics, Game.getText(134), 47, top, 20);
                Game.textFont.setPalette(0);

                top += Game.textFont.getHeight() + 5;

                // Text 226 and the row's unlock text are joined into one string, each preceded by
                // an inline marker sequence, so that they wrap as a single paragraph.
                final String unlockText = new StringBuffer().append("\\1")
                        .append(Game.getText(226)).append("\\0")
                        .append(Game.getText(itemTextId(this.selectedRow))).toString();
                final short[] unlockLines = Game.textFont.wrapText(unlockText, 150, false);
                Game.textFont.drawText(Game.currentGraphics, unlockText, unlockLines,
                        47, top, 0, -1, 20, -1);

                top += unlockLines[0] * Game.textFont.getHeight()
                        + (unlockLines[0] - 1) * Game.textFont.getSpacing();

                // The height left for the centred text is bottom - (top - 66) - 30. With a frame 8
                // height of 200 (bottom 196) and top 120, that gives 196 - 54 - 30 = 112.
                final int bottom = this.sheet.frameHeight(8) - 4;
                this.drawCenteredText(top, bottom - (top - 66) - 30, this.selectedRow);
                break;
            }

            case 2:
                this.drawBonusPanel();
                break;
            }
            break;
        case 6: {
            cameraEnabled = false;
            // While the scroll transition runs, the screen is blacked out and only a band is
            // clipped. When opening, the band shrinks from both edges as the scroll position grows.
            // Otherwise it is a band of height 2 * the position around the midpoint. For
            // example, with min 0, max 320 and position 40, opening gives y 40 with height 240,
            // and closing gives y 120 with height 80.
            if (!game.isTransitionDone()) {
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                if (Game.transitionOut) {
                    gfx.pushClip(0, Game.transitionTop + Game.transitionPos,
                            240, Game.transitionBottom - 2 * Game.transitionPos);
                } else {
                    gfx.pushClip(0, (Game.transitionTop + Game.transitionBottom >> 1) - Game.transitionPos,
                            240, 2 * Game.transitionPos);
                }
            }

            paintBackground(gfx);
            switch (GameState.level) {
            case 0: {
                // State 12 of level 0 is a plain filled screen with no board.
                if (this.state == 12) {
                    gfx.setColor(2771578);
                    gfx.fillRect(0, 0, 240, 320);
                    game.paintButtonList();
                    break;
                }
                // Two horizontal bars at gridYs rows 3 and 6 and two vertical bars at gridXs
                // positions 2 and 4 divide the area into the 3 by 3 board.
                gfx.setColor(15048727);
                gfx.fillRect(this.gridXs[0], this.gridYs[3], this.gridWidth, this.gridLineWidth);
                gfx.fillRect(this.gridXs[0], this.gridYs[6], this.gridWidth, this.gridLineWidth);
                gfx.fillRect(this.gridXs[2], this.gridYs[0], this.gridLineWidth, this.gridHeight);
                gfx.fillRect(this.gridXs[4], this.gridYs[0], this.gridLineWidth, this.gridHeight);
                this.drawLayer(gfx, -6);

                final int tileHeight = this.noughtsSheet.frameHeight(1);
                // The bounce offset is non-zero only in states 7, 9 and 11. For a non-negative
                // count, getUsed() << 6 >> 8 is getUsed() / 4, so 400 becomes sine index 100,
                // scaled by the tile height.
                final int bounce = this.state != 7 && this.state != 9 && this.state != 11 ? 0
                        : Game.sinDeg(this.turnTimer.getUsed() << 6 >> 8) * tileHeight >> 18;

                for (int col = 0; col < 3; col++) {
                    for (int row = 0; row < 3; row++) {
                        // The anchor is reset to the cell centre on every pass, because the bounce
                        // step below moves its y for kind 8 cells.
                        this.anchor.set(this.gridXs[(col << 1) + 1],
                                this.gridYs[row * 3 + 1]);
                        int frame = -1;
                        int shadow = -1;

                        // Kinds not listed here leave both frame and shadow at -1, so nothing is
                        // drawn for that cell.
                        switch (this.slots[row * 3 + col].type) {
                        case 1:
                            frame = this.slots[row * 3 + col].owner != 0 ? 0 : 3;
                            break;

                        case 2:
                        case 8:
                        case 16:
                            // A kind 2 cell is drawn without its shadow until the timer count
                            // passes 500 for owner 0 or 750 for owner 1; other owners never get
                            // one. Kinds 8 and 16 always get a shadow. For example, owner 1 at a
                            // count of 600 still has no shadow.
                            if (this.slots[row * 3 + col].type == 2
                                    && (this.slots[row * 3 + col].owner != 0 || this.turnTimer.getUsed() <= 500)
                                    && (this.slots[row * 3 + col].owner != 1 || this.turnTimer.getUsed() <= 750)) {
                                frame = this.slots[row * 3 + col].owner != 0 ? 0 : 3;
                                break;
                            }
                            shadow = this.slots[row * 3 + col].owner != 0 ? 2 : 1;
                            frame = this.slots[row * 3 + col].owner != 0 ? 0 : 3;
                            break;
                        }

                        if (shadow != -1) {
                            this.noughtsSheet.drawFrame(Game.currentGraphics, shadow,
                                    this.anchor.x - 15, this.anchor.y - 5, 0, 0, 0);
                        }

                        if (frame != -1) {
                            if (this.slots[row * 3 + col].type == 8) {
                                // Only kind 8 cells are lifted, by the absolute bounce value, so
                                // the piece rises but never sinks below its resting place.
                                this.anchor.y -= Game.absInt(bounce);
                            }
                            this.noughtsSheet.drawFrame(Game.currentGraphics, frame,
                                    this.anchor.x - 15, this.anchor.y - 5, 0, 0, 0);
                        }
                        // The cursor frame is drawn only while currentPlayer is zero, over the cell
                        // whose row * 3 + col index equals cursorCell.
                        if (this.currentPlayer == 0 && row * 3 + col == this.cursorCell) {
                            this.noughtsSheet.drawFrame(Game.currentGraphics, 4,
                                    this.anchor.x - 15, this.anchor.y - 5, 0, 0, 0);
                        }
                    }
                }

                this.drawOverlay(gfx);

                // State 10 shows the game overlay instead of the timer. Anchor values 24 and 20
                // match the MIDP TOP|RIGHT and TOP|LEFT constants, so the label and the time sit
                // on either side of x 121.
                if (this.state == 10) {
                    game.paintOverlay(gfx);
                } else if (this.busy) {
                    Game.textFont.drawText(Game.currentGraphics, Game.getText(14), 121, 292, 24);
                    Game.textFont.drawText(Game.currentGraphics, Game.formatTime(this.shownSeconds),
                            121, 292, 20);
                }

                // Help page: a backdrop over the board, title 2 and wrapped help 219, with the
                // animated example 20 pixels below the text and prompt 209 near the bottom. The
                // break skips the fade fill.
                if (this.state == 1) {
                    Game.darkenScreen(0, 0, 240, 320, 0, 192);
                    Game.menuFont.setPalette(1);
                    Game.menuFont.drawText(Game.currentGraphics, Game.getText(2), 120, 20, 17);
                    Game.menuFont.setPalette(0);

                    final String help = Game.getText(219);
                    final short[] lines = Game.menuFont.wrapText(help, 220, false);
                    Game.menuFont.drawText(Game.currentGraphics, help, lines, 120, 50, 0, -1, 17, -1);
                    final int top = 50 + (lines[0] * Game.menuFont.getHeight()
                            + (lines[0] - 1) * Game.menuFont.getSpacing() + 20);
                    this.introSprite.x = 120;
                    this.introSprite.y = top;
                    this.introSprite.draw();

                    game.drawMessage(Game.currentGraphics, Game.getText(209), 120, 290, 3);
                    break;
                }

                // Once the scroll has finished in state 11, the whole screen is painted black so
                // the board no longer shows.
                if (this.state == 11 && game.isTransitionDone()) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 320);
                }
                break;
            }

            case 1: {
                // State 16 of level 1 is a plain filled screen with no board.
                if (this.state == 16) {
                    gfx.setColor(2771578);
                    gfx.fillRect(0, 0, 240, 320);
                    game.paintButtonList();
                    break;
                }

                this.boardView.paintContent(gfx);
                this.hScrollBar.paintContent(gfx);
                this.vScrollBar.paintContent(gfx);

                // In state 2 the board is covered with frame 0 of activeFont, stepping by its tile
                // size in both directions; boardView.width and height serve as the clip size and
                // as the loop limits.
                if (this.state == 2) {
                    // tile the board area with the pattern sprite
                    final Graphics graphics = Game.currentGraphics;
                    final int left = this.boardView.position.x;
                    final int top = this.boardView.position.y;
                    final int right = this.boardView.width;
                    final int bottom = this.boardView.height;
                    final int tileWidth = GameState.activeFont.frameWidth(0);
                    final int tileHeight = GameState.activeFont.frameHeight(0);
                    graphics.setClip(left, top, right, bottom);
                    for (int x = left; x < right; x += tileWidth) {
                        for (int y = top; y < bottom; y += tileHeight) {
                            GameState.activeFont.drawFrame(graphics, 0, x, y, 0, 0, 0);
                        }
                    }
                }

                // States 0 and 13 show the overlay; every other state shows the time left and
                // objects left at the bottom when busy.
                if (this.state != 0 && this.state != 13) {
                    if (this.busy) {
                        Game.textFont.drawText(Game.currentGraphics,
                                new StringBuffer().append(Game.getText(14))
                                        .append(Game.formatTime(this.secondsLeft)).toString(),
                                30, 305, 20);
                        Game.textFont.drawText(Game.currentGraphics,
                                new StringBuffer().append(Game.getText(217)).append(" ")
                                        .append(String.valueOf(GameState.itemsLeft)).toString(),
                                130, 305, 20);
                    }
                } else {
                    game.paintOverlay(gfx);
                }

                if (this.state == 1) {
                    Game.darkenScreen(0, 0, 240, 320, 0, 192);
                    Game.menuFont.setPalette(1);
                    Game.menuFont.drawText(Game.currentGraphics, Game.getText(3), 120, 20, 17);
                    Game.menuFont.setPalette(0);

                    final String help = Game.getText(220);
                    final short[] lines = Game.menuFont.wrapText(help, 220, false);
                    Game.menuFont.drawText(Game.currentGraphics, help, lines, 120, 50, 0, -1, 17, -1);
                    // Same layout as the level 0 help page, with title 3 and help 220.
                    final int top = 50 + (lines[0] * Game.menuFont.getHeight()
                            + (lines[0] - 1) * Game.menuFont.getSpacing()) + 20;
                    this.introSprite.x = 120;
                    this.introSprite.y = top;
                    this.introSprite.draw();

                    game.drawMessage(Game.currentGraphics, Game.getText(209), 120, 290, 3);
                    break;
                }
                if (this.state == 14 && game.isTransitionDone()) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 320);
                }
                break;
            }

            case 2: {
                // State 16 of level 2 fills the board area and draws the background image before
                // the frames, then stops after the status line.
                if (this.state == 16) {
                    gfx.setColor(8949239);
                    gfx.fillRect(this.originX, this.originY, this.boardWidth, this.boardHeight);
                    Game.currentGraphics.drawImage(this.backgroundImage, this.originX, this.originY, 0);
                }
                // Each ring is a quarter of the border thick, and each step moves in by that much
                // on every side. With borderX 8, the outer box starts 8 pixels left of originX
                // and is boardWidth + 16 wide; after four steps of 2 it lines up exactly with the
                // board.
                final int frameX = this.borderX >> 2;
                final int frameY = this.borderY >> 2;
                int x = this.originX - this.borderX;
                int y = this.originY - this.borderY;
                int width = this.boardWidth + (this.borderX << 1);
                int height = this.boardHeight + (this.borderY << 1);

                gfx.setColor(4075849);
                Game.fillFrame(x, y, width, height, frameX, frameX, frameY, frameY);

                x += frameX;
                y += frameY;
                width -= frameX << 1;
                height -= frameY << 1;

                gfx.setColor(7500516);
                Game.fillFrame(x, y, width, height, frameX, frameX, frameY, frameY);

                x += frameX;
                y += frameY;
                width -= frameX << 1;
                height -= frameY << 1;

                gfx.setColor(8949239);
                Game.fillFrame(x, y, width, height, frameX, frameX, frameY, frameY);

                x += frameX;
                y += frameY;
                width -= frameX << 1;
                height -= frameY << 1;

                gfx.setColor(3230324);
                Game.fillFrame(x, y, width, height, frameX, frameX, frameY, frameY);

                if (this.state == 16) {
                    if (this.busy) {
                        this.drawStatus();
                    }
                    break;
                }

                x += frameX;
                y += frameY;
                width -= frameX << 1;
                height -= frameY << 1;

                // The innermost frame uses the full border thickness, and then the board area
                // itself is filled before the two tile layers are drawn.
                gfx.setColor(7568063);
                Game.fillFrame(x, y, width, height,
                        this.borderX, this.borderX, this.borderY, this.borderY);

                gfx.setColor(6186942);
                gfx.fillRect(x, y, width, height);

                this.drawLayer(gfx, -21);
                this.drawLayer(gfx, -22);

                // Arrows are hidden in states 13 and 14 and while connectorLine exists but is not
                // yet loaded.
                if (this.state != 13 && this.state != 14
                        && (this.connectorLine == null || this.connectorLine.isFinished())) {
                    gfx.setColor(65280);
                    final int tileX = this.puzzleTiles[this.blankIndex].position.x;
                    final int tileY = this.puzzleTiles[this.blankIndex].position.y;
                    // An arrow is drawn on each edge of the selected tile that has a neighbouring
                    // tile: top edge if a row exists above, bottom edge if one exists below, left
                    // edge unless the tile is in the first column, right edge unless it is in the
                    // last. For example, with 4 columns, 16 tiles and blankIndex 4, all edges except
                    // the left get an arrow.
                    if (this.blankIndex >= this.columns) {
                        this.arrowDown.x = tileX + this.cellWidth / 2;
                        this.arrowDown.y = tileY;
                        this.arrowDown.draw();
                    }
                    if (this.blankIndex < this.pieceCount - this.columns) {
                        this.arrowUp.x = tileX + this.cellWidth / 2;
                        this.arrowUp.y = tileY + this.cellHeight;
                        this.arrowUp.draw();
                    }
                    if (this.blankIndex % this.columns != 0) {
                        this.arrowRight.x = tileX;
                        this.arrowRight.y = tileY + this.cellHeight / 2;
                        this.arrowRight.draw();
                    }
                    if ((this.blankIndex + 1) % this.columns != 0) {
                        this.arrowLeft.x = tileX + this.cellWidth;
                        this.arrowLeft.y = tileY + this.cellHeight / 2;
                        this.arrowLeft.draw();
                    }
                }
                if (this.state == 13) {
                    game.paintOverlay(gfx);
                } else if (this.busy) {
                    this.drawStatus();
                }

                // Help page for level 2: the helpTile widget is shown on a board-coloured strip under
                // help text 221, with arrowLeft at its left edge halfway down.
                if (this.state == 1) {
                    Game.darkenScreen(0, 0, 240, 320, 0, 192);
                    Game.menuFont.setPalette(1);
                    Game.menuFont.drawText(Game.currentGraphics, Game.getText(4), 120, 20, 17);
                    Game.menuFont.setPalette(0);

                    final String help = Game.getText(221);
                    final short[] lines = Game.menuFont.wrapText(help, 220, false);
                    Game.menuFont.drawText(Game.currentGraphics, help, lines, 120, 50, 0, -1, 17, -1);
                    final int top = 50 + (lines[0] * Game.menuFont.getHeight()
                            + (lines[0] - 1) * Game.menuFont.getSpacing()) + 20;
                    Game.currentGraphics.setColor(6186942);
                    Game.currentGraphics.fillRect(120 - this.cellWidth, top,
                            this.cellWidth << 1, this.cellHeight);
                    this.helpTile.position.x = 120;
                    this.helpTile.position.y = top;
                    this.helpTile.paintContent(gfx);
                    this.arrowLeft.x = this.helpTile.position.x;
                    this.arrowLeft.y = this.helpTile.position.y + (this.helpTile.height >> 1);
                    this.arrowLeft.draw();

                    game.drawMessage(Game.currentGraphics, Game.getText(209), 120, 290, 3);
                    break;
                }
                if (this.state == 14 && game.isTransitionDone()) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 320);
                }
                break;
            }

            case 3:
                this.paintBoard(gfx);
                break;
            case 4:
                this.paintMines(gfx);
                break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // Levels 5 to 14 share one layout of the board and two scroll bars; what is
                // drawn over them depends only on state.
                this.boardView.paintContent(gfx);
                this.sceneHScrollBar.paintContent(gfx);
                this.sceneVScrollBar.paintContent(gfx);
                switch (this.state) {
                case 1: {
                    Game.darkenScreen(0, 0, 240, 320, 0, 192);
                    Game.menuFont.setPalette(1);
                    Game.menuFont.drawText(Game.currentGraphics, Game.getText(156), 120, 20, 17);
                    Game.menuFont.setPalette(0);

                    final String help = Game.getText(218);
                    // lineSpacing is set to 4 around the help text; the same value is written after
                    // drawing too.
                    Game.menuFont.lineSpacing = 4;
                    final short[] lines = Game.menuFont.wrapText(help, 220, false);
                    Game.menuFont.drawText(Game.currentGraphics, help, lines, 120, 50, 0, -1, 17, -1);
                    Game.menuFont.lineSpacing = 4;

                    game.drawMessage(Game.currentGraphics, Game.getText(209), 120, 290, 3);
                    break;
                }

                case 2:
                case 5:
                case 6:
                    game.paintOverlay(gfx);
                    break;

                case 4:
                    if (game.isTransitionDone()) {
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 240, 320);
                    }
                    break;
                }
                break;
            }
            // This check repeats the one made before pushClip so the clip stack stays balanced; it
            // relies on isTransitionDone giving the same answer both times within one paint.
            if (!game.isTransitionDone()) {
                gfx.popClip();
            }
            super.paint(gfx);
            break;
        }

        case 7: {
            paintBackground(gfx);
            // While confirming, only the background and the overlay are drawn; the title and the
            // pages are skipped.
            if (GameState.confirming) {
                Game.menuFont.lineSpacing = 4;
                game.paintOverlay(gfx);
                Game.menuFont.lineSpacing = 4;
                break;
            }
            Game.menuFont.setPalette(1);
            Game.menuFont.drawText(Game.currentGraphics, this.helpText, 120, 20, 3);
            Game.menuFont.setPalette(0);

            if (this.compact) {
                // scrolling text inside the framed panel
                this.sheet.drawFrame(Game.currentGraphics, 9, 120, 45, 0, 0, 0);
                final Graphics graphics = Game.currentGraphics;
                final int savedSpacing = Game.menuFont.getSpacing();
                Game.menuFont.lineSpacing = 4;
                // Scrolling text is clipped to the panel, 176 by 220 pixels starting at (32, 60).
                graphics.setClip(32, 60, 176, 220);
                final int lineHeight = Game.lineHeight(Game.menuFont);
                if (this.progressOffset < 220) {
                    final int lastLine = this.progressOffset / lineHeight;
                    Game.menuFont.drawText(graphics, this.numberText, this.numberLines,
                            120, 280 - this.progressOffset, 0, lastLine + 1, 17, -1);
                } else {
                    final int firstLine = (this.progressOffset - 220) / lineHeight;
                    final int shift = this.progressOffset - 220 - lineHeight * firstLine;
                    Game.menuFont.drawText(graphics, this.numberText, this.numberLines,
                            120, 60 - shift, firstLine, this.lineHeight + 1, 17, -1);
                }
                Game.menuFont.lineSpacing = savedSpacing;
                break;
            }

            final int savedSpacing = Game.menuFont.getSpacing();
            Game.menuFont.lineSpacing = 2;
            int textSpace = 0;
            int panelHeight = 0;
            // Paged layouts draw the panel and a page title. Pictures (type 2) use fixed title
            // 2069; the others use text helpTextBase + 2 * helpPage, and the body text is the
            // next id.
            if (this.helpTopic != 0) {
                this.sheet.drawFrame(Game.currentGraphics, 9, 120, 45, 0, 0, 0);
                if (this.helpTopic != 2) {
                    Game.menuFont.setPalette(1);
                    Game.menuFont.drawText(Game.currentGraphics,
                            Game.getText(this.helpTextBase + 2 * this.helpPage), 120, 55, 17);
                    Game.menuFont.setPalette(0);
                } else {
                    Game.menuFont.setPalette(1);
                    Game.menuFont.drawText(Game.currentGraphics, Game.getText(2069), 120, 55, 17);
                    Game.menuFont.setPalette(0);
                }
                panelHeight = this.sheet.frameHeight(9) - 8;
                // textSpace is the panel height left after the title. With a frame 9 height of 208
                // and a font height of 16, it is 200 - 10 - 16 - 11 = 163.
                textSpace = panelHeight - 10 - Game.menuFont.getHeight() - 11;
            }

            switch (this.helpTopic) {
            case 0:
                this.listMenu.paint(gfx);
                // A list page returns from paint at once, so no page counter or arrows are drawn.
                return;

            case 1:
            case 3: {
                final String text = Game.getText(this.helpTextBase + 2 * this.helpPage + 1);
                this.numberLines = Game.menuFont.wrapText(text, 176, false);
                final int textHeight = this.numberLines[0] * Game.menuFont.getHeight()
                        + (this.numberLines[0] - 1) * Game.menuFont.getSpacing();
                int top;
                // Text that fits is centred vertically in textSpace. For example, a text height of
                // 100 with textSpace 163 gives top 55 + 16 + 31 = 102; taller text starts right
                // under the title.
                if (textSpace >= textHeight) {
                    top = 55 + Game.menuFont.getHeight() + (textSpace - textHeight >> 1);
                } else {
                    top = 55 + Game.menuFont.getHeight();
                }
                Game.menuFont.drawText(Game.currentGraphics, text, this.numberLines, 120, top, 0, -1, 17, -1);
                break;
            }

            case 2: {
                // The picture frame is found through two lookups by page index, centred
                // horizontally, and labelled half a font height below.
                final byte frame = Game.DISPLAY_ORDER[Game.EXTRA_ITEMS[this.helpPage]];
                final int pictureHeight = GameState.cachedFont.frameHeight(frame);
                final int pictureWidth = GameState.cachedFont.frameWidth(frame);
                final int top = 55 + Game.menuFont.getHeight() + (textSpace - pictureHeight >> 1);
                GameState.cachedFont.drawFrame(Game.currentGraphics, frame,
                        240 - pictureWidth >> 1, top, 0, 0, 0);
                final String label = this.labels[this.helpPage];
                final int labelY = top + (pictureHeight + (Game.menuFont.getHeight() >> 1));
                Game.menuFont.drawText(Game.currentGraphics, label, 120, labelY, 17);
                break;
            }
            }

            final int page = this.helpPage + 1;
            final String pageText = new StringBuffer().append("").append(page).append("/")
                    .append(this.helpPageCount).toString();
            Game.menuFont.setPalette(1);
            // The "page/count" counter sits 11 pixels above the panel bottom, with the previous
            // and next arrows 20 pixels to either side of x 120.
            final int counterY = panelHeight + 45 - 11;
            Game.menuFont.drawText(Game.currentGraphics, pageText, 120, counterY, 17);
            int arrowY = counterY + (Game.menuFont.getHeight() >> 1);
            arrowY -= 2;
            this.pagePrevArrow.x = 100;
            this.pagePrevArrow.y = arrowY;
            this.pagePrevArrow.draw();
            this.pageNextArrow.x = 140;
            this.pageNextArrow.y = arrowY;
            this.pageNextArrow.draw();
            Game.menuFont.setPalette(0);
            Game.menuFont.lineSpacing = savedSpacing;
            break;
        }

        case 8:
            paintBackground(gfx);
            this.drawLayer(gfx, -10);

            // 0 shows heading 136 over the shared menu, 1 only paints the buttons, and any other
            // value shows the overlay.
            if (this.optionsStep == 0) {
                Game.menuFont.setPalette(1);
                Game.menuFont.drawText(Game.currentGraphics, Game.getText(136), 120, 20, 3);
                Game.menuFont.setPalette(0);
                GameState.activeMenu.paint(gfx);
            } else if (this.optionsStep == 1) {
                game.paintButtonList();
            } else {
                game.paintOverlay(gfx);
            }
            break;

        case 9:
            paintBackground(gfx);
            Game.measureText(Game.textFont, Game.getText(27));
            // Every state except 2 shows the box with heading 92. State 2 shows text 212 just
            // above headingY and text 214 just below it.
            if (GameState.statsMode != 2) {
                Game.gameState.sheet.drawFrame(Game.currentGraphics, 8,
                        120, this.upArrowY, 0, 0, 0);

                Game.menuFont.setPalette(1);
                Game.menuFont.drawText(Game.currentGraphics, Game.getText(92), 120, 20, 3);
                Game.menuFont.setPalette(0);
            } else {
                Game.gameState.sheet.drawFrame(Game.currentGraphics, 8,
                        120, this.upArrowY, 0, 0, 0);
                Game.menuFont.drawText(Game.currentGraphics, Game.getText(212),
                        120, this.headingY - 8, 3);
                Game.textFont.setPalette(1);
                Game.textFont.drawText(Game.currentGraphics, Game.getText(214),
                        120, this.headingY + 7, 3);
                Game.textFont.setPalette(0);
            }

            this.showItem(this.activeItem);

            // States 1 and 4 pass (-1, 1), state 2 passes (-1, 3), and all others pass (0, 1); the
            // menu is painted only in the last group.
            if (GameState.statsMode != 1 && GameState.statsMode != 4) {
                if (GameState.statsMode == 2) {
                    Game.setSoftKeys((byte) -1, (byte) 3);
                } else {
                    Game.setSoftKeys((byte) 0, (byte) 1);
                }
            } else {
                Game.setSoftKeys((byte) -1, (byte) 1);
            }
            if (GameState.statsMode != 1 && GameState.statsMode != 2
                    && GameState.statsMode != 4) {
                GameState.activeMenu.paint(gfx);
            }
            break;

        case 10: {
            gfx.setColor(8949239);
            gfx.fillRect(0, 0, 240, 320);

            final int barWidth = Game.progressSheet.frameWidth(0);
            final int barHeight = Game.progressSheet.frameHeight(0);
            final int barX = 240 - barWidth >> 1;

            Game.progressSheet.drawFrame(Game.currentGraphics, 0, barX, 265, 0, 0, 0);

            // The filled part of the bar is loadStep * barWidth / loadCount pixels wide. For
            // example, 3 of 8 steps on a 120-pixel bar gives 45. Frame 1 is clipped to that width
            // over the empty frame 0.
            final int filled = this.loadStep * barWidth / this.loadCount;
            Game.currentGraphics.setClip(barX, 265, filled, barHeight);

            Game.progressSheet.drawFrame(Game.currentGraphics, 1, barX, 265, 0, 0, 0);

            // The full-screen clip is restored before the backdrop is drawn, so the picture is not
            // cut off by the bar clip.
            Game.currentGraphics.setClip(0, 0, 240, 320);

            this.backdrop.drawFrame(Game.currentGraphics, 0, barX + 10, 210, 0, 0, 0);
            break;
        }
        case 11:
            paintMap(gfx);
            break;
        case 12:
            // This state passes the raw MIDP Graphics to the extra-menu service, which paints
            // the screen.
            ExtraMenu.paint(gfx.graphics);
            break;

        case 13:
            gfx.setColor(2771578);
            gfx.fillRect(0, 0, game.screenSize.x, game.screenSize.y);

            paintBackground(gfx);

            // State 0 shows the bonus panel with prompt 209. State 2 draws the overlay and then
            // the particles on the current graphics.
            switch (this.state) {
            case 0:
                this.drawBonusPanel();
                game.drawMessage(Game.currentGraphics, Game.getText(209), 120, 295, 3);
                break;

            case 2:
                game.paintOverlay(gfx);
                game.paintParticles(Game.currentGraphics);
                break;
            }
            break;
        }
    }

    /**
     * The cached name and label arrays are always dropped. Each state then releases what its
     * painting used, so this must run while currentState still names the screen being left.
     */
    private void releaseResources() {
        if (GameState.cachedNames != null) {
            GameState.cachedNames = null;
        }
        if (GameState.cachedLabels != null) {
            GameState.cachedLabels = null;
        }
        switch (GameState.currentState) {
        case 0:
            break;

        case 1:
            GameState.smallFont = null;
            GameState.largeFont = null;
            this.clearScreen();
            break;

        case 2:
            this.backSprite = null;
            break;

        case 3:
            this.gameRunning = false;
            this.unloadScreen();
            break;

        case 4:
            // Leaving state 4 also releases the cache, stops the playing sound and drops the footer
            // sheet that the menu frames were drawn with.
            releaseCache();
            game.stopPlaying();
            this.clearScreen();
            this.footer = null;
            break;

        case 5:
            break;

        case 6:
            this.unloadScreen();
            break;

        case 7:
            this.numberText = null;
            this.sizes = null;
            this.labels = null;
            break;

        case 8:
            break;

        case 9:
            GameState.cachedLabels = null;
            GameState.cachedNames = null;
            break;

        case 11:
            game.stopPlaying();
            GameState.mapSheet = null;
            GameState.mapRoute = null;
            GameState.mapScroller = null;
            GameState.mapCursor = null;
            GameState.routeArt = null;
            // The five map sprites have just been dropped, so the collector is asked to run and
            // reclaim them.
            System.gc();
            break;

        case 12:
            break;

        case 13:
            // Leaving state 13 drops the picture sheet that the picture pages draw from and
            // stops the bonus particles.
            GameState.cachedFont = null;
            game.stopParticles();
            break;
        }
    }

    /**
     * A frame update for this screen does nothing except clear it; painting happens in paint.
     */
    public final void update() {
        this.clearScreen();
    }

    /**
     * Level 0 has nothing further to draw over its grid: the turn text is the bottom title widget
     * painted with the background, and paint draws the time or the result popup next.
     */
    private void drawOverlay(final TranslatedGraphics gfx) {
    }

    /*
     * Switches the game between its screens and mini-games: setState records the outgoing state,
     * optionally frees resources, and when asked to initialize, builds the menus, widgets and boards
     * the new state needs. The static state, game, activeMenu, statusLabel and name tables are shared
     * with other code that reaches this object through Game.gameState. Mini-game setup under state 6
     * depends on the static level selector and on difficulty, which indexes the per-level tables as
     * difficulty - 1, so it must lie between 1 and 5. Layout reads areaX, areaWidth and the border
     * fields, which setupScene is called to refresh first.
     */
   private byte menuMode;
   private byte menuOption;
   private ListItem scoresItem;
   private ListItem infoItem;
   private ListItem playItem;
   private ListItem creditsItem;
   private ListItem restartLevelItem;
   private boolean isBusy;
   private ListItem musicOnItem;
   /**
    * Starts at -1 and is not written anywhere in setState.
    */
   private static int sActiveState = -1;
   private int lastScore;
   private static byte sSelectedItem = 0;
   /**
    * timeLimits: capacity given to the turnTimer widget in mini-game 0, indexed by difficulty - 1, so difficulty 2
    * gives 800.
    */
   /**
    * gridXs holds the X coordinates of the 3x3 grid in mini-game 0: odd indexes 1, 3 and 5 hold the card x of each
    * column, and even indexes hold boundaries. setState writes indexes 0 to 5 without allocating
    * the array, so it must already hold at least six entries.
    */
   /**
    * gridYs holds the Y coordinates for the 3x3 grid: indexes 3, 6 and 9 end each row band, i - 1 is the card y of
    * that row, and i - 2 is the slot above it. Indexes 0 to 9 are written but never allocated
    * here, so the array needs at least ten entries.
    */
   private short gridWidth;
   private short gridHeight;
   /**
    * cards holds the nine grid cards of mini-game 0, stored row by row, so card index = row * 3 + column; must
    * be allocated with at least nine slots before state 6 runs.
    */
   /**
    * slots holds one cell per grid square, recreated with type 0 each time mini-game 0 starts.
    */
   private Point touchPoint;
   /**
    * colsByLevel holds the tile columns for the sliding board of mini-game 2, indexed by difficulty - 1; rowsByLevel gives
    * the matching row count.
    */
   /**
    * blankIndex is the index of the hidden tile on the sliding board; chosen before shuffling and then made
    * invisible.
    */
   /**
    * cardColumnsByLevel and cardRowsByLevel give the grid size for the pair-matching board of mini-game 3, indexed by difficulty - 1; the product
    * must be even and at most 36, because only 18 distinct faces exist.
    */
   private byte columnCount;
   private byte rowCount;
   private Widget2 aiTimer2;
   private Widget2 clock;
   private int bonusProgress;
   /**
    * statusLabel is shared across instances and written by every mini-game setup, so it must be created before
    * state 6 is entered.
    */
   private short borderLeft;
   private short borderRight;
   private short borderTop;
   private short borderBottom;
   /**
    * currentState is the current screen id, static so other classes can read it; previousState keeps the one it
    * replaced.
    */
   private static String[] levelNames;
   private static String[] categoryNames;
   private int previousState;

   /**
    * Makes newState current. When release is true, resources are freed first. When initialize is
    * true, the widgets and menus for that state are built; with false, only the state number and
    * previousState change.
    */
   public final void setState(int newState, boolean initialize, boolean release) {
      // The flag update for state 4 happens before release and before the state change, so it runs
      // even when initialize is false.
      if (newState == 4) {
         Game.setSoftKeys((byte)0, (byte)-1);
      }

      if (release) {
         this.releaseResources();
      }

      // Must run before state is overwritten; cases 4 and 8 branch on previousState to know which
      // screen is being left.
      this.previousState = currentState;
      currentState = newState;
      if (initialize) {
         // The category and level name tables are rebuilt on every initialization above state 1
         // except 10, from text ids 2 to 6 and 23 to 32.
         if (currentState > 1 && currentState != 10) {
            cachedNames = new String[5];
            cachedLabels = new String[10];

            for (int i = 0; i < 5; ++i) {
               cachedNames[i] = Game.getText(i + 2);
            }

            for (int i = 0; i < 10; ++i) {
               cachedLabels[i] = Game.getText(i + 23);
            }
         }

         switch (currentState) {
         case 0:
            String title;
            int[] items;
            int selection;
            // Both branches pass the same title and items; only the preselected entry differs: 1
            // when returning from state 10, otherwise 0 if music was on and 1 if not.
            if (Game.gameState.previousState == 10) {
               title = Game.getText(191);
               items = game.confirmChoices;
               selection = 1;
            } else {
               title = Game.getText(191);
               items = game.confirmChoices;
               selection = game.musicEnabled?0:1;
            }

            game.startList(title, items, selection);
            // Music and sound are switched off only after the selection above has read
            // musicEnabled, so that read sees the setting from before this call.
            game.musicEnabled = false;
            game.soundEnabled = false;
            break;
         case 1:
            this.phase = 0;
            // Timer widget for state 1, registered on layer 0; phase restarts at 0 each time.
            this.splashTimer = new Widget2(0, 5000);
            this.splashTimer.show();
            this.addWidget(this.splashTimer, 0);
            break;
         case 2:
            this.scrollOffset = 0;
            break;
         case 3:
            Game.setSoftKeys((byte)0, (byte)1);
            this.gameRunning = true;
            this.inputMode = 0;
            this.isBusy = false;
            new Widget2(8, Game.menuFont, Game.getText(173), new Vibration(16777215), true, (byte)1);
            this.menu = new ItemList(true, Game.menuFont, (byte)1, true, (byte)1);
            this.playItem = this.menu.addItem(Game.getText(172));
            this.restartLevelItem = this.menu.addItem(Game.getText(215));
            // The map entry exists only in story mode outside map stage 9; otherwise mapItem is
            // null, so code handling selections must check for null.
            if (this.storyMode && currentStage != 9) {
               this.mapItem = this.menu.addItem(Game.getText(232));
            } else {
               this.mapItem = null;
            }

            this.continueButton = null;
            this.backButton = this.menu.addItem(Game.getText(136));
            this.helpPagesButton = this.menu.addItem(Game.getText(154));
            if (this.practice && !this.hasPendingExit) {
               this.quickPlayItem = this.menu.addItem(Game.getText(189));
            }

            this.mainMenuButton = this.menu.addItem(Game.getText(171));
            this.quitButton = this.menu.addItem(Game.getText(1));
            // The update code matches the pause items under these names.
            this.resumeButton = this.playItem;
            this.restartButton = this.restartLevelItem;
            this.mapButton = this.mapItem;
            this.optionsButton = this.backButton;
            this.quickPlayButton = this.quickPlayItem;
            menuScreen = 0;
            // Called after every entry is added so the layout covers the full list.
            this.menu.applyModeLayout();
            Game.keepPrevSoftKeys = true;
            break;
         case 4:
            this.setupScene(false, false, 0, 0);
            // An existing menu is kept, so the list built in state 3 survives into state 4.
            if (this.menu == null) {
               this.menu = new ItemList(true, Game.menuFont, (byte)2, true, (byte)1);
            }

            this.menu.applyModeLayout();
            this.menu.visible = true;
            // Screen 1 is chosen only when practice is set and no exit is pending; the flags are
            // then cleared so the next entry into state 4 starts from screen 0.
            if (this.practice && !this.hasPendingExit) {
               this.setScreen((byte)1);
               this.practice = false;
            } else {
               this.setScreen((byte)0);
            }

            this.gameRunning = false;
            this.hasPendingExit = false;
            this.storyMode = false;
            this.practice = false;
            // The sound plays only when arriving from state 6, 3 or 10, not on other transitions
            // into this menu.
            if (this.previousState == 6 || this.previousState == 3 || this.previousState == 10) {
               game.playSound(2);
            }
            break;
         case 5:
            this.openTrophyList();
            break;
         case 6:
            // Cached data from a previous round is released and the bonus counters are reset
            // before any mini-game board is built.
            this.releaseCache();
            this.bonusEarned = false;
            this.inputMode = 0;
            this.bonusCount = 0;
            switch (level) {
            case 0:
               this.busy = false;
               this.shownSeconds = 0;
               this.setupScene(true, false, 0, 0);
               statusLabel.setText("");
               this.turnTimer = new Widget2(0, 0);
               this.aiTimer = new Widget2(0, 0);
               this.cards[0] = null;
               game.startTransitionIn();
               this.state = -1;
               this.roundDrawn = false;
               this.countdown = new Widget2(0, 0);
               this.countdown.show();
               // Nine cells and nine cards form a 3x3 grid; cellPositions entries are replaced
               // rather than reused.
               this.slots = new ByteOffset[9];

               for (int i = 0; i < 9; ++i) {
                  this.slots[i] = new ByteOffset(this);
                  this.slots[i].type = 0;
               }

               for (int i = 0; i < this.cellPositions.length; ++i) {
                  this.cellPositions[i] = new Point();
               }

               for (int i = 0; i < 9; ++i) {
                  // Each card goes on layer -6 with height equal to one text line; its x, y and
                  // width are filled in by the loops below.
                  this.addWidget(this.cards[i] = new Widget2(8, Game.menuFont, null, new Vibration(16777215), true, (byte)4), -6);
                  this.cards[i].height = Game.textFont.getHeight();
               }

               statusLabel.addEffect(this.statusBlink = new Tween(600, 200, true));
               this.turnTimer.setCapacity(timeLimits[this.difficulty - 1]);
               this.dirty = false;
               this.cursorCell = -1;
               // Gap between grid parts, 1/64 of the smaller screen side but at least 1; a 240x320
               // screen gives 240 >> 6 = 3.
               this.gridLineWidth = (short)Game.max(1, Game.min(game.screenSize.x, game.screenSize.y) >> 6);
               this.gridXs[0] = (short)(this.areaX + 5);
               this.gridWidth = (short)(this.areaWidth - 10);

               // Splits gridWidth into sixths. Odd steps are column centres copied to cards i >>
               // 1, +3 and +6, which are one grid column. Even steps are pulled back by half the
               // gap. With areaX 0, areaWidth 130 and gap 3: gridWidth 120, card x values 25, 65
               // and 105, and index 2 becomes 45 - 1 = 44.
               for (int i = 1; i < 6; ++i) {
                  this.gridXs[i] = (short)(this.gridXs[0] + i * this.gridWidth / 6);
                  if ((i & 1) != 0) {
                     this.cards[(i >> 1) + 6].position.x = this.gridXs[i];
                     this.cards[(i >> 1) + 3].position.x = this.gridXs[i];
                     this.cards[i >> 1].position.x = this.gridXs[i];
                  } else {
                     this.gridXs[i] = (short)(this.gridXs[i] - (this.gridLineWidth >> 1));
                  }
               }

               int lineHeight = this.cards[0].font.getHeight();
               this.gridYs[0] = (short)(this.areaY + 5);
               this.gridHeight = (short)(this.areaHeight - 10);
               int glyphWidth = this.noughtsSheet.frameWidth(1);

               // Handles one row band per pass, for i = 3, 6 and 9. gridYs[i] ends the band;
               // the free height after one glyph and one text line is split into thirds (gap). The
               // card row sits gap above the band end, and gridYs[i - 2] sits a line plus gap
               // plus half a glyph higher.
               for (int i = 3; i < 10; i += 3) {
                  this.gridYs[i] = (short)(this.gridYs[0] + i * this.gridHeight / 9 - (this.gridLineWidth >> 1));
                  int bandHeight = this.gridYs[i] - this.gridYs[i - 3];
                  // Bands after the first lose the gap that separates them from the band above.
                  if (i != 3) {
                     bandHeight -= this.gridLineWidth;
                  }

                  int freeHeight = bandHeight - (glyphWidth + lineHeight);
                  int gap = freeHeight / 3;
                  this.gridYs[i - 1] = (short)(this.gridYs[i] - gap);
                  this.gridYs[i - 2] = (short)(this.gridYs[i - 1] - lineHeight - gap - (glyphWidth >> 1));
                  int bandTop = this.gridYs[i] - this.gridHeight / 3 + this.gridLineWidth;
                  // Keeps the upper point, less half a glyph, from rising above the band's top
                  // (bandTop). In the example, bandTop = 64 - 60 + 3 = 7 and 23 - 5 = 18, so no clamp
                  // applies.
                  if (this.gridYs[i - 2] - (glyphWidth >> 1) < bandTop) {
                     this.gridYs[i - 2] = (short)(bandTop + (glyphWidth >> 1));
                  }

                  // Cards i - 3 to i - 1 are one grid row and share the card y.
                  this.cards[i - 1].position.y = this.gridYs[i - 1];
                  this.cards[i - 2].position.y = this.gridYs[i - 1];
                  this.cards[i - 3].position.y = this.gridYs[i - 1];
               }

               // Each card spans a third of the grid width, 40 in the example.
               for (int i = 0; i < 9; ++i) {
                  this.cards[i].width = this.gridWidth / 3;
               }

               this.dirty = false;
               this.cards[0].setText(null);
               this.cards[1].setText(null);
               this.cards[2].setText(null);
               this.cards[3].setText(null);
               this.cards[4].setText(null);
               this.cards[5].setText(null);
               this.cards[6].setText(null);
               this.cards[7].setText(null);
               this.cards[8].setText(null);
               Game.setSoftKeys((byte)2, (byte)-1);
               break;
            case 1:
               this.setupScene(false, false, 0, 0);
               // Starts at state -1 (waits for prompt 8) as levels 0, 2 and 3 do; a retry or a
               // second round otherwise kept the last round's end state.
               this.state = -1;
               // The two scroll bars are added to the board view as bars and then placed as
               // 5-pixel strips beside the view.
               this.hScrollBar = new Widget2(2, true, (byte)0, (byte)12);
               this.vScrollBar = new Widget2(2, false, (byte)0);
               this.boardView.setBar(this.hScrollBar);
               this.boardView.setBar(this.vScrollBar);
               statusLabel.addEffect(this.statusBlink = new Tween(600, 200, true));
               // The board view is clipped to the play area and centred horizontally. Vertically,
               // it is centred between viewTop and viewBottom and pushed down 5 pixels, then
               // both sides shrink by 5. With borders 20 and 299 and height 200: (299 + 1 + 20 -
               // 200) >> 1 = 60, plus 5 gives y = 65.
               this.boardView.width = Game.min(this.areaWidth, this.boardView.levelWidth);
               this.boardView.height = Game.min(this.areaHeight, this.boardView.levelHeight);
               this.boardView.position.x = game.screenCenter.x - (this.boardView.width >> 1);
               this.boardView.position.y = (this.viewBottom + 1 + this.viewTop - this.boardView.height >> 1) + 5;
               this.boardView.height -= 5;
               this.boardView.width -= 5;
               this.boardView.updateBars();
               // The margins are the gaps left between the clipped view and each border, so the
               // area outside the view is accounted for.
               this.setMargins(this.boardView.position.x - this.viewLeft - 1, this.viewRight - (this.boardView.position.x + this.boardView.width), this.boardView.position.y - this.viewTop - 1, this.viewBottom - (this.boardView.position.y + this.boardView.height));
               // One strip runs along the top border over the view's width; the other stands right
               // of viewRight for the view's height.
               this.hScrollBar.setBounds(this.boardView.position.x, this.viewTop, this.boardView.width, 5);
               this.vScrollBar.setBounds(this.viewRight + 1, this.boardView.position.y, 5, this.boardView.height);
               this.boardView.refresh();
               Game.setSoftKeys((byte)2, (byte)-1);
               break;
            case 2:
               this.busy = false;
               this.shownSeconds = 0;
               this.setupScene(false, false, 0, 0);
               statusLabel.setText(Game.getText(4));
               this.countdown = new Widget2(0, 0);
               // Sliding-board size comes from the difficulty tables; pieceCount is the product
               // and sizes every array below.
               this.columnCount = colsByLevel[this.difficulty - 1];
               this.rowCount = rowsByLevel[this.difficulty - 1];
               this.pieceCount = (byte)(this.columnCount * this.rowCount);
               this.columns = this.columnCount;
               this.rows = this.rowCount;
               this.connectorLine = null;
               this.backgroundIndex = (byte)Game.rand(10);
               this.backgroundImage = Game.loadImage("/15", 0 + this.backgroundIndex);
               this.puzzleTiles = new Widget2[this.pieceCount];
               int tileIndex = 0;
               // From difficulty 3 up, the hidden tile is random; below that, it is always the
               // last tile.
               this.blankIndex = (byte)(this.difficulty >= 3 ? Game.rand(this.pieceCount) : this.pieceCount - 1);

               for (int row = 0; row < this.rowCount; ++row) {
                  for (int column = 0; column < this.columnCount; ++column) {
                     // Tiles are created in row-major order and each keeps its home column and row
                     // of the background image.
                     this.puzzleTiles[tileIndex] = new Widget2(1, (byte)column, (byte)row, this.backgroundImage);
                     ++tileIndex;
                  }
               }

               this.shuffleTiles();
               this.helpTile = new Widget2(1, (byte)0, (byte)0, this.backgroundImage);
               this.helpTile.visible = true;
               // With m = pieceCount - 2, the required minimum is m(m + 1) / 4; a 3x3 board gives
               // m = 7 and 7 * 8 >> 2 = 14.
               int movable = this.columnCount * this.rowCount - 2;
               int minInversions = movable * (movable + 1) >> 2;

               // reshuffle until the inversion count is even and at least half of the maximum
               for (int inversions = this.countInversions(); (inversions & 1) == 1 || inversions < minInversions; inversions = this.countInversions()) {
                  this.shuffleTiles();
               }

               // The hidden tile is set invisible only after the final shuffle, and lastPickIndex
               // starts at it.
               this.puzzleTiles[this.blankIndex].visible = false;
               this.lastPickIndex = this.blankIndex;
               this.boardTemplate = new Widget2[this.pieceCount];

               // boardTemplate receives the same widget references as puzzleTiles. The hidden tile is
               // added on layer -21 and the others on -22.
               for (int i = 0; i < this.pieceCount; ++i) {
                  this.boardTemplate[i] = this.puzzleTiles[i];
                  this.addWidget(this.puzzleTiles[i], i == this.blankIndex?-21:-22);
               }

               statusLabel.addEffect(this.statusBlink = new Tween(600, 200, true));
               // Four arrow sprites from the board font, set to offsets 0 to 3.
               this.arrowUp = new Sprite(this.arrowSheet, 0, 0);
               this.arrowDown = new Sprite(this.arrowSheet, 0, 0);
               this.arrowLeft = new Sprite(this.arrowSheet, 0, 0);
               this.arrowRight = new Sprite(this.arrowSheet, 0, 0);
               this.arrowUp.setTrack(0, -1);
               this.arrowDown.setTrack(1, -1);
               this.arrowLeft.setTrack(2, -1);
               this.arrowRight.setTrack(3, -1);
               game.startTransitionIn();
               this.state = -1;
               // Board size is clipped to both the area and the image, then rounded down to whole
               // cells. An area 176 wide with a 200-pixel image and 3 columns gives cellWidth 58
               // and boardWidth 174.
               this.boardWidth = (short)Game.min(this.areaWidth, this.backgroundImage.getWidth());
               this.boardHeight = (short)Game.min(this.areaHeight, this.backgroundImage.getHeight());
               this.cellWidth = (short)(this.boardWidth / this.columnCount);
               this.cellHeight = (short)(this.boardHeight / this.rowCount);
               this.boardWidth = (short)(this.cellWidth * this.columnCount);
               this.boardHeight = (short)(this.cellHeight * this.rowCount);
               this.helpTile.width = this.cellWidth;
               this.helpTile.height = this.cellHeight;
               // The pixels left over from that rounding, plus one, go to setOffsets.
               this.setOffsets(this.areaWidth - this.boardWidth + 1, this.areaHeight - this.boardHeight + 1);
               this.originX = this.areaX;
               this.originY = this.areaY;
               // The border size is a 32nd of the board size, rounded down to a multiple of 4 by
               // the mask, and at least 4. A width of 174 gives 5 & 65532 = 4; a width of 256
               // gives 8.
               this.borderX = (short)Game.max(this.boardWidth >> 5 & 65532, 4);
               this.borderY = (short)Game.max(this.boardHeight >> 5 & 65532, 4);
               int tile = 0;

               // Places every tile in row-major order from the area origin at whole-cell steps,
               // matching the order in which puzzleTiles was filled.
               for (int row = 0; row < this.rowCount; ++row) {
                  for (int column = 0; column < this.columnCount; ++column) {
                     this.puzzleTiles[tile].position.x = this.originX + column * this.cellWidth;
                     this.puzzleTiles[tile].position.y = this.originY + row * this.cellHeight;
                     this.puzzleTiles[tile].width = this.cellWidth;
                     this.puzzleTiles[tile].height = this.cellHeight;
                     ++tile;
                  }
               }

               switch (this.state) {
               case 6:
                  this.connectorLine.setPositions(new Point(this.originX + this.blankIndex % this.columnCount * this.cellWidth, this.originY + this.blankIndex / this.rowCount * this.cellHeight), new Point(this.originX + this.movingTile % this.columnCount * this.cellWidth, this.originY + this.movingTile / this.rowCount * this.cellHeight));
                  break;
               case 7:
                  if (this.connectorLine != null) {
                     this.connectorLine.setPositions(new Point(this.originX + this.movingTile % this.columnCount * this.cellWidth, this.originY + this.movingTile / this.rowCount * this.cellHeight), new Point(this.originX + this.blankIndex % this.columnCount * this.cellWidth, this.originY + this.blankIndex / this.rowCount * this.cellHeight));
                  }
                  break;
               default:
                  break;
               }

               Game.setSoftKeys((byte)2, (byte)-1);
               break;
            case 3:
               this.busy = false;
               this.shownSeconds = 0;
               this.moveCount = 0;
               this.failCount = 0;
               this.setupScene(false, false, 0, 0);
               statusLabel.setText(Game.getText(5));
               this.columnCount = cardColumnsByLevel[this.difficulty - 1];
               this.rowCount = cardRowsByLevel[this.difficulty - 1];
               this.pieceCount = (byte)(this.columnCount * this.rowCount);
               this.columns = this.columnCount;
               this.rows = this.rowCount;
               this.pairsLeft = 0;
               game.startTransitionIn();
               this.state = -1;
               this.cursorShown = true;
               this.holdTimer = new Widget2(0, 0);
               this.countdown = new Widget2(0, 0);
               this.countdown.show();
               this.pieces = new Widget2[this.pieceCount];
               // Faces 0 to 17 are shuffled; the first pieceCount / 2 of them are each written
               // twice, and the pairs are shuffled again. A 4x4 board uses 8 random faces, each
               // appearing twice.
               byte[] faces = new byte[18];

               for (byte face = 0; face < 18; ++face) {
                  faces[face] = face;
               }

               shuffleBytes(faces, 18);
               byte[] pairs = new byte[this.pieceCount];

               for (byte pair = 0; pair < this.pieceCount >> 1; ++pair) {
                  pairs[pair * 2] = faces[pair];
                  pairs[pair * 2 + 1] = faces[pair];
               }

               shuffleBytes(pairs, this.pieceCount);

               for (byte card = 0; card < this.pieceCount; ++card) {
                  // Each card takes its face value from the shuffled pair list at the same index.
                  this.pieces[card] = new Widget2(7, this.cardSheet, pairs[card], Widget2.COLOR_PANEL, Widget2.COLOR_INSET);
               }

               for (int i = 0; i < this.rowCount; ++i) {
                  String line = "";

                  for (int column = 0; column < this.columnCount; ++column) {
                     line = new StringBuffer().append(line).append(" ").append(pairs[i * this.columnCount + column]).toString();
                  }
               }

               statusLabel.addEffect(this.statusBlink = new Tween(600, 200, true));
               // A second effect with different parameters is kept for the pair board alongside
               // the one attached to statusLabel.
               this.cursorBlink = new Tween(0, 500, true);
               // The shared tile sprite is replaced before layoutBoard, which runs last, after all
               // pieces exist.
               Game.hudCursor = new Sprite(Game.effectSheet, 0, 0);
               this.layoutBoard();
               break;
            case 4:
               // The level data is set up before layoutMines positions it.
               this.initLevel();
               this.layoutMines();
               break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
               // Every selector from 5 to 14 shares this setup. Difficulty is forced to 5,
               // autosave is turned on, and play starts at state 5 with the level title as hint
               // text.
               this.busy = false;
               this.shownSeconds = 0;
               this.setupScene(false, false, 0, 0);
               statusLabel.setText(this.sceneName);
               this.difficulty = 5;
               this.sceneClock = new Widget2(0, 0);
               this.sceneClock.show();
               this.autoSave = true;
               this.state = 5;
               game.startTransitionIn();
               // Same view placement and margin rules as mini-game 1, with the scroll bars used
               // as the edge strips.
               this.boardView.width = Game.min(this.areaWidth, this.boardView.levelWidth);
               this.boardView.height = Game.min(this.areaHeight, this.boardView.levelHeight);
               this.boardView.position.x = game.screenCenter.x - (this.boardView.width >> 1);
               this.boardView.position.y = (this.viewBottom + 1 + this.viewTop - this.boardView.height >> 1) + 5;
               this.boardView.height -= 5;
               this.boardView.width -= 5;
               this.boardView.updateBars();
               this.setMargins(this.boardView.position.x - this.viewLeft - 1, this.viewRight - (this.boardView.position.x + this.boardView.width), this.boardView.position.y - this.viewTop - 1, this.viewBottom - (this.boardView.position.y + this.boardView.height));
               this.sceneHScrollBar.setBounds(this.boardView.position.x, this.viewTop, this.boardView.width, 5);
               this.sceneVScrollBar.setBounds(this.viewRight + 1, this.boardView.position.y, 5, this.boardView.height);
               this.boardView.refresh();
               Game.setSoftKeys((byte)2, (byte)-1);
               break;
            default:
               break;
            }

            // Runs after whichever mini-game branch was taken, including unknown selectors.
            this.requestMusic();
            break;
         case 8:
            activeMenu = new ItemList(true, Game.menuFont, (byte)1, false, (byte)1);
            this.musicItem = activeMenu.addItem(Game.getText(137));
            this.effectsItem = activeMenu.addItem(Game.getText(138));
            this.option160Item = activeMenu.addItem(Game.getText(160));
            // The extra entry appears only when a saved game exists and the options were not
            // opened from state 3; otherwise resetItem is null.
            if (game.hasSavedProgress() && Game.gameState.previousState != 3) {
               this.resetItem = activeMenu.addItem(Game.getText(140));
            } else {
               this.resetItem = null;
            }

            this.optionsStep = 0;
            activeMenu.applyModeLayout();
            Game.setSoftKeys((byte)0, (byte)1);
            break;
         case 9:
            this.initScreen();
            break;
         case 10:
            // Both soft keys are set to -1, and the load counter restarts for this state.
            Game.setSoftKeys((byte)-1, (byte)-1);
            this.loadStep = 0;
            break;
         case 11:
            // Only endResult 0 and 1 set up the map. Result 0 plays sound 2; result 1 restores
            // the soft keys unless in auto play and plays the track for the current map stage. Other
            // values leave the map untouched.
            if (endResult == 0) {
               this.setupMap();
               game.playSound(2);
            } else if (endResult == 1) {
               this.setupMap();
               if (!isAutoPlay) {
                  Game.setSoftKeys((byte)0, (byte)1);
               }

               playTrack(currentStage);
            }
            break;
         case 12:
            Game.setSoftKeys((byte)-1, (byte)-1);
            break;
         case 13:
            this.setupScene(false, false, 0, 0);
            Game.setSoftKeys((byte)-1, (byte)-1);
            // The dialog opens only while some bonuses remain unclaimed; state 1 is used when
            // there are none or all have been reached.
            if (this.bonusCount > 0 && this.shownBonus < this.bonusCount) {
               this.state = 0;
               game.playEffect(15);
            } else {
               this.state = 1;
            }
            break;
         default:
            break;
         }
      }
   }

    /**
     * Holds a phase byte and a list item, and privately exposes the inherited animate.
     */
    private ListItem item;

    // Calls the superclass version directly, bypassing any override in this class.
    private void superAnimate(int value) {
        super.animate(value);
    }
}
