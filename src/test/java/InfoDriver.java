/** Shared steps of the help, about, statistics and trophies scenarios. */
abstract class InfoDriver extends Driver {
	static GameState gs() {
		return Game.gameState;
	}

	static int num(Object owner, String name) throws Exception {
		return ((Number) field(owner, name)).intValue();
	}

	/** On the main menu: down to the item showing text id, then select it. */
	static void pick(int id) throws Exception {
		ItemList menu = (ItemList) field(gs(), "menu");
		String want = Game.getText(id);
		for (int i = 0; i < 15 && !want.equals(field(menu.getSelected(), "text")); i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/**
	 * From the main menu: hotkey A (1 7 9 3), a new story, stage 0's route, node 0 (scene 5), won
	 * with * then #; the bonus screen, then back to the map and, answering yes, the main menu.
	 */
	static void winStoryRound() throws Exception {
		press('1'); press('7'); press('9'); press('3');
		Thread.sleep(1200);
		pick(196);
		boolean played = false;
		for (int i = 0; i < 150 && !(played && GameState.currentState == 4); i++) {
			Thread.sleep(300);
			int st = num(gs(), "state");
			switch (GameState.currentState) {
			case 11:
				if (((Boolean) field(gs(), "dialogOpen")).booleanValue()) {
					tap(180, 320); // text popups close on a touch
				} else if (!played && !((Boolean) field(gs(), "isAutoPlay")).booleanValue()) {
					press(FIRE); // the stage, then node 0
				} else if (played && num(gs(), "mapView") != 2) {
					press(SOFT_RIGHT); // route view -> map -> leave dialog (234)
				} else if (played) {
					press(UP); // "yes"
					press(FIRE);
				}
				break;
			case 6:
				played = true;
				if (st == 1) {
					press(FIRE); // past the intro
				} else if (st == 3) {
					press('*'); press('#'); // the level-win sequence
				} else if (st == 0 || st == 5 || st == 6) {
					tap(180, 320);
				}
				break;
			case 13:
				if (st == 0) {
					press(FIRE);
				} else {
					tap(180, 320);
				}
				break;
			}
		}
		waitScreen(4, 1000);
	}
}
