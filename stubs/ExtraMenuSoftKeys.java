/*
 * Stand-in for an outside service: the soft-key layout reported by the extra-menu (promotion)
 * service. It is not part of the game. The keys are never swapped.
 */
public final class ExtraMenuSoftKeys
{
	public static boolean swapped = false;
}
