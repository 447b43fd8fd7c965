/*
 * Stand-in for an outside service: the extra-menu (promotion) service that the phone maker's
 * build links in. It is not part of the game. This plain version reports itself available, so
 * the main menu shows its two items (texts 198 and 210), paints a plain panel on screen 12, and
 * accepts select (25) and back (26) so the game returns to the main menu.
 */
import javax.microedition.lcdui.Graphics;

public final class ExtraMenu
{
	public static boolean isAvailable()
	{
		return true;
	}

	public static boolean showsItem198()
	{
		return true;
	}

	public static boolean showsItem210()
	{
		return true;
	}

	/**
	 * Paints a plain panel over the screen size given to ExtraMenuInput.init.
	 */
	public static void paint(Graphics graphics)
	{
		graphics.setClip(0, 0, ExtraMenuInput.width, ExtraMenuInput.height);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, ExtraMenuInput.width, ExtraMenuInput.height);
		graphics.setColor(0xffffff);
		graphics.drawRect(10, 10, ExtraMenuInput.width - 21, ExtraMenuInput.height - 21);
	}

	/**
	 * Accepts select (25) and back (26); every other code is refused.
	 */
	public static boolean acceptKey(int key)
	{
		return key == 25 || key == 26;
	}

	public static void open()
	{
	}

	public static void setValue(String name, int value)
	{
	}
}
