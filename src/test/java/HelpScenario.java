/** The help screen (7, list) from the main menu and from the pause menu. */
public class HelpScenario extends InfoDriver {
	static String page() throws Exception {
		return " " + num(gs(), "helpTopic") + ":" + (num(gs(), "helpPage") + 1) + "/" + num(gs(), "helpPageCount");
	}

	public Object call() throws Exception {
		startToMenu();
		pick(154);
		waitScreen(7, 3000);
		StringBuffer s = new StringBuffer("topics=" + ((ItemList) field(gs(), "listMenu")).getItemCount());
		press(FIRE); // topic 1: text pages
		press(RIGHT);
		s.append(page());
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE); // topic 2: pictures
		press(LEFT); // wraps to the last page
		s.append(page());
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE); // topic 3
		s.append(page());
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		waitScreen(4, 3000);
		s.append(" menu");
		// From a quick-play round's pause menu, back returns to the pause menu.
		pick(189);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		waitScreen(6, 20000);
		Thread.sleep(1000);
		press(SOFT_LEFT);
		waitScreen(3, 3000);
		pick(154);
		waitScreen(7, 3000);
		press(SOFT_RIGHT);
		waitScreen(3, 3000);
		return s.append(" pause").toString();
	}
}
