/*
 * Renders the statistics and bonus screens and runs a two-player timed matching round as a state
 * machine advanced once per tick by updateState. The statistics code draws through drawLabel,
 * which stacks label/value rows and returns each row's height so callers can advance a y cursor.
 * The overall page is scrolled by starting the fall-through list at frameStep, and the arrow
 * sprites set up in initScreen are shown when more lines lie above or below. The round moves
 * through intro, a turn clock per player, counting each player's matches, swapping turns, picking
 * a winner and showing result dialogs. Static fields such as activeKey, flags, frameStep and game
 * are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState extends BaseScreen implements ByteConstants {
    private ItemList optionList;
    static BitmapFont sharedFont;
    private byte selection;
    private byte phase;
    private boolean shown;
    public BitmapFont ballLayer;
    private BitmapFont auxFont;
    private ListItem buttonDown;
    public int state;
    private ListItem cursorSprite;
    private ListItem buttonSprite;
    private ListItem bonusTimer;
    private ListItem borderSprite;
    private int frame;
    private static int stageCount = Game.stageTable.length;
    private int counter;
    private ListItem cancelItem;
    private ListItem activeItem;
    private ListItem[] items;
    /**
     * Layout selector read by every drawing method: 2 picks the wider layout in initScreen,
     * drawLabel draws only for 1, 2 or 4, and 4 makes showItem look up ten level entries instead
     * of five mode entries.
     */
    private static int activeKey = -1;
    private int cellY;
    /**
     * Starting y of the first row on the overall statistics page.
     */
    private int cellW;
    /**
     * Maximum number of rows drawn on one overall statistics page before the fall-through list
     * stops.
     */
    private int cellH;
    /**
     * Y position of the upper arrow sprite on the statistics page.
     */
    private int boxBottom;
    /**
     * Y position of the lower arrow sprite on the statistics page.
     */
    private int boxHeight;
    private int cellX;
    /**
     * First row of the overall statistics list to draw, in the range 1 to 12, matching the switch
     * cases in showItem.
     */
    private static int frameStep = 1;
    /**
     * Arrow bits set by showItem: it starts from 3, clears bit 0 on the first page and clears bit
     * 1 once the final row fits on the page.
     */
    private static byte flags = 0;
    private Sprite cursor;
    private Sprite hudB;
    private Cell[] slots;
    private Point anchor;
    private Point[] cellPositions;
    /**
     * Turn durations in milliseconds, indexed by difficulty - 1, so difficulty must stay between 1
     * and the array length.
     */
    private static int[] delays;
    private int countdownTicks;
    /**
     * Match count per player, indexed by currentPlayer (0 or 1) and cleared when a round starts.
     */
    private byte[] rawData;
    /**
     * Remaining turn time in whole seconds, rounded up from the clock.
     */
    private int byteCount;
    private String message;
    public static int coinCount;
    private boolean busy;
    private Sprite animator3;
    private static int elapsedSeconds;
    private boolean cheated;
    private byte difficulty;
    private boolean bonusEarned;
    private Widget2 clock2;
    private byte currentPlayer;
    private Widget2 cursorSprite2;
    private Widget2 panelView;
    /**
     * Turn time per player in milliseconds, recorded when that player's turn ends; 0 means the
     * player has not finished a turn yet.
     */
    private int[] cursorCoords;
    public Board board;
    private int[] bonusLog;
    private int bonusCount;
    private int currentLevel;
    private static int completion;
    private boolean endShown;
    private static Widget2 hintTimer;
    public static int gameCount;
    private static boolean ended;
    private static Game game;
    private static ItemList menu;
    private static String[] cachedLabels;
    private static String[] cachedNames;

    private void drawBonusPanel() {
        // Draws nothing unless currentLevel indexes an entry that was already logged in bonusLog.
        if (bonusCount > 0 && currentLevel < bonusCount) {
            int bonusId = bonusLog[currentLevel];
            ballLayer.drawFrame(Game.currentGraphics, 8, 120, 45, 0, 0, 0);
            String menuLabel = Game.getText(225);
            Game.menuFont.setStyle(1);
            short[] rawWidths = Game.menuFont.wrapText(menuLabel, 150, false);
            Game.menuFont.drawWrapped(Game.currentGraphics, menuLabel, rawWidths, 120, 20, 0, -1, 17, -1);
            Game.menuFont.setStyle(0);
            String xpLabel = Game.getText(bonusId + 98);
            Game.menuFont.setStyle(1);
            rawWidths = Game.menuFont.wrapText(xpLabel, 150, false);
            Game.menuFont.drawWrapped(Game.currentGraphics, xpLabel, rawWidths, 120, 55, 0, -1, 17, -1);
            Game.menuFont.setStyle(0);
            // The first element returned by wrapText is the wrapped line count, so it is used to
            // measure the block height.
            int lineCount = rawWidths[0];
            // The next block starts below the wrapped text plus a 10 px gap; for example two lines
            // with lineHeight 12 and lineGap 2 give 55 + (24 + 2 + 10) = 91.
            int y = 55 + (lineCount * Game.menuFont.lineHeight() + (lineCount - 1) * Game.menuFont.lineGap() + 10);
            String levelNum = "\\1" + Game.getText(226) + "\\0" + Game.getText(getIconIndex((byte) bonusId));
            rawWidths = Game.textFont.wrapText(levelNum, 150, false);
            Game.textFont.drawWrapped(Game.currentGraphics, levelNum, rawWidths, 47, y, 0, -1, 20, -1);
            lineCount = rawWidths[0];
            y += lineCount * Game.textFont.lineHeight() + (lineCount - 1) * Game.textFont.lineGap();
            int bottom = ballLayer.frameHeight(8) - 4;
            // Passes the height that remains inside the panel frame, measured from the panel top
            // at 45 down to the frame height less 4.
            drawCenteredText(y, bottom - (y - 45), (byte) bonusId);
        }
    }

    /**
     * Indexes below 18 map through fieldRemap, shifted by 62 into the text table; any other index
     * returns -1.
     */
    private static short getIconIndex(byte index) {
        return (short) (index < 18 ? Game.fieldRemap[index] + 62 : -1);
    }

    /**
     * Linear scan that returns the row of fieldPairs holding the first occurrence of value, or -1
     * if no row holds it.
     */
    private static int findGroup(byte value) {
        for (int i = 0; i < Game.fieldPairs.length; i++) {
            for (int j = 0; j < Game.fieldPairs[i].length; j++) {
                if (value == Game.fieldPairs[i][j]) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void initScreen() {
        // Every layout except key 2 uses the narrower metrics; key 2 shifts the cells and arrows
        // down by 7 and also counts a game and opens a session.
        if (activeKey != 2) {
            cellY = 20;
            cellW = 66;
            cellH = 9;
            boxBottom = 55;
            boxHeight = 255;
            cellX = 36;
        } else {
            gameCount++;
            cellY = 20;
            cellW = 73;
            cellH = 9;
            boxBottom = 62;
            boxHeight = 262;
            cellX = 43;
            game.beginSession();
        }

        flags = 0;
        frameStep = 1;
        setupScene(false, false, 0, 0);

        new Point();
        Game.gameState.ballLayer.preload(12);

        // Rebuilds the shared menu on every call; looping lets the selection wrap from the last
        // entry back to the first.
        menu = new ItemList(true, Game.menuFont, (byte) 1, false, (byte) 1);
        menu.reset();
        menu.looping = true;

        // The overall entry comes first, then five entries from cachedNames, then one closing
        // entry, so items needs at least six slots.
        cancelItem = menu.addItem(Game.getText(93));
        for (int i = 0; i < 5; i++) {
            items[i] = menu.addItem(cachedNames[i]);
        }
        items[5] = menu.addItem(Game.getText(156));
        activeItem = cancelItem;

        // Both arrow sprites share the ball layer; cursor uses frame 0 as the upper arrow and hudB
        // uses frame 1 as the lower arrow.
        hudB = new Sprite(Game.gameState.ballLayer, 0, 0);
        cursor = new Sprite(Game.gameState.ballLayer, 0, 0);
        cursor.setFrame(0, 1);
        cursor.x = 120;
        cursor.y = 70;
        hudB.setFrame(1, 1);
        hudB.x = 120;
        hudB.y = 280;

        if (activeKey == 2) {
            game.playSound(2);
        }
    }

    private void showItem(ListItem item) {
        // Rows start at cellW and each draw call adds the height it returns.
        int y = cellW;
        activeItem = item;
        // pad is computed and passed on to drawValue for every timed row.
        int pad = 32 - Game.scaleValue(5, 5);
        int spacing = Game.textFont.lineGap();
        if (item == cancelItem) {
            int lastPage = 0;
            int lineCount = 0;
            int rounds = 0;
            int totalTime = 0;
            int sum;
            for (int i = 0; i < 10; i++) {
                rounds += game.roundsPlayed[i];
            }

            for (int i = 0; i < 10; i++) {
                totalTime += game.totalTimes[i];
            }

            // Each page starts at its own line and falls through to the following ones
            // until cellH lines are shown.
            switch (frameStep) {
                // Example: with frameStep 3 and cellH 9, drawing starts here at case 3 and stops
                // after case 11 once nine rows have been counted.
                case 1:
                    y += drawLabel(Game.getText(93), null, y);
                    lineCount++;
                    if (1 == cellH) {
                        break;
                    }
                case 2:
                    y += drawLabel(Game.getText(188), String.valueOf(game.gamesStarted), y);
                    y += spacing;
                    lineCount++;
                    if (lineCount == cellH) {
                        break;
                    }
                case 3:
                    y += drawLabel(Game.getText(179), null, y);
                    lineCount++;
                    if (lineCount == cellH) {
                        break;
                    }
                case 4:
                    sum = 0;
                    for (int i = 0; i < 5; i++) {
                        sum += game.modePlays[i];
                    }

                    y += drawLabel(Game.getText(185), String.valueOf(sum), y);
                    lineCount++;
                    if (lineCount == cellH) {
                        break;
                    }
                case 5:
                    sum = 0;
                    for (int i = 0; i < 5; i++) {
                        sum += game.modeTimes[i];
                    }

                    y += drawValue(Game.getText(182), sum, y, 63, pad);
                    y += spacing;
                    lineCount++;
                    if (lineCount == cellH) {
                        break;
                    }
                case 6:
                    y += drawLabel(Game.getText(178), null, y);
                    lineCount++;
                    if (lineCount == cellH) {
                        break;
                    }
                case 7:
                    sum = 0;
                    for (int i = 0; i < 10; i++) {
                        sum += game.roundsPlayed[i];
                    }

                    y += drawLabel(Game.getText(185), String.valueOf(sum), y);
                    lineCount++;
                    if (lineCount == cellH) {
                        break;
                    }
                case 8:
                    sum = 0;
                    for (int i = 0; i < 10; i++) {
                        // Folds the per-level best times with Game.min and treats a running value
                        // of 0 as unset, so the next value replaces it.
                        sum = sum == 0 ? (int) game.bestTimes[i] : Game.min(sum, game.bestTimes[i]);
                    }

                    // When no best time exists the row is skipped without being counted, so the
                    // page can take one more row from later cases.
                    if (sum > 0) {
                        y += drawValue(Game.getText(177), sum, y, 63, pad);
                        lineCount++;
                        if (lineCount == cellH) {
                            break;
                        }
                    }
                case 9:
                    totalTime = 0;
                    for (int i = 0; i < 10; i++) {
                        totalTime += game.totalTimes[i];
                    }

                    // Guards the average so a zero round count never reaches the division.
                    if (rounds > 0) {
                        y += drawValue(Game.getText(181), totalTime / rounds, y, 63, pad);
                        lineCount++;
                        if (lineCount == cellH) {
                            break;
                        }
                    }
                case 10:
                    y += drawValue(Game.getText(182), totalTime, y, 63, pad);
                    lineCount++;
                    if (lineCount == cellH) {
                        break;
                    }
                case 11:
                    sum = 0;
                    for (int i = 0; i < 10; i++) {
                        sum += game.levelWins[i];
                    }

                    y += drawLabel(Game.getText(183), String.valueOf(sum), y);
                    lineCount++;
                    if (lineCount == cellH) {
                        break;
                    }
                case 12:
                    sum = 0;
                    for (int i = 0; i < 10; i++) {
                        sum += game.levelLosses[i];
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
            if (activeKey == 1 || activeKey == 2) {
                flags = 3;
                if (frameStep == 1) {
                    // The first page has nothing above it, so bit 0 is cleared and the upper arrow
                    // is not started.
                    flags &= 14;
                } else {
                    cursor.setFrame(0, 1);
                    cursor.x = 120;
                    cursor.y = boxBottom;
                    cursor.play();
                }

                if (lastPage < 0) {
                    flags &= 13;
                } else {
                    hudB.setFrame(1, 1);
                    hudB.x = 120;
                    hudB.y = boxHeight;
                    hudB.play();
                }
            }
        } else {
            // Key 4 lists ten level entries and every other key lists five mode entries; items
            // must hold as many slots as this count.
            int count = activeKey != 4 ? 5 : 10;

            int index;
            // Leaves index equal to count when the item is not found, and then neither branch
            // below draws anything.
            for (index = 0; index < count && item != items[index]; index++) {
            }

            int lines = 3;
            if (count == 5 && index < 5) {
                drawLabel(cachedNames[index], null, y);
                // The mode kind decides which rows exist: kinds 2 and 3 have no losses row, and
                // kind 0 subtracts modeAdjust from its losses.
                int kind = index + game.lookupMode((byte) 0, (byte) index, ByteConstants.STAT_MODE);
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
                // rows with charHeight 10 and spacing 2 start at 160 - 3 * 12 = 124.
                int rowY = 160 - ((lines >> 1) + lines % 2) * (Game.textFont.charHeight() + spacing);
                rowY += drawLabel(Game.getText(185), String.valueOf(game.modePlays[index]), rowY);
                rowY += drawLabel(Game.getText(186), String.valueOf(game.modeWins[index]), rowY);
                if (kind != 2 && kind != 3) {
                    if (kind == 0) {
                        rowY += drawLabel(Game.getText(187), String.valueOf(game.modePlays[index] - game.modeWins[index] - game.modeAdjust), rowY);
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
                    rowY += drawValue(Game.getText(181), game.modeTimes[index] / game.modePlays[index], rowY, 63, pad);
                }

                drawValue(Game.getText(182), game.modeTimes[index], rowY, 63, pad);
            } else if (count == 10 && index < 10) {
                drawLabel(cachedLabels[index], null, y);
                if (game.roundsPlayed[index] > 0) {
                    lines += 2;
                }

                // The last level entry has no losses row, so one fewer row is counted.
                if (index != 9) {
                    lines++;
                }

                int rowY = 160 - ((lines >> 1) + lines % 2) * (Game.textFont.charHeight() + spacing);
                rowY += drawLabel(Game.getText(185), String.valueOf(game.roundsPlayed[index]), rowY);
                if (game.roundsPlayed[index] > 0) {
                    rowY += drawValue(Game.getText(177), game.bestTimes[index], rowY, 63, pad);
                    rowY += drawValue(Game.getText(181), game.totalTimes[index] / game.roundsPlayed[index], rowY, 63, pad);
                }

                rowY += drawValue(Game.getText(182), game.totalTimes[index], rowY, 63, pad);
                rowY += drawLabel(Game.getText(183), String.valueOf(game.levelWins[index]), rowY);
                if (index != 9) {
                    drawLabel(Game.getText(184), String.valueOf(game.levelLosses[index]), rowY);
                }
            }
        }
    }

    private static int drawLabel(String text, String prefix, int y) {
        short[] rawWidths;

        // Layouts other than 1, 2 and 4 draw nothing and return 0, so callers do not advance their
        // y cursor.
        if (activeKey != 1 && activeKey != 2 && activeKey != 4) {
            return 0;
        }

        new Vibration(prefix == null ? 16777215 : 10799601);

        // With a value, the label wraps to 95 px at x 47 and the value sits at x 192; without one,
        // the label is drawn bold, centred at x 120 and wrapped to 153 px.
        if (prefix != null) {
            rawWidths = Game.textFont.wrapText(text, 95, false);
            // Each extra wrapped line moves the row down by half a character height so multi-line
            // labels stay aligned with their value.
            int rowY = y + (Game.textFont.charHeight() >> 1) * (rawWidths[0] - 1);
            Game.textFont.drawWrapped(Game.currentGraphics, text, rawWidths, 47, rowY, 0, 999, 6, -1);
            Game.textFont.drawString(Game.currentGraphics, prefix, 192, y + (Game.textFont.charHeight() >> 1) * (rawWidths[0] - 1), 10);
        } else {
            Game.textFont.setStyle(1);
            rawWidths = Game.textFont.wrapText(text, 153, false);
            int rowY = y + (Game.textFont.charHeight() >> 1) * (rawWidths[0] - 1);
            Game.textFont.drawWrapped(Game.currentGraphics, text, rawWidths, 120, rowY, 0, 999, 3, -1);
            Game.textFont.setStyle(0);
        }

        // Row height is 18 plus one character height for each extra line; for example two lines
        // with charHeight 10 return 28.
        return 18 + Game.textFont.charHeight() * (rawWidths[0] - 1);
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
            index = (byte) Game.randomInt(9);
            if (slots[index].count <= 0) return index;
        } while (tries-- > 0 || slots[index].count != 1);
        return index;
    }

    private void updateState(int deltaTime) {
        // Input is turned off at the start of every tick and turned back on only in the play
        // state.
        board.inputEnabled = false;

        switch (state) {
            case -1:
                board.update(deltaTime);
                cursorSprite2.visible = false;
                panelView.visible = false;
                if (game.isDialogDone()) {
                    state = 0;
                    cursorSprite2.visible = true;
                    panelView.visible = true;
                    busy = false;
                    return;
                }
                break;

            case 0:
                if (game.isReady()) {
                    // The intro in state 1 is shown only the first time, because markSeen records
                    // it.
                    if (!game.hasSeen(1)) {
                        state = 1;
                        game.markSeen(1);
                        return;
                    }
                    state = 3;
                    return;
                }
                break;
            case 1:
                animator3.animate(Game.frameMillis);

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
                rawData[1] = 0;
                rawData[0] = 0;
                Game.setFlagBytes((byte) 2, (byte) -1);
                // Intentional fall-through

            case 4:
                coinCount = countdownTicks;
                // Each turn starts the clock with the duration for the current difficulty.
                clock2.setDuration(delays[difficulty - 1]);
                clock2.start();
                board.active = true;
                state = 5;
                return;
            case 5:
                hintTimer.setText("");
                busy = true;
                clock2.update(deltaTime);
                board.inputEnabled = true;
                board.update(deltaTime);
                cursorSprite2.update(deltaTime);
                panelView.update(deltaTime);
                // Rounds up to whole seconds: 1500 ms gives 2, 1000 ms gives 1 and 0 gives 0.
                byteCount = (clock2.remaining() + 999) / 1000;
                if (clock2.isFinished()) {
                    busy = false;
                    state = 8;
                    game.playSound(10);
                }

                // The match check runs after the timeout check, so a match that clears the board
                // in the same tick sends the round to state 17 instead of state 8.
                if (board.lastMatch != null) {
                    board.lastMatch = null;
                    // Each match is credited to the player whose turn is running.
                    rawData[currentPlayer]++;
                    if (board.cleared) {
                        hintTimer.setText(Game.getText(3));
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
                hintTimer.setText(Game.getText(3));
                busy = false;
                coinCount = 0;
                // Uses the full duration when time ran out and the elapsed time otherwise,
                // truncated to whole seconds.
                elapsedSeconds = (clock2.isFinished() ? clock2.duration() : clock2.elapsed()) / 1000;
                update2();
                state = 15;
                // A cleared board is finished here, and the summary in state 15 waits for the tile
                // font to go idle.
                if (board.cleared) {
                    board.finish();
                    return;
                }
                break;
            case 10:
                board.update(deltaTime);
                clock2.update(deltaTime);

                if (Game.isKeyPressed(19) && clock2.isFinished()) {
                    ((Widget) null).visible = false;
                    board.active = true;
                    clock2.setDuration(delays[difficulty - 1]);
                    clock2.start();
                    state = 5;
                    return;
                }
                break;
            case 11:
                clock2.update(deltaTime);
                board.update(deltaTime);
                if (clock2.isFinished()) {
                    // If the other player has no recorded time, the board is reset to full tiles
                    // with the cursor centred, the turn passes to that player and the clock
                    // restarts through state 4.
                    if (cursorCoords[currentPlayer ^ 1] == 0) {
                        for (int i = 0; i < board.tileCount; i++) {
                            Tile tile = board.tiles[i];
                            tile.reset();
                            tile.visible = true;
                            tile.selected = false;
                        }
                        board.cleared = false;
                        board.cursorX = board.columns >> 1;
                        board.cursorY = board.rows >> 1;
                        board.refresh();
                        currentPlayer ^= 1;
                        state = 4;
                        return;
                    }

                    // The player with more matches wins; on equal matches the lower recorded time
                    // wins, and full equality (2) goes to the draw state.
                    int winner = 2;
                    if (rawData[0] > rawData[1]) {
                        winner = 0;
                    } else if (rawData[1] > rawData[0]) {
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
                cursorCoords[currentPlayer] = clock2.isFinished() ? clock2.duration() : clock2.elapsed();
                clock2.setDuration(600);
                clock2.start();
                state = 11;
                return;
            case 13:
                if (game.isReady()) {
                    game.closeDialog();
                    state = 14;
                    cursorSprite2.visible = false;
                    panelView.visible = false;
                    return;
                }
                break;
            case 14:
                if (game.isDialogDone()) {
                    // Moves to the next screen when the round ended through state 6, or when there
                    // was no cheating and completion is 100; otherwise it shows a message and
                    // hands control to handleInput in state 16.
                    if (ended || !cheated && completion == 100) {
                        nextScreen();
                    } else {
                        game.showMessage(Game.getText(213), game.defaultIcon, 0);
                        Game.setFlagBytes((byte) 0, (byte) -1);
                        state = 16;
                        endShown = true;
                    }
                    return;
                }
                break;
            case 15:
                board.update(deltaTime);
                if (Game.tileFont.isIdle()) {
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
                        if (!cheated && bonusEarned) {
                            // Keeps the lowest non-zero best time for mode 1, with a stored 0
                            // treated as no record yet.
                            game.modeBestTimes[1] = (short) (game.modeBestTimes[1] == 0 ? elapsedSeconds : Game.min(game.modeBestTimes[1], elapsedSeconds));
                            lines[4] = Game.getText(177);
                            lines[5] = Game.formatTime(game.modeBestTimes[1]);
                        }
                    }

                    game.showLines(lines, null);
                    state = 13;
                    Game.setFlagBytes((byte) 2, (byte) -1);
                    return;
                }
                break;
            case 16:
                handleInput();
                break;
            case 17:
                board.update(deltaTime);
                // Holds on the cleared board until the tile font goes idle, then moves to the win
                // state.
                if (Game.tileFont.isIdle()) {
                    state = 6;
                    return;
                }
                break;
            default:
                break;
        }
    }
}
