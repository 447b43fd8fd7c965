/** The pause menu of a practice round, every item once (one "no"), exit last. */
public class StoryPauseScenario extends StoryDriver {
	/**
	 * Log of each step, each entry its label and state, returned at the end.
	 */
	static String seen = "";

	/**
	 * Soft-left opens the pause menu; waiting for state 3 keeps later keys off the level.
	 */
	static void pause() throws Exception {
		press(SOFT_LEFT);
		waitScreen(3, 5000);
	}

	/**
	 * Text 2 from the quick-play list, then its first difficulty; waits for the level (6).
	 */
	static void practice() throws Exception {
		choose(2);
		press(FIRE);
		waitScreen(6, 20000);
	}

	/**
	 * Adds the main menu's page only when the state is 4.
	 */
	static void note(String what) {
		seen += what + " " + GameState.currentState + (GameState.currentState == 4 ? "/" + GameState.menuScreen : "") + ", ";
	}

	public Object call() throws Exception {
		toMenu();
		choose(189);
		practice();
		pause();
		seen += items() + "\n";
		press(FIRE);
		note("172");
		pause();
		press(SOFT_RIGHT);
		note("19");
		pause();
		choose(215);
		answer(false);
		note("215 no " + items());
		choose(215);
		answer(true);
		waitScreen(6, 20000);
		note("215 yes, from " + field(Game.gameState, "previousState"));
		pause();
		choose(136);
		note("136");
		press(SOFT_RIGHT);
		note("back");
		choose(154);
		note("154");
		press(SOFT_RIGHT);
		note("back");
		// Yes to 189 lands on main-menu page 1, while 171 below lands on page 0.
		choose(189);
		answer(true);
		waitScreen(4, 20000);
		note("189");
		practice();
		pause();
		choose(171);
		answer(true);
		waitScreen(4, 20000);
		note("171");
		choose(189);
		practice();
		pause();
		choose(1);
		answer(true);
		return seen + "1: loop " + (((Integer) field(Game.instance, "runState")).intValue() < 0 ? "ended" : "runs");
	}
}
