/** Splash, loading, sound prompt, title and main menu, driven by keys. */
public class StartScenario extends Driver {
	public Object call() throws Exception {
		StringBuffer seen = new StringBuffer();
		int last = -1;
		long end = System.currentTimeMillis() + 30000;
		while (GameState.currentState != 0 && System.currentTimeMillis() < end) {
			if (GameState.currentState != last) {
				seen.append(last = GameState.currentState).append(' ');
			}
			Thread.sleep(20);
		}
		seen.append(GameState.currentState).append(' ');
		// The prompt opens on "no" (row 1) after the loader; up moves to "yes".
		press(UP);
		press(FIRE);
		waitScreen(2, 5000);
		seen.append("2 sound=").append(Game.instance.soundEnabled).append(" music=").append(Game.instance.musicEnabled).append(' ');
		press(FIRE);
		waitScreen(4, 5000);
		ItemList menu = (ItemList) field(Game.gameState, "menu");
		Object first = menu.getSelected();
		press(DOWN);
		seen.append("4 moved=").append(menu.getSelected() != first);
		return seen.toString();
	}
}
