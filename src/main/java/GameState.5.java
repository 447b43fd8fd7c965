/*
 * A screen that runs several small puzzle levels and records their results. Painting draws a
 * scrolled grid of cells, clipped to the board viewport, then overlays that depend on `state`. A
 * minesweeper-style grid is kept in `cells2`, where a cell's `arrowDir` is its neighbouring-mine
 * count and any value above 8 marks a mine. `openScreen` sets `level` and the first state, and
 * `nextScreen` moves on after a round. `update2` folds the round into the shared statistics and
 * unlock flags on `game`, and `unloadScreen` drops that level's resources. `level` and `state`
 * together choose the behaviour throughout, so both must be set before painting or unloading.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends BaseScreen implements ByteConstants {
    private ItemList menu;
    static SpriteSheet hintFont;
    private byte phase;
    public static byte selectedSlot;
    private byte nextPhase;
    private byte prevPhase;
    private boolean paused;
    public SpriteSheet backdrop;
    public SpriteSheet footer;
    public SpriteSheet ballLayer;
    private Layer firstLayer;
    private Layer secondLayer;
    public int state;
    private boolean hasPendingExit;
    private Layer baseLayer;
    private Layer overlayLayer;
    private Layer frontLayer;
    private Layer backLayer;
    private int tick;
    /**
     * Read once when the class is initialised, so `Game.stageTable` must already exist by then.
     */
    private static int stageCount = Game.stageTable.length;
    private Sprite spriteB;
    private byte animFrame;
    private int hintTicks;
    private Sprite hudB;
    private short[] columnWidths;
    private Widget2[] cards;
    private SpriteSheet largeFont;
    private boolean gameOver;
    private ListItem bonusTimer;
    private ListItem[] listItems;
    private byte trackIndex;
    private int bonusTicks;
    private Effect[] effects;
    private SpriteSheet infoFont;
    private Image background;
    private Widget2[] board2;
    private Widget2[] boardTemplate;
    private Widget2 boss;
    private SoundBank connectorLine;
    private SpriteSheet boardFont;
    private Sprite arrowUp;
    private Sprite arrowDown;
    private Sprite arrowLeft;
    private Sprite arrowRight;
    private int moveCount;
    private SpriteSheet cardSheet;
    private Widget2[] pieces;
    private BaseScreen board;
    private Widget2[] cells2;
    private short cellCount;
    private short cellsLeft;
    private boolean dead;
    private boolean hasMoved;
    private int combo;
    public static int coinCount;
    private boolean showStatus;
    private Sprite animator3;
    private byte mode;
    private SpriteSheet bigLabel;
    private Vibration animator2;
    private byte ammo;
    public boolean autoSave;
    private static int timeCount;
    private boolean cheated;
    private byte difficulty;
    private boolean won;
    private int newUnlocks;
    public static byte level;
    private byte columns;
    private byte rows;
    private short cellWidth2;
    private short cellHeight;
    private SoundBank effectB;
    private byte pieceCount;
    private byte selectedRow;
    private byte currentPlayer;
    private byte cursorRow;
    private boolean busy;
    private Widget2 cursorSprite2;
    private Widget2 panelView;
    public BoardView boardView;
    public static SpriteSheet activeFont;
    private int[] bonusLog;
    private int bonusCount;
    private int bonusIndex;
    private static boolean inProgress;
    private static int completion;
    private boolean endShown;
    private static Widget2 hintTimer;
    static int bonusChance;
    private static int bonusThreshold;
    private static int lastY;
    public static int gameCount;
    public static int startStage;
    /**
     * Maps a track index to the sound id that `playTrack` plays. Levels 5 to 14 index it with
     * `level - 5`.
     */
    private static byte[] keyOrder;
    private boolean confirmed;
    private static Game game;
    public static int lastSound;

    /**
     * In state 15 the whole 240x320 screen is filled with one colour and nothing else is drawn.
     * Otherwise the cells are drawn in board coordinates inside the board's viewport, followed by
     * the cursor, the panel and the overlays for the current state.
     */
    private void paintBoardFrame(TranslatedGraphics g) {
        if (state == 15) {
            g.setColor(2771578);
            g.fillRect(0, 0, 240, 320);
            game.clearDirty();
            return;
        }
        // Casts `board` to `ViewScreen` to read `viewHeight`, so `board` must be a `ViewScreen` at
        // this point.
        g.pushClip(board.getX(0), board.getY(0), board.viewWidth, ((ViewScreen) board).viewHeight);
        // Shifts drawing by the scroll origin so cell positions can be used as they are. The clip
        // pushed just before stays in screen coordinates.
        g.translate(-board.origin.x, -board.origin.y);
        for (int i3 = 0; i3 < cellCount; i3++) {
            // Gets the far corner (x + cellWidth2, y + cellHeight) rather than a width and height.
            // Cells wholly outside the viewport are skipped.
            if (g.intersectsClip(
                    cells2[i3].getX(0),
                    cells2[i3].getY(0),
                    cells2[i3].getX(0) + cellWidth2,
                    cells2[i3].getY(0) + cellHeight)) {
                cells2[i3].paintContent(g);
            }
        }
        // Undoes the translation before popping the clip, so that later drawing is back in screen
        // coordinates.
        g.translate(board.origin.x, board.origin.y);
        g.popClip();

        if (this.cursorSprite2.visible) {
            this.cursorSprite2.paint(g);
        }
        if (this.panelView.visible) {
            this.panelView.paint(g);
        }

        // The highlight colour depends on `selectedRow`: row 0 takes `Widget2.firstColor` and any
        // other row takes `secondColor`. It is copied one component at a time into `animator2`,
        // which state 5 then uses through `setRgbColor`.
        Vibration color = selectedRow == 0 ? Widget2.firstColor : Widget2.secondColor;
        this.animator2.red = color.red;
        this.animator2.green = color.green;
        this.animator2.blue = color.blue;

        switch (state) {
            case 1:
                Game.drawFrame(0, 0, 240, 320, 0, 192);

                Game.menuFont.setAlign(Graphics.HCENTER);
                Game.menuFont.drawText(Game.currentGraphics, Game.getText(6), 120, 20, 17);

                Game.menuFont.setAlign(0);
                Game.menuFont.lineGap = 4;

                // Mode 0 shows text 223 on its own. Any other mode shows text 224 and also places
                // `animator3` as a marker below it.
                if (this.mode == 0) {
                    String sA_label = Game.getText(223);
                    short[] lines = Game.menuFont.wrapText(sA_label, 220, false);
                    Game.menuFont.drawWrapped(
                            Game.currentGraphics,
                            sA_label,
                            lines,
                            120,
                            50,
                            0,
                            -1,
                            17,
                            -1
                    );
                } else {
                    String sB_label = Game.getText(224);
                    short[] lines = Game.menuFont.wrapText(sB_label, 220, false);
                    Game.menuFont.drawWrapped(
                            Game.currentGraphics,
                            sB_label,
                            lines,
                            120,
                            50,
                            0,
                            -1,
                            17,
                            -1
                    );
                    // Place the marker below the wrapped text block
                    int y = 50 + (lines[0] * Game.menuFont.getLineHeight()
                            + (lines[0] - 1) * Game.menuFont.getSpacing()) + 20;
                    // `lines[0]` is used as the wrapped line count. For example, 3 lines with a
                    // line height of 12 and spacing of 4 give y = 50 + (36 + 8) + 20 = 114.
                    this.animator3.x = 120;
                    this.animator3.y = y;
                    this.animator3.show();
                }

                game.drawTitle(Game.currentGraphics, Game.getText(209), 120, 290, 3);
                break;
            case 5:
                // While `busy` is set and `effectB` has stopped, a frame is drawn around the cell
                // at column `currentPlayer` and row `cursorRow`. The frame's inset is 1/20 of the
                // cell width, at least 1: a 30-pixel cell gets 1 and a 60-pixel cell gets 3.
                if (busy && !effectB.isPlaying()) {
                    int inset = Game.max(1, cellWidth2 / 20);

                    g.setRgbColor(this.animator2);
                    g.pushClip(board.cellOrigin.x, board.cellOrigin.y, board.viewWidth, ((ViewScreen) board).viewHeight);

                    // Converts grid coordinates to screen coordinates. For example, with
                    // cellOrigin.x 10, origin.x 0, column 2 and width 30, the frame starts at x =
                    // 70.
                    Game.fillFrame(
                            board.cellOrigin.x - board.origin.x + currentPlayer * cellWidth2,
                            board.cellOrigin.y - board.origin.y + cursorRow * cellHeight,
                            cellWidth2,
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
                if (game.isScrollDone()) {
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

        // Draws text 14 followed by `combo` formatted as a time on the left, and text 13 followed
        // by `coinCount` on the right.
        if (showStatus) {
            Game.textFont.drawText(Game.currentGraphics, Game.getText(14) + Game.formatTime(combo), 30, 290, 20);
            Game.textFont.drawText(Game.currentGraphics, Game.getText(13) + String.valueOf(coinCount), 210, 290, 24);
        }
    }

    /**
     * Pads each side by 1/20 of the label width, with a minimum of 1. A 40-pixel label gets 2 on
     * each side, giving 44.
     */
    private int paddedWidth() {
        int padding = Game.max(1, bigLabel.getWidth(0) / 20);
        return bigLabel.getWidth(0) + (padding << 1);
    }

    /**
     * The padding comes from the label's width, not its height. Both dimensions therefore grow by
     * the same amount.
     */
    private int paddedHeight() {
        int padding = Game.max(1, bigLabel.getWidth(0) / 20);
        return bigLabel.getHeight(0) + (padding << 1);
    }

    /**
     * Returns two and a half times the label width, rounded down. For example, 16 gives (16 * 5)
     * >> 1 = 40, and 15 gives 37.
     */
    private int halfWidth() {
        return (bigLabel.getWidth(0) * 5) >> 1;
    }

    /**
     * Returns two and a half times the label height, rounded down, in the same way as the width.
     */
    private int halfHeight() {
        return (bigLabel.getHeight(0) * 5) >> 1;
    }

    /**
     * Adds one mine to a cell that is not already a mine. Every in-bounds cell of the 3x3 block
     * around it is then incremented, including the mine cell itself, so a new mine ends with a
     * value of 10. This is why mines are tested with `> 8` and not `== 9`. At least one cell must
     * have a value of 8 or less, or the retry loop never ends.
     */
    private void placeMines() {
        int randomCell;
        do {
            randomCell = Game.randomBelow(cellCount);
        } while (cells2[randomCell].arrowDir > 8);

        // Cells are stored row by row. With 8 columns, index 19 is x = 3, y = 2.
        int cellX = randomCell % columns;
        int cellY = randomCell / columns;

        cells2[randomCell].arrowDir = 9;

        for (int offsetY = -1; offsetY <= 1; offsetY++) {
            for (int offsetX = -1; offsetX <= 1; offsetX++) {
                // Neighbours are checked against both axes. Without this, a cell on the right edge
                // would wrap around to the first cell of the next row.
                if (cellX + offsetX < 0 || cellX + offsetX >= columns
                        || cellY + offsetY < 0 || cellY + offsetY >= rows) {
                    continue;
                }
                cells2[randomCell + offsetX + offsetY * columns].arrowDir++;
            }
        }
    }

    private void dumpCellCounts() {
        for (int row = 0; row < rows; row++) {
            String line = "";

            for (int col = 0; col < columns; col++) {
                line += " " + cells2[row * columns + col].arrowDir;
            }
        }
    }

    /**
     * Reveals one cell and flood-fills out from cells with no neighbouring mines. While `dead` is
     * set, a mine found under the revealed cell is moved elsewhere instead of ending the round.
     * Hitting a mine with `dead` clear sets state 10 and stops without counting the cell.
     */
    private void revealCell(int cellX, int cellY) {
        int index = cellY * columns + cellX;

        // A cell already marked 1 stops here. This is what keeps the recursive flood fill from
        // revisiting cells.
        if (cells2[index].revealed == 1) {
            return;
        }

        cells2[index].revealed = 1;

        if (cells2[index].arrowDir > 8) {
            if (!dead) {
                state = 10;
                return;
            }
            // The mine is moved to another cell and the counts around this cell are rebuilt
            placeMines();
            dumpCellCounts();
            int x = index % columns;
            int y = index / columns;
            // Rebuilds this cell's count from nothing. A neighbour that is a mine adds 1 here. Any
            // other neighbour loses 1, because this cell no longer counts as a mine next to it.
            // For example, a neighbour showing 2 that bordered only this mine and one other drops
            // to 1.
            cells2[index].arrowDir = 0;
            for (int j = -1; j <= 1; j++) {
                for (int i = -1; i <= 1; i++) {
                    if ((j != 0 || i != 0) && x + i >= 0 && x + i < columns && y + j >= 0 && y + j < rows) {
                        int idx = index + i + j * columns;
                        if (cells2[idx].arrowDir > 8) {
                            cells2[index].arrowDir++;
                        } else {
                            cells2[idx].arrowDir--;
                        }
                    }
                }
            }
            // `cellsLeft` counts the safe cells still to be revealed. It is decremented once for
            // each cell revealed here, whichever branch ran.
            cellsLeft--;
            game.playEffect(19);
        } else {
            cellsLeft--;
        }

        // A cell with no neighbouring mines reveals its eight neighbours recursively. The
        // recursion depth can grow with the size of the empty region.
        if (cells2[index].arrowDir == 0) {
            for (int offsetY = -1; offsetY <= 1; offsetY++) {
                for (int offsetX = -1; offsetX <= 1; offsetX++) {
                    if (cellX + offsetX < 0
                            || cellX + offsetX >= columns
                            || cellY + offsetY < 0
                            || cellY + offsetY >= rows
                            || offsetX == 0 && offsetY == 0) {
                        continue;
                    }
                    // Neighbours whose `revealed` value is 4 are left alone by the flood fill.
                    if (cells2[(cellY + offsetY) * columns + cellX + offsetX].revealed == 4) {
                        continue;
                    }
                    revealCell(cellX + offsetX, cellY + offsetY);
                }
            }
        }

        // Cleared after every reveal that does not end the round. Mine relocation therefore
        // applies only to the first reveal after `dead` is set, including the nested calls within
        // it.
        dead = false;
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
    private void showResult(boolean flag) {
        state = 5;

        if (this.boardView.selected == null) {
            game.startSelect(this.boardView.blocks, this.boardView.blockCount, -1, flag);
        } else {
            int idx = 0;
            while (idx < this.boardView.blockCount && this.boardView.selected != this.boardView.blocks[idx]) {
                idx++;
            }
            game.startSelect(this.boardView.blocks, this.boardView.blockCount, idx, flag);
        }

        game.playEffect(17);
        if (this.autoSave) {
            Game.setFlagBytes((byte) 2, (byte) 3);
        } else {
            Game.setFlagBytes((byte) 2, (byte) 1);
        }
    }

    /**
     * Drops the current level's assets so the garbage collector can reclaim them, and resets the
     * shared hint timer. Level 4 calls `playAllSounds`, while the other levels call
     * `playTitleSound`. Levels 5 to 14 share one branch. `releaseResources` runs last for every
     * level, including unknown ones.
     */
    private void unloadScreen() {
        switch (level) {
            case 0: {

                game.playTitleSound();

                this.largeFont = null;

                if (hintTimer != null) {
                    hintTimer.reset();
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

                game.playTitleSound();

                if (hintTimer != null) {
                    hintTimer.reset();
                }

                if (this.boardView != null) {
                    this.boardView.release();
                    this.boardView = null;
                }

                if (this.effects != null) {
                    this.effects = null;
                }

                activeFont = null;
                this.animator3 = null;
                this.infoFont = null;

                break;
            }
            case 2: {

                game.playTitleSound();

                if (hintTimer != null) {
                    hintTimer.reset();
                }

                this.board2 = null;
                this.boardTemplate = null;
                this.background = null;
                this.connectorLine = null;

                activeFont = null;
                this.arrowUp = null;
                this.arrowDown = null;
                this.arrowLeft = null;

                this.arrowRight = null;

                this.boardFont = null;
                this.boss = null;
                break;
            }
            case 3: {

                game.playTitleSound();

                if (this.pieces != null) {
                    for (int i = 0; i < this.pieceCount; i++) {
                        if (this.pieces[i] != null) {
                            this.pieces[i].reset();
                        }
                    }
                    this.pieces = null;
                }

                if (hintTimer != null) {
                    hintTimer.reset();
                }

                this.effectB = null;
                this.cardSheet = null;

                break;
            }
            case 4: {

                game.playAllSounds();

                if (this.board != null) {
                    this.board.releaseResources();
                }

                if (hintTimer != null) {
                    hintTimer.reset();
                }

                this.cells2 = null;
                this.effectB = null;
                this.bigLabel = null;
                activeFont = null;
                this.animator3 = null;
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

                game.playTitleSound();

                if (this.boardView != null) {
                    this.boardView.release();
                    this.boardView = null;
                }

                activeFont = null;
                // The menu state is cleared only when memory is not low.
                if (!Game.isLowMemory()) {
                    game.clearMenuState();
                }

                // Asks for a collection right after the board view is dropped, as it is the
                // largest object released here.
                System.gc();
                break;
            }
            default:
                break;
        }
        releaseResources();
    }

    /**
     * Each level has a set of states in which the music is left as it is. In any other state the
     * level's own sound or track is started.
     */
    private void requestMusicSwitch() {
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
     * For levels 5 and above, `ammo` holds `level - 5`. Level 7, for example, gives 2, which
     * `update2` later uses as the index into `statsA` to `statsE`.
     */
    private void openScreen(byte bLevel, boolean cheat, byte bDifficulty) {
        this.cheated = cheat;
        this.difficulty = bDifficulty;
        level = bLevel;
        if (bLevel >= 5) {
            this.ammo = (byte) (bLevel - 5);
        }
        setState(6, 1, (byte) 16);
        inProgress = false;
    }

    /**
     * A cheated round skips `finishRound` and the bonus check and goes straight to state 4.
     * Otherwise state 13 is used when the bonus log has entries, and level selection when it does
     * not.
     */
    private void nextScreen() {
        if (this.cheated) {
            setState(4, 2, (byte) 5);
            return;
        }
        finishRound();
        if (bonusCount > 0) {
            setState(13, 4, (byte) 5);
            return;
        }
        handleLevelSelect();
    }

    /**
     * A cheated round records nothing. It only steps `soundVolumeB` while an exit is pending,
     * wrapping it from 10 back to 0. Every other round updates play counts, progress flags, the
     * per-level statistics and unlocks, rolls for a bonus, logs new unlocks and saves.
     */
    private void update2() {
        if (this.cheated) {
            if (hasPendingExit) {
                Game.soundVolumeB++;
            }
            if (Game.soundVolumeB == 10) {
                Game.soundVolumeB = 0;
            }
            return;
        }

        game.playCount++;
        // `statsJ` keeps the highest `playCount` ever reached.
        if (game.playCount > game.statsJ) {
            game.statsJ = game.playCount;
        }

        // Snapshot taken before any `markUnlocked` call, so that the XOR below finds exactly the
        // flags set during this round.
        int previousFlags = game.unlockedFlags;
        if (won && difficulty == 5 && !game.isUnlocked((byte) 5)) {
            game.markCollected(level);
            boolean allCollected = game.isCollected((byte) 14);
            if (allCollected) {
                game.markUnlocked((byte) 5);
            }
            String beat = "Beat : ";

            for (int i = 0; i < 15; i++) {
                if (game.isCollected((byte) i)) {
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
                    game.writeFlag(true, level, (byte) (difficulty + 1));
                }
            } else if (level - 5 < 3 && game.readFlag(true, (byte) (level + 3)) == 0) {
                game.writeFlag(true, (byte) (level + 3), (byte) 2);
            } else if (difficulty < 4) {
                game.writeFlag(true, level, (byte) (difficulty + 1));
            }
        }

        switch (level) {
            case 0: {
                game.statsF[0]++;
                if (won) {
                    game.markUnlocked((byte) 3);
                    game.statsG[0]++;
                    // A stored time of 0 means no record yet, so the first time is taken as it is.
                    // After that the smaller time is kept.
                    game.statsH[0] = (short) ((game.statsH[0] == 0) ? timeCount : Game.min(game.statsH[0], timeCount));
                    if (this.difficulty == 5) {
                        game.markUnlocked((byte) 8);
                    }
                }
                if (this.gameOver) {
                    game.lineBuffer++;
                }
                game.statsI[0] += timeCount;
                break;
            }
            case 1: {
                game.statsF[1]++;
                if (won) {
                    if (timeCount < 30) {
                        game.markUnlocked((byte) 12);
                    }

                    if (!this.boardView.endShownFlag && this.difficulty == 5) {
                        game.markUnlocked((byte) 15);
                    }

                    game.statsG[1]++;
                    game.statsH[1] = (short) ((game.statsH[1] == 0) ? timeCount : Game.min(game.statsH[1], timeCount));
                }
                game.statsI[1] += timeCount;
                break;
            }
            case 2: {
                game.statsF[2]++;
                game.statsG[2]++;
                game.statsH[2] = (short) ((game.statsH[2] == 0) ? timeCount : Game.min(game.statsH[2], timeCount));

                game.statsI[2] = game.statsI[2] + timeCount;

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

                game.statsF[3]++;
                game.statsG[3]++;
                game.statsH[3] = (short) ((game.statsH[3] == 0) ? timeCount : Game.min(game.statsH[3], timeCount));
                game.statsI[3] = game.statsI[3] + timeCount;
                break;
            }
            case 4: {
                game.statsF[4]++;
                if (won) {
                    game.markUnlocked((byte) 1);
                    game.statsG[4]++;
                    game.statsH[4] = (short) ((game.statsH[4] == 0) ? timeCount : Game.min(game.statsH[4], timeCount));
                }

                if (won && !this.hasMoved && this.difficulty == 5) {
                    game.markUnlocked((byte) 11);
                }

                game.statsI[4] = game.statsI[4] + timeCount;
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
                    game.statsA[this.ammo]++;
                    game.statsB[this.ammo] = (short) ((game.statsB[this.ammo] == 0) ? timeCount : Game.min(game.statsB[this.ammo], timeCount));

                    game.statsC[this.ammo] = game.statsC[this.ammo] + timeCount;
                    game.statsD[this.ammo] = game.statsD[this.ammo] + this.boardView.blockCount;
                    game.statsE[this.ammo] = game.statsE[this.ammo] + this.boardView.step;

                    if (timeCount < 30) {
                        game.markUnlocked((byte) 2);
                    }

                    if (this.boardView.dropY >= 0) {
                        // `dropY - 25` is used as a reward index. Unlock 7 needs all of rewards 0
                        // to 4.
                        game.markRewarded((byte) (this.boardView.dropY - 25));
                        boolean allC = true;
                        for (int i = 0; i < 5; i++) {
                            if (!game.isRewarded((byte) i)) {
                                allC = false;
                                break;
                            }
                        }
                        if (allC) {
                            game.markUnlocked((byte) 7);
                        }
                    }

                    boolean allD2 = true;
                    // Unlock 9 needs every one of the ten `statsA` counters to be at least 1.
                    for (int i = 0; i < 10; i++) {
                        if (game.statsA[i] < 1) {
                            allD2 = false;
                            break;
                        }
                    }
                    if (allD2) {
                        game.markUnlocked((byte) 9);
                    }

                    if (this.boardView.allMatched) {
                        game.markFlagD((byte) (level - 5));
                        boolean allE = true;
                        for (int i = 0; i < 9; i++) {
                            if (!game.isFlagE((byte) i)) {
                                allE = false;
                                break;
                            }
                        }
                        if (allE) {
                            game.markUnlocked((byte) 17);
                        }
                    }
                    if (!this.boardView.endShownFlag) {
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
            // Each confirmed roll advances `gameCount`. Once it has reached 3, the next confirmed
            // roll increments `startStage` and resets `gameCount` to 0: for example, 0, 1, 2, 3,
            // then 0 with the stage raised.
            confirmed = Game.rollChance(bonusChance, bonusThreshold);
            if (this.confirmed) {
                if (gameCount < 3) {
                    gameCount++;
                    lastY++;
                } else {
                    startStage++;
                    gameCount = 0;
                }
            }
        }

        // Collect the unlock bits that changed during this round
        newUnlocks = previousFlags ^ game.unlockedFlags;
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

}
