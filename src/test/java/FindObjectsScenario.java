/**
 * Level 1 (find the objects against the clock), from the start: quick play, the second
 * mini-game, difficulty 1; a miss first, then the cursor is put on each hidden object and 5 taps
 * it, until the result dialog.
 */
public class FindObjectsScenario extends Driver {
	static String state() throws Exception {
		return String.valueOf(field(Game.gameState, "state"));
	}

	static void waitState(String wanted, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!wanted.contains("," + state() + ",")) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("level state " + state() + ", expected one of " + wanted);
			}
			Thread.sleep(50);
		}
	}

	/** Main menu -> quick play (#189) -> the level-1 game -> a difficulty; closes prompt 8 and the intro. */
	static void startRound(int difficultyDowns) throws Exception {
		startToMenu();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		for (int i = 0; i < difficultyDowns; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitScreen(6, 15000);
		closePrompt();
		waitState(",1,5,", 5000);
		if (state().equals("1")) {
			press(53); // the intro page shown the first time
			waitState(",5,", 3000);
		}
		Thread.sleep(200); // a frame of play, so the HUD values are this round's
	}

	/** Prompt 8 (count and scene) closes on a touch once its slide-in has ended. */
	static void closePrompt() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!Game.instance.isTransitionDone() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		tap(180, 320);
	}

	/** Moves the aim cursor (its 16.16 position, as the keys do) onto the object's centre. */
	static void aimAt(LevelScene scene, LevelObject o) throws Exception {
		Point p = (Point) field(scene, "scrollPos");
		p.x = (o.getX(0) + (o.width >> 1)) << 16;
		p.y = (o.getY(0) + (o.height >> 1)) << 16;
		Thread.sleep(150);
	}

	static String dialog() throws Exception {
		// Result dialog lines: title 190, then the message (233 all found, 162 time up), then times.
		String[] lines = (String[]) field(Game.instance, "options");
		return lines == null ? "none" : lines[1].equals(Game.getText(233)) ? "t233" : lines[1].equals(Game.getText(162)) ? "t162" : lines[1];
	}

	public Object call() throws Exception {
		startRound(0);
		LevelScene scene = Game.gameState.boardView;
		StringBuffer s = new StringBuffer();
		s.append("objects=").append(scene.blockCount).append(" left=").append(GameState.itemsLeft);
		s.append(" clock=").append(field(Game.gameState, "secondsLeft"));
		// Harmless mistake: a step right, then 5 where no hidden object is: a miss.
		int x = scene.posX;
		press(RIGHT);
		Thread.sleep(300);
		s.append(" moved=").append(scene.posX > x);
		for (int i = 0; i < scene.blockCount; i++) {
			LevelObject o = scene.blocks[i];
			if (scene.posX >= o.getX(0) && scene.posX < o.getX(0) + o.width && scene.posY >= o.getY(0) && scene.posY < o.getY(0) + o.height) {
				aimAt(scene, scene.blocks[i]);
				Point p = (Point) field(scene, "scrollPos");
				p.y += (o.height + 2) << 16; // just below it
			}
		}
		press(53);
		s.append(" miss=").append(scene.lost).append(" left=").append(GameState.itemsLeft);
		for (int i = 0; i < scene.blockCount; i++) {
			aimAt(scene, scene.blocks[i]);
			press(53);
			s.append(" found=").append(scene.blocks[i].found);
		}
		s.append(" left=").append(GameState.itemsLeft);
		waitState(",13,", 10000);
		s.append(" result=").append(dialog());
		Thread.sleep(500);
		tap(180, 320);
		waitScreen(4, 10000);
		s.append(" back to menu page ").append(GameState.menuScreen);
		return s.toString();
	}
}
