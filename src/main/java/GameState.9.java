/*
 * Paints whichever screen the static currentState selects and frees the resources that screen
 * used. paint dispatches on currentState. The level screen (state 6) further dispatches on the
 * static level, then on the instance field state, to draw one of several boards, their help pages
 * and their fade-outs. Menus, fonts and sprite sheets are shared through static fields such as
 * activeMenu, cachedFont and the font sheets, together with the static flags dialogState,
 * confirmState and confirming. releaseResources reads the same currentState, so it frees what the
 * painting code for that state was using. update only clears the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most fields hold sprites, fonts and layout numbers that paint reads for one state or level only;
 * a field used by one state is not assumed to be loaded in another.
 */
public final class GameState extends BaseScreen implements ByteConstants {
    private ItemList menu;
    static SpriteSheet smallFont;
    static SpriteSheet largeFont;
    /**
     * Sub-screen of state 1: 0 shows the smallFont picture with wrapped text 238, while 1 and 2
     * show only the largeFont picture.
     */
    private byte phase;
    /**
     * Zero means the state 4 menu is drawn with its backdrop and footer frames; any other value
     * draws heading text 189 above the menu instead.
     */
    public static byte animFrame;
    private byte subPhase;
    private byte nextPhase;
    private boolean phaseDone;
    public SpriteSheet backdrop;
    private SpriteSheet backSprite;
    public SpriteSheet backgroundSheet;
    private SpriteSheet iconSheet;
    public SpriteSheet footer;
    private ListItem buttonOk;
    private ListItem buttonRetry;
    private ListItem backButton;
    private ListItem continueButton;
    public int state;
    private ListItem creditsButton;
    private ListItem smallButton;
    private ListItem buttonDown;
    private ListItem hintItem;
    private ListItem footerItem;
    public boolean isActive;
    private boolean scrollMode;
    private int scrollOffset;
    private int visibleLines;
    private String title;
    /**
     * Line data returned by wrapText; paint treats the first entry as the line count when it works
     * out text heights.
     */
    private short[] sizes;
    private static boolean hasProgress;
    private ItemList listMenu;
    private int pageIndex;
    private int pageTextBase;
    private int pageCount;
    private int pageType;
    private String[] labels;
    private Sprite arrowPrev;
    private Sprite arrowNext;
    public static boolean confirming = false;
    private String numberText;
    private int hasMessageState;
    private byte selectedRow;
    /**
     * State 5 sub-screen: 0 paints activeMenu, 1 shows the details of the selected row, 2 shows
     * the turn result; -1 matches none of these cases.
     */
    private static int dialogState = -1;
    private ListItem activeItem;
    /**
     * State 9 sub-screen: 2 draws the two-line message box, 1 and 4 hide the menu, and every other
     * value, including the initial -1, draws heading 92 and the menu.
     */
    private static int confirmState = -1;
    private int boxHeight;
    private int boxTop;
    private Sprite cursor;
    private static short[] timeLimits = { 1200, 800, 600, 400, 300 };
    private static short[][] boardSizes = { { 160, 350 }, { 160, 350 }, { 160,
            350 }, { 160, 350 }, { 160, 350 } };
    private short cellWidth;
    /**
     * x positions for the level 0 grid: even indices are divider positions and odd indices 1, 3
     * and 5 are the centres of the three columns.
     */
    private short[] columnWidths;
    /**
     * y positions for the level 0 grid: indices 3 and 6 are divider rows and 1, 4 and 7 (row * 3 +
     * 1) are the centres of the three rows.
     */
    private short[] pivotPoints;
    private short columnSpacing;
    private short rowSpacing;
    private SpriteSheet hintFont;
    /**
     * Nine board cells in row-major order, read as slots[row * 3 + col]; kind selects how a cell
     * is drawn and owner selects its frame.
     */
    private Cell[] slots;
    private byte cursorCell;
    private Widget2 ball;
    private String hintText;
    private Point anchor;
    private Point[] cellPositions;
    private int combo;
    private int bombCount;
    private String message;
    private static byte[] cardColumns;
    private Image background;
    private Widget2[] tiles;
    private Widget2 boss;
    /**
     * Index into tiles of the selected tile on the level 2 board; row and column come from
     * division and remainder by columns.
     */
    private byte cursor3;
    private SoundBank connectorLine;
    private Sprite arrowUp;
    private Sprite arrowDown;
    private Sprite arrowLeft;
    private Sprite arrowRight;
    private int byteCount;
    public static int coinCount;
    private boolean busy;
    private Sprite animator3;
    private Widget2 blinkTimerA;
    private Widget2 blinkTimerB;
    public static byte level;
    private byte columns;
    private short originX, originY;
    private short boardWidth, boardHeight;
    private short cellWidth2;
    private short cellHeight;
    /**
     * Border thickness around the level 2 board; each of the nested rings is a quarter of it
     * thick.
     */
    private short hintOffsetX, hintOffsetY;
    private byte tileCount;
    private byte pieceCount;
    private Widget2 cursorSprite2;
    private Widget2 panelView;
    public LevelScene boardView;
    public static SpriteSheet smallFont2;
    private boolean cameraEnabled;
    /**
     * Progress numerator for the loading bar of state 10; stepLimit is the denominator and must
     * not be zero when that state paints.
     */
    private int loadedCount;
    private int stepLimit;
    private static SpriteSheet menuSheet;
    private static SpriteSheet buttonSprite2;
    private static SpriteSheet altLayer;
    private static Sprite bgMover;
    private static Sprite bottomTicker;
    private static Game game;
    public static SpriteSheet cachedFont;
    private static ItemList activeMenu;
    public static int currentState;
    private static String[] cachedLabels;
    private static String[] cachedNames;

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
            game.flushFrame();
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
            drawBoard(gfx);
            break;
        case 3:
            paintBackground(gfx);
            if (this.menu.visible) {
                this.menu.paint(gfx);
            } else {
                game.flushFrame();
            }
            break;

        case 4:
            paintBackground(gfx);

            // The heading is drawn with capacity 1 and capacity is then reset to 0, so later text
            // on this frame uses the default setting.
            if (GameState.animFrame != 0) {
                Game.menuFont.setCapacity(1);
                Game.menuFont.drawText(Game.currentGraphics, Game.getText(189), 120, 20, 3);
                Game.menuFont.setCapacity(0);
            }

            if (this.menu.visible) {
                // Without a heading, footer frame 5 goes under the menu and footer frame 4 goes
                // over it, with the cursor drawn last so it stays visible.
                if (GameState.animFrame == 0) {
                    this.backdrop.drawFrame(Game.currentGraphics, 0, 2, 1, 0, 0, 0);
                    this.footer.drawFrame(Game.currentGraphics, 6, 30, 352, 0, 0, 0);
                    this.footer.drawFrame(Game.currentGraphics, 5, 145, 19, 0, 0, 0);
                }
                this.menu.paint(gfx);
                if (GameState.animFrame == 0) {
                    this.footer.drawFrame(Game.currentGraphics, 4, 145, 19, 0, 0, 0);
                    this.menu.paintCursor(gfx, this.menu.top);
                }
            } else {
                game.flushFrame();
            }
            break;
        case 5:
            paintBackground(gfx);

            Game.drawHeading(Game.textFont, Game.getText(27));
            Game.gameState.backgroundSheet.drawFrame(Game.currentGraphics, 8, 120, 36, 0, 0, 0);

            Game.menuFont.setCapacity(1);
            Game.menuFont.drawText(Game.currentGraphics, Game.getText(97), 120, 20, 3);
            Game.menuFont.setCapacity(0);

            // Only the detail view (dialogState 1) passes -1 as the first flag byte; the list and
            // the turn result both pass 0.
            if (GameState.dialogState == 1) {
                Game.setFlagBytes((byte) -1, (byte) 1);
            } else {
                Game.setFlagBytes((byte) 0, (byte) 1);
            }

            switch (GameState.dialogState) {
            case 0:
                GameState.activeMenu.paint(gfx);
                break;

            case 1: {
                this.selectedRow += game.countBytesInRange((byte) 0, this.selectedRow,
                        ByteConstants.emptyBytesA);
                // The row shown comes from the menu's current selection, and text ids 98, 116 and
                // the unlock text are all offset by that row.
                this.selectedRow = (byte) GameState.activeMenu.getSelectedIndex();

                Game.menuFont.setCapacity(1);
                final String heading = Game.getText(98 + this.selectedRow);
                final short[] headingLines = Game.menuFont.wrapText(heading, 153, false);
                Game.menuFont.drawText(Game.currentGraphics, heading, headingLines,
                        120, 46, 0, -1, 17, -1);
                Game.menuFont.setCapacity(0);

                // Height of the wrapped heading is lines * charWidth + (lines - 1) * spacing, plus
                // a 5-pixel gap. For example, 2 lines with charWidth 14 and spacing 2 give 46 + 28
                // + 2 + 5 = 81.
                int top = 46 + (headingLines[0] * Game.menuFont.getCharWidth()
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

                Game.textFont.setCapacity(1);
                Game.textFont.drawText(Game.currentGraphics, Game.getText(134), 47, top, 20);
                Game.textFont.setCapacity(0);

                top += Game.textFont.getHeight() + 5;

                // Text 226 and the row's unlock text are joined into one string, each preceded by
                // an inline marker sequence, so that they wrap as a single paragraph.
                final String unlockText = new StringBuffer().append("\\1")
                        .append(Game.getText(226)).append("\\0")
                        .append(Game.getText(getUnlockTextId(this.selectedRow))).toString();
                final short[] unlockLines = Game.textFont.wrapText(unlockText, 150, false);
                Game.textFont.drawText(Game.currentGraphics, unlockText, unlockLines,
                        47, top, 0, -1, 20, -1);

                top += unlockLines[0] * Game.textFont.getCharWidth()
                        + (unlockLines[0] - 1) * Game.textFont.getSpacing();

                // The height left for the centred text is bottom - (top - 66) - 30. With a frame 8
                // height of 200 (bottom 196) and top 120, that gives 196 - 54 - 30 = 112.
                final int bottom = this.backgroundSheet.getTileHeight(8) - 4;
                this.drawCenteredText(top, bottom - (top - 66) - 30, this.selectedRow);
                break;
            }

            case 2:
                this.drawTurnResult();
                break;
            }
            break;
        case 6: {
            cameraEnabled = false;
            // While the scroll transition runs, the screen is blacked out and only a band is
            // clipped. When opening, the band shrinks from both edges as scrollPosition grows.
            // Otherwise it is a band of height 2 * scrollPosition around the midpoint. For
            // example, with min 0, max 320 and position 40, opening gives y 40 with height 240,
            // and closing gives y 120 with height 80.
            if (!game.isScrollDone()) {
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                if (Game.scrollOpening) {
                    gfx.pushClip(0, Game.scrollMin + Game.scrollPosition,
                            240, Game.scrollMax - 2 * Game.scrollPosition);
                } else {
                    gfx.pushClip(0, (Game.scrollMin + Game.scrollMax >> 1) - Game.scrollPosition,
                            240, 2 * Game.scrollPosition);
                }
            }

            paintBackground(gfx);
            switch (GameState.level) {
            case 0: {
                // State 12 of level 0 is a plain filled screen with no board.
                if (this.state == 12) {
                    gfx.setColor(2771578);
                    gfx.fillRect(0, 0, 240, 320);
                    game.flushFrame();
                    break;
                }
                // Two horizontal bars at pivot rows 3 and 6 and two vertical bars at column
                // positions 2 and 4 divide the area into the 3 by 3 board.
                gfx.setColor(15048727);
                gfx.fillRect(this.columnWidths[0], this.pivotPoints[3], this.columnSpacing, this.cellWidth);
                gfx.fillRect(this.columnWidths[0], this.pivotPoints[6], this.columnSpacing, this.cellWidth);
                gfx.fillRect(this.columnWidths[2], this.pivotPoints[0], this.cellWidth, this.rowSpacing);
                gfx.fillRect(this.columnWidths[4], this.pivotPoints[0], this.cellWidth, this.rowSpacing);
                this.drawLayer(gfx, -6);

                final int tileHeight = this.hintFont.getTileHeight(1);
                // The bounce offset is non-zero only in states 7, 9 and 11. For a non-negative
                // count, getUsed() << 6 >> 8 is getUsed() / 4, so 400 becomes sine index 100,
                // scaled by the tile height.
                final int bounce = this.state != 7 && this.state != 9 && this.state != 11 ? 0
                        : Game.sinLookup(this.ball.getUsed() << 6 >> 8) * tileHeight >> 18;

                for (int col = 0; col < 3; col++) {
                    for (int row = 0; row < 3; row++) {
                        // The anchor is reset to the cell centre on every pass, because the bounce
                        // step below moves its y for kind 8 cells.
                        this.anchor.set(this.columnWidths[(col << 1) + 1],
                                this.pivotPoints[row * 3 + 1]);
                        int frame = -1;
                        int shadow = -1;

                        // Kinds not listed here leave both frame and shadow at -1, so nothing is
                        // drawn for that cell.
                        switch (this.slots[row * 3 + col].kind) {
                        case 1:
                            frame = this.slots[row * 3 + col].owner != 0 ? 0 : 3;
                            break;

                        case 2:
                        case 8:
                        case 16:
                            // A kind 2 cell is drawn without its shadow until the ball count
                            // passes 500 for owner 0 or 750 for owner 1; other owners never get
                            // one. Kinds 8 and 16 always get a shadow. For example, owner 1 at a
                            // count of 600 still has no shadow.
                            if (this.slots[row * 3 + col].kind == 2
                                    && (this.slots[row * 3 + col].owner != 0 || this.ball.getUsed() <= 500)
                                    && (this.slots[row * 3 + col].owner != 1 || this.ball.getUsed() <= 750)) {
                                frame = this.slots[row * 3 + col].owner != 0 ? 0 : 3;
                                break;
                            }
                            shadow = this.slots[row * 3 + col].owner != 0 ? 2 : 1;
                            frame = this.slots[row * 3 + col].owner != 0 ? 0 : 3;
                            break;
                        }

                        if (shadow != -1) {
                            this.hintFont.drawFrame(Game.currentGraphics, shadow,
                                    this.anchor.x - 15, this.anchor.y - 5, 0, 0, 0);
                        }

                        if (frame != -1) {
                            if (this.slots[row * 3 + col].kind == 8) {
                                // Only kind 8 cells are lifted, by the absolute bounce value, so
                                // the piece rises but never sinks below its resting place.
                                this.anchor.y -= Game.absValue(bounce);
                            }
                            this.hintFont.drawFrame(Game.currentGraphics, frame,
                                    this.anchor.x - 15, this.anchor.y - 5, 0, 0, 0);
                        }
                        // The cursor frame is drawn only while pieceCount is zero, over the cell
                        // whose row * 3 + col index equals cursorCell.
                        if (this.pieceCount == 0 && row * 3 + col == this.cursorCell) {
                            this.hintFont.drawFrame(Game.currentGraphics, 4,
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
                    Game.textFont.drawText(Game.currentGraphics, Game.formatTime(this.byteCount),
                            121, 292, 20);
                }

                // Help page: a backdrop over the board, title 2 and wrapped help 219, with the
                // animated example 20 pixels below the text and prompt 209 near the bottom. The
                // break skips the fade fill.
                if (this.state == 1) {
                    Game.drawBackdrop(0, 0, 240, 320, 0, 192);
                    Game.menuFont.setCapacity(1);
                    Game.menuFont.drawText(Game.currentGraphics, Game.getText(2), 120, 20, 17);
                    Game.menuFont.setCapacity(0);

                    final String help = Game.getText(219);
                    final short[] lines = Game.menuFont.wrapText(help, 220, false);
                    Game.menuFont.drawText(Game.currentGraphics, help, lines, 120, 50, 0, -1, 17, -1);
                    final int top = 50 + (lines[0] * Game.menuFont.getCharWidth()
                            + (lines[0] - 1) * Game.menuFont.getSpacing() + 20);
                    this.animator3.x = 120;
                    this.animator3.y = top;
                    this.animator3.advance();

                    game.drawMessage(Game.currentGraphics, Game.getText(209), 120, 290, 3);
                    break;
                }

                // Once the scroll has finished in state 11, the whole screen is painted black so
                // the board no longer shows.
                if (this.state == 11 && game.isScrollDone()) {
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
                    game.flushFrame();
                    break;
                }

                this.boardView.paintContent(gfx);
                this.cursorSprite2.paintContent(gfx);
                this.panelView.paintContent(gfx);

                // In state 2 the board is covered with frame 0 of smallFont2, stepping by its tile
                // size in both directions; boardView.columns and height serve as the clip size and
                // as the loop limits.
                if (this.state == 2) {
                    // tile the board area with the pattern sprite
                    final Graphics graphics = Game.currentGraphics;
                    final int left = this.boardView.position.x;
                    final int top = this.boardView.position.y;
                    final int right = this.boardView.columns;
                    final int bottom = ((Widget) this.boardView).height;
                    final int tileWidth = GameState.smallFont2.getTileWidth(0);
                    final int tileHeight = GameState.smallFont2.getTileHeight(0);
                    graphics.setClip(left, top, right, bottom);
                    for (int x = left; x < right; x += tileWidth) {
                        for (int y = top; y < bottom; y += tileHeight) {
                            GameState.smallFont2.drawFrame(graphics, 0, x, y, 0, 0, 0);
                        }
                    }
                }

                // States 0 and 13 show the overlay; every other state shows the bomb timer and
                // coin count at the bottom when busy.
                if (this.state != 0 && this.state != 13) {
                    if (this.busy) {
                        Game.textFont.drawText(Game.currentGraphics,
                                new StringBuffer().append(Game.getText(14))
                                        .append(Game.formatTime(this.bombCount)).toString(),
                                30, 305, 20);
                        Game.textFont.drawText(Game.currentGraphics,
                                new StringBuffer().append(Game.getText(217)).append(" ")
                                        .append(String.valueOf(GameState.coinCount)).toString(),
                                130, 305, 20);
                    }
                } else {
                    game.paintOverlay(gfx);
                }

                if (this.state == 1) {
                    Game.drawBackdrop(0, 0, 240, 320, 0, 192);
                    Game.menuFont.setCapacity(1);
                    Game.menuFont.drawText(Game.currentGraphics, Game.getText(3), 120, 20, 17);
                    Game.menuFont.setCapacity(0);

                    final String help = Game.getText(220);
                    final short[] lines = Game.menuFont.wrapText(help, 220, false);
                    Game.menuFont.drawText(Game.currentGraphics, help, lines, 120, 50, 0, -1, 17, -1);
                    // Same layout as the level 0 help page, with title 3 and help 220.
                    final int top = 50 + (lines[0] * Game.menuFont.getCharWidth()
                            + (lines[0] - 1) * Game.menuFont.getSpacing()) + 20;
                    this.animator3.x = 120;
                    this.animator3.y = top;
                    this.animator3.advance();

                    game.drawMessage(Game.currentGraphics, Game.getText(209), 120, 290, 3);
                    break;
                }
                if (this.state == 14 && game.isScrollDone()) {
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
                    Game.currentGraphics.drawImage(this.background, this.originX, this.originY, 0);
                }
                // Each ring is a quarter of the border thick, and each step moves in by that much
                // on every side. With hintOffsetX 8, the outer box starts 8 pixels left of originX
                // and is boardWidth + 16 wide; after four steps of 2 it lines up exactly with the
                // board.
                final int frameX = this.hintOffsetX >> 2;
                final int frameY = this.hintOffsetY >> 2;
                int x = this.originX - this.hintOffsetX;
                int y = this.originY - this.hintOffsetY;
                int width = this.boardWidth + (this.hintOffsetX << 1);
                int height = this.boardHeight + (this.hintOffsetY << 1);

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
                        this.hintOffsetX, this.hintOffsetX, this.hintOffsetY, this.hintOffsetY);

                gfx.setColor(6186942);
                gfx.fillRect(x, y, width, height);

                this.drawLayer(gfx, -21);
                this.drawLayer(gfx, -22);

                // Arrows are hidden in states 13 and 14 and while connectorLine exists but is not
                // yet loaded.
                if (this.state != 13 && this.state != 14
                        && (this.connectorLine == null || this.connectorLine.isLoaded())) {
                    gfx.setColor(65280);
                    final int tileX = this.tiles[this.cursor3].position.x;
                    final int tileY = this.tiles[this.cursor3].position.y;
                    // An arrow is drawn on each edge of the selected tile that has a neighbouring
                    // tile: top edge if a row exists above, bottom edge if one exists below, left
                    // edge unless the tile is in the first column, right edge unless it is in the
                    // last. For example, with 4 columns, 16 tiles and cursor3 4, all edges except
                    // the left get an arrow.
                    if (this.cursor3 >= this.columns) {
                        this.arrowDown.x = tileX + this.cellWidth2 / 2;
                        this.arrowDown.y = tileY;
                        this.arrowDown.advance();
                    }
                    if (this.cursor3 < this.tileCount - this.columns) {
                        this.arrowUp.x = tileX + this.cellWidth2 / 2;
                        this.arrowUp.y = tileY + this.cellHeight;
                        this.arrowUp.advance();
                    }
                    if (this.cursor3 % this.columns != 0) {
                        this.arrowRight.x = tileX;
                        this.arrowRight.y = tileY + this.cellHeight / 2;
                        this.arrowRight.advance();
                    }
                    if ((this.cursor3 + 1) % this.columns != 0) {
                        this.arrowLeft.x = tileX + this.cellWidth2;
                        this.arrowLeft.y = tileY + this.cellHeight / 2;
                        this.arrowLeft.advance();
                    }
                }
                if (this.state == 13) {
                    game.paintOverlay(gfx);
                } else if (this.busy) {
                    this.drawStatus();
                }

                // Help page for level 2: the boss widget is shown on a board-coloured strip under
                // help text 221, with arrowLeft at its left edge halfway down.
                if (this.state == 1) {
                    Game.drawBackdrop(0, 0, 240, 320, 0, 192);
                    Game.menuFont.setCapacity(1);
                    Game.menuFont.drawText(Game.currentGraphics, Game.getText(4), 120, 20, 17);
                    Game.menuFont.setCapacity(0);

                    final String help = Game.getText(221);
                    final short[] lines = Game.menuFont.wrapText(help, 220, false);
                    Game.menuFont.drawText(Game.currentGraphics, help, lines, 120, 50, 0, -1, 17, -1);
                    final int top = 50 + (lines[0] * Game.menuFont.getCharWidth()
                            + (lines[0] - 1) * Game.menuFont.getSpacing()) + 20;
                    Game.currentGraphics.setColor(6186942);
                    Game.currentGraphics.fillRect(120 - this.cellWidth2, top,
                            this.cellWidth2 << 1, this.cellHeight);
                    this.boss.position.x = 120;
                    this.boss.position.y = top;
                    this.boss.paintContent(gfx);
                    this.arrowLeft.x = this.boss.position.x;
                    this.arrowLeft.y = this.boss.position.y + (((Widget) this.boss).height >> 1);
                    this.arrowLeft.advance();

                    game.drawMessage(Game.currentGraphics, Game.getText(209), 120, 290, 3);
                    break;
                }
                if (this.state == 14 && game.isScrollDone()) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 320);
                }
                break;
            }

            case 3:
                this.paintBoard(gfx);
                break;
            case 4:
                this.paintAltBoard(gfx);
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
                // Levels 5 to 14 share one layout of the board and two blink widgets; what is
                // drawn over them depends only on state.
                this.boardView.paintContent(gfx);
                this.blinkTimerA.paintContent(gfx);
                this.blinkTimerB.paintContent(gfx);
                switch (this.state) {
                case 1: {
                    Game.drawBackdrop(0, 0, 240, 320, 0, 192);
                    Game.menuFont.setCapacity(1);
                    Game.menuFont.drawText(Game.currentGraphics, Game.getText(156), 120, 20, 17);
                    Game.menuFont.setCapacity(0);

                    final String help = Game.getText(218);
                    // alignMode is set to 4 around the help text; the same value is written after
                    // drawing too.
                    Game.menuFont.alignMode = 4;
                    final short[] lines = Game.menuFont.wrapText(help, 220, false);
                    Game.menuFont.drawText(Game.currentGraphics, help, lines, 120, 50, 0, -1, 17, -1);
                    Game.menuFont.alignMode = 4;

                    game.drawMessage(Game.currentGraphics, Game.getText(209), 120, 290, 3);
                    break;
                }

                case 2:
                case 5:
                case 6:
                    game.paintOverlay(gfx);
                    break;

                case 4:
                    if (game.isScrollDone()) {
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 240, 320);
                    }
                    break;
                }
                break;
            }
            // This check repeats the one made before pushClip so the clip stack stays balanced; it
            // relies on isScrollDone giving the same answer both times within one paint.
            if (!game.isScrollDone()) {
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
                Game.menuFont.alignMode = 4;
                game.paintOverlay(gfx);
                Game.menuFont.alignMode = 4;
                break;
            }
            Game.menuFont.setCapacity(1);
            Game.menuFont.drawText(Game.currentGraphics, this.title, 120, 20, 3);
            Game.menuFont.setCapacity(0);

            if (this.scrollMode) {
                // scrolling text inside the framed panel
                this.backgroundSheet.drawFrame(Game.currentGraphics, 9, 120, 45, 0, 0, 0);
                final Graphics graphics = Game.currentGraphics;
                final int savedSpacing = Game.menuFont.getSpacing();
                Game.menuFont.alignMode = 4;
                // Scrolling text is clipped to the panel, 176 by 220 pixels starting at (32, 60).
                graphics.setClip(32, 60, 176, 220);
                final int lineHeight = Game.measureLine(Game.menuFont);
                if (this.scrollOffset < 220) {
                    final int lastLine = this.scrollOffset / lineHeight;
                    Game.menuFont.drawText(graphics, this.numberText, this.sizes,
                            120, 280 - this.scrollOffset, 0, lastLine + 1, 17, -1);
                } else {
                    final int firstLine = (this.scrollOffset - 220) / lineHeight;
                    final int shift = this.scrollOffset - 220 - lineHeight * firstLine;
                    Game.menuFont.drawText(graphics, this.numberText, this.sizes,
                            120, 60 - shift, firstLine, this.visibleLines + 1, 17, -1);
                }
                Game.menuFont.alignMode = savedSpacing;
                break;
            }

            final int savedSpacing = Game.menuFont.getSpacing();
            Game.menuFont.alignMode = 2;
            int textSpace = 0;
            int panelHeight = 0;
            // Paged layouts draw the panel and a page title. Pictures (type 2) use fixed title
            // 2069; the others use text pageTextBase + 2 * pageIndex, and the body text is the
            // next id.
            if (this.pageType != 0) {
                this.backgroundSheet.drawFrame(Game.currentGraphics, 9, 120, 45, 0, 0, 0);
                if (this.pageType != 2) {
                    Game.menuFont.setCapacity(1);
                    Game.menuFont.drawText(Game.currentGraphics,
                            Game.getText(this.pageTextBase + 2 * this.pageIndex), 120, 55, 17);
                    Game.menuFont.setCapacity(0);
                } else {
                    Game.menuFont.setCapacity(1);
                    Game.menuFont.drawText(Game.currentGraphics, Game.getText(2069), 120, 55, 17);
                    Game.menuFont.setCapacity(0);
                }
                panelHeight = this.backgroundSheet.getTileHeight(9) - 8;
                // textSpace is the panel height left after the title. With a frame 9 height of 208
                // and a font height of 16, it is 200 - 10 - 16 - 11 = 163.
                textSpace = panelHeight - 10 - Game.menuFont.getHeight() - 11;
            }

            switch (this.pageType) {
            case 0:
                this.listMenu.paint(gfx);
                // A list page returns from paint at once, so no page counter or arrows are drawn.
                return;

            case 1:
            case 3: {
                final String text = Game.getText(this.pageTextBase + 2 * this.pageIndex + 1);
                this.sizes = Game.menuFont.wrapText(text, 176, false);
                final int textHeight = this.sizes[0] * Game.menuFont.getCharWidth()
                        + (this.sizes[0] - 1) * Game.menuFont.getSpacing();
                int top;
                // Text that fits is centred vertically in textSpace. For example, a text height of
                // 100 with textSpace 163 gives top 55 + 16 + 31 = 102; taller text starts right
                // under the title.
                if (textSpace >= textHeight) {
                    top = 55 + Game.menuFont.getHeight() + (textSpace - textHeight >> 1);
                } else {
                    top = 55 + Game.menuFont.getHeight();
                }
                Game.menuFont.drawText(Game.currentGraphics, text, this.sizes, 120, top, 0, -1, 17, -1);
                break;
            }

            case 2: {
                // The picture frame is found through two lookups by page index, centred
                // horizontally, and labelled half a font height below.
                final byte frame = Game.pictureFrames[Game.pictureIndices[this.pageIndex]];
                final int pictureHeight = GameState.cachedFont.getTileHeight(frame);
                final int pictureWidth = GameState.cachedFont.getTileWidth(frame);
                final int top = 55 + Game.menuFont.getHeight() + (textSpace - pictureHeight >> 1);
                GameState.cachedFont.drawFrame(Game.currentGraphics, frame,
                        240 - pictureWidth >> 1, top, 0, 0, 0);
                final String label = this.labels[this.pageIndex];
                final int labelY = top + (pictureHeight + (Game.menuFont.getHeight() >> 1));
                Game.menuFont.drawText(Game.currentGraphics, label, 120, labelY, 17);
                break;
            }
            }

            final int page = this.pageIndex + 1;
            final String pageText = new StringBuffer().append("").append(page).append("/")
                    .append(this.pageCount).toString();
            Game.menuFont.setCapacity(1);
            // The "page/count" counter sits 11 pixels above the panel bottom, with the previous
            // and next arrows 20 pixels to either side of x 120.
            final int counterY = panelHeight + 45 - 11;
            Game.menuFont.drawText(Game.currentGraphics, pageText, 120, counterY, 17);
            int arrowY = counterY + (Game.menuFont.getHeight() >> 1);
            arrowY -= 2;
            this.arrowPrev.x = 100;
            this.arrowPrev.y = arrowY;
            this.arrowPrev.advance();
            this.arrowNext.x = 140;
            this.arrowNext.y = arrowY;
            this.arrowNext.advance();
            Game.menuFont.setCapacity(0);
            Game.menuFont.alignMode = savedSpacing;
            break;
        }

        case 8:
            paintBackground(gfx);
            this.drawLayer(gfx, -10);

            // 0 shows heading 136 over the shared menu, 1 only flushes the frame, and any other
            // value shows the overlay.
            if (this.hasMessageState == 0) {
                Game.menuFont.setCapacity(1);
                Game.menuFont.drawText(Game.currentGraphics, Game.getText(136), 120, 20, 3);
                Game.menuFont.setCapacity(0);
                GameState.activeMenu.paint(gfx);
            } else if (this.hasMessageState == 1) {
                game.flushFrame();
            } else {
                game.paintOverlay(gfx);
            }
            break;

        case 9:
            paintBackground(gfx);
            Game.drawHeading(Game.textFont, Game.getText(27));
            // Every state except 2 shows the box with heading 92. State 2 shows text 212 just
            // above boxHeight and text 214 just below it.
            if (GameState.confirmState != 2) {
                Game.gameState.backgroundSheet.drawFrame(Game.currentGraphics, 8,
                        120, this.boxTop, 0, 0, 0);

                Game.menuFont.setCapacity(1);
                Game.menuFont.drawText(Game.currentGraphics, Game.getText(92), 120, 20, 3);
                Game.menuFont.setCapacity(0);
            } else {
                Game.gameState.backgroundSheet.drawFrame(Game.currentGraphics, 8,
                        120, this.boxTop, 0, 0, 0);
                Game.menuFont.drawText(Game.currentGraphics, Game.getText(212),
                        120, this.boxHeight - 8, 3);
                Game.textFont.setCapacity(1);
                Game.textFont.drawText(Game.currentGraphics, Game.getText(214),
                        120, this.boxHeight + 7, 3);
                Game.textFont.setCapacity(0);
            }

            this.showItem(this.activeItem);

            // States 1 and 4 pass (-1, 1), state 2 passes (-1, 3), and all others pass (0, 1); the
            // menu is painted only in the last group.
            if (GameState.confirmState != 1 && GameState.confirmState != 4) {
                if (GameState.confirmState == 2) {
                    Game.setFlagBytes((byte) -1, (byte) 3);
                } else {
                    Game.setFlagBytes((byte) 0, (byte) 1);
                }
            } else {
                Game.setFlagBytes((byte) -1, (byte) 1);
            }
            if (GameState.confirmState != 1 && GameState.confirmState != 2
                    && GameState.confirmState != 4) {
                GameState.activeMenu.paint(gfx);
            }
            break;

        case 10: {
            gfx.setColor(8949239);
            gfx.fillRect(0, 0, 240, 320);

            final int barWidth = Game.progressSheet.getTileWidth(0);
            final int barHeight = Game.progressSheet.getTileHeight(0);
            final int barX = 240 - barWidth >> 1;

            Game.progressSheet.drawFrame(Game.currentGraphics, 0, barX, 265, 0, 0, 0);

            // The filled part of the bar is loadedCount * barWidth / stepLimit pixels wide. For
            // example, 3 of 8 steps on a 120-pixel bar gives 45. Frame 1 is clipped to that width
            // over the empty frame 0.
            final int filled = this.loadedCount * barWidth / this.stepLimit;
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
            // This state passes the raw MIDP Graphics to the key poller instead of drawing a
            // screen.
            Keys.pollInput(gfx.graphics);
            break;

        case 13:
            gfx.setColor(2771578);
            gfx.fillRect(0, 0, game.screenSize.x, game.screenSize.y);

            paintBackground(gfx);

            // State 0 shows the turn result with prompt 209. State 2 draws the overlay and then
            // also paints it onto the current graphics.
            switch (this.state) {
            case 0:
                this.drawTurnResult();
                game.drawMessage(Game.currentGraphics, Game.getText(209), 120, 295, 3);
                break;

            case 2:
                game.paintOverlay(gfx);
                game.paintOverlayTo(Game.currentGraphics);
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
            this.isActive = false;
            this.unloadScreen();
            break;

        case 4:
            // Leaving state 4 also releases the cache, plays the title sound and drops the footer
            // sheet that the menu frames were drawn with.
            releaseCache();
            game.playTitleSound();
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
            game.playTitleSound();
            GameState.menuSheet = null;
            GameState.buttonSprite2 = null;
            GameState.bgMover = null;
            GameState.bottomTicker = null;
            GameState.altLayer = null;
            // The five map sprites have just been dropped, so the collector is asked to run and
            // reclaim them.
            System.gc();
            break;

        case 12:
            break;

        case 13:
            // Leaving state 13 drops the picture sheet that the picture pages draw from and
            // releases the loaded menu.
            GameState.cachedFont = null;
            game.releaseLoadedMenu();
            break;
        }
    }

    /**
     * A frame update for this screen does nothing except clear it; painting happens in paint.
     */
    public final void update() {
        this.clearScreen();
    }
}
