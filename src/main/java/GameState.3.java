// Object that represents the state of the game field
public final class GameState extends BaseScreen implements ByteConstants
{
    /**
     * Computed once when the class is initialised, from the length of Game.remapRow.
     */
    private static int levelCount = Game.remapRow.length;

    // Sprite animator
    private Sprite animator3;

    static SpriteSheet smallFont;

	static SpriteSheet largeFont;

    // Current state
	public int state;

	private Cell[] slots;

	// Memory game cards
	private Widget2[] pieces;

	// Board counters
	private byte dirX;
    /**
     * Memory game: index of the second revealed card, paired with dirX; the value pieceCount means
     * no card is picked.
     */
    private byte dirY;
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
    /**
     * Raised only when two revealed cards match, so it counts matched pairs.
     */
    private int failCount;
    /**
     * Run of consecutive matches; a mismatch resets it to 0, and a value of 3 can unlock bonus 16.
     */
    private int pairsLeft;
    /**
     * True while a play state runs each frame; cleared when the intro scroll ends and when the
     * result is shown.
     */
    private boolean busy;
    /**
     * Set by the first navigation or select key; until then a select press only sets this flag and
     * picks no card, and the highlight effect only advances while it is set.
     */
    private boolean hasHint;
    private boolean paused;

    private byte mode;
    private byte subMode;
    private byte variant;

    // User's cursor grid coordinates
    private byte cursorCol;
    /**
     * Memory game cursor row; with cursorCol it wraps around the board edges and gives the picked
     * index row * columns + col.
     */
    private byte cursorRow;

    // Seconds shown in the status line
    private int combo;

    // Connector object
	private SoundBank connectorLine;

	// Index of the cell swapped with the cursor cell
	private byte facing;

    // Index of the last element
    private byte lastPickIndex;

    // Set when the last game was won
    private static boolean ended;

    // Game field columns count
    private byte columns;

    // Game field rows count
    private byte rows;

    // Cards total
    private byte pieceCount;

    // Horizontal game board start point
	private short originX;

    // Vertical game board start point
	private short originY;

    // Game board width
	private short boardWidth;

	// Game board height
	private short boardHeight;

    // Stored area coordinates/dimensions
    private short areaX;
    /**
     * Used with areaHeight in layoutBoard to centre the board and size the margins.
     */
    private short areaWidth;
    private short areaHeight;

    // Cards row width
    private short cellWidth2;

    // Cards row height
    private short cellHeight;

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
	private Widget2[] board2;

    // Timer/counter
    private Widget2 countdown;

    // Timer of the memory game
    private Widget2 bonusTimer;

	private ItemList menu;

    private ListItem creditsButton;

    private ListItem reorderButton;

    private ListItem buttonDown;

    // Result message of the sliding puzzle
    private String message;

    // Result message of the memory game
	private String message2;

    // Time in seconds used to solve game
    private static int elapsedSeconds;

    /**
     * While set, no best time is stored and bonus 16 cannot be unlocked.
     */
    private boolean cheated;

    /**
     * Ids of bonuses unlocked this session; bonusCount is the next free slot and is raised after
     * each write.
     */
    private int[] bonusLog;
    private int bonusCount;

    // Cursor highlight effect
    private SoundBank effectB;

    // Index of the cursor cell
    private byte cursor3;

    // Time recorded for each player
    private int[] cursorCoords;

    // Set when the current game was solved
    private boolean bonusEarned;

    // Optimal puzzle difficulty tier
    private byte difficulty;

    private SpriteSheet background;

    /**
     * Dimension 7 of this sheet sets the cell size in layoutBoard.
     */
    private SpriteSheet cardSheet;

    // Main game instance
    private static Game game;

    /**
     * Updates the sliding puzzle
     *
     * @param  delta  elapsed time since last update
     */
    private void updateState2(final int delta)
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
                if (game.isScrollDone())
                {
                    state = 0;
                    busy = false;;
                }
                break;

		    // Game bit 2 records that the hint was already shown, so only the very first puzzle
		    // shows it.
		    case 0:
                // Show the hint on the first start, otherwise start the game
                if (game.isBitSet(2) == false)
                {
                    game.markBit(2);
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
                Game.setFlagBytes((byte)2, (byte)7);
                break;

			case 5:
                busy = true;
                countdown.animate(delta);
				// Whole seconds for the status line, truncated; 65400 ms used gives 65.
				combo = countdown.getUsed() / 1000;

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
                    Game.setFlagBytes((byte)2, (byte)1);
				}
				break;

            // Input is ignored here until the swap connector finishes, because moveTile put the
            // game into this state.
            case 6:
                countdown.animate(delta);

                // Wait for connector animation
                connectorLine.update(delta, board2[facing]);
                // The connector is dropped before the order check, so state 7 knows whether a
                // final animation still runs.
                if (connectorLine.isFinished())
                {
                    connectorLine = null;
                    state = 5;
                    Game.setFlagBytes((byte)2, (byte)7);

                    // Check if all cells are in order
                    boolean ok = true;
                    // Row-major scan; index2 only advances while tiles match their home cell, the
                    // inner break leaves the row, and ok = false stops the outer loop. On a 3x3
                    // board, slot 4 must hold the tile with column 1, row 1.
                    for (int br = 0, index2 = 0; br < rows && ok; br++)
                        for (int bc = 0; bc < columns; bc++)
                        {
                            if (board2[index2].column != bc ||
                                board2[index2].row    != br)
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
                        // runs from the facing cell to it; state 7 waits for that connector.
                        state = 7;
                        board2[cursor3].changed = true;
                        connectorLine = new SoundBank(board2[facing].pos,
                        board2[cursor3].pos, 300, 192);
                        connectorLine.start();
                        // A zero-delta update places the connector at its first frame before the
                        // next update.
                        connectorLine.update(0, board2[cursor3]);
                    }
                }
                break;

	        case 7:
                bonusEarned = true;

                // Wait for connector animation
                if (connectorLine != null)
                {
                    connectorLine.update(delta, board2[cursor3]);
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
                Game.setFlagBytes((byte)2, (byte)-1);

                busy = false;

				// Update statistics
				update2();

                // Prepare banner and show it on top of field
                String[] args = elapsedSeconds > 0 ? new String[6] : new String[2];
                args[0] = Game.getText(190);
                args[1] = message;

                if (elapsedSeconds > 0)
                {
                    args[2] = Game.getText(15);
                    args[3] = Game.formatTime(elapsedSeconds);
                    
                    if (!cheated && bonusEarned)
                    {
                        // statsH[2] holds the best puzzle time in seconds, 0 meaning none yet;
                        // with a best of 120 and a new time of 95 it becomes 95.
                        if (game.statsH[2] == 0)
                            game.statsH[2] = (short)(elapsedSeconds);
                        else 
						    game.statsH[2] = (short)
                        		Game.min(game.statsH[2], elapsedSeconds);

                        args[4] = Game.getText(177);
                        args[5] = Game.formatTime(game.statsH[2]);
                    }
                }

                game.showDialog(args, null);

				// State 13 waits for the result dialog before scrolling away.
				state = 13;
                break;

            case 10:
                countdown.animate(delta);
                // A retry only starts when key 19 is pressed after the counter has run out.
                if (Game.isKeyPressed(19) && countdown.isDepleted())
                {
                    ((CardWidget) null).changed = false;
                    // Offer second try
                    countdown.setCapacity(difficulty == 2 ? 60000 :
                                         (difficulty == 3 ? 75000 : 90000));
                    // The retry limit depends on difficulty: 60000 ms at 2, 75000 ms at 3, and
                    // 90000 ms otherwise.
                    countdown.show();
                    state = 5;
                    Game.setFlagBytes((byte)2, (byte)7);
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
                    connectorLine.update(delta, board2[cursor3]);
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
                            // each cell at originX + column * cellWidth2, originY + row *
                            // cellHeight.
                            for (int bc = 0; bc < columns; bc++)
                            {
                                // Copy widget from template
                                board2[index2] = boardTemplate[index2];
                                board2[index2].pos.x = bc * cellWidth2 + originX;
                                board2[index2].pos.y = br * cellHeight + originY;
                                board2[index2].changed = true;
                                index2++;
                            }
                        }

                        // Make last element invisible
                        board2[cursor3 = lastPickIndex].changed = false;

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
				if (game.flagsInitialized() == true)
				{
				    // flagsInitialized is what signals that the result dialog was dismissed.
				    game.startScroll();
				    state = 14;
				}
                break;

		    case 14:
				// Return to an interface after scrollable is gone
                if (game.isScrollDone())
                    nextScreen();
                break;

            // Paused: the counter is still animated and combo still refreshed, and key 19 resumes
            // play.
            case 16:
                // Process user's input
                if (Game.isKeyPressed(19)) {
                    state = 5;
                    Game.setFlagBytes((byte)2, (byte)7);
                }

                countdown.animate(delta);
                combo = countdown.getUsed() / 1000;
        }
    }

    /**
     * Renders the time counter
     */
    private void drawStatus()
    {
        // Draw time spent to solve the puzzle
        Game.textFont.draw(Game.currentGraphics, Game.getText(14),
        124, 290, 24);

        // Draws the elapsed seconds from combo in the time format, under the label drawn above.
        Game.textFont.draw(Game.currentGraphics, Game.formatTime(combo),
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

        // Sets facing to the neighbour of cursor3 in the chosen direction; a move off the board
        // returns before any swap, sound or state change.
        switch (direction)
        {
            case 2:
                // Bottom row: on a 3x3 board (pieceCount 9), cursor3 6, 7 or 8 is at least 9 - 3,
                // so no move is made.
                if (cursor3 >= pieceCount - columns) return;
                facing = (byte)(cursor3 + columns);
                break;

            case 0:
                // Top row: indices below columns have no cell above them.
                if (cursor3 < columns) return;
                facing = (byte)(cursor3 - columns);
                break;

            case 1:
                // Rightmost column: with 3 columns, cursor3 2 gives (2 + 1) % 3 == 0.
                if ((cursor3 + 1) % columns == 0) return;
                facing = (byte)(cursor3 + 1);
                break;

            case 3:
                // Leftmost column: an index divisible by columns has no left neighbour.
                if (cursor3 % columns == 0) return;
                facing = (byte)(cursor3 - 1);
                break;

            default:
                
        }

        // Swap two cells
        byte index1 = cursor3;

        // Swaps the two widgets in the array, then exchanges their positions so each widget sits
        // at the coordinates of the slot it now occupies.
        byte index2 = facing;
        final Widget2 w2 = board2[index2];
        board2[index2] = board2[index1];
        board2[index1] = w2;

        // The copy is needed because the next line overwrites the first position before the second
        // widget receives it.
        final Point pos = new Point(board2[index2].pos.x, board2[index2].pos.y);
		board2[index2].pos.set(board2[index1].pos);
		board2[index1].pos.set(pos);

        // Play a sound effect when swapping cells
		game.playEffect(28);

        // Cursor moves to the swapped cell
        byte temp = cursor3;
        // The cursor follows to the neighbour slot, and facing keeps the slot it left; state 6
        // animates the connector between them.
        cursor3 = facing;
        facing = temp;

		// Activate connector
		connectorLine = new SoundBank(board2[cursor3].pos,
		board2[facing].pos, 300, 192);
		connectorLine.start();
		// State 6 blocks input and checks the board order once this connector has finished.
		state = 6;
		connectorLine.update(0, board2[facing]);
    }

    /**
     * Shuffle puzzle values
     */
    private void shuffleTiles()
    {
        // On higher difficulties the last cell is shuffled too
        int totalSteps = difficulty >= 3 ? pieceCount : (int)(pieceCount - 1);

        // One random swap per step; when the two drawn indices are equal the step is skipped, so
        // fewer swaps can happen.
        for (int index = 0; index < totalSteps; index++)
        {
            int index1 = Game.randomBelow(totalSteps);
            int index2 = Game.randomBelow(totalSteps);
            if (index1 != index2)
            {
				Widget2 w2 = board2[index1];
				board2[index1] = board2[index2];
				board2[index2] = w2;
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
			if (index1 == cursor3) continue;
            for (int index2 = index1 + 1; index2 < pieceCount; index2++)
			{
				if (index2 == cursor3) continue;
                // With 3 columns, a tile whose home is (1,0), rank 1, placed before a tile homed
                // at (0,0), rank 0, adds one inversion.
                if (board2[index1].column + columns * board2[index1].row >
                    board2[index2].column + columns * board2[index2].row) k++;
            }
		}

        // Adjust inversion factor
		if ((columns & 1) == 0)
		{
			// Even columns
            k = k + (cursor3 / columns + 1) + (board2[cursor3].row + 1);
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
        cellWidth2 = (short)(cardSheet.getDimension(7) +
                             (Game.max(1, cardSheet.getDimension(7) / 20) << 3));
        cellHeight = (short)(cardSheet.getDimension(7) +
                             (Game.max(1, cardSheet.getDimension(7) / 20) * 6));

        // Setup border
        boardWidth   = (short)(cellWidth2 * columns);
        boardHeight  = (short)(cellHeight * rows);
        // Centres the board horizontally: areaWidth 240 with 4 columns of 56 leaves 16, so originX
        // = areaX + 8.
        originX = (short)(areaX + ((areaWidth  - cellWidth2 * columns) >> 1));
        // The vertical offset is whole cells: 4 rows gives 60 + 1 * cellHeight, while 5 rows gives
        // (6 - 5) >> 1 = 0, so originY = 60.
        originY = (short)(60 + ((6 - rows) >> 1) * cellHeight);

		// Set margins around the board
        setMargins(((areaWidth  - cellWidth2 * 6) >> 1) + 1,
                    (areaWidth  - cellWidth2 * 6) - (((areaWidth  - cellWidth2 * 6) >> 1) + 1) + 2,
                    60,
                    areaHeight - cellHeight * 6 - 60 + 2);

		// Rebuild already created widgets
        for (int index2 = 0, br = 0; br < rows; br++)
        {
            // Places the existing card widgets row-major at the new cell size, so it must run
            // after pieces is filled.
            for (int bc = 0; bc < columns; bc++)
            {
                pieces[index2].pos.x = bc * cellWidth2 + originX;
                pieces[index2].pos.y = br * cellHeight + originY;
                pieces[index2].width = cellWidth2;
                ((CardWidget) pieces[index2]).height = cellHeight;
                index2++;
            }
        }

        Game.setFlagBytes((byte)2, (byte)-1);
    }

    /**
     * Updates the memory game
     *
     * @param  delta  elapsed time since last update
     */
    private void updatePieceState(final int delta)
    {
        // Animate the match effect sprite
        Game.tileFont.advance(Game.frameMillis);

		// Memory-game state machine: -1 to 4 match the puzzle's start-up, 5 is play, 6 resolves a
		// revealed pair, 7/8 set the outcome, 9 shows the result, 10 waits for the dialog, and 12
		// leaves the screen.
		switch (state)
		{
		    default:
                break;

		    case -1:
                if (game.isScrollDone())
                {
                    state = 0;
                    busy = false;;
                }
                break;

		    // The memory game uses game bit 3, so each game shows its own hint once.
		    case 0:
                // Show the hint on the first start, otherwise start the game
                if (game.isBitSet(3) == false)
                {
                    game.markBit(3);
                    state = 1;
                }
                else state = 3;
                break;

		    case 1:
                // The hint animation runs only while waiting for the key.
                animator3.advance(Game.frameMillis);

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
                dirX = dirY = pieceCount;
                currentPlayer = 0;
                cursorRow = 0;
                cursorCol = 0;
                Game.setFlagBytes((byte)2, (byte)-1);

            case 4:
                effectB.rewind();
                effectB.start();
				state = 5;
                break;

			// Elapsed seconds are copied to elapsedSeconds every frame, so the result dialog shows
			// the last value.
			case 5:
                bonusTimer.animate(delta);
                combo = bonusTimer.getUsed() / 1000;
                elapsedSeconds = combo;

                busy = true;
                for (int index5 = 0; index5 < pieceCount; index5++)
                    pieces[index5].animate(delta);

				// pieceCount acts as "nothing picked this frame"; only a select press with hasHint
				// set replaces it.
				byte npos2 = pieceCount;

				if (Game.isKeyPressed(3))
                {
					// Previous column
                    if (cursorCol > 0) cursorCol--;
                    else cursorCol = (byte)(columns - 1);
					hasHint = true;
					effectB.rewind();
					effectB.start();
                }
                else if (Game.isKeyPressed(4))
                {
					// Next column
                    if (cursorCol < columns - 1)
                        cursorCol++;
                    else
                        cursorCol = 0;
					hasHint = true;
					effectB.rewind();
					effectB.start();
				}
                else if (Game.isKeyPressed(1))
                {
					// Previous row
                    if (cursorRow > 0)
                        cursorRow--;
                    else
                        cursorRow = (byte)(rows - 1);
					hasHint = true;
					effectB.rewind();
					effectB.start();
                }
                else if (Game.isKeyPressed(2))
                {
					// Next row
                    if (cursorRow < rows - 1)
                        cursorRow++;
                    else
                        cursorRow = 0;
					hasHint = true;
					effectB.rewind();
					effectB.start();
				}
				else if (Game.isKeyPressed(5))
                {
					// First press only shows the cursor, next ones pick the card
					if (!hasHint) {
						// With 4 columns, row 2 column 1 picks card 2 * 4 + 1 = 9.
						hasHint = true;
					} else npos2 = (byte)(cursorRow * columns +
					                      cursorCol);

					effectB.rewind();
					effectB.start();
				}

                // Do we have a card under cursor?
                if (npos2 < pieceCount &&
                    pieces[npos2].animState == 0)
                {
                    // Only cards in animState 0 can be picked, so a card that is already revealed
                    // or moving is ignored.
                    pieces[npos2].startSlideOut();
					// dirX at or above pieceCount means this is the first card of the pair.
					if (dirX >= pieceCount)
					{
						// Show first card
						dirX = npos2;

						// Play a sound effect when revealing first card
						game.playEffect(26);
                    }
                    else
                    {
                        // Pick a second card
                        dirY = npos2;

						// Show result - cards match or mismatch
						state = 6;
						// The hold timer stays hidden here and is only shown in state 6 after a
						// mismatch, once both cards are fully revealed.
						holdTimer.hide();
						holdTimer.setCapacity(1000);
						moveCount++;

						// Handle both mismatch and match
						if (pieces[dirX].labelMode ==
						    pieces[dirY].labelMode) {

                            // Update pairs count
                            pairsLeft++;

							// Unlock bonus 16 with three pairs in a row
                            if (!Game.hasFlag((byte)16) &&
                                !game.isUnlocked((byte)16) &&
								pairsLeft == 3 && cheated == false)
                            {
								// Bonus 16 needs the third match in a row, no cheating, and
								// neither the flag nor an earlier unlock.
								game.markUnlocked((byte)16);
		    					bonusLog[bonusCount++] = 16;
                            }

                            // Show match effect on the second card
							Game.tileFont.setPosition(0, 1);
							// Restarts the match effect at frame 0 and places it on the second
							// card.
							Game.tileFont.setFrame(0);
                            Game.tileFont.x = pieces[dirY].pos.x;
                            Game.tileFont.y = pieces[dirY].pos.y;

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
				if (hasHint) effectB.advance(delta, null);
                break;

            // The timer keeps running while the pair is resolved.
            case 6:
                bonusTimer.animate(delta);

                // Mismatched cards stay visible for a second
                if (holdTimer.isEnabled())
                {
                    holdTimer.animate(delta);

					// Pair not found - hide two cards again
					if (holdTimer.isDepleted())
					{
						// After the 1000 ms hold, both cards slide back, the picks are cleared and
						// play resumes.
						pieces[dirX].startSlideIn();
	                    pieces[dirY  ].startSlideIn();
						dirX = dirY   = pieceCount;
						state = 5;
					}
                }
                else
                {
                    // Nothing is decided until both cards reach animState 1, fully revealed.
                    if (pieces[dirX].animState == 1 &&
                        pieces[dirY].animState == 1)
                    {
                        if (pieces[dirX].labelMode ==
                            pieces[dirY].labelMode)
                        {
                            // Color both cards in the current player's color
                            Vibration color = currentPlayer == 0 ?
                            Widget2.COLOR_LIGHT : Widget2.COLOR_FACE;

                            // Set color change animation
                            SoundBank fade = new SoundBank(pieces[dirX].colorTo,
                                      color, 500);

                            // Each card gets its own 500 ms colour fade towards the current
                            // player's colour.
                            pieces[dirX].setEffect(fade);
							fade.start();
							SoundBank fade2 = new SoundBank(pieces[dirY].colorTo,
                                      color, 500);
                            pieces[dirY].setEffect(fade2);
							fade2.start();

							// Assumes a win, then returns to play if any card is still in state 0
							// or 2, that is not revealed.
							dirX = dirY = pieceCount;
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
                    pieces[index2].colorTo = color;

                // Play end melody
                game.playSound(11);

                message2 = Game.getText(233);
                ended = true;
                state = 9;
                break;

	        case 8:
				message2 = Game.getText(20);
                ended = false;
				state = 9;
                break;

            // The result dialog always has six entries; entries 4 and 5 stay null unless the game
            // was won without cheating.
            case 9:
                busy = false;

				// Update statistics
				update2();

                // Prepare banner and show it on top of field
                String[] args = new String[6];
                args[0] = Game.getText(190);
                args[1] = message2;
                args[2] = Game.getText(15);
                args[3] = Game.formatTime(elapsedSeconds);
                    
                if (!cheated && bonusEarned)
                {
                    // statsH[3] holds the best memory time in seconds, 0 meaning none yet.
                    if (game.statsH[3] == 0)
                        game.statsH[3] = (short)(elapsedSeconds);
                    else 
						game.statsH[3] = (short)
                        Game.min(game.statsH[3], elapsedSeconds);

                    args[4] = Game.getText(177);
                    args[5] = Game.formatTime(game.statsH[3]);
                }

                game.showDialog(args, null);
                // State 10 waits for the dialog to be dismissed, then state 12 waits for the
                // scroll before leaving.
                state = 10;
				Game.setFlagBytes((byte)2, (byte)-1);
                break;

            case 10:
				// Waits for the result dialog
				if (game.flagsInitialized())
				{
				    game.startScroll();
				    state = 12;
				}
                break;

            case 12:
				// Return to an interface after scrollable is gone
                if (game.isScrollDone())
                    nextScreen();
                break;
        }
    }

}
