import javax.microedition.rms.RecordStore;

/**
 * From the start, music is switched off on the options screen (first item, text 137,
 * which sets musicEnabled); the record "stats" then holds it and Game's own loader reads it back.
 * On the way, the prompt's cues reach MicroEmulator's player and start.
 */
public class OptionsScenario extends Driver {
	/** From the main menu: down to text 136 and into the options screen (8). */
	static ItemList openOptions() throws Exception {
		ItemList menu = (ItemList) field(Game.gameState, "menu");
		for (int i = 0; i < 12 && menu.getSelected() != field(Game.gameState, "optionsButton"); i++) {
			press(DOWN);
		}
		press(FIRE);
		waitScreen(8, 5000);
		return (ItemList) field(GameState.class, "activeMenu");
	}

	public Object call() throws Exception {
		java.io.File device = SilentAudio.register();
		waitScreen(0, 30000);
		press(UP); // "yes" at the sound prompt: sound and music on, and cues 22 and 2 play
		press(FIRE);
		waitScreen(2, 5000);
		Thread.sleep(500); // the sound thread takes its queue every 62 ms
		StringBuffer s = new StringBuffer("started=" + SilentAudio.started());
		device.delete();
		press(FIRE);
		waitScreen(4, 5000);
		s.append(" items=").append(openOptions().getItemCount());
		press(FIRE); // the on/off question of item 0, opened on "on"
		press(SOFT_RIGHT); // a change of mind: back without an answer
		s.append(" cancelled music=").append(Game.instance.musicEnabled);
		press(FIRE);
		press(DOWN);
		press(FIRE); // "off"
		Thread.sleep(1000);
		s.append(" music=").append(Game.instance.musicEnabled).append(" sound=").append(Game.instance.soundEnabled);
		press(SOFT_RIGHT);
		waitScreen(4, 5000);
		RecordStore rs = RecordStore.openRecordStore("stats", false);
		byte[] rec = rs.getRecord(1);
		rs.closeRecordStore();
		s.append(" record=").append(rec[0]).append(',').append(rec[1]);
		// The next start: initGameState reads the record over the running values.
		Game.instance.musicEnabled = true;
		Game.instance.soundEnabled = false;
		Game.instance.initGameState();
		return s.append(" loaded music=").append(Game.instance.musicEnabled).append(" sound=").append(Game.instance.soundEnabled).toString();
	}
}
