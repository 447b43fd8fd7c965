/*
 * Stand-in for an outside service: the progress marks of the extra-menu (promotion) service. It
 * is not part of the game. No entry is ever marked.
 */
public final class ExtraMenuMarks
{
	public static boolean isItem198Marked()
	{
		return false;
	}

	public static boolean isItem210Marked()
	{
		return false;
	}
}
