package soundcontrol;

import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;

import music.LinearVolume;
import music.Pitch;
import music.SemitonePitch;
import music.Volume;

/**
   A {@link soundcontrol.OutputInterface}
   based on any number of internal MIDI channels, using the MIDI
   pitch bend feature to produce continuously variable pitches.
   All internal MIDI channels must be
   configured to the same MIDI device and configuration, whether that
   device is a general MIDI device (GMD), or non-GMD.
   <p>Throughout this class, the term <b>channel</b> refers to
   internal MIDI channels unless explicitly stated otherwise.
 */
public class ContinuousPitchMidiOutputInterface
    extends MidiOutputInterface
{
    ////////////////////////////////////////////////////////////////
    //// TYPE DEFINITIONS

    /**
       Type representation of {@link
       ContinuousPitchMidiOutputInterface} internal configuration
       information (MIDI device, timbre, etc.)
     */
    public static class ParamInfo extends MidiOutputInterface.ParamInfo {
        /**
           Constructor
           @param isGM If true, produces a ParamInfo subtype
           configured for general MIDI; if false, configured for non-GM
           @param channelBase For non-GM, MIDI channel (0-15)
           underlying lowest logical channel; if &lt;0
           in case of non-GM, then {@link
           ContinuousPitchMidiOutputInterface} constructor will select
           an appropriate channel base based on availability
           @param instrument Instrument to which to configure MIDI
           channels, as defined in {@link MidiOutputInterface.ParamInfo}
           @param nChannels Number of logical channels (underlying
           MIDI channels) to use
         */
        public ParamInfo(boolean isGM,
                         int channelBase, int instrument,
                         int nChannels)
        {
            this(isGM, channelBase, instrument, nChannels, DEFAULT_PB_RANGE);
        }

        /**
           Constructor
           @param isGM If true, produces a ParamInfo subtype
           configured for general MIDI; if false, configured for non-GM
           @param channelBase For non-GM, MIDI channel (0-15)
           underlying lowest logical channel; if &lt;0
           in case of non-GM, then {@link
           ContinuousPitchMidiOutputInterface} constructor will select
           an appropriate channel base based on availability
           @param instrument Instrument to which to configure MIDI
           channels, as defined in {@link MidiOutputInterface.ParamInfo}
           @param nChannels Number of logical channels (underlying
           MIDI channels) to use.
           @param pbRange Range (typically 2) of the
           pitch bend feature in semitones.
         */
        public ParamInfo(boolean isGM,
                         int channelBase, int instrument,
                         int nChannels, float pbRange)
        {
            super(isGM, channelBase, instrument);
            this.nChannels = nChannels;
            this.pbRange = pbRange;
        }

        @Override
        public boolean equals(OutputInterface.ParamInfo pi) {
            if (pi instanceof ContinuousPitchMidiOutputInterface.ParamInfo) {
                ContinuousPitchMidiOutputInterface.ParamInfo that
                    = (ContinuousPitchMidiOutputInterface.ParamInfo)pi;
                // Compares the base channel and all other fields; pbRange is compared with exact
                // float equality.
                return this.isGM == that.isGM
                    && this.channel == that.channel
                    && this.instrument == that.instrument
                    && this.nChannels == that.nChannels
                    && this.pbRange == that.pbRange;
            }
            return false;
        }

        @Override
        public ContinuousPitchMidiOutputInterface.ParamInfo clone() {
            return new ContinuousPitchMidiOutputInterface.ParamInfo
                (isGM, channel, instrument, nChannels, pbRange);
        }

        @Override
        public String toString() {
            // Channel and instrument are shown one-based, e.g. channel 0 prints as "base channel
            // 1".
            return
                (isGM? "GM, ": "Not GM, ") +
                (channel >= 0
                 ? "base channel " + (channel+1) + ", "
                 : "any channels, ") +
                (instrument >= 0
                 ? "instrument " + (instrument+1) + ", "
                 : (instrument == -1)
                 ? "default instrument, "
                 : "instrument not specified, ") +
                nChannels + " channels, " +
                "pitch-bend range " + pbRange;
        }

        
        ////////////////////////////////////////////////////////////////
        //// Fields

        /**
           Number of logical channels (underlying MIDI channels)

           @serial
         */
        int nChannels;
        
        /**
           The range of the pitch bend feature in semitones; typically 2.

           @serial
         */
        float pbRange;
    }

    /**
       Type representation of {@link
       ContinuousPitchMidiOutputInterface} internal state representation
     */
    static class OutputRecord {
        /**
           Constructor
           @param n Output number
         */
        OutputRecord(int n) {outputNo = n;}
        
        ////////////////////////////////////////////////////////////////
        //// Fields

        /**
           Output number, i.e., its 0-based index in the {@code outputs}
           array
         */
        int outputNo;
        
        /**
           The MIDI key number.
         */
        int midi;

        /**
           The pitch bend (representing the portion above/below {@code midi}
           that we want).
         */
        float bend;
        /**
           The equivalent MIDI volume level
         */
        int midiVolume;

        /**
           Next item in linked list
         */
        OutputRecord next = null;
    }

    /**
       Type representation for {@link ContinuousPitchMidiOutputInterface}
       configuration, combining both general device properties for
       rendering GUI components, and actual
       configuration (MIDI device, channels, instrument)
     */
    public static class Info
        extends MidiOutputInterface.Info
    {
        /**
           Constructor
           @param devInfo MIDI device information
           @param paramInfo MIDI parameter information
         */
        public Info(MidiOutputInterface.DevInfo devInfo,
                    ContinuousPitchMidiOutputInterface.ParamInfo paramInfo)
        {
            super(devInfo, paramInfo);
            interfaceClass = ContinuousPitchMidiOutputInterface.class;
        }

        @Override
        public OutputInterfaceParameterPanel parameterPanel() {
            return new ContinuousPitchMidiParameterPanel(this);
        }
    }

    

    ////////////////////////////////////////////////////////////////
    //// CONSTANTS

    // Constants used by public constructors

    static final int DEFAULT_CHANNELBASE = 0;

    /**
     * Number of channels used by the no-argument constructor.
     */
    static final int DEFAULT_NCHANNELS = 8;

    /**
     * Default pitch bend range, in semitones, used when none is given.
     */
    private static final float DEFAULT_PB_RANGE = 2; // Seems standard

    
    ////////////////////////////////////////////////////////////////
    //// FIELDS

    private static Info lastDevice = null;

    /**
       Actual MIDI devices underlying this output interface and their
       presumed configuration.
       Cannot be static, since different instances of {@link
       ContinuousPitchMidiOutputInterface} may use different underlying MIDI
       devices
     */
    private MidiOutputInterface[] outputs;

    /**
       Head of the free list (available output records)
     */
    private OutputRecord free = null;

    /**
       Head of the in-use list
     */
    private OutputRecord inUse = null;

    
    ////////////////////////////////////////////////////////////////
    //// PUBLIC CONSTRUCTORS

    /**
       Constructs a {@code ContinuousPitchMidiOutputInterface} using
       the default parameters of {@link #defaultParamInfo()}
       ({@link #DEFAULT_NCHANNELS} GM channels).
     */
    public ContinuousPitchMidiOutputInterface()
        throws SoundControlException
    {
        this(new Info(null, defaultParamInfo()));
    }

    /**
       Constructs a GM {@code ContinuousPitchMidiOutputInterface} using
       the specified number of channels and default instrument.
       @param nChannels Number of internal MIDI channels to use
     */
    public ContinuousPitchMidiOutputInterface(int nChannels)
        throws SoundControlException
    {
        this(new Info(null,
                      new ParamInfo(true, -1, -1,
                                    nChannels)));
    }

    /**
       Constructs a {@code ContinuousPitchMidiOutputInterface} using
       the specified {@link Info}
       @param info The {@link Info} representation of this
       constructor's parameter values
       @see #ContinuousPitchMidiOutputInterface(OutputInterface.Info,boolean)
     */
    public ContinuousPitchMidiOutputInterface(OutputInterface.Info info)
        throws SoundControlException
    {
        this(info, true);
    }

    /**
       Constructs a {@code ContinuousPitchMidiOutputInterface} using the
       specified {@link Info}
       @param inf The {@link Info} representation of this
       constructor's parameter values.

       <ul>

       <li>If its {@link DevInfo} is null, then a device accepted by
       {@link #channelsAvailable} is searched for, trying the system
       default device first.  If no such MIDI device is available,
       then the constructor throws an exception.</li>

       <li>If its {@link DevInfo} is set, that device is used.</li>

       <li>If {@link ParamInfo#isGM} is {@code true}, each internal
       output is configured as a GM output with the specified
       instrument.</li>

       <li>If {@link ParamInfo#isGM} is {@code false}, the internal
       outputs use {@link ParamInfo#nChannels} consecutive channels
       starting at {@link ParamInfo#channel}, or, if that is not set,
       at the base found by {@link #channelsAvailable}, which is then
       stored in {@link ParamInfo#channel}.</li>

       </ul>

       <p>Once the MIDI device is determined by this algorithm, it is
       fixed and this instance of {@link
       ContinuousPitchMidiOutputInterface} must thereafter always be
       used with this MIDI device.

       @param includeSynthesizers If true then include synthesizers
       in the search space
     */
    public ContinuousPitchMidiOutputInterface
        (OutputInterface.Info inf, boolean includeSynthesizers)
        throws SoundControlException
    {
        // The internal outputs claim the channels, not this interface itself.
        super((Void) null);
        if (inf instanceof ContinuousPitchMidiOutputInterface.Info) {
            info = (Info)inf;
            DevInfo devInfo = (DevInfo)info.devInfo;
            ParamInfo paramInfo
                = (ParamInfo)info.paramInfo;
            outputs = new MidiOutputInterface[paramInfo.nChannels];

            if (devInfo == null) {
                // Check for default synthesizer, and failing that
                // for any suitable device
                try {
                    // The system default receiver is obtained only to recognise which listed
                    // device owns it; it is closed again after the search.
                    Receiver defRec = MidiSystem.getReceiver();
                    List<? extends MidiDevice.Info> devs
                        = MidiOutputDevices.getDevices(includeSynthesizers);
                    for (MidiDevice.Info mdi:
                         devs) {
                        MidiDevice md
                            = MidiSystem.getMidiDevice(mdi);
                        List<Receiver> recs = md.getReceivers();
                        // Currently, I don't know of a way to
                        // determine if "md" is the system
                        // default, but "defRec" in the receivers
                        // is almost certainly good enough for now
                        for (Receiver rec:
                             recs) {
                            // Receivers are compared by identity to spot the system default device
                            // among the listed ones.
                            if (rec == defRec) {
                                if (channelsAvailable
                                    (mdi, paramInfo)
                                    >= 0)
                                {
                                    devInfo = new DevInfo(mdi);
                                }
                                break;
                            }
                        }
                        // Stops the outer search once the default device has been accepted; if it
                        // is rejected, the inner break alone ends the search of that device's
                        // receivers and the outer loop goes on.
                        if (devInfo != null)
                            break;
                    }
                    defRec.close();
                } catch (MidiUnavailableException ex) {}

                // Fallback: the first listed device that channelsAvailable accepts, in list order.
                if (devInfo == null) {
                    List<? extends MidiDevice.Info> devs
                        = MidiOutputDevices.getDevices(includeSynthesizers);
                    for (MidiDevice.Info mdi: devs) {
                        if (channelsAvailable
                            (mdi, paramInfo)
                            >= 0)
                        {
                            devInfo = new DevInfo(mdi);
                            break;
                        }
                    }
                }
            }
            
            if (devInfo == null) {
                // A failure
                if (includeSynthesizers) {
                    throw new InterfaceUnavailableException
                        ("No MIDI device available");
                }
                else {
                    throw new InterfaceUnavailableException
                        ("No non-Synthesizer device available");
                }
            }

            // The chosen device is written back into the caller's Info, so later use of that Info
            // sees the fixed device.
            info.devInfo = devInfo;

            if (paramInfo.isGM) {
                for (int i = 0; i < outputs.length; i++) {
                    outputs[i] =
                        new MidiOutputInterface
                        (new MidiOutputInterface.Info
                         (devInfo,
                          new MidiOutputInterface.ParamInfo
                          (true, -1, paramInfo.instrument)));
                }
            }
            else {
                // If no base channel is set, find one and store it
                // in "paramInfo.channel".
                int ch;
                // A negative channel means no base was given; the base found is stored in
                // paramInfo, which is shared with the caller's Info.
                if (paramInfo.channel < 0) {
                    ch = channelsAvailable(devInfo.midiDeviceInfo, paramInfo);
                    paramInfo.channel = ch;
                }
                else {
                    ch = paramInfo.channel;
                }
                // Non-GM outputs take consecutive channels starting at the base, e.g. base 3 with
                // 4 channels uses 3, 4, 5 and 6.
                for (int i = 0; i < outputs.length; i++) {
                    outputs[i] = new MidiOutputInterface
                        (new MidiOutputInterface.Info
                         (devInfo,
                          new MidiOutputInterface.ParamInfo
                          (false, ch++, paramInfo.instrument)));
                }
            }

            // Initialize free/in-use lists
            free = null;
            inUse = null;
            // Records are pushed onto the free list, so the highest output number is handed out
            // first.
            for (int i = 0; i < outputs.length; i++) {
                outputs[i].setPitchBendRange(paramInfo.pbRange);
                OutputRecord or = new OutputRecord(i);
                or.next = free;
                free = or;
            }

            isOpen = true;
        }
        else {
            throw new IllegalArgumentException
                (inf
                 + "is not an instance of ContinuousPitchMidiOutputInterface.Info");
        }
    }

    /**
       For channels matching {@link ParamInfo} within MIDI device described by
       {@code mdi}, checks whether or not any are available.
       @param mdi MIDI device information
       @param paramInfo MIDI parameter information to test against
       @return The base channel number for the series of available
       channels, or -1 if none sufficient are available
     */
    protected int channelsAvailable(MidiDevice.Info mdi,
                                    ParamInfo paramInfo)
    {
        if (paramInfo.isGM) {
            // Unsuitable if the
            // MIDI device is non-GM, or if fewer than "nChannels"
            // channels (not counting percussion) are available
            if (MidiOutputDevices.isNonGM(mdi)) {
                return -1;
            }
            int nAvailable = 0;
            // Stops counting as soon as enough channels are found; channel 9 is never counted.
            for (int i = 0; i < 16 && nAvailable < paramInfo.nChannels; i++) {
                // Channel 9 is the GM percussion channel
                if (i != 9
                    && MidiOutputDevices.channelAvailable(mdi, i))
                {
                    nAvailable++;
                }
            }
            if (nAvailable < paramInfo.nChannels) {
                return -1;
            }
            // For GM the base is always 0; the value only signals success.
            return 0;
        }
        else {
            // Unsuitable if the
            // MIDI device is GM or if no suitable
            // consecutive range of "nChannels" channels
            // is available
            if (MidiOutputDevices.isGM(mdi)) {
                return -1;
            }
            if (paramInfo.channel >= 0) {
                int ch = paramInfo.channel;
                // No bounds check: with base plus count above 16 this asks channelAvailable for
                // channel numbers past 15.
                for (int i = ch; i < ch+paramInfo.nChannels; i++) {
                    if (!MidiOutputDevices.channelAvailable(mdi, i)) {
                        return -1;
                    }
                }
                return ch;
            }
            else {
                // Find suitable consecutive block
                for (int ch = 0; ch <= 16 - paramInfo.nChannels; ch++) {
                    boolean ok = true;
                    for (int i = ch; ok && i < ch+paramInfo.nChannels; i++) {
                        if (!MidiOutputDevices.channelAvailable(mdi, i)) {
                            ok = false;
                            // Setting ch to the failing channel lets the outer loop's increment
                            // resume just past it, since no block containing that channel can
                            // work.
                            ch = i;     // Skip past the failing channel
                        }
                    }
                    if (ok) {
                        return ch;
                    }
                }
                return -1;
            }
        }
    }
    
    
    ////////////////////////////////////////////////////////////////
    //// CAPABLE-RELATED METHODS

    /**
       Returns a {@link ParamInfo} describing default
       configuration
       @return A GM {@link ParamInfo} with no channel base set,
       {@link #DEFAULT_NCHANNELS} channels and instrument -1
     */
    public static ParamInfo defaultParamInfo() {
        return new ParamInfo(true, -1, -1,
                             DEFAULT_NCHANNELS, DEFAULT_PB_RANGE);
    }
    
    /**
       Returns the class's name, typically as it is to appear in a GUI
       @return The class's name
     */
    public static String getName() {
        return "Continuous Pitch MIDI Device";
    }

    /**
       Makes {@link Info}
       @param devInfo {@link DevInfo} describing MIDI device
       @param paramInfo {@link ParamInfo} describing parameter configuration
       @return A newly-constructed {@link Info} composed of the two arguments
     */
    public static OutputInterface.Info makeInfo
        (OutputInterface.DevInfo devInfo,
         OutputInterface.ParamInfo paramInfo)
    {
        return new Info((DevInfo)devInfo, (ParamInfo)paramInfo);
    }
    
    /**
       Provides a device selection panel for this output interface.
       There may be no easy or intuitive relationship between the
       device and parameter panels returned by this method.
       @return the device selection panel defined for this output
       interface
     */
    public static OutputDevicePanel devicePanel() {
        return devicePanel(true);
    }

    public static OutputDevicePanel devicePanel(boolean includeSynthesizers) {
        return new MidiOutputDevicePanel(includeSynthesizers);
    }

    /**
       Provides a parameter selection panel for this output interface.
       There may be no easy or intuitive relationship between the
       device and parameter panels returned by this method.  The panel
       contains response to changes of the selected device in the
       device selection panel, so in general the {@code dev} value
       passed to this method is useful only for initialization.
       @param dev device configuration information
       @return the parameter selection panel defined for this output
       interface
     */
    public static OutputInterfaceParameterPanel parameterPanel(OutputInterface.DevInfo dev) {
        return new ContinuousPitchMidiParameterPanel(dev);
    }

    
    ////////////////////////////////////////////////////////////////
    //// OTHER OUTPUTINTERFACE METHODS

    @Override public NoteHandle startNote(Pitch p, Volume v) {
        // If no free output available, choose one (existing note is
        // stopped while we're at it, but since that's an atomic MIDI
        // operation, it shouldn't be a problem).
        float bend = p.toSemis();
        int midiP = Math.round(bend);
        bend -= (float)midiP;

        int midiV = v.toMidi();

        OutputRecord or;
        if (free != null) {
            or = free;
            free = free.next;
        }
        else if (inUse == null) {
            // no outputs available!
            return null;
        }
        else {
            // With no free record, the oldest note (head of the in-use list) is stolen: its note
            // is stopped and its output reused with a new record, so a new note always sounds if
            // at least one output exists.
            outputs[inUse.outputNo].stopNote(inUse.midi);
            or = new OutputRecord(inUse.outputNo);
            inUse = inUse.next;
        }
        or.next = null;

        // Set up selected output and start the note
        int o = or.outputNo;
        // The bend must be set before the note starts, since a MIDI channel applies pitch bend to
        // all its sounding notes; one note per output lets each note have its own bend.
        outputs[o].pitchBend(bend);
        try {
            outputs[o].startNote(midiP, midiV);
        } catch (InvalidMidiDataException ex) {
            // The record has already been taken off the free or in-use list here, so on this
            // failure it belongs to neither list and that output is no longer handed out.
            return null;
        }
        or.midi = midiP;
        or.bend = bend;
        or.midiVolume = midiV;
        // Put in in-use list
        if (inUse == null)
            inUse = or;
        else {
            // Appending to the tail keeps the in-use list ordered oldest first, which is what the
            // stealing rule above relies on.
            OutputRecord last = inUse;
            while (last.next != null) {
                last = last.next;
            }
            last.next = or;
        }
        return new ContinuousMidiNoteHandle(this, or);
    }

    // stopNote
    
    @Override public void stopNote(NoteHandle note)
    {
        OutputInterface iface = note.getInterface();
        if (iface != this) {
            return;
        }
        if (inUse == null) {
            return;
        }

        // Remove from in-use list
        ContinuousMidiNoteHandle mnote = (ContinuousMidiNoteHandle)note;
        OutputRecord or;
        // Records are matched by identity; a handle whose note was stolen no longer matches the
        // record now used by a newer note on that output.
        if (inUse == mnote.outputRecord) {
            or = inUse;
            inUse = inUse.next;
        }
        else {
            or = inUse;
            while (or.next != null && or.next != mnote.outputRecord) {
                or = or.next;
            }
            // A handle whose output is not in the in-use list is ignored, so stopping the same
            // note twice does nothing.
            if (or.next == null) {
                return;
            }
            OutputRecord prev = or;
            or = prev.next;
            prev.next = or.next;
        }

        // Stop it and put into in-free list
        outputs[or.outputNo].stopNote(mnote.outputRecord.midi);
        or.next = free;
        free = or;
    }

    /**
       Stops all sound from this synthesizer.
     */
    @Override public void stopNotes() {
        if (outputs != null) {
            while (inUse != null) {
                OutputRecord or = inUse;
                outputs[or.outputNo].stopNotes();
                inUse = or.next;
                or.next = free;
                free = or;
            }
        }
    }

    // open/isOpen/close

    /**
       Reopens the underlying MIDI outputs if this Interface is closed.
     */
    @Override public void open() throws SoundControlException {
        if (!isOpen) {
            if (outputs == null) {
                throw new NoFreeChannelException("No outputs");
            }
            try {
                for (int i = 0; i < outputs.length; i++) {
                    OutputRecord or = new OutputRecord(i);
                    outputs[i].open();
                    outputs[i].setPitchBendRange(((ParamInfo) info.paramInfo).pbRange);
                    or.next = free;
                    free = or;
                }
                isOpen = true;
                inUse = null;
            } catch (SoundControlException ex) {
                for (int i = 0; i < outputs.length; i++) {
                    outputs[i].close();
                }
                free = null;
                throw ex;
            }
        }
    }

    /**
       Returns true if this Interface is open.
       @return {@code true} if this Interface is open
     */
    @Override public boolean isOpen() {
        return isOpen;
    }

    /**
       Closes the interface and its underlying MIDI outputs.
     */
    @Override public void close() {
        if (outputs != null) {
            for (int i = 0; i < outputs.length; i++) {
                outputs[i].close();
            }
        }
        // Both lists are emptied without stopping notes separately; only closing the outputs ends
        // them.
        free = null;
        inUse = null;
        isOpen = false;
    }
    
    @Override public Pitch currentPitch(NoteHandle note) {
        // Only handles of this class's type give a pitch; others give null.
        if (note instanceof ContinuousMidiNoteHandle) {
            return new SemitonePitch
                (((ContinuousMidiNoteHandle)note).getPitch());
        }
        else {
            return null;
        }
    }
    
    @Override public Volume currentVolume(NoteHandle note) {
        if (note instanceof ContinuousMidiNoteHandle) {
            return new LinearVolume
                (Volume.midiToLinear
                 (((ContinuousMidiNoteHandle)note).getVolume()));
        }
        return null;
    }

}
