package soundcontrol;

import music.Pitch;
import music.Volume;

/**
 * A NoteHandle represents an active Note.
 */
public class NoteHandle
{
    private OutputInterface iface;


    /**
     * Package-private, so only code in soundcontrol can issue handles. The handle holds only the
     * interface that started it.
     */
    NoteHandle(OutputInterface iface)
    {
        this.iface = iface;
    }

    public OutputInterface getInterface()
    {
        return iface;
    }

    /**
     * <p><code>stop</code> ends the note described by the NoteHandle. i.e., it
     * is equivalent to <code>iface.stopNote(this);</code>. This method is terminal:
     * the behavior of the NoteHandle on which stop was called is undefined thereafter.
     */
    public void stop()
    {
        // Every method here forwards to the issuing interface, so results depend entirely on that
        // implementation, including after close().
        iface.stopNote(this);
    }

    public boolean updatePitch(Pitch newPitch)
    {
        return iface.updatePitch(this, newPitch);
    }

    public boolean updateVolume(Volume newVolume)
    {
        return iface.updateVolume(this, newVolume);
    }

    /**
     * glissTime is passed through as is, and its units are set by the interface.
     */
    public boolean updatePitch(Pitch newPitch, int glissTime)
    {
        return iface.updatePitch(this, newPitch, glissTime);
    }

    public boolean updateVolume(Volume newVolume, int crescTime)
    {
        return iface.updateVolume(this, newVolume, crescTime);
    }

    public Pitch currentPitch()
    {
        return  iface.currentPitch(this);
    }

    public Volume currentVolume()
    {
        return iface.currentVolume(this);
    }
}
