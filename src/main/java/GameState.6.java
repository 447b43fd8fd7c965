/**
 * Runs one screen's staged resource loading, menu layout and map camera set-up. setState records a
 * target state, a loader group and a last step, then passes 10 to Game.updateFlag. handleLoadTick
 * is then called once per tick. Each call runs one step of the chosen group and advances loadStep,
 * and once loadStep passes loadCount it hands nextState to Game.updateFlag. setupScene builds the
 * digit sprites, the menu widgets and the shared resolver widget, and updateScene and paint3
 * animate and draw them. layoutView turns the margins into the cached view rectangle, and
 * resetLevel places the map camera for the current stage.
 */
public final class GameState extends BaseScreen implements ByteConstants {
   private ItemList items;
   static SpriteSheet sharedSheet;
   private byte stateFlag;
   private Widget2 titleWidget;
   public static byte selection;
   private byte subState;
   private byte prevState;
   private boolean continueAllowed;
   private SpriteSheet iconSheet;
   public SpriteSheet boardLayer;
   private SpriteSheet background;
   public SpriteSheet footer;
   private ListItem cursorItem;
   private ListItem headItem;
   private ListItem tailItem;
   private ListItem selectedItem;
   public int selectedIndex;
   private Widget2[] menuWidgets;
   private ListItem markItem;
   private ListItem nextItem;
   private ListItem prevItem;
   private ListItem lastItem;
   private ItemList backupItems;
   /**
    * Read when the class initialises, so Game.levels must already be filled by then.
    */
   private static int levelCount = Game.levels.length;
   private static String champsString = "";
   private int bombCount;
   private byte phase;
   private static int savedIndex = -1;
   private ListItem[] listItems;
   private static int savedOffset = -1;
   private int counter;
   private int timer;
   private int total;
   private int bonus;
   /**
    * These three tables each hold five entries, one per index from 0 to 4.
    */
   private static short[] stepCounts = {1, 1, 2, 2, 2};
   private static short[] timeLimits = {1200, 800, 600, 400, 300};
   private static short[][] ranges = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};
   private short elapsed;
   private short[] values;
   private SpriteSheet hintFont;
   private Widget2 hintWidget;
   private Entry[] entries;
   private static int[] levelSizes;
   private static byte[] indexMap;
   private byte sceneIndex;
   private byte currentLevel3;
   private int countdownTicks;
   private Particle[] effects;
   private SpriteSheet infoFont;
   private static byte[] levelFlags;
   private SpriteSheet overlaySheet;
   private SpriteSheet bonusSheet;
   public static int coinCount;
   private boolean finished;
   private Sprite animator3;
   private SpriteSheet bigLabel;
   private byte ammo;
   private Widget2 blinkTimerA;
   private Widget2 blinkTimerB;
   private String levelTitle2;
   private static int[] soundIds;
   private boolean retry;
   private byte difficulty;
   public static byte currentLevel4;
   private Widget2 clock2;
   public LevelScene boardView;
   public static SpriteSheet activeFont;
   private int pendingCount;
   private boolean endShown;
   private boolean cameraEnabled;
   private short marginTop;
   private short marginRight;
   private short marginBottom;
   private short marginLeft;
   private boolean widgetsCreated;
   private int footerHeight;
   /**
    * Static, so one instance is shared by every GameState; setupScene creates it, and
    * showResolverText, handleLoadTick and paint3 use it.
    */
   private static Widget2 resolver;
   private short viewLeft;
   private short viewRight;
   private short viewTop;
   private short viewBottom;
   private short viewWidth;
   private short viewHeight;
   private short innerLeft;
   private short innerTop;
   private short innerWidth;
   private short innerHeight;
   private static SpriteSheet numberFont;
   private static Sprite[] digitSprites;
   /**
    * Loader bookkeeping written by setState: loadGroup picks the step sequence, loadStep counts
    * calls, loadCount is the last step that runs and nextState is entered when the sequence ends.
    */
   private int loadGroup;
   private int nextState;
   private int loadStep;
   private int loadCount;
   private static SpriteSheet mapSheet;
   private static SpriteSheet mapOverlay;
   private static boolean frozen;
   private static Sprite bgMover;
   private static Sprite bottomTicker;
   /**
    * resetLevel sets this to an offset of zero or less, no lower than 240 - mapWidth when the map
    * is at least 240 wide.
    */
   private static int cameraX;
   private static int cameraY;
   private static int cameraMaxX;
   private static int lastRound;
   private static int lastCombo;
   static int currentLevel2;
   public static int gameCount;
   private static boolean dialogOpen;
   private static boolean playerFirst;
   private static int[] mapXY;
   private static int mapWidth;
   private static int mapHeightOffset;
   static int endResult;
   public static int startStage;
   private static Widget2 iconA;
   private static Widget2 helpBox;
   private static String headerString;
   private static Game game;
   public static SpriteSheet titleSheet;
   public static int currentState;

   /**
    * Polls the menu once; updateMenuSelection returns -1 while nothing is chosen, so the method
    * then does nothing. Choice 0 restarts the current level with the same retry flag and
    * difficulty. Any other choice goes to state 4 through loader group 2 when continuing is not
    * allowed, to state 13 through group 4 while pendingCount is positive, and otherwise sets
    * endResult to 1 so that group 3 runs prepareEnding. endShown is cleared after any choice.
    */
   private void handleInput() {
      int choice = game.updateMenuSelection();
      if(choice != -1) {
         if(choice == 0) {
            this.startLevel(currentLevel4, this.retry, this.difficulty);
         } else if(!this.continueAllowed) {
            this.setState(4, 2, 5);
         } else if(this.pendingCount > 0) {
            this.setState(13, 4, 5);
         } else {
            endResult = 1;
            this.enterLoadingState();
         }

         this.endShown = false;
      }
   }

   /**
    * Drops the four digit sprites and the number font so they can be collected; resetLevel calls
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
    * menu widgets from Game.optionLabels and Game.optionValues, creates the static resolver on
    * first use, and then lays everything out against game.menuArea and game.menuStep.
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
         int[] table = this.background.getTable(0, (int[])null, 0, -1);
         digitSprites = new Sprite[4];

         for(int i = 0; i < 4; ++i) {
            digitSprites[i] = new Sprite(numberFont, 0, 0);
            digitSprites[i].setFrame(i, -1);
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
            this.menuWidgets[i].label = Game.optionLabels[i];
            this.menuWidgets[i].margin = 20;
            this.menuWidgets[i].value = Game.optionValues[i];
         }

         this.widgetsCreated = true;
      }

      // Built only once; later calls reuse it, and its origin and width are set again below on
      // every call.
      if(resolver == null) {
         resolver = new Widget2(8, (short)20, (short)1000, (String)null, Game.textFont, new Vibration(16777215), true, (byte)16);
         resolver.start();
      }

      // Recomputes the view rectangle with zero margins through layoutView.
      this.setOffsets(0, 0);
      int baseY = game.menuArea.y;

      for(int i = 0; i < 4; ++i) {
         this.menuWidgets[i].width = game.menuArea.x;
         ((Widget)this.menuWidgets[i]).height = game.menuArea.y << 1;
         // Spreads the widgets at fifths of menuArea.x, then pushes each one away from menuStep.x
         // by a quarter of menuStep.x. With menuArea.x 240 and menuStep.x 120, the positions 48,
         // 96, 144 and 192 become 18, 66, 174 and 222.
         this.menuWidgets[i].position.x = game.menuArea.x * (i + 1) / 5;
         if(this.menuWidgets[i].position.x < game.menuStep.x) {
            this.menuWidgets[i].position.x -= game.menuStep.x >> 2;
         } else {
            this.menuWidgets[i].position.x += game.menuStep.x >> 2;
         }

         this.menuWidgets[i].position.y = baseY;
         // Horizontal speed only; the vertical component is zero.
         this.menuWidgets[i].speed.x = game.menuStep.x;
         this.menuWidgets[i].speed.y = 0;
         this.menuWidgets[i].size = 200;
         this.menuWidgets[i].setDest(0);
      }

      resolver.origin.x = 120;
      // The resolver sits at y 308 for levels 5 and up and at y 311 for the others.
      if(currentLevel4 >= 5) {
         resolver.origin.y = 308;
      } else {
         resolver.origin.y = 311;
      }

      resolver.setWidth(194);
   }

   /**
    * Advances the objects built by setupScene, so setupScene must run first. The digit sprites are
    * stepped under the same numberFont check that created them.
    */
   private void updateScene(int time) {
      if(numberFont != null) {
         for(int i = 0; i < 4; ++i) {
            digitSprites[i].animate(time);
         }
      }

      for(int i = 0; i < 4; ++i) {
         this.menuWidgets[i].setDest(time);
      }

      if(resolver != null) {
         resolver.tick(time);
      }
   }

   private void paint3(TranslatedGraphics graphics) {
      // && binds tighter than ||, so the solid fill is used when the background is missing, or in
      // state 6 on level 1 or level 5 and up; in every other case the background sheet is drawn.
      if(this.background == null || currentState == 6 && (currentLevel4 >= 5 || currentLevel4 == 1)) {
         graphics.paint(1983599);
         graphics.fillRect(0, 0, 240, 320);
      } else {
         // The background goes to Game.bufferGraphics rather than to the graphics passed in.
         this.background.paint(Game.bufferGraphics, 0, 0, 0, 0, 0, 0);
      }

      if(numberFont != null) {
         for(int i = 0; i < 4; ++i) {
            digitSprites[i].paintSprite();
         }
      }

      // The frame uses the view rectangle cached by layoutView, so margins must be set through
      // setOffsets or setMargins first. setupScene clears cameraEnabled.
      if(this.cameraEnabled && (currentLevel4 == 1 || currentLevel4 >= 5)) {
         graphics.paint(0);
         if(currentLevel4 == 3) {
            Game.drawFrame(this.viewLeft, this.viewTop, this.viewWidth, this.viewHeight, 1, 1, 1, 1);
         } else {
            Game.drawFrame(this.viewLeft, this.viewTop, this.viewWidth, this.viewHeight, 1, 1, 1, 1);
         }
      }

      // The resolver text is drawn only in state 6. It relies on the resolver that setupScene
      // created.
      if(currentState == 6) {
         resolver.paintContent(graphics);
      }
   }

   // Recomputes the visible area from the screen size and the current margins.
   private void layoutView() {
      // The footer is the larger of bar height + 4 and one text line, plus the bottom margin. With
      // barHeight 16, lineHeight 14 and marginBottom 0 it is 20, so viewHeight is 300 - marginTop.
      this.footerHeight = Game.max(Game.barHeight + 4, Game.textFont.lineHeight()) + this.marginBottom;
      this.viewWidth = (short)(240 - this.marginLeft - this.marginRight);
      this.viewHeight = (short)(320 - this.footerHeight - this.marginTop);
      this.viewLeft = this.marginLeft;
      // Right and bottom are inclusive last pixels, hence the -1. The inner rectangle leaves a
      // one-pixel border, so a 240-wide view gives viewRight 239, innerLeft 1 and innerWidth 238.
      this.viewRight = (short)(this.viewLeft + this.viewWidth - 1);
      this.viewTop = this.marginTop;
      this.viewBottom = (short)(this.viewTop + this.viewHeight - 1);
      this.innerLeft = (short)(this.viewLeft + 1);
      this.innerTop = (short)(this.viewTop + 1);
      this.innerWidth = (short)(this.viewWidth - 2);
      this.innerHeight = (short)(this.viewHeight - 2);
   }

   /**
    * Forwards the text to the shared resolver, which must already exist.
    */
   private static void showResolverText(String text) {
      resolver.scroll(text);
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
            Game.textFont = Game.loadSheet(1, 7);
            short[] palette = (short[])Game.loadResourceObject(2);
            // The palette is object 2 of set /2 and is applied before the row count and layer are
            // set.
            Game.textFont.setPalette(palette);
            Game.textFont.rows = 3;
            Game.textFont.setLayer(0);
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
            Game.fontImage = Game.loadSheet(6, 8);
            Game.initAlphaTable();
            this.iconSheet = Game.loadSheet(10, 12);
            Game.releaseResources();
            break;
         case 2:
            Game.loadResourceSet("/20");
            numberFont = Game.loadSheet(5, 17);
            this.boardLayer = Game.loadSheet(1, 21);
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
            // The last step flushes resources and then calls playAllSounds.
            Game.flushResources();
            game.playAllSounds();
            break;
         default:
            break;
         }

         ++this.loadStep;
      } else if(this.loadGroup == 1) {
         // The label lets the waiting steps for levels 5 to 14 leave without advancing loadStep.
         levelSwitch:
         switch(currentLevel4) {
         case 0:
            switch(this.loadStep) {
            case 0:
               Game.loadResourceSet("/19");
               this.hintFont = Game.loadSheet(5, 4);
               Game.releaseResources();
               break;
            case 1:
               this.animator3 = new Sprite(this.hintFont, 0, 0);
               this.animator3.setFrame(0, -1);
               break;
            case 2:
               soundIds = new int[]{8, 23, 31};
               game.setIds(soundIds);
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
               this.animator3 = new Sprite(this.infoFont, 0, 0);
               this.animator3.setFrame(0, -1);
               Game.releaseResources();
               break;
            case 3: {
               String text = Game.getText(3);
               resolver.scroll(text);
               this.clock2 = new Widget2(0, 0);
               // Requires difficulty of at least 1 and filled levelSizes and indexMap. sceneIndex
               // and currentLevel3 start equal here.
               this.countdownTicks = levelSizes[this.difficulty - 1];
               coinCount = this.countdownTicks;
               this.finished = false;
               this.currentLevel3 = this.sceneIndex = indexMap[this.difficulty - 1];
               break;
            }
            case 4: {
               String count = "" + this.countdownTicks;
               // Puts the object count in place of the backslash-q marker, then puts text 23 +
               // currentLevel3 in place of the plain backslash.
               String text = Game.loadLabelText(Game.getText(8), "\\q", count);
               text = Game.loadLabelText(text, "\\", Game.getText(23 + this.currentLevel3));
               game.showText(text, true, 10);
               game.stopScroll();
               this.selectedIndex = -1;
               // Step 3 made both values equal, so this moves sceneIndex one past currentLevel3.
               // The scene built here only supplies objects and differs from the board built at
               // step 8.
               if(this.sceneIndex >= this.currentLevel3) {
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
               byte[] data = Game.loadResourceBytes(10);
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

                     for(int id = from; id < to; ++id) {
                        ids[id - from] = (byte)id;
                     }
                  }
               }

               // The ids go through shuffleOrder before being handed out from the end of the
               // array.
               shuffleOrder(ids, count);

               this.effects = new Particle[this.countdownTicks];

               // Creates one object per countdown tick, taking ids from the back. Once they run
               // out, each object repeats the previous object's type: with 3 ids and 5 ticks,
               // objects 0 to 2 take ids[2], ids[1] and ids[0], and objects 3 and 4 copy object
               // 2's type.
               for(int i = 0; i < this.countdownTicks; ++i) {
                  if(count > 0) {
                     this.effects[i] = this.boardView.createObject(ids[count - 1]);
                     --count;
                  } else {
                     this.effects[i] = this.boardView.createObject(this.effects[i - 1].typeId);
                  }
               }
               break;
            }
            case 7:
               // Only the objects made above are kept. The helper scene is dropped and collection
               // requested before the real board is built at step 8.
               this.boardView.dispose();
               this.boardView = null;
               System.gc();
               break;
            case 8:
               this.boardView = LevelScene.newInstance(this.currentLevel3, (byte)3);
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
               // Clears the enemies the scene built: each is released and its references dropped,
               // and the count is set to zero so nothing iterates stale slots.
               for(int i = 0; i < this.boardView.enemyCount; ++i) {
                  this.boardView.enemies[i].release();
                  this.boardView.enemies[i].sprite = null;
                  this.boardView.enemies[i] = null;
               }

               this.boardView.enemyCount = 0;
               break;
            case 11:
               for(int i = 0; i < this.countdownTicks; ++i) {
                  // Puts each prepared object's sprite and type into the board, with an empty
                  // string as the first argument.
                  this.boardView.placeWithSprite("", this.effects[i].sprite, this.effects[i].typeId);
               }
               break;
            case 12:
               while(!this.boardView.arrange()) {
               }

               while(!this.boardView.travel()) {
               }
               break;
            // Steps 13 and 14 do nothing. This step runs only on the sixteenth call of this
            // sequence.
            case 15:
               this.boardView.ready = false;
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
               Game.releaseResources();
               break;
            case 2:
               soundIds = new int[]{1};
               game.setIds(soundIds);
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
               this.animator3 = new Sprite(this.bonusSheet, 0, 0);
               this.animator3.setFrame(0, -1);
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
               this.animator3 = new Sprite(this.bigLabel, 0, 0);
               this.animator3.setFrame(0, -1);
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
            switch(currentLevel4) {
            case 5:
               this.levelTitle2 = Game.getText(23);
               firstSound = 35;
               lastSound = 37;
               break;
            case 6:
               this.levelTitle2 = Game.getText(24);
               firstSound = 38;
               lastSound = 39;
               break;
            case 7:
               this.levelTitle2 = Game.getText(25);
               firstSound = 40;
               lastSound = 41;
               break;
            case 8:
               this.levelTitle2 = Game.getText(26);
               firstSound = 42;
               lastSound = 43;
               break;
            case 9:
               this.levelTitle2 = Game.getText(27);
               firstSound = 44;
               lastSound = 45;
               break;
            case 10:
               this.levelTitle2 = Game.getText(28);
               firstSound = 46;
               lastSound = 47;
               break;
            case 11:
               this.levelTitle2 = Game.getText(29);
               firstSound = 48;
               lastSound = 50;
               break;
            case 12:
               this.levelTitle2 = Game.getText(30);
               firstSound = 51;
               lastSound = 53;
               break;
            case 13:
               this.levelTitle2 = Game.getText(31);
               firstSound = 54;
               lastSound = 56;
               break;
            case 14:
               this.levelTitle2 = Game.getText(32);
               firstSound = 57;
               lastSound = 58;
               break;
            default:
               break;
            }

            switch(this.loadStep) {
            case 0:
               // The active font is loaded only when ammo equals 9.
               if(this.ammo == 9) {
                  Game.loadResourceSet("/19");
                  activeFont = Game.loadSheet(4, 14);
                  Game.releaseResources();
               }
               break;
            case 1:
               game.playRange(firstSound, lastSound, true, 10);
               break;
            case 2:
               // The scene is created from ammo and difficulty, and garbage collection is
               // requested before it loads.
               this.boardView = LevelScene.newInstance(this.ammo, this.difficulty);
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
               this.blinkTimerA = new Widget2(2, true, (byte)0, (byte)12);
               this.blinkTimerB = new Widget2(2, false, (byte)0);
               this.boardView.addSorted(this.blinkTimerA);
               this.boardView.addSorted(this.blinkTimerB);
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

            mapOverlay = Game.loadSheet(1, 24);
            Game.releaseResources();
            break;
         case 4:
            // endResult is 1 only after handleInput took its final branch, which is the only path
            // that runs prepareEnding.
            if(endResult == 1) {
               prepareEnding();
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
         Game.updateFlag(this.nextState);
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
   private void setState(int state, int group, int lastStep) {
      this.nextState = state;
      this.loadGroup = group;
      this.loadCount = lastStep;
      if(state == currentState && currentState == 11) {
         Game.requestRedraw(10, true, false);
         return;
      }

      Game.updateFlag(10);
   }

   private void enterLoadingState() {
      // Group 3 loads the map sheets at step 3 and runs the ending set-up at step 4, then returns
      // to state 11 after step 10.
      this.setState(11, 3, 10);
   }

   /**
    * Needs mapSheet loaded, since the sprites and the position table come from it. The table holds
    * an x,y pair per stage, and currentLevel2 selects the pair.
    */
   private void resetLevel() {
      releaseCache();
      bgMover = new Sprite(mapSheet, 0, 0);
      bottomTicker = new Sprite(mapSheet, 0, 0);
      bottomTicker.setFrame(10, -1);
      if(mapSheet != null) {
         mapWidth = mapSheet.getWidth(1, 0);
         mapHeightOffset = mapSheet.getHeight(1, 0);
      }

      lastCombo = 0;
      lastRound = 0;
      // currentLevel2 is taken from startStage only on the first call after playerFirst is set.
      if(playerFirst) {
         currentLevel2 = startStage;
         playerFirst = false;
      }

      Game.textFont.resetFrame(0);
      Game.setFlagBytes((byte)-1, (byte)-1);
      mapXY = new int[20];
      mapXY = mapSheet.getTable(8, (int[])null, 0, -1);
      // Centres the stage on the 240-wide screen, clamps at zero, negates the result into an
      // offset, then stops at the map's right edge. With mapWidth 600: stage x 400 gives -280,
      // stage x 50 gives 0, and stage x 580 gives -460, which is clamped to -360.
      cameraX = mapXY[currentLevel2 << 1] - 240 / 2;
      if(cameraX < 0) {
         cameraX = 0;
      }

      if(cameraX > 0) {
         cameraX = -cameraX;
      }

      if(cameraX < 240 - mapWidth) {
         cameraX = 240 - mapWidth;
      }

      cameraMaxX = cameraX;
      cameraY = mapXY[(currentLevel2 << 1) + 1];
      // A stage y below 266 shows the top of the map; otherwise the map's bottom is aligned with
      // the screen's 320-pixel bottom.
      if(cameraY < 133 * 2) {
         cameraY = 0;
      } else {
         cameraY = 320 - mapHeightOffset;
      }

      // iconA and helpBox are created together, so checking iconA alone covers both.
      if(iconA == null) {
         iconA = new Widget2(8, (short)20, (short)1000, (String)null, Game.textFont, new Vibration(16777215), true, (byte)16);
         iconA.start();
         helpBox = new Widget2(8, (short)20, (short)1000, (String)null, Game.textFont, new Vibration(16777215), true, (byte)16);
         helpBox.start();
      }

      // The opening text shows only when gameCount, startStage and endResult are all zero, and
      // dialogOpen is set with it.
      if(gameCount == 0 && startStage == 0 && endResult == 0) {
         dialogOpen = true;
         String text = Game.getText(60);
         game.showText(text, true, 10);
      }

      frozen = true;
   }
}
