import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftWALL extends MIDlet {
	public Game canvas;			// Game canvas shown on the display
	static GloftWALL instance;			// MIDlet instance reference
	
	/**
	 * Sets the display before initialize, since the canvas is shown through the static
	 * Game.display.
	 */
	public GloftWALL() {
		GloftWALL.instance = this;
		canvas = new Game(this, null);
		
		if (Game.display == null)
		{
			Game.display = Display.getDisplay(this);
		}
		
		// The null branch cannot run because canvas is assigned just above.
		if (canvas == null) {
			canvas = new Game(this, null);
			canvas.initialize();
			(Game.display = Display.getDisplay(this)).setCurrent(canvas);
		} else {
			canvas.initialize();
			Game.display.setCurrent(canvas);
		}
		
		// A failed asset load is only printed, so the MIDlet still starts.
		try {
			canvas.loadAssets();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.gc();
	}
	
	public final void quit() {
		destroyApp(true);
	}

	public final void destroyApp(boolean unconditional){
		try {
			canvas.stopGame();
			canvas.releaseImages();
			canvas.freeSound();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Pausing also stops the game, so resuming does not continue the loop.
	 */
	public final void pauseApp() {
		try {
			canvas.pauseGame();
		} catch (Exception ex) {
		}
		canvas.stopGame();
	}
	
	public final void startApp(){
	}
}
