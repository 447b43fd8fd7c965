/** Shared steps of the level-0 and level-2 scenarios. */
abstract class QuickPlayDriver extends Driver {
	static int sub() throws Exception {
		return ((Number) field(Game.gameState, "state")).intValue();
	}

	static int num(String name) throws Exception {
		return ((Number) field(Game.gameState, name)).intValue();
	}

	/** Moves the main menu's selection to index and confirms it. */
	static void select(int index) throws Exception {
		ItemList menu = (ItemList) field(Game.gameState, "menu");
		while (menu.getSelectedIndex() != index) {
			press(menu.getSelectedIndex() < index ? DOWN : UP);
		}
		press(FIRE);
	}

	/** Quick play from the main menu: #189, the game list (level + 1), the difficulty; waits for play. */
	static void quickPlay(int level, int difficulty) throws Exception {
		select(2);
		select(level + 1);
		select(difficulty - 1);
		waitScreen(6, 15000);
		long end = System.currentTimeMillis() + 15000;
		while (sub() != 5 && System.currentTimeMillis() < end) {
			if (sub() == 1) {
				press(FIRE); // the help page of the first round
			}
			Thread.sleep(50);
		}
	}

	/** Waits for the result dialog and returns its rows. */
	static String[] dialog(int state) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (sub() < state && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Thread.sleep(700);
		return (String[]) field(Game.instance, "options");
	}

	/** Closes the result with a touch, says "no" to a retry offer, and returns the menu page reached. */
	static int backToList() throws Exception {
		tap(180, 400);
		long end = System.currentTimeMillis() + 15000;
		while (GameState.currentState == 6 && sub() != 12 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		if (GameState.currentState == 6 && sub() == 12) {
			Thread.sleep(800);
			press(DOWN);
			press(FIRE);
		}
		waitScreen(4, 15000);
		Thread.sleep(300);
		return GameState.menuScreen;
	}
}
