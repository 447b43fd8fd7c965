/** Memory pairs (level 3) from quick play: the board paints inside its frame, a mismatch turns back, every pair found wins. */
public class MemoryScenario extends Driver {
	/** Pixels of the screen's right strip (x 300 to 359) beside the 6x6 frame that are not black. */
	static int litRightOfFrame() throws Exception {
		Object device = ClassLoader.getSystemClassLoader().loadClass("org.microemu.device.DeviceFactory").getMethod("getDevice").invoke(null);
		Object display = device.getClass().getMethod("getDeviceDisplay").invoke(device);
		javax.microedition.lcdui.Image screen = (javax.microedition.lcdui.Image) display.getClass().getMethod("getDisplayImage").invoke(display);
		int[] strip = new int[60 * 250];
		screen.getRGB(strip, 0, 60, 300, 50, 60, 250);
		int lit = 0;
		for (int i = 0; i < strip.length; i++) if ((strip[i] & 0xffffff) != 0) lit++;
		return lit;
	}

	public Object call() throws Exception {
		StringBuffer seen = new StringBuffer();
		startToMenu();
		press(DOWN);
		press(DOWN);
		press(FIRE); // quick play: the game list
		for (int i = 0; i < 4; i++) press(DOWN); // row 4: level 3
		press(FIRE);
		press(FIRE); // the first difficulty
		waitScreen(6, 15000);
		waitSub(1, 10000); // the intro page of the first round
		press(FIRE);
		waitSub(5, 3000);
		Widget2[] cards = (Widget2[]) field(Game.gameState, "pieces");
		seen.append("cards ").append(cards.length);
		Thread.sleep(300);
		seen.append(" lit right of the frame ").append(litRightOfFrame());
		int other = 1;
		while (cards[other].iconFrame == cards[0].iconFrame) other++;
		moveTo(0);
		press(FIRE);
		press(FIRE); // the open card again: ignored
		moveTo(other);
		long picked = System.currentTimeMillis();
		press(FIRE);
		seen.append(" mismatch open ").append(cards[0].animState).append(cards[other].animState);
		waitSub(5, 5000);
		long shown = System.currentTimeMillis() - picked;
		Thread.sleep(600);
		seen.append(shown >= 1000 && shown < 2500 ? " turned back after 1s " : " turned back after " + shown + "ms ");
		seen.append(cards[0].animState).append(cards[other].animState);
		boolean[] done = new boolean[cards.length];
		for (int i = 0; i < cards.length; i++) {
			if (!done[i]) {
				int j = i + 1;
				while (cards[j].iconFrame != cards[i].iconFrame) j++;
				done[i] = done[j] = true;
				moveTo(i);
				press(FIRE);
				moveTo(j);
				press(FIRE);
				for (long end = System.currentTimeMillis() + 3000; get("state") == 6 && System.currentTimeMillis() < end;) Thread.sleep(20);
			}
		}
		waitSub(10, 5000);
		seen.append(" moves ").append(get("moveCount")).append(" pairs ").append(get("failCount")).append(" dialog");
		String[] lines = (String[]) field(Game.instance, "options");
		for (int i = 0; i < 3; i++) seen.append(' ').append(lines[i]);
		seen.append(lines[3] != null ? " time" : " no time");
		Thread.sleep(500);
		tap(180, 600);
		waitScreen(4, 15000);
		Thread.sleep(300); // the screen's entry code picks the page right after the switch
		seen.append(" -> list ").append(GameState.menuScreen);
		return seen.toString();
	}
}
