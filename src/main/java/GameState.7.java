/**
 * Runs a stage-selection screen with two views: a scrolling world map of ten stages and a route
 * view of up to four nodes inside the highlighted stage. drawMap paints whichever view moveSteps
 * selects and eases the camera each frame. drawTurnResult reads the keys, moves currentLevel2 or
 * selectedNode through moveTable and linkTable, and opens the chosen screen. Progress is kept in
 * shared statics: startStage is the furthest unlocked stage and reachedNode is the furthest node
 * within it. The route view reads mapSheet, sceneOrder and routeCoords, which loadRouteMap fills;
 * leaving the route view clears them. A counted lock (acquireInputLock/releaseInputLock) frees
 * resources and finishes the screen once every hold is released.
 */
public final class GameState extends BaseScreen implements ByteConstants {

    private ItemList menu;
    static Sprite menuFont;
    private byte phase;
    private Widget2 titleText;
    private byte mode;
    private boolean paused;
    private Sprite backgroundLayer;
    private Widget2[] cards;
    private boolean isActive;
    private ListItem bonusTimer;
    private ListItem buttonDown;
    private ListItem buttonOk;
    public boolean needsRefresh;
    private String helpText;
    private short[] sizes;
    private int frame;
    private String levelTitle;
    private ListItem[] items;
    private static int gameState = -1;
    private int countdownTicks;
    private int currentBonus;
    private int bonusCount;
    private int visibleCount;
    private static int displayMode = 1;
    private short[] connectRoutes;
    private short[] stageFlags;
    private Widget2[] labels;
    private String footerText;
    private Point anchor;
    private Point[] panel;
    private int gameStage;
    private byte[] header;
    private String bestName;
    private long lastMoveTime;
    private short[] energy;
    private boolean endShown;
    private byte cursorIndex;
    private String selectedItem;
    private Vibration footer;
    private int[] mapCounters;
    private int[] tapEffects;
    private int tapCount;
    private int dots;
    private boolean blinking;
    private static Sprite worldMap;
    private static Sprite mapSheet;
    private static Sprite mapRoute;
    private static boolean camAtMax;
    private static Animation mapScroller;
    private static Animation mapCursor;
    /**
     * Current horizontal map offset in pixels; it is always zero or negative, so the map only ever
     * slides left.
     */
    private static int camShiftX;
    private static int topY;
    /**
     * Target offset that camShiftX eases toward; camAtMax turns true once it is reached, and until
     * then drawTurnResult ignores all input.
     */
    private static int camMaxShift;
    private static int enterX;
    private static int enterY;
    /**
     * Index of the highlighted node in the route view; the route-view tables are read at row
     * (currentLevel2 << 2) + selectedNode, giving four node rows per stage.
     */
    private static int selectedNode;
    static int currentLevel2;
    /**
     * Highest node index the route view lets the player select: reachedNode on the frontier stage,
     * or 3 on a stage already passed.
     */
    private static int selectedLvl;
    private static int unusedNodeLimit;
    public static int reachedNode;
    private static boolean dialogOpen;
    static boolean isAutoPlay;
    /**
     * Frame counter for the auto-walk; every 10 frames the cursor moves one route point further.
     */
    private static byte historyArr;
    /**
     * Number of route points the auto-walk covers; the walk stops when historyArr / 10 reaches
     * this value.
     */
    private static byte energyAdded;
    /**
     * Flat x,y pairs holding each stage's marker position on the world map, read at (stage << 1)
     * and (stage << 1) + 1.
     */
    private static int[] tapPoints;
    /**
     * Four node positions stored as x,y pairs.
     */
    private static int[] sceneOrder;
    /**
     * Five routes of up to ten x,y points each; a zero or negative entry marks where a route
     * stops.
     */
    private static int[][] routeCoords;
    private static int mapWidth;
    private static int mapHeight;
    // 0: world map, 1: route view of the selected stage, 2: exit dialog
    static int moveSteps;
    public static int startStage;
    private static Widget2 titleBar;
    private static Widget2 bottomText;
    /**
     * Row (stage << 2) + node: [0] is the screen id, which also picks the route-view caption, and
     * [1] is the extra byte passed to openScreen.
     */
    private static int[][] stageScreens;
    /**
     * moveTable[stage][d] gives the neighbouring stage in direction d, or -1 if there is none; d
     * runs 0..3 for keys 3, 4, 1 and 2.
     */
    private static byte[][] moveTable;
    /**
     * Node-to-node links inside a stage, indexed like stageScreens; a negative entry means there
     * is no neighbour in that direction.
     */
    private static byte[][] linkTable;
    private boolean confirmed;
    private static String pendingName;
    private static Game game;
    public static int currentState;
    /**
     * Number of outstanding acquireInputLock calls; it is shared by all instances, and the
     * constructor resets it to zero.
     */
    private static int lockDepth;
    int delayTicks;
    private boolean gameStarted;

    private static void loadRouteMap() {
        int i1;
        // Route art comes from the resource of the stage's first node; its screen id minus 5 picks
        // both the resource and the sprite offset.
        Game.selectResource(Game.resourceFor(i1 = stageScreens[currentLevel2 << 2][0] - 5));
        mapSheet = Game.loadSprite(0, i1 + 27);
        Game.closeResource();
        sceneOrder = new int[8];
        routeCoords = new int[5][20];
        // Sprite group 0 supplies the four node positions; groups 1 to 5 below supply the five
        // routes.
        sceneOrder = mapSheet.fillPositions(1, sceneOrder, 0, 0);
        for (int i = 0; i < 5; i++) {
            routeCoords[i] = mapSheet.fillPositions(1, routeCoords[i], 0, i + 1);
        }
        if (isAutoPlay) {
            // the walk ends at the first empty point of the route
            for (int i = 0; i < 20; i++) {
                if (routeCoords[selectedNode][i] <= 0) {
                    // Turns a flat index into a point count; for example, if the first empty entry
                    // is at index 6 (the x of point 3), the walk covers points 0 to 2 and
                    // energyAdded is 3.
                    energyAdded = (byte) (i / 2);
                    break;
                }
            }
            // Restarting the counter makes the next route-view frames replay the walk from its
            // first point.
            historyArr = 0;
        }
    }

    private static void drawMap(Painter painter) {
        // Moves 10 pixels per frame and then snaps; for example, going from 0 to -35 passes -10,
        // -20 and -30, then lands on -35 and sets camAtMax.
        if (!camAtMax) {
            if (Math.abs(camMaxShift - camShiftX) > 10) {
                if (camMaxShift > camShiftX) {
                    camShiftX += 10;
                } else {
                    camShiftX -= 10;
                }
            } else {
                camShiftX = camMaxShift;
                camAtMax = true;
            }
        }
        int i = 0;
        int j = 0;
        if (moveSteps != 0 && moveSteps != 2) {
            if (moveSteps == 1) {
                Game.graphics.setColor(0);
                Game.graphics.fillRect(0, 0, 240, 320);
                mapSheet.draw(Game.graphics, 0, 0, 0, 0, 0, 0);
                // Only four node rows exist per stage, so an out-of-range index falls back to node
                // 0.
                if (selectedNode > 4) {
                    selectedNode = 0;
                }
                for (i = 0; i < 4; i++) {
                    // Nodes up to selectedLvl use the unlocked frame 1; later nodes use frame 0.
                    if (i <= selectedLvl) {
                        mapRoute.draw(Game.graphics, 1, sceneOrder[i << 1], sceneOrder[(i << 1) + 1], 0, 0, 0);
                    } else {
                        mapRoute.draw(Game.graphics, 0, sceneOrder[i << 1], sceneOrder[(i << 1) + 1], 0, 0, 0);
                    }
                }
                int n = selectedLvl;
                // On a stage already passed, one extra route is drawn; with selectedLvl 3 this
                // gives routes 0 to 4, all five.
                if (currentLevel2 < startStage) {
                    n = selectedLvl + 1;
                }
                for (i = 0; i <= n; i++) {
                    for (j = 0; j < routeCoords[i].length / 2; j++) {
                        // A route point with a zero y is treated as empty and skipped.
                        if (routeCoords[i][(j << 1) + 1] != 0) {
                            mapRoute.draw(Game.graphics, 2, routeCoords[i][j << 1], routeCoords[i][(j << 1) + 1], 0, 0, 0);
                        }
                    }
                }
                if (isAutoPlay) {
                    // Each frame draws one more point of the walk only every 10 frames, so the
                    // trail and the cursor advance together at step = historyArr / 10.
                    int step = historyArr / 10;
                    for (i = 0; i <= step; i++) {
                        mapRoute.draw(Game.graphics, 2, routeCoords[selectedNode][i << 1], routeCoords[selectedNode][(i << 1) + 1], 0, 0, 0);
                    }
                    mapCursor.x = routeCoords[selectedNode][step << 1] - 12;
                    mapCursor.y = routeCoords[selectedNode][(step << 1) + 1] - 42;
                    mapCursor.update();
                    // Once the last point has been shown, auto-play ends and the soft keys come
                    // back, which lets drawTurnResult read input again.
                    if (++historyArr / 10 == energyAdded) {
                        isAutoPlay = false;
                        Game.setSoftKeys((byte) 0, (byte) 1);
                    }
                    // Plays a step sound each time the walk reaches a new point.
                    if (historyArr % 10 == 0) {
                        game.playSound(31);
                    }
                } else {
                    mapCursor.x = sceneOrder[selectedNode << 1] - 12;
                    mapCursor.y = sceneOrder[(selectedNode << 1) + 1] - 42;
                    mapCursor.update();
                }
                Game.getText(156);
                String s;
                // The caption names the kind of screen behind the selected node: ids 0 to 4 map to
                // texts 2 to 6, and anything else uses text 156.
                switch (stageScreens[(currentLevel2 << 2) + selectedNode][0]) {
                case 0:
                    s = Game.getText(2);
                    break;

                case 1:
                    s = Game.getText(3);
                    break;

                case 2:
                    s = Game.getText(4);
                    break;

                case 3:
                    s = Game.getText(5);
                    break;

                case 4:
                    s = Game.getText(6);
                    break;

                default:
                    s = Game.getText(156);
                    break;
                }
                Game.fontImage.draw(Game.graphics, 7, 0, 320, 0, 0, 0);
                Game.fontImage.draw(Game.graphics, 6, 0, 320, 0, 0, 0);
                titleBar.position.x = 120;
                titleBar.position.y = 310;
                titleBar.setWidth(144);
                titleBar.setText(s);
                titleBar.paintContent(painter);
                Game.fontImage.draw(Game.graphics, 7, 0, 20, 0, 0, 0);
                bottomText.position.x = 120;
                bottomText.position.y = 10;
                bottomText.setWidth(240);
                // Text 23 + stage is the stage name; the world-map title bar uses the same text.
                bottomText.setText(Game.getText(23 + currentLevel2));
                bottomText.paintContent(painter);
            }
        }
        else {
            // Aligns the map vertically by the current stage marker: a marker above y 266 shows
            // the top edge, otherwise the bottom edge. For example, a mapHeight of 400 gives a
            // topY of -80.
            if ((topY = tapPoints[(currentLevel2 << 1) + 1]) < 266) {
                topY = 0;
            }
            else {
                topY = 320 - mapHeight;
            }
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 240, 320);
            worldMap.draw(Game.graphics, 1, camShiftX, topY, 0, 0, 0);
            for (i = 0; i < 10; i++) {
                if (i != currentLevel2) {
                    // Stages up to startStage use the reached frame 3, and later stages use frame
                    // 2; the current stage is drawn by mapScroller instead.
                    if (i <= startStage) {
                        worldMap.draw(Game.graphics, 3, camShiftX + tapPoints[i << 1], topY + tapPoints[(i << 1) + 1], 0, 0, 0);
                    }
                    else {
                        worldMap.draw(Game.graphics, 2, camShiftX + tapPoints[i << 1], topY + tapPoints[(i << 1) + 1], 0, 0, 0);
                    }
                }
            }

            mapScroller.setFrame(currentLevel2, -1);
            mapScroller.x = camShiftX;
            mapScroller.y = topY;
            mapScroller.update();
            // The cursor sits 12 px left of and 21 px above the marker point; enterX and enterY
            // keep that position for other code.
            enterX = camShiftX + tapPoints[currentLevel2 << 1] - 12;
            enterY = topY + tapPoints[(currentLevel2 << 1) + 1] - 21;
            mapCursor.x = enterX;
            mapCursor.y = enterY;
            mapCursor.update();
            Game.fontImage.draw(Game.graphics, 7, 0, 320, 0, 0, 0);
            Game.fontImage.draw(Game.graphics, 6, 0, 320, 0, 0, 0);
            titleBar.position.x = 120;
            titleBar.position.y = 310;
            titleBar.setWidth(144);
            titleBar.setText(Game.getText(23 + currentLevel2));
            titleBar.paintContent(painter);
            if (moveSteps == 2) {
                // While the exit dialog is up (moveSteps 2), records are flushed on every frame
                // that is drawn.
                game.flushRecords();
            }
        }
        if (dialogOpen) {
            game.paintOverlay(painter);
        }
    }

    private void handleLevelSelect() {
        // Stage 9 is the last one and goes through checkCompletionAndStart instead of a route
        // view.
        if (currentLevel2 < 9) {
            if (confirmed) {
                // A pending confirmation jumps straight to the frontier: the stage becomes
                // startStage and the node becomes reachedNode. With no node reached yet, the world
                // map is shown, and music 13 starts unless state 13 is already current.
                selectedNode = reachedNode;
                currentLevel2 = startStage;
                if (selectedNode != 0) {
                    isAutoPlay = true;
                    moveSteps = 1;
                    enterLoadingState();
                }
                else {
                    isAutoPlay = true;
                    moveSteps = 0;
                    if (currentState != 13) {
                        Game.playMusic(13);
                    }
                }
                confirmed = false;
            }
            else {
                moveSteps = 1;
                enterLoadingState();
            }
        }
        else {
            checkCompletionAndStart();
        }
    }

    private void checkCompletionAndStart() {
        if (!Game.isVersionValid()) {
            // If the version check fails, message 9 is shown and gameState is set to 2; otherwise
            // the world map is shown.
            showMessage(9, 2, (byte) 5);
            gameState = 2;
        }
        else {
            moveSteps = 0;
            enterLoadingState();
        }
    }

    private void drawTurnResult(int time) {
        // Input is gated in order: the camera must settle, any route-view auto-walk must finish,
        // and any open overlay must close before the keys are read.
        if (!camAtMax) {
            Game.setSoftKeys((byte) -1, (byte) -1);
            return;
        }
        if (isAutoPlay && moveSteps == 1) {
            return;
        }
        if (dialogOpen) {
            if (game.dialogClosed()) {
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
        if (moveSteps == 0) {
            Game.setSoftKeys((byte) 0, (byte) 1);
            mapScroller.advance(Game.frameMillis);
            mapCursor.advance(Game.frameMillis);
            if (Game.debugMode) {
                // Debug hotkeys: B unlocks every stage, and C unlocks the next stage and moves the
                // camera to it.
                if (Game.checkHotkeyB()) {
                    startStage = 9;
                }
                if (Game.checkHotkeyC() && startStage < 9) {
                    currentLevel2 = ++startStage;
                    reachedNode = 0;
                    selectedNode = 0;
                    camAtMax = false;
                    // Centres the marker on the 240 px screen and then clamps it. For example,
                    // with a mapWidth of 480, x 300 gives -180, x 400 gives 280 clamped to -240,
                    // and x 50 gives 0.
                    camMaxShift = tapPoints[currentLevel2 << 1] - 120;
                    if (camMaxShift < 0) {
                        camMaxShift = 0;
                    }
                    if (camMaxShift > 0) {
                        camMaxShift = -camMaxShift;
                    }
                    if (camMaxShift < 240 - mapWidth) {
                        camMaxShift = 240 - mapWidth;
                    }
                }
            }
            int i = currentLevel2;
            // If several direction keys are pressed in one frame, the last one checked wins,
            // because each overwrites i.
            if (Game.isKeyPressed(3) && isRouteOpen(0)) {
                i = moveTable[currentLevel2][0];
                game.playSound(21);
            }
            if (Game.isKeyPressed(4) && isRouteOpen(1)) {
                i = moveTable[currentLevel2][1];
                game.playSound(21);
            }
            if (Game.isKeyPressed(1) && isRouteOpen(2)) {
                i = moveTable[currentLevel2][2];
                game.playSound(21);
            }
            if (Game.isKeyPressed(2) && isRouteOpen(3)) {
                i = moveTable[currentLevel2][3];
                game.playSound(21);
            }
            if (i != currentLevel2) {
                currentLevel2 = i;
                camAtMax = false;
                camMaxShift = tapPoints[currentLevel2 << 1] - 120;
                if (camMaxShift < 0) {
                    camMaxShift = 0;
                }
                if (camMaxShift > 0) {
                    camMaxShift = -camMaxShift;
                }
                if (camMaxShift < 240 - mapWidth) {
                    camMaxShift = 240 - mapWidth;
                }
            }
            if (Game.isKeyPressed(18) || Game.isKeyPressed(5) || Game.isKeyPressed(11)) {
                game.playSound(22);
                // The last stage has no route view; its node 0 screen opens directly.
                if (currentLevel2 == 9) {
                    selectedNode = 0;
                    openScreen((byte) stageScreens[(currentLevel2 << 2) + selectedNode][0], false, (byte) stageScreens[(currentLevel2 << 2) + selectedNode][1]);
                }
                else {
                    moveSteps = 1;
                    game.playStream();
                    showMessage(11, 3, (byte) 10);
                    // On the frontier stage only nodes up to reachedNode are selectable, and the
                    // auto-walk plays only when reachedNode is 0. On any other stage all four
                    // nodes are open and no walk is played.
                    if (currentLevel2 == startStage) {
                        selectedLvl = reachedNode;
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
                        selectedLvl = 3;
                        selectedNode = 0;
                    }
                }
            }
            if (Game.isKeyPressed(19)) {
                // Key 19 opens the exit dialog with text 234; its answer is handled in the
                // moveSteps 2 branch below.
                game.showDialog(Game.getText(234), game.dialogIndex);
                moveSteps = 2;
            }
        }
        else {
            if (moveSteps == 1) {
                if (Game.debugMode) {
                    // Debug hotkey C unlocks the next node within the stage, up to node 3.
                    if (Game.checkHotkeyC() && reachedNode < 3) {
                        reachedNode++;
                        selectedLvl++;
                        selectedNode = reachedNode;
                    }
                }
                mapCursor.advance(Game.frameMillis);
                // While the walk plays, the soft keys are hidden and no keys are read.
                if (isAutoPlay) {
                    Game.setSoftKeys((byte) -1, (byte) -1);
                    return;
                }
                if (Game.isKeyPressed(18) || Game.isKeyPressed(5) || Game.isKeyPressed(11)) {
                    game.playSound(22);
                    openScreen((byte) stageScreens[(currentLevel2 << 2) + selectedNode][0], false, (byte) stageScreens[(currentLevel2 << 2) + selectedNode][1]);
                }
                if (Game.isKeyPressed(19)) {
                    // Returning to the world map drops the route-view data, so mapSheet,
                    // sceneOrder and routeCoords must be loaded again before this view is drawn
                    // next.
                    moveSteps = 0;
                    mapSheet = null;
                    routeCoords = null;
                    sceneOrder = null;
                    try {
                        game.playStream();
                        game.playSound(20);
                        game.prepareSound(2);
                        Thread.sleep(50L);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                // A link is followed only to a node index of at least 0 and at most selectedLvl.
                // Each later check reads the updated selectedNode, so two direction keys in one
                // frame can move two steps.
                if (Game.isKeyPressed(3) && linkTable[(currentLevel2 << 2) + selectedNode][0] >= 0 && linkTable[(currentLevel2 << 2) + selectedNode][0] <= selectedLvl) {
                    selectedNode = linkTable[(currentLevel2 << 2) + selectedNode][0];
                    game.playSound(21);
                }
                if (Game.isKeyPressed(4) && linkTable[(currentLevel2 << 2) + selectedNode][1] >= 0 && linkTable[(currentLevel2 << 2) + selectedNode][1] <= selectedLvl) {
                    selectedNode = linkTable[(currentLevel2 << 2) + selectedNode][1];
                    game.playSound(21);
                }
                if (Game.isKeyPressed(1) && linkTable[(currentLevel2 << 2) + selectedNode][2] >= 0 && linkTable[(currentLevel2 << 2) + selectedNode][2] <= selectedLvl) {
                    selectedNode = linkTable[(currentLevel2 << 2) + selectedNode][2];
                    game.playSound(21);
                }
                if (Game.isKeyPressed(2) && linkTable[(currentLevel2 << 2) + selectedNode][3] >= 0 && linkTable[(currentLevel2 << 2) + selectedNode][3] <= selectedLvl) {
                    selectedNode = linkTable[(currentLevel2 << 2) + selectedNode][3];
                    game.playSound(21);
                }
            }
            else
            if (moveSteps == 2) {
                // The value -1 means the dialog is still open. A choice of 0 plays a sound and
                // shows message 4; any other choice returns to the world map, and key 19 also
                // cancels.
                int i = game.updateDialog();
                if (i != -1) {
                    if (i == 0) {
                        game.playSound(20);
                        showMessage(4, 2, (byte) 5);
                    }
                    else {
                        moveSteps = 0;
                    }
                }
                else {
                    if (Game.isKeyPressed(19)) {
                        moveSteps = 0;
                    }
                }
            }
        }
    }

    private static boolean isRouteOpen(int i) {
        // A direction is open only if the neighbour exists (not -1) and does not lie past
        // startStage, the furthest unlocked stage.
        if (moveTable[currentLevel2][i] < startStage + 1) {
            if (moveTable[currentLevel2][i] != -1) {
                return true;
            }
        }
        return false;
    }

    private static void returnToMenu() {
        // Before switching to state 12, the pending name's key value is reset to 0, the sound
        // volume is set to 0 and the stats are saved.
        Keys.setKeyValue(pendingName, 0);
        Game.soundVolume = 0;
        game.saveStats();
        Game.setState(12, true, false);
    }

    public GameState() {
        super(true);
        new Vibration(2771578);
        new Vibration(8949239);
        new Vibration(13159927);
        new Vibration();
        this.cards = new Widget2[4];
        this.isActive = false;
        this.needsRefresh = false;
        this.levelTitle = null;
        this.items = new ListItem[15];
        this.connectRoutes = new short[6];
        this.stageFlags = new short[10];
        new Point();
        this.labels = new Widget2[9];
        this.footerText = "";
        this.anchor = new Point();
        new Point();
        this.panel = new Point[3];
        this.header = new byte[2];
        this.bestName = "";
        this.lastMoveTime = 0L;
        this.energy = new short[2];
        this.endShown = false;
        this.cursorIndex = 0;
        this.selectedItem = "";
        this.footer = new Vibration();
        this.mapCounters = new int[2];
        this.tapEffects = new int[18];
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
            finish();
        }
    }
}
