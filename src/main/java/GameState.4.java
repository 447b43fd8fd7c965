/**
 * Runs one grid puzzle round as a frame-driven state machine: `updateState3` advances `state` each
 * frame and `paintBoard` draws whatever that state needs. `initLevel` builds the cell widgets and
 * places pieces, and `layoutBoard` then sizes and positions them, so it must run after
 * `initLevel`. During play the player moves a wrapping cursor and then applies one of three
 * actions to the cell under it. A win (no hidden free cells left) leads through state 8, and a
 * loss leads through state 10; both go to a shared summary state, then a scroll, then either
 * `updateFinished` or a prompt handled by `handleInput`. Cursor position, `cells`, `state` and
 * `coinCount` are shared between the painting and update paths.
 */
public final class GameState extends BaseScreen implements ByteConstants {
  /**
   * ST_PLAYING is the input state; ST_HANDLE_KEY applies one chosen action and returns to
   * ST_PLAYING in the same frame; ST_FAILED builds the result summary for both wins (from 8) and
   * losses (from 10).
   */
  private static final byte ST_PLAYING = 5, ST_HANDLE_KEY = 7, ST_FAILED = 11;

  private ItemList menu;
  static SpriteSheet smallFont;
  static SpriteSheet largeFont;
  private byte selectedRow;
  public static byte animFrame;
  private byte cursorIndex;
  private byte neededBeep;
  private boolean paused;
  private SpriteSheet backgroundLayer;
  public SpriteSheet ballLayer;
  private SpriteSheet footer;
  public SpriteSheet backSprite;
  private ListItem cursorSprite;
  private ListItem options;
  public int state;
  private ListItem borderSprite, buttonDown, buttonOk, bonusTimer, background2;
  public boolean isActive;

  private static int levelCount = Game.remapRow.length;
  private int counter;

  private static short[] timeLimits = {1200, 800, 600, 400, 300};
  private static short[][] boardSizes = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};

  private short[] pivotPoints;
  private Cell[] slots;
  private short baseScore;
  private Point anchor;
  private Point[] cellPositions;
  private static byte[] cardColumns;
  private int moveCount;
  private int failCount;
  private Widget2[] pieces;
  private static byte[] gridColsTable, gridRowsTable;
  private static byte[] pieceCounts;

  private BaseScreen board;
  private long lastMoveTime;
  private Widget2[] cells;
  private short cellCount;
  private byte pieceTarget;
  private short maxSpeed;
  private short[] energy;
  private Widget2 cursor2;
  private boolean dead;
  private byte attack;  // action chosen by the last key press
  private boolean hasMoved;
  private int combo;
  public static int coinCount;
  private boolean busy;
  private Sprite animator3;
  private byte mode;
  private SpriteSheet bigLabel;
  private String footerText;
  private static int elapsedSeconds;
  private boolean cheated;
  private byte difficulty;
  private boolean bonusEarned;
  private byte columns, rows;
  private short originX, originY;
  private short cellWidth2, cellHeight;
  private SoundBank effectA, effectB;
  private Widget2 clock2;
  private byte pieceCount;
  private byte currentPlayer;
  private byte cursorCol, cursorRow;
  private boolean hasHint;
  private Widget2 buttonSprite;
  private Widget2 panelView;
  private Widget2 countdown;
  private static int completion;
  private boolean endShown;
  private static Widget2 hintTimer;
  private short areaX, areaY;
  private short areaWidth, areaHeight;
  private static boolean resultWon;
  private static Game game;


  private void paintBoard(TranslatedGraphics gfx) {
    paintBackdrop(gfx);


    gfx.setColor(0x000000);
    // Outlines a fixed 6x6 cell frame, centred horizontally in the area, one pixel outside the
    // cell region that starts at y = 60.
    gfx.drawRect(areaX + ((areaWidth - (cellWidth2 * 6)) >> 1) - 1, 59, (cellWidth2 * 6) + 2, (cellHeight * 6) + 2);


    int y = 60;
    // Rows before topRow or after bottomRow are filled completely with dark panels. For example,
    // rows = 2 gives topRow = 2 and bottomRow = 2, so every row except row 2 is filled.
    int topRow = (6 - rows) >> 1;
    int bottomRow = 6 - topRow - rows;
    for (int row = 0; row < 6; row++) {
      if (row < topRow || row > bottomRow) {

        int x = areaX + ((areaWidth - (cellWidth2 * 6)) >> 1);
        for (int i = 0; i < 6; i++) {


          // The clip test skips panels outside the area being repainted, so partial repaints draw
          // only the affected cells.
          if (gfx.intersectsClip(x, y, x + cellWidth2, y + cellHeight)) {

            Widget2.drawBevelPanel(gfx, new Point(x, y), cellWidth2, cellHeight, Widget2.COLOR_DARK);
          }
          x += cellWidth2;
        }
      } else if (columns < 6) {
        int x = areaX + ((areaWidth - (cellWidth2 * 6)) >> 1);
        for (int i = 0; i < 6; i++) {

          if (gfx.intersectsClip(x, y, x + cellWidth2, y + cellHeight)) {

            Widget2.drawBevelPanel(gfx, new Point(x, y), cellWidth2, cellHeight, Widget2.COLOR_DARK);
          }
          x += cellWidth2;
        }
        // In partial rows, six panels are drawn from the left edge, x then jumps past `columns`
        // cell widths, and six more panels follow; each one is still filtered by the clip test.
        x += cellWidth2 * columns;
        for (int i = 0; i < 6; i++) {
          if (gfx.intersectsClip(x, y, x + cellWidth2, y + cellHeight)) {

            Widget2.drawBevelPanel(gfx, new Point(x, y), cellWidth2, cellHeight, Widget2.COLOR_DARK);
          }
          x += cellWidth2;
        }
      }

      y += cellHeight;
    }

    for (int i = 0; i < pieceCount; i++) {


      // Each piece is tested against the clip using the position of its first frame and one cell's
      // size.
      if (gfx.intersectsClip(pieces[i].getX(0), pieces[i].getY(0), pieces[i].getX(0) + cellWidth2, pieces[i].getY(0) + cellHeight)) {
        pieces[i].paintAnimated(gfx);
      }
    }
    // The cursor outline shows only in ST_PLAYING and only while `effectB` is idle; every cursor
    // move rewinds and replays `effectB`, so the outline is hidden briefly after each move.
    if (hasHint && !effectB.isPlaying() && state == 5) {


      // Outline thickness is the average of the loader's left and right values divided by 128,
      // with a minimum of 1. For example, left 256 and right 256 give 256 >> 7 = 2.
      int lw = Game.max(((game.resourceLoader.left + game.resourceLoader.right) >> 1) >> 7, 1);
      for (int i = 0; i < lw; i++) {

        gfx.setColor(currentPlayer == 0 ? Widget2.COLOR_HIGHLIGHT : Widget2.COLOR_AMBER);
        // Each pass insets the rectangle by i on every side, so lw nested rectangles form one
        // thick border.
        gfx.drawRect((originX + cursorCol * cellWidth2) + i, (originY + cursorRow * cellHeight) + i, cellWidth2 - (i << 1), cellHeight - (i << 1));
      }
    }


    Game.tileFont.update();


    // State 10 hands painting to `game`; otherwise, while `busy` is set during play, a status line
    // shows the two counters and the elapsed countdown time.
    if (state == 10) {
      game.paint(gfx);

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
      Game.fillBackground(0, 0, 240, 320, 0, 192);


      Game.menuFont.setStyle(1);
      Game.menuFont.drawText(Game.currentGraphics, Game.getText(5), 120, 20, 17);
      Game.menuFont.setStyle(0);


      String str = Game.getText(222);


      short[] lineInfo = Game.menuFont.wrapText(str, 220, false);


      int i = 50;


      Game.menuFont.drawWrapped(Game.currentGraphics, str,
              lineInfo, 120, i, 0, -1, 17, -1);
      // The text block needs n line heights plus n - 1 gaps, plus a 20 px margin. For example, 3
      // lines of height 12 with spacing 2 move i from 50 to 50 + 36 + 4 + 20 = 110.
      i += lineInfo[0] * Game.menuFont.getHeight() + (lineInfo[0] - 1) * Game.menuFont.getSpacing() + 20;
      Sprite sprite = animator3;
      sprite.x = 120;
      sprite.y = i;
      // The intro animation is repositioned and reset on every paint, while `updateState3`
      // advances it in state 1.
      animator3.reset();


      game.drawCentered(Game.currentGraphics, Game.getText(209), 120, 290, 3);

    } else if (state == 12 &&
            game.isScrollDone()) {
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
      int first = Game.randomBelow(count);
      int second = Game.randomBelow(count);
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
    combo = 0;
    setupScene(false, false, 0, 0);


    String str = Game.getText(6);


    hintTimer.setText(str);


    clock2 = new Widget2(0, 0);


    cursor2 = new Widget2(0, 0);
    cursor2.setCapacity(0);
    cursor2.show();


    columns = gridColsTable[difficulty - 1];
    rows = gridRowsTable[difficulty - 1];


    cellCount = (short) (columns * rows);
    pieceTarget = pieceCounts[difficulty - 1];


    // `coinCount` starts at the piece total, and the mark actions in state 7 raise and lower it
    // from there.
    coinCount = pieceTarget;


    // `maxSpeed` counts the cells that hold no piece. For example, 8x8 with 10 pieces gives 54;
    // the reveal action declares a win when it reads 0.
    maxSpeed = (short) (cellCount - pieceTarget);


    // Both entries get half the piece target plus one (10 pieces give 6), so `energy` must already
    // hold at least two slots.
    energy[0] = energy[1] = (short) ((pieceTarget >> 1) + 1);


    game.stopScroll();

    // State -1 makes `updateState3` wait until the scroll started elsewhere has finished before
    // play can begin.
    state = -1;

    hasHint = true;
    attack = 0;

    hasMoved = false;

    panelView = null;

    buttonSprite = null;


    new Point();


    // The new board is stored in `board` before it is attached, because the cells, the two strips
    // and the layout all refer to it.
    attachBoard(board = new BaseScreen(false), -52);


    cells = new Widget2[cellCount];


    for (int i = 0; i < cellCount; i++) {
      cells[i] = new Widget2(6, bigLabel, Game.textFont);
    }


    // `cells` must be fully allocated before pieces are placed, and `placeMines` runs once per
    // piece.
    for (int i = 0; i < pieceTarget; i++) {
      placeMines();
    }
    dumpCellCounts();
    // The two strip widgets are only added here; `layoutBoard` gives them their bounds later.
    buttonSprite = new Widget2(2, true, (byte) 0, (byte) 12);
    panelView = new Widget2(2, false, (byte) 0);
    board.add(buttonSprite);
    board.add(panelView);
    hintTimer.setEffect(effectA = new SoundBank(600, 200, true));
    effectB = new SoundBank(0, 500, true);
  }


  /**
   * Chooses cell size from the area's orientation. Each size is clamped between the padded and
   * half limits, and the pixel width and height are always whole multiples of a cell.
   */
  private void layoutBoard() {
    if (areaHeight >= areaWidth) {
      cellWidth2 = (short) Game.clamp(areaWidth / columns, paddedWidth(), halfWidth());
      board.pixelWidth = (cellWidth2 * columns);
      board.viewWidth = Game.min(board.pixelWidth, (areaWidth / cellWidth2) * cellWidth2);
      // The shift binds after the subtraction, so each term is a halved slack. Taking the larger
      // one centres the view, and when the board is wider than the area the view-based offset
      // wins.
      board.viewPosition.x = (areaX + Game.max(areaWidth - board.viewWidth >> 1, areaWidth - board.pixelWidth >> 1));

      cellHeight = (short) Game.clamp((areaHeight - 10) / rows, paddedHeight(), halfHeight());
      board.pixelHeight = (cellHeight * rows);
      ((Widget) board).innerHeight = Game.min(board.pixelHeight, (((areaHeight - 10) / cellHeight) * cellHeight));

      // Only a quarter of the vertical slack goes above the board, so it sits closer to the top
      // than to the bottom.
      int space = areaHeight - ((Widget) board).innerHeight;
      board.viewPosition.y = (areaY + space / 4);
    } else {

      cellHeight = (short) Game.clamp(areaHeight / rows, paddedHeight(), halfHeight());
      board.pixelHeight = (cellHeight * rows);
      board.viewPosition.y = (areaY + Game.max(0, areaHeight - board.pixelHeight >> 1));
      ((Widget) board).innerHeight = Game.min(board.pixelHeight, areaHeight);


      cellWidth2 = (short) Game.clamp(areaWidth / rows, paddedWidth(), halfWidth());
      board.pixelWidth = (cellWidth2 * columns);
      board.viewWidth = Game.min(board.pixelWidth, areaWidth);
      // In this branch the view is centred on a 240 px width and ignores `areaX`; as above, the
      // shift applies to the whole difference.
      board.viewPosition.x = 240 - board.viewWidth >> 1;
    }

    // Cells are laid out row-major, so index = row * columns + col, the same mapping state 7 uses
    // to find the cursor's cell.
    int i = 0;
    for (int j = 0; j < rows; j++) {
      for (int k = 0; k < columns; k++) {
        cells[i].cellPosition.x = k * cellWidth2 + board.viewPosition.x;
        cells[i].cellPosition.y = j * cellHeight + board.viewPosition.y;
        cells[i].width = cellWidth2;
        ((Widget) cells[i]).innerHeight = cellHeight;
        i++;
      }
    }
    // `buttonSprite` becomes a 5 px strip along the top of the view and `panelView` a 5 px strip
    // along its right edge.
    buttonSprite.setBounds(board.viewPosition.x, board.viewPosition.y, board.viewWidth, 5);

    panelView.setBounds(board.viewPosition.x + board.viewWidth, board.viewPosition.y, 5, ((Widget) board).innerHeight);

    board.refresh();

    Game.setFlagBytes((byte) 2, (byte) -1);
  }


  /**
   * Called once per frame. Most states do their work and set the next state, which takes effect on
   * the following frame; case 3 falls through into case 4 within the same frame.
   */
  private void updateState3(int frame) {

    buttonSprite.animate(frame);
    panelView.animate(frame);


    switch (state) {


      case -1:
        if (game.isScrollDone()) {
          state = 0;
          busy = false;
        }
        break;


      case 0:
        // Bit 4 records that the intro has been shown, so only the first round passes through
        // state 1.
        if (!game.isBitSet(4)) {
          game.markBit(4);
          state = 1;
          mode = 0;
          break;
        }
        state = 3;
        break;


      case 1:
        animator3.advance(Game.frameMillis);

        // Key 5 is needed twice here: the first press moves `mode` from 0 to 1, and the second
        // starts play.
        if (Game.isKeyPressed(5)) {
          if (mode == 0) {
            mode = 1;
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
        // `effectB` and shows the clock.
        dead = true;

        Game.setFlagBytes((byte) 2, (byte) -1);
        // falls through


      case 4:
        effectB.rewind();
        effectB.play();
        clock2.show();
        state = ST_PLAYING;
        break;


      case ST_PLAYING:
        // Cursor movement with wraparound, then the action keys.
        busy = true;
        clock2.animate(frame);
        // `combo` holds the whole seconds used on `clock2`.
        combo = clock2.getUsed() / 1000;

        boolean newPress = Game.isValidKey(Game.firstPressedKey());
        boolean held = Game.isValidKey(Game.lastHeldKey());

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
            hasHint = true;
            effectB.rewind();
            effectB.play();
          } else if (Game.isKeyHeld(4) || Game.isKeyHeld(9) || Game.isKeyHeld(15)) {

            if (cursorCol < columns - 1) {
              cursorCol++;
            } else {
              cursorCol = 0;
            }
            hasHint = true;
            effectB.rewind();
            effectB.play();
          }

          if (Game.isKeyHeld(1) || Game.isKeyHeld(7) || Game.isKeyHeld(9)) {

            if (cursorRow > 0) {
              cursorRow--;
            } else {
              cursorRow = (byte) (rows - 1);
            }
            hasHint = true;
            effectB.rewind();
            effectB.play();
          } else if (Game.isKeyHeld(2) || Game.isKeyHeld(13) || Game.isKeyHeld(15)) {

            if (cursorRow < rows - 1) {
              cursorRow++;
            } else {
              cursorRow = 0;
            }
            hasHint = true;
            effectB.rewind();
            effectB.play();
          }
        }

        if (hasHint) {
          effectB.update(frame, null);


          // The scroll target is the cursor cell's left edge plus two cells, minus the current
          // scroll position and half the view; this difference is passed to scrollTo on both axes.
          Point offset = new Point((cursorCol * cellWidth2 + (cellWidth2 << 1)) - (board.scrollPosition.x + (board.viewWidth >> 1)), (cursorRow * cellHeight + (cellHeight << 1)) - (board.scrollPosition.y + (((Widget) board).innerHeight >> 1)));


          board.scrollTo(new Point(offset.x, offset.y));
        }


        // Keys 5, 16 and 17 select actions 0, 1 and 2; each break ends the frame so that only one
        // action is queued.
        if (Game.isKeyPressed(5)) {
          attack = 0;
          state = ST_HANDLE_KEY;
          break;
        }
        if (Game.isKeyPressed(16)) {
          attack = 1;
          state = ST_HANDLE_KEY;
          break;
        }
        if (Game.isKeyPressed(17)) {
          attack = 2;
          state = ST_HANDLE_KEY;
          break;
        }


        if (Game.isKeyPressed(17)) {
          attack = 2;
          state = ST_HANDLE_KEY;
        }
        break;


      case 7:
        state = ST_PLAYING;
        // `state` is reset to ST_PLAYING first, so every path below returns to play unless it sets
        // another state.
        int n = cursorRow * columns + cursorCol;
        if (n >= 0 && n < cellCount) {

          switch (attack) {

            case 0:
              // Reveal acts only on cells not in states 1, 4 or 5; for any other cell the method
              // returns with nothing changed.
              if (cells[n].state != 4 && cells[n].state != 5 && cells[n].state != 1) {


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
                if (maxSpeed == 0) {

                  for (int i = 0; i < cellCount; i++) {
                    if (cells[i].state != 1) {
                      cells[i].state = 4;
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
              switch (cells[n].state) {

                case 4:
                case 5:
                  cells[n].state = 0;
                  coinCount++;
                  break;


                case 6:
                case 0:
                  coinCount--;
                  hasMoved = true;
                  game.playEffect(32);
                  cells[n].state = (currentPlayer == 0) ? (byte) 4 : (byte) 5;
                  break;
              }

              break;


            case 2:
              // Action 2 moves between 0 and 6; a cell in state 4 also becomes 6 and returns its
              // count, and cells in state 5 are left unchanged.
              switch (cells[n].state) {


                case 6:
                  cells[n].state = 0;
                  break;


                case 0:
                  hasMoved = true;
                  cells[n].state = 6;
                  game.playEffect(33);
                  break;


                case 4:
                  hasMoved = true;
                  cells[n].state = 6;
                  coinCount++;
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
      // round without cheating earned the bonus.
      case ST_FAILED:
        busy = false;


        elapsedSeconds = clock2.getUsed() / 1000;


        update2();


        String[] lines = new String[6];


        lines[0] = Game.getText(190);
        lines[1] = footerText;


        lines[2] = Game.getText(15);
        lines[3] = Game.formatTime(elapsedSeconds);
        if (!cheated) {
          if (bonusEarned) {

            // A stored value of 0 means no record yet, so the first win always stores its time;
            // after that the smaller time is kept (a record of 95 and a run of 80 give 80).
            game.statsH[4] = (short) ((game.statsH[4] == 0) ? elapsedSeconds : Game.min(game.statsH[4], elapsedSeconds));


            lines[4] = Game.getText(177);
            lines[5] = Game.formatTime(game.statsH[4]);
          }
        }

        game.showMenu(lines, null);
        state = 12;

        Game.setFlagBytes((byte) 2, (byte) -1);
        break;


      case 12:
        // Waits until `game` is ready before starting the closing scroll.
        if (game.isReady()) {
          game.startScroll();
          state = 14;
        }
        break;

      case 13:
        clock2.animate(frame);
        if (Game.isKeyPressed(19)) {
          if (clock2.isDepleted()) {
            ((Widget) null).visible = false;
            this.board.visible = true;


            // Refills the clock only after it has run out and key 19 is pressed: 10000 at
            // difficulty 2, 15000 at difficulty 3, and 20000 for any other difficulty.
            clock2.setCapacity((difficulty == 2) ? 10000 : ((difficulty == 3) ? 15000 : 20000));
            clock2.show();
            state = ST_PLAYING;
          }
        }
        break;

      case 14:

      {
        buttonSprite.visible = false;
        panelView.visible = false;


        if (!game.isScrollDone()) {
          break;
        }

        // A won round, or one finished at 100 percent completion without cheating, goes straight
        // to updateFinished; any other round shows a prompt and moves to state 15.
        if (resultWon || (!cheated && completion == 100)) {
          updateFinished();
          break;
        }
        game.showPrompt(Game.getText(213), game.optionFlags, 0);
        Game.setFlagBytes((byte) 0, (byte) -1);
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

}
