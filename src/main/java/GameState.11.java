/**
 * Holds a phase byte and a list item, and privately exposes the inherited applyValue.
 */
public final class GameState extends BaseScreen implements ByteConstants
{
    private byte phase;

    private ListItem item;

    // Calls the superclass version directly, bypassing any override in this class.
    private void superApplyValue(int value) {
        super.applyValue(value);
    }
}
