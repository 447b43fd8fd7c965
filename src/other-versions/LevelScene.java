import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene extends Layer implements Updatable {

   ////////////////////////////////////////////////////////////
   // tile pairs used to lay out the rows of the first level
   private static byte [][] spawnTable = {
                      {18,19},
                      {18,25},
                      {18,17},
                      {18,25},
                  };

   ////////////////////////////////////////////////////////////
   // the state machine steps
   private byte    stepMode;
   /**
    * stepIndex is the current step of runStateMachine; stepMode lets buildLevel spread levels 4
    * and 5 over two calls.
    */
   private byte    stepIndex;

   ////////////////////////////////////////////////////////////
   // the maximum number of background entries that may be stored
   private static final int    MAX_DATA_SIZE =  300;

   ////////////////////////////////////////////////////////////
   // background entries that are drawn straight into the buffer
   private int entryCount;
   /**
    * Each row is {frame id, level x, level y} of a level_sheet frame; drawBackgroundRegion paints
    * every entry that intersects the region it redraws.
    */
   private int [][] entries = new int[MAX_DATA_SIZE][3];
   /**
    * Column positions inside each row of entries.
    */
   private static int INDEX_ID = 0;
   private static int INDEX_X  = 1;
   private static int INDEX_Y  = 2;

   ////////////////////////////////////////////////////////////
   // anchor areas of level 1
   private Point []  anchors;

   /**
    * spriteCount and sprites are the moving Tween sprites of level 2; secondCount and
    * secondSprites play the same role for level 3.
    */
   private byte      spriteCount;
   private Tween []  sprites;

   private byte      secondCount;
   private Tween []  secondSprites;

   /**
    * Spawns still owed by the current runStateMachine step; it survives between calls so that a
    * step cut off after 850 ms resumes, and it ends at 0 or -1 once the step is done.
    */
   private int     placementsLeft;

   /**
    * Level 2 sprite counts by difficulty: 0 and 1 give 10, 2 and 3 give 20, 4 and 5 give 30.
    */
   private static byte []  spriteCounts =
                      { 10,  10,
                        20,  20,
                        30,  30};

   ////////////////////////////////////////////////////////////
   // cursor movement
   private int    speed;
   /**
    * speed is the velocity gained per elapsed unit while a direction is held; friction scales the
    * decay in update, where 640 is 2.5 on the >> 8 scale used there.
    */
   private int    friction;

   /**
    * Set once the player first moves or fires and never cleared in this class; from then on update
    * scrolls the view toward the cursor every frame.
    */
   private boolean camera_follow;
   boolean         missed;

   /**
    * cursor draws the pointer at the cursor position; targetCursor draws the miss marker at
    * miss_x, miss_y.
    */
   private SoundPlayer cursor;
   private SoundPlayer targetCursor;

   /**
    * Whole level pixels, the integer part of cursor_fixed; update rewrites them from cursor_fixed
    * every frame.
    */
   public int      cursor_x;
   public int      cursor_y;

   /**
    * Level position of the last miss, where targetCursor is painted.
    */
   private int     miss_x;
   private int     miss_y;

   /**
    * Level position of the last hit, where GameUtil.foundEffect is painted.
    */
   private int     found_x;
   private int     found_y;

   // cursor position in 16.16 fixed point
   private final  Point    cursor_fixed;
   /**
    * Added to cursor_fixed times elapsed on each update and clamped to ±16000, so at full speed
    * and elapsed 50 the cursor moves 800000 >> 16 = 12 pixels.
    */
   public  final  Point    cursor_velocity;

   ////////////////////////////////////////////////////////////
   private GameUtil     utils;
   /**
    * difficulty picks sprite counts, the spawn margin and the placement budget; level_num selects
    * the branch of nearly every method and is set to -1 by unload.
    */
   private byte         difficulty;
   private byte         level_num;

   /**
    * level_sheet holds the current level's frames in slot 0; scenery_sheet is the common sheet in
    * slot 3, which also supplies the pieces.
    */
   private SpriteSheet     scenery_sheet;
   private SpriteSheet     level_sheet;

   /**
    * Scenery and pieces kept in ascending extraFlags order by addSprite; only the first
    * scenery_size of the 300 slots are in use.
    */
   private ImageSprite [] scenery;
   private int            scenery_size;

   /**
    * Frame of the variant piece chosen by spawnDefaults, or -1 when none was added.
    */
   public byte             scenery_version;
   /**
    * While false, update ignores the direction keys and the fire key, so the cursor only coasts
    * and slows down.
    */
   public boolean          input_enabled;
   /**
    * all_found is set after a hit once no piece is left unfound; found_piece is the piece hit by
    * the latest fire press, or null after a miss.
    */
   public boolean          all_found;
   public ImageSprite      found_piece;

   /**
    * Pieces to find, up to 15; each one also sits in scenery until mergeSprites removes it.
    */
   public ImageSprite []   pieces;
   public int              pieces_size;
   /**
    * marked_count counts pieces placed from GameUtil.timedSprites in enterLevelState;
    * solved_puzzle stays true only if every such item passed its check there.
    */
   public byte             marked_count;
   public boolean          solved_puzzle;

   ////////////////////////////////////////////////////////////
   public Image              scene_buffer = null;
   /**
    * Graphics and PaintContext that draw into scene_buffer; initBuffer creates both, and drawRow,
    * drawColumn and the region painters draw through them.
    */
   public Graphics           scene_buffer_g;
   public PaintContext       scene_buffer_context;

   /**
    * Buffer size in pixels and its tile grid, all set by initBuffer.
    */
   private int bufferWidth;
   private int bufferHeight;
   private int tileCols;
   private int tileRows;
   private int tileWidth;
   private int tileHeight;
   /**
    * Tile columns and rows already drawn into the buffer for the current view; update compares the
    * new range with these to find what to redraw.
    */
   private int firstCol;
   private int lastCol;
   private int firstRow;
   private int lastRow;

   /**
    * Background frame and fill colour; -1 in either means that layer is skipped.
    */
   private int background_index;
   private int background_color;

   /**
    * Scratch values for trySpawnWith and spawnBurstWith, overwritten on every attempt, so their
    * contents only hold until the next call.
    */
   private Point   spacing     = new Point();
   private int []  newBounds   = {0, 0, 0, 0};
   private int []  otherBounds = {0, 0, 0, 0};
   private Point   spawnPoint  = new Point();
   /**
    * Static and shared by every instance; update overwrites both before it reads them.
    */
   private static Point scrollStep = new Point();
   private static Point halfView   = new Point();

   /**
    * Pieces turned into standalone images by mergeSprites; paint draws them over the buffer.
    */
   private ImageSprite [] mergedSprites;

   ////////////////////////////////////////////////////////////
   public final boolean buildLevel() {
      // Lays out background entries and fixed scenery, returning true when done. Levels 4 and 5
      // return false on the first call and true on the next, and level 9 or any level outside 0 to
      // 8 returns false. Needs level_sheet from loadResources.
      switch (this.level_num) {
         ////////////////////////////////////////////////////////////
         case 0: {
            this.background_index = 24;

            // Frame 18 sets the grid pitch of level 0: columns are its width + 4 apart and rows
            // step by a tile height plus 7.
            int width      = this.level_sheet.getWidth(18);
            int height     = this.level_sheet.getHeight(18);
            int smallWidth = this.level_sheet.getWidth(17);
            this.level_sheet.getHeight(17);
            this.level_sheet.getWidth(19);
            this.level_sheet.getHeight(19);

            GameUtil.rand(height);
            // The first column may start up to half a tile left of 0; row and firstColumn pick a
            // random starting cell in spawnTable.
            int startX = -GameUtil.rand(width) >> 1;
            int row = GameUtil.rand(4);
            int firstColumn = GameUtil.rand(2);

            // the rows are sheared with 16.16 fixed point factors
            int endX = this.levelWidth - (this.levelHeight * -24529 >> 16);
            // With levelHeight 640, 640 * -24529 >> 16 is -240, so endX is 880: columns run past
            // the right edge because each row is shifted left in proportion to its y.
            int endY = this.levelHeight;

            Point p = new Point();

            // The inner loop starts each column at x * 2196 >> 16 (3 for x = 100), so columns
            // further right begin slightly lower.
            for (int x = startX; x < endX; x += width + 4) {
               int column = firstColumn;
               byte type;
               // The step uses the type left by the body: below, any type other than 18 is turned
               // into 17, so those rows advance by frame 17's height plus 7.
               for (int y = x * 2196 >> 16; y < endY; y += this.level_sheet.getHeight(type) + 7) {
                  type = spawnTable[row][column];

                  // Shears the cell by y * -24529 >> 16 (-38 at y = 100) and adds a small random
                  // jitter to both axes.
                  p.x = x + (y * -24529 >> 16) + GameUtil.rand(3);
                  p.y = y + GameUtil.rand(3);

                  // Type 25 stores no entry; when GameUtil.rand(4) > 0 it tries a frame 16 scenery
                  // sprite placed at random within a frame 19 sized area.
                  if (type == 25) {
                     if (GameUtil.rand(4) > 0) {
                        p.x += GameUtil.rand(this.level_sheet.getWidth(19)) -
                               (this.level_sheet.getWidth(16) >> 1);
                        p.y += GameUtil.rand(this.level_sheet.getHeight(19)) -
                               this.level_sheet.getHeight(16);
                        this.trySpawn((byte) 16, p, false);
                     }
                  } else {
                     // The narrower frames are shifted to sit inside the frame 18 column: 17 goes
                     // right by a quarter of the width gap between frames 18 and 17, and 19 goes
                     // left by half of it.
                     if (type == 17) {
                        p.x += width - smallWidth >> 2;
                     } else if (type == 19) {
                        p.x -= width - smallWidth >> 1;
                     }

                     // Only tiles that touch the level area become entries; the sheared grid
                     // reaches well past both sides.
                     if (this.inBounds(p, this.level_sheet.getWidth(type), this.level_sheet.getHeight(type))) {
                        this.addEntry(type, p.x, p.y);
                     }

                     // On odd rows at even columns, a frame 21 scenery sprite is tried about three
                     // eighths of the way across and a quarter of the way down the tile.
                     if ((row & 1) == 1 && (column & 1) == 0) {
                        p.x += (width - this.level_sheet.getWidth(21)) * 3 >> 3;
                        p.y += height >> 2;
                        this.trySpawn((byte) 21, p, false);
                     }
                  }

                  if (type != 18) {
                     type = 17;
                  }

                  // Column and row wrap at the sizes of spawnTable (2 and 4), so the pattern
                  // repeats along both axes.
                  if (++column >= 2) {
                     column -= 2;
                  }
               }

               if (++row >= 4) {
                  row -= 4;
               }
            }

            return true;
         }

         ////////////////////////////////////////////////////////////
         case 1: {
            this.level_sheet.getWidth(24);
            this.level_sheet.getHeight(24);
            this.background_index = 24;

            // the area covered by one anchor
            Point area     = new Point(84, 48);
            Point end      = new Point();
            Point otherEnd = new Point();

            // Frame 0's size lets anchors start up to one frame beyond the top and left edges and
            // keeps them at least one frame short of the far edges.
            int width  = this.level_sheet.getWidth(0);
            int height = this.level_sheet.getHeight(0);

            // The 84 x 48 area here must match the one in spawnNearAnchor and overlapsAnchors.
            for (int index = 0; index < 3; index++) {
               // Each of the three anchors is redrawn until the diagonal from its corner to corner
               // + (84, 48) crosses no earlier anchor's diagonal.
               boolean placed = false;

               // keep the anchor areas apart
               while (!placed) {
                  this.anchors[index].x = GameUtil.randRange(-width, this.levelWidth - width);
                  this.anchors[index].y = GameUtil.randRange(-height, this.levelHeight - height);
                  placed = true;

                  for (int other = 0; other < index; other++) {
                     end.x = this.anchors[index].x + area.x;
                     end.y = this.anchors[index].y + area.y;
                     otherEnd.x = this.anchors[other].x + area.x;
                     otherEnd.y = this.anchors[other].y + area.y;

                     if (GameUtil.segmentsCross(this.anchors[index], end,
                                                this.anchors[other], otherEnd)) {
                        placed = false;
                        break;
                     }
                  }
               }

               // Lays four frame 0 entries at offsets (0,0), (42,1), (30,25) and (-12,24) from the
               // anchor, each step moving p on from the previous entry.
               Point p = new Point(this.anchors[index].x, this.anchors[index].y);

               this.addEntry(0, p.x, p.y);

               p.x += 42; p.y++;
               this.addEntry(0, p.x, p.y);

               p.x -= 12; p.y += 24;
               this.addEntry(0, p.x, p.y);

               p.x -= 42; p.y--;
               this.addEntry(0, p.x, p.y);
            }

            return true;
         }

         ////////////////////////////////////////////////////////////
         case 2:
            // Levels 2 and 3 only set background frame 30 and lay no entries.
            this.level_sheet.getWidth(30);
            this.level_sheet.getHeight(30);
            this.background_index = 30;
            return true;

         ////////////////////////////////////////////////////////////
         case 3:
            this.background_index = 30;
            return true;

         ////////////////////////////////////////////////////////////
         case 4:
            // The first call sets the colour, advances stepMode and returns false; the next call
            // falls to default and returns true.
            switch (this.stepMode) {
               case 0:
                  this.background_color = 0xE09C61;
                  this.stepMode++;
                  return false;
               default:
                  return true;
            }

         ////////////////////////////////////////////////////////////
         case 5:
            // Same two-call pattern as level 4, setting background frame 23 instead of a colour.
            switch (this.stepMode) {
               case 0:
                  this.background_index = 23;
                  this.stepMode++;
                  return false;
               default:
                  return true;
            }

         ////////////////////////////////////////////////////////////
         case 6: {
            // Places a base frame 0 at x 5 and a frame 1 near the right edge, then hangs a random
            // part on every box point of each.
            this.background_index = 30;

            Point p = new Point();
            p.x = 5;
            p.y = GameUtil.randRange(1, this.levelHeight - this.level_sheet.getHeight(0));

            ImageSprite base = this.trySpawn((byte) 0, p, false);

            // put a part on every box of the base frame
            int [] base_box = this.level_sheet.getBoxes(0, null, 0, -1);
            Point p1 = new Point();

            // getBoxes gives x, y pairs, hence the step of 2; each part is shifted so its first
            // box point lands on the base point, e.g. base box (20, 10), part box (4, 6) and p (5,
            // 50) put the part at (21, 54).
            for (byte index = 0; index < base_box.length; index += 2) {
               byte partType = (byte) GameUtil.randRange(2, 4);
               int [] partBox = this.level_sheet.getBoxes(partType, null, 0, -1);

               p1.x = p.x + base_box[index] - partBox[0];
               p1.y = p.y + base_box[index + 1] - partBox[1];

               ImageSprite part = new ImageSprite(this.level_sheet, partType, p1, false);
               // A depth one above the base sorts the part right after it in scenery; addSprite is
               // called directly, so parts skip the overlap checks of trySpawnWith.
               part.extraFlags = base.extraFlags + 1;
               this.addSprite(part);
            }

            // The left edge ends up within one eighth of frame 1's width of levelWidth - width, so
            // the frame sits against the right edge.
            p.x = GameUtil.rand(this.level_sheet.getWidth(1) >> 3);
            p.x = this.levelWidth - this.level_sheet.getWidth(1) + p.x;
            p.y = GameUtil.randRange(0, this.levelHeight - this.level_sheet.getHeight(1));

            ImageSprite second = this.trySpawn((byte) 1, p, false);

            int [] second_box = this.level_sheet.getBoxes(1, null, 0, -1);
            Point p2 = new Point();

            for (byte index = 0; index < second_box.length; index += 2) {
               byte partType = (byte) GameUtil.randRange(4, 7);
               int [] partBox = this.level_sheet.getBoxes(partType, null, 0, -1);

               p2.x = p.x + second_box[index] - partBox[0];
               p2.y = p.y + second_box[index + 1] - partBox[1];

               ImageSprite part = new ImageSprite(this.level_sheet, partType, p2, false);
               part.extraFlags = second.extraFlags + 1;
               this.addSprite(part);
            }

            return true;
         }

         ////////////////////////////////////////////////////////////
         case 7:
            this.background_index = 18;
            return true;

         ////////////////////////////////////////////////////////////
         case 8: {
            this.background_index = 21;

            Point p = new Point();

            // The frame 0 sprite starts between half and three quarters of its own width from the
            // right edge, so it hangs partly outside the level.
            int bs_width = this.level_sheet.getWidth(0);
            p.x = GameUtil.randRange(bs_width >> 1, bs_width * 3 >> 2);
            p.x = this.levelWidth - this.level_sheet.getWidth(0) + p.x;
            p.y = GameUtil.randRange(0, this.levelHeight - this.level_sheet.getHeight(0));
            this.trySpawn((byte) 0, p, false);

            // Frame 1 is tried in the upper left quarter and frame 2 in the lower left, 5 attempts
            // each, and each is left out if every attempt is rejected.
            for (int attempt = 0; attempt < 5; attempt++) {
               p.x = GameUtil.rand(this.levelWidth >> 1);
               p.y = GameUtil.rand((this.levelHeight >> 1) - this.level_sheet.getHeight(1));
               if (this.trySpawn((byte) 1, p, false) != null) {
                  break;
               }
            }

            for (int attempt = 0; attempt < 5; attempt++) {
               p.x = GameUtil.rand(this.levelWidth >> 1);
               p.y = GameUtil.randRange(this.levelHeight >> 1,
                                        this.levelHeight - this.level_sheet.getHeight(2));
               if (this.trySpawn((byte) 2, p, false) != null) {
                  break;
               }
            }

            // Frames 18, 19 and 20 get one sprite each anywhere in the level, again with up to 5
            // attempts.
            for (int kind = 18; kind <= 20; kind++) {
               for (int attempt = 0; attempt < 5; attempt++) {
                  p.x = GameUtil.rand(this.levelWidth);
                  p.y = GameUtil.rand(this.levelHeight);
                  if (this.trySpawn((byte) kind, p, false) != null) {
                     break;
                  }
               }
            }

            return true;
         }

         default:
            return false;
      }
   }

   ////////////////////////////////////////////////////////////
   private void addEntry(int id, int x, int y) {
      // Writes at entryCount without a check, so more than MAX_DATA_SIZE entries throws
      // ArrayIndexOutOfBoundsException.
      this.entries[this.entryCount][LevelScene.INDEX_ID] = id;
      this.entries[this.entryCount][LevelScene.INDEX_X] = x;
      this.entries[this.entryCount][LevelScene.INDEX_Y] = y;

      ++this.entryCount;
   }

   ////////////////////////////////////////////////////////////
   public final boolean enterLevelState() {

      // Places the five standard pieces, plus a variant except on level 9, then the level's
      // initial pieces, then the items of GameUtil.timedSprites; always returns true.
      if (this.level_num != 9) {
         this.spawnDefaults(true);
      } else {
         this.spawnDefaults(false);
      }

      byte [] initialPieces;

      // spawn the initial pieces of the level
      if (this.level_num < GameUtil.stateInit.length &&
          this.level_num != 9 &&
          (initialPieces = GameUtil.stateInit[this.level_num]) != null) {
         // placeFromTable turns each code into a name and a frame through GameUtil tables and
         // places the piece at a free spot.
         for (int i = 0; i < initialPieces.length; ++i) {
            this.placeFromTable(initialPieces[i]);
         }
      }

      // assume level is finished until reaching required criteria
      this.solved_puzzle = true;

      byte [] items;
      if (this.level_num < GameUtil.timedSprites.length &&
          (items = GameUtil.timedSprites[this.level_num]) != null) {
         // An item that passes the check becomes a piece marked dirty, which picks sound 15
         // instead of 17 when found; any item that fails clears solved_puzzle.
         for (int i = 0; i < items.length; ++i) {
            if (this.utils.keyPressed(items[i])) {
               ImageSprite piece = this.placeFromTable(GameUtil.spriteCodes[items[i]]);
               piece.dirty = true;
               ++this.marked_count;
            } else {
               this.solved_puzzle = false;
            }
         }
      }

      if (this.level_num == 1) {
         for (int index = 0; index < this.pieces_size; ++index) {
            ImageSprite piece = this.pieces[index];
            int [] bounds = piece.defaultBounds();

            // relocate bounds
            bounds[0] += piece.location.x;
            bounds[1] += piece.location.y;
            bounds[2] += piece.location.x;
            bounds[3] += piece.location.y;

            this.overlapsAnchors(bounds);
         }
         return true;
      }

      return true;
   }

   ////////////////////////////////////////////////////////////
   // each step spawns for at most 850 ms and then returns false
   // to be called again
   public final boolean runStateMachine() {
      // stepIndex advances after each finished step. A step that returns false early keeps
      // stepIndex and placementsLeft, so the next call resumes it; true comes only once stepIndex is past
      // the last step.
      switch (this.level_num) {

         ////////////////////////////////////////////////////////////
         case 0: {
            // Level 0 runs edges without a wall, two bursts of scenery_sheet frame 19 (one plain,
            // one mirrored), bursts of frames 22 and 23, then the timed budget.
            switch (this.stepIndex) {

            case 0:
               this.spawnEdges(false);
               break;

            case 1:
               this.spawnBurstWith(this.scenery_sheet, (byte) 19,
                                   (byte) GameUtil.randRange(1, 4), false);
               this.spawnBurstWith(this.scenery_sheet, (byte) 19,
                                   (byte) GameUtil.randRange(1, 4), true);
               break;

            case 2:
               this.spawnBurst((byte) 22, (byte) 3, false);
               this.spawnBurst((byte) 23, (byte) 5, false);
               break;

            case 3:
               // There is no break here: the budget is set once and the index advanced, then
               // control falls through, so later calls go straight into the next case.
               this.placementsLeft = this.getPlacementBudget();
               ++this.stepIndex;

            case 4:
               // spawnTimed returns the count still owed when 850 ms run out, or -1 once it is
               // spent, so only a positive value needs another call.
               this.placementsLeft = this.spawnTimed(this.placementsLeft);
               if (this.placementsLeft > 0) {
                  return false;
               }
               break;

            default:
               return true;
            }

            // Reached only after a step finishes; advancing here and returning false means one
            // more call before the default case reports true.
            ++this.stepIndex;
            return false;
         }

         ////////////////////////////////////////////////////////////
         case 1: {
            // Level 1 runs edges with a wall, three spawns inside each anchor area, a round of
            // single bursts from frame 18 up, then the timed budget outside the anchors.
            switch (this.stepIndex) {

            case 0:
               this.spawnEdges(true);
               break;

            case 1:
               // This step never returns early: the 850 ms check only splits the three spawns per
               // anchor into rounds, and each round restarts with the spawns left over.
               for (int anchor = 0; anchor < 3; anchor++) {
                  this.placementsLeft = 3;

                  while (this.placementsLeft > 0) {
                     // count-- runs once more when the loop ends normally, so a full round leaves
                     // count at -1 and the while stops; a timed break after one spawn leaves 2
                     // owed.
                     int count = (byte) this.placementsLeft;
                     long startTime = System.currentTimeMillis();

                     while (count-- > 0) {
                        this.spawnNearAnchor((byte) anchor);
                        if (System.currentTimeMillis() - startTime > 850L) {
                           break;
                        }
                     }

                     this.placementsLeft = count;
                  }
               }
               break;

            case 2:
               this.placementsLeft = GameUtil.randRange(10, 21);
               ++this.stepIndex;

            case 3: {
               long startTime = System.currentTimeMillis();

               // The count is decremented before each spawn, so a return mid-loop resumes with the
               // right count. A loop that runs to the end leaves it at -1.
               while (--this.placementsLeft >= 0) {
                  // Frame 18 plus a random offset from GameUtil.rand(6), one sprite per pass with
                  // random mirroring.
                  int spawnIndex = GameUtil.rand(6);
                  spawnIndex += 18;
                  this.spawnBurst((byte) spawnIndex, (byte) 1, GameUtil.rand(2) == 1);

                  if (System.currentTimeMillis() - startTime > 850L) {
                     return false;
                  }
               }
               break;
            }

            case 4:
               this.placementsLeft = this.getPlacementBudget();
               ++this.stepIndex;

            case 5:
               this.placementsLeft = this.spawnTimed(this.placementsLeft);
               if (this.placementsLeft > 0) {
                  return false;
               }
               break;

            default:
               return true;
            }

            ++this.stepIndex;
            return false;
         }

         ////////////////////////////////////////////////////////////
         case 2: {
            // Level 2 runs edges, two rounds of single bursts with different frame maps, then the
            // timed budget.
            switch (this.stepIndex) {

            case 0:
               this.spawnEdges(true);
               break;

            case 1:
               this.placementsLeft = GameUtil.randRange(10, 21);
               ++this.stepIndex;

            case 2: {
               long startTime = System.currentTimeMillis();

               while (--this.placementsLeft >= 0) {
                  // Remaps the roll: 6 and 7 become 28 and 29, 2 to 5 become 18 to 21, and 0 and 1
                  // stay as they are.
                  int spawnIndex = GameUtil.rand(8);

                  if (spawnIndex >= 6) {
                     spawnIndex += 22;
                  } else if (spawnIndex >= 2) {
                     spawnIndex += 16;
                  }

                  this.spawnBurst((byte) spawnIndex, (byte) 1, GameUtil.rand(2) == 1);

                  if (System.currentTimeMillis() - startTime > 850L) {
                     return false;
                  }
               }
               break;
            }

            case 3:
               this.placementsLeft = GameUtil.randRange(10, 21);
               ++this.stepIndex;

            case 4: {
               long startTime = System.currentTimeMillis();

               while (--this.placementsLeft >= 0) {
                  int spawnIndex = GameUtil.rand(8);
                  boolean mirror;

                  // Rolls of 6 and 7 become frames 16 and 19 (0 + 15 + 0 + 1 and 1 + 15 + 2 + 1)
                  // and are never mirrored; other rolls add 22 and may be mirrored.
                  if (spawnIndex >= 6) {
                     spawnIndex -= 6;
                     spawnIndex += 15 + (spawnIndex << 1) + 1;
                     mirror = false;
                  } else {
                     spawnIndex += 22;
                     mirror = GameUtil.rand(2) == 1;
                  }

                  this.spawnBurst((byte) spawnIndex, (byte) 1, mirror);

                  if (System.currentTimeMillis() - startTime > 850L) {
                     return false;
                  }
               }
               break;
            }

            case 5:
               this.placementsLeft = this.getPlacementBudget();
               ++this.stepIndex;

            case 6:
               this.placementsLeft = this.spawnTimed(this.placementsLeft);
               if (this.placementsLeft > 0) {
                  return false;
               }
               break;

            default:
               return true;
            }

            ++this.stepIndex;
            return false;
         }

         ////////////////////////////////////////////////////////////
         case 3: {
            // Level 3 runs edges, a round of bursts from frame 17 up, a round from frame 22 up,
            // then the timed budget.
            switch (this.stepIndex) {

            case 0:
               this.spawnEdges(true);
               break;

            case 1:
               this.placementsLeft = GameUtil.randRange(10, 16);
               ++this.stepIndex;

            case 2: {
               long startTime = System.currentTimeMillis();

               while (--this.placementsLeft >= 0) {
                  int spawnIndex = GameUtil.rand(5);
                  spawnIndex += 17;
                  this.spawnBurst((byte) spawnIndex, (byte) 1, GameUtil.rand(2) == 1);

                  if (System.currentTimeMillis() - startTime > 850L) {
                     return false;
                  }
               }
               break;
            }

            case 3:
               this.placementsLeft = GameUtil.randRange(10, 16);
               ++this.stepIndex;

            case 4: {
               long startTime = System.currentTimeMillis();

               while (--this.placementsLeft >= 0) {
                  int spawnIndex = GameUtil.rand(8);
                  spawnIndex += 22;
                  this.spawnBurst((byte) spawnIndex, (byte) 1, GameUtil.rand(2) == 1);

                  if (System.currentTimeMillis() - startTime > 850L) {
                     return false;
                  }
               }
               break;
            }

            case 5:
               this.placementsLeft = this.getPlacementBudget();
               ++this.stepIndex;

            case 6:
               this.placementsLeft = this.spawnTimed(this.placementsLeft);
               if (this.placementsLeft > 0) {
                  return false;
               }
               break;

            default:
               return true;
            }

            ++this.stepIndex;
            return false;
         }

         ////////////////////////////////////////////////////////////
         case 4: {
            // Level 4 runs edges, a round of bursts from frame 0 up, a round from frame 20 up,
            // then the timed budget.
            switch (this.stepIndex) {

            case 0:
               this.spawnEdges(true);
               break;

            case 1:
               this.placementsLeft = GameUtil.randRange(10, 21);
               ++this.stepIndex;

            case 2: {
               long startTime = System.currentTimeMillis();

               while (--this.placementsLeft >= 0) {
                  this.spawnBurst((byte) GameUtil.rand(6), (byte) 1, GameUtil.rand(2) == 1);

                  if (System.currentTimeMillis() - startTime > 850L) {
                     return false;
                  }
               }
               break;
            }

            case 3:
               this.placementsLeft = GameUtil.randRange(10, 21);
               ++this.stepIndex;

            case 4: {
               long startTime = System.currentTimeMillis();

               while (--this.placementsLeft >= 0) {
                  this.spawnBurst((byte) (GameUtil.rand(5) + 20), (byte) 1, GameUtil.rand(2) == 1);

                  if (System.currentTimeMillis() - startTime > 850L) {
                     return false;
                  }
               }
               break;
            }

            case 5:
               this.placementsLeft = this.getPlacementBudget();
               ++this.stepIndex;

            case 6:
               this.placementsLeft = this.spawnTimed(this.placementsLeft);
               if (this.placementsLeft > 0) {
                  return false;
               }
               break;

            default:
               return true;
            }

            ++this.stepIndex;
            return false;
         }

         ////////////////////////////////////////////////////////////
         case 5: {
            // Level 5 runs edges without a wall, one round of bursts, then the timed budget.
            switch (this.stepIndex) {

            case 0:
               this.spawnEdges(false);
               break;

            case 1:
               this.placementsLeft = GameUtil.randRange(15, 26);
               ++this.stepIndex;

            case 2: {
               long startTime = System.currentTimeMillis();

               while (--this.placementsLeft >= 0) {
                  // % 10 + 13 folds the roll so that values 10 apart share a frame, e.g. 1 and 11
                  // both give 14.
                  int frameIndex = GameUtil.rand(14) % 10 + 13;
                  boolean mirror = frameIndex < 23 ? GameUtil.rand(2) == 1 : false;

                  this.spawnBurst((byte) frameIndex, (byte) 1, mirror);

                  if (System.currentTimeMillis() - startTime > 850L) {
                     return false;
                  }
               }
               break;
            }

            case 3:
               this.placementsLeft = this.getPlacementBudget();
               ++this.stepIndex;

            case 4:
               this.placementsLeft = this.spawnTimed(this.placementsLeft);
               if (this.placementsLeft > 0) {
                  return false;
               }
               break;

            default:
               return true;
            }

            ++this.stepIndex;
            return false;
         }

         ////////////////////////////////////////////////////////////
         case 6:
            // Levels 6 to 8 run the whole budget within one call and return true.
            for (int i = this.getPlacementBudget();
                     i > 0;
                     i = this.spawnTimed(i)) {}
            return true;

         ////////////////////////////////////////////////////////////
         case 7:
            for (int i = this.getPlacementBudget();
                     i > 0;
                     i = this.spawnTimed(i)) {}
            return true;

         ////////////////////////////////////////////////////////////
         case 8:
            for (int i = this.getPlacementBudget();
                     i > 0;
                     i = this.spawnTimed(i)) {}
            return true;

         ////////////////////////////////////////////////////////////
         case 9: {
            // Level 9 runs edges with a wall, then the enlarged timed budget of scenery_sheet
            // frames from 25 up.
            switch (this.stepIndex) {

               case 0:
                  this.spawnEdges(true);
                  break;

               case 1:
                  // Level 9 runs 50 more than the usual budget, for example 150 at difficulty
                  // 2.
                  this.placementsLeft = this.getPlacementBudget() + 50;
                  ++this.stepIndex;

               case 2:
                  this.placementsLeft = this.spawnTimed(this.placementsLeft);
                  if (this.placementsLeft > 0) {
                     return false;
                  }
                  break;

               default:
                  return true;
            }

            ++this.stepIndex;
            return false;
         }

         // Levels outside 0 to 9 return false on every call.
         default:
            return false;
      }
   }

   ////////////////////////////////////////////////////////////
   public final boolean spawnSprites() {
      // Creates the moving Tween sprites of levels 2 and 3, which update animates and paint draws
      // over the buffer; other levels get none, and every path returns true.
      switch (this.level_num) {

         case 2: {
            // spriteCounts is indexed by difficulty, which must be between 0 and 5.
            this.spriteCount = spriteCounts[this.difficulty];
            this.sprites = new Tween[this.spriteCount];

            for (byte i = 0; i < this.spriteCount; ++i) {
               // Each level 2 sprite crosses from one frame left of the level to its right edge at
               // a random height, taking 80000 ± 20000 on its Tween.
               int downPos = GameUtil.randRange(-this.level_sheet.getHeight(19),
                                                this.levelHeight);

               // i * 3 / spriteCount splits the sprites into thirds using frames 15, 16 and 17; 10
               // sprites give 4, 3 and 3.
               this.sprites[i] = new Tween(
                     this.level_sheet,
                     15 + i * 3 / this.spriteCount,
                     new Point(-this.level_sheet.getWidth(19), downPos),
                     new Point(this.levelWidth, downPos),
                     80000 + GameUtil.randRange(-20000, 20000));

               // A random start time keeps the sprites from moving in step.
               this.sprites[i].setTime(GameUtil.rand(256));
               this.sprites[i].restartTimer();
            }

            return true;
         }

         case 3: {
            // Difficulty 2 gives 15 sprites, difficulty 3 gives 30, and any other value gives 45.
            this.secondCount = this.difficulty == 2 ? (byte) 15 :
                                this.difficulty == 3 ? (byte) 30 : (byte) 45;

            this.secondSprites = new Tween[this.secondCount];

            // Level 3 Tweens also receive viewSize.y >> 5, viewSize.x >> 1 and a random value from
            // GameUtil.rand(360), with a duration of 40000 ± 20000.
            for (byte i = 0; i < this.secondCount; ++i) {
               int downPos = GameUtil.randRange(-this.level_sheet.getHeight(15),
                                                this.levelHeight);

               // every second pair comes from the right
               boolean fromRight = (i >> 1 & 1) == 1;

               // i >> 1 & 1 flips every two sprites (0 and 1 from the left, 2 and 3 from the right,
               // and so on), while frames 15 and 16 alternate with i & 1.
               this.secondSprites[i] = new Tween(
                     this.level_sheet,
                     15 + (i & 1),
                     (short) (this.utils.viewSize.y >> 5),
                     (short) (this.utils.viewSize.x >> 1),
                     (short) GameUtil.rand(360),
                     fromRight ? new Point(this.levelWidth, downPos) :
                                 new Point(-this.level_sheet.getWidth(16), downPos),
                     fromRight ? new Point(-this.level_sheet.getWidth(16), downPos) :
                                 new Point(this.levelWidth, downPos),
                     40000 + GameUtil.randRange(-20000, 20000));

               this.secondSprites[i].setTime(GameUtil.rand(256));
               this.secondSprites[i].restartTimer();
            }

            return true;
         }

         default:
            return true;
      }
   }

   ////////////////////////////////////////////////////////////
   // spawns one random frame of the given range at a random spot
   private ImageSprite spawnRandomFrame(int firstFrame, int lastFrame, boolean mirror) {
      Point p = new Point();

      // Up to 5 attempts, each with a new point and frame. The point is the frame's bottom centre,
      // so the frame moves left by half its width and up by its height, and y is drawn from a
      // range one firstFrame height taller than the level.
      for (int attempt = 0; attempt < 5; attempt++) {
         p.x = GameUtil.rand(this.levelWidth);
         p.y = GameUtil.rand(this.levelHeight + this.level_sheet.getHeight(firstFrame));

         byte frame = (byte) GameUtil.randRange(firstFrame, lastFrame);
         p.x -= this.level_sheet.getWidth(frame) >> 1;
         p.y -= this.level_sheet.getHeight(frame);

         ImageSprite sprite = this.trySpawn(frame, p, mirror);
         if (sprite != null) {
            return sprite;
         }
      }

      // null when all five attempts were rejected; spawnTimed ignores the result.
      return null;
   }

   ////////////////////////////////////////////////////////////
   // spawns scenery until the count runs out or 850 ms have passed;
   // returns the remaining count
   private int spawnTimed(int count) {
      // Each pass spends one unit of count on one spawn call, whether or not it places anything,
      // so the budget counts calls rather than sprites.
      long startTime = System.currentTimeMillis();

      do {
         // count-- runs before the test, so a spent budget comes back as -1 (0 becomes -1).
         if (count-- <= 0) {
            return count;
         }

         // Level 1 places its timed scenery outside the three anchor areas, index 3.
         if (this.level_num == 1) {
            this.spawnNearAnchor((byte) 3);
         } else {
            Point p    = new Point();
            Point from = new Point();
            Point to   = new Point();
            boolean mirror = GameUtil.rand(2) == 1;

            switch (this.level_num) {
               case 0: {
                  int width  = this.level_sheet.getWidth(5);
                  int height = this.level_sheet.getHeight(5);
                  Point half = new Point(width >> 3, height >> 4);

                  for (byte attempt = 0; attempt < 5; attempt++) {
                     p.x = GameUtil.rand(this.levelWidth);
                     p.y = GameUtil.rand(this.levelHeight + (height >> 1));
                     from.x = p.x - half.x;
                     from.y = p.y - half.y;
                     to.x = p.x + half.x;
                     to.y = p.y + half.y;

                     boolean hasEntries;
                     if (this.entryCount > 0) {
                        Point first = new Point(this.entries[0][INDEX_X],
                                                this.entries[0][INDEX_Y]);
                        int id = this.entries[0][INDEX_ID];
                        new Point(this.level_sheet.getWidth(id) + first.x,
                                  this.level_sheet.getHeight(id) + first.y);
                        hasEntries = true;
                     } else {
                        hasEntries = false;
                     }

                     // With any background entries present the frame comes from GameUtil.rand(9),
                     // otherwise from randRange(9, 16); the point is again the frame's bottom
                     // centre.
                     byte frame = hasEntries ? (byte) GameUtil.rand(9) :
                                               (byte) GameUtil.randRange(9, 16);
                     p.x -= this.level_sheet.getWidth(frame) >> 1;
                     p.y -= this.level_sheet.getHeight(frame);

                     if (this.trySpawn(frame, p, mirror) != null) {
                        break;
                     }
                  }
                  break;
               }

               case 2:
                  this.spawnRandomFrame(2, 14, mirror);
                  break;

               case 3:
                  this.spawnRandomFrame(0, 12, mirror);
                  break;

               case 4:
                  this.spawnRandomFrame(6, 19, mirror);
                  break;

               // Level 5 places either a plain frame with random mirroring or, when withParts is
               // set, a frame that has boxes with a mirrored part fixed to it.
               case 5: {
                  Point partPos = new Point();
                  boolean withParts = GameUtil.rand(2) == 1;
                  boolean baseMirror = !withParts && GameUtil.rand(2) == 1;

                  for (byte attempt = 0; attempt < 5; attempt++) {
                     p.x = GameUtil.rand(this.levelWidth);
                     p.y = GameUtil.rand(this.levelHeight + this.level_sheet.getHeight(0));

                     byte frame;
                     do {
                        // With parts, frames are redrawn until one has at least one box, because
                        // the part is attached to the first box point.
                        frame = (byte) GameUtil.randRange(0, 1 + (withParts ? 11 : 12));
                     } while (withParts && this.level_sheet.countBoxes(frame, -1) == 0);

                     // Here the point is the frame's bottom right corner: the full width and
                     // height are subtracted.
                     p.x -= this.level_sheet.getWidth(frame);
                     p.y -= this.level_sheet.getHeight(frame);

                     if (this.trySpawn(frame, p, baseMirror) != null) {
                        if (withParts) {
                           // attach a mirrored part to the new sprite
                           for (byte tries = 0; tries < 5; tries++) {
                              byte partFrame;
                              do {
                                 partFrame = (byte) GameUtil.randRange(0, 12);
                              } while (this.level_sheet.countBoxes(partFrame, -1) == 0);

                              int [] partBox = this.level_sheet.getBoxes(partFrame, null, 0, -1);
                              // partPos.x is p.x + base box x + part box x - part width, and
                              // partPos.y is p.y + base box y - part box y; the part's box x is
                              // measured from its right edge because the part is placed mirrored.
                              partBox[0] -= this.level_sheet.getWidth(partFrame);
                              partBox[1] = -partBox[1];

                              int [] baseBox = this.level_sheet.getBoxes(frame, null, 0, -1);
                              partPos.x = p.x + baseBox[0] + partBox[0];
                              partPos.y = p.y + baseBox[1] + partBox[1];

                              if (this.trySpawn(partFrame, partPos, true) != null) {
                                 break;
                              }
                           }
                        }
                        // The outer attempts stop once the base is placed, whether or not a part
                        // fitted.
                        break;
                     }
                  }
                  break;
               }

               case 6:
                  this.spawnRandomFrame(2, 28, mirror);
                  break;

               case 7:
                  this.spawnRandomFrame(0, 17, mirror);
                  break;

               case 8:
                  this.spawnRandomFrame(3, 16, mirror);
                  break;

               // Level 9 uses scenery_sheet frames from 25 up, with the same bottom-centre
               // placement.
               case 9: {
                  for (byte attempt = 0; attempt < 5; attempt++) {
                     byte frame = (byte) GameUtil.rand(5);
                     p.x = GameUtil.rand(this.levelWidth);
                     p.y = GameUtil.rand(this.levelHeight + this.scenery_sheet.getHeight(frame + 25));
                     p.x -= this.scenery_sheet.getWidth(frame + 25) >> 1;
                     p.y -= this.scenery_sheet.getHeight(frame + 25);

                     if (this.trySpawnWith(this.scenery_sheet, (byte) (frame + 25), p, mirror) != null) {
                        break;
                     }
                  }
                  break;
               }

               default:
                  break;
            }
         }
      } while (System.currentTimeMillis() - startTime <= 850L);

      // Reached when 850 ms have passed; the count left may be 0 if the last spawn also used up
      // the budget, which callers treat as done.
      return count;
   }

   ////////////////////////////////////////////////////////////
   // spawns inside the given anchor area, or anywhere outside
   // all anchor areas for an index of 3 or more
   private ImageSprite spawnNearAnchor(byte anchor) {
      boolean mirror = GameUtil.rand(2) == 1;
      Point area = new Point(84, 48);
      // size is half the width and an eighth of the height of frame 8, and half is half of that;
      // it sets both the box that must stay clear of anchors and the margin kept inside an anchor.
      Point size = new Point(this.level_sheet.getWidth(8) >> 1, this.level_sheet.getHeight(8) >> 3);
      Point half = new Point(size.x >> 1, size.y >> 1);
      Point from = new Point();
      Point to   = new Point();

      for (byte attempt = 0; attempt < 5; attempt++) {
         Point p = new Point();
         byte frame;

         // Index 3 or more redraws the point until the box around it no longer crosses an anchor
         // per overlapsAnchors, then uses frames from randRange(1, 13).
         if (anchor >= 3) {
            int [] box = {0, 0, 0, 0};
            do {
               p.x = GameUtil.rand(this.levelWidth);
               p.y = GameUtil.rand(this.levelHeight + size.y);
               from.x = p.x - half.x;
               from.y = p.y - half.y;
               to.x = p.x + half.x;
               to.y = p.y + half.y;
               box[0] = from.x;
               box[1] = from.y;
               box[2] = to.x;
               box[3] = to.y;
            } while (this.overlapsAnchors(box));
            frame = (byte) GameUtil.randRange(1, 13);
         } else {
            // Inside anchors 0 to 2, the point stays at least half away from each edge of the 84
            // by 48 area, and frames come from randRange(13, 18).
            p.x = GameUtil.randRange(this.anchors[anchor].x + half.x,
                                     this.anchors[anchor].x + area.x - half.x);
            p.y = GameUtil.randRange(this.anchors[anchor].y + half.y,
                                     this.anchors[anchor].y + area.y - half.y);
            frame = (byte) GameUtil.randRange(13, 18);
         }

         // The point is the frame's bottom centre.
         p.x -= this.level_sheet.getWidth(frame) >> 1;
         p.y -= this.level_sheet.getHeight(frame);

         ImageSprite sprite = this.trySpawn(frame, p, mirror);
         if (sprite != null) {
            return sprite;
         }
      }

      // null after 5 rejected attempts; the level 1 callers ignore it.
      return null;
   }

   ////////////////////////////////////////////////////////////
   // true when the box crosses one of the anchor areas
   private boolean overlapsAnchors(int [] box) {
      Point area = new Point(84, 48);
      Point from = new Point(box[0], box[1]);
      Point to   = new Point(box[2], box[3]);
      Point anchorEnd = new Point();

      // Compares the box's diagonal, from (box[0], box[1]) to (box[2], box[3]), with each anchor's
      // diagonal; it needs the anchors that create makes only for level 1.
      for (int i = 0; i < 3; i++) {
         anchorEnd.x = this.anchors[i].x + area.x;
         anchorEnd.y = this.anchors[i].y + area.y;

         if (GameUtil.segmentsCross(from, to, this.anchors[i], anchorEnd)) {
            return true;
         }
      }

      return false;
   }

   ////////////////////////////////////////////////////////////
   public static LevelScene create(byte levelNum, byte difficulty) {
      // Resets the steps and the -1 sentinels. anchors exist only for level 1, which buildLevel,
      // spawnNearAnchor and overlapsAnchors need.
      LevelScene scene = new LevelScene(levelNum, difficulty);

      scene.stepIndex = 0;
      scene.stepMode = 0;
      scene.background_index = -1;
      scene.entryCount = 0;
      scene.background_color = -1;

      // spriteCount and secondCount start at 0, so update and unload see no sprites until
      // spawnSprites fills them.
      switch (scene.level_num) {
         case 1:
            scene.anchors = new Point[3];
            for (int i = 0; i < scene.anchors.length; i++) {
               scene.anchors[i] = new Point();
            }
            break;
         case 2:
            scene.spriteCount = 0;
            break;
         case 3:
            scene.secondCount = 0;
            break;
         default:
            break;
      }

      return scene;
   }

   ////////////////////////////////////////////////////////////
   private LevelScene(byte levelNum, byte difficulty) {
      super(false);

      this.level_num = levelNum;
      this.difficulty = difficulty;

      this.cursor_fixed = new Point();
      this.cursor_velocity = new Point();

      // Takes the shared utils from the application's static instance, which must exist before any
      // scene is created.
      this.utils = GloftWALL.instance.utils;

      // A fixed 640 by 640 level; placePiece, the cursor clamp and every spawner read these
      // fields.
      this.levelWidth = 640;
      this.levelHeight = 640;

      this.input_enabled = false;
      this.all_found = false;
      this.found_piece = null;
      this.marked_count = 0;
      this.scenery_version = -1;
      this.solved_puzzle = false;

      // Capacities: 300 scenery sprites and 15 pieces.
      this.scenery = new ImageSprite[300];
      this.scenery_size = 0;

      this.pieces = new ImageSprite[15];
      this.pieces_size = 0;
   }

   ////////////////////////////////////////////////////////////
   public final boolean loadResources() {
      // Levels 0 to 2 load from pack /16, 3 and 4 from /17 and the rest from /18, indexed from the
      // first level of each pack, so level 4 loads index 1 of /17.
      if (this.level_num < 3) {
         GameUtil.openPack("/16");
         this.level_sheet = GameUtil.loadSheet(this.level_num, 1);
         SpriteSheet.allocSlot(0, 10);
         this.level_sheet.storeInSlot(0);
         GameUtil.closePack();
      } else if (this.level_num < 5) {
         GameUtil.openPack("/17");
         this.level_sheet = GameUtil.loadSheet(this.level_num - 3, 1);
         SpriteSheet.allocSlot(0, 10);
         this.level_sheet.storeInSlot(0);
         GameUtil.closePack();
      } else {
         GameUtil.openPack("/18");
         this.level_sheet = GameUtil.loadSheet(this.level_num - 5, 1);
         SpriteSheet.allocSlot(0, 10);
         this.level_sheet.storeInSlot(0);
         GameUtil.closePack();
      }

      // The common sheet is shared through GameState.commonSheet and kept as scenery_sheet; level
      // 1 uses palette 1, which paint switches back to 0 around the cursors.
      GameUtil.openPack("/18");
      GameState.commonSheet = GameUtil.loadSheet(4, 0);
      this.scenery_sheet = GameState.commonSheet;

      if (this.level_num == 1) {
         this.scenery_sheet.setPalette(1);
      } else {
         this.scenery_sheet.setPalette(0);
      }

      SpriteSheet.allocSlot(3, 10);
      this.scenery_sheet.storeInSlot(3);
      GameUtil.closePack();

      // speed 12 adds 600 per update at elapsed 50, reaching the 16000 cap in about 27 updates.
      this.speed = 12;
      this.friction = 640;

      this.cursor = new SoundPlayer(GameUtil.hudSprites, 0, 0);

      // Starts at the level centre before the view is centred; cursor_fixed is left unchanged
      // here, and centerCursor is what sets both together.
      this.cursor_x = 320;
      this.cursor_y = 320;
      this.centerView();

      this.targetCursor = new SoundPlayer(GameUtil.hudSprites, 0, 0);
      this.missed = false;

      return true;
   }

   ////////////////////////////////////////////////////////////
   public final void unload() {
      // Releases pieces, scenery, cursors and both sheet slots; afterwards level_num is -1, so
      // every level switch takes its default branch.
      for (int i = 0; i < this.pieces_size; i++) {
         this.pieces[i].dispose();
      }

      this.clear();

      this.pieces = null;
      this.scenery = null;
      this.cursor = null;
      this.targetCursor = null;
      this.scenery_sheet = null;
      GameState.commonSheet = null;

      SpriteSheet.freeSlot(0);
      SpriteSheet.freeSlot(3);

      this.level_sheet = null;

      if (this.spriteCount > 0 && this.sprites != null) {
         for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i] = null;
         }
         this.sprites = null;
      }

      if (this.secondCount > 0 && this.secondSprites != null) {
         for (int i = 0; i < this.secondSprites.length; i++) {
            this.secondSprites[i] = null;
         }
         this.secondSprites = null;
      }

      this.level_num = -1;
      System.gc();
   }

   ////////////////////////////////////////////////////////////
   public final void update(int elapsed) {
      // tileWidth and tileHeight must already be set by initBuffer, because the tile refresh below
      // divides by them.
      super.update(elapsed);

      this.cursor.update(GameUtil.frameTime);
      this.targetCursor.update(GameUtil.frameTime);
      GameUtil.foundEffect.update(GameUtil.frameTime);

      // Once the fire animation (5) ends, the cursor returns to animation 4.
      if (this.cursor.isFinished()) {
         this.cursor.setAnimation(4, -1);
      }

      ImageSprite hitPiece = null;

      for (int i = 0; i < this.pieces_size; i++) {
         this.pieces[i].update(elapsed);
      }

      boolean movingY = true;
      boolean movingX = true;
      // Fire is read once per press through wasKeyPressed, while movement reads held keys through
      // isKeyDown.
      boolean fire = this.input_enabled && GameUtil.wasKeyPressed(5);

      // horizontal acceleration
      if (this.input_enabled &&
          (GameUtil.isKeyDown(3) || GameUtil.isKeyDown(7) || GameUtil.isKeyDown(13))) {
         // Left first cuts any rightward velocity to 0, so the cursor turns at once rather than
         // braking, then accelerates by speed * elapsed down to -16000; 7 and 13 also count as
         // left (up-left and down-left), as 9 and 15 count as right.
         this.cursor_velocity.x -= this.speed * elapsed;
         if (this.cursor_velocity.x > 0) {
            this.cursor_velocity.x = 0;
         }
         if (this.cursor_velocity.x < -16000) {
            this.cursor_velocity.x = -16000;
         }
      } else if (this.input_enabled &&
                 (GameUtil.isKeyDown(4) || GameUtil.isKeyDown(9) || GameUtil.isKeyDown(15))) {
         this.cursor_velocity.x += this.speed * elapsed;
         if (this.cursor_velocity.x < 0) {
            this.cursor_velocity.x = 0;
         }
         if (this.cursor_velocity.x > 16000) {
            this.cursor_velocity.x = 16000;
         }
      } else {
         movingX = false;
      }

      // vertical acceleration
      if (this.input_enabled &&
          (GameUtil.isKeyDown(1) || GameUtil.isKeyDown(7) || GameUtil.isKeyDown(9))) {
         // Same scheme vertically: 1, 7 and 9 move up, and 2, 13 and 15 move down.
         this.cursor_velocity.y -= this.speed * elapsed;
         if (this.cursor_velocity.y > 0) {
            this.cursor_velocity.y = 0;
         }
         if (this.cursor_velocity.y < -16000) {
            this.cursor_velocity.y = -16000;
         }
      } else if (this.input_enabled &&
                 (GameUtil.isKeyDown(2) || GameUtil.isKeyDown(13) || GameUtil.isKeyDown(15))) {
         this.cursor_velocity.y += this.speed * elapsed;
         if (this.cursor_velocity.y < 0) {
            this.cursor_velocity.y = 0;
         }
         if (this.cursor_velocity.y > 16000) {
            this.cursor_velocity.y = 16000;
         }
      } else {
         movingY = false;
      }

      if (fire) {
         this.found_piece = null;

         // look for a piece that is not found yet under the cursor
         int index;
         // Walks pieces in array order and stops at the first unfound piece whose rectangle from
         // getX(0), getY(0) holds the cursor point; found pieces are skipped, so each piece can be
         // hit only once.
         for (index = 0; index < this.pieces_size; index++) {
            hitPiece = this.pieces[index];
            if (!hitPiece.found) {
               Point cursor = new Point(this.cursor_x, this.cursor_y);
               int left = hitPiece.getX(0);
               int top  = hitPiece.getY(0);

               if (cursor.x >= left && cursor.x < left + hitPiece.width &&
                   cursor.y >= top && cursor.y < top + hitPiece.height) {
                  break;
               }
            }
         }

         // A full pass without a hit leaves hitPiece on the last piece checked, so it has to be
         // turned back into null here.
         if (index == this.pieces_size) {
            hitPiece = null;
         }

         if (hitPiece != null) {
            // A hit lowers the shared piece counter, starts the fade and the found effect at the
            // cursor, and then recomputes all_found over every piece.
            GameState.piecesLeft--;
            this.utils.playSound(hitPiece.dirty ? 15 : 17);

            this.found_piece = hitPiece;
            hitPiece.found = true;

            Tween fade = new Tween(600, 200, false);

            this.found_x = this.cursor_x;
            this.found_y = this.cursor_y;
            GameUtil.foundEffect.setAnimation(0, 1);
            GameUtil.foundEffect.setFrame(0);

            hitPiece.setTween(fade);
            fade.restartTimer();

            this.all_found = true;
            for (int i = 0; i < this.pieces_size; i++) {
               if (!this.pieces[i].found) {
                  this.all_found = false;
                  break;
               }
            }
         } else {
            // missed is cleared only by loadResources in this class; the miss marker moves to the
            // cursor and plays once.
            this.missed = true;
            this.utils.playSound(26);

            this.miss_x = this.cursor_x;
            this.miss_y = this.cursor_y;
            this.targetCursor.setAnimation(6, 1);
            this.targetCursor.setFrame(0);
         }

         this.cursor.setAnimation(5, 1);
         this.cursor.setFrame(0);
      }

      // move the cursor, kept inside the level
      this.cursor_fixed.x += this.cursor_velocity.x * elapsed;
      this.cursor_fixed.y += this.cursor_velocity.y * elapsed;

      // The - binds before <<, so the limits are 631 << 16 and 622 << 16, keeping cursor_x in
      // 0..631 and cursor_y in 0..622; placePiece keeps pieces inside the same 9 and 18 pixel
      // margins.
      if (this.cursor_fixed.x < 0) {
         this.cursor_fixed.x = 0;
         this.cursor_velocity.x = 0;
      } else if (this.cursor_fixed.x > this.levelWidth - 9 << 16) {
         this.cursor_fixed.x = this.levelWidth - 9 << 16;
         this.cursor_velocity.x = 0;
      }

      if (this.cursor_fixed.y < 0) {
         this.cursor_fixed.y = 0;
         this.cursor_velocity.y = 0;
      } else if (this.cursor_fixed.y > this.levelHeight - 18 << 16) {
         this.cursor_fixed.y = this.levelHeight - 18 << 16;
         this.cursor_velocity.y = 0;
      }

      this.cursor_x = this.cursor_fixed.x >> 16;
      this.cursor_y = this.cursor_fixed.y >> 16;

      if (movingY || movingX || fire) {
         this.camera_follow = true;
      }

      // slow down on the axes without input
      if (!movingX) {
         // v -= (v >> 8) * (friction * elapsed >> 8); at elapsed 50 the factor is 125, so 16000
         // drops to 16000 - 62 * 125 = 8250. Below 4096, or on a sign flip (the factor passes 256
         // from elapsed 103), the velocity becomes 0.
         boolean positive = this.cursor_velocity.x > 0;
         this.cursor_velocity.x -= (this.cursor_velocity.x >> 8) * (this.friction * elapsed >> 8);
         if (GameUtil.abs(this.cursor_velocity.x) < 4096 || positive != (this.cursor_velocity.x > 0)) {
            this.cursor_velocity.x = 0;
         }
      }

      if (!movingY) {
         boolean positive = this.cursor_velocity.y > 0;
         this.cursor_velocity.y -= (this.cursor_velocity.y >> 8) * (this.friction * elapsed >> 8);
         if (GameUtil.abs(this.cursor_velocity.y) < 4096 || positive != (this.cursor_velocity.y > 0)) {
            this.cursor_velocity.y = 0;
         }
      }

      // let the view follow the cursor
      if (this.camera_follow) {
         // Scrolls toward the cursor with a 5 pixel dead zone; the step is the offset shifted
         // right by min(viewSize) / 100 (2 on a 240 by 320 screen, so dx 40 gives 10), and is
         // raised to at least 5, so dx 6 gives 1, which becomes 5.
         Point origin = this.view;

         scrollStep.x = 0;
         scrollStep.y = 0;
         halfView.x = this.width >> 1;
         halfView.y = this.height >> 1;

         int dx = this.cursor_x - (origin.x + halfView.x);
         int dy = this.cursor_y - (origin.y + halfView.y);

         if (dx < -5 || dx > 5) {
            scrollStep.x = dx >> GameUtil.min(this.utils.viewSize.x, this.utils.viewSize.y) / 100;
         }
         if (dy < -5 || dy > 5) {
            scrollStep.y = dy >> GameUtil.min(this.utils.viewSize.x, this.utils.viewSize.y) / 100;
         }

         if (scrollStep.x > -5 && scrollStep.x < 5 && scrollStep.x != 0) {
            scrollStep.x = scrollStep.x > 0 ? 5 : -5;
         }
         if (scrollStep.y > -5 && scrollStep.y < 5 && scrollStep.y != 0) {
            scrollStep.y = scrollStep.y > 0 ? 5 : -5;
         }

         this.scrollBy(scrollStep);
      }

      // redraw the buffer tiles that came into view
      int left = this.view.x;
      int top  = this.view.y;
      int col0 = left / this.tileWidth;
      int col1 = (left + this.width - 1) / this.tileWidth;
      int row0 = top / this.tileHeight;
      int row1 = (top + this.height - 1) / this.tileHeight;

      if (col0 < this.firstCol) {
         for (int col = col0; col < this.firstCol; col++) {
            this.drawColumn(col, row0, row1);
         }
      } else if (col1 > this.lastCol) {
         for (int col = this.lastCol + 1; col <= col1; col++) {
            this.drawColumn(col, row0, row1);
         }
      }

      // Rows are drawn across the new column range after the columns, so on a diagonal move the
      // corner tile is covered by both passes.
      if (row0 < this.firstRow) {
         for (int row = row0; row < this.firstRow; row++) {
            this.drawRow(row, col0, col1);
         }
      } else if (row1 > this.lastRow) {
         for (int row = this.lastRow + 1; row <= row1; row++) {
            this.drawRow(row, col0, col1);
         }
      }

      // Recording the new range marks these tiles as present for the next frame.
      this.firstCol = col0;
      this.lastCol = col1;
      this.firstRow = row0;
      this.lastRow = row1;

      if (this.level_num == 2) {
         // Level 2 and 3 sprites advance here and restart once their Tween finishes.
         for (int i = 0; i < this.spriteCount; i++) {
            this.sprites[i].update(elapsed, null);
            if (this.sprites[i].isFinished()) {
               int downPos = GameUtil.randRange(-this.level_sheet.getHeight(19), this.levelHeight);
               // A finished sprite restarts from the left edge at a new random height.
               this.sprites[i].setPath(new Point(-this.level_sheet.getWidth(19), downPos),
                                       new Point(this.levelWidth, downPos));
               this.sprites[i].reset();
               this.sprites[i].restartTimer();
            }
         }
      } else if (this.level_num == 3) {
         for (int i = 0; i < this.secondCount; i++) {
            this.secondSprites[i].update(elapsed, null);
            if (this.secondSprites[i].isFinished()) {
               int downPos = GameUtil.randRange(-this.level_sheet.getHeight(15), this.levelHeight);
               // A finished sprite restarts from the left edge at a new height, whichever side it
               // started on.
               this.secondSprites[i].setSwingPath(new Point(-this.level_sheet.getWidth(16), downPos),
                                          new Point(this.levelWidth, downPos));
               this.secondSprites[i].reset();
               this.secondSprites[i].restartTimer();
            }
         }
      }
   }

   ////////////////////////////////////////////////////////////
   // draws the background and entries of a level region into the buffer
   private void drawBackgroundRegion(Graphics graphics, int x, int y, int w, int h,
                                     int levelX, int levelY) {
      // (x, y, w, h) is the target area in buffer pixels and (levelX, levelY) the level point
      // drawn at (x, y); layers go fill colour, tiled background, level 9 bonus tiles, then every
      // intersecting entry.
      graphics.setClip(x, y, w, h);

      if (this.background_color != -1) {
         graphics.setColor(this.background_color);
         graphics.fillRect(x, y, w, h);
      }

      if (this.background_index != -1) {
         tileFill(graphics, this.level_sheet, this.background_index, x, y, w, h, levelX, levelY);
      }

      if (this.level_num == 9) {
         tileFill(graphics, GameState.bonusSheet, 0, x, y, w, h, levelX, levelY);
      }

      for (int i = 0; i < this.entryCount; i++) {
         int id = this.entries[i][INDEX_ID];
         int entryX = this.entries[i][INDEX_X];
         int entryY = this.entries[i][INDEX_Y];

         if (GameUtil.rectsIntersect(levelX, levelY, levelX + w, levelY + h,
                                     entryX, entryY,
                                     entryX + this.level_sheet.getWidth(id),
                                     entryY + this.level_sheet.getHeight(id))) {
            // Entry positions are in level coordinates: an entry at level x 250, redrawn for
            // levelX 240 at buffer x 0, lands at buffer x 10.
            this.level_sheet.paintFrame(graphics, id, entryX - levelX + x, entryY - levelY + y, 0, 0, 0);
         }
      }

      graphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
   }

   ////////////////////////////////////////////////////////////
   public final void paint(PaintContext context) {
      // Draws the buffer copy, the merged pieces, the level sprites, the miss marker, the cursor
      // (hidden while the found effect plays) and the found effect, each at its level position
      // minus the view plus the layer offset; mergedSprites must already exist.
      int left = this.getX(0);
      int top  = this.getY(0);

      if (this.width > 0 && this.height > 0) {
         context.pushClip(left, top, this.width, this.height);
      }

      context.translate(left - this.view.x, top - this.view.y);

      Graphics graphics = context.graphics;

      // the buffer wraps around, so the view may need up to four parts
      int srcX = this.view.x % this.bufferWidth;
      int srcY = this.view.y % this.bufferHeight;
      // endX and endY are where the view's far edges fall in the buffer; if they are not past the
      // start, the view wraps. With a 270 buffer, view.x 100 and width 240 give srcX 100 and endX
      // 70, so 170 columns come from 100..269 and the last 70 from 0..69.
      int endX = (this.view.x + this.width) % this.bufferWidth;
      int endY = (this.view.y + this.height) % this.bufferHeight;

      if (endX > srcX) {
         if (endY > srcY) {
            graphics.drawRegion(this.scene_buffer, srcX, srcY, this.width, this.height, 0, left, top, 0);
         } else {
            graphics.drawRegion(this.scene_buffer, srcX, srcY, this.width, this.height - endY, 0, left, top, 0);
            graphics.drawRegion(this.scene_buffer, srcX, 0, this.width, endY, 0,
                                left, top + this.height - endY, 0);
         }
      } else if (endY > srcY) {
         graphics.drawRegion(this.scene_buffer, srcX, srcY, this.width - endX, this.height, 0, left, top, 0);
         graphics.drawRegion(this.scene_buffer, 0, srcY, endX, this.height, 0,
                             left + this.width - endX, top, 0);
      } else {
         graphics.drawRegion(this.scene_buffer, srcX, srcY, this.width - endX, this.height - endY, 0,
                             left, top, 0);
         graphics.drawRegion(this.scene_buffer, srcX, 0, this.width - endX, endY, 0,
                             left, top + this.height - endY, 0);
         graphics.drawRegion(this.scene_buffer, 0, srcY, endX, this.height - endY, 0,
                             left + this.width - endX, top, 0);
         graphics.drawRegion(this.scene_buffer, 0, 0, endX, endY, 0,
                             left + this.width - endX, top + this.height - endY, 0);
      }

      for (int i = 0; i < this.mergedSprites.length; i++) {
         paintIfVisible(context, this.mergedSprites[i]);
      }

      if (this.level_num == 2) {
         for (byte i = 0; i < this.spriteCount; i++) {
            this.sprites[i].paint(context);
         }
      } else if (this.level_num == 3) {
         for (byte i = 0; i < this.secondCount; i++) {
            this.secondSprites[i].paint(context);
         }
      }

      // Palette 1 of the common sheet is switched to 0 only while the cursors are painted, then
      // restored.
      int palette = this.scenery_sheet.getPalette();
      if (palette == 1) {
         this.scenery_sheet.setPalette(0);
      }

      this.targetCursor.x = this.miss_x - this.view.x + left;
      this.targetCursor.y = this.miss_y - this.view.y + top;
      this.targetCursor.paint();

      this.cursor.x = this.cursor_x - this.view.x + left;
      this.cursor.y = this.cursor_y - this.view.y + top;
      if (GameUtil.foundEffect.isFinished()) {
         this.cursor.paint();
      }

      if (palette == 1) {
         this.scenery_sheet.setPalette(1);
      }

      GameUtil.foundEffect.x = this.found_x - this.view.x + left;
      GameUtil.foundEffect.y = this.found_y - this.view.y + top;
      GameUtil.foundEffect.paint();

      // Undoes the earlier translate, so the caller's context is left as it was.
      context.translate(this.view.x - left, this.view.y - top);

      if (this.width > 0 && this.height > 0) {
         context.popClip();
      }
   }

   ////////////////////////////////////////////////////////////
   private static void paintIfVisible(PaintContext context, Sprite sprite) {
      // Skips hidden sprites and those whose rectangle from getX(0), getY(0) and their size the
      // context reports as not visible.
      if (!sprite.visible) {
         return;
      }

      int left = sprite.getX(0);
      int top  = sprite.getY(0);

      if (context.isVisible(left, top, left + sprite.width, top + sprite.height)) {
         sprite.paint(context);
      }
   }

   ////////////////////////////////////////////////////////////
   // repeats one frame over the region
   private static void tileFill(Graphics graphics, SpriteSheet sheet, int frame,
                                int x, int y, int w, int h, int levelX, int levelY) {
      int tileW = sheet.getWidth(frame);
      int tileH = sheet.getHeight(frame);

      // Starts one partial tile back so tiles stay aligned to the level grid: levelX 100 with
      // 30-wide tiles starts at x - 10; tiles that overhang are cut by the clip that
      // drawBackgroundRegion sets.
      for (int tileX = x - levelX % tileW; tileX < x + w; tileX += tileW) {
         for (int tileY = y - levelY % tileH; tileY < y + h; tileY += tileH) {
            sheet.paintFrame(graphics, frame, tileX, tileY, 0, 0, 0);
         }
      }
   }

   ////////////////////////////////////////////////////////////
   // draws the scenery of a level region into the buffer
   private void drawSceneryRegion(PaintContext context, int x, int y, int w, int h,
                                  int levelX, int levelY) {
      // Translates so level coordinates land in the buffer area, clips to the region at its level
      // position, paints the visible scenery, then undoes both in reverse; any piece still in
      // scenery at this point gets drawn into the buffer.
      context.translate(-levelX + x, -levelY + y);
      context.pushClip(levelX, levelY, w, h);

      for (int i = 0; i < this.scenery_size; i++) {
         paintIfVisible(context, this.scenery[i]);
      }

      context.popClip();
      context.translate(levelX - x, levelY - y);
   }

   ////////////////////////////////////////////////////////////
   public final ImageSprite createSprite(byte frame) {
      // A bare level_sheet sprite, with no position and no placement checks.
      return new ImageSprite(this.level_sheet, frame);
   }

   ////////////////////////////////////////////////////////////
   private boolean inBounds(Point p, int w, int h) {
      // True when a w by h rectangle at p overlaps the level area by at least one pixel; a
      // rectangle wholly left of or above 0 fails.
      if (p.x + w > 0 && p.y + h > 0 && p.x < this.levelWidth && p.y < this.levelHeight) {
         return true;
      }
      return false;
   }

   ////////////////////////////////////////////////////////////
   private ImageSprite trySpawn(byte frame, Point p, boolean mirror) {
      return this.trySpawnWith(this.level_sheet, frame, p, mirror);
   }

   ////////////////////////////////////////////////////////////
   // adds the sprite unless it overlaps other scenery or hides a piece
   private ImageSprite trySpawnWith(SpriteSheet sheet, byte frame, Point p, boolean mirror) {
      // Rejects points where a rectangle of the layer's width and height at p misses the level
      // entirely.
      if (!this.inBounds(p, this.width, this.height)) {
         return null;
      }

      ImageSprite sprite = new ImageSprite(sheet, frame, p, mirror);

      // The gap kept from other scenery: 10 pixels at difficulty 2, 5 at 3 and 1 otherwise, added
      // on every side of the new bounds.
      int margin = this.difficulty == 2 ? 10 : this.difficulty == 3 ? 5 : 1;
      this.spacing.set(margin, margin);

      this.newBounds = sprite.defaultBounds();
      this.newBounds[0] += p.x;
      this.newBounds[1] += p.y;
      this.newBounds[2] += p.x;
      this.newBounds[3] += p.y;

      // The depth is the top of the unpadded bounds in level coordinates, taken before the margin
      // is applied; addSprite sorts on it.
      sprite.extraFlags = this.newBounds[1];

      this.newBounds[0] -= this.spacing.x;
      this.newBounds[1] -= this.spacing.y;
      this.newBounds[2] += this.spacing.x;
      this.newBounds[3] += this.spacing.y;

      int i = 0;
      // Any overlap of the padded bounds with any scenery sprite, pieces included, rejects the
      // spawn.
      while (i < this.scenery_size) {
         ImageSprite other = this.scenery[i++];

         this.otherBounds = other.defaultBounds();
         this.otherBounds[0] += other.location.x;
         this.otherBounds[1] += other.location.y;
         this.otherBounds[2] += other.location.x;
         this.otherBounds[3] += other.location.y;

         if (GameUtil.boxesIntersect(this.newBounds, this.otherBounds)) {
            return null;
         }
      }

      // Also rejects a sprite whose depth is not below a piece's, so that it sorts after the
      // piece, when its boxes touch the piece's collision bounds.
      for (int index = 0; index < this.pieces_size; index++) {
         ImageSprite piece = this.pieces[index];
         if (overlapsBehind(piece, piece.location.y + piece.baseOffset(), sprite, sprite.extraFlags)) {
            return null;
         }
      }

      return this.addSprite(sprite);
   }

   ////////////////////////////////////////////////////////////
   // inserts the sprite sorted by its depth
   private ImageSprite addSprite(ImageSprite sprite) {
      // Insertion by ascending extraFlags, with the new sprite placed after every sprite of equal
      // or lower depth, so equal depths keep arrival order: with depths 10, 20, 20, 30, a new 20
      // goes to index 3.
      if (this.scenery_size == 0) {
         this.scenery[this.scenery_size++] = sprite;
         return sprite;
      }

      int index;
      for (index = 0;
           index < this.scenery_size && sprite.extraFlags >= this.scenery[index].extraFlags;
           index++) {}

      // The shift starts at the new end, scenery[scenery_size].
      for (int i = this.scenery_size; i > index; i--) {
         this.scenery[i] = this.scenery[i - 1];
      }

      this.scenery[index] = sprite;
      this.scenery_size++;
      return sprite;
   }

   ////////////////////////////////////////////////////////////
   private void spawnBurst(byte frame, byte count, boolean mirror) {
      this.spawnBurstWith(this.level_sheet, frame, count, mirror);
   }

   ////////////////////////////////////////////////////////////
   private void spawnBurstWith(SpriteSheet sheet, byte frame, byte count, boolean mirror) {
      // Tries count sprites of one frame at random top-left points, each with up to 5 attempts; a
      // sprite that fails every attempt is dropped.
      while (count-- > 0) {
         for (byte attempt = 0; attempt < 5; attempt++) {
            this.spawnPoint.x = GameUtil.rand(this.levelWidth);
            this.spawnPoint.y = GameUtil.rand(this.levelHeight);

            if (this.trySpawnWith(sheet, frame, this.spawnPoint, mirror) != null) {
               break;
            }
         }
      }
   }

   ////////////////////////////////////////////////////////////
   private ImageSprite addPiece(String name, byte frame) {
      return this.addPiece(name, this.scenery_sheet, frame);
   }

   ////////////////////////////////////////////////////////////
   private ImageSprite placeFromTable(byte code) {
      // code indexes both GameUtil.getItemName and GameUtil.itemFrames, and the piece comes from
      // scenery_sheet.
      return this.addPiece(GameUtil.getItemName(code), this.scenery_sheet, GameUtil.itemFrames[code]);
   }

   ////////////////////////////////////////////////////////////
   private ImageSprite addPiece(String name, SpriteSheet sheet, byte frame) {
      return this.placePiece(new ImageSprite(name, sheet, frame));
   }

   ////////////////////////////////////////////////////////////
   public final ImageSprite addPiece(String name, Image image) {
      // Public entry for a piece made from a ready image, placed at random like the sheet-based
      // pieces.
      return this.placePiece(new ImageSprite(name, image));
   }

   ////////////////////////////////////////////////////////////
   // puts the piece at a random free spot
   private ImageSprite placePiece(ImageSprite piece) {
      // Draws random spots and loops until one is free; x keeps the collision box between 0 and
      // levelWidth - 9, e.g. a box from 4 to 24 gives x = rand(640 - 20 - 9) - 4.
      int [] bounds = piece.collisionBounds();
      boolean placed;

      do {
         piece.location.x = GameUtil.rand(this.levelWidth - (bounds[2] - bounds[0]) - 9) - bounds[0];
         piece.location.y = GameUtil.rand(this.levelHeight - (bounds[3] - bounds[1]) - 18) - bounds[1];
         // The depth is location.y plus baseOffset, the same value trySpawnWith uses when it
         // checks pieces.
         piece.extraFlags = piece.location.y + piece.baseOffset();
         placed = true;

         int i = 0;
         while (i < this.scenery_size) {
            ImageSprite other = this.scenery[i++];

            int [] own = piece.defaultBounds();
            int [] others = other.defaultBounds();

            Point ownFrom   = new Point();
            Point ownTo     = new Point();
            Point otherFrom = new Point();
            Point otherTo   = new Point();

            ownFrom.x = piece.location.x + own[0];
            ownFrom.y = piece.location.y + own[1];
            ownTo.x = piece.location.x + own[2];
            ownTo.y = piece.location.y + own[3];
            otherFrom.x = other.location.x + others[0];
            otherFrom.y = other.location.y + others[1];
            otherTo.x = other.location.x + others[2];
            otherTo.y = other.location.y + others[3];

            // A spot fails if the default bounds intersect a placed sprite, or if the piece's
            // depth is not above that sprite's bottom (location.y + height) and its collision
            // bounds touch the sprite's boxes.
            if (GameUtil.rectsIntersect(ownFrom.x, ownFrom.y, ownTo.x, ownTo.y,
                                        otherFrom.x, otherFrom.y, otherTo.x, otherTo.y)
                || overlapsBehind(piece, piece.extraFlags, other, other.location.y + other.height)) {
               placed = false;
               break;
            }
         }
      } while (!placed);

      // Pieces join scenery like any sprite, so later spawns see them, and they are also kept in
      // pieces for the hit test and for mergeSprites.
      this.addSprite(piece);
      this.pieces[this.pieces_size++] = piece;
      return piece;
   }

   ////////////////////////////////////////////////////////////
   // adds the standard pieces, and a random variant one if asked
   private void spawnDefaults(boolean variants) {
      // Names come from GameUtil.getString at fixed indexes; the frames are 22, 30, 32, 31 and 15
      // of scenery_sheet.
      this.addPiece(GameUtil.getString(18), (byte) 22);
      this.addPiece(GameUtil.getString(84), (byte) 30);
      this.addPiece(GameUtil.getString(86), (byte) 32);
      this.addPiece(GameUtil.getString(85), (byte) 31);
      this.addPiece(GameUtil.getString(19), (byte) 15);

      if (variants) {
         // scenery_version records which variant frame, 25 plus GameUtil.rand(5), was placed.
         this.scenery_version = (byte) (25 + GameUtil.rand(5));
         this.addPiece(GameUtil.getString(83), this.scenery_version);
      }
   }

   ////////////////////////////////////////////////////////////
   // lines both sides with scenery and scatters some more
   private void spawnEdges(boolean walls) {
      Point p = new Point();

      int width  = this.scenery_sheet.getWidth(8);
      int height = this.scenery_sheet.getHeight(8);

      // p.y starts one frame above 0 and grows by randRange(height, levelHeight) each step until
      // it passes levelHeight - height; the left column uses p.x as created, while the right one
      // sits against the right edge and is mirrored.
      p.y = -height;
      while ((p.y += GameUtil.randRange(height, this.levelHeight)) < this.levelHeight - height) {
         this.trySpawnWith(this.scenery_sheet, (byte) 8, p, false);
      }

      p.x = this.levelWidth - width;
      p.y = -height;
      while ((p.y += GameUtil.randRange(height, this.levelHeight)) < this.levelHeight - height) {
         this.trySpawnWith(this.scenery_sheet, (byte) 8, p, true);
      }

      // Then scatters a few frame 7 sprites with random mirroring, 5 attempts each.
      byte count = (byte) GameUtil.randRange(3, 7);
      while (count-- > 0) {
         for (byte attempt = 0; attempt < 5; attempt++) {
            p.x = GameUtil.rand(this.levelWidth);
            p.y = GameUtil.rand(this.levelHeight + this.scenery_sheet.getHeight(7));
            boolean mirror = GameUtil.rand(2) == 1;

            if (this.trySpawnWith(this.scenery_sheet, (byte) 7, p, mirror) != null) {
               break;
            }
         }
      }

      // With walls, one frame 9 sprite is tried with its top between about one and a half and half
      // a frame height above the bottom edge, up to 5 times.
      if (walls) {
         boolean mirror = GameUtil.rand(2) == 1;
         int extraWidth  = this.scenery_sheet.getWidth(9);
         int extraHeight = this.scenery_sheet.getHeight(9);

         for (byte attempt = 0; attempt < 5; attempt++) {
            p.x = GameUtil.rand(this.levelWidth - extraWidth);
            p.y = this.levelHeight - (extraHeight >> 1) - GameUtil.rand(extraHeight);

            if (this.trySpawnWith(this.scenery_sheet, (byte) 9, p, mirror) != null) {
               return;
            }
         }
      }
   }

   ////////////////////////////////////////////////////////////
   // true when the sprite is not in front of the other one and
   // touches one of its boxes
   private static boolean overlapsBehind(ImageSprite sprite, int depth, ImageSprite other, int otherDepth) {
      // A sprite with a strictly larger depth than the other never counts as behind it; equal
      // depth does count as behind.
      if (depth > otherDepth) {
         return false;
      }

      int [] bounds = sprite.collisionBounds();
      bounds[0] += sprite.location.x;
      bounds[1] += sprite.location.y;
      bounds[2] += sprite.location.x;
      bounds[3] += sprite.location.y;

      // Which areas of the other sprite count depends on its box count: none uses its full
      // rectangle, one uses box 0, and two or more use boxes 1 onward, leaving box 0 out.
      byte boxCount = other.boxCount();

      if (boxCount == 0) {
         return GameUtil.boxesIntersect(bounds, new int[] {
               other.location.x,
               other.location.y,
               other.location.x + other.width,
               other.location.y + other.height});
      }

      if (boxCount == 1) {
         int [] box = other.getBox((byte) 0);
         box[0] += other.location.x;
         box[1] += other.location.y;
         box[2] += other.location.x;
         box[3] += other.location.y;
         return GameUtil.boxesIntersect(bounds, box);
      }

      for (byte i = 1; i < boxCount; i++) {
         int [] box = other.getBox(i);
         box[0] += other.location.x;
         box[1] += other.location.y;
         box[2] += other.location.x;
         box[3] += other.location.y;

         if (GameUtil.boxesIntersect(bounds, box)) {
            return true;
         }
      }

      return false;
   }

   ////////////////////////////////////////////////////////////
   private int getPlacementBudget() {
      // The budget is 100 at difficulty 2, 175 at difficulty 3 and 225 otherwise.
      if (this.difficulty == 2) {
         return 100;
      }
      if (this.difficulty == 3) {
         return 175;
      }
      return 225;
   }

   ////////////////////////////////////////////////////////////
   public final void centerCursor() {
      Point origin = this.view;

      this.cursor_x = origin.x + (this.width >> 1);
      this.cursor_y = origin.y + (this.height >> 1);

      // The + binds before <<, so view 200 and width 240 give 320 << 16. cursor_x and cursor_fixed must
      // agree.
      this.cursor_fixed.x = origin.x + (this.width >> 1) << 16;
      this.cursor_fixed.y = origin.y + (this.height >> 1) << 16;
   }

   ////////////////////////////////////////////////////////////
   // turns the pieces into own images, cutting out what scenery
   // in front of them covers, and removes them from the scenery
   public final void mergeSprites() {
      // Walks the depth-sorted scenery once. Each mergeable piece is copied to pixels and queued,
      // and every later visible ImageSprite that intersects a queued piece clears the piece pixels
      // under its own non-black pixels, so only sprites sorted after a piece can cut it.
      int count = this.pieces_size;
      int merged = 0;

      this.mergedSprites = new ImageSprite[count];
      int [][] pixels = new int[count][];

      next:
      for (int i = 0; i < this.scenery_size; i++) {
         int depth = this.scenery[i].extraFlags;
         Sprite sprite = this.scenery[i];

         // Sprites with negative depth are skipped, both as pieces and as covers.
         if (depth >= 0 && sprite.visible) {
            if (sprite instanceof ImageSprite && ((ImageSprite) sprite).isMergeable()) {
               ImageSprite candidate = (ImageSprite) sprite;

               boolean isPiece = false;
               for (int index = 0; index < this.pieces_size; index++) {
                  if (this.pieces[index] == candidate) {
                     isPiece = true;
                     break;
                  }
               }

               // A queued piece skips the cover pass, so pieces do not cut each other here.
               if (isPiece) {
                  this.mergedSprites[merged] = candidate;
                  pixels[merged] = candidate.getRGB(0, 0, candidate.width, candidate.height);
                  merged++;
                  continue next;
               }
            }

            // A piece that is not mergeable falls through and acts as a cover like any other
            // scenery.
            if (sprite instanceof ImageSprite) {
               ImageSprite cover = (ImageSprite) sprite;

               for (int m = 0; m < merged; m++) {
                  ImageSprite target = this.mergedSprites[m];

                  if (GameUtil.rectsIntersect(target.location.x, target.location.y,
                                              target.location.x + target.width,
                                              target.location.y + target.height,
                                              cover.location.x, cover.location.y,
                                              cover.location.x + cover.width,
                                              cover.location.y + cover.height)) {
                     int offsetX = cover.location.x - target.location.x;
                     int offsetY = cover.location.y - target.location.y;
                     int srcX = 0;
                     int srcY = 0;

                     // Clips the cover to the target: a cover starting 5 pixels left of the piece
                     // reads from cover x 5 and writes from piece x 0, and w and h are the overlap
                     // sizes.
                     if (offsetX < 0) {
                        srcX = -offsetX;
                        offsetX = 0;
                     }
                     if (offsetY < 0) {
                        srcY = -offsetY;
                        offsetY = 0;
                     }

                     int w = GameUtil.min(cover.width - srcX, target.width - offsetX);
                     int h = GameUtil.min(cover.height - srcY, target.height - offsetY);
                     int [] coverPixels = cover.getRGB(srcX, srcY, w, h);

                     for (int px = 0; px < w; px++) {
                        for (int py = 0; py < h; py++) {
                           // Clearing a pixel to 0 makes it fully transparent once createRGBImage
                           // is called with alpha; cover pixels whose RGB is 0 leave the piece
                           // untouched.
                           if ((coverPixels[py * w + px] & 0xffffff) != 0) {
                              pixels[m][(offsetY + py) * target.width + (offsetX + px)] = 0;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Merged pieces are then dropped from scenery by shifting the tail left; i-- rechecks the
      // slot that now holds the next sprite.
      for (int m = 0; m < merged; m++) {
         for (int i = 0; i < this.scenery_size; i++) {
            if (this.mergedSprites[m] == this.scenery[i]) {
               for (int j = i; j < this.scenery_size - 1; j++) {
                  this.scenery[j] = this.scenery[j + 1];
               }
               this.scenery[this.scenery_size - 1] = null;
               this.scenery_size--;
               i--;
            }
         }
      }

      // Each piece's image is replaced by its cut pixels, and rgbData is cleared afterwards.
      for (int m = 0; m < merged; m++) {
         ImageSprite sprite = this.mergedSprites[m];
         sprite.image = Image.createRGBImage(pixels[m], sprite.width, sprite.height, true);
         this.mergedSprites[m].rgbData = null;
         pixels[m] = null;
      }

      System.gc();
   }

   ////////////////////////////////////////////////////////////
   public final void initBuffer() {
      // Tiles are 30 pixels, and the buffer is sized for a 240 by 320 view: lastCol 239 / 30 = 7
      // and lastRow 319 / 30 = 10, plus two tiles each way, gives 9 by 12 tiles, 270 by 360
      // pixels. Nine columns is as many as a 240-wide view can touch (view.x 10 covers columns 0
      // to 8).
      this.tileHeight = 30;
      this.tileWidth = 30;

      this.firstCol = 0;
      this.lastCol = 239 / this.tileWidth;
      this.firstRow = 0;
      this.lastRow = 319 / this.tileHeight;

      this.tileCols = 239 / this.tileWidth + 2;
      this.tileRows = 319 / this.tileHeight + 2;

      this.bufferWidth = this.tileCols * this.tileWidth;
      this.bufferHeight = this.tileRows * this.tileHeight;

      // The image is made once and kept across calls; the graphics, the context and the first fill
      // of columns 0..7 and rows 0..10 at the level origin are redone on each call.
      if (this.scene_buffer == null) {
         this.scene_buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
      }

      this.scene_buffer_g = this.scene_buffer.getGraphics();
      this.scene_buffer_context = new PaintContext();
      this.scene_buffer_context.setGraphics(this.scene_buffer_g);

      this.drawBackgroundRegion(this.scene_buffer_g, 0, 0,
                                (this.lastCol + 1) * this.tileWidth,
                                (this.lastRow + 1) * this.tileHeight, 0, 0);
      this.drawSceneryRegion(this.scene_buffer_context, 0, 0,
                             (this.lastCol + 1) * this.tileWidth,
                             (this.lastRow + 1) * this.tileHeight, 0, 0);
   }

   ////////////////////////////////////////////////////////////
   private void drawRow(int row, int col0, int col1) {
      // Draws tile row row for columns col0..col1, each level coordinate landing at its remainder
      // modulo the buffer size.
      int levelY  = row * this.tileHeight;
      int levelX0 = col0 * this.tileWidth;
      int levelX1 = col1 * this.tileWidth;

      int bufY  = levelY % this.bufferHeight;
      int bufX0 = levelX0 % this.bufferWidth;
      int bufX1 = levelX1 % this.bufferWidth;

      // A wrapping span is drawn in two parts: with a 270 buffer, columns 8..15 start at buffer x
      // 240, the first part covers 240..269 for level x 240, and the second starts at buffer x 0
      // for level x 270, 180 + 30 = 210 wide.
      if (bufX0 < bufX1) {
         this.drawBackgroundRegion(this.scene_buffer_g, bufX0, bufY,
                                   bufX1 - bufX0 + this.tileWidth, this.tileHeight, levelX0, levelY);
         this.drawSceneryRegion(this.scene_buffer_context, bufX0, bufY,
                                bufX1 - bufX0 + this.tileWidth, this.tileHeight, levelX0, levelY);
         return;
      }

      // the row wraps around the buffer
      this.drawBackgroundRegion(this.scene_buffer_g, bufX0, bufY,
                                this.bufferWidth - bufX0, this.tileHeight, levelX0, levelY);
      this.drawSceneryRegion(this.scene_buffer_context, bufX0, bufY,
                             this.bufferWidth - bufX0, this.tileHeight, levelX0, levelY);
      this.drawBackgroundRegion(this.scene_buffer_g, 0, bufY,
                                bufX1 + this.tileWidth, this.tileHeight,
                                levelX0 + this.bufferWidth - bufX0, levelY);
      this.drawSceneryRegion(this.scene_buffer_context, 0, bufY,
                             bufX1 + this.tileWidth, this.tileHeight,
                             levelX0 + this.bufferWidth - bufX0, levelY);
   }

   ////////////////////////////////////////////////////////////
   private void drawColumn(int col, int row0, int row1) {
      // Same as drawRow with the axes swapped: tile column col for rows row0..row1, split in two
      // when the rows wrap past the bottom of the buffer.
      int levelX  = col * this.tileWidth;
      int levelY0 = row0 * this.tileHeight;
      int levelY1 = row1 * this.tileHeight;

      int bufX  = levelX % this.bufferWidth;
      int bufY0 = levelY0 % this.bufferHeight;
      int bufY1 = levelY1 % this.bufferHeight;

      if (bufY0 < bufY1) {
         this.drawBackgroundRegion(this.scene_buffer_g, bufX, bufY0,
                                   this.tileWidth, bufY1 - bufY0 + this.tileHeight, levelX, levelY0);
         this.drawSceneryRegion(this.scene_buffer_context, bufX, bufY0,
                                this.tileWidth, bufY1 - bufY0 + this.tileHeight, levelX, levelY0);
         return;
      }

      // the column wraps around the buffer
      this.drawBackgroundRegion(this.scene_buffer_g, bufX, bufY0,
                                this.tileWidth, this.bufferHeight - bufY0, levelX, levelY0);
      this.drawSceneryRegion(this.scene_buffer_context, bufX, bufY0,
                             this.tileWidth, this.bufferHeight - bufY0, levelX, levelY0);
      this.drawBackgroundRegion(this.scene_buffer_g, bufX, 0,
                                this.tileWidth, bufY1 + this.tileHeight,
                                levelX, levelY0 + this.bufferHeight - bufY0);
      this.drawSceneryRegion(this.scene_buffer_context, bufX, 0,
                             this.tileWidth, bufY1 + this.tileHeight,
                             levelX, levelY0 + this.bufferHeight - bufY0);
   }

   ////////////////////////////////////////////////////////////
   public final void resetFoundEffect() {
      // Puts the found effect at the view centre for a 240 by 320 view (offsets 120 and 160) and
      // plays animation 1 from frame 0; paint hides the cursor until it finishes.
      this.found_x = this.view.x + 120;
      this.found_y = this.view.y + 160;

      GameUtil.foundEffect.setAnimation(1, 1);
      GameUtil.foundEffect.setFrame(0);
   }
}
