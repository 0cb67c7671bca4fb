package soundcontrol;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiDeviceReceiver;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

/**
 * Shared per-JVM registry of MIDI output devices. The four static arrays are parallel and indexed
 * the same way as devices, and they are only replaced together in updateDevices.
 */
class MidiOutputDevices {
	static class ReceiverChannel {
		Receiver receiver;
		int channel;
		ReceiverChannel(Receiver r,int c) {receiver=r; channel=c;}
	};
	private static MidiDevice.Info[] devices; // MIDI devices
	private static Receiver[] receivers; // open MIDI receivers
	private static MidiOutputInterface[][] channelUsage; // MIDI output interface using each channel
	private static int[] GMStatus; // GM status of each device
	private static final int GM_UNKNOWN=0, GM_ON=1, GM_OFF=2; // GM status values
	static final int NUM_MIDI_CHANNELS=16; // Number of MIDI channels
	static final int GM_DRUM_CHANNEL=9; // GM drum channel is only used with GM devices
	/**
	 * Returns only devices that can take a receiver, excluding sequencers and optionally
	 * synthesizers. It rebuilds the registry when the count or order of devices differs from the
	 * cached list.
	 */
	static synchronized List<MidiDevice.Info> getDevices(boolean includeSynthesizers) {
		// Return the current available MIDI device list
		// If list has changed, update data structures
		MidiDevice.Info[] mdis=MidiSystem.getMidiDeviceInfo();
		List<MidiDevice.Info> devs=new ArrayList<>(mdis.length);
		List<MidiDevice.Info> all=new ArrayList<>(mdis.length);
		for (MidiDevice.Info mdi:mdis) {
			try {
				MidiDevice md=MidiSystem.getMidiDevice(mdi);
				// A max receivers value of -1 means unlimited, so only devices reporting exactly
				// zero receivers are dropped.
				if (!(md instanceof Sequencer) && md.getMaxReceivers()!=0) {
					all.add(mdi);
					if (includeSynthesizers || !(md instanceof Synthesizer)) devs.add(mdi);
				}
			} catch (MidiUnavailableException ex) {}
		}
		// Comparison is by position, so a reordered but otherwise identical list also triggers a
		// rebuild.
		if (devices==null || devices.length!=all.size()) {
			updateDevices(all); return devs;
		}
		for (int i=0; i<devices.length; i++) {
			if (!devices[i].equals(all.get(i))) {
				updateDevices(all); return devs;
			}
		}
		return devs;
	}
	/**
	 * Carries receivers, channel use and GM status over to the new index of each surviving device.
	 * Interfaces on devices that disappeared are closed.
	 */
	private static void updateDevices(List<MidiDevice.Info> devs) {
		int size=devs.size();
		MidiDevice.Info[] newDevices=devs.toArray(new MidiDevice.Info[size]);
		Receiver[] newReceivers=new Receiver[size];
		MidiOutputInterface[][] newChannelUsage=new MidiOutputInterface[size][];
		int[] newIsGM=new int[size];
		// Devices that were not seen before start with an unknown GM status.
		for (int i=0; i<size; i++) newIsGM[i]=GM_UNKNOWN;
		if (devices!=null) {
			for (int i=0; i<size; i++) {
				MidiDevice.Info dev=newDevices[i];
				for (int j=0; j<devices.length; j++) {
					if (dev.equals(devices[j])) {
						newReceivers[i]=receivers[j];
						newChannelUsage[i]=channelUsage[j];
						newIsGM[i]=GMStatus[j];
						// Nulling the old entry marks it as matched, so the loop below sees only
						// the devices that vanished.
						devices[j]=null; break;
					}
				}
			}
			for (int i=0; i<devices.length; i++) { // Interfaces using closed devices
				if (devices[i]!=null && channelUsage[i]!=null) {
					for (int j=0; j<channelUsage[i].length; j++) {
						// The interface's close() calls back into close(dev, channel), which looks
						// up the index in the old arrays because they have not been swapped yet.
						if (channelUsage[i][j]!=null) channelUsage[i][j].close();
					}
				}
			}
		}
		// The swap happens last so that callbacks made during the closing loop still see the old
		// arrays.
		devices=newDevices; receivers=newReceivers;
		channelUsage=newChannelUsage; GMStatus=newIsGM;
	}
	static synchronized boolean receiverAvailable(MidiDevice.Info dev) {
		// Return true if the given device has an unopened receiver
		int i=getDeviceIndex(dev);
		if (i==-1) return false;
		// Once this class holds a receiver, all channel users share it, so availability then
		// depends only on channels.
		if (receivers[i]==null) {
			try {
				MidiDevice md=MidiSystem.getMidiDevice(dev);
				int max=md.getMaxReceivers();
				// A value of -1 means the device has no receiver limit.
				if (max==-1) return true;
				return (max-md.getReceivers().size()>0);
			} catch (MidiUnavailableException ex) {return false;}
		}
		return true;
	}
	static synchronized boolean channelAvailable(MidiDevice.Info dev) {
		// Return true if the given device has an unopened channel
		int i=getDeviceIndex(dev);
		if (i==-1) return false;
		// A null row means no channel has been claimed yet, so all of them are free.
		if (channelUsage[i]==null) return true;
		for (int j=0; j<channelUsage[i].length; j++) if (channelUsage[i][j]==null) return true;
		return false;
	}
	static synchronized boolean channelAvailable(MidiDevice.Info dev, int channel) {
		// Return true if given channel is available on given device
		int i=getDeviceIndex(dev);
		if (i==-1) return false;
		if (channelUsage[i]==null) return true;
		// The channel is not range-checked against negative values. Callers pass -1 only through
		// paths that skip this method.
		if (channel>=channelUsage[i].length) return false;
		return (channelUsage[i][channel]==null);
	}
	static synchronized boolean gMchannelAvailable(MidiDevice.Info dev) {
		// Return true if some channel except the drum channel is available
		int i=getDeviceIndex(dev);
		if (i==-1) return false;
		if (channelUsage[i]==null) return true;
		for (int j=0; j<channelUsage[i].length; j++) {
			if (j==GM_DRUM_CHANNEL) continue;
			if (channelUsage[i][j]==null) return true;
		}
		return false;
	}
	/**
	 * Claims the channel for iface before opening the receiver. The channel is released again if
	 * opening the receiver throws.
	 */
	static synchronized Receiver getReceiver(MidiDevice.Info md,MidiOutputInterface iface,
			int channel) throws UnknownDeviceException,ChannelInUseException,SynthesizerUseException,MidiSystemException {
		// Open a receiver on MIDI device md for the given interface and channel
		// Throw exception if there is no Receiver or the channel is in use
		int i=getDeviceIndex(md); if (i==-1) throw new UnknownDeviceException("Device not known");
		// Rows are created lazily with NUM_MIDI_CHANNELS (16) slots.
		if (channelUsage[i]==null) channelUsage[i]=new MidiOutputInterface[NUM_MIDI_CHANNELS];
		if (channelUsage[i][channel]==null) {
			channelUsage[i][channel]=iface;
			try {
				return getReceiver(i,md);
			} catch (MidiUnavailableException ex) {
				channelUsage[i][channel]=null;
				throw new MidiSystemException("Failed to get Receiver",ex);
			}
		}
		throw new ChannelInUseException("Channel in use: "+channel);
	}
	/**
	 * Takes the lowest free channel. With gm set, channel 9 is never chosen.
	 */
	static synchronized ReceiverChannel getReceiverChannel(MidiDevice.Info md,MidiOutputInterface iface,
			boolean gm) throws NoFreeChannelException,UnknownDeviceException,MidiSystemException {
		// Return an open receiver and open channel on MIDI device md wanted for the given interface
		// If gm is true, skip the drum channel which is reserved for drums on GM devices
		// Throw exception if there is no Receiver or no open channel found
		int i=getDeviceIndex(md); if (i==-1) throw new UnknownDeviceException("Device not known: "+md);
		if (channelUsage[i]==null) channelUsage[i]=new MidiOutputInterface[NUM_MIDI_CHANNELS];
		for (int j=0; j<channelUsage[i].length; j++) {
			if (gm && j==GM_DRUM_CHANNEL) continue;
			if (channelUsage[i][j]==null) {
				channelUsage[i][j]=iface;
				try {
					return new ReceiverChannel(getReceiver(i,md),j);
				} catch (MidiUnavailableException ex) {
					channelUsage[i][j]=null;
					throw new MidiSystemException("Failed to get receiver",ex);
				}
			}
		}
		throw new NoFreeChannelException("No free channel");
	}
	/**
	 * Opens the device if needed and caches one receiver per device, which is then shared by every
	 * channel user.
	 */
	private static Receiver getReceiver(int i,MidiDevice.Info mdi) throws MidiUnavailableException {
		// Return an open Receiver on the given device
		if (receivers[i]==null) {
			MidiDevice mdev=MidiSystem.getMidiDevice(mdi);
			if (!mdev.isOpen()) mdev.open();
			receivers[i]=mdev.getReceiver();
		}
		return receivers[i];
	}
	static synchronized List<OutputInterface> interfacesUsingDevice(MidiDevice.Info dev) {
		// Return a list of interfaces currently using a given device
		int i=getDeviceIndex(dev);
		if (i==-1) return new ArrayList<>(0);
		return interfacesUsingDevice(i);
	}
	private static synchronized List<OutputInterface> interfacesUsingDevice(int i) {
		// Return a list of interfaces currently using the given device
		ArrayList<OutputInterface> ifaces=new ArrayList<>(NUM_MIDI_CHANNELS);
		if (channelUsage[i]==null) return ifaces;
		for (OutputInterface iface:channelUsage[i]) {
			if (iface!=null) ifaces.add(iface);
		}
		return ifaces;
	}
	/**
	 * Frees the channel. When no interface is left, it closes the shared receiver, forgets the GM
	 * status (the next interface sets the mode it needs) and also closes the device if no other
	 * receivers remain on it.
	 */
	static synchronized void close(MidiDevice.Info dev,int channel) {
		// Device channel has been closed by the given interface, remove Receiver if no channels left
		int i=getDeviceIndex(dev);
		if (i==-1 || channelUsage[i]==null || channel>=channelUsage[i].length) return;
		channelUsage[i][channel]=null;
		if (interfacesUsingDevice(i).isEmpty()) {
			Receiver r=receivers[i];
			r.close(); receivers[i]=null; GMStatus[i]=GM_UNKNOWN;
			// Close the device the receiver came from, because it may have been opened
			// automatically to get the Receiver; getMidiDevice may give another object for it
			try {
				MidiDevice md=r instanceof MidiDeviceReceiver?((MidiDeviceReceiver)r).getMidiDevice():MidiSystem.getMidiDevice(dev);
				if (md.getReceivers().size()==0) md.close();
			} catch (MidiUnavailableException ex) {}
		}
	}
	static synchronized boolean isGM(MidiDevice.Info dev) {
		int i=getDeviceIndex(dev);
		if (i!=-1) return (GMStatus[i]==GM_ON);
		return false;
	}
	static synchronized boolean isNonGM(MidiDevice.Info dev) {
		int i=getDeviceIndex(dev);
		if (i!=-1) return (GMStatus[i]==GM_OFF);
		return false;
	}
	static synchronized void setGMOn(MidiDevice.Info dev) {
		int i=getDeviceIndex(dev);
		if (i!=-1) GMStatus[i]=GM_ON;
	}
	static synchronized void setGMOff(MidiDevice.Info dev) {
		int i=getDeviceIndex(dev);
		if (i!=-1) GMStatus[i]=GM_OFF;
	}
	/**
	 * The first call populates the registry with synthesizers included, so later lookups work even
	 * if getDevices was never called.
	 */
	private static synchronized int getDeviceIndex(MidiDevice.Info dev) {
		// Return the index of device dev in the current MIDI device list, or -1 if not present
		if (devices==null)getDevices(true); // Force update of MIDI java devices
		for (int i=0; i<devices.length; i++) {
			if (devices[i]!=null && devices[i].equals(dev)) return i;
		}
		return -1;
	}
}
