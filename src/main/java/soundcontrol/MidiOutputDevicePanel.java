package soundcontrol;

import java.util.List;

import javax.sound.midi.MidiDevice;

/**
 * GUI control giving option of selecting a MIDI device.
 */
public class MidiOutputDevicePanel extends OutputDevicePanel {

    //** Whether to include MIDI synthesizers as available devices */
    boolean includeSynthesizers;

    public MidiOutputDevicePanel(boolean includeSynthesizers) {
        super();
        this.includeSynthesizers = includeSynthesizers;
        setList(devices());
    }

    
    //** Returns an array of DevInfo's for currently available devices. An
    //    extra element is added to the front. It is always null, and represents
    //    an appropriate null selection of a device. */
    protected MidiOutputInterface.DevInfo[] devices() {
        // includeSynthesizers controls whether synthesizers appear among the devices offered.
        List<MidiDevice.Info> devs = MidiOutputDevices.getDevices(includeSynthesizers);
        MidiOutputInterface.DevInfo[] result = new MidiOutputInterface.DevInfo[devs.size() + 1];
        // The first slot is null and represents choosing no device. Real devices start at index 1.
        result[0] = null;
        int i = 1;
        for (MidiDevice.Info mdi: devs) {
            result[i++] = new MidiOutputInterface.DevInfo(mdi);
        }
        return result;
    }

}
