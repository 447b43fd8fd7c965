/*
 * Plays a frame animation on its instances and runs a sound queue on its static side. An instance
 * picks a track of a SpriteSheet with setTrack; advance moves through the frames by elapsed time,
 * draw paints the current frame with optional scale, alpha and palette, and isFinished reports the
 * end. On the sound side, init must run first; before it, loadSound and every queued command are
 * ignored. init allocates per-channel ring queues of 7 commands and starts a worker thread on a
 * shared instance. playSound and stopSound append commands under a lock, and every 62 ms the
 * worker drains them and drives one MMAPI Player per channel.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class Sprite implements Runnable
{
    /**
     * x and y are the draw position handed to paintAnimationFrame.
     */
    int x;
    int y;

    private int cursor;
    private SpriteSheet frameSet;
    private int currentTrack;
    private int currentFrame;
    private int elapsed;
    private int repeatsLeft;
    private boolean stopped;
    private int alphaLevel;
    private int scalePercent;
    /**
     * The sheet's frame durations are counted in ticks of this many milliseconds, so a frame of
     * duration 2 lasts 124 ms.
     */
    private static int tickMs = 62;
    private int palette;
    /**
     * A negative track means no track is selected; each instance method checks currentTrack < 0
     * before using frameSet.
     */
    private static int noTrack = -1;
    /**
     * With a single player there is one channel, so every channel argument must be 0.
     */
    private static final int MAX_PLAYERS = 1;
    private static int volumeScale;
    private static int numSlots;
    private static boolean initialized;
    private static byte[][] soundData;
    private static int[] soundFormats;
    private static Player[] players;
    private static int[] slotSound;
    private static int[] slotPriority;
    /**
     * Per-slot states as set in the code: 0 released, 1 prefetched and ready, 2 started, 3 paused
     * by command 5.
     */
    private static int[] slotState;
    private static int[] slotVolume;
    private static int[] slotRepeat;
    private static Thread worker;
    private static Sprite instance;
    /**
     * Each entry is 5 ints at channel * 35 + slot * 5: command, sound, priority, volume, loops.
     * The commands are 1 prepare, 2 release, 3 play, 4 stop, 5 pause and 6 resume.
     */
    private static int[] commandQueue;
    private static int[] queueHead;
    private static int[] queueCount;
    private static boolean busy;
    /**
     * Holds the 5 fields of the dequeued entry plus, at index 5, the queue count read before
     * removal.
     */
    private static int[] pending;

    Sprite()
    {
        resetState();
    }

    /**
     * x and y are ignored and the offsets stay 0. With noTrack no track is selected, so isFinished
     * reports true.
     */
    Sprite( SpriteSheet frames, int x, int y )
    {
        resetState();
        this.x = 0;
        this.y = 0;
        frameSet = frames;
        setTrack( noTrack, -1 );
    }

    private void resetState()
    {
        x = y = 0;
        scalePercent = alphaLevel = -1;
        currentTrack = noTrack;
        currentFrame = 0;
        elapsed = 0;
        repeatsLeft = 1;
        stopped = true;
        palette = -1;
        cursor = 0;
        frameSet = null;
    }

    final void setTrack( int track, int repeats )
    {
        // Asking again for the track already playing does not restart it, so setTrack can be
        // called every frame.
        if( stopped || track != currentTrack )
        {
            currentTrack = track;
            setFrameIndex( 0 );
            // A repeats value of 1 plays once. A value of 0 or less makes repeatsLeft negative,
            // which advance never counts down to 0, so the track loops forever.
            repeatsLeft = repeats - 1;
            stopped = false;
        }
    }

    final boolean isFinished()
    {
        // No track counts as finished, an endless loop never does, and otherwise the stopped flag
        // decides.
        if( currentTrack < 0 )
            return true;

        if( repeatsLeft < 0 )
            return false;

        return stopped;
    }

    final int setFrameIndex( int frame )
    {
        if( currentTrack < 0 )
            return -1;

        int numFrames = ( currentTrack >= 0 ) ? frameSet.getFrameCount( currentTrack ) : -1;

        // Wraps by repeated subtraction: with 4 frames, 9 becomes 5 and then 1.
        while( frame > numFrames )
            frame -= numFrames;

        currentFrame = frame;
        elapsed = 0;
        return frame;
    }

    final void draw()
    {
        if( currentTrack < 0 )
            return;

        if( stopped )
            return;

        // Scale takes paint mode 11 and carries any alpha in its third parameter; alpha alone uses
        // mode 10.
        if( scalePercent != -1 )
        {
            Game.setPaintMode( 11, false );
            int[] event = Game.effectParams[11];
            event[1] = scalePercent;

            if( alphaLevel != -1 )
                event[2] = alphaLevel;
        }
        else if( alphaLevel != -1 )
        {
            Game.setPaintMode( 10, false );
            int[] event = Game.effectParams[10];
            event[1] = alphaLevel;
        }

        if( palette != -1 )
        {
            // The palette is swapped only for this paint and then put back, so others drawing from
            // the same sheet keep theirs.
            int savedPalette = frameSet.getPalette();
            frameSet.setPalette( palette );
            frameSet.paintAnimationFrame( Game.currentGraphics, currentTrack, currentFrame, x, y, 0, 0, 0 );
            frameSet.setPalette( savedPalette );
        }
        else
            frameSet.paintAnimationFrame( Game.currentGraphics, currentTrack, currentFrame, x, y, 0, 0, 0 );

        // Runs after both paint paths, so effect bits set for this draw do not carry over to later
        // paints.
        Game.effectFlags &= ~0x1de0;
    }

    /**
     * The frames catch up on time stored by earlier calls, and this call's time is only added at
     * the end. Example: 130 ms stored on a 124 ms frame steps one frame and leaves 6.
     */
    final void advance( int time )
    {
        if( !stopped && currentTrack >= 0 )
        {
            int frameDuration = ( currentTrack >= 0 ) ? frameSet.getFrameDuration( currentTrack, currentFrame ) * tickMs : 0;

            while( elapsed >= frameDuration )
            {
                elapsed -= frameDuration;
                int currentFrameCount = currentTrack >= 0 ? frameSet.getFrameCount( currentTrack ) : -1;

                if( currentFrame < currentFrameCount - 1 )
                    currentFrame++;
                else
                {
                    // On the last frame, repeatsLeft 0 stops the track there, a positive count is
                    // decremented and the track rewinds, and a negative count rewinds forever.
                    if( repeatsLeft == 0 )
                    {
                        stopped = true;
                        break;
                    }

                    if( repeatsLeft > 0 )
                        repeatsLeft--;

                    currentFrame = 0;
                }

                frameDuration = ( currentTrack >= 0 ) ? frameSet.getFrameDuration( currentTrack, currentFrame ) * tickMs : 0;
            }

            elapsed += time;
            return;
        }
    }

    private static synchronized void enqueue( int channel, int command, int sound, int priority, int volume, int loops )
    {
        if( !initialized )
            return;

        int start = queueHead[channel];
        int count = queueCount[channel];
        // tail is head plus count wrapped into 0..6. Example: head 5 and count 3 give 8, which
        // wraps to 1.
        int tail = start + count;

        while( tail >= MAX_PLAYERS * 7  )
            tail -= MAX_PLAYERS * 7;

        while( tail < 0 )
            tail += MAX_PLAYERS * 7;

        // Walks the queued entries from newest to oldest so that matching older commands can be
        // cleared.
        for( int i = 0; i < count; i++ )
        {
            int slot = tail - i - 1;

            while( slot >= MAX_PLAYERS * 7 )
                slot -= MAX_PLAYERS * 7;

            while( slot < 0 )
                slot += MAX_PLAYERS * 7;

            int baseIndex = channel * 7 * 5 + slot * 5;

            // an older queued command of the same kind is cancelled, unless it is a prepare/play of higher priority
            if( commandQueue[baseIndex] == command && ( command != 3 && command != 1 || commandQueue[baseIndex + 2] >= priority ) )
                commandQueue[baseIndex] = 0;
        }

        int finalIndex = channel * 7 * 5 + tail * 5;
        commandQueue[finalIndex] = command;
        commandQueue[finalIndex + 1] = sound;
        commandQueue[finalIndex + 2] = priority;
        commandQueue[finalIndex + 3] = volume;
        commandQueue[finalIndex + 4] = loops;

        // A full queue has just overwritten its oldest entry, which the head now passes.
        if( count < 7 )
            queueCount[channel]++;
        else
            queueHead[channel] = tail + 1 < MAX_PLAYERS * 7 ? tail + 1 : 0;
    }

    private static void enqueueCommand( int channel, int command, int sound, int priority, int volume, int loops )
    {
        enqueue( channel, command, sound, priority, volume, loops );
    }

    private static synchronized void dequeue( int channel, int[] outCommand )
    {
        // The count is stored before removal, so pending[5] > 0 exactly when an entry was copied
        // out.
        outCommand[5] = queueCount[channel];

        if( queueCount[channel] > 0 )
        {
            int baseIndex = channel * 7 * 5 + queueHead[channel] * 5;
            System.arraycopy( commandQueue, baseIndex, outCommand, 0, 5 );
            int newHead = queueHead[channel] + 1;

            while( newHead >= MAX_PLAYERS * 7 )
                newHead -= MAX_PLAYERS * 7;

            while( newHead < 0 )
                newHead += MAX_PLAYERS * 7;

            queueHead[channel] = newHead;
            queueCount[channel]--;
        }
    }

    static void init( int channels )
    {
        players = new Player[MAX_PLAYERS];
        slotSound = new int[MAX_PLAYERS];
        slotPriority = new int[MAX_PLAYERS];
        slotState = new int[MAX_PLAYERS];
        slotVolume = new int[MAX_PLAYERS];
        slotRepeat = new int[MAX_PLAYERS];
        commandQueue = new int[MAX_PLAYERS * 7 * 5];
        queueHead = new int[MAX_PLAYERS];
        queueCount = new int[MAX_PLAYERS];
        pending = new int[6];

        for( int i = 0; i < MAX_PLAYERS; i++ )
        {
            slotSound[i] = -1;
            queueHead[i] = 0;
            queueCount[i] = 0;
        }

        // Sound ids index these 35 slots.
        numSlots = 35;
        soundData = new byte[numSlots][];
        soundFormats = new int[numSlots];
        volumeScale = 100;
        initialized = true;
        // The worker runs run() on this shared instance, which has no track of its own.
        instance = new Sprite();
        worker = new Thread( instance );
        worker.start();
    }

    static void loadSound( byte[] data, int format, int sound, boolean dynamic )
    {
        if( !initialized )
            return;

        // Null or empty data is dropped. The sound index must be below 35.
        if( data == null || data.length <= 0 )
            return;

        soundData[sound] = data;
        soundFormats[sound] = format;
    }

    static void playSound( int channel, int sound, int loops, int volume, int priority )
    {
        if( sound < 0 )
            return;

        enqueueCommand( channel, 3, sound, priority, 100, loops );
    }

    static final void stopSound( int channel )
    {
        enqueueCommand( channel, 4, -1, -1, -1, -1 );
    }

    private static void preparePlayer( int slot, int soundId, int priority ) throws Exception
    {
        // A playing slot whose priority value is lower than the request's keeps playing: a sound
        // at priority 1 refuses a request at priority 2 but yields to one at 1.
        if( slotState[slot] == 2 && slotPriority[slot] < priority )
            return;

        // The same sound, already prepared or started, is left as it is; for play, a slot still in
        // state 2 is then not restarted.
        if( slotSound[slot] == soundId && slotState[slot] != 0 )
            return;

        releasePlayer( slot );

        if( players[slot] == null )
        {
            if( soundData[soundId] == null )
                return;

            players[slot] = Manager.createPlayer( new ByteArrayInputStream( soundData[soundId] ), Game.mediaType( soundFormats[soundId] ) );
        }

        if( players[slot] == null )
            return;

        // Realising and prefetching here lets the later start begin without loading, and marks the
        // slot ready with state 1.
        players[slot].realize();
        players[slot].prefetch();
        slotState[slot] = 1;
        slotSound[slot] = soundId;
    }

    static void resume()
    {
        if( worker != null && !worker.isAlive() )
            worker.start();
    }

    public final void run()
    {
        // Loops for as long as worker is set, sleeping 62 ms after each pass.
        while( worker != null )
        {
            if( initialized && !busy )
            {
                busy = true;

                for( int i = 0; i < MAX_PLAYERS; i++ )
                {
                    dequeue( i, pending );

                    if( pending[5] > 0 )
                    {
                        boolean playing = false;

                        // A slot marked started whose player has stopped by itself drops back to
                        // ready, so a finished sound can be played again or replaced.
                        if( slotState[i] == 2 )
                        {
                            try
                            {
                                playing = isPlaying( i );
                            }
                            catch( Exception e )
                            {
                            }

                            if( !playing )
                                slotState[i] = 1;
                        }

                        while( pending[5] > 0 )
                        {
                            // An exception from one command is swallowed, so the rest of the queue
                            // still drains.
                            try
                            {
                                switch( pending[0] )
                                {
                                    case 1:
                                        preparePlayer( i, pending[1], pending[2] );
                                        break;
                                    case 2:
                                        releasePlayer( i );
                                        break;
                                    case 3:
                                        int soundId = pending[1];
                                        int priority = pending[2];
                                        int loops = pending[4];
                                        int volume = pending[3];
                                        preparePlayer( i, soundId, priority );

                                        if( slotState[i] == 1 && players[i] != null )
                                        {
                                            // MMAPI rejects a loop count of 0, so 0 is mapped to
                                            // -1, which loops forever.
                                            if( loops == 0 )
                                                players[i].setLoopCount( -1 );
                                            else
                                                players[i].setLoopCount( loops );

                                            VolumeControl gain = (VolumeControl)players[i].getControl( "VolumeControl" );
                                            // This equals volume * volumeScale / 100. With
                                            // volumeScale 100, a volume of 80 gives level 80.
                                            // A player without a volume control (MMAPI allows it;
                                            // MicroEmulator's WAV player has none) plays at its own level.
                                            if( gain != null )
                                            gain.setLevel( volume * volumeScale * 100 / 10000 );
                                            // Rewinding to 0 makes a replay of a prepared sound
                                            // start from the beginning.
                                            players[i].setMediaTime( 0L );
                                            players[i].start();
                                            slotState[i] = 2;
                                            slotVolume[i] = volume;
                                            slotRepeat[i] = loops;
                                            slotPriority[i] = priority;
                                            slotSound[i] = soundId;
                                        }

                                        break;
                                    case 4:
                                        if( players[i] != null )
                                        {
                                            players[i].stop();
                                            slotState[i] = 1;
                                            releasePlayer( i );
                                        }

                                        break;
                                    case 5:
                                        // Pause acts only on a started slot and resume only on a
                                        // paused one; otherwise both are ignored.
                                        if( slotState[i] == 2 && players[i] != null )
                                        {
                                            players[i].stop();
                                            slotState[i] = 3;
                                        }

                                        break;
                                    case 6:
                                        if( slotState[i] == 3 && players[i] != null )
                                        {
                                            players[i].start();
                                            slotState[i] = 2;
                                        }

                                        break;
                                }
                            }
                            catch( Exception e )
                            {
                            }

                            // The next entry is fetched here; the inner loop ends when the queue
                            // is empty.
                            dequeue( i, pending );
                        }
                    }
                }

                busy = false;
            }

            try
            {
                Thread.sleep( 62L );
            }
            catch( Exception e )
            {
            }
        }
    }

    protected static boolean isPlaying( int channel )
    {
        if( !initialized )
            return false;

        if( channel < MAX_PLAYERS && players[channel] != null )
        {
            // 400 is the value of Player.STARTED in MMAPI.
            if( players[channel].getState() != 400 )
                return false;
            else
                return true;
        }
        else
            return false;
    }

    private static void releasePlayer( int channel ) throws Exception
    {
        if( !initialized )
            return;

        if( players[channel] != null )
        {
            players[channel].stop();
            players[channel].deallocate();
            players[channel].close();
            players[channel] = null;
            System.gc();
        }

        // The slot is marked released even when it held no player.
        slotState[channel] = 0;
        slotSound[channel] = -1;
    }
}
