/*
 * Builds the choice list for the output-device panel: an empty entry first, then each mixer the
 * audio system reports that has at least one source line.
 */
package soundcontrol;

import java.util.ArrayList;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

public class AudioOutputDevicePanel extends OutputDevicePanel {

    public AudioOutputDevicePanel() {
        super();
        setList(devices());
    }


    protected AudioOutputInterface.DevInfo[] devices() {
        Mixer.Info[] devs = AudioSystem.getMixerInfo();
        ArrayList<AudioOutputInterface.DevInfo> result = new ArrayList<>();
        // Add an empty option to the top of the list.
        result.add(null);
        for (Mixer.Info di : devs) {
            // Mixers with no source lines cannot take output, so they are left out of the list.
            if (AudioSystem.getMixer(di).getSourceLineInfo().length > 0) {
                result.add(new AudioOutputInterface.DevInfo(di));
            }
        }
        return result.toArray(new AudioOutputInterface.DevInfo[0]);
    }

}
