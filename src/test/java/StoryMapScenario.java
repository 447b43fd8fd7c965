/** A new story; stage 0's route; its scene won (node 1 open, bonus screen, saved); its mini-game; back out. */
public class StoryMapScenario extends StoryDriver {
	static String seen = "";

	static void note(String what) throws Exception {
		seen += what + " " + GameState.currentState + " view " + GameState.mapView + " stage " + GameState.currentStage + " node "
				+ field(GameState.class, "selectedNode") + ", ";
	}

	public Object call() throws Exception {
		toMenu();
		cheatKeys();
		choose(196);
		settle();
		press(RIGHT);
		note("map, right");
		press(FIRE);
		Thread.sleep(500);
		settle();
		note("route");
		press(FIRE);
		waitScreen(6, 20000);
		seen += "level " + GameState.level + ", ";
		winLevel();
		waitScreen(13, 20000);
		seen += "bonus x" + field(Game.gameState, "bonusCount") + ", ";
		for (int k = 0; k < 10 && GameState.currentState == 13; k++) {
			press(FIRE);
		}
		settle();
		note("won");
		// what a restart reads back: saveStats' record, little-endian ints at 2 (node) and 6 (stage)
		byte[] r = javax.microedition.rms.RecordStore.openRecordStore("stats", false).getRecord(1);
		seen += "saved " + r[6] + "/" + r[2] + "\n";
		press(FIRE);
		waitScreen(6, 20000);
		seen += "level " + GameState.level + " difficulty " + field(Game.gameState, "difficulty") + ", ";
		press(SOFT_LEFT);
		waitScreen(3, 5000);
		seen += items() + "\n";
		choose(232);
		answer(true);
		settle();
		note("232");
		press(SOFT_RIGHT);
		note("19");
		press(SOFT_RIGHT);
		answer(true);
		waitScreen(4, 20000);
		note("19, 234");
		return seen;
	}
}
