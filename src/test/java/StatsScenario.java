/** After one won story round (scene 0), the statistics screen (9) counts it. */
public class StatsScenario extends InfoDriver {
	public Object call() throws Exception {
		startToMenu();
		winStoryRound();
		StringBuffer s = new StringBuffer();
		pick(92);
		waitScreen(9, 3000);
		ItemList list = (ItemList) field(GameState.class, "activeMenu");
		s.append("entries=").append(list.getItemCount());
		press(FIRE); // the overall view, page by page
		press(UP); // nothing above the first page: a harmless extra key
		s.append(" overall=").append(num(GameState.class, "statsMode")).append(" page=").append(num(GameState.class, "firstRow"));
		press(DOWN);
		s.append(",").append(num(GameState.class, "firstRow"));
		press(SOFT_RIGHT);
		for (int i = 0; i < 6; i++) {
			press(DOWN); // to text 156, the ten scenes
		}
		press(FIRE);
		s.append(" scenes=").append(num(GameState.class, "statsMode")).append('/').append(((ItemList) field(GameState.class, "activeMenu")).getItemCount());
		press(FIRE); // scene 0
		s.append(" scene0=").append(num(GameState.class, "statsMode")).append(field(gs(), "activeItem") == ((Object[]) field(gs(), "items"))[0])
				.append(" plays=").append(Game.instance.levelPlays[0]);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		waitScreen(4, 3000);
		return s.append(" back=4").toString();
	}
}
