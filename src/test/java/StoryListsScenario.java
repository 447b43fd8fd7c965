/** Quick play (189) lists the mini-games, then difficulties; a practice round records nothing; 195 the demo. */
public class StoryListsScenario extends StoryDriver {
	public Object call() throws Exception {
		toMenu();
		cheatKeys();
		choose(189);
		String seen = GameState.menuScreen + ": " + items() + "\n";
		choose(2);
		seen += GameState.menuScreen + ": " + items() + "\n";
		press(DOWN);
		press(FIRE);
		waitScreen(6, 20000);
		seen += "level " + GameState.level + " difficulty " + field(Game.gameState, "difficulty");
		int rounds = Game.instance.sessionRounds;
		winLevel();
		waitScreen(4, 10000);
		seen += ", then page " + GameState.menuScreen + " rounds +" + (Game.instance.sessionRounds - rounds) + "\n";
		press(FIRE); // 156: the scene list
		seen += GameState.menuScreen + ": " + items() + "\n";
		press(DOWN);
		press(FIRE);
		waitScreen(6, 20000);
		seen += "level " + GameState.level;
		press(SOFT_LEFT);
		choose(171);
		answer(true);
		waitScreen(4, 20000);
		press(FIRE); // 195: the demo scene, no way back to a list from its pause menu
		waitScreen(6, 20000);
		press(SOFT_LEFT);
		waitScreen(3, 5000);
		return seen + ", demo level " + GameState.level + ": " + items();
	}
}
