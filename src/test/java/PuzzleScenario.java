import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * A 3x3 sliding puzzle (level 2, difficulty 1). Key 19 shows the picture while the clock
 * runs; the scenario reads the tile order, finds the slides by breadth-first search and presses
 * them; the solved board must end in the win dialog and back on the game list.
 */
public class PuzzleScenario extends QuickPlayDriver {
	/** Home cell of the tile at each place. */
	static int[] order() throws Exception {
		Widget2[] tiles = (Widget2[]) field(Game.gameState, "puzzleTiles");
		int[] o = new int[tiles.length];
		for (int i = 0; i < o.length; i++) {
			o[i] = ((Byte) field(tiles[i], "column")).intValue() + 3 * ((Byte) field(tiles[i], "row")).intValue();
		}
		return o;
	}

	/** The arrow keys that solve the board: an arrow slides the tile beside the gap into it. */
	static LinkedList solve(int[] start, int gap) {
		int[] step = {-3, 3, -1, 1};
		int[] key = {DOWN, UP, RIGHT, LEFT};
		HashMap from = new HashMap();
		from.put(Arrays.toString(start), null);
		LinkedList queue = new LinkedList();
		queue.add(new Object[] {start, Integer.valueOf(gap)});
		while (true) {
			Object[] e = (Object[]) queue.removeFirst();
			int[] b = (int[]) e[0];
			int g = ((Integer) e[1]).intValue();
			String s = Arrays.toString(b);
			if (s.equals("[0, 1, 2, 3, 4, 5, 6, 7, 8]")) {
				LinkedList keys = new LinkedList();
				for (Object[] p = (Object[]) from.get(s); p != null; p = (Object[]) from.get(p[0])) {
					keys.addFirst(p[1]);
				}
				return keys;
			}
			for (int d = 0; d < 4; d++) {
				int n = g + step[d];
				if (n >= 0 && n < 9 && (d < 2 || n / 3 == g / 3)) {
					int[] c = (int[]) b.clone();
					c[g] = b[n];
					c[n] = b[g];
					if (!from.containsKey(Arrays.toString(c))) {
						from.put(Arrays.toString(c), new Object[] {s, Integer.valueOf(key[d])});
						queue.add(new Object[] {c, Integer.valueOf(n)});
					}
				}
			}
		}
	}

	public Object call() throws Exception {
		StringBuffer out = new StringBuffer();
		startToMenu();
		quickPlay(2, 1);
		press(SOFT_RIGHT);
		int before = num("shownSeconds");
		Thread.sleep(2200);
		out.append("picture=").append(sub() == 16 && num("shownSeconds") > before);
		press(SOFT_RIGHT);
		for (java.util.Iterator i = solve(order(), num("blankIndex")).iterator(); i.hasNext();) {
			long end = System.currentTimeMillis() + 3000;
			while (sub() != 5 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			press(((Integer) i.next()).intValue());
		}
		String[] rows = dialog(13);
		out.append(" solved=").append(Arrays.toString(order()).equals("[0, 1, 2, 3, 4, 5, 6, 7, 8]"));
		out.append(" won=").append(rows[0].equals(Game.getText(190)) && rows[1].equals(Game.getText(233)) && rows[3] != null);
		out.append(" page=").append(backToList());
		return out.toString();
	}
}
