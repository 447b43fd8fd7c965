/** Minesweeper (level 4) from quick play: the first reveal is safe, a mine ends the round. */
public class MinesScenario extends Driver {
	/** The board as the scenario reads it: cell count, mines (a value above 8), cells open. */
	static String board(Widget2[] cells) {
		int mines = 0, open = 0;
		for (int i = 0; i < cells.length; i++) {
			if (cells[i].badgeCount > 8) mines++;
			if (cells[i].animState == 1) open++;
		}
		return cells.length + " cells " + mines + " mines " + (open > 0 ? "some open" : "none open");
	}

	public Object call() throws Exception {
		StringBuffer seen = new StringBuffer();
		startToMenu();
		press(DOWN);
		press(DOWN);
		press(FIRE); // quick play: the game list
		for (int i = 0; i < 5; i++) press(DOWN); // row 5: level 4
		press(FIRE);
		press(FIRE); // the first difficulty
		waitScreen(6, 15000);
		waitSub(1, 10000); // two intro pages in the first round
		press(FIRE);
		press(FIRE);
		waitSub(5, 3000);
		Widget2[] cells = (Widget2[]) field(Game.gameState, "cells");
		seen.append(board(cells)).append(", ").append(get("itemsLeft")).append(" left");
		int mine = 0;
		while (cells[mine].badgeCount <= 8) mine++;
		moveTo(mine);
		press(FIRE); // the first reveal, on a mine
		seen.append(" | first reveal on a mine: state ").append(get("state")).append(", cell ")
				.append(cells[mine].animState == 1 && cells[mine].badgeCount <= 8 ? "safe" : "not safe").append(", ").append(board(cells));
		mine = 0;
		while (cells[mine].badgeCount <= 8) mine++;
		moveTo(mine);
		press(FIRE);
		waitSub(12, 3000);
		String[] lines = (String[]) field(Game.instance, "options");
		seen.append(" | mine: dialog ").append(lines[0]).append(' ').append(lines[1]);
		Thread.sleep(500);
		tap(180, 620); // closes the dialog; the retry prompt follows
		waitSub(15, 5000);
		seen.append(" | prompt ").append(field(Game.instance, "titleText"));
		Thread.sleep(500);
		press(DOWN); // "no"
		press(FIRE);
		waitScreen(4, 15000);
		Thread.sleep(300); // the screen's entry code picks the page right after the switch
		seen.append(" -> list ").append(GameState.menuScreen);
		return seen.toString();
	}
}
