/*
 * Builds a scrolling hidden-object scene on a 640 by 640 content area, where the player moves a
 * cursor to find pieces. create sets per-stage fields, loadStage loads the scene and interface
 * tile fonts, generateStage records background tiles in the placements table, enterStage positions
 * the pieces to find, runSequence scatters decorative objects that must avoid those pieces, and
 * spawnEmitters adds animators that cross the content for stages 2 and 3. For stages 0 to 6,
 * runSequence and the phased stages of generateStage return false until their work is done, so
 * callers repeat them. Each frame, update steers the cursor with 16.16 fixed-point velocity and
 * tests a fire press against unfound pieces. paint draws tiles, depth-sorted objects, cursors and
 * the hit effect, clipping to the cursor area on partial repaints, and unloadStage frees the fonts
 * and arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class Stage extends ScrollLayer implements ByteTables
{
	/**
	 * Passed as the second argument of the stretch Animator that update attaches to a piece when
	 * it is found.
	 */
	private static final int ANIM_TIME = 200;

	/**
	 * Four rows of two sceneTiles frame codes for stage 0's skewed grid: rowIndex moves to the
	 * next row with each column of tiles, and colIndex alternates between the two codes down a
	 * column. Code 18 is never recorded itself; it only triggers a chance placement of frame 9 as
	 * an object.
	 */
	private static byte[][] tileCodes = {{11, 12}, {11, 18}, {11, 10}, {11, 18}};

	/**
	 * Sub-step counter for generateStage stages 4 and 5, which spread their work over several
	 * calls; create resets it to 0.
	 */
	private byte phase;
	/**
	 * Current step of runSequence for this stage; loop steps keep it unchanged while they return
	 * false so the next call resumes the same loop.
	 */
	private byte step;

	/**
	 * Number of rows used in placements; paint draws rows 0 to placementCount-1 in order.
	 */
	private int placementCount;
	/**
	 * Background tiles as [type, x, y] rows in content coordinates, drawn directly by paint with
	 * no collision checks. recordPlacement writes without a range test, so a stage must record at
	 * most 300 rows.
	 */
	private int[][] placements = new int[300][3];

	/**
	 * Column indexes into each placements row.
	 */
	private static int TYPE_INDEX = 0;
	private static int X_INDEX = 1;
	private static int Y_INDEX = 2;

	/**
	 * Stage 1 only: three top-left corners of AREA_WIDTH by AREA_HEIGHT areas that generateStage
	 * keeps apart; placeRandom fills one area per type 0 to 2 and keeps type 3 and above out of
	 * all of them.
	 */
	private Point[] anchors;

	/**
	 * Animators made by spawnEmitters; the counts let unloadStage skip the arrays of stages that
	 * never made them.
	 */
	private byte sparkCount;
	private Animator[] sparks;
	private byte smokeCount;
	private Animator[] smokes;
	/**
	 * Work left for the current time-sliced step of runSequence; each loop step stores what
	 * remains here before returning false.
	 */
	private int placementsLeft;
	/**
	 * Spark animator count for stage 2, indexed by difficulty.
	 */
	private static byte[] sparkCounts =
	{ 10, 10, 20, 20, 30, 30 };

	/**
	 * Key-driven cursor speed; update multiplies it by 200 to get the velocity.
	 */
	private int scrollSpeed;
	private int friction; // Friction

	/**
	 * Distance from the view edge, set to one eighth of the smaller screen side, at which update
	 * re-centres the view on the cursor.
	 */
	private short margin;

	/**
	 * Set once the cursor has been steered or fire pressed; from then on update checks the view
	 * edges and repaint flags each frame.
	 */
	private boolean moved;
	private SoundPlayer aimCursor;
	private SoundPlayer missCursor;
	public int cursorX;
	public int cursorY;
	/**
	 * Screen rectangle as x, y, width, height around the cursor or hit effect, rebuilt by
	 * updateHitBox and used as the clip on partial repaints.
	 */
	private int[] hitBox = new int[4];

	/**
	 * Content coordinates of the last miss and of the last hit effect, turned into screen
	 * positions by paint.
	 */
	private int missX;
	private int missY;
	private int hitX;
	private int hitY;

	/**
	 * Cursor position in 16.16 fixed point; update clamps it and derives cursorX and cursorY from
	 * its top 16 bits.
	 */
	private final Point scrollPos;
	/**
	 * Cursor velocity; update adds 200 times it to scrollPos each frame.
	 */
	public final Point scrollVel; // Scroll velocity
	private GameCanvas game;
	private byte difficulty;
	private byte stageId;
	private Font tiles;
	private Font sceneTiles;
	/**
	 * All placed sprites, pieces included, kept sorted by sortKey through addObject; the collision
	 * tests in tryPlaceOn and createPiece scan this array.
	 */
	private SpriteItem[] objects;
	private int objectCount;
	public byte kind;
	public boolean controllable;
	public boolean cleared; // Found all objects
	public SpriteItem selected;
	private int selectedIndex;
	public boolean finished;
	/**
	 * Sprites the player must find, up to 15; each one is also in objects so it is drawn and
	 * avoided like any other sprite.
	 */
	public SpriteItem[] pieces;
	public int pieceCount;
	public byte placedCount;
	public boolean allPlaced;
	/**
	 * sceneTiles frame that paint tiles across the whole view before the placements, or -1 for
	 * none.
	 */
	private int overlay;
	/**
	 * Colour that paint fills the layer with first, or -1 for no fill.
	 */
	private int bgColor;
	/**
	 * Scratch values reused by tryPlaceOn and spawnBurstOn so that each attempt does not allocate
	 * them.
	 */
	private Point padding = new Point();

	private int[] newBounds = {0, 0, 0, 0};
	private int[] otherBounds = {0, 0, 0, 0};
	private Point probe = new Point();

	static
	{
		new Point();
		new Point();
	}

	public final boolean generateStage()
	{
		// Each case fills the placements table for one stage. Stages 0 to 3 finish in one call;
		// stages 4 and 5 do one phase per call and return true only on the call after their last
		// phase.
		switch (stageId)
		{
			case 0:
			{
				overlay = 17;

				int tileWidth = sceneTiles.getWidth(11);
				int tileHeight = sceneTiles.getHeight(11);
				int smallCactusWidth = sceneTiles.getWidth(10);
				int smallCactusHeight = sceneTiles.getHeight(10);
				int mediumCactusWidth = sceneTiles.getWidth(12);
				int mediumCactusHeight = sceneTiles.getHeight(12);

				GameCanvas.random(tileHeight);
				// Unary minus applies before the arithmetic shift, so a draw of 5 gives -3;
				// columns start up to half a tile left of the edge.
				int startX = -GameCanvas.random(tileWidth) >> 1;
				int rowIndex = GameCanvas.random(4);
				int firstColumn = GameCanvas.random(2);
				// Rows slant left as they go down, so columns must start further right to cover
				// the lower right corner. With contentHeight 640, (-24529 * 640) >> 16 is -240,
				// giving endX 880.
				int endX = contentWidth - ((-24529 * contentHeight) >> 16);
				int endY = contentHeight;
				Point pt = new Point();
				int x = startX;

				while (x < endX)
				{
					int colIndex = firstColumn;
					// Each column starts slightly lower the further right it is: at x = 300, (2196
					// * 300) >> 16 is 10.
					int y = ((2196 * x) >> 16);
					byte code;

					while (y < endY)
					{
						code = tileCodes[rowIndex][colIndex];
						// Shifts each tile left in proportion to its y to skew the grid, for
						// example by 38 px at y = 100 and 240 px at y = 640, plus a small random
						// jitter on both axes.
						pt.x = x + ((-24529 * y) >> 16) + GameCanvas.random(3);
						pt.y = y + GameCanvas.random(3);

						// Code 18 places frame 9 as a collision-checked object near the cell
						// unless random(4) returns 0; nothing is recorded for the cell.
						if (code == 18)
						{
							if (GameCanvas.random(4) > 0)
							{
								pt.x += GameCanvas.random(sceneTiles.getWidth(12)) - (sceneTiles.getWidth(9) >> 1);
								pt.y += GameCanvas.random(sceneTiles.getHeight(12)) - sceneTiles.getHeight(9);
								tryPlace((byte) 9, pt, false);
							}
						}
						else
						{
							// Frames 10 and 12 are moved sideways by a quarter and half of how
							// much wider frame 11 is than frame 10, so narrower frames line up
							// within the column.
							if (code == 10)
								pt.x += (tileWidth - smallCactusWidth) >> 2;
							else if (code == 12)
								pt.x -= (tileWidth - smallCactusWidth) >> 1;

							// Tiles that lie wholly outside the content area are dropped instead
							// of recorded.
							if (isInside(pt, sceneTiles.getWidth(code), sceneTiles.getHeight(code)))
								recordPlacement(code, pt.x, pt.y);

							// On odd rows, even columns also get frame 14 as an object, three
							// eighths of the spare width across and a quarter tile down from the
							// cell.
							if ((rowIndex & 0x1) == 1 && (colIndex & 0x1) == 0)
							{
								pt.x += ((tileWidth - sceneTiles.getWidth(14)) * 3) >> 3;
								pt.y += tileHeight >> 2;
								tryPlace((byte) 14, pt, false);
							}
						}

						// Codes 10, 12 and 18 all step down by frame 10's height, and frame 11 by
						// its own height, each plus a 7 px gap.
						if (code != 11)
							code = 10;
						colIndex++;
						if (colIndex >= 2)
							colIndex -= 2;
						y += sceneTiles.getHeight(code) + 7;
					}

					// rowIndex wraps through the four rows of tileCodes, and columns are spaced
					// one tile width plus 4 px apart.
					rowIndex++;
					if (rowIndex >= 4)
						rowIndex -= 4;
					x += tileWidth + 4;
				}
			}
				return true;

			case 1:
			{
				int x, y;

				int tileWidth = sceneTiles.getWidth(16);
				int tileHeight = sceneTiles.getHeight(16);
				// Both grid loops start up to one tile before the edge so that the fill has no
				// straight border at the top or left.
				x = -GameCanvas.random(tileWidth);
				while (x < contentWidth)
				{
					y = -GameCanvas.random(tileHeight);
					while (y < contentHeight)
					{
						int tile = 16 + GameCanvas.random(3);
						recordPlacement(tile, x, y);
						y += tileHeight;
					}

					x += tileWidth;
				}

				// Anchor areas that must not overlap
				Point areaSize = new Point(AREA_WIDTH, AREA_HEIGHT);
				Point corner = new Point();
				Point otherCorner = new Point();

				int smallFlowerWidth = sceneTiles.getWidth(0);
				int smallFlowerHeight = sceneTiles.getHeight(0);

				// Each anchor is drawn again until its 84 by 48 area overlaps none of the earlier
				// ones; with only three areas in 640 by 640 this settles quickly.
				for (int n = 0; n < anchors.length; n++)
				{
					boolean overlapping = true;
					while (overlapping)
					{
						anchors[n].x = GameCanvas.randomRange(-smallFlowerWidth, contentWidth - smallFlowerWidth);
						anchors[n].y = GameCanvas.randomRange(-smallFlowerHeight, contentHeight - smallFlowerHeight);
						overlapping = false;
						for (int j = 0; j < n; j++)
						{
							corner.x = anchors[n].x + areaSize.x;
							corner.y = anchors[n].y + areaSize.y;
							otherCorner.x = anchors[j].x + areaSize.x;
							otherCorner.y = anchors[j].y + areaSize.y;
							if (GameCanvas.boxesIntersect(anchors[n], corner, anchors[j], otherCorner))
							{
								overlapping = true;
								break;
							}
						}
					}

					// Records four frame 0 tiles around the anchor, at offsets (0, 0), (42, 1),
					// (30, 25) and (-12, 24) from it.
					Point placePt = new Point(anchors[n].x, anchors[n].y);
					recordPlacement(0, placePt.x, placePt.y);
					placePt.x += 42;
					placePt.y += 1;
					recordPlacement(0, placePt.x, placePt.y);
					placePt.x -= 12;
					placePt.y += 24;
					recordPlacement(0, placePt.x, placePt.y);
					placePt.x -= 42;
					placePt.y -= 1;
					recordPlacement(0, placePt.x, placePt.y);
				}
			}
				return true;

			case 2:
			{
				int x, y;

				int tileWidth = sceneTiles.getWidth(22);
				int tileHeight = sceneTiles.getHeight(22);
				x = -GameCanvas.random(tileWidth);
				while (x < contentWidth)
				{
					y = -GameCanvas.random(tileHeight);
					while (y < contentHeight)
					{
						int tile = 22 + GameCanvas.random(3);
						recordPlacement(tile, x, y);
						y += tileHeight;
					}

					x += tileWidth;
				}
			}
				return true;

			case 3:
			{
				// Stage 3 has no recorded tiles; the overlay frame fills its whole view.
				overlay = 21;
			}
				return true;

			case 4:
			{
				// Three calls in all: phase 0 sets the background colour, phase 1 fills the grid,
				// and the third call returns true.
				switch (phase)
				{
					case 0:
					{
						// Background
						bgColor = 0x00E09C61;
					}
						break;

					case 1:
					{
						int x, y;

						int tileWidth = sceneTiles.getWidth(13);
						int tileHeight = sceneTiles.getHeight(13);
						x = -GameCanvas.random(tileWidth);
						while (x < contentWidth)
						{
							y = -GameCanvas.random(tileHeight);
							while (y < contentHeight)
							{
								int tileIndex = GameCanvas.random(4);
								// A draw of 3 leaves the cell empty so the background colour shows
								// through; 0 to 2 record frames 13 to 15.
								if (tileIndex != 3)
									recordPlacement(13 + tileIndex, x, y);
								y += tileHeight;
							}

							x += tileWidth;
						}

					}
						break;

					default:
					{
						return true;
					}

				}

				// The phase advances only after a phase that did work; the method then returns
				// false so the caller calls again.
				phase++;
			}
				break;

			case 5:
			{
				switch (phase)
				{
					case 0:
					{
						int x, y;

						int tileWidth = sceneTiles.getWidth(19);
						int tileHeight = sceneTiles.getHeight(19);
						x = -GameCanvas.random(tileWidth);
						while (x < contentWidth)
						{
							y = -GameCanvas.random(tileHeight);
							while (y < contentHeight)
							{
								int tile = 19 + GameCanvas.random(3);
								recordPlacement(tile, x, y);
								y += tileHeight;
							}

							x += tileWidth;
						}

					}
						break;

					default:
					{
						return true;
					}

				}

				phase++;
			}
				break;

			default:
				return false;
		}

		return false;
	}

	/**
	 * Appends one row to placements; callers must keep within its 300 rows.
	 */
	private void recordPlacement(int type, int x, int y)
	{
		placements[placementCount][TYPE_INDEX] = type;
		placements[placementCount][X_INDEX] = x;
		placements[placementCount][Y_INDEX] = y;
		placementCount++;
	}

	/**
	 * Order matters: default and forced pieces are placed first, so later objects must avoid them,
	 * and allPlaced stays true only if every listed paper is already owned.
	 */
	public final boolean enterStage()
	{
		// Default pieces
		if (stageId != 6)
			spawnDefaults(true);
		else
			spawnDefaults(false);

		// Stage 6 gets no forced pieces, and a stage without a row in stageItems, or with a null
		// row, gets none either.
		byte[] forcedPieces;
		if (stageId < GameCanvas.stageItems.length && stageId != 6 && (forcedPieces = GameCanvas.stageItems[stageId]) != null)
		{
			for (int b = 0; b < forcedPieces.length; b++)
				loadPiece(forcedPieces[b]);
		}

		// Place found paper pieces
		allPlaced = true;
		// Each listed paper already owned loads its piece flagged as bonus and counts in
		// placedCount; any listed paper not owned clears allPlaced. A stage with no list keeps
		// allPlaced true.
		byte[] forcedPapers;
		if (stageId < GameCanvas.stagePapers.length && (forcedPapers = GameCanvas.stagePapers[stageId]) != null)
		{
			for (int c = 0; c < forcedPapers.length; c++)
			{
				byte papIndex = forcedPapers[c];
				if (game.hasPaper(papIndex))
				{
					int pieceIndex = GameCanvas.paperPieces[papIndex];
					SpriteItem sprite = loadPiece((byte) pieceIndex);
					sprite.bonus = true;
					placedCount++;
				}
				else
					allPlaced = false;
			}
		}

		if (stageId == 1)
		{
			for (int c = 0; c < pieceCount; c++)
			{
				SpriteItem p = pieces[c];
				int[] bounds = p.getDefaultBounds();
				bounds[0] += p.position.x;
				bounds[1] += p.position.y;
				bounds[2] += p.position.x;
				bounds[3] += p.position.y;
				intersectsAny(bounds);
			}
		}
		
		return true;
	}

	/**
	 * Runs one step of the stage's spawn sequence per call and returns true once all steps are
	 * done. Steps that set placementsLeft then increment step and fall straight through into the loop step;
	 * the loop steps return false when their 850 ms slice is used up, so the next call carries on
	 * with the remaining placements.
	 */
	public final boolean runSequence()
	{
		long startTime;
		
		switch (stageId)
		{
			case 0:
			{
				switch (step)
				{
					case 0:
					{
						spawnTrees(false);
					}
						break;
					case 1:
					{
						// Frame 19 from the interface tiles, once unflipped and once flipped, each
						// with a random count.
						spawnBurstOn(tiles, (byte) 19, (byte) GameCanvas.randomRange(1, 4), false);
						spawnBurstOn(tiles, (byte) 19, (byte) GameCanvas.randomRange(1, 4), true);
					}
						break;
					case 2:
					{
						spawnBurst((byte) 15, (byte) 3, false);
						spawnBurst((byte) 16, (byte) 5, false);
					}
						break;
					case 3:
					{
						placementsLeft = getPieceBudget();
						step++;
						
					}
					// Reached by fall-through from step 3 on the first call, and called again
					// directly while placementsLeft stays above zero.
					case 4:
					{
						placementsLeft = runSpawner(placementsLeft);
						if (placementsLeft > 0)
							return false;
					}
						break;
					default:
					{
						return true;
					}

				}
				step++;
				return false;
			}
				
			case 1:
			{
				switch (step)
				{
					case 0:
					{
						spawnTrees(true);
					}
						break;
					case 1:
					{
						// Fills each of the three anchor areas with three placeRandom calls. The
						// 850 ms check only ends an inner pass, and the outer while starts another
						// with the count left, so this step always finishes within one call. For
						// example, with 3 left and no timeout, remaining ends at -1 after three
						// placements and the while exits.
						for (int type = 0; type < 3; type++)
						{
							placementsLeft = 3;
							while (placementsLeft > 0)
							{
								int remaining = placementsLeft;
								startTime = System.currentTimeMillis();
								while (remaining-- > 0)
								{
									placeRandom((byte) type);
									if (System.currentTimeMillis() - startTime > 850)
										break;
								}
								placementsLeft = remaining;
							}
						}
					}
						break;
					case 2:
					{
						placementsLeft = GameCanvas.randomRange(10, 21);
						step++;
					}
					case 3:
					{
						startTime = System.currentTimeMillis();
						// The pre-decrement runs the body exactly placementsLeft times. A timeout
						// returns with the count already reduced, and step has already moved past
						// the setup case, so the next call resumes here.
						while (--placementsLeft >= 0)
						{
							int type = GameCanvas.random(6);
							type += 10;
							spawnBurst((byte) type, (byte) 1, GameCanvas.random(2) == 1);
							if((System.currentTimeMillis()-startTime)>850){
								return false;
							}
						}
					}
						break;
					case 4:
					{
						placementsLeft = getPieceBudget();
						step++;						
					}
					case 5:
					{
						placementsLeft = runSpawner(placementsLeft);
						if (placementsLeft > 0)
							return false;
					}
						break;
					default:
						return true;
				}
				step++;
				return false;
			}
			
			case 2:
			{
				switch (step)
				{
					case 0:
					{
						spawnTrees(true);
					}
						break;
					case 1:
					{
						placementsLeft = GameCanvas.randomRange(10, 21);
						step++;
					}
					case 2:
					{
						startTime = System.currentTimeMillis();
						while (--placementsLeft >= 0)
						{
							// A draw of 0 to 2 is used as is, 3 to 6 become frames 11 to 14, and 7
							// or 8 become frames 20 or 21.
							int type = GameCanvas.random(9);
							if (type >= 7)
								type += 13;
							else if (type >= 3)
								type += 8;
							spawnBurst((byte) type, (byte) 1, GameCanvas.random(2) == 1);							
							if((System.currentTimeMillis()-startTime)>850)
								return false;
						}
					}
						break;
					case 3:
					{
						placementsLeft = GameCanvas.randomRange(10, 21);
						step++;						
					}
					case 4:
					{
						startTime = System.currentTimeMillis();
						while (--placementsLeft >= 0)
						{
							int type;
							boolean flipped;
							// A draw of 5 maps to frame 9 and 6 to frame 11, both unflipped; 0 to
							// 4 map to frames 15 to 19, which may be flipped.
							type = GameCanvas.random(7);
							if (type >= 5)
							{
								type -= 5;
								type += 8 + (type << 1);
								type++;
								flipped = false;
							}
							else
							{
								type += 15;
								flipped = GameCanvas.random(2) == 1;
							}

							spawnBurst((byte) type, (byte) 1, flipped);
							if((System.currentTimeMillis()-startTime)>850){
								return false;
							}
								
						}
					}
						break;
					case 5:
					{
						placementsLeft = getPieceBudget();
						step++;						
					}
					case 6:
					{
						placementsLeft = runSpawner(placementsLeft);
						if (placementsLeft > 0)
							return false;
					}
						break;
					default:
						return true;
				}
				step++;
				return false;
			}
			
			case 3:
			{
				switch (step)
				{
					case 0:
					{
						spawnTrees(true);
					}
						break;
					case 1:
					{
						placementsLeft = GameCanvas.randomRange(10, 16);
						step++;
					}
					case 2:
					{
						startTime = System.currentTimeMillis();
						while (--placementsLeft >= 0)
						{
							int type = GameCanvas.random(4);
							type += 9;
							spawnBurst((byte) type, (byte) 1, GameCanvas.random(2) == 1);
							if((System.currentTimeMillis()-startTime)>850){
								return false;
							}
						}
					}
						break;
					case 3:
					{
						placementsLeft = GameCanvas.randomRange(10, 16);
						step++;						
					}
					case 4:
					{
						startTime = System.currentTimeMillis();
						while (--placementsLeft >= 0)
						{
							int type = GameCanvas.random(8);
							type += 13;
							spawnBurst((byte) type, (byte) 1, GameCanvas.random(2) == 1);
							if((System.currentTimeMillis()-startTime)>850){
								return false;
							}
						}
					}
						break;
					case 5:
					{
						placementsLeft = getPieceBudget();
						step++;						
					}
					case 6:
					{
						placementsLeft = runSpawner(placementsLeft);
						if (placementsLeft > 0)
							return false;
					}
						break;

					default:
						return true;
				}
				step++;
				return false;
			}
			
			case 4:
			{
				switch (step)
				{
					case 0:
					{
						spawnTrees(true);
					}
						break;
					case 1:
					{
						placementsLeft = GameCanvas.randomRange(10, 21);
						step++;
					}
					case 2:
					{
						startTime = System.currentTimeMillis();
						while (--placementsLeft >= 0)
						{
							spawnBurst((byte) GameCanvas.random(4), (byte) 1, GameCanvas.random(2) == 1);
							if((System.currentTimeMillis()-startTime)>850){
								return false;
							}
						}
					}
						break;
					case 3:
					{
						placementsLeft = GameCanvas.randomRange(10, 21);
						step++;						
					}
					case 4:
					{
						startTime = System.currentTimeMillis();
						while (--placementsLeft >= 0)
						{
							spawnBurst((byte) (GameCanvas.random(4) + 9), (byte) 1, GameCanvas.random(2) == 1);
							if((System.currentTimeMillis()-startTime)>850){
								return false;
							}
						}
					}
						break;
					case 5:
					{
						placementsLeft = getPieceBudget();
						step++;						
					}
					case 6:
					{
						placementsLeft = runSpawner(placementsLeft);
						if (placementsLeft > 0)
							return false;
					}
						break;

					default:
						return true;
				}
				step++;
				return false;
			}
			
			case 5:
			{
				switch (step)
				{
					case 0:
					{
						spawnTrees(false);
					}
						break;
					case 1:
					{
						placementsLeft = GameCanvas.randomRange(15, 26);
						step++;
					}
					case 2:
					{
						startTime = System.currentTimeMillis();
						while (--placementsLeft >= 0)
						{
							int type;
							boolean flipped;

							// Draws of 0 to 11 taken modulo 8 give frames 11 to 18, with 11 to 14
							// reached by two draws each and 15 to 18 by one.
							type = GameCanvas.random(12);
							type %= 8;
							type += 11;
							flipped = (type < 19 ? GameCanvas.random(2) == 1 : false);
							spawnBurst((byte) type, (byte) 1, flipped);
							if((System.currentTimeMillis()-startTime)>850){
								return false;
							}
						}
					}
						break;
					case 3:
					{
						placementsLeft = getPieceBudget();
						step++;						
					}
					case 4:
					{
						placementsLeft = runSpawner(placementsLeft);
						if (placementsLeft > 0)
							return false;
					}
						break;

					default:
						return true;
				}
				step++;
				return false;
			}
			
			case 6:
			{
				switch (step)
				{
					case 0:
					{
						spawnTrees(true);
					}
						break;
					case 1:
					{
						// Stage 6 has no other decoration steps, so its spawner gets 50 more
						// placements than the difficulty budget.
						placementsLeft = getPieceBudget() + 50;
						step++;						
					}
					case 2:
					{
						placementsLeft = runSpawner(placementsLeft);
						if (placementsLeft > 0)
							return false;
					}
						break;
					default:
						return true;
				}
				step++;
				return false;
			}

			default:
				return false;
		}
	}

	public final boolean spawnEmitters()
	{
		// Only stages 2 and 3 get animators; the others return true without making any.
		switch (stageId)
		{
			case 2:
			{
				// sparkCounts has six entries, so difficulty must be 0 to 5 here. Sparks use
				// frames 8 to 10 in equal thirds by index, run from left of the content to its
				// right edge at a random height, and start at a random time.
				sparkCount = sparkCounts[difficulty];
				sparks = new Animator[sparkCount];
				for (byte i = 0; i < sparkCount; i++)
				{
					int y = GameCanvas.randomRange(-sceneTiles.getHeight(12), contentHeight);
					sparks[i] = new Animator(sceneTiles, 8 + ((i * 3) / sparkCount), new Point(-sceneTiles.getWidth(12), y), new Point(contentWidth, y), 80000 + GameCanvas.randomRange(-20000, 20000));
					sparks[i].setTime(GameCanvas.random(256));
					sparks[i].restart();
				}
			}
				break;

			case 3:
			{
				// Smoke count is 15 at difficulty 2, 30 at 3, and 45 otherwise. Bit 0 of the index
				// picks frame 7 or 8, and bit 1 picks whether the smoke runs right to left or left
				// to right.
				smokeCount = (difficulty == 2 ? (byte) 15 : (difficulty == 3 ? (byte) 30 : (byte) 45));
				smokes = new Animator[smokeCount];
				for (byte b = 0; b < smokeCount; b++)
				{
					int y = GameCanvas.randomRange(-sceneTiles.getHeight(7), contentHeight);
					boolean flip = ((b >> 1) & 1) == 1;
					smokes[b] = new Animator(sceneTiles, 7 + (b & 1), (short) (game.screenSize.y >> 5), (short) (game.screenSize.x >> 1), (short) (GameCanvas.random(360)), (flip ? new Point(contentWidth, y)
							: new Point(-sceneTiles.getWidth(8), y)), (flip ? new Point(-sceneTiles.getWidth(8), y) : new Point(contentWidth, y)),
							40000 + GameCanvas.randomRange(-20000, 20000));
					smokes[b].setTime(GameCanvas.random(256));
					smokes[b].restart();
				}
			}
				break;

			default:
				break;
		}
		
		return true;
	}

	/**
	 * Up to five tries to place a random frame from min to max, treating the random point as the
	 * sprite's bottom centre. The y range reaches one frame-min height past the bottom so sprites
	 * can sit on the lower edge. Returns null if every try is blocked.
	 */
	private SpriteItem placeNear(int min, int max, boolean flipped)
	{
		Point pt = new Point();
		for (int j = 0; j < 5; j++)
		{
			pt.x = GameCanvas.random(contentWidth);
			pt.y = GameCanvas.random(contentHeight + sceneTiles.getHeight(min));
			byte type = (byte) GameCanvas.randomRange(min, max);
			pt.x -= sceneTiles.getWidth(type) >> 1;
			pt.y -= sceneTiles.getHeight(type);
			SpriteItem placed;
			if ((placed = tryPlace(type, pt, flipped)) != null)
			{
				return placed;
			}
		}

		return null;
	}

	/**
	 * For type 0 to 2 the point is drawn inside anchor area type and a frame from randomRange(6,
	 * 10) is used. For type 3 and above the point is drawn again until a small box around it
	 * misses all three areas, with a frame from randomRange(1, 6). Each of the five tries flips
	 * the same way.
	 */
	private SpriteItem placeRandom(byte type)
	{
		SpriteItem placed;
		boolean flipped = GameCanvas.random(2) == 1;
		Point pt;

		Point area = new Point(AREA_WIDTH, AREA_HEIGHT);
		// The test box half-size is a quarter of frame 8's width and a sixteenth of its height.
		Point halfSize = new Point(sceneTiles.getWidth(8) >> 1, sceneTiles.getHeight(8) >> 3);
		Point centered = new Point(halfSize.x >> 1, halfSize.y >> 1);

		Point b1 = new Point();
		Point b2 = new Point();

		for (byte j = 0; j < 5; j++)
		{
			pt = new Point();
			byte placeType;
			if (type >= 3)
			{
				int[] rect =
				{ 0, 0, 0, 0 };
				for (;;)
				{
					pt.x = GameCanvas.random(contentWidth);
					pt.y = GameCanvas.random(contentHeight + halfSize.y);

					b1.x = pt.x - centered.x;
					b1.y = pt.y - centered.y;
					b2.x = pt.x + centered.x;
					b2.y = pt.y + centered.y;

					rect[0] = b1.x;
					rect[1] = b1.y;
					rect[2] = b2.x;
					rect[3] = b2.y;
					if (!intersectsAny(rect))
						break;
				}
				placeType = (byte) GameCanvas.randomRange(1, 6);
			}
			else
			{
				pt.x = GameCanvas.randomRange(anchors[type].x + centered.x, anchors[type].x + area.x - centered.x);
				pt.y = GameCanvas.randomRange(anchors[type].y + centered.y, anchors[type].y + area.y - centered.y);
				placeType = (byte) GameCanvas.randomRange(6, 10);
			}

			pt.x -= sceneTiles.getWidth(placeType) >> 1;
			pt.y -= sceneTiles.getHeight(placeType);
			if ((placed = tryPlace(placeType, pt, flipped)) != null)
			{
				return placed;
			}
		}

		return null;
	}

	/**
	 * True if rect, given as left, top, right, bottom, intersects any of the three anchor areas.
	 * It reads anchors, so it needs the array create allocates for stage 1.
	 */
	private boolean intersectsAny(int[] rect)
	{
		Point area = new Point(AREA_WIDTH, AREA_HEIGHT);
		Point b1 = new Point(rect[0], rect[1]);
		Point b2 = new Point(rect[2], rect[3]);
		Point a2 = new Point();

		for (int n = 0; n < 3; n++)
		{
			a2.x = anchors[n].x + area.x;
			a2.y = anchors[n].y + area.y;
			if (GameCanvas.boxesIntersect(b1, b2, anchors[n], a2))
				return true;
		}

		return false;
	}

	/**
	 * Places decorations for up to 850 ms and returns the budget left. The post-decrement makes an
	 * exhausted budget come back as -1, and callers only test for a value above zero. The body
	 * runs at least once even if the time slice has already passed.
	 */
	private int runSpawner(int pieceBudget)
	{
		long startTime = System.currentTimeMillis();
		do
		{
			if (pieceBudget-- <= 0)
				break;

			// Stage 1 decorations all go through placeRandom's path that keeps them out of the
			// anchor areas.
			if (stageId == 1)
			{
				placeRandom((byte) 3);
				continue;
			}

			Point pt = new Point();
			Point b1 = new Point();
			Point b2 = new Point();
			boolean flipped = GameCanvas.random(2) == 1;
			byte type;
			SpriteItem placed;

			switch (stageId)
			{
				case 0:
				{
					int tileWidth = sceneTiles.getWidth(5);
					int tileHeight = sceneTiles.getHeight(5);
					Point centered = new Point(tileWidth >> 3, tileHeight >> 4);
					for (int j = 0; j < 5; j++)
					{
						pt.x = GameCanvas.random(contentWidth);
						pt.y = GameCanvas.random(contentHeight + (tileHeight >> 1));
						b1.x = pt.x - centered.x;
						b1.y = pt.y - centered.y;
						b2.x = pt.x + centered.x;
						b2.y = pt.y + centered.y;

						{
							Point m1, m2;

							m1 = b1;
							m2 = b2;
							boolean empty = placementCount <= 0;
							if (!empty)
							{
								m1 = new Point(placements[0][X_INDEX], placements[0][Y_INDEX]);
								m2 = new Point(sceneTiles.getWidth(placements[0][TYPE_INDEX]) + m1.x, sceneTiles.getHeight(placements[0][TYPE_INDEX]) + m1.y);
							}

							// Frames 0 to 3 are used when the background grid recorded any tile,
							// and randomRange(4, 9) is used only when placements is empty.
							type = (!empty ? (byte) GameCanvas.random(4) : (byte) GameCanvas.randomRange(4, 9));
						}

						// Moves the random point from the bottom centre of the sprite to its top
						// left corner.
						pt.x -= sceneTiles.getWidth(type) >> 1;
						pt.y -= sceneTiles.getHeight(type);

						if ((placed = tryPlace(type, pt, flipped)) != null)
							break;
					}
				}
					break;

				case 2:
				{
					placeNear(3, 7, flipped);
				}
					break;

				case 3:
				{
					placeNear(0, 4, flipped);
				}
					break;

				case 4:
				{
					placeNear(4, 8, flipped);
				}
					break;

				case 5:
				{
					Point offset = new Point();
					// In circling mode only frames that have parts are used for the first sprite,
					// and a second sprite is then attached by lining up part offsets.
					boolean circling = GameCanvas.random(2) == 1;
					boolean flipFirst = (circling ? false : GameCanvas.random(2) == 1);
					for (byte j = 0; j < 5; j++)
					{
						pt.x = GameCanvas.random(contentWidth);
						pt.y = GameCanvas.random(contentHeight + sceneTiles.getHeight(0));
						do
						{
							type = (byte) GameCanvas.randomRange(0, 1 + (circling ? 8 : 10));
						}
						while (circling && sceneTiles.getPartCount(type, -1) == 0);

						pt.x -= sceneTiles.getWidth(type);
						pt.y -= sceneTiles.getHeight(type);

						if ((placed = tryPlace(type, pt, flipFirst)) != null)
						{
							if (circling)
							{
								for (byte k = 0; k < 5; k++)
								{
									byte planeType;
									do
									{
										planeType = (byte) GameCanvas.randomRange(0, 9);
									}
									while (sceneTiles.getPartCount(planeType, -1) == 0);

									Font font = sceneTiles;
									// The attached sprite's position is the first sprite's
									// position plus its part offset, plus the second frame's part
									// offset with its width taken off x and its y negated. It is
									// placed flipped, and up to five frames are tried.
									int[] offsPlane = font.getPartOffset(planeType, null, 0, -1);
									offsPlane[0] -= sceneTiles.getWidth(planeType);
									offsPlane[1] = -offsPlane[1]; // Reverse Y
									int[] offsMissile = font.getPartOffset(type, null, 0, -1);
									offset.x = pt.x + offsMissile[0] + offsPlane[0];
									offset.y = pt.y + offsMissile[1] + offsPlane[1];

									if (tryPlace(planeType, offset, true) != null)
										break;
								}
							}
							break;
						}
					}
				}
					break;

				case 6:
				{
					for (byte j = 0; j < 5; j++)
					{
						// Stage 6 decorations come from interface tiles frames 25 to 29, not from
						// sceneTiles.
						type = (byte) GameCanvas.random(5);
						pt.x = GameCanvas.random(contentWidth);
						pt.y = GameCanvas.random(contentHeight + tiles.getHeight(type + 25));

						pt.x -= tiles.getWidth(type + 25) >> 1;
						pt.y -= tiles.getHeight(type + 25);

						if ((placed = tryPlaceOn(tiles, (byte) (type + 25), pt, flipped)) != null)
							break;
					}
				}
					break;
			}
		}
		while ((System.currentTimeMillis() - startTime) <= 850);
		return pieceBudget;
	}

	/**
	 * Returns a stage with its generation counters reset, no overlay and no background fill. Stage
	 * 1 gets its three anchor points here, before generateStage or placeRandom read them.
	 */
	public static Stage create(byte stageId, byte difficulty)
	{
		Stage stage = new Stage(stageId, difficulty);
		stage.phase = 0;
		stage.step = 0;
		stage.placementCount = 0;
		stage.overlay = -1;
		stage.bgColor = -1;

		switch (stage.stageId)
		{
			case 1:
			{
				stage.anchors = new Point[3];
				for (int n = 0; n < stage.anchors.length; n++)
					stage.anchors[n] = new Point();
			}
				break;

			case 2:
			{
				stage.sparkCount = 0;
			}
				break;

			case 3:
			{
				stage.smokeCount = 0;
			}
				break;

			default:
				break;
		}
		return stage;
	}

	private SpriteItem tryPlace(byte type, Point pt, boolean flipped)
	{
		return tryPlaceOn(sceneTiles, type, pt, flipped);
	}

	/**
	 * Returns the new sprite added to objects, or null if it is off the content or collides. The
	 * first test checks a box of the layer's own width and height at pt. The new bounds are padded
	 * by 10 px at difficulty 2, 5 at difficulty 3 and 1 otherwise, so harder levels keep sprites
	 * further apart.
	 */
	private SpriteItem tryPlaceOn(Font font, byte type, Point pt, boolean flipped)
	{
		// Check inside content
		if (!isInside(pt, width, height))
			return null;

		// Check occupied
		int margin;
		SpriteItem sprite = new SpriteItem(font, type, pt, flipped);
		margin = difficulty == 2 ? 10 : (difficulty == 3 ? 5 : 1);
		padding.set(margin, margin);
		newBounds = sprite.getDefaultBounds();
		newBounds[0] += pt.x;
		newBounds[1] += pt.y;
		newBounds[2] += pt.x;
		newBounds[3] += pt.y;
		// The sort key is the unpadded top of the sprite's bounds, so addObject orders sprites by
		// how high they start.
		sprite.sortKey = newBounds[1];

		// Inflate
		newBounds[0] -= padding.x;
		newBounds[1] -= padding.y;
		newBounds[2] += padding.x;
		newBounds[3] += padding.y;

		// Any sprite already in objects, piece or not, blocks the padded box.
		for (int c = 0; c < objectCount; c++)
		{
			SpriteItem s = objects[c];
			otherBounds = s.getDefaultBounds();
			otherBounds[0] += s.position.x;
			otherBounds[1] += s.position.y;
			otherBounds[2] += s.position.x;
			otherBounds[3] += s.position.y;
			if (GameCanvas.rectsIntersect(newBounds, otherBounds))
				return null;
		}

		// Pieces are tested again part by part through overlaps, so a decoration cannot cover a
		// piece the player has to find.
		for (int j = 0; j < pieceCount; j++)
		{
			SpriteItem p = pieces[j];
			if (overlaps(p, p.position.y + p.getAnchorY(), sprite, sprite.sortKey))
				return null;
		}

		// Add sprite
		return addObject(sprite);
	}

	/**
	 * True if a width by height box at pt reaches into the content area by at least one pixel on
	 * both axes.
	 */
	private boolean isInside(Point pt, int width, int height)
	{
		return !(pt.x + width <= 0 || pt.y + height <= 0 || pt.x >= contentWidth || pt.y >= contentHeight);
	}

	private void spawnBurst(byte type, byte count, boolean flipped)
	{
		spawnBurstOn(sceneTiles, type, count, flipped);
	}

	/**
	 * For each of count sprites, up to five random points are tried, and a sprite whose tries all
	 * fail is skipped.
	 */
	private void spawnBurstOn(Font font, byte type, byte count, boolean flipped)
	{
		while (count-- > 0)
		{
			for (byte attempt = 0; attempt < 5; attempt++)
			{
				probe.x = GameCanvas.random(contentWidth);
				probe.y = GameCanvas.random(contentHeight);

				if (tryPlaceOn(font, type, probe, flipped) != null)
					break;
			}
		}
	}

	private SpriteItem loadNamedPiece(String fileName, byte frame)
	{
		return createPiece(fileName, tiles, frame);
	}
	
	private SpriteItem loadPiece(byte pieceIndex)
	{
		return createPiece(GameCanvas.pieceName(pieceIndex), tiles, GameCanvas.pieceFrames[pieceIndex]);
	}

	/**
	 * Tries random positions that keep the frame bounds within the content, 10 px short of the
	 * right edge and 20 px short of the bottom. It repeats with no limit until nothing in objects
	 * collides, then adds the sprite to both objects and pieces. For example, with a 50 px wide
	 * frame the x draw is random(580) - bounds[0].
	 */
	private SpriteItem createPiece(String fileName, Font font, byte frame)
	{
		SpriteItem sprite = new SpriteItem(fileName, font, frame);
		int[] bounds = sprite.getFrameBounds();
		boolean valid;
		do
		{
			valid = true;
			sprite.position.x = GameCanvas.random((contentWidth - (bounds[2] - bounds[0]) - 10)) - bounds[0];
			sprite.position.y = GameCanvas.random((contentHeight - (bounds[3] - bounds[1]) - 20)) - bounds[1];
			sprite.sortKey = sprite.position.y + sprite.getAnchorY();

			for (int c = 0; c < objectCount; c++)
			{
				SpriteItem s = objects[c];
				Sprite a = sprite;
				Sprite b = s;
				int[] boundsA = sprite.getDefaultBounds();
				int[] boundsB = s.getDefaultBounds();

				Point a1 = new Point();
				Point a2 = new Point();
				Point b1 = new Point();
				Point b2 = new Point();

				// Compute bounds rectangles
				a1.x = a.position.x + boundsA[0];
				a1.y = a.position.y + boundsA[1];
				a2.x = a.position.x + boundsA[2];
				a2.y = a.position.y + boundsA[3];
				b1.x = b.position.x + boundsB[0];
				b1.y = b.position.y + boundsB[1];
				b2.x = b.position.x + boundsB[2];
				b2.y = b.position.y + boundsB[3];

				// Rejects a position on a plain box overlap, or when overlaps finds a part of the
				// other sprite under this piece.
				if (GameCanvas.coordsIntersect(a1.x, a1.y, a2.x, a2.y, b1.x, b1.y, b2.x, b2.y) || overlaps(sprite, sprite.sortKey, s, s.position.y + s.height))
				{
					valid = false;
					break;
				}
			}
		}
		while (!valid);

		addObject(sprite);

		pieces[pieceCount++] = sprite;
		return sprite;
	}


	/**
	 * Keeps objects sorted by ascending sortKey so paint draws lower sprites over higher
	 * ones; equal keys keep their insertion order. The shift writes objects[objectCount + 1], so
	 * the 300-slot array must have two free slots.
	 */
	private SpriteItem addObject(SpriteItem obj)
	{
		int pos;
		if (objectCount == 0)
		{
			objects[objectCount++] = obj;
			return obj;
		}

		// Linear scan to the first object with a larger key. Keys [5, 9, 9, 12] and a new 9 give
		// pos 3, after both existing 9s.
		for (pos = 0; pos < objectCount; pos++)
		{
			if (!(obj.sortKey >= objects[pos].sortKey))
				break;
		}

		for (int c = objectCount; c > pos; c--)
			objects[c] = objects[c - 1];

		objects[pos] = obj;
		objectCount++;
		return obj;
	}

	// Anchor area size
	private static final byte AREA_WIDTH = 84;
	private static final byte AREA_HEIGHT = 48;

	/**
	 * Loads five named pieces with fixed frames. With variants, a sixth piece gets a frame from 25
	 * to 29, which is stored in kind.
	 */
	private void spawnDefaults(boolean variants)
	{
		loadNamedPiece(GameCanvas.getText(18), (byte) 22);
		loadNamedPiece(GameCanvas.getText(84), (byte) 30);
		loadNamedPiece(GameCanvas.getText(86), (byte) 32);
		loadNamedPiece(GameCanvas.getText(85), (byte) 31);
		loadNamedPiece(GameCanvas.getText(19), (byte) 15);

		if (variants)
		{
			// kind stays -1 from the constructor when variants is false.
			kind = (byte) (25 + GameCanvas.random(5));
			loadNamedPiece(GameCanvas.getText(83), kind);
		}
	}

	/**
	 * Places frame 8 down the left edge and flipped down the right edge at random intervals, then
	 * a few frame 7 sprites at random. With walls it also adds one frame 9 sprite near the bottom,
	 * given five tries.
	 */
	private void spawnTrees(boolean walls)
	{
		Point pt = new Point();
		int tileWidth = tiles.getWidth(8);
		int tileHeight = tiles.getHeight(8);

		// Left segment
		pt.y = -tileHeight;
		// Starting one tile above the top, each step moves down by randomRange(tileHeight,
		// contentHeight), so the first y is at least 0 and the loop stops before the last tile
		// height. pt.x is 0 for this segment.
		while ((pt.y += GameCanvas.randomRange(tileHeight, contentHeight)) < contentHeight - tileHeight)
			tryPlaceOn(tiles, (byte) 8, pt, false);

		// Right segment
		pt.x = contentWidth - tileWidth;
		pt.y = -tileHeight;
		while ((pt.y += GameCanvas.randomRange(tileHeight, contentHeight)) < contentHeight - tileHeight)
			tryPlaceOn(tiles, (byte) 8, pt, true);

		// Each of the frame 7 sprites gets five tries, and one that cannot be placed is skipped.
		byte count = (byte) GameCanvas.randomRange(3, 7);
		while (count-- > 0)
		{
			for (byte attempt = 0; attempt < 5; attempt++)
			{
				pt.x = GameCanvas.random(contentWidth);
				pt.y = GameCanvas.random(contentHeight + tiles.getHeight(7));
				boolean flipped = GameCanvas.random(2) == 1;
				if (tryPlaceOn(tiles, (byte) 7, pt, flipped) != null)
					break;
			}
		}

		if (walls)
		{
			boolean flipped = GameCanvas.random(2) == 1;
			tileWidth = tiles.getWidth(9);
			tileHeight = tiles.getHeight(9);

			for (byte attempt = 0; attempt < 5; attempt++)
			{
				pt.x = GameCanvas.random(contentWidth - tileWidth);
				pt.y = contentHeight - (tileHeight >> 1) - GameCanvas.random(tileHeight);
				if (tryPlaceOn(tiles, (byte) 9, pt, flipped) != null)
					break;
			}
		}
	}

	/**
	 * Returns false as soon as a's top is below b's anchor line. Otherwise b with no parts is
	 * tested by its whole box, one part by part 0, and more parts by parts 1 to n-1.
	 */
	private static boolean overlaps(SpriteItem a, int aBoundsY, SpriteItem b, int bAnchorY)
	{
		if (aBoundsY > bAnchorY)
			return false;
		// a's frame bounds are relative to its position, so they are shifted into content
		// coordinates first; b's part bounds are shifted the same way below.
		int[] rectA = a.getFrameBounds();
		rectA[0] += a.position.x;
		rectA[1] += a.position.y;
		rectA[2] += a.position.x;
		rectA[3] += a.position.y;
		byte parts = b.partCount();
		if (parts == 0)
		{
			int[] rectB = new int[]
			{ b.position.x, b.position.y, b.position.x + b.width, b.position.y + b.height };
			return GameCanvas.rectsIntersect(rectA, rectB);
		}
		else if (parts == 1)
		{
			int[] rectB = b.partBounds((byte) 0);
			rectB[0] += b.position.x;
			rectB[1] += b.position.y;
			rectB[2] += b.position.x;
			rectB[3] += b.position.y;
			return GameCanvas.rectsIntersect(rectA, rectB);
		}
		else
		{
			for (byte n = 1; n < parts; n++)
			{
				int[] rectB = b.partBounds(n);
				rectB[0] += b.position.x;
				rectB[1] += b.position.y;
				rectB[2] += b.position.x;
				rectB[3] += b.position.y;
				if (GameCanvas.rectsIntersect(rectA, rectB))
					return true;
			}
			return false;
		}
	}

	/**
	 * Decoration budget by difficulty: 100 at difficulty 2, 175 at 3, and 225 otherwise.
	 */
	private int getPieceBudget()
	{
		if (difficulty == 2)
			return 100;
		else if (difficulty == 3)
			return 175;
		else
			return 225;
	}

	/**
	 * Private so that stages are made through create, which also resets the generation state. The
	 * content area is fixed at 640 by 640, with room for 300 objects and 15 pieces.
	 */
	private Stage(byte stage, byte difficulty)
	{
		super(false);
		this.stageId = stage;
		this.difficulty = difficulty;
		scrollPos = new Point();
		scrollVel = new Point();

		game = GloftWALL.instance.canvas;
		
		contentWidth = 640;
		contentHeight = 640;
		
		controllable = false;
		cleared = false;
		selected = null;
		selectedIndex = -1;
		finished = false;
		placedCount = 0;
		kind = -1;
		allPlaced = false;
		objects = new SpriteItem[300];
		objectCount = 0;
		pieces = new SpriteItem[15];
		pieceCount = 0;
	}

	/**
	 * Centres the cursor in the current view and also sets scrollPos, which update uses to
	 * recompute cursorX and cursorY each frame.
	 */
	public final void centerCursor()
	{
		Point offset = super.offset;
		cursorX = offset.x + (width >> 1);
		cursorY = offset.y + (height >> 1);

		scrollPos.x = (offset.x + (width >> 1)) << 16;
		scrollPos.y = (offset.y + (height >> 1)) << 16;
	}

	/**
	 * Puts the hit effect at view position (120, 160); updateHitBox uses the same point while the
	 * stage is cleared.
	 */
	public final void centerTarget()
	{
		Point offset = super.offset;
		hitX = offset.x + 120;
		hitY = offset.y + 160;
		GameCanvas.hitEffect.start2(1, 1);
		GameCanvas.hitEffect.setFrame(0);
	}

	/**
	 * Scene tiles come from pack /6 for stages 0 to 2, /7 for stages 3 and 4, and /8 for later
	 * stages, indexed from the first stage in each pack. Interface tiles always come from /8. Font
	 * slots 0 and 3 reserved here are released by unloadStage.
	 */
	public final boolean loadStage()
	{
		int mapFrame;
		if (stageId < 3)
		{
			mapFrame = 0;
			GameCanvas.openPack("/6");
			sceneTiles = GameCanvas.loadSprite(mapFrame + stageId, 1);
			Font.reserve(0, 20);
			sceneTiles.buildImages(0);
			GameCanvas.closePack();
		}
		else if (stageId < 5)
		{
			mapFrame = 0;
			GameCanvas.openPack("/7");
			sceneTiles = GameCanvas.loadSprite(mapFrame + (stageId - 3), 1);
			Font.reserve(0, 20);
			sceneTiles.buildImages(0);
			GameCanvas.closePack();
		}
		else
		{
			mapFrame = 0;
			GameCanvas.openPack("/8");
			sceneTiles = GameCanvas.loadSprite(mapFrame + (stageId - 5), 1);
			Font.reserve(0, 20);
			sceneTiles.buildImages(0);
			GameCanvas.closePack();
		}


		GameCanvas.openPack("/8");

		GameMode.uiTiles = GameCanvas.loadSprite(1, 0);
		tiles = GameMode.uiTiles;
		// Stage 1 draws interface tiles with palette 1; paint switches back to palette 0 while
		// drawing the cursors.
		if (stageId == 1)
			tiles.setPalette(1);
		else
			tiles.setPalette(0);
		Font.reserve(3, 10);
		tiles.buildImages(3);
		GameCanvas.closePack();

		scrollSpeed = 12;
		friction = 640; // Friction
		// Friction 640 is read by update as 8.8 fixed point, 2.5 per millisecond of frame time.
		margin = (short) (GameCanvas.min(game.screenSize.x, game.screenSize.y) >> 3);
		aimCursor = new SoundPlayer(tiles, 0, 0);

		cursorX = 320;
		cursorY = 320;
		aimCursor.start2(AIM, -1);
		reset();

		missCursor = new SoundPlayer(tiles, 0, 0);
		missed = false;
		return true;
	}

	boolean missed;

	/**
	 * Clears piece effects and drops every stage-owned reference before System.gc. Setting stageId
	 * to -1 sends generateStage and runSequence to their default cases.
	 */
	public final void unloadStage()
	{
		for (int i = 0; i < pieceCount; i++)
		{
			SpriteItem p = pieces[i];
			p.clearEffects();
		}

		clearChildren();
		pieces = null;
		objects = null;
		aimCursor = null;
		missCursor = null;
		this.tiles = null;
		GameMode.uiTiles = null;
		Font.release(0);
		Font.release(3);
		this.sceneTiles = null;
		if (sparkCount > 0 && sparks != null)
		{
			for (int b = 0; b < sparks.length; b++)
				sparks[b] = null;
			sparks = null;
		}
		if (smokeCount > 0 && smokes != null)
		{
			for (int b = 0; b < smokes.length; b++)
				smokes[b] = null;
			smokes = null;
		}

		stageId = -1;
		System.gc();
	}

	/**
	 * Advances the cursor and hit animations, restarts the aim animation when it ends, then
	 * handles movement keys, firing, the position clamp, friction and edge scrolling in that
	 * order.
	 */
	public final void update(int frameTime)
	{
		super.update(frameTime);
		this.aimCursor.advance(GameCanvas.frameDelta);
		this.missCursor.advance(GameCanvas.frameDelta);
		GameCanvas.hitEffect.advance(GameCanvas.frameDelta);
		if (this.aimCursor.isFinished()){			
			this.aimCursor.start2(AIM, -1);
		}

		// Update pieces
		SpriteItem selectedPiece = null;

		for (int i = 0; i < pieceCount; i++)
		{
			pieces[i].update(frameTime);
		}

		boolean scrolledHorizontal = false, scrolledVertical = false;
		// All input is ignored while controllable is false, so the cursor only drifts and slows
		// down.
		boolean fired = controllable && GameCanvas.isKeyPressed(5);
		
		// Key codes 7, 9, 13 and 15 each count for one horizontal and one vertical direction. A
		// held key sets velocity to scrollSpeed * 200 = 2400, and scrollPos then gains 480000 per
		// frame, about 7.3 px.
		if (controllable && (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(7) || GameCanvas.isKeyDown(13)))
		{
			// Left
			scrollVel.x = -scrollSpeed * 200;
			if (scrollVel.x > 0)
				scrollVel.x = 0;
			scrolledHorizontal = true;
		}
		else if (controllable && (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(9) || GameCanvas.isKeyDown(15)))
		{
			// Right
			scrollVel.x = scrollSpeed * 200;
			if (scrollVel.x < 0)
				scrollVel.x = 0;
			scrolledHorizontal = true;
		}
		
		if (controllable && (GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(7) || GameCanvas.isKeyDown(9)))
		{
			// Up
			scrollVel.y = -scrollSpeed * 200;
			if (scrollVel.y > 0)
				scrollVel.y = 0;
			scrolledVertical = true;
		}
		else if (controllable && (GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(13) || GameCanvas.isKeyDown(15)))
		{
			// Down
			scrollVel.y = scrollSpeed * 200;
			if (scrollVel.y < 0)
				scrollVel.y = 0;
			scrolledVertical = true;
		}

		// A fire press always consumes the current selection and plays the target animation on the
		// aim cursor, whether it hits or misses.
		if (fired)
		{
			this.selected = null;
			this.selectedIndex = -1;

			int s = 0;
			// The first unfound piece whose box contains the cursor wins. If the loop runs out, s
			// equals pieceCount and the last piece checked is discarded.
			for (s = 0; s < pieceCount; s++)
			{
				selectedPiece = pieces[s];
				if (!selectedPiece.found)
				{
					Point pt = new Point(cursorX, cursorY);
					SpriteItem piece = selectedPiece;
					int x = piece.getX(0);
					int y = piece.getY(0);
					if (pt.x >= x && pt.x < x + piece.width &&
						pt.y >= y && pt.y < y + piece.height)
					{
						break;
					}
				}
			}

			if (s == pieceCount)
				selectedPiece = null;
			if (selectedPiece != null)
			{
				GameMode.remainingTaps--;
				this.game.playSound(selectedPiece.bonus ? BONUS_FOUND : FOUND);
			
				this.selected = selectedPiece;
				this.selectedIndex = s;
				selectedPiece.found = true;
				
				Animator stretch = new Animator(600, ANIM_TIME, false);

				hitX = cursorX;
				hitY = cursorY;

				GameCanvas.hitEffect.start2(0, 1);
				GameCanvas.hitEffect.setFrame(0);
				selectedPiece.addEffect(stretch);
				stretch.restart();

				// cleared becomes true only when every piece is found, and paint then sets
				// finished once the hit effect ends.
				cleared = true;
				for (int j = 0; j < pieceCount; j++)
				{
					SpriteItem piece = pieces[j];
					if (!piece.found)
					{
						cleared = false;
						break;
					}
				}
			}
			else
			{
				missed = true;
				this.game.playSound(MISS);
				missX = cursorX;
				missY = cursorY;
				missCursor.start2(2, 1);
				missCursor.setFrame(0);
			}
			aimCursor.start2(TARGET, 1);
			aimCursor.setFrame(0);
		}

		// The clamp keeps the cursor within 0 to 630 px across and 0 to 620 px down, and stops
		// velocity at the edges. The shifts apply after the subtraction, so the right limit is 630
		// << 16.
		scrollPos.x += scrollVel.x * 200;
		scrollPos.y += scrollVel.y * 200;
		if (scrollPos.x < 0)
		{
			scrollPos.x = 0;
			scrollVel.x = 0;
		}
		else if (scrollPos.x > (contentWidth - 10 << 16))
		{
			scrollPos.x = (contentWidth - 10 << 16);
			scrollVel.x = 0;
		}
		if (scrollPos.y < 0)
		{
			scrollPos.y = 0;
			scrollVel.y = 0;
		}
		else if (scrollPos.y > (contentHeight - 20 << 16))
		{
			scrollPos.y = (contentHeight - 20 << 16);
			scrollVel.y = 0;
		}

		cursorX = scrollPos.x >> 16;
		cursorY = scrollPos.y >> 16;

		if (scrolledVertical || scrolledHorizontal || fired)
			moved = true;

		// The key speed of 2400 is already under the 4096 cut-off, so releasing a key stops the
		// cursor on the next frame.
		if (!scrolledHorizontal)
		{
			boolean positive = scrollVel.x > 0;
			// Friction in 8.8 fixed point: with friction 640 and frameTime 50, (640*50)>>8 = 125,
			// so velocity drops by v/256*125 per frame. The speed is cut to zero below 4096 (1/16
			// px) or when the sign flips from overshooting.
			scrollVel.x -= (scrollVel.x >> 8) * ((friction * frameTime) >> 8);
			if (GameCanvas.abs(scrollVel.x) < 4096 || positive != scrollVel.x > 0)
				scrollVel.x = 0;
		}

		if (!scrolledVertical)
		{
			boolean positive = scrollVel.y > 0;
			scrollVel.y -= (scrollVel.y >> 8) * ((friction * frameTime) >> 8);
			if (GameCanvas.abs(scrollVel.y) < 4096 || positive != scrollVel.y > 0)
				scrollVel.y = 0;
		}

		// When the cursor comes within margin of a view edge, the view is re-centred on it along
		// that axis. A changed view forces a full repaint and moves hitBox.
		if (moved)
		{
			Stage stage = this;

			Point offset = super.offset;
			if (stage.cursorX < offset.x + stage.margin || stage.cursorX > offset.x + stage.width - stage.margin)
			{
				stage.scrollTo(stage.cursorX - (stage.width >> 1), offset.y);
			}

			if (stage.cursorY < offset.y + stage.margin || stage.cursorY > offset.y + stage.height - stage.margin)
				stage.scrollTo(offset.x, stage.cursorY - (stage.height >> 1));

			if (stage.consumeChanged())
			{
				GameCanvas.fullRepaint = 1;
				updateHitBox();
			}
		}
	}

	/**
	 * With fullRepaint set, the whole layer is drawn. Otherwise only the hit box is redrawn, or
	 * the selected piece's box combined with hitBox while its found effect runs, so each partial
	 * frame touches little of the screen.
	 */
	public final void paint(ClipGraphics clip)
	{
		int x = getX(0);
		int y = getY(0);

		// Partial repaint path: the clip is narrowed to the changed area and then to this layer's
		// bounds.
		if (GameCanvas.fullRepaint == 0)
		{
			if (selectedIndex != -1 && !pieces[selectedIndex].effects[super.effectCount].isFinished())
			{
				int[] rect = new int[4];
				rect[0] = pieces[selectedIndex].position.x - super.offset.x + x;
				rect[1] = pieces[selectedIndex].position.y - super.offset.y + y;
				rect[2] = pieces[selectedIndex].width;
				rect[3] = pieces[selectedIndex].height;
				int[] result = ClipGraphics.intersectRects(hitBox, rect);
				clip.pushClip(result[0], result[1], result[2], result[3]);
			}
			else if (width > 0 && super.height > 0 && GameMode.modeType != 0)
			{
				if (GameCanvas.screen.state != 5 &&
					GameCanvas.screen.state != 2 &&
					GameCanvas.screen.state != 6 &&
					GameCanvas.screen.state != 1 )
				{
					clip.pushClip(hitBox[0], hitBox[1], hitBox[2], hitBox[3]);
				}
			}

			// Intersect the current clip with this layer's area
			int areaX = x - clip.translateX;
			int areaY = y - clip.translateY;
			int clipX = clip.graphics.getClipX();
			int clipY = clip.graphics.getClipY();
			int clipWidth = clip.graphics.getClipWidth();
			int clipHeight = clip.graphics.getClipHeight();
			int newX, newY, newWidth, newHeight;
			if (ClipGraphics.rectsOverlap(areaX, areaY, width, super.height, clipX, clipY, clipWidth, clipHeight))
			{
				newX = GameCanvas.max(areaX, clipX);
				newY = GameCanvas.max(areaY, clipY);
				newWidth = GameCanvas.min(areaX + width, clipX + clipWidth) - newX;
				newHeight = GameCanvas.min(areaY + super.height, clipY + clipHeight) - newY;
			}
			else
			{
				newX = newY = newWidth = newHeight = 0;
			}
			clip.graphics.setClip(newX, newY, newWidth, newHeight);
		}

		if (bgColor != -1)
		{
			clip.setColorFrom(new Color(bgColor));
			clip.fillRectangle(x, y, width, super.height);
		}

		if (GameCanvas.fullRepaint != 0 && this.width > 0 && super.height > 0)
		{
			clip.pushClip(x, y, width, super.height);
		}

		// After this translate, placements and objects are culled in content coordinates; the
		// translate is undone near the end.
		clip.translate(x - super.offset.x, y - super.offset.y);
		int w = width;
		int h = super.height;
		int left = x;
		int top = y;

		// Background tiling draws before placements and objects, so both cover it.
		if (overlay != -1)
			paintTiles(clip.graphics, sceneTiles, overlay, left, top, w, h);
		if (stageId == 6)
			paintTiles(clip.graphics, GameMode.backgroundTiles, 0, left, top, w, h);

		// Placements are culled by their frame box and drawn in recording order.
		for (int c = 0; c < placementCount; c++)
		{
			if (clip.isVisible(placements[c][X_INDEX], placements[c][Y_INDEX], placements[c][X_INDEX] + sceneTiles.getWidth(placements[c][TYPE_INDEX]),
					placements[c][Y_INDEX] + sceneTiles.getHeight(placements[c][TYPE_INDEX])))
				sceneTiles.draw(clip.graphics, placements[c][TYPE_INDEX], placements[c][X_INDEX] - super.offset.x + left, placements[c][Y_INDEX] - super.offset.y + top, 0, 0, 0);
		}

		// Paint objects
		for (int c = 0; c < objectCount; c++)
		{
			// objects is sorted by sortKey, so sprites starting lower on the content are drawn
			// later and cover those above.
			SpriteItem s = objects[c];
			if (!(s.visible))
				continue;

			int x2 = s.getX(0);
			int y2 = s.getY(0);
			if (clip.isVisible(x2, y2, x2 + s.width, y2 + s.height))
				s.paint(clip);
		}

		// Before the cursors are drawn, the clip is set again to hitBox within the layer, under
		// the same mode and state test as above.
		if (GameCanvas.fullRepaint == 0 && GameMode.modeType != 0)
		{
			if (GameCanvas.screen.state != 5 &&
				GameCanvas.screen.state != 2 &&
				GameCanvas.screen.state != 6 &&
				GameCanvas.screen.state != 1)
			{
				
				updateHitBox();
				int cx, cy, cw, ch;
				cx = hitBox[0];
				cy = hitBox[1];
				cw = hitBox[2];
				ch = hitBox[3];

				if (!ClipGraphics.rectsOverlap(x, y, width, super.height, cx, cy, cw, ch))
				{
					cx = cy = cw = ch = 0;
				}
				else
				{
					int clipLeft = GameCanvas.max(x, cx);
					int clipTop = GameCanvas.max(y, cy);
					int clipRight = GameCanvas.min(x + width, cx + cw);
					int clipBottom = GameCanvas.min(y + super.height, cy + ch);
					cx = clipLeft;
					cy = clipTop;
					cw = clipRight - clipLeft;
					ch = clipBottom - clipTop;
				}
				GameCanvas.graphics.setClip(cx, cy, cw, ch);
				
			}
		}

		// Cursors always use palette 0; stage 1's palette 1 is restored once they are drawn.
		int palette = tiles.getPalette();
		if (palette == 1)
			tiles.setPalette(0);
		//Paint miss cursor
		missCursor.x = missX - super.offset.x + x;
		missCursor.y = missY - super.offset.y + y;
		missCursor.render();

		// Paint aim cursor
		aimCursor.x = cursorX - super.offset.x + x;
		aimCursor.y = cursorY - super.offset.y + y;
		// The aim cursor is hidden while the hit effect plays.
		if (GameCanvas.hitEffect.isFinished())
			aimCursor.render();
		if (palette == 1)
			tiles.setPalette(1);

		// Sets finished only after the last find's hit effect has ended, so it is set during
		// drawing, not in update.
		if (cleared && GameCanvas.hitEffect.isFinished())
			finished = true;

		// Paint target hit animation
		GameCanvas.hitEffect.x = hitX - super.offset.x + x;
		GameCanvas.hitEffect.y = hitY - super.offset.y + y;
		GameCanvas.hitEffect.render();
		clip.translate(super.offset.x - x, super.offset.y - y);

		// Pops the clip pushed earlier in paint; the test combines the conditions of the pushes
		// above.
		if (this.width > 0 && super.height > 0)
		{
			if (GameCanvas.fullRepaint != 0 || selectedIndex != -1 && !pieces[selectedIndex].effects[super.effectCount].isFinished()
					|| (GameMode.modeType != 0
					&& GameCanvas.screen.state != 5
					&& GameCanvas.screen.state != 2
					&& GameCanvas.screen.state != 6
					&& GameCanvas.screen.state != 1))
			{
				clip.popClip();
			}
		}
	}

	/**
	 * Chooses the redraw rectangle: the miss animation box while the miss cursor plays, then the
	 * current hit effect frame, at (120, 160) when cleared or at the cursor otherwise, and
	 * otherwise the aim frame 34 around the cursor.
	 */
	private void updateHitBox()
	{
		if (!missCursor.isFinished())
		{
			hitBox[0] = cursorX - super.offset.x + getX(0) + tiles.getOffsetX(35);
			hitBox[1] = cursorY - super.offset.y + getY(0) + tiles.getOffsetY(35);
			hitBox[2] = tiles.getWidth(35);
			hitBox[3] = tiles.getHeight(33) - tiles.getOffsetY(35);
		}
		else if (!GameCanvas.hitEffect.isFinished())
		{
			// The size comes from the hit effect's current frame, so it changes as the effect
			// animates.
			hitBox[2] = GameCanvas.effectTiles.getWidth(GameCanvas.hitEffect.getFrameValue());
			hitBox[3] = GameCanvas.effectTiles.getHeight(GameCanvas.hitEffect.getFrameValue());
			if (cleared)
			{
				hitBox[0] = 120 + GameCanvas.effectTiles.getOffsetX(GameCanvas.hitEffect.getFrameValue());
				hitBox[1] = 160 + GameCanvas.effectTiles.getOffsetY(GameCanvas.hitEffect.getFrameValue());
			}
			else
			{
				hitBox[0] = cursorX - super.offset.x + getX(0) + GameCanvas.effectTiles.getOffsetX(GameCanvas.hitEffect.getFrameValue());
				hitBox[1] = cursorY - super.offset.y + getY(0) + GameCanvas.effectTiles.getOffsetY(GameCanvas.hitEffect.getFrameValue());
			}
		}
		else
		{
			hitBox[0] = cursorX - super.offset.x + getX(0) + tiles.getOffsetX(34);
			hitBox[1] = cursorY - super.offset.y + getY(0) + tiles.getOffsetY(34);
			hitBox[2] = tiles.getWidth(34);
			hitBox[3] = tiles.getHeight(34);
		}
	}

	/**
	 * Tiles one frame over the view, starting at the offset modulo the tile size so the pattern
	 * stays fixed to the content while scrolling. For example, offset 100 with 32 px tiles starts
	 * 4 px left of the view.
	 */
	private void paintTiles(Graphics graphics, Font font, int tileIndex, int left, int top, int w, int h)
	{
		int tileW = font.getWidth(tileIndex);
		int tileH = font.getHeight(tileIndex);
		for (int x = left - (super.offset.x % tileW); x < left + w; x += tileW)
		{
			for (int y = top - (super.offset.y % tileH); y < top + h; y += tileH)
				font.draw(graphics, tileIndex, x, y, 0, 0, 0);
		}
	}
	
	/**
	 * Sound ids for playSound, and animation indexes for aimCursor.start2.
	 */
	private static final byte BONUS_FOUND = 15;
	private static final byte FOUND = 18;
	private static final byte MISS = 27;
	private static final byte AIM = 0;
	private static final byte TARGET = 1;
}
