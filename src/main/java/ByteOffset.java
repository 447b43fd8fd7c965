public final class ByteOffset 
{
    public byte type = 0;
    public byte owner = 0;

    /**
     * The game state argument is not used, and both offsets start at 0.
     */
    public ByteOffset(GameState gameState)
    {
    }
}
