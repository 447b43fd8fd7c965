/** The about page (7, compact) scrolls text 1024 with the MIDlet-Version, faster on key 2. */
public class AboutScenario extends InfoDriver {
	/** Scroll per frame over half a second (retried if the text wraps round meanwhile). */
	static long speed() throws Exception {
		while (true) {
			int o = num(gs(), "progressOffset"), f = num(Game.class, "frameCount");
			Thread.sleep(500);
			int d = num(gs(), "progressOffset") - o;
			if (d > 0) {
				return Math.round(d / (double) (num(Game.class, "frameCount") - f));
			}
		}
	}

	public Object call() throws Exception {
		startToMenu();
		pick(91);
		waitScreen(7, 3000);
		StringBuffer s = new StringBuffer("compact=" + field(gs(), "compact") + " text=" + Game.getText(1024) + " -> " + field(gs(), "numberText"));
		press(LEFT); // a key the page ignores
		s.append(" speed=").append(speed());
		Game.instance.keyPressed(DOWN);
		s.append(" held=").append(speed());
		Game.instance.keyReleased(DOWN);
		press(SOFT_RIGHT);
		waitScreen(4, 3000);
		return s.append(" back=4").toString();
	}
}
