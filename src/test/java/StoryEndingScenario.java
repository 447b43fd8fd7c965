/** Issue 17: from a record saved at the last stage (9, node 0), its scene won leads to the ending. */
public class StoryEndingScenario extends StoryDriver {
	public Object call() throws Exception {
		toMenu();
		cheatKeys();
		GameState.startStage = 9;
		GameState.reachedNode = 0;
		Game.instance.saveStats();
		choose(196);
		waitScreen(11, 20000);
		Thread.sleep(1500);
		String seen = "map stage " + GameState.currentLevel2;
		press(FIRE);
		waitScreen(6, 20000);
		seen += ", level " + GameState.level;
		winLevel();
		for (int k = 0; k < 20 && GameState.currentState != 9; k++) {
			press(FIRE); // pages the new-bonus screen (13)
		}
		seen += ", screen " + GameState.currentState + " mode " + field(GameState.class, "activeKey") + " node " + GameState.reachedNode;
		press(SOFT_RIGHT);
		return seen + ", then " + GameState.currentState + " compact " + field(Game.gameState, "compact");
	}
}
