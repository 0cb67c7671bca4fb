/*
 * Drives one MIDI channel on one output device as an OutputInterface, turning note, pan,
 * instrument and pitch-bend requests into short messages on a Receiver shared through
 * MidiOutputDevices. The constructor picks a device (the one owning the system default receiver if
 * it fits, else the first listed device whose GM status and requested channel fit), claims a
 * channel there and calls prepare. prepare switches the device to the wanted GM or non-GM mode
 * unless the shared status already matches, then sends the program, pitch-bend range and pan.
 * Settings live in the Info/ParamInfo pair, so a closed interface can be reopened on the same
 * device and channel.
 */
package soundcontrol;

import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

public class MidiOutputInterface implements OutputInterface {
	// These classes hold the information associated with the interface
	public static class Info extends OutputInterface.Info {
		DevInfo devInfo;
		ParamInfo paramInfo;
		public Info(DevInfo di, ParamInfo pi) {interfaceClass=MidiOutputInterface.class; devInfo=di; paramInfo=pi;}
		public DevInfo devInfo() {return devInfo;}
		public ParamInfo paramInfo() {return paramInfo;}
		public OutputInterfaceParameterPanel parameterPanel() {return new MidiParameterPanel(this);}
		/**
		 * The copy shares the same DevInfo but gets its own ParamInfo, so changing the clone's
		 * channel or instrument leaves this one unchanged.
		 */
		public Info clone() {return new Info(devInfo,paramInfo.clone());}
	}
	public static class DevInfo extends OutputInterface.DevInfo {
		MidiDevice.Info midiDeviceInfo;
		DevInfo(MidiDevice.Info mdi) {midiDeviceInfo=mdi;}
		public String getName() {return midiDeviceInfo.getName();}
		public boolean equals(OutputInterface.DevInfo di) {
			return (di instanceof DevInfo) && midiDeviceInfo.equals(((DevInfo)di).midiDeviceInfo);
		}
		public int hashcode() {return getName().hashCode();}
		public String toString() {return midiDeviceInfo.toString();}
	}
	/**
	 * channel and instrument are zero-based, with negative values meaning not chosen yet; pan runs
	 * from 0 to 1.
	 */
	public static class ParamInfo extends OutputInterface.ParamInfo implements Cloneable {
		boolean isGM;
		int channel,instrument; double pan=0.5;
		public ParamInfo(boolean isGM,int channel,int instrument) {
			this.isGM=isGM; this.channel=channel; this.instrument=instrument;
		}
		/**
		 * pan takes no part in the comparison, so two settings differing only in pan are equal.
		 */
		public boolean equals(OutputInterface.ParamInfo pi) {
			if (pi instanceof ParamInfo) {
				ParamInfo pi2=(ParamInfo)pi;
				return isGM==pi2.isGM && channel==pi2.channel && instrument==pi2.instrument;
			}
			return false;
		}
		/**
		 * The copy starts with the field default pan of 0.5 rather than this object's pan.
		 */
		public ParamInfo clone() {return new ParamInfo(isGM,channel,instrument);}
		public String toString() {
			// Shows one-based numbers: channel 9 prints as "channel 10". An instrument of -1
			// prints as the default, and any other negative value as not specified.
			return (isGM?"GM, ":"Not GM, ") +
				(channel>=0?("channel "+(channel+1)+", "):"any channel, ") +
				(instrument>=0?("instrument "+(instrument+1)):(instrument==-1?"default instrument":"instrument not specified"));
		}
	}
	// Class variables
	private static final int ALL_NOTES_OFF=123, OFF_VELOCITY=64;
	protected static final boolean DEFAULT_INCLUDE_SYNTHESIZERS=true,DEFAULT_GM_STATUS=true;
	protected static final int DEFAULT_INSTRUMENT=0,DEFAULT_CHANNEL=0;
	protected boolean isOpen;
	protected Info info;
	// Instance variables
	private int channel;
	private Receiver output;
	private float pbRange=2f;
	/**
	 * The default ParamInfo asks for GM mode with any channel and instrument -1, so the
	 * constructor chooses the device and channel.
	 */
	public MidiOutputInterface() throws SoundControlException {this(new Info(null,defaultParamInfo()));}
	/**
	 * For a subclass that claims its channels itself: claims nothing.
	 */
	protected MidiOutputInterface(Void claimsOwnChannels) {}
	public MidiOutputInterface(OutputInterface.Info inf) throws SoundControlException {
		this(inf,DEFAULT_INCLUDE_SYNTHESIZERS);
	}
	public MidiOutputInterface(OutputInterface.Info inf,boolean includeSynthesizers) throws SoundControlException {
		if (!(inf instanceof Info))
			throw new IllegalArgumentException(inf+"is not an instance of MidiOutputInterface.Info");
		info=(Info)inf;
		DevInfo devInfo=info.devInfo; ParamInfo paramInfo=info.paramInfo; MidiDevice md;
		if (devInfo==null) {
			// If no device specified, try to find the MIDI default output first
			try {
				// The default receiver is obtained only to find out which listed device owns it.
				// It is closed again after the search.
				Receiver defRec=MidiSystem.getReceiver();
				// getDevices also refreshes the shared device table in MidiOutputDevices before
				// any channel is claimed.
				List<? extends MidiDevice.Info> devs=MidiOutputDevices.getDevices(includeSynthesizers);
				for (MidiDevice.Info mdi:devs) {
					md=MidiSystem.getMidiDevice(mdi);
					List<Receiver> recs=md.getReceivers();
					for (Receiver rec:recs) {
						if (rec==defRec) {
							// Only the owning device is examined; if it does not fit, the inner
							// loop still stops and the fallback search below runs.
							if (channelAvailable(mdi,paramInfo)) devInfo=new DevInfo(mdi);
							break;
						}
					}
					if (devInfo!=null) break;
				}
				defRec.close();
			} catch (MidiUnavailableException ex) {}
			// If the default output is not usable, choose another available device
			if (devInfo==null) {
				List<? extends MidiDevice.Info> devs=MidiOutputDevices.getDevices(includeSynthesizers);
				for (MidiDevice.Info mdi:devs) {
					if (channelAvailable(mdi,paramInfo)) {devInfo=new DevInfo(mdi); break;}
				}
			}
		}
		if (devInfo==null) {
 			if (includeSynthesizers) throw new InterfaceUnavailableException("No MIDI device available");
 			else throw new InterfaceUnavailableException("No non-Synthesizer device available");
		}
		info.devInfo=devInfo;
		// The chosen channel is written back into paramInfo, so a later open() claims that same
		// channel again.
		if (paramInfo.channel<0) { // Find an open channel and Receiver
			MidiOutputDevices.ReceiverChannel rc=null;
			if (paramInfo.isGM) rc=MidiOutputDevices.getReceiverChannel(devInfo.midiDeviceInfo,this,true);
			else rc=MidiOutputDevices.getReceiverChannel(devInfo.midiDeviceInfo,this,false);
			// With gm true the drum channel is skipped, so a GM interface on a device with
			// channels 0 to 15 gets 0 to 8 or 10 to 15.
			output=rc.receiver; channel=rc.channel; paramInfo.channel=channel;
		} else { // Open desired channel on a Receiver for the device
			output=MidiOutputDevices.getReceiver(devInfo.midiDeviceInfo,this,paramInfo.channel);
			channel=paramInfo.channel;
		}
		if (output==null) throw new NoFreeChannelException("Null receiver");
		// Only GM interfaces are given instrument 0 here; a non-GM interface keeps -1, and prepare
		// then sends no program change.
		if (paramInfo.isGM && paramInfo.instrument==-1) {
				paramInfo.instrument=DEFAULT_INSTRUMENT;
		}
		prepare();
	}
	/**
	 * Rejects a device already switched into the opposite GM mode by another interface, since that
	 * mode is shared by every channel on it.
	 */
	private boolean channelAvailable(MidiDevice.Info mdi,ParamInfo paramInfo) { // Helper method
		if (  (paramInfo.isGM && MidiOutputDevices.isNonGM(mdi)) || (!paramInfo.isGM && MidiOutputDevices.isGM(mdi)) )
			return false;
		if (paramInfo.channel>=0 && !MidiOutputDevices.channelAvailable(mdi,paramInfo.channel)) return false;
		return true;
	}
	public static ParamInfo defaultParamInfo() {return new ParamInfo(DEFAULT_GM_STATUS,-1,-1);}
	public static String getName() {return "MIDI Device";}
	public static OutputInterface.Info makeInfo(OutputInterface.DevInfo devInfo,OutputInterface.ParamInfo paramInfo) {
		return new Info((DevInfo)devInfo,(ParamInfo)paramInfo);
	}
	public static OutputDevicePanel devicePanel() {return devicePanel(true);}
	public static OutputDevicePanel devicePanel(boolean includeSynthesizers) {return new MidiOutputDevicePanel(includeSynthesizers);}
	public static OutputInterfaceParameterPanel parameterPanel(OutputInterface.DevInfo dev) {return new MidiParameterPanel(dev);}
	protected void prepare() {
		MidiDevice.Info md=info.devInfo.midiDeviceInfo;
		isOpen=true; // Set here so isOpen can be used to control updating
		try {
			if (info.paramInfo.isGM) {
				// The GM mode is recorded per device, so only the first GM interface on a device
				// sends this message and later ones skip it.
				if (!MidiOutputDevices.isGM(md)) {
					SysexMessage gmSet=new SysexMessage(); // This seems to be GM1 not GM2
					gmSet.setMessage(new byte[]{(byte)0xf0,(byte)0x7e,(byte)0x7f,(byte)0x09,(byte)0x01,(byte)0xf7},6);
					output.send(gmSet,-1);
					MidiOutputDevices.setGMOn(md);
				}
				if (info.paramInfo.instrument>=0) setInstrument();
			} else {
				if (!MidiOutputDevices.isNonGM(md)) {
					SysexMessage gmSet=new SysexMessage();
					gmSet.setMessage(new byte[]{(byte)0xf0,(byte)0x7e,(byte)0x7f,(byte)0x09,(byte)0x02,(byte)0xf7},6);
					output.send(gmSet,-1);
					MidiOutputDevices.setGMOff(md);
				}
			}
			// Each prepare resets the range to 2 semitones, so a range set before a close is not
			// restored by open().
			setPitchBendRange(2f);
			setPan();
		} catch (InvalidMidiDataException ex) {}
	}
	public Info getInfo() {return info;}
	public DevInfo getDevInfo() {return info.devInfo;}
	public NoteHandle startNote(music.Pitch p,music.Volume v) {
		try {
			int mp=p.toMidi(),mv=v.toMidi();
			output.send(makeMessage(ShortMessage.NOTE_ON,channel,mp,mv),-1);
			return new MidiNoteHandle(this,mp,mv);
		} catch (InvalidMidiDataException ex) {return null;}
	}
	public void startNote(int p,int v) throws InvalidMidiDataException {
		output.send(makeMessage(ShortMessage.NOTE_ON,channel,p,v),-1);
	}
	public void stopNote(NoteHandle note) {
		OutputInterface iface=note.getInterface();
		if (output!=null && iface==this) {
			MidiNoteHandle mnote=(MidiNoteHandle)note;
			try {
				output.send(makeMessage(ShortMessage.NOTE_OFF,channel,mnote.getPitch(),OFF_VELOCITY),-1);
			} catch (InvalidMidiDataException ex) {}
		}
	}
	public void stopNote(int midi) {
		if (output!=null) {
			try {
				output.send(makeMessage(ShortMessage.NOTE_OFF,channel,midi,OFF_VELOCITY),-1);
			} catch (InvalidMidiDataException ex) {}
		}
	}
	public void stopNotes() {
		if (output!=null) {
			try {
				output.send(makeMessage(ShortMessage.CONTROL_CHANGE,channel,ALL_NOTES_OFF,0),-1);
			} catch (InvalidMidiDataException ex) {}
		}
	}
	public double getPan() {return info.paramInfo.pan;}
	public synchronized void setPan(double pan) {
		info.paramInfo.pan=pan;
		if (isOpen()) setPan();
	}
	private void setPan() {
		// Maps pan 0..1 onto 256..32512 and splits it into a high byte for controller 10 and a low
		// byte for controller 42; pan 0.5 gives 16384, which sends 64 and 0.
		int intPan=(int)(info.paramInfo.pan*32256)+256; if (intPan>32767) intPan=32767; else if (intPan<0) intPan=0;
		try {
			output.send(makeMessage(ShortMessage.CONTROL_CHANGE,channel,10,intPan>>8),-1);
			output.send(makeMessage(ShortMessage.CONTROL_CHANGE,channel,42,intPan&0xff),-1);
		} catch (InvalidMidiDataException ex) {}
	}
	public void setInstrument(int inst) {
		// Requests are ignored for non-GM interfaces and for values outside 0 to 127. When the
		// interface is closed, the value is only stored and prepare sends it on reopening.
		if (isGM()) {
			if (inst>=0 && inst<=127) {
				info.paramInfo.instrument=inst;
				if (isOpen()) setInstrument();
			}
		}
	}
	private void setInstrument() {
		try {
			output.send(makeMessage(ShortMessage.PROGRAM_CHANGE,channel,info.paramInfo.instrument,0),-1);
		} catch (InvalidMidiDataException ex) {}
	}
	public boolean isGM() {
		return info.paramInfo.isGM;
	}
	public void setPitchBendRange(float range) {
		// Set MIDI pitch-bend range in semitones
		if (output==null) return;
		if (range<0 || range>127)
			throw new IllegalArgumentException("Pitch-bend range must be 0 to 127");
		// A range of 2.5 gives semis 2 and cents round(250-200)=50.
		int semis=(int)range, cents=Math.round(range*100-semis*100);
		try {
			output.send(makeMessage(ShortMessage.CONTROL_CHANGE,channel,101,0),-1); // Prepare registered parameter 0
			output.send(makeMessage(ShortMessage.CONTROL_CHANGE,channel,100,0),-1);
			output.send(makeMessage(ShortMessage.CONTROL_CHANGE,channel,6,semis),-1); // Semitones
			output.send(makeMessage(ShortMessage.CONTROL_CHANGE,channel,38,cents),-1); // Cents
			output.send(makeMessage(ShortMessage.CONTROL_CHANGE,channel,101,127),-1); // Make parameter 0 non-registered
			output.send(makeMessage(ShortMessage.CONTROL_CHANGE,channel,100,127),-1);
		} catch (InvalidMidiDataException ex) {}
		pbRange=range;
	}
	public float getPitchBendRange() {return pbRange;}
	public void pitchBend(float bend) {
		// bend in semitones
		if (output==null) return;
		// Scales bend against the current range around the centre 8192 and clamps to 14 bits; bend
		// 1 with range 2 gives 12288, sent as low 7 bits 0 and high bits 96.
		int b=Math.round(bend/pbRange*8192+8192);
		if (b<0) b=0; else if (b>16383) b=16383;
		try {
			output.send(makeMessage(ShortMessage.PITCH_BEND,channel,b&0x7f,b>>7),-1);
		} catch (InvalidMidiDataException ex) {}
	}
	public void open() throws SoundControlException {
		if (isOpen) return;
		MidiDevice.Info mdi=info.devInfo.midiDeviceInfo; ParamInfo paramInfo=info.paramInfo;
		// paramInfo.channel is the channel claimed when the interface was constructed, so
		// reopening fails if another interface has taken it meanwhile.
		if (!channelAvailable(mdi,paramInfo))
			throw new InterfaceUnavailableException("Not available for re-opening: "+info);
		output=MidiOutputDevices.getReceiver(mdi,this,paramInfo.channel);
		prepare(); isOpen=true;
	}
	public boolean isOpen() {return isOpen;}
	public void close() {
		if (isOpen) {
			// With isOpen already false, setPan and setInstrument stop sending while the channel
			// is being released.
			isOpen=false; // Set here to disable updates
			// pitchBend(0) sends 8192, the centre value, before controller 121 resets the
			// channel's controllers.
			stopNotes(); pitchBend(0f);
			try {
				output.send(makeMessage(ShortMessage.CONTROL_CHANGE,channel,121,0),-1);
			} catch (InvalidMidiDataException ex) {}
			// After this the channel can be claimed by another interface; output is cleared so the
			// stopNote methods send nothing.
			MidiOutputDevices.close(info.devInfo.midiDeviceInfo,channel);
			output=null;
		}
	}
	private static MidiMessage makeMessage(int command,int channel,int data1,int data2) throws InvalidMidiDataException {
		ShortMessage mm=new ShortMessage();
		mm.setMessage(command,channel,data1,data2);
		return mm;
	}
	protected void finalize() throws Throwable {
		// A GC-triggered close still frees the claimed channel in MidiOutputDevices.
		if (isOpen()) close(); super.finalize();
	}
	public boolean updatePitch(NoteHandle note,music.Pitch p) {return false;}
	public boolean updateVolume(NoteHandle note,music.Volume v) {return false;}
	public boolean updatePitch(NoteHandle note,music.Pitch p,int glissTime) {return false;}
	public boolean updateVolume(NoteHandle note,music.Volume v,int crescTime) {return false;}
	public music.Pitch currentPitch(NoteHandle note) {
		// Notes are sent without glide or volume change, so the handle's stored MIDI pitch and
		// velocity are the current values.
		if (note instanceof MidiNoteHandle) return new music.MidiPitch(((MidiNoteHandle)note).getPitch());
		else return null;
	}
	public music.Volume currentVolume(NoteHandle note) {
		if (note instanceof MidiNoteHandle)
			return new music.LinearVolume(music.Volume.midiToLinear(((MidiNoteHandle)note).getVolume()));
		else return null;
	}
}
