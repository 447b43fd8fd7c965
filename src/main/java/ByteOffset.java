public final class ByteOffset 
{
    public byte dx = 0;
    public byte dy = 0;

    /**
     * The game mode argument is not used, and both offsets start at 0.
     */
    public ByteOffset(GameMode gameMode)
    {
    }
}
