/** The app hidden and shown again pauses a level (here level 1), not the main menu. */
public class StoryInterruptScenario extends StoryDriver {
	public Object call() throws Exception {
		toMenu();
		Game.instance.hideNotify();
		Game.instance.showNotify();
		Thread.sleep(500);
		String seen = "menu " + GameState.currentState;
		choose(189);
		choose(3);
		press(FIRE);
		waitScreen(6, 20000);
		Thread.sleep(1000);
		Game.instance.hideNotify();
		Game.instance.showNotify();
		Thread.sleep(500);
		seen += ", level " + GameState.level + ": " + GameState.currentState + " " + items();
		press(FIRE);
		return seen + ", resumed " + GameState.currentState;
	}
}
