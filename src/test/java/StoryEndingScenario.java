/**
 * From a record saved at stage 8's last node with every bonus already won: the win opens the map
 * at the last stage (no bonus screen in between), whose only scene won leads to the ending.
 */
public class StoryEndingScenario extends StoryDriver {
	public Object call() throws Exception {
		toMenu();
		cheatKeys();
		Game.instance.unlockBits = 0x3ffff;
		GameState.startStage = 8;
		GameState.reachedNode = 3;
		Game.instance.saveStats();
		playStory();
		String seen = "stage 8 node 3: level " + GameState.level;
		winLevel();
		settle();
		seen += ", map " + GameState.mapView + " stage " + GameState.currentStage;
		press(FIRE);
		waitScreen(6, 20000);
		seen += ", level " + GameState.level;
		java.lang.reflect.Field latch = GameState.class.getDeclaredField("cheatFired");
		latch.setAccessible(true);
		latch.setBoolean(null, false); // the key sequences fire once a run (nothing clears the latch)
		winLevel();
		waitScreen(9, 20000);
		seen += ", screen 9 mode " + field(GameState.class, "statsMode") + " node " + GameState.reachedNode;
		press(SOFT_RIGHT);
		return seen + ", then " + GameState.currentState + " compact " + field(Game.gameState, "compact");
	}
}
