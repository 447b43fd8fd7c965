/** Helpers of the H-story scenarios: menus by text id, yes/no dialogs, the level's sub-state, a won round. */
abstract class StoryDriver extends Driver {
	static void toMenu() throws Exception {
		startToMenu();
		Thread.sleep(1000);
	}

	/** Hotkey A on the main menu ('1' '7' '9' '3') turns on the win/lose key sequences. */
	static void cheatKeys() throws Exception {
		press('1');
		press('7');
		press('9');
		press('3');
		Thread.sleep(1200);
	}

	/** The current list's item texts, the selected one marked '*', then whether it takes keys. */
	static String items() throws Exception {
		ItemList m = (ItemList) field(Game.gameState, "menu");
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < ((Integer) field(m, "count")).intValue(); i++) {
			ListItem it = ((ListItem[]) field(m, "items"))[i];
			b.append(field(it, "text")).append(it == m.getSelected() ? "* " : " ");
		}
		return b.append(m.visible ? "on" : "off").toString();
	}

	/** Moves down the current list to the item showing text `id` and selects it. */
	static void choose(int id) throws Exception {
		ItemList m = (ItemList) field(Game.gameState, "menu");
		for (int k = 0; k < 12 && !Game.getText(id).equals(field(m.getSelected(), "text")); k++) {
			press(DOWN);
		}
		press(FIRE);
		Thread.sleep(300);
	}

	/** Answers the open yes/no dialog, which opens on "no". */
	static void answer(boolean yes) throws Exception {
		if (yes) {
			press(UP);
		}
		press(FIRE);
		Thread.sleep(700);
	}

	static int subState() throws Exception {
		return ((Integer) field(Game.gameState, "state")).intValue();
	}

	/** Plays past the intro popup (a touch) and help page (5), wins with '*' '#', touches the results away. */
	static void winLevel() throws Exception {
		for (int k = 0; k < 80 && (GameState.level < 5 ? subState() < 3 : subState() != 3); k++) {
			if (subState() == 1) {
				press(FIRE);
			} else if (GameState.level >= 5 && subState() == 5) {
				tap(180, 320);
			}
			Thread.sleep(250);
		}
		press('*');
		press('#');
		for (int k = 0; k < 60 && GameState.currentState == 6; k++) {
			tap(180, 320);
		}
	}

	/** Main-menu item 196, then the map's stage and its route's node: the level starts. */
	static void playStory() throws Exception {
		choose(196);
		settle();
		press(FIRE);
		Thread.sleep(500);
		settle();
		press(FIRE);
		waitScreen(6, 20000);
	}

	/** Waits for the map's camera and route walk, touching its text popup away. */
	static void settle() throws Exception {
		waitScreen(11, 20000);
		for (int k = 0; k < 50; k++) {
			if (((Boolean) field(GameState.class, "dialogOpen")).booleanValue()) {
				tap(180, 320);
			} else if (GameState.isAutoPlay || !((Boolean) field(GameState.class, "camSettled")).booleanValue()) {
				Thread.sleep(200);
			} else {
				return;
			}
		}
	}
}
