/**
 * A hidden-object scene (level 5) from the start: setting 160 off on the options screen
 * (when on, each find leaves for the promotion screen 12), story route node 0, one miss, then the
 * cursor is put on each object and 5 taps it; 19 opens the checklist once on the way.
 */
public class ScenesScenario extends Driver {
	static int sub() throws Exception {
		return ((Number) field(Game.gameState, "state")).intValue();
	}

	static void waitSub(int wanted, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (sub() != wanted) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("level state " + sub() + ", expected " + wanted);
			}
			Thread.sleep(50);
		}
	}

	/** Puts the aim cursor (its 16.16 position, which the keys move) on x, y of the scene. */
	static void aim(LevelScene scene, int x, int y) throws Exception {
		Point p = (Point) field(scene, "scrollPos");
		p.x = x << 16;
		p.y = y << 16;
		Thread.sleep(150);
	}

	/** In a scene: its intro pages close on touches, then the first-time help page on 5; play starts. */
	static LevelScene play() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (sub() != 3 && System.currentTimeMillis() < end) {
			if (sub() == 5 && Game.instance.isTransitionDone()) {
				tap(180, 320);
			}
			if (sub() == 1) {
				press(53);
			}
			Thread.sleep(100);
		}
		waitSub(3, 1000);
		return Game.gameState.boardView;
	}

	public Object call() throws Exception {
		startToMenu();
		ItemList menu = (ItemList) field(Game.gameState, "menu");
		while (menu.getSelected() != field(Game.gameState, "optionsButton")) {
			press(DOWN);
		}
		press(FIRE);
		waitScreen(8, 5000);
		press(DOWN);
		press(DOWN);
		press(FIRE); // setting 160, opened on "on"
		press(DOWN);
		press(FIRE);
		Thread.sleep(500);
		StringBuffer s = new StringBuffer("setting160=" + Game.instance.option160);
		press(SOFT_RIGHT);
		waitScreen(4, 5000);
		while (menu.getSelected() != field(Game.gameState, "storyButton")) {
			press(UP);
		}
		press(FIRE); // new story: the world map, then the first stage's route, then node 0
		for (int i = 0; i < 4 && GameState.currentState != 6; i++) {
			waitScreen(11, 15000);
			Thread.sleep(1500);
			press(FIRE);
			Thread.sleep(2500);
			if (GameState.currentState == 11) {
				tap(180, 320);
			}
		}
		waitScreen(6, 20000);
		s.append(" level=").append(GameState.level);
		LevelScene scene = play();
		s.append(" objects=").append(scene.blockCount);
		int x = 639, y = 639; // from the far corner, the first spot under no object
		for (int i = 0; i < scene.blockCount; i++) {
			LevelObject o = scene.blocks[i];
			if (Math.min(x, scene.levelWidth - 9) >= o.getX(0) && Math.min(y, scene.levelHeight - 18) >= o.getY(0)
					&& Math.min(x, scene.levelWidth - 9) < o.getX(0) + o.width && Math.min(y, scene.levelHeight - 18) < o.getY(0) + o.height) {
				x -= 16;
				i = -1;
			}
		}
		aim(scene, x, y);
		press(53);
		s.append(" miss=").append(scene.lost);
		for (int i = 0; i < scene.blockCount; i++) {
			LevelObject o = scene.blocks[i];
			for (int k = 0; k < 60 && scene.selected != null; k++) {
				Thread.sleep(50); // input waits for the last find's effect
			}
			aim(scene, o.getX(0) + (o.width >> 1), o.getY(0) + (o.height >> 1));
			press(53);
			if (!o.found) {
				s.append(" missed ").append(i);
			}
			if (i == 0) {
				Thread.sleep(1000);
				press(SOFT_RIGHT);
				waitSub(5, 2000);
				LevelObject[] list = (LevelObject[]) field(Game.instance, "menuItems");
				int ticked = 0, count = ((Number) field(Game.instance, "itemCount")).intValue();
				for (int j = 0; j < count; j++) {
					ticked += list[j].found ? 1 : 0;
				}
				s.append(" checklist=").append(ticked).append('/').append(count);
				Thread.sleep(1000);
				press(SOFT_RIGHT);
				waitSub(3, 3000);
			}
		}
		waitSub(6, 10000);
		String[] lines = (String[]) field(Game.instance, "options");
		int seconds = ((Number) field(GameState.class, "elapsedSeconds")).intValue();
		Game g = Game.instance;
		s.append(" won time=").append(lines[1].equals(Game.formatTime(seconds)));
		s.append(" best=").append(g.levelBestTimes[0] == seconds && lines[3].equals(Game.formatTime(seconds)));
		s.append(" wins=").append(g.levelPlays[0]).append(" noMissBonus=").append(g.isUnlocked((byte) 13));
		Thread.sleep(500);
		tap(180, 320);
		waitSub(4, 5000);
		return s.toString();
	}
}
