/**
 * One round of noughts and crosses (level 0) at difficulty 5 through keys. The player
 * (first on odd difficulties) makes two in a line; the computer must take the third cell. The round
 * is then played out and the result must be the one the board shows.
 */
public class NoughtsScenario extends QuickPlayDriver {
	static final int[][] LINES = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8}, {2, 4, 6}};

	/** -1 free, else the owner (0 player, 1 computer). */
	static int[] board() throws Exception {
		Object[] slots = (Object[]) field(Game.gameState, "slots");
		int[] b = new int[9];
		for (int i = 0; i < 9; i++) {
			b[i] = ((Byte) field(slots[i], "type")).intValue() == 0 ? -1 : ((Byte) field(slots[i], "owner")).intValue();
		}
		return b;
	}

	/** Cursor to the cell with the arrows, then 5; waits for the player's next turn or the end. */
	static int[] play(int cell) throws Exception {
		while (num("cursorCell") != cell) {
			int cur = num("cursorCell");
			press(cur / 3 > cell / 3 ? UP : cur / 3 < cell / 3 ? DOWN : cur % 3 > cell % 3 ? LEFT : RIGHT);
		}
		press('5');
		long end = System.currentTimeMillis() + 10000;
		while (!(sub() == 5 && num("currentPlayer") == 0 && num("cursorCell") >= 0) && sub() < 7 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return board();
	}

	public Object call() throws Exception {
		StringBuffer out = new StringBuffer();
		startToMenu();
		quickPlay(0, 5);
		out.append("first=").append(num("currentPlayer"));
		int[] b = play(0);
		int line = 0;
		while (LINES[line][0] != 0 || b[LINES[line][1]] != -1 || b[LINES[line][2]] != -1) {
			line++;
		}
		// A mistake first: 5 on the computer's cell keeps the player's turn.
		for (int c = 0; c < 9; c++) {
			if (b[c] == 1) {
				play(c);
				out.append(" taken=").append(sub() == 5 && num("currentPlayer") == 0 && board()[c] == 1);
			}
		}
		b = play(LINES[line][1]);
		out.append(" blocked=").append(b[LINES[line][2]] == 1);
		for (int c = 0; sub() < 7 && c < 9; c++) {
			if (b[c] == -1) {
				b = play(c);
				c = -1;
			}
		}
		String[] rows = dialog(10);
		int winner = -1;
		for (int i = 0; i < 8; i++) {
			int[] l = LINES[i];
			if (b[l[0]] != -1 && b[l[0]] == b[l[1]] && b[l[1]] == b[l[2]]) {
				winner = b[l[0]];
			}
		}
		String title = winner == -1 ? Game.getText(20) : Game.getText(winner == 0 ? 18 : 19) + Game.getText(21);
		out.append(" result=").append(rows[0].equals(Game.getText(190)) && rows[1].equals(title) && rows[2].equals(Game.getText(15)) && rows[3] != null);
		out.append(" page=").append(backToList());
		return out.toString();
	}
}
