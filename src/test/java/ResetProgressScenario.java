/**
 * With a save holding progress, the options screen offers reset (text 140); "no" keeps
 * the progress, "yes" clears it, saves, shows text 227 and drops the item; the loader then finds
 * empty statistics, and the main menu offers a new story (text 196).
 */
public class ResetProgressScenario extends Driver {
	public Object call() throws Exception {
		startToMenu();
		Game g = Game.instance;
		g.levelPlays[3] = 2; // progress as a finished round leaves it, saved
		g.levelBestTimes[3] = 95;
		g.modePlays[1] = 4;
		GameState.startStage = 2;
		g.saveStats();
		ItemList options = OptionsScenario.openOptions();
		StringBuffer s = new StringBuffer("items=" + options.getItemCount());
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		press(FIRE); // "reset progress?", opened on "no"
		press(FIRE);
		Thread.sleep(1000);
		s.append(" no: stars=").append(g.levelPlays[3]);
		press(FIRE);
		press(UP);
		press(FIRE);
		Thread.sleep(1000);
		s.append(" yes: dialog=").append(field(g, "currentText")).append(" items=").append(options.getItemCount());
		tap(180, 320); // a touch closes the text popup and the options take keys again
		Thread.sleep(1000);
		s.append(" counter=").append(field(Game.gameState, "optionsStep"));
		press(SOFT_RIGHT); // the main menu, as the options left it
		waitScreen(4, 5000);
		s.append(" story=").append(field(field(Game.gameState, "storyButton"), "text"));
		// The next start reads the record (initGameState clears memory first, so a stale record
		// would bring the progress back).
		g.initGameState();
		return s.append(" loaded: stars=").append(g.levelPlays[3]).append(" time=").append(g.levelBestTimes[3]).append(" bonus=")
				.append(g.modePlays[1]).append(" stage=").append(GameState.startStage).append(" progress=").append(g.hasSavedProgress()).toString();
	}
}
