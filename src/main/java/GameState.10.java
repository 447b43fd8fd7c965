/*
 * Switches the game between its screens and mini-games: setState records the outgoing state,
 * optionally frees resources, and when asked to initialize, builds the menus, widgets and boards
 * the new state needs. The static state, game, activeMenu, hintTimer and name tables are shared
 * with other code that reaches this object through Game.gameState. Mini-game setup under state 6
 * depends on the static miniGame selector and on difficulty, which indexes the per-level tables as
 * difficulty - 1, so it must lie between 1 and 5. Layout reads areaX, areaWidth and the border
 * fields, which setupScene is called to refresh first.
 */
import javax.microedition.lcdui.Image;

public final class GameState extends BaseScreen implements ByteConstants {
   private ItemList menu;
   static SpriteSheet titleSheet;
   static SpriteSheet iconSheet;
   private byte phase;
   private int scrollOffset;
   private Widget2 animator;
   public static byte animFrame;
   private byte menuMode;
   private byte menuOption;
   private boolean paused;
   private SpriteSheet overlaySheet;
   private ListItem backButton;
   private ListItem aboutItem;
   private ListItem scoresItem;
   private ListItem exitButton;
   private ListItem exitButton2;
   private ListItem infoItem;
   public int subState;
   private boolean hasPendingExit;
   private ListItem exitButton3;
   private ListItem playItem;
   private ListItem continueButton;
   private ListItem creditsItem;
   private ListItem optionsItem;
   private ListItem hintItem;
   private ListItem resumeItem;
   private boolean isBusy;
   public boolean isActive;
   private int tickCount;
   private ListItem soundOnItem;
   private ListItem musicOnItem;
   private ListItem levelButton;
   private ListItem helpToggle;
   private int counter;
   /**
    * Starts at -1 and is not written anywhere in setState.
    */
   private static int sActiveState = -1;
   private int lastScore;
   private static byte sSelectedItem = 0;
   /**
    * Capacity given to the ball widget in mini-game 0, indexed by difficulty - 1, so difficulty 2
    * gives 800.
    */
   private static short[] timeLimits = {1200, 800, 600, 400, 300};
   private static short[][] boardSizes = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};
   private short columnSpacing;
   /**
    * X coordinates of the 3x3 grid in mini-game 0: odd indexes 1, 3 and 5 hold the card x of each
    * column, and even indexes hold boundaries. setState writes indexes 0 to 5 without allocating
    * the array, so it must already hold at least six entries.
    */
   private short[] columnWidths;
   /**
    * Y coordinates for the 3x3 grid: indexes 3, 6 and 9 end each row band, i - 1 is the card y of
    * that row, and i - 2 is the slot above it. Indexes 0 to 9 are written but never allocated
    * here, so the array needs at least ten entries.
    */
   private short[] pivotPoints;
   private short gridWidth;
   private short gridHeight;
   private boolean dirty;
   /**
    * The nine grid cards of mini-game 0, stored row by row, so card index = row * 3 + column; must
    * be allocated with at least nine slots before state 6 runs.
    */
   private Widget2[] cards;
   private SpriteSheet hintFont;
   /**
    * One Cell per grid square, recreated with value 0 each time mini-game 0 starts.
    */
   private Cell[] slots;
   private byte cursorCell;
   private Widget2 ball;
   private Widget2 aiTimer;
   private boolean gameOver;
   private Point touchPoint;
   private Point[] cellPositions;
   private int loadProgress;
   /**
    * Tile columns for the sliding board of mini-game 2, indexed by difficulty - 1; cardRows gives
    * the matching row count.
    */
   private static byte[] cardColumns;
   private static byte[] cardRows;
   private byte backgroundIndex;
   private Image background;
   private Widget2[] board2;
   private Widget2[] boardTemplate;
   private Widget2 boss;
   /**
    * Index of the hidden tile on the sliding board; chosen before shuffling and then made
    * invisible.
    */
   private byte cursor3;
   private byte lastPickIndex;
   private SoundBank connectorLine;
   private byte facing;
   private Widget2 puzzleTimer;
   private SpriteSheet boardFont;
   private Sprite arrowUp;
   private Sprite arrowDown;
   private Sprite arrowLeft;
   private Sprite arrowRight;
   private String statusText;
   /**
    * Grid size for the pair-matching board of mini-game 3, indexed by difficulty - 1; the product
    * must be even and at most 36, because only 18 distinct faces exist.
    */
   private static byte[] rowCountsByLevel;
   private static byte[] columnCountsByLevel;
   private int moveCount;
   private int failCount;
   private SpriteSheet cardSheet;
   private Widget2 holdTimer;
   private Widget2[] pieces;
   private int pairsLeft;
   private int combo;
   private boolean busy;
   private Widget2 missile;
   private Widget2 blinkTimerA;
   private Widget2 blinkTimerB;
   private String levelTitle2;
   public boolean autoSave;
   private boolean cheated;
   private byte difficulty;
   private boolean bonusEarned;
   public static byte miniGame;
   private byte columns_rowCount;
   private byte rows_rowChunk;
   private short originX;
   private short originY;
   private short boardWidth;
   private short boardHeight;
   private short cellWidth;
   private short cellHeight;
   private short hintOffsetX;
   private short hintOffsetY;
   private SoundBank effectA;
   private SoundBank effectB;
   private byte pieceCount;
   private boolean hasHint;
   private Widget2 aiTimer2;
   private Widget2 clock;
   private Widget2 countdown;
   public LevelScene boardView;
   private int bonusCount;
   private int bonusProgress;
   /**
    * Shared across instances and written by every mini-game setup, so it must be created before
    * state 6 is entered.
    */
   private static Widget2 hintTimer;
   private short borderLeft;
   private short borderRight;
   private short borderTop;
   private short borderBottom;
   private short areaX;
   private short areaY;
   private short areaWidth;
   private short areaHeight;
   private int loadedCount;
   static int gameMode;
   static boolean isAutoPlay;
   static int endResult;
   private byte inputMode;
   private static Game game;
   private static ItemList activeMenu;
   /**
    * Current screen id, static so other classes can read it; previousState keeps the one it
    * replaced.
    */
   public static int state;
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
         Game.setFlagBytes((byte)0, (byte)-1);
      }

      if (release) {
         this.releaseResources();
      }

      // Must run before state is overwritten; cases 4 and 8 branch on previousState to know which
      // screen is being left.
      this.previousState = state;
      state = newState;
      if (initialize) {
         // The category and level name tables are rebuilt on every initialization above state 1
         // except 10, from text ids 2 to 6 and 23 to 32.
         if (state > 1 && state != 10) {
            categoryNames = new String[5];
            levelNames = new String[10];

            for (int i = 0; i < 5; ++i) {
               categoryNames[i] = Game.getText(i + 2);
            }

            for (int i = 0; i < 10; ++i) {
               levelNames[i] = Game.getText(i + 23);
            }
         }

         switch (state) {
         case 0:
            String title;
            int[] items;
            int selection;
            // Both branches pass the same title and items; only the preselected entry differs: 1
            // when returning from state 10, otherwise 0 if music was on and 1 if not.
            if (Game.gameState.previousState == 10) {
               title = Game.getText(191);
               items = game.menuItems;
               selection = 1;
            } else {
               title = Game.getText(191);
               items = game.menuItems;
               selection = game.musicEnabled?0:1;
            }

            game.addMenuEntry(title, items, selection);
            // Music and sound are switched off only after the selection above has read
            // musicEnabled, so that read sees the setting from before this call.
            game.musicEnabled = false;
            game.soundEnabled = false;
            break;
         case 1:
            this.phase = 0;
            // Animation widget for state 1, registered on layer 0; phase restarts at 0 each time.
            this.animator = new Widget2(0, 5000);
            this.animator.show();
            this.addWidget(this.animator, 0);
            break;
         case 2:
            this.scrollOffset = 0;
            break;
         case 3:
            Game.setFlagBytes((byte)0, (byte)1);
            this.isActive = true;
            this.inputMode = 0;
            this.isBusy = false;
            new Widget2(8, Game.menuFont, Game.getText(173), new Vibration(16777215), true, (byte)1);
            this.menu = new ItemList(true, Game.menuFont, (byte)1, true, (byte)1);
            this.playItem = this.menu.addItem(Game.getText(172));
            this.optionsItem = this.menu.addItem(Game.getText(215));
            // The hint entry exists only while paused outside game mode 9; otherwise hintItem is
            // null, so code handling selections must check for null.
            if (this.paused && gameMode != 9) {
               this.hintItem = this.menu.addItem(Game.getText(232));
            } else {
               this.hintItem = null;
            }

            this.continueButton = null;
            this.backButton = this.menu.addItem(Game.getText(136));
            this.exitButton = this.menu.addItem(Game.getText(154));
            if (this.cheated && !this.hasPendingExit) {
               this.resumeItem = this.menu.addItem(Game.getText(189));
            }

            this.exitButton3 = this.menu.addItem(Game.getText(171));
            this.exitButton2 = this.menu.addItem(Game.getText(1));
            animFrame = 0;
            // Called after every entry is added so the layout covers the full list.
            this.menu.applyModeLayout();
            Game.flagsInitialized = true;
            break;
         case 4:
            this.setupScene(false, false, 0, 0);
            // An existing menu is kept, so the list built in state 3 survives into state 4.
            if (this.menu == null) {
               this.menu = new ItemList(true, Game.menuFont, (byte)2, true, (byte)1);
            }

            this.menu.applyModeLayout();
            this.menu.closable = true;
            // Screen 1 is chosen only when cheated is set and no exit is pending; the flags are
            // then cleared so the next entry into state 4 starts from screen 0.
            if (this.cheated && !this.hasPendingExit) {
               this.setScreen((byte)1);
               this.cheated = false;
            } else {
               this.setScreen((byte)0);
            }

            this.isActive = false;
            this.hasPendingExit = false;
            this.paused = false;
            this.cheated = false;
            // The sound plays only when arriving from state 6, 3 or 10, not on other transitions
            // into this menu.
            if (this.previousState == 6 || this.previousState == 3 || this.previousState == 10) {
               game.playSound(2);
            }
            break;
         case 5:
            this.startGame();
            break;
         case 6:
            // Cached data from a previous round is released and the bonus counters are reset
            // before any mini-game board is built.
            this.releaseCache();
            this.bonusEarned = false;
            this.inputMode = 0;
            this.bonusCount = 0;
            switch (miniGame) {
            case 0:
               this.busy = false;
               this.combo = 0;
               this.setupScene(true, false, 0, 0);
               hintTimer.setText("");
               this.ball = new Widget2(0, 0);
               this.aiTimer = new Widget2(0, 0);
               this.cards[0] = null;
               game.stopScroll();
               this.subState = -1;
               this.gameOver = false;
               this.countdown = new Widget2(0, 0);
               this.countdown.show();
               // Nine cells and nine cards form a 3x3 grid; cellPositions entries are replaced
               // rather than reused.
               this.slots = new Cell[9];

               for (int i = 0; i < 9; ++i) {
                  this.slots[i] = new Cell(this);
                  this.slots[i].value = 0;
               }

               for (int i = 0; i < this.cellPositions.length; ++i) {
                  this.cellPositions[i] = new Point();
               }

               for (int i = 0; i < 9; ++i) {
                  // Each card goes on layer -6 with height equal to one text line; its x, y and
                  // width are filled in by the loops below.
                  this.addWidget(this.cards[i] = new Widget2(8, Game.menuFont, (String)null, new Vibration(16777215), true, (byte)4), -6);
                  ((Widget)this.cards[i]).height = Game.textFont.lineHeight();
               }

               hintTimer.attachEffect(this.effectA = new SoundBank(600, 200, true));
               this.ball.setCapacity(timeLimits[this.difficulty - 1]);
               this.dirty = false;
               this.cursorCell = -1;
               // Gap between grid parts, 1/64 of the smaller screen side but at least 1; a 240x320
               // screen gives 240 >> 6 = 3.
               this.columnSpacing = (short)Game.max(1, Game.min(game.screenSize.x, game.screenSize.y) >> 6);
               this.columnWidths[0] = (short)(this.areaX + 5);
               this.gridWidth = (short)(this.areaWidth - 10);

               // Splits gridWidth into sixths. Odd steps are column centres copied to cards i >>
               // 1, +3 and +6, which are one grid column. Even steps are pulled back by half the
               // gap. With areaX 0, areaWidth 130 and gap 3: gridWidth 120, card x values 25, 65
               // and 105, and index 2 becomes 45 - 1 = 44.
               for (int i = 1; i < 6; ++i) {
                  this.columnWidths[i] = (short)(this.columnWidths[0] + i * this.gridWidth / 6);
                  if ((i & 1) != 0) {
                     Point e10 = this.cards[i >> 1].position;
                     Point e11 = this.cards[(i >> 1) + 3].position;
                     Point e12 = this.cards[(i >> 1) + 6].position;
                     short e13 = this.columnWidths[i];
                     e12.x = e13;
                     e11.x = e13;
                     e10.x = e13;
                  } else {
                     this.columnWidths[i] = (short)(this.columnWidths[i] - (this.columnSpacing >> 1));
                  }
               }

               int lineHeight = this.cards[0].font.lineHeight();
               this.pivotPoints[0] = (short)(this.areaY + 5);
               this.gridHeight = (short)(this.areaHeight - 10);
               int glyphWidth = this.hintFont.glyphWidth(1);

               // Handles one row band per pass, for i = 3, 6 and 9. pivotPoints[i] ends the band;
               // the free height after one glyph and one text line is split into thirds (e6). The
               // card row sits e6 above the band end, and pivotPoints[i - 2] sits a line plus e6
               // plus half a glyph higher.
               for (int i = 3; i < 10; i += 3) {
                  this.pivotPoints[i] = (short)(this.pivotPoints[0] + i * this.gridHeight / 9 - (this.columnSpacing >> 1));
                  int count = this.pivotPoints[i] - this.pivotPoints[i - 3];
                  // Bands after the first lose the gap that separates them from the band above.
                  if (i != 3) {
                     count -= this.columnSpacing;
                  }

                  int spacing = count - (glyphWidth + lineHeight);
                  int e6 = spacing / 3;
                  this.pivotPoints[i - 1] = (short)(this.pivotPoints[i] - e6);
                  this.pivotPoints[i - 2] = (short)(this.pivotPoints[i - 1] - lineHeight - e6 - (glyphWidth >> 1));
                  int e7 = this.pivotPoints[i] - this.gridHeight / 3 + this.columnSpacing;
                  // Keeps the upper point, less half a glyph, from rising above the band's top
                  // (e7). In the example, e7 = 64 - 60 + 3 = 7 and 23 - 5 = 18, so no clamp
                  // applies.
                  if (this.pivotPoints[i - 2] - (glyphWidth >> 1) < e7) {
                     this.pivotPoints[i - 2] = (short)(e7 + (glyphWidth >> 1));
                  }

                  // Cards i - 3 to i - 1 are one grid row and share the card y.
                  Point e10 = this.cards[i - 3].position;
                  Point e11 = this.cards[i - 2].position;
                  Point e12 = this.cards[i - 1].position;
                  short e13 = this.pivotPoints[i - 1];
                  e12.y = e13;
                  e11.y = e13;
                  e10.y = e13;
               }

               // Each card spans a third of the grid width, 40 in the example.
               for (int i = 0; i < 9; ++i) {
                  this.cards[i].width = this.gridWidth / 3;
               }

               this.dirty = false;
               this.cards[0].setText((String)null);
               this.cards[1].setText((String)null);
               this.cards[2].setText((String)null);
               this.cards[3].setText((String)null);
               this.cards[4].setText((String)null);
               this.cards[5].setText((String)null);
               this.cards[6].setText((String)null);
               this.cards[7].setText((String)null);
               this.cards[8].setText((String)null);
               Game.setFlagBytes((byte)2, (byte)-1);
               break;
            case 1:
               this.setupScene(false, false, 0, 0);
               // The two timer widgets are added to the board view as sprites and then placed as
               // 5-pixel strips beside the view.
               this.aiTimer2 = new Widget2(2, true, (byte)0, (byte)12);
               this.clock = new Widget2(2, false, (byte)0);
               this.boardView.addSprite(this.aiTimer2);
               this.boardView.addSprite(this.clock);
               hintTimer.attachEffect(this.effectA = new SoundBank(600, 200, true));
               // The board view is clipped to the play area and centred horizontally. Vertically,
               // it is centred between borderTop and borderBottom and pushed down 5 pixels, then
               // both sides shrink by 5. With borders 20 and 299 and height 200: (299 + 1 + 20 -
               // 200) >> 1 = 60, plus 5 gives y = 65.
               this.boardView.width = Game.min(this.areaWidth, this.boardView.contentWidth);
               ((Widget)this.boardView).height = Game.min(this.areaHeight, this.boardView.contentHeight);
               this.boardView.position.x = game.screenCenter.x - (this.boardView.width >> 1);
               this.boardView.position.y = (this.borderBottom + 1 + this.borderTop - ((Widget)this.boardView).height >> 1) + 5;
               ((Widget)this.boardView).height -= 5;
               this.boardView.width -= 5;
               this.boardView.layoutSprites();
               // The margins are the gaps left between the clipped view and each border, so the
               // area outside the view is accounted for.
               this.setMargins(this.boardView.position.x - this.borderLeft - 1, this.borderRight - (this.boardView.position.x + this.boardView.width), this.boardView.position.y - this.borderTop - 1, this.borderBottom - (this.boardView.position.y + ((Widget)this.boardView).height));
               // One strip runs along the top border over the view's width; the other stands right
               // of borderRight for the view's height.
               this.aiTimer2.setBounds(this.boardView.position.x, this.borderTop, this.boardView.width, 5);
               this.clock.setBounds(this.borderRight + 1, this.boardView.position.y, 5, ((Widget)this.boardView).height);
               this.boardView.refresh();
               Game.setFlagBytes((byte)2, (byte)-1);
               break;
            case 2:
               this.busy = false;
               this.combo = 0;
               this.setupScene(false, false, 0, 0);
               String text = Game.getText(4);
               hintTimer.setText(text);
               this.puzzleTimer = new Widget2(0, 0);
               // Sliding-board size comes from the difficulty tables; pieceCount is the product
               // and sizes every array below.
               this.columns_rowCount = cardColumns[this.difficulty - 1];
               this.rows_rowChunk = cardRows[this.difficulty - 1];
               this.pieceCount = (byte)(this.columns_rowCount * this.rows_rowChunk);
               this.connectorLine = null;
               this.backgroundIndex = (byte)Game.randomBelow(10);
               this.background = Game.loadImage("/15", 0 + this.backgroundIndex);
               this.board2 = new Widget2[this.pieceCount];
               int tileIndex = 0;
               // From difficulty 3 up, the hidden tile is random; below that, it is always the
               // last tile.
               this.cursor3 = (byte)(this.difficulty >= 3 ? Game.randomBelow((int)this.pieceCount) : this.pieceCount - 1);

               for (int row = 0; row < this.rows_rowChunk; ++row) {
                  for (int column = 0; column < this.columns_rowCount; ++column) {
                     // Tiles are created in row-major order and each keeps its home column and row
                     // of the background image.
                     this.board2[tileIndex] = new Widget2(1, (byte)column, (byte)row, this.background);
                     ++tileIndex;
                  }
               }

               this.shuffleTiles();
               this.boss = new Widget2(1, (byte)0, (byte)0, this.background);
               this.boss.visible = true;
               // With m = pieceCount - 2, the required minimum is m(m + 1) / 4; a 3x3 board gives
               // m = 7 and 7 * 8 >> 2 = 14.
               int movable = this.columns_rowCount * this.rows_rowChunk - 2;
               int minInversions = movable * (movable + 1) >> 2;

               // reshuffle until the inversion count is even and at least half of the maximum
               for (int inversions = this.countInversions(); (inversions & 1) == 1 || inversions < minInversions; inversions = this.countInversions()) {
                  this.shuffleTiles();
               }

               // The hidden tile is set invisible only after the final shuffle, and lastPickIndex
               // starts at it.
               this.board2[this.cursor3].visible = false;
               this.lastPickIndex = this.cursor3;
               this.boardTemplate = new Widget2[this.pieceCount];

               // boardTemplate receives the same widget references as board2. The hidden tile is
               // added on layer -21 and the others on -22.
               for (int i = 0; i < this.pieceCount; ++i) {
                  this.boardTemplate[i] = this.board2[i];
                  this.addWidget(this.board2[i], i == this.cursor3?-21:-22);
               }

               hintTimer.attachEffect(this.effectA = new SoundBank(600, 200, true));
               // Four arrow sprites from the board font, set to offsets 0 to 3.
               this.arrowUp = new Sprite(this.boardFont, 0, 0);
               this.arrowDown = new Sprite(this.boardFont, 0, 0);
               this.arrowLeft = new Sprite(this.boardFont, 0, 0);
               this.arrowRight = new Sprite(this.boardFont, 0, 0);
               this.arrowUp.setOffset(0, -1);
               this.arrowDown.setOffset(1, -1);
               this.arrowLeft.setOffset(2, -1);
               this.arrowRight.setOffset(3, -1);
               game.stopScroll();
               this.subState = -1;
               // Board size is clipped to both the area and the image, then rounded down to whole
               // cells. An area 176 wide with a 200-pixel image and 3 columns gives cellWidth 58
               // and boardWidth 174.
               this.boardWidth = (short)Game.min(this.areaWidth, this.background.getWidth());
               this.boardHeight = (short)Game.min(this.areaHeight, this.background.getHeight());
               this.cellWidth = (short)(this.boardWidth / this.columns_rowCount);
               this.cellHeight = (short)(this.boardHeight / this.rows_rowChunk);
               this.boardWidth = (short)(this.cellWidth * this.columns_rowCount);
               this.boardHeight = (short)(this.cellHeight * this.rows_rowChunk);
               this.boss.width = this.cellWidth;
               ((Widget)this.boss).height = this.cellHeight;
               // The pixels left over from that rounding, plus one, go to setOffsets.
               this.setOffsets(this.areaWidth - this.boardWidth + 1, this.areaHeight - this.boardHeight + 1);
               this.originX = this.areaX;
               this.originY = this.areaY;
               // The hint offset is a 32nd of the board size, rounded down to a multiple of 4 by
               // the mask, and at least 4. A width of 174 gives 5 & 65532 = 4; a width of 256
               // gives 8.
               this.hintOffsetX = (short)Game.max(this.boardWidth >> 5 & 65532, 4);
               this.hintOffsetY = (short)Game.max(this.boardHeight >> 5 & 65532, 4);
               int var22 = 0;

               // Places every tile in row-major order from the area origin at whole-cell steps,
               // matching the order in which board2 was filled.
               for (int e23 = 0; e23 < this.rows_rowChunk; ++e23) {
                  for (int e24 = 0; e24 < this.columns_rowCount; ++e24) {
                     this.board2[var22].position.x = this.originX + e24 * this.cellWidth;
                     this.board2[var22].position.y = this.originY + e23 * this.cellHeight;
                     this.board2[var22].width = this.cellWidth;
                     ((Widget)this.board2[var22]).height = this.cellHeight;
                     ++var22;
                  }
               }

               switch (this.subState) {
               case 6:
                  this.connectorLine.connect(new Point(this.originX + this.cursor3 % this.columns_rowCount * this.cellWidth, this.originY + this.cursor3 / this.rows_rowChunk * this.cellHeight), new Point(this.originX + this.facing % this.columns_rowCount * this.cellWidth, this.originY + this.facing / this.rows_rowChunk * this.cellHeight));
                  break;
               case 7:
                  if (this.connectorLine != null) {
                     this.connectorLine.connect(new Point(this.originX + this.facing % this.columns_rowCount * this.cellWidth, this.originY + this.facing / this.rows_rowChunk * this.cellHeight), new Point(this.originX + this.cursor3 % this.columns_rowCount * this.cellWidth, this.originY + this.cursor3 / this.rows_rowChunk * this.cellHeight));
                  }
                  break;
               default:
                  break;
               }

               Game.setFlagBytes((byte)2, (byte)-1);
               break;
            case 3:
               this.busy = false;
               this.combo = 0;
               this.moveCount = 0;
               this.failCount = 0;
               this.setupScene(false, false, 0, 0);
               text = Game.getText(5);
               hintTimer.setText(text);
               this.columns_rowCount = rowCountsByLevel[this.difficulty - 1];
               this.rows_rowChunk = columnCountsByLevel[this.difficulty - 1];
               this.pieceCount = (byte)(this.columns_rowCount * this.rows_rowChunk);
               this.pairsLeft = 0;
               game.stopScroll();
               this.subState = -1;
               this.hasHint = true;
               this.holdTimer = new Widget2(0, 0);
               this.countdown = new Widget2(0, 0);
               this.countdown.show();
               this.pieces = new Widget2[this.pieceCount];
               // Faces 0 to 17 are shuffled; the first pieceCount / 2 of them are each written
               // twice, and the pairs are shuffled again. A 4x4 board uses 8 random faces, each
               // appearing twice.
               byte[] var19 = new byte[18];

               for (byte var27 = 0; var27 < 18; ++var27) {
                  var19[var27] = var27;
               }

               shuffleBytes(var19, 18);
               byte[] var25 = new byte[this.pieceCount];

               for (byte var26 = 0; var26 < this.pieceCount >> 1; ++var26) {
                  var25[var26 * 2] = var19[var26];
                  var25[var26 * 2 + 1] = var19[var26];
               }

               shuffleBytes(var25, this.pieceCount);

               for (byte var30 = 0; var30 < this.pieceCount; ++var30) {
                  byte e29 = var25[var30];
                  // Each card takes its face value from the shuffled pair list at the same index.
                  this.pieces[var30] = new Widget2(7, this.cardSheet, e29, Widget2.COLOR_SHADOW, Widget2.COLOR_BORDER);
               }

               for (int i = 0; i < this.rows_rowChunk; ++i) {
                  String e32 = "";

                  for (int e31 = 0; e31 < this.columns_rowCount; ++e31) {
                     e32 = new StringBuffer().append(e32).append(" ").append((int)var25[i * this.columns_rowCount + e31]).toString();
                  }
               }

               hintTimer.attachEffect(this.effectA = new SoundBank(600, 200, true));
               // A second effect with different parameters is kept for the pair board alongside
               // the one attached to hintTimer.
               this.effectB = new SoundBank(0, 500, true);
               // The shared tile sprite is replaced before layoutBoard, which runs last, after all
               // pieces exist.
               Game.tileSprite = new Sprite(Game.fontImageBase, 0, 0);
               this.layoutBoard();
               break;
            case 4:
               // The level data is set up before layoutBoard2 positions it.
               this.initLevel();
               this.layoutBoard2();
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
               // autosave is turned on, and play starts at subState 0 with the level title as hint
               // text.
               this.busy = false;
               this.combo = 0;
               this.setupScene(false, false, 0, 0);
               String text1 = this.levelTitle2;
               hintTimer.setText(text1);
               this.difficulty = 5;
               this.missile = new Widget2(0, 0);
               this.missile.show();
               this.autoSave = true;
               this.subState = 0;
               game.stopScroll();
               // Same view placement and margin rules as mini-game 1, with the blink timers used
               // as the edge strips.
               this.boardView.width = Game.min(this.areaWidth, this.boardView.contentWidth);
               ((Widget)this.boardView).height = Game.min(this.areaHeight, this.boardView.contentHeight);
               this.boardView.position.x = game.screenCenter.x - (this.boardView.width >> 1);
               this.boardView.position.y = (this.borderBottom + 1 + this.borderTop - ((Widget)this.boardView).height >> 1) + 5;
               ((Widget)this.boardView).height -= 5;
               this.boardView.width -= 5;
               this.boardView.layoutSprites();
               this.setMargins(this.boardView.position.x - this.borderLeft - 1, this.borderRight - (this.boardView.position.x + this.boardView.width), this.boardView.position.y - this.borderTop - 1, this.borderBottom - (this.boardView.position.y + ((Widget)this.boardView).height));
               this.blinkTimerA.setBounds(this.boardView.position.x, this.borderTop, this.boardView.width, 5);
               this.blinkTimerB.setBounds(this.borderRight + 1, this.boardView.position.y, 5, ((Widget)this.boardView).height);
               this.boardView.refresh();
               Game.setFlagBytes((byte)2, (byte)-1);
               break;
            default:
               break;
            }

            // Runs after whichever mini-game branch was taken, including unknown selectors.
            this.requestMusic();
            break;
         case 8:
            activeMenu = new ItemList(true, Game.menuFont, (byte)1, false, (byte)1);
            this.soundOnItem = activeMenu.addItem(Game.getText(137));
            this.musicOnItem = activeMenu.addItem(Game.getText(138));
            this.levelButton = activeMenu.addItem(Game.getText(160));
            // The extra entry appears only when a saved game exists and the options were not
            // opened from state 3; otherwise helpToggle is null.
            if (game.hasSavedGame() && Game.gameState.previousState != 3) {
               this.helpToggle = activeMenu.addItem(Game.getText(140));
            } else {
               this.helpToggle = null;
            }

            this.counter = 0;
            activeMenu.applyModeLayout();
            Game.setFlagBytes((byte)0, (byte)1);
            break;
         case 9:
            this.initScreen();
            break;
         case 10:
            // Both flag bytes are set to -1, and the load counter restarts for this state.
            Game.setFlagBytes((byte)-1, (byte)-1);
            this.loadedCount = 0;
            break;
         case 11:
            // Only endResult 0 and 1 trigger a reset. Result 0 plays sound 2; result 1 restores
            // flags unless in auto play and plays the track for the current game mode. Other
            // values leave the level untouched.
            if (endResult == 0) {
               this.resetLevel();
               game.playSound(2);
            } else if (endResult == 1) {
               this.resetLevel();
               if (!isAutoPlay) {
                  Game.setFlagBytes((byte)0, (byte)1);
               }

               playTrack(gameMode);
            }
            break;
         case 12:
            Game.setFlagBytes((byte)-1, (byte)-1);
            break;
         case 13:
            this.setupScene(false, false, 0, 0);
            Game.setFlagBytes((byte)-1, (byte)-1);
            // The dialog opens only while some bonuses remain unclaimed; subState 1 is used when
            // there are none or all have been reached.
            if (this.bonusCount > 0 && this.bonusProgress < this.bonusCount) {
               this.subState = 0;
               game.openDialog(15);
            } else {
               this.subState = 1;
            }
            break;
         default:
            break;
         }
      }
   }
}
