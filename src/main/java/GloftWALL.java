import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftWALL extends MIDlet {
	public GameCanvas canvas;			// Game canvas shown on the display
	static GloftWALL instance;			// MIDlet instance reference
	
	/**
	 * Sets the display before initialize, since the canvas is shown through the static
	 * GameCanvas.display.
	 */
	public GloftWALL() {
		GloftWALL.instance = this;
		canvas = new GameCanvas(this, null);
		
		if (GameCanvas.display == null)
		{
			GameCanvas.display = Display.getDisplay(this);
		}
		
		// The null branch cannot run because canvas is assigned just above.
		if (canvas == null) {
			canvas = new GameCanvas(this, null);
			canvas.initialize();
			(GameCanvas.display = Display.getDisplay(this)).setCurrent(canvas);
		} else {
			canvas.initialize();
			GameCanvas.display.setCurrent(canvas);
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

	public final void destroyApp(boolean flag){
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
