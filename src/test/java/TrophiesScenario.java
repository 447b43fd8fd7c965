/** After one won story round, the trophies screen (5) checks the trophies it won. */
public class TrophiesScenario extends InfoDriver {
	public Object call() throws Exception {
		startToMenu();
		winStoryRound();
		pick(97);
		waitScreen(5, 3000);
		ItemList list = (ItemList) field(GameState.class, "activeMenu");
		boolean[] checked = (boolean[]) field(list, "itemChecked");
		StringBuffer s = new StringBuffer("entries=" + list.getItemCount() + " checked=");
		for (int i = 0; i < 18; i++) {
			if (checked[i]) {
				s.append(i).append(',');
			}
		}
		// Trophy 0 (a scene won) shows its description and icon; trophy 1 (minesweeper) its hint.
		for (int i = 0; i < 2; i++) {
			press(FIRE);
			int row = num(gs(), "selectedRow");
			s.append(" detail=").append(num(GameState.class, "trophyView")).append(':').append(row).append(Game.instance.isUnlocked((byte) row) ? "won" : "hint");
			press(SOFT_RIGHT);
			press(DOWN);
		}
		press(SOFT_RIGHT);
		waitScreen(4, 3000);
		return s.append(" back=4").toString();
	}
}
