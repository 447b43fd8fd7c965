/*
 * Stand-in for an outside service: the input side of the extra-menu (promotion) service. It is
 * not part of the game. init keeps the screen size for ExtraMenu.paint; pointer events are taken
 * without effect.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class ExtraMenuInput
{
	static int width;
	static int height;

	public static void init(MIDlet midlet, Canvas canvas, int w, int h)
	{
		width = w;
		height = h;
	}

	public static void pointerPressed(int x, int y)
	{
	}

	public static void pointerDragged(int x, int y)
	{
	}

	public static void pointerReleased(int x, int y)
	{
	}
}
