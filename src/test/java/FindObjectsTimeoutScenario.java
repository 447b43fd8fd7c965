/**
 * Level 1: the clock runs out with objects left (difficulty 2), which fails the round
 * (#162) and offers the post-round prompt (#213); its first row starts a new round, which must
 * begin again at prompt 8. The 60 s clock is cut to 3 s once it runs (FIND_FULL_CLOCK=1: full length).
 */
public class FindObjectsTimeoutScenario extends Driver {
	public Object call() throws Exception {
		FindObjectsScenario.startRound(1);
		LevelScene scene = Game.gameState.boardView;
		Widget2 clock = (Widget2) field(Game.gameState, "roundClock");
		StringBuffer s = new StringBuffer();
		s.append("objects=").append(scene.blockCount).append(" clock=").append(field(Game.gameState, "secondsLeft"));
		FindObjectsScenario.aimAt(scene, scene.blocks[0]);
		press(53);
		s.append(" left=").append(GameState.itemsLeft);
		if (System.getenv("FIND_FULL_CLOCK") == null) {
			clock.value = 3000;
		}
		FindObjectsScenario.waitState(",13,", 90000);
		s.append(" clock=").append(field(Game.gameState, "secondsLeft")).append(" result=").append(FindObjectsScenario.dialog());
		Thread.sleep(500);
		tap(180, 320);
		FindObjectsScenario.waitState(",16,", 5000);
		// The prompt's first row plays again: a new round that waits for prompt 8, then runs.
		LevelScene old = scene;
		press(FIRE);
		FindObjectsScenario.waitState(",-1,", 10000);
		FindObjectsScenario.closePrompt();
		FindObjectsScenario.waitState(",5,", 5000);
		Thread.sleep(200);
		scene = Game.gameState.boardView;
		s.append(", retry: new scene=").append(scene != old).append(" objects=").append(scene.blockCount);
		s.append(" left=").append(GameState.itemsLeft).append(" clock=").append(field(Game.gameState, "secondsLeft"));
		return s.toString();
	}
}
