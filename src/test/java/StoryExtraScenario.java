/** Issue 18: the extra screen (12) from main-menu items 210 and 198; only accepted keys leave it. */
public class StoryExtraScenario extends StoryDriver {
	public Object call() throws Exception {
		toMenu();
		choose(210);
		String seen = "210 " + GameState.currentState;
		press(DOWN);
		seen += ", down " + GameState.currentState;
		press(FIRE);
		seen += ", select " + GameState.currentState;
		choose(198);
		seen += ", 198 " + GameState.currentState;
		press(SOFT_RIGHT);
		return seen + ", back " + GameState.currentState + "/" + GameState.animFrame;
	}
}
