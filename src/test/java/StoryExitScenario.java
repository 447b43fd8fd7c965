/** Exit (1) on the main menu asks 141; "no" gives the menu back, "yes" ends the MIDlet. */
public class StoryExitScenario extends StoryDriver {
	public Object call() throws Exception {
		toMenu();
		choose(1);
		String seen = items();
		answer(false);
		seen += ", no: " + items();
		choose(1);
		answer(true);
		return seen + ", yes: loop " + (((Integer) field(Game.instance, "runState")).intValue() < 0 ? "ended" : "runs");
	}
}
