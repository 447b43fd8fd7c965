/** The extra screen (12) from main-menu items 210 and 198; only accepted keys leave it. */
public class StoryExtraScenario extends StoryDriver {
	public Object call() throws Exception {
		toMenu();
		choose(210);
		String seen = "210 " + GameState.currentState;
		press(DOWN);
		seen += ", down " + GameState.currentState;
		press(FIRE);
		waitScreen(4, 5000); // through the loader, which reloads the menu's sheets if a level dropped them
		seen += ", select " + GameState.currentState;
		choose(198);
		seen += ", 198 " + GameState.currentState;
		press(SOFT_RIGHT);
		waitScreen(4, 5000);
		return seen + ", back " + GameState.currentState + "/" + GameState.menuScreen;
	}
}
