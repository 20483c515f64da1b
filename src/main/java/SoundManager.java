/*
 * Plays looping MIDI music and one-shot WAV effects through MMAPI Players, each gated by the
 * static enable flags. playMusic keeps a single music Player: it replaces the Player when another
 * track is requested and resumes it for the same track. loadEffects loads effects once and
 * playEffect starts them by index. Every failure is caught, then ignored or printed.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{
    private static byte currentTrack = 0; //current music number

    /**
     * Track numbers index midiPaths. wavPaths is empty, so wavCount is 0 and both loadEffects and
     * playEffect do nothing.
     */
    private static String[] midiPaths = {"/LY1.mid", "/LY4.mid", "/LY5.mid", // Music
            "/LY8.mid"},
            wavPaths = new String[0]; //Effect
    private static Player midiPlayer = null;
    private static final int wavCount = wavPaths.length;
    private static Player[] wavPlayers = new Player[wavCount];
    public static boolean soundEnabled = true, musicEnabled = true, effectsEnabled = true;// control sound

    private static void loadMidi(int track)
    {
        try
        {
            InputStream stream = SoundManager.class.getResourceAsStream(midiPaths[track]);
            midiPlayer = Manager.createPlayer(stream, "audio/midi");
            midiPlayer.realize();
            // Each track repeats up to 99 times; realize and prefetch acquire its resources before
            // start is called.
            midiPlayer.setLoopCount(99);
            midiPlayer.prefetch();
        }
        catch (Exception ex) {}
    }

    /**
     * When the requested track is already the current one, it is resumed only if it is not already
     * playing.
     */
    public static void playMusic(int track)
    {
        if (soundEnabled && musicEnabled && midiPaths.length != 0)
            try
            {
                if (midiPlayer == null)
                {
                    loadMidi(track);
                    midiPlayer.start();
                    currentTrack = (byte) track;
                }
                else if (track != currentTrack)
                {
                    midiPlayer.close();
                    midiPlayer = null;
                    Game.collectGarbage();
                    loadMidi(track);
                    currentTrack = (byte) track;
                    midiPlayer.start();
                }
                else if (midiPlayer.getState() != Player.STARTED)
                    resumeMusic();
            }
            catch (Exception ex) {}
    }

    /**
     * Closing the Player, rather than stopping it, means the next playMusic call loads the track
     * again, even if it is the same one.
     */
    public static void stopMusic()
    {
        try {
            if (midiPlayer != null)
            {
                midiPlayer.close();
                midiPlayer = null;
                Game.collectGarbage();
            }
        }
        catch (Exception ex) {}
    }

    public static void pauseMusic()
    {
        try {
            if (midiPlayer != null) midiPlayer.stop();
        }
        catch (Exception ex) {}
    }

    public static boolean resumeMusic()
    {
        try {
            // Only soundEnabled is checked here; the result is false when there is no Player or
            // when start throws.
            if (!soundEnabled || midiPlayer == null) return false;
            midiPlayer.start();
            return true;
        }
        catch (Exception ex) {}
        return false;
    }

    public static void loadEffects()
    {
        try {
            for (int idx = 0; idx < wavCount; idx++)
                if (wavPlayers[idx] == null) {
                    InputStream stream = SoundManager.class.getResourceAsStream(wavPaths[idx]);
                    wavPlayers[idx] = Manager.createPlayer(stream, "audio/x-wav");
                    wavPlayers[idx].realize();
                    wavPlayers[idx].setLoopCount(1);
                    wavPlayers[idx].prefetch();
                }
        }
        catch (Exception ex) { System.out.println(ex.toString()); }
    }

    public static void playEffect(int effect) {
        if (soundEnabled && effectsEnabled && wavCount != 0)
            try {
                // An effect that is already playing is not restarted.
                if (wavPlayers[effect].getState() != Player.STARTED)
                    wavPlayers[effect].start();
            }
            catch (Exception ex) { System.out.println(ex.toString()); }
    }
}
