/**
 * With setting 160 on (its default), a find in a story scene leaves for screen 12; back
 * from there (after a key it ignores) reaches a main menu that paints, moves and opens an item.
 */
public class ScenesReturnScenario extends StoryDriver {
	public Object call() throws Exception {
		toMenu();
		playStory();
		LevelScene scene = ScenesScenario.play();
		LevelObject o = scene.blocks[0];
		ScenesScenario.aim(scene, o.getX(0) + (o.width >> 1), o.getY(0) + (o.height >> 1));
		press(53);
		waitScreen(12, 5000);
		String seen = "setting160=" + Game.instance.option160 + " found=" + o.found + " 12";
		press(DOWN);
		press(SOFT_RIGHT);
		waitScreen(4, 5000);
		Thread.sleep(500);
		ListItem first = ((ItemList) field(Game.gameState, "menu")).getSelected();
		press(DOWN);
		seen += ", menu moved=" + (first != ((ItemList) field(Game.gameState, "menu")).getSelected());
		choose(136);
		waitScreen(8, 5000);
		return seen + ", options " + GameState.currentState + " running=" + (((Integer) field(Game.class, "runState")).intValue() >= 0);
	}
}
