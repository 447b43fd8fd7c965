/**
 * A vertical list widget that holds up to 20 ListItem rows and keeps one focused, enabled row as
 * the selection. It paints in one of two ways: plainly in mode 0, set by the no-argument
 * constructor, or as framed menu rows with scroll arrows in mode 1, set by the public
 * five-argument constructor. addItem sizes each new row from the current width and rowHeight;
 * applyModeLayout sets these for the current GameState screen and reapplies them to existing
 * labels. moveUp and moveDown run findPrevious and findNext over enabled rows, and these shift the
 * firstVisible window that paint uses to pick the rows it draws. scroll runs every tick to advance
 * animations and, in modes 1 and 2, to ease scrollOffset toward the selected row.
 */
public final class ItemList extends Widget {
    /**
     * When true, a change of selection shows and hides whole items; when false, it only starts and
     * stops the selected label's text scrolling.
     */
    private boolean active;
    private Game canvas;
    private SpriteSheet renderer;
    /**
     * Counts rows added through addItem or addCheckItem and is the slot written in itemChecked, so
     * check states line up with item order; count is tracked separately by appendItem and
     * removeItem.
     */
    private short itemCount;
    /**
     * Grows by one rowHeight per add: after three adds with rowHeight 35 it is 105, and the next
     * row is placed at y 105.
     */
    private short contentHeight;
    /**
     * Pixel offset eased toward the selected row's top; only scroll in modes 1 and 2 changes it.
     */
    private short scrollOffset;
    /**
     * When false, each new label scrolls from the start and scroll keeps the offset half a window
     * away from both ends.
     */
    private boolean selectable;
    private Sprite upArrow;
    private Sprite downArrow;
    private Sprite marker;
    /**
     * Index of the top row shown; findNext, findPrevious, layoutItems and clearItems move it, and
     * paint in mode 1 draws from it.
     */
    private int firstVisible = 0;
    public int offsetX;
    public int offsetY;
    public int itemSpacing;
    /**
     * Screen position of the list, rewritten on every mode 1 paint and handed to paintArrows.
     */
    Point paintOrigin = new Point();
    private int selectedIndex;
    private ListItem selected;
    private ListItem[] items;
    /**
     * Check state per row, parallel to items; it stays null until initCheckStates, and while null
     * the list lays out and paints without check boxes.
     */
    protected boolean[] itemChecked;
    private int count;
    /**
     * Rows that fit in the window; layoutItems sets height to visibleRows times rowHeight.
     */
    private int visibleRows;
    private int rowHeight;
    public boolean wrapAround;
    /**
     * Chooses paint and scroll behaviour: 0 paints every item inside a clip, 1 paints framed rows
     * from firstVisible with arrows, and scroll treats 2 like 1.
     */
    private int mode;

    /**
     * Builds the mode 1 menu list; GloftWALL.instance and Game.gameState must already exist
     * because the canvas and the three sprites come from them.
     */
    public ItemList(boolean unusedFlag, SpriteSheet renderer, byte unusedStyle, boolean active, byte anchorFlags) {
        this(anchorFlags);
        this.firstVisible =  0;
        this.selectable = true;
        this.renderer = renderer;
        this.active = active;
        this.offsetX = ListItem.defaultOffsetX;
        this.offsetY = ListItem.defaultOffsetY;
        this.itemSpacing = ListItem.defaultSpacing;
        this.itemCount = 0;
        this.contentHeight = 0;
        this.canvas = GloftWALL.instance.canvas;
        this.upArrow = new Sprite(Game.gameState.sheet, 0, 0);
        this.downArrow = new Sprite(Game.gameState.sheet, 0, 0);
        this.marker = new Sprite(Game.gameState.sheet, 0, 0);
        Game.gameState.sheet.frameHeight(0);
        this.mode = 1;
    }

    /**
     * Advances only the two arrow animations; scroll advances the marker on its own.
     */
    final void tickSprites(int deltaTime) {
        this.upArrow.advance(deltaTime);
        this.downArrow.advance(deltaTime);
    }

    /**
     * Draws nothing while every row fits the window. Positions are absolute: the origin plus g's
     * current translation, so the caller must first undo its own list translation.
     */
    final void paintArrows(TranslatedGraphics g, Point paintOrigin) {
        if (this.count <= this.visibleRows) {
            return;
        }
        int upArrowOffsetY = 0;
        int downArrowOffsetY = 0;
        // The vertical nudges depend on the screen; states not listed keep both at zero.
        if (GameState.currentState == 4) {
            if (GameState.menuScreen == 0) {
                upArrowOffsetY = 0;
                downArrowOffsetY = -15;
            } else {
                upArrowOffsetY = -5;
                downArrowOffsetY = 3;
            }
        } else if (GameState.currentState == 5) {
            upArrowOffsetY = -4;
            downArrowOffsetY = 3;
        } else if (GameState.currentState == 9) {
            upArrowOffsetY = -4;
            downArrowOffsetY = 3;
        } else if (GameState.currentState == 3) {
            upArrowOffsetY = 3;
            downArrowOffsetY = -5;
        }
        if (this.visibleRows < this.itemCount) {
            this.upArrow.setTrack(0, 1);
            // Both arrows share the list's horizontal centre; the down arrow sits at the bottom
            // edge, origin y plus height.
            int arrowX = paintOrigin.x + (this.width >> 1) + g.translateX;
            this.upArrow.x = arrowX;
            // The up arrow's y is shifted by upArrowOffsetY, not downArrowOffsetY.
            this.upArrow.y = paintOrigin.y + g.translateY + upArrowOffsetY;
            this.upArrow.draw();
            this.downArrow.setTrack(1, 1);
            this.downArrow.x = arrowX;
            this.downArrow.y = paintOrigin.y + g.translateY + this.height + downArrowOffsetY;
            this.downArrow.draw();
        }
    }

    /**
     * Sets the bounds from a row size and row count, resets the window to the top, and restacks
     * every existing label one row apart: itemHeight 35 puts labels at y 0, 35, 70 and so on, and
     * visibleRows 5 gives a height of 175.
     */
    private void layoutItems(Point position, int itemWidth, int itemHeight, int visibleRows) {
        this.position.set(position);
        this.width = itemWidth;
        this.rowHeight = itemHeight;
        this.visibleRows = visibleRows;
        this.height = visibleRows * itemHeight;
        this.firstVisible = 0;
        int y = 0;
        int i = 0;
        while (i < this.count) {
            ListItem item = this.items[i];
            // Plain rows take the full width and row height; check rows are 20 pixels narrower and
            // shifted right so the box paint draws has room, e.g. width 200 puts the label at x
            // -80.
            if (this.itemChecked == null) {
                item.label.height = this.rowHeight;
                item.label.width = itemWidth;
            } else {
                item.label.width = itemWidth - 20;
                item.label.position.x = -(itemWidth >> 1) + 20;
            }
            item.label.position.y = y;
            y += itemHeight;
            i++;
        }
    }

    /**
     * Picks position, row width, row height and visible rows for the current GameState screen;
     * screens not listed leave the layout as it is. Most widths come from sheet frame 12, the row
     * background paint draws, less 20.
     */
    public final void applyModeLayout() {
        switch (GameState.currentState) {
            case 3: {
                this.layoutItems(new Point(this.canvas.screenCenter.x, 60), this.canvas.screenSize.x, 35, 6);
                break;
            }
            case 4: {
                switch (GameState.menuScreen) {
                    case 0: {
                        this.layoutItems(new Point(185, 19), 60, 48, 6);
                        break;
                    }
                    default: {
                        int itemWidth = Game.gameState.sheet.frameWidth(12) - 20;
                        this.layoutItems(new Point(120, 70), itemWidth, 35, 5);
                        break;
                    }
                }
                break;
            }
            case 5: {
                int itemWidth = Game.gameState.sheet.frameWidth(12) - 20;
                // The shift binds after the subtraction, so x is (240 - itemWidth) / 2: an
                // itemWidth of 200 gives x 20.
                this.layoutItems(new Point(240 - itemWidth >> 1, 70), itemWidth, 35, 5);
                break;
            }
            case 7: {
                int itemWidth = Game.gameState.sheet.frameWidth(12) - 20;
                this.layoutItems(new Point(120, 120), itemWidth, 35, 5);
                break;
            }
            case 8: {
                this.layoutItems(new Point(120, 109), Game.gameState.sheet.frameWidth(12) - 20, 35, 3);
                break;
            }
            case 9: {
                int itemWidth = Game.gameState.sheet.frameWidth(12) - 20;
                this.layoutItems(new Point(120, 70), itemWidth, 35, 5);
                break;
            }
        }
    }

    /**
     * Creates a row below the existing content and appends it; the first enabled row added becomes
     * the selection. On the main menu the label text is wrapped to fit. The fixed items array
     * holds at most 20 rows.
     */
    public final ListItem addItem(String label) {
        ListItem item = new ListItem(label, this.renderer, true, new Point(0, this.contentHeight), this.width, this.rowHeight, (byte)1, this);
        if (this.isMainMenu()) {
            item.wrapText();
        }
        this.appendItem(item);
        if (!this.selectable) {
            item.label.startScroll();
        }
        ++this.itemCount;
        this.contentHeight += this.rowHeight;
        return item;
    }

    /**
     * Check-box variant of addItem; initCheckStates must run first because the state is stored in
     * itemChecked at index itemCount. The row starts 20 pixels right and is 20 narrower, leaving
     * room for the box.
     */
    public final ListItem addCheckItem(String label, boolean checked) {
        this.itemChecked[this.itemCount] = checked;
        ListItem listItem = new ListItem(label, this.renderer, true, new Point(20, this.contentHeight), this.width - 20, this.rowHeight, (byte)9, this);
        this.appendItem(listItem);
        if (!this.selectable) {
            listItem.label.startScroll();
        }
        ++this.itemCount;
        this.contentHeight += this.rowHeight;
        return listItem;
    }

    /**
     * Drops every row and resets selection and window to the top; itemChecked keeps its values
     * until new check rows overwrite them.
     */
    public final void clearItems() {
        for (int i = 0; i < this.count; ++i) {
            this.items[i] = null;
        }
        this.count = 0;
        this.selectedIndex = 0;
        this.firstVisible = 0;
        this.selected = null;
        this.itemCount = 0;
        this.contentHeight = 0;
    }

    /**
     * Runs after the selection moves, so only the new row is shown or scrolling.
     */
    private void activateSelected() {
        if (this.selected != null) {
            if (this.active) {
                this.selected.show();
            } else {
                this.selected.label.startScroll();
            }
        }
    }

    private void deactivateSelected() {
        if (this.selected != null) {
            if (this.active) {
                this.selected.hide();
            } else {
                this.selected.label.stopScroll();
            }
        }
    }

    /**
     * The old row is hidden or stops scrolling before findPrevious moves focus, then the new one
     * is activated. The sound plays even when the selection does not move.
     */
    public final ListItem moveUp() {
        this.deactivateSelected();
        this.findPrevious();
        this.activateSelected();
        this.canvas.playEffect(21);
        return this.selected;
    }

    /**
     * Same order as moveUp, using findNext; with wrapAround the last row leads back to row 0.
     */
    public final ListItem moveDown() {
        this.deactivateSelected();
        this.findNext();
        this.activateSelected();
        this.canvas.playEffect(21);
        return this.selected;
    }

    /**
     * Focuses index only when that slot holds an enabled row; otherwise the current selection is
     * kept and re-activated. firstVisible is not adjusted, and index must lie in 0 to 19.
     */
    public final ListItem selectIndex(int index) {
        this.deactivateSelected();
        ListItem item;
        if ((item = this.items[index]) != null && item.enabled) {
            if (this.selected != null) {
                this.selected.focused = false;
            }
            item.focused = true;
            this.selected = item;
            this.selectedIndex = index;
        }
        item = this.selected;
        this.activateSelected();
        return this.selected;
    }

    /**
     * True on the top-level menu, GameState 4 with menuScreen 0; several layout and paint branches
     * depend on it.
     */
    private boolean isMainMenu() {
        return GameState.currentState == 4 && GameState.menuScreen == 0;
    }

    /**
     * Identity search over the filled slots; returns -1 when the row is absent.
     */
    private int indexOf(ListItem item) {
        for (int i = 0; i < this.count; ++i) {
            if (item == this.items[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Plain list with anchor flags 9 and mode 0.
     */
    public ItemList() {
        this((byte)9);
    }

    /**
     * Shared setup: an empty 20-slot array, wrapping navigation, no selection and mode 0, which
     * the five-argument constructor changes to 1.
     */
    private ItemList(byte anchorFlags) {
        super(anchorFlags);
        this.items = new ListItem[20];
        this.count = 0;
        this.visibleRows = 0;
        this.wrapAround = true;
        this.selectedIndex = 0;
        this.selected = null;
        this.mode = 0;
    }

    /**
     * Turns on check-box mode; call before addCheckItem. One flag per item slot, all false.
     */
    public final void initCheckStates() {
        this.itemChecked = new boolean[20];
    }

    public final void onHide() {
    }

    /**
     * deltaTime is the elapsed time that scales the easing step below.
     */
    public final void scroll(int deltaTime) {
        switch (this.mode) {
            case 0: {
                this.updateItems(deltaTime);
                break;
            }
            case 1:
            case 2: {
                this.tickSprites(deltaTime);
                this.marker.advance(deltaTime);
                // ease the scroll offset toward the selected row, moving at least one pixel per tick
                int distance = this.rowHeight * this.selectedIndex - this.scrollOffset;
                // The step is distance times deltaTime over 256, rounded down: distance 70 and
                // deltaTime 50 give 70*256*50 = 896000, shifted right 16 gives 13. A zero step
                // becomes one pixel toward the target, and larger steps are capped at the distance
                // so the offset never passes it.
                int step = (distance << 8) * deltaTime >> 16;
                if (step == 0) {
                    if (distance > 0) {
                        step = 1;
                    }
                    if (distance < 0) {
                        step = -1;
                    }
                } else if (distance > 0) {
                    if (step > distance) {
                        step = distance;
                    }
                } else if (step < distance) {
                    step = distance;
                }
                this.scrollOffset += step;
                // Non-selectable lists keep the row centred: margin is (height - rowHeight) / 2,
                // so 175 and 35 give 70, and the offset is clamped between margin and the last
                // row's top minus margin.
                int margin = this.selectable ? 0 : this.height - this.rowHeight >> 1;
                if (this.scrollOffset < margin) {
                    this.scrollOffset = (short) margin;
                }
                int maxOffset = this.contentHeight - this.rowHeight;
                if (this.scrollOffset > maxOffset - margin) {
                    this.scrollOffset = (short) (maxOffset - margin);
                }
                this.updateItems(deltaTime);
                break;
            }
        }
    }

    /**
     * Ticks every filled slot, so no slot below count may be null.
     */
    final void updateItems(int deltaTime) {
        for (int i = 0; i < this.count; ++i) {
            this.items[i].tick(deltaTime);
        }
    }

    /**
     * Mode 0 draws all rows inside the widget rectangle; mode 1 draws only the window of rows with
     * frames, check boxes and arrows; other modes draw nothing.
     */
    public final void paint(TranslatedGraphics g) {
        switch (this.mode) {
            case 0: {
                int x = this.getX(0);
                int y = this.getY(0);
                // The pop below repeats this size test, so pushes and pops stay paired.
                if (this.width > 0 && this.height > 0) {
                    g.pushClip(x, y, this.width, this.height);
                }
                g.translate(x, y);
                for (int i = 0; i < this.count; ++i) {
                    this.items[i].paint(g);
                }
                g.translate(-x, -y);
                if (this.width > 0 && this.height > 0) {
                    g.popClip();
                }
                break;
            }
            case 1: {
                if (GameState.currentState == 4 && GameState.menuScreen == 0) {
                    this.paintOrigin.x = this.getX(0);
                } else {
                    this.paintOrigin.x = this.getX(0);
                }
                this.paintOrigin.y = this.getY(0);
                // Labels sit at row * rowHeight, so subtracting firstVisible rows brings the first
                // visible row to the origin: firstVisible 2, rowHeight 35 and origin y 70 give a
                // shift of 0, putting row 2's label at 70.
                int shiftY = this.paintOrigin.y - this.firstVisible * this.rowHeight;
                int shiftX;
                // Unless flag bit 8 or 2 is set the rows are centred on the origin, and unless bit
                // 1 is set they move down half the renderer's height.
                if ((this.flags & 8) == 0 && (this.flags & 2) == 0) {
                    shiftX = this.paintOrigin.x + (this.width >> 1);
                } else {
                    shiftX = this.paintOrigin.x;
                }
                if ((this.flags & 1) == 0) {
                    shiftY += this.renderer.getHeight() >> 1;
                }
                g.translate(shiftX, shiftY);
                // Draws a background frame outside the main menu and screens 5 and 9: frame 8 for
                // more than four rows, else 10, centred on the list; 5 rows of 35 in a 195-high
                // frame start 10 pixels above position.y.
                if (!this.isMainMenu() && GameState.currentState != 9 && GameState.currentState != 5) {
                    if (this.count > 4) {
                        int listHeight = this.rowHeight * Game.min(this.count, this.visibleRows);
                        int frameHeight = Game.gameState.sheet.frameHeight(8);
                        Game.gameState.sheet.drawFrame(Game.graphics, 8, 120, this.position.y - (frameHeight - listHeight >> 1), 0, 0, 0);
                    } else {
                        int listHeight = this.rowHeight * Game.min(this.count, this.visibleRows);
                        int frameHeight = Game.gameState.sheet.frameHeight(10);
                        Game.gameState.sheet.drawFrame(Game.graphics, 10, 120, this.position.y - (frameHeight - listHeight >> 1), 0, 0, 0);
                    }
                }
                // Only rows firstVisible to firstVisible + min(count, visibleRows) - 1 are drawn,
                // each under its own clip, popped after it paints.
                for (int row = this.firstVisible; row < this.firstVisible + Game.min(this.count, this.visibleRows); row++) {
                    // On the main menu rows 3 and 4 are flagged when their extra marks are set,
                    // and the hint marker is drawn beside row 3 while hintState is 1; nothing here
                    // clears the flag.
                    if (GameState.currentState == 4 && GameState.menuScreen == 0 && (row == 3 && ExtraMenuMarks.isItem198Marked() || row == 4 && ExtraMenuMarks.isItem210Marked())) {
                        this.items[row].marked = true;
                        if (Game.hintState == 1 && row == 3) {
                            this.marker.setTrack(6, 1);
                            this.marker.x = 110;
                            this.marker.y = this.items[row].position.y + g.translateY + (this.items[row].height >> 1) - 2;
                            this.marker.draw();
                        }
                    }
                    if (this.isMainMenu()) {
                        if (this.items[row].focused) {
                            int frame;
                            // Focus frame 2 marks the top slot, 3 the sixth slot of the window,
                            // and 1 any other.
                            if (row == this.firstVisible) {
                                frame = 2;
                            } else if (row == this.firstVisible + 6 - 1) {
                                frame = 3;
                            } else {
                                frame = 1;
                            }
                            int frameX = this.paintOrigin.x + (this.width >> 1);
                            // Frames go through Game.graphics in absolute coordinates, so y comes
                            // from the slot at row - firstVisible: with firstVisible 2, row 3 uses
                            // slot 1's label y of 35.
                            int frameY = this.paintOrigin.y + this.items[row - this.firstVisible].label.position.y;
                            Game.gameState.footer.drawFrame(Game.graphics, frame, frameX, frameY, 0, 0, 0);
                        }
                        // Clip covers the list width around the shifted origin and is 320 tall.
                        g.pushClip(-this.width >> 1, this.items[row].label.position.y, this.width, 320);
                    } else {
                        int frame = 12;
                        if (this.items[row].focused) {
                            frame = 13;
                        }
                        int rowCenterY = this.paintOrigin.y + this.items[row - this.firstVisible].label.position.y + (this.rowHeight >> 1);
                        Game.gameState.sheet.drawFrame(Game.graphics, frame, 120, rowCenterY, 0, 0, 0);
                        // The box goes at the left edge of the centred row frame 12: frame 1 when
                        // checked, 0 when not.
                        if (this.itemChecked != null) {
                            int halfWidth = Game.gameState.sheet.frameWidth(12) / 2;
                            if (this.itemChecked[row]) {
                                int boxY = this.paintOrigin.y + this.items[row - this.firstVisible].label.position.y + (this.rowHeight >> 1);
                                Game.gameState.sheet.drawFrame(Game.graphics, 1, 120 - halfWidth, boxY, 0, 0, 0);
                            } else {
                                int boxY = this.paintOrigin.y + this.items[row - this.firstVisible].label.position.y + (this.rowHeight >> 1);
                                Game.gameState.sheet.drawFrame(Game.graphics, 0, 120 - halfWidth, boxY, 0, 0, 0);
                            }
                        }
                        if (this.itemChecked == null) {
                            g.pushClip(-this.width >> 1, this.items[row].label.position.y, this.width, 320);
                        } else {
                            // Check rows clip from x 20 over width minus 20, matching the label
                            // offset set in layoutItems.
                            g.pushClip(20, this.items[row].label.position.y, this.width - 20, 320);
                        }
                    }
                    this.items[row].paint(g);
                    g.popClip();
                }
                // The list translation is undone first because paintArrows adds g's translation
                // itself.
                g.translate(-shiftX, -shiftY);
                // Arrows are skipped only on the main menu.
                if (GameState.currentState == 4 && GameState.menuScreen != 0 || GameState.currentState != 4) {
                    this.paintArrows(g, this.paintOrigin);
                }
                break;
            }
        }
    }

    /**
     * Fills the next slot and, if nothing is selected and the row is enabled, focuses it; indexOf
     * normally finds it at count - 1. A 21st row throws ArrayIndexOutOfBoundsException.
     */
    public final void appendItem(ListItem listItem) {
        this.items[this.count++] = listItem;
        if (this.selected == null && listItem.enabled) {
            int n;
            if ((n = this.indexOf(listItem)) >= 0 && listItem != null && listItem.enabled) {
                if (this.selected != null) {
                    this.selected.focused = false;
                }
                listItem.focused = true;
                this.selected = listItem;
                this.selectedIndex = n;
            }
        }
    }

    /**
     * Closes the gap by shifting later slots down one; the row must be present, or the read at -1
     * fails. If it was selected, findNext and then findPrevious try to move focus, and the
     * selection is cleared only when both come back to it.
     */
    public final ListItem removeItem(ListItem listItem) {
        int index = this.indexOf(listItem);
        ListItem removed = this.items[index];
        for (int i = index + 1; i < this.count; ++i) {
            this.items[i - 1] = this.items[i];
        }
        --this.count;
        if (listItem == this.selected && listItem == this.findNext() && listItem == this.findPrevious()) {
            this.selected = null;
        }
        return listItem;
    }

    /**
     * Walks back to the nearest enabled row, skipping nulls and disabled rows. Below 0 it stops
     * without wrapAround, or jumps to the last row and shows the last page: count 8 and
     * visibleRows 5 give firstVisible 3. The window moves up whenever i passes above it, and the
     * selection stays when no other enabled row exists.
     */
    private ListItem findPrevious() {
        int i = this.selectedIndex - 1;
        while (i != this.selectedIndex) {
            if (i < 0) {
                if (!this.wrapAround) {
                    break;
                }
                i = this.count - 1;
                this.firstVisible = ((this.count > this.visibleRows) ? (this.count - this.visibleRows) : 0);
                if (i < 0) {
                    return null;
                }
            }
            if (i < this.firstVisible) {
                --this.firstVisible;
            }
            ListItem listItem;
            if ((listItem = this.items[i]) == null || !listItem.enabled) {
                --i;
            } else {
                if (this.selected != null) {
                    this.selected.focused = false;
                }
                listItem.focused = true;
                this.selected = listItem;
                this.selectedIndex = i;
                break;
            }
        }
        return this.selected;
    }

    /**
     * Walks forward, wrapping to row 0 and the window's top, and advances firstVisible whenever i
     * passes the window's last row: visibleRows 5 and firstVisible 0 scroll once i reaches 5.
     * Returns null for an empty list.
     */
    private ListItem findNext() {
        int count;
        if ((count = this.count) <= 0) {
            return null;
        }
        int i = this.selectedIndex + 1;
        while (i != this.selectedIndex) {
            if (i >= count) {
                if (!this.wrapAround) {
                    break;
                }
                i = 0;
                this.firstVisible = 0;
            }
            if (i > this.firstVisible + this.visibleRows - 1) {
                ++this.firstVisible;
            }
            ListItem listItem;
            if ((listItem = this.items[i]) == null || !listItem.enabled) {
                ++i;
            } else {
                if (this.selected != null) {
                    this.selected.focused = false;
                }
                listItem.focused = true;
                this.selected = listItem;
                this.selectedIndex = i;
                break;
            }
        }
        return this.selected;
    }

    public final ListItem getSelected() {
        return this.selected;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Filled slots, which can differ from itemCount after removeItem or a direct appendItem.
     */
    public final int getItemCount() {
        return this.count;
    }
}
