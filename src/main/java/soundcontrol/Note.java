package soundcontrol;

import music.Pitch;
import music.Volume;

/**
 * Note is an abstract class that holds Pitch and Volume together. Extend
 * it to store Notes together with duration.
 */
public abstract class Note
{
    /**
     * Pitch and volume are stored exactly as given, and no null check is made.
     */
    private Pitch pitch;
    private Volume volume;

    /**
     * One Constructor
     * @param newPitch the pitch of the Note
     * @param newVolume the volume of the Note
     */
    public Note(Pitch newPitch, Volume newVolume)
    {
        pitch = newPitch;
        volume = newVolume;
    }

    public Pitch getPitch()
    {
        return pitch;
    }

    /**
     * Replaces the stored reference; a sounding note started from this Note is not touched.
     */
    public void setPitch(Pitch newPitch)
    {
        pitch = newPitch;
    }

    public Volume getVolume()
    {
        return volume;
    }

    public void setVolume(Volume newVolume)
    {
        volume = newVolume;
    }
}
