/*
 * Generates a single synthesized voice sample by sample and streams it to a Java Sound
 * SourceDataLine, with subclasses supplying the waveform through val(). The constructors choose a
 * line and a PCM format. open() then registers with the shared Timer, opens the line with a buffer
 * sized from bufferLength, picks the AudioWriter that matches the format, and converts transition
 * times into sample counts. startNote, stopNote and the set and update methods only record targets
 * and per-sample steps. fillBuffer asks the writer for as many frames as the line can accept, and
 * the writer calls getNextValues once per frame to move frequency, amplitude, volume and pan
 * toward their targets and to compute leftVal and rightVal. startNote, stopNote, fillBuffer, open,
 * close and the frequency, amplitude, volume and pan setters are synchronized on the instance,
 * because they share that state.
 */
package soundcontrol;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import music.HzPitch;
import music.LinearVolume;
import music.Pitch;
import music.Volume;

import timer.Timer;

/**
 * Class for generating and writing waveforms to the audio system
 * using a Java Sound SourceDataLine
 *
 */
public abstract class AudioOutputInterface implements OutputInterface, LineListener {
  /**
   * Class-wide defaults shared by every instance. The no-arg constructor tries defaultMixer with
   * defaultOutLineInfo first and keeps defaultFormat when that line supports it. getLine also
   * tries defaultMixer with defaultOutLineInfo before falling back to AudioSystem.
   */
  static AudioFormat defaultFormat = null;
  static Line.Info defaultOutLineInfo = null;
  static Mixer defaultMixer = null;
  // default values for timer parameters
  /**
   * The default length for the audioOutputInterface buffer in nanoseconds
   */
  protected static final long DEFAULT_BUFFER_LENGTH = 100000000; // buffer length in nanoseconds
  /**
   * At 48000 Hz, this 20 ms becomes 960 samples once open converts it; the other 20 ms transition
   * defaults convert the same way.
   */
  protected static final long DEFAULT_ATTACKTIME = 20000000; // attack time in nanoseconds
  protected static final long DEFAULT_RELEASETIME = 20000000; // release time in nanoseconds
  protected static final long DEFAULT_GLISSANDOTIME = 20000000; // glissando time in nanoseconds
  protected static final long DEFAULT_CRESCENDOTIME = 20000000; // crescendo time in nanoseconds
  protected static final long DEFAULT_PANTIME = 20000000; // pan time in nanoseconds
  protected static final boolean DEFAULT_SIGNED = true; // default value for signed audio format
  protected static final boolean DEFAULT_BIGENDIAN = false; // default value for bigEndian audio format
  // initialization parameters
  protected AudioFormat format;
  protected AudioWriter writer;
  /**
   * Can only be changed through setBufferLength, which refuses while the line is open; open turns
   * it into a byte count with bytesForNanos.
   */
  protected long bufferLength = DEFAULT_BUFFER_LENGTH;
  // variable parameters that can change during a note
  protected double phase = 0.0;
  // parameters that are determined by currently sounding note
  protected double frequency = 0.0; // frequency in Hz
  /**
   * Envelope level, ramped linearly by getNextValues. startNote aims it at 1.0 over attackSamples
   * and stopNote at 0.0 over releaseSamples; it multiplies val() together with volume.
   */
  protected double amplitude = 0.0;
  /**
   * Linear loudness from Volume.toLinear(). Unlike amplitude, it changes by a constant factor per
   * sample during a crescendo.
   */
  protected double volume = 0.0;
  protected double pan = 0.5; // output balance (pan) from left to right -- 0.0 to 1.0
  /**
   * Set only after the line opens successfully in open() and cleared by close(); open does nothing
   * while it is true.
   */
  protected boolean isOpen = false; // flag to indicate whether the writer is open
  // target and incremental changes in variable parameters
  protected double targetFrequency;
  /**
   * Targets are compared with new requests, so repeating the current target keeps an ongoing ramp
   * instead of restarting it.
   */
  protected double targetAmplitude;
  protected double targetVolume;
  protected double targetPan;
  /**
   * frequencyChange and volumeChange are per-sample factors, where 1.0 means no change;
   * amplitudeChange and panChange are per-sample increments, where 0.0 means no change.
   * getNextValues resets each to its neutral value when its target is reached.
   */
  protected double frequencyChange = 1.0;
  protected double amplitudeChange = 0.0;
  protected double volumeChange = 1.0;
  protected double panChange = 0.0;
  /**
   * Cycles advanced per sample, equal to frequency divided by sample rate; 440 Hz at 48000 Hz
   * gives about 0.00917. New samples are only computed while this is below 1.0.
   */
  protected double phaseIncrement = 0.0;
  // parameters to handle panning and amplitude scaling
  protected double leftVal;
  protected double rightVal;
  // sounding is a reference to the currently sounding note
  protected NoteHandle sounding = null;
  // transition times, each has a default value
  protected long glissandoTime = DEFAULT_GLISSANDOTIME;
  protected long attackTime = DEFAULT_ATTACKTIME;
  protected long releaseTime = DEFAULT_RELEASETIME;
  protected long crescendoTime = DEFAULT_CRESCENDOTIME;
  protected long panTime = DEFAULT_PANTIME;
  // the transition times in samples
  protected int glissandoSamples;
  /**
   * These stay zero until open computes them; the per-sample steps in the setters divide by these
   * counts.
   */
  protected int attackSamples;
  protected int releaseSamples;
  protected int crescendoSamples;
  protected int panSamples;
  // the timer this interface signs up with
  protected Timer timer;
  /**
   * Replaced by each constructor path that finds a line and by getLine; samples are written only
   * to the line held when open succeeds.
   */
  protected SourceDataLine outLine;
  /**
   * Set only by the Info constructor when a device is given. getLine then requests replacement
   * lines from this mixer alone, and getDevInfo reports it.
   */
  protected Mixer mixer=null;
  // thread that drains and stops the line once a release is complete
  protected Thread stopping = null;

  /**
   * Takes a line from defaultMixer when both it and defaultOutLineInfo are set. Otherwise, or if
   * that fails, it asks AudioSystem for a line in defaultFormat, and finally for the first format
   * in a fixed preference list that yields a line.
   */
  public AudioOutputInterface() throws LineUnavailableException, SoundControlException {
    timer = Timer.getDefaultTimer();

    try {
      // tryFormat only tests formats against this one line and never fetches another. The list
      // prefers stereo over mono, then 48000 Hz over 44100 Hz, then 24 bits over 16, then signed
      // over unsigned, then little-endian over big-endian, in that priority.
      if(defaultMixer!=null && defaultOutLineInfo!=null)  {
        outLine = (SourceDataLine) defaultMixer.getLine(defaultOutLineInfo);
        // A caller-set defaultFormat wins when this line supports it. Each failed tryFormat leaves
        // its rejected format in the field, to be overwritten by the next try.
        if(defaultFormat!=null && ((DataLine.Info) outLine.getLineInfo()).isFormatSupported(defaultFormat))  {
          format=defaultFormat;
        }
        else if(tryFormat(48000f, 24, 2, true, false))  {
          ;
        }
        else if(tryFormat(48000f, 24, 2, true, true))  {
          ;
        }
        else if(tryFormat(48000f, 24, 2, false, false))  {
          ;
        }
        else if(tryFormat(48000f, 24, 2, false, true))  {
          ;
        }
        else if(tryFormat(48000f, 16, 2, true, false))  {
          ;
        }
        else if(tryFormat(48000f, 16, 2, true, true))  {
          ;
        }
        else if(tryFormat(48000f, 16, 2, false, false))  {
          ;
        }
        else if(tryFormat(48000f, 16, 2, false, true))  {
          ;
        }
        else if(tryFormat(44100f, 24, 2, true, false))  {
          ;
        }
        else if(tryFormat(44100f, 24, 2, true, true))  {
          ;
        }
        else if(tryFormat(44100f, 24, 2, false, false))  {
          ;
        }
        else if(tryFormat(44100f, 24, 2, false, true))  {
          ;
        }
        else if(tryFormat(44100f, 16, 2, true, false))  {
          ;
        }
        else if(tryFormat(44100f, 16, 2, true, true))  {
          ;
        }
        else if(tryFormat(44100f, 16, 2, false, false))  {
          ;
        }
        else if(tryFormat(44100f, 16, 2, false, true))  {
          ;
        }
        else if(tryFormat(48000f, 24, 1, true, false))  {
          ;
        }
        else if(tryFormat(48000f, 24, 1, true, true))  {
          ;
        }
        else if(tryFormat(48000f, 24, 1, false, false))  {
          ;
        }
        else if(tryFormat(48000f, 24, 1, false, true))  {
          ;
        }
        else if(tryFormat(48000f, 16, 1, true, false))  {
          ;
        }
        else if(tryFormat(48000f, 16, 1, true, true))  {
          ;
        }
        else if(tryFormat(48000f, 16, 1, false, false))  {
          ;
        }
        else if(tryFormat(48000f, 16, 1, false, true))  {
          ;
        }
        else if(tryFormat(44100f, 24, 1, true, false))  {
          ;
        }
        else if(tryFormat(44100f, 24, 1, true, true))  {
          ;
        }
        else if(tryFormat(44100f, 24, 1, false, false))  {
          ;
        }
        else if(tryFormat(44100f, 24, 1, false, true))  {
          ;
        }
        else if(tryFormat(44100f, 16, 1, true, false))  {
          ;
        }
        else if(tryFormat(44100f, 16, 1, true, true))  {
          ;
        }
        else if(tryFormat(44100f, 16, 1, false, false))  {
          ;
        }
        else if(tryFormat(44100f, 16, 1, false, true))  {
          ;
        }
        else // unsuccessful in all formats
          throw new LineUnavailableException();
        // Reached only with a supported format. A SoundControlException from open is not caught
        // below and leaves the constructor.
        open();

        // Returning here skips the AudioSystem paths. Any of the three caught exceptions falls
        // through to them instead, including the one thrown when no listed format fits this line.
        return;
      }
    }
    catch(LineUnavailableException ex)  {
      ;
    }
    catch(SecurityException ex)  {
      ;
    }
    catch(IllegalArgumentException ex)  {
      ;
    }
    try {
      // Second path, used only when a default format has been set: AudioSystem is asked for any
      // line matching defaultFormat.
      if(defaultFormat!=null)  {
        outLine = AudioSystem.getSourceDataLine(defaultFormat);
        format = defaultFormat;
        open();

        return;
      }
    }
    catch(LineUnavailableException ex)  {
      ;
    }
    catch(SecurityException ex)  {
      ;
    }
    catch(IllegalArgumentException ex)  {
      ;
    }
    // Last path: each tryLine asks AudioSystem for a line in one format, in the same order as the
    // mixer list above. If none works, the LineUnavailableException below leaves the constructor.
    if(tryLine(48000f, 24, 2, true, false))  {
      ;
    }
    else if(tryLine(48000f, 24, 2, true, true))  {
      ;
    }
    else if(tryLine(48000f, 24, 2, false, false))  {
      ;
    }
    else if(tryLine(48000f, 24, 2, false, true))  {
      ;
    }
    else if(tryLine(48000f, 16, 2, true, false))  {
      ;
    }
    else if(tryLine(48000f, 16, 2, true, true))  {
      ;
    }
    else if(tryLine(48000f, 16, 2, false, false))  {
      ;
    }
    else if(tryLine(48000f, 16, 2, false, true))  {
      ;
    }
    else if(tryLine(44100f, 24, 2, true, false))  {
      ;
    }
    else if(tryLine(44100f, 24, 2, true, true))  {
      ;
    }
    else if(tryLine(44100f, 24, 2, false, false))  {
      ;
    }
    else if(tryLine(44100f, 24, 2, false, true))  {
      ;
    }
    else if(tryLine(44100f, 16, 2, true, false))  {
      ;
    }
    else if(tryLine(44100f, 16, 2, true, true))  {
      ;
    }
    else if(tryLine(44100f, 16, 2, false, false))  {
      ;
    }
    else if(tryLine(44100f, 16, 2, false, true))  {
      ;
    }
    else if(tryLine(48000f, 24, 1, true, false))  {
      ;
    }
    else if(tryLine(48000f, 24, 1, true, true))  {
      ;
    }
    else if(tryLine(48000f, 24, 1, false, false))  {
      ;
    }
    else if(tryLine(48000f, 24, 1, false, true))  {
      ;
    }
    else if(tryLine(48000f, 16, 1, true, false))  {
      ;
    }
    else if(tryLine(48000f, 16, 1, true, true))  {
      ;
    }
    else if(tryLine(48000f, 16, 1, false, false))  {
      ;
    }
    else if(tryLine(48000f, 16, 1, false, true))  {
      ;
    }
    else if(tryLine(44100f, 24, 1, true, false))  {
      ;
    }
    else if(tryLine(44100f, 24, 1, true, true))  {
      ;
    }
    else if(tryLine(44100f, 24, 1, false, false))  {
      ;
    }
    else if(tryLine(44100f, 24, 1, false, true))  {
      ;
    }
    else if(tryLine(44100f, 16, 1, true, false))  {
      ;
    }
    else if(tryLine(44100f, 16, 1, true, true))  {
      ;
    }
    else if(tryLine(44100f, 16, 1, false, false))  {
      ;
    }
    else if(tryLine(44100f, 16, 1, false, true))  {
      ;
    }
    else // unsuccessful in all formats
      throw new LineUnavailableException();

    // A successful tryLine has set both format and outLine, which open needs to match.
    open();
  }

  public AudioOutputInterface(OutputInterface.Info info) throws LineUnavailableException, SoundControlException {
    // Only this class's own Info is accepted. With no device given, the line comes from
    // defaultMixer when it is set, and from AudioSystem otherwise.
    if(info instanceof Info)  {
      timer = Timer.getDefaultTimer();
      Info inf = (Info) info;
      DevInfo devInfo = inf.devInfo;
      AudioFormat fmt = inf.paramInfo.format;

      if (devInfo == null)  {
        if (defaultMixer != null)  {
          outLine = (SourceDataLine) defaultMixer.getLine(new DataLine.Info(SourceDataLine.class,fmt));
        }
        else  {
          outLine = AudioSystem.getSourceDataLine(fmt);
        }
      }
      else  {
        // The Mixer.Info is resolved to its Mixer and kept in mixer, so later getLine calls ask
        // the same device.
        mixer = AudioSystem.getMixer(devInfo.mixerInfo);
        outLine = (SourceDataLine) mixer.getLine(new DataLine.Info(SourceDataLine.class,fmt));
      }
      // format is taken from the line rather than from fmt, and open then opens the line in that
      // format.
      format = outLine.getFormat();
      open();
    }
    else  {
      throw new IllegalArgumentException(info + " is not an instance of WaveOutputInterface.Info");
    }
  }

  /**
   * Sets format before asking for the line. On failure, format holds the rejected format and
   * outLine keeps its previous value, and the caller moves on to its next candidate.
   */
  protected boolean tryLine(float sampleRate, int bitDepth, int channels, boolean signed, boolean bigEndian)
  {
    try  {
      format = new AudioFormat(sampleRate, bitDepth, channels, signed, bigEndian);
      outLine = AudioSystem.getSourceDataLine(format);
    }
    catch (LineUnavailableException ex)  {
      return false;
    }
    catch (SecurityException ex)  {
      return false;
    }
    catch (IllegalArgumentException ex)  {
      return false;
    }

    return true;
  } // end of method

  /**
   * Needs outLine already set. It only checks whether that line's DataLine.Info lists the format,
   * and it leaves format set either way.
   */
  protected boolean tryFormat(float sampleRate, int bitDepth, int channels, boolean signed, boolean bigEndian)
  {
    format=new AudioFormat(sampleRate, bitDepth, channels, signed, bigEndian);
    return ((DataLine.Info) outLine.getLineInfo()).isFormatSupported(format);
  } // end of method

  /**
   * Replaces outLine with a fresh line able to carry format, trying the device mixer, then
   * defaultMixer with defaultOutLineInfo, then AudioSystem. With a device mixer, failure is
   * reported as a SoundControlException rather than false, and the other sources are not tried.
   */
  private boolean getLine(AudioFormat format) throws SoundControlException  {
    // When called from open after a failed line open, isOpen is still false, so close and its
    // stopNotes are skipped.
    if (isOpen())
      close();

    if (mixer != null)  {
      try {
        outLine = (SourceDataLine) mixer.getLine(new DataLine.Info(SourceDataLine.class, format));
      }
      catch (LineUnavailableException ex)  {
        throw new SoundControlException(ex);
      }
      return true;
    }
    try  {
      if (defaultMixer != null && defaultOutLineInfo != null)  {
        this.outLine = (SourceDataLine) defaultMixer.getLine(defaultOutLineInfo);
        // The default line is kept only if it lists format. Otherwise the code falls through to
        // AudioSystem with outLine already replaced.
        if (((DataLine.Info) this.outLine.getLineInfo()).isFormatSupported(format))  {
          this.format = format;
          return true;
        }
      }
    }
    catch (LineUnavailableException ex)  {
      ;
    }
    catch (SecurityException ex)  {
      ;
    }
    catch (IllegalArgumentException ex)  {
      ;
    }
    try {
      this.outLine = AudioSystem.getSourceDataLine(format);
      this.format = format;
      return true;
    }
    catch (LineUnavailableException ex)  {
      ;
    }
    catch (SecurityException ex)  {
      ;
    }
    catch (IllegalArgumentException ex)  {
      ;
    }
    // False means every source failed; open then wraps the original exception in a
    // SoundControlException.
    return false;
  }

  public static AudioOutputInterface.ParamInfo defaultParamInfo()  {
    // Scans every source data line AudioSystem offers and wraps the best format found. The
    // ParamInfo holds null only when no line lists any format.
    return new AudioOutputInterface.ParamInfo(getBestFormat(null));
  }

  private static AudioFormat getBestFormat(DevInfo devInfo)  {
    Line.Info[] lineInfos;
    // A null devInfo scans all lines known to AudioSystem; otherwise only that mixer's lines are
    // scanned. Every format listed by every DataLine.Info is folded through better, and if none of
    // them has a writer, the result is the last one listed.
    if (devInfo == null)  {
      lineInfos = AudioSystem.getSourceLineInfo(new Line.Info(SourceDataLine.class));
    }
    else  {
      lineInfos = AudioSystem.getMixer(devInfo.mixerInfo).getSourceLineInfo(new Line.Info(SourceDataLine.class));
    }
    AudioFormat[] fmts;

    AudioFormat best=null;

    for(Line.Info li : lineInfos)  {
      if (li instanceof DataLine.Info)  {
        fmts = ((DataLine.Info) li).getFormats();
        for(AudioFormat fmt : fmts)  {
          best = better(best, fmt);
        }
      }
    }
    return best;
  }

  /**
   * Non-PCM, or a sample size other than 16 or 24 bits, loses to anything. Then a higher sample
   * rate wins only when it is at most 48000 Hz,
   * then more bits, then more channels. On a full tie the first argument is kept.
   */
  private static AudioFormat better(AudioFormat fmt1, AudioFormat fmt2)  {
    // Example: 44100 Hz 24-bit stereo against 48000 Hz 16-bit mono picks the 48000 Hz format on
    // rate alone. Against 96000 Hz neither rate check fires, because 96000 fails the 48000 limit
    // and 48000 is not above 96000, so the choice falls to bits and then channels.
    if (fmt1 == null)
      return fmt2;
    else if (fmt2 == null)
      return fmt1;

    if (!hasWriter(fmt1))  {
      return fmt2;
    }
    if (!hasWriter(fmt2))  {
      return fmt1;
    }

    float sr1 = fmt1.getSampleRate();
    float sr2 = fmt2.getSampleRate();

    // Java Sound uses -1 for an unspecified rate, so any real rate up to 48000 beats it here.
    if (sr1 <= 48000.0f && sr1 > sr2)
      return fmt1;
    if (sr2 <= 48000.0f && sr2 > sr1)
      return fmt2;

    int i1;
    int i2;

    i1 = fmt1.getSampleSizeInBits();
    i2 = fmt2.getSampleSizeInBits();

    if (i1 > i2)
      return fmt1;
    if (i2 > i1)
      return fmt2;

    i1 = fmt1.getChannels();
    i2 = fmt2.getChannels();

    if (i1 > i2)
      return fmt1;
    if (i2 > i1)
      return fmt2;

    return fmt1;
  }

  /** True for the formats getAudioWriter serves: signed or unsigned PCM of 16 or 24 bits. */
  private static boolean hasWriter(AudioFormat fmt)  {
    AudioFormat.Encoding e = fmt.getEncoding();
    return (e == AudioFormat.Encoding.PCM_SIGNED || e == AudioFormat.Encoding.PCM_UNSIGNED)
        && (fmt.getSampleSizeInBits() == 16 || fmt.getSampleSizeInBits() == 24);
  }

  /**
   * Called once per generated sample, after phase has advanced; the result is scaled by amplitude
   * and volume.
   */
  protected abstract double val();

  /**
   * Advances every ramp by one sample and then produces one sample into leftVal and rightVal; each
   * writer calls it once per frame. Frequency and volume glide geometrically while amplitude and
   * pan move linearly, and each is clamped to its target on the sample that reaches or passes it.
   */
  protected void getNextValues()  {
    // varies frequency if not fixed
    if (frequencyChange > 1.0)  {
      // Example: 440 Hz to 880 Hz over 960 samples uses a factor of 2^(1/960), about 1.000722.
      // After 960 steps the frequency reaches 880, and the clamp ends the glide and absorbs any
      // rounding.
      frequency *= frequencyChange;
      if (frequency >= targetFrequency)  {
        frequency = targetFrequency;
        frequencyChange = 1.0;
      }
      // phaseIncrement follows the glide here. When frequency is steady, it keeps the value set by
      // setFrequency.
      phaseIncrement = frequency / format.getSampleRate();
    }
    else if (frequencyChange < 1.0)  {
      frequency *= frequencyChange;
      if (frequency <= targetFrequency)  {
        frequency = targetFrequency;
        frequencyChange = 1.0;
      }
      phaseIncrement = frequency / format.getSampleRate();
    }

    if (amplitudeChange > 0.0)  {
      // Attack example: amplitude going from 0 to 1 over 960 samples adds about 0.00104 per
      // sample.
      amplitude += amplitudeChange;
      if (amplitude >= targetAmplitude)  {
        amplitude = targetAmplitude;
        amplitudeChange = 0.0;
      }
    }
    else if (amplitudeChange < 0.0)  {
      amplitude += amplitudeChange;
      if (amplitude <= targetAmplitude)  {
        amplitude = targetAmplitude;
        amplitudeChange = 0.0;
      }
    }

    if (volumeChange > 1.0)  {
      volume *= volumeChange;
      if (volume >= targetVolume)  {
        volume = targetVolume;
        volumeChange = 1.0;
      }
    }
    else if (volumeChange < 1.0)  {
      volume *= volumeChange;
      if (volume <= targetVolume)  {
        volume = targetVolume;
        volumeChange = 1.0;
      }
    }

    if (panChange > 0.0)  {
      pan += panChange;
      if (pan >= targetPan)  {
        pan = targetPan;
        panChange = 0.0;
      }
    }
    else if (panChange < 0.0)  {
      pan += panChange;
      if (pan <= targetPan)  {
        pan = targetPan;
        panChange = 0.0;
      }
    }

    // When frequency reaches or exceeds the sample rate, no new sample is made and leftVal and
    // rightVal keep their previous values, although the ramps above still advance.
    if (phaseIncrement < 1.0)  { // only generate samples for frequencies below the sampling rate
    

      phase += phaseIncrement;
      // A single subtraction suffices because phaseIncrement is below 1.0 inside this block.
      if (phase >= 1.0)
        phase -= 1.0;
      double val = val() * amplitude * volume;
      // Linear pan: pan 0.5 gives each channel half of val, pan 0.0 puts everything in leftVal
      // and pan 1.0 in rightVal, as with MIDI.
      leftVal = val * (1.0 - pan);
      rightVal = val * pan;
    }
  }

  /**
   * Pairs a device, null for the default device, with line parameters; the Info constructor of the
   * outer class reads both fields directly.
   */
  public static abstract class Info extends OutputInterface.Info {
    ParamInfo paramInfo;
    DevInfo devInfo;

    public Info(DevInfo devInfo, ParamInfo paramInfo)  {
      this.paramInfo=paramInfo;
      this.devInfo=devInfo;
    }

    @Override
    public DevInfo devInfo() {
      return devInfo;
    }

    @Override
    public ParamInfo paramInfo() {
      return paramInfo;
    }

    @Override
    public OutputInterfaceParameterPanel parameterPanel()  {
      return new AudioParameterPanel(this);
    }

    @Override
    public Info clone() {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  /**
   * Wraps a Mixer.Info so the device can be named, compared and later resolved with
   * AudioSystem.getMixer.
   */
  public static class DevInfo extends OutputInterface.DevInfo {
    Mixer.Info mixerInfo;

    public DevInfo(Mixer.Info mixerInfo)  {
      this.mixerInfo = mixerInfo;
    }

    @Override
    public String getName() {
      return mixerInfo.getName();
    }

    public Mixer.Info getMixerInfo() {
      return mixerInfo;
    }

    @Override
    public boolean equals(OutputInterface.DevInfo di) {
      // This overload compares only the wrapped Mixer.Info; any other DevInfo subtype is unequal.
      if (di instanceof DevInfo)  {
        return mixerInfo.equals(((DevInfo) di).mixerInfo);
      }
      return false;
    }

    @Override
    public String toString()  {
      return getName();
    }
  }

  /**
   * Carries the AudioFormat to open the line with; defaultParamInfo builds one from getBestFormat.
   */
  public static class ParamInfo extends OutputInterface.ParamInfo {
    AudioFormat format;

    public ParamInfo(AudioFormat fmt) {
      format = fmt;
    }

    @Override
    public boolean equals(OutputInterface.ParamInfo pi) {
      if (pi instanceof ParamInfo)  {
        return format.equals(((ParamInfo) pi).format);
      }
      return false;
    }

    @Override
    public String toString()  {
      return format.toString();
    }
  }

  public static String getName()  {
    return "Wave Generator";
  }

  public static OutputDevicePanel devicePanel() {
    return new AudioOutputDevicePanel();
  }

  public static OutputInterfaceParameterPanel parameterPanel(OutputInterface.DevInfo dev)  {
    return new AudioParameterPanel(dev);
  }

  /**
   * Null when this interface uses the default device, as in an Info.
   */
  public DevInfo getDevInfo()  {
    // mixer is set only by the Info constructor when a device is given, and a new DevInfo is built
    // on each call.
    if (mixer == null)  {
      return null;
    }
    return new DevInfo(mixer.getMixerInfo());
  }

  /**
   * Sounds the specified pitch and volume until stopped or changed
   * @param p the pitch to sound
   * @param v the volume to sound
   * @return the NoteHandle for the given note
   */
  public synchronized NoteHandle startNote(Pitch p, Volume v ) {
    // The pending drain thread is stopped and discarded so it cannot later drain and stop the line
    // under the new note.
    if(stopping != null){ // if a note release is pending
      stopping.stop();
      stopping = null;
    }
    boolean newNote;          // to hold result of sounding==null test
    // A note that replaces one still sounding keeps its phase, so the waveform continues without a
    // jump; only a start from silence resets it.
    if(sounding == null){     // if not already sounding
        phase = 0.0;          // start a new tone
        newNote = true;
    }
    else
      newNote=false;

    // These calls run before sounding is reassigned. For a new note, sounding is still null, so
    // frequency and volume take effect at once and amplitude is reset to 0 and then ramped to 1
    // over attackSamples. For a replaced note, each value glides from its current level where it
    // differs.
    setFrequency(p.toHz());   // assign current frequency
    setAmplitude(1.0);
    setVolume(v.toLinear());

    sounding = new NoteHandle(this);
    // The line is filled with as many frames as it can accept before start, so playback begins
    // with data queued; the timer is also told this interface is active.
    if(newNote){              // if this just began a tone
      fillBuffer();           // writes the first samples into the line
      timer.audioInterfaceActive(this); //signals timer that this interface is active
      outLine.start();
    }
    return sounding;
  }

  /**
   * Fades the audio from the current note over a preset time
   */
  public synchronized void stopNote(NoteHandle note) {
    // Other handles are ignored, so a stale handle cannot cut off a newer note. releaseSamples is
    // an int, so the private int overload of setAmplitude is chosen and the release takes that
    // many samples.
    if (sounding == note) {
    // sets the correct parameters for numSamples = releaseSamples
    setAmplitude(0.0, releaseSamples); // fade until amplitude is zero
    // creates a thread to drain and stop the line, started by fillBuffer
    stopping = new Thread(new Runnable(){
      public void run(){
        // drain blocks until the queued data has played, which is why it runs on its own thread
        // rather than inside fillBuffer.
        outLine.drain();       // wait until buffer is empty
        outLine.stop();          // stop generating audio
      }
    });
    // fillBuffer calls stopSounding once amplitude == 0, which clears sounding
    }
  }

  /**
   * Leaves the line running. fillBuffer writes nothing more once sounding is null, and the drain
   * thread stops the line.
   */
  protected synchronized void stopSounding() {
      timer.audioInterfaceInactive(this); //signals timer that this run is stopping
      sounding = null;
  }

  /**
   * immediately stops all the audio from this OutputInterface
   */
  public synchronized void stopNotes(){
    // Unlike stopNote, there is no fade: stop halts output and flush discards queued data at once.
    outLine.stop();
    outLine.flush();
    timer.audioInterfaceInactive(this); //signals timer that this run is stopping
    sounding = null;
  }

  /**
   * Sets the frequency of a note being sounded
   * @param freq
   */
  public synchronized void setFrequency(double freq) {
    // When no note is sounding, the change is immediate and phaseIncrement is updated here, since
    // getNextValues only recomputes it during a glide.
    if (sounding == null)  {
      // set the parameters for immediate effect
      frequency = freq;
      phaseIncrement = freq / format.getSampleRate();
    }
    else if(frequency != freq)   {

      // A repeated request for the current target replaces the factor only when the new one is
      // steeper in the same direction, so repeats never slow a glide. A new target restarts the
      // glide from the current frequency over glissandoSamples.
      if(targetFrequency == freq)
      {
        // sets the correct parameters for numSamples = glissandoSamples
        double thisFrequencyChange = Math.pow(freq / frequency,
            1.0 / glissandoSamples);
        if((thisFrequencyChange > 1.0 && thisFrequencyChange > frequencyChange)
            || (thisFrequencyChange < 1.0 && thisFrequencyChange < frequencyChange))
          frequencyChange = thisFrequencyChange;
      }
      else
      {
        frequencyChange = Math.pow(freq / frequency,
            1.0 / glissandoSamples);
        targetFrequency = freq;
      }
    }
  }

  /**
   * time is in nanoseconds, and the sample count is time / 1e9 * sample rate; for example, 2.0e7
   * ns at 48000 Hz gives 960 samples.
   */
  public synchronized void setFrequency(double freq, double time) {
    if (sounding == null)  {
      // set the parameters for immediate effect
      frequency = freq;
      phaseIncrement = freq / format.getSampleRate();
    }
    else if(frequency != freq)   {
      if(targetFrequency == freq)
      {
        // sets the correct parameters for the number of samples in time
        double thisFrequencyChange = Math.pow(freq / frequency,
            1.0 / (time / 1.0e9 * format.getSampleRate()));
        if((thisFrequencyChange > 1.0 && thisFrequencyChange > frequencyChange)
            || (thisFrequencyChange < 1.0 && thisFrequencyChange < frequencyChange))
          frequencyChange = thisFrequencyChange;
      }
      else
      {
        frequencyChange = Math.pow(freq / frequency,
            1.0 / (time / 1.0e9 * format.getSampleRate()));
        targetFrequency = freq;
      }
    }
  }

  /**
   * With no note sounding, amplitude is forced to 0 before the ramp is set up, so a new note
   * starts from silence. The ramp is linear over attackSamples toward amp.
   */
  public synchronized void setAmplitude(double amp){
      if(sounding == null){ // if not sounding a note
          amplitude = 0.0;  // keep amplitude at zero
      }
      if(amplitude != amp)
      {
        // For a repeated target, only the step that is larger in magnitude is kept.
        if(targetAmplitude == amp)
        {
          // sets the correct parameters for numSamples = attackSamples
          double thisAmplitudeChange = (amp - amplitude) / attackSamples;
          if(Math.abs(thisAmplitudeChange) > Math.abs(amplitudeChange))
            amplitudeChange = thisAmplitudeChange;
        }
        else
        {
          amplitudeChange = (amp - amplitude) / attackSamples;
          targetAmplitude = amp;
        }
      }
  }
  /**
   * Same rule as setAmplitude(double), with the ramp length given in nanoseconds.
   */
  public synchronized void setAmplitude(double amp, double time){
      if(sounding == null){ // if not sounding a note
          amplitude = 0.0;  // keep amplitude at zero
      }
      if(amplitude != amp)
      {
        if(targetAmplitude == amp)
        {
          // sets the correct parameters for the number of samples in time
          double thisAmplitudeChange = (amp - amplitude) / (time / 1.0e9 * format.getSampleRate());
          if(Math.abs(thisAmplitudeChange) > Math.abs(amplitudeChange))
            amplitudeChange = thisAmplitudeChange;
        }
        else
        {
          amplitudeChange = (amp - amplitude) / (time / 1.0e9 * format.getSampleRate());
          targetAmplitude = amp;
        }
      }
  }
  /**
   * Ramp length is given in samples; stopNote uses this with releaseSamples. Example: going from
   * 1.0 to 0.0 over 960 samples gives a step of about -0.00104.
   */
  private synchronized void setAmplitude(double amp, int samples) {
      if (sounding == null)  { // if not sounding a note
          amplitude = 0.0;  // keep amplitude at zero
      }
      if (amplitude != amp)  {
        if (targetAmplitude == amp)  {
          // sets the correct parameters for numSamples = samples
          double thisAmplitudeChange = (amp - amplitude) / samples;
          if (Math.abs(thisAmplitudeChange) > Math.abs(amplitudeChange))
            amplitudeChange = thisAmplitudeChange;
        }
        else  {
          amplitudeChange = (amp - amplitude) / samples;
          targetAmplitude = amp;
        }
      }
  }

  /**
   * While a note sounds, volume glides geometrically over crescendoSamples; with no note, it is
   * set directly. Example: 0.5 to 1.0 over 960 samples uses a factor of 2^(1/960).
   */
  public synchronized void setVolume(double vol)
  {
    if(sounding == null) // if not sounding a note
    {
      volume = vol;
    }
    else if (volume != vol)  {
      if (targetVolume == vol)  {
        // sets the correct parameters for numSamples = crecendoSamples
        double thisVolumeChange = Math.pow(vol / volume,
            1.0 / crescendoSamples);
        // Repeats keep the steeper factor in the current direction, as in setFrequency.
        if((thisVolumeChange > 1.0 && thisVolumeChange > volumeChange)
            || (thisVolumeChange < 1.0 && thisVolumeChange < volumeChange))
          volumeChange = thisVolumeChange;
      }
      else
      {
        volumeChange = Math.pow(vol / volume,
            1.0 / crescendoSamples);
        targetVolume = vol;
      }
    }
  }

  /**
   * The first parameter is a volume despite its name.
   */
  public synchronized void setVolume(double freq, double time)   {
    // Timed variant: time is in nanoseconds and is converted to samples as in setFrequency(double,
    // double).
    if (sounding == null)  {
      // set the parameters for immediate effect
      volume = freq;
    }
    else if(volume != freq)   {
      if(targetVolume == freq)
      {
        // sets the correct parameters for the number of samples in time
        double thisVolumeChange = Math.pow(freq / volume,
                      1.0 / (time / 1.0e9 * format.getSampleRate()));
        if((thisVolumeChange > 1.0 && thisVolumeChange > volumeChange)
            || (thisVolumeChange < 1.0 && thisVolumeChange < volumeChange))
          volumeChange = thisVolumeChange;
      }
      else
      {
        volumeChange = Math.pow(freq / volume,
                      1.0 / (time / 1.0e9 * format.getSampleRate()));
        targetVolume = freq;
      }
    }
  }

  /**
   * Returns the current value, which may be mid-ramp, rather than the target.
   */
  public double getPan() {
    return pan;
  }
  /**
   * While a note sounds, pan moves in a linear ramp over panSamples. Example: 0.5 to 1.0 over 960
   * samples adds about 0.00052 per sample.
   */
  public synchronized void setPan(double pn){
      if(pan != pn){
        if(sounding == null) // if not sounding a note
        {
          pan = pn;          // set equal at once
        }
        else
        {
          if(targetPan == pn)
          {
            // sets the correct parameters for numSamples = panSamples
            double thisPanChange = (pn - pan) / panSamples;
            if(Math.abs(thisPanChange) > Math.abs(panChange))
              panChange = thisPanChange;
          }
          else
          {
            panChange = (pn - pan) / panSamples;
            targetPan = pn;
          }
        }
      }
  }
  /**
   * time is in nanoseconds; time * rate / 1e9 gives the same sample count as the other timed
   * setters.
   */
  public synchronized void setPan(double pn, double time){
      if(pan != pn){
        if(sounding == null) // if not sounding a note
        {
          pan = pn;          // set equal at once
        }
        else
        {
          if(targetPan == pn)
          {
            // sets the correct parameters for the number of samples in time
            double thisPanChange = (pn - pan) / (time * format.getSampleRate() / 1.0e9);
            if(Math.abs(thisPanChange) > Math.abs(panChange))
              panChange = thisPanChange;
          }
          else
          {
            panChange = (pn - pan) / (time * format.getSampleRate() / 1.0e9);
            targetPan = pn;
          }
        }
      }
  }

  /**
   * Registers with the timer and makes sure it runs, then opens the line, chooses the writer and
   * converts the transition times to samples; a second call while open does nothing.
   */
  public synchronized void open() throws SoundControlException  {
    if (!isOpen)  {
      timer.addAudioInterface(this);  // sign up with the timer

      if(timer.isRunning())   // if the timer is running
      {                       // do nothing
      }
      else if(timer.isPaused()) // if it is paused, resume
        timer.resume(false);    // but don't notify controllables
      else
        timer.start();          // if it is stopped, start it!

      // The rate is rounded once and reused for the sample counts below; 44100.0f gives 44100.
      int sr = Math.round(format.getSampleRate());
      try  {
        // Buffer example: 100 ms at 48000 Hz with 6-byte frames gives bytesForNanos = 0.1 * 6 *
        // 48000 = 28800 bytes.
        outLine.open(format, this.bytesForNanos(bufferLength));
      }
      catch  (LineUnavailableException ex)  {
        // If the line cannot be opened, getLine fetches a new one for the same format and tries
        // once more. When getLine returns false, the exception is reported as a
        // SoundControlException.
        if (getLine(format))  {
          try {
            outLine.open(format, this.bytesForNanos(bufferLength));
          }
          catch (LineUnavailableException ex2)  {
            throw new SoundControlException(ex2);
          }
          catch (IllegalArgumentException ex2)  {
            throw new SoundControlException(ex2);
          }
          catch (IllegalStateException ex2)  {
            throw new SoundControlException(ex2);
          }
          catch (SecurityException ex2)  {
            throw new SoundControlException(ex2);
          }
        }
        else  {
          throw new SoundControlException(ex);
        }
      }
      catch (IllegalArgumentException ex)  {
        throw new SoundControlException(ex);
      }
      catch (IllegalStateException ex)  {
        throw new SoundControlException(ex);
      }
      catch (SecurityException ex)  {
        throw new SoundControlException(ex);
      }
      // Set only after the line has opened. Any failure above throws before this point and leaves
      // isOpen false.
      isOpen = true;
      // getAudioWriter returns null for formats it has no writer for, such as 8-bit or
      // floating-point data.
      writer=this.getAudioWriter();
      // calculates the number of samples used for transitions
      // by converting from nanoseconds
      glissandoSamples = (int) (glissandoTime * sr/1000000000);
      attackSamples = (int) (attackTime * sr/1000000000);
      releaseSamples = (int) (releaseTime * sr/1000000000);
      crescendoSamples = (int) (crescendoTime * sr/1000000000);
      panSamples = (int) (panTime * sr/1000000000);
    }
  }

  public boolean isOpen()  {
    return isOpen;
  }
  /**
   * Notes stop and the timer is told before the line closes, and clearing isOpen lets a later open
   * run in full.
   */
  public synchronized void close()  {
    this.stopNotes();
    timer.removeAudioInterface(this);
    outLine.close();
    isOpen = false;
  }

  public long getBufferLength() {
    return this.bufferLength;
  }

  /**
   * Returns false and changes nothing while open or when the length is unchanged; a new length
   * only takes effect at the next open.
   */
  public boolean setBufferLength(long length) {
    if(this.isOpen() || this.bufferLength == length)
      return false;
    bufferLength = length;
    return true;
  }

  /**
   * Java Sound reports -1 for an unspecified frame size or rate, which would make the division
   * meaningless, so those cases throw. Example: 28800 bytes at 48000 frames per second with 6-byte
   * frames gives 100000000 ns; the result is floored.
   */
  long nanosForBytes(int nBytes) {
    int frameSize = format.getFrameSize();
    float frameRate = format.getFrameRate();
    if (frameSize == -1) {
      throw new IllegalStateException(
      "Audio format does not specify frame size");
    }
    if (frameRate == -1.0f) {
      throw new IllegalStateException(
      "Audio format does not specify frame rate");
    }
    return (long) Math.floor(
        nBytes * 1e9 / (frameRate * frameSize));
    }

  /**
   * Inverse of nanosForBytes, rounded up so the byte count covers at least the requested time.
   * Example: 20000000 ns at 44100 Hz with 4-byte frames gives 0.02 * 4 * 44100 = 3528 bytes.
   */
  int bytesForNanos(long nanos) {
    int frameSize = format.getFrameSize();
    float frameRate = format.getFrameRate();
    if (frameSize == -1) {
      throw new IllegalStateException(
      "Audio format does not specify frame size");
    }
    if (frameRate == -1.0f) {
      throw new IllegalStateException(
      "Audio format does not specify frame rate");
    }
    return (int) Math.ceil(
    (nanos / 1e9) * frameSize * frameRate);
  }

  /**
   * Does nothing while closed or silent. Otherwise it writes whole frames up to what the line
   * reports as free, so the write need not wait for space; for example, 28800 free bytes with
   * 6-byte frames gives 4800 frames.
   */
  public synchronized void fillBuffer()  {
    if (isOpen && sounding != null)  {
      int frameSize = format.getFrameSize();
      if (frameSize == -1)  {
        throw new IllegalStateException(
        "Audio format does not specify frame size");
      }
      int available = outLine.available();  // available is measured in bytes
      int nFrames=available/frameSize;

      if(nFrames > 0)
        writer.write(nFrames);

      // The release ends only after a write pass in which amplitude reached exactly 0, which the
      // clamp in getNextValues produces. stopSounding runs first, so later calls write nothing
      // while the drain thread empties the line.
      if(stopping!= null && amplitude == 0.0)  { // if a release transition is complete
        stopSounding();      // stop producing sound
        stopping.start();     // let drain and stop OutLine
      }
    }
  } // end method fillBuffer

  /**
   * Each subclass writes one PCM layout, and getAudioWriter picks one from format inside open. The
   * write argument is a frame count, and every frame costs one getNextValues call, which stereo
   * writers split into two channels.
   */
  protected abstract class AudioWriter  {
    abstract void write(int nSamples);
  }
  /**
   * Writes 24-bit signed stereo, little-endian: six bytes per frame, left then right, each value
   * scaled by 8388607 and written low byte first. Example: leftVal 0.5 gives 4194304, bytes 00 00
   * 40; leftVal -0.5 gives -4194303, bytes 01 00 C0, the masked two's complement.
   */
  private class AW242TF extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*6;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;
      int rv;

      while (i < nBytes)  {
        // One getNextValues call per frame keeps every ramp advancing at the sample rate.
        getNextValues();
        lv=(int) Math.round(8388607d*leftVal);
        rv=(int) Math.round(8388607d*rightVal);

        buffer[i++]=(byte) (lv & 0xff);
        buffer[i++]=(byte) (lv>>8 & 0xff);
        buffer[i++]=(byte) (lv>>16 & 0xff);

        buffer[i++]=(byte) (rv & 0xff);
        buffer[i++]=(byte) (rv>>8 & 0xff);
        buffer[i++]=(byte) (rv>>16 & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

  /**
   * Same values as the 24-bit signed little-endian stereo writer, written high byte first.
   */
  private class AW242TT extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*6;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;
      int rv;

      while (i < nBytes)  {
        getNextValues();
        lv=(int) Math.round(8388607d*leftVal);
        rv=(int) Math.round(8388607d*rightVal);

        buffer[i++]=(byte) (lv>>16 & 0xff);
        buffer[i++]=(byte) (lv>>8 & 0xff);
        buffer[i++]=(byte) (lv & 0xff);

        buffer[i++]=(byte) (rv>>16 & 0xff);
        buffer[i++]=(byte) (rv>>8 & 0xff);
        buffer[i++]=(byte) (rv & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

  /**
   * Unsigned 24-bit stereo, little-endian: adding 8388608 moves silence to 0x800000, so 0.0 gives
   * bytes 00 00 80 and -1.0 gives 1.
   */
  private class AW242FF extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*6;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;
      int rv;

      while (i < nBytes)  {
        getNextValues();
        lv=(int) Math.round(8388607d*leftVal)+8388608;
        rv=(int) Math.round(8388607d*rightVal)+8388608;

        buffer[i++]=(byte) (lv & 0xff);
        buffer[i++]=(byte) (lv>>8 & 0xff);
        buffer[i++]=(byte) (lv>>16 & 0xff);

        buffer[i++]=(byte) (rv & 0xff);
        buffer[i++]=(byte) (rv>>8 & 0xff);
        buffer[i++]=(byte) (rv>>16 & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

  /**
   * Unsigned 24-bit stereo with the 8388608 offset, written high byte first.
   */
  private class AW242FT extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*6;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;
      int rv;

      while (i < nBytes)  {
        getNextValues();
        lv=(int) Math.round(8388607d*leftVal)+8388608;
        rv=(int) Math.round(8388607d*rightVal)+8388608;

        buffer[i++]=(byte) (lv>>16 & 0xff);
        buffer[i++]=(byte) (lv>>8 & 0xff);
        buffer[i++]=(byte) (lv & 0xff);

        buffer[i++]=(byte) (rv>>16 & 0xff);
        buffer[i++]=(byte) (rv>>8 & 0xff);
        buffer[i++]=(byte) (rv & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

  /**
   * Mono signed 24-bit: three bytes per frame, written low byte first.
   */
  private class AW241TF extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*3;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;

      while (i < nBytes)  {
        getNextValues();
        // Mono writers write the sum of both channels, which is the unpanned value.
        lv=(int) Math.round(8388607d*(leftVal+rightVal));

        buffer[i++]=(byte) (lv & 0xff);
        buffer[i++]=(byte) (lv>>8 & 0xff);
        buffer[i++]=(byte) (lv>>16 & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

  /**
   * Mono signed 24-bit, written high byte first.
   */
  private class AW241TT extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*3;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;

      while (i < nBytes)  {
        getNextValues();
        lv=(int) Math.round(8388607d*(leftVal+rightVal));

        buffer[i++]=(byte) (lv>>16 & 0xff);
        buffer[i++]=(byte) (lv>>8 & 0xff);
        buffer[i++]=(byte) (lv & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

  /**
   * Mono unsigned 24-bit, offset by 8388608 and written low byte first.
   */
  private class AW241FF extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*3;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;

      while (i < nBytes)  {
        getNextValues();
        lv=(int) Math.round(8388607d*(leftVal+rightVal))+8388608;

        buffer[i++]=(byte) (lv & 0xff);
        buffer[i++]=(byte) (lv>>8 & 0xff);
        buffer[i++]=(byte) (lv>>16 & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

  /**
   * Mono unsigned 24-bit, offset by 8388608 and written high byte first.
   */
  private class AW241FT extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*3;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;

      while (i < nBytes)  {
        getNextValues();
        lv=(int) Math.round(8388607d*(leftVal+rightVal))+8388608;

        buffer[i++]=(byte) (lv>>16 & 0xff);
        buffer[i++]=(byte) (lv>>8 & 0xff);
        buffer[i++]=(byte) (lv & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

  /**
   * Signed 16-bit stereo: four bytes per frame, each value scaled by 32767 and written low byte
   * first; leftVal 0.5 gives 16384, bytes 00 40.
   */
  private class AW162TF extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*4;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;
      int rv;

      while (i < nBytes)  {
        getNextValues();
        lv=(int) Math.round(32767d*leftVal);
        rv=(int) Math.round(32767d*rightVal);

        buffer[i++]=(byte) (lv & 0xff);
        buffer[i++]=(byte) (lv>>8 & 0xff);

        buffer[i++]=(byte) (rv & 0xff);
        buffer[i++]=(byte) (rv>>8 & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

  /**
   * Signed 16-bit stereo, written high byte first.
   */
  private class AW162TT extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*4;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;
      int rv;

      while (i < nBytes)  {
        getNextValues();
        lv=(int) Math.round(32767d*leftVal);
        rv=(int) Math.round(32767d*rightVal);

        buffer[i++]=(byte) (lv>>8 & 0xff);
        buffer[i++]=(byte) (lv & 0xff);

        buffer[i++]=(byte) (rv>>8 & 0xff);
        buffer[i++]=(byte) (rv & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

  /**
   * Unsigned 16-bit stereo: 32768 is added so 0.0 becomes 0x8000, written low byte first as 00 80.
   */
  private class AW162FF extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*4;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;
      int rv;

      while (i < nBytes)  {
        getNextValues();
        lv=(int) Math.round(32767d*leftVal)+32768;
        rv=(int) Math.round(32767d*rightVal)+32768;

        buffer[i++]=(byte) (lv & 0xff);
        buffer[i++]=(byte) (lv>>8 & 0xff);

        buffer[i++]=(byte) (rv & 0xff);
        buffer[i++]=(byte) (rv>>8 & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

  /**
   * Unsigned 16-bit stereo with the 32768 offset, written high byte first.
   */
  private class AW162FT extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*4;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;
      int rv;

      while (i < nBytes)  {
        getNextValues();
        lv=(int) Math.round(32767d*leftVal)+32768;
        rv=(int) Math.round(32767d*rightVal)+32768;

        buffer[i++]=(byte) (lv>>8 & 0xff);
        buffer[i++]=(byte) (lv & 0xff);

        buffer[i++]=(byte) (rv>>8 & 0xff);
        buffer[i++]=(byte) (rv & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

  /**
   * Mono signed 16-bit: two bytes per frame, written low byte first.
   */
  private class AW161TF extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*2;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;

      while (i < nBytes)  {
        getNextValues();
        lv=(int) Math.round(32767d*(leftVal+rightVal));

        buffer[i++]=(byte) (lv & 0xff);
        buffer[i++]=(byte) (lv>>8 & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

  /**
   * Mono signed 16-bit, written high byte first.
   */
  private class AW161TT extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*2;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;

      while (i < nBytes)  {
        getNextValues();
        lv=(int) Math.round(32767d*(leftVal+rightVal));

        buffer[i++]=(byte) (lv>>8 & 0xff);
        buffer[i++]=(byte) (lv & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

  /**
   * Mono unsigned 16-bit, offset by 32768 and written low byte first.
   */
  private class AW161FF extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*2;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;

      while (i < nBytes)  {
        getNextValues();
        lv=(int) Math.round(32767d*(leftVal+rightVal))+32768;

        buffer[i++]=(byte) (lv & 0xff);
        buffer[i++]=(byte) (lv>>8 & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

    /**
     * Mono unsigned 16-bit, offset by 32768 and written high byte first.
     */
    private class AW161FT extends AudioWriter {
    @Override
    void write(int nFrames)  {
      int nBytes=nFrames*2;
      byte[] buffer=new byte[nBytes];
      int i=0;
      int lv;

      while (i < nBytes)  {
        getNextValues();
        lv=(int) Math.round(32767d*(leftVal+rightVal))+32768;

        buffer[i++]=(byte) (lv>>8 & 0xff);
        buffer[i++]=(byte) (lv & 0xff);
      }
      outLine.write(buffer, 0, nBytes);

      return;
    }
  }

  /**
   * Dispatches on encoding, sample size, channel count and byte order. It covers the formats
   * hasWriter accepts that have one or two channels, and returns null for anything else.
   */
  AudioWriter getAudioWriter()  {
    if(format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED))  {
      if(format.getSampleSizeInBits()==24)  {
        if(format.getChannels()==2)  {
          if(format.isBigEndian())  {
            return new AW242TT();
          }
          else  {
            return new AW242TF();
          }
        }
        else if(format.getChannels()==1)  {
          if(format.isBigEndian())  {
            return new AW241TT();
          }
          else  {
            return new AW241TF();
          }
        }
      }
      else if(format.getSampleSizeInBits()==16)  {
        if(format.getChannels()==2)  {
          if(format.isBigEndian())  {
            return new AW162TT();
          }
          else
          {
            return new AW162TF();
          }
        }
        else if(format.getChannels()==1)  {
          if(format.isBigEndian())  {
            return new AW161TT();
          }
          else  {
            return new AW161TF();
          }
        }
      }
    }
    else if(format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED))  {
      if(format.getSampleSizeInBits()==24)  {
        if(format.getChannels()==2)  {
          if(format.isBigEndian())  {
            return new AW242FT();
          }
          else  {
            return new AW242FF();
          }
        }
        else if(format.getChannels()==1)  {
          if(format.isBigEndian())  {
            return new AW241FT();
          }
          else  {
            return new AW241FF();
          }
        }
      }
      else if(format.getSampleSizeInBits()==16)  {
        if(format.getChannels()==2)  {
          if(format.isBigEndian())  {
            return new AW162FT();
          }
          else
          {
            return new AW162FF();
          }
        }
        else if(format.getChannels()==1)  {
          if(format.isBigEndian())  {
            return new AW161FT();
          }
          else  {
            return new AW161FF();
          }
        }
      }
    }
    return null;
  } // end method getAudioWriter

  /**
   * The finalize method which removes the interface
   * from the timer if it hasn't been previously closed
   * @throws Throwable
   */
  @Override
  protected void finalize() throws Throwable {
    // Runs close when the collector finalizes an instance left open, which also removes it from
    // the timer.
    if(this.isOpen())
      this.close();
    super.finalize();
  }

  // added for line listener
  public void update(LineEvent event) {
    // Required by LineListener; no event type triggers any action.
    if(event.getType().equals(LineEvent.Type.STOP))  {
      // nothing to do on stop
    }
  }

  public boolean updatePitch(NoteHandle note, Pitch p)  {
    // Only the current note is changed; 2.0e7 ns is a 20 ms glide, which is 960 samples at 48000
    // Hz. Returns false for any other handle.
    if (sounding == note)  {
      setFrequency(p.toHz(), 2.0e7);
      return true;
    }
    return false;
  }
  public boolean updateVolume(NoteHandle note, Volume v)  {
    if (sounding == note)  {
      // Same 20 ms default as updatePitch, applied as a geometric volume glide.
      setVolume(v.toLinear(), 2.0e7);
      return true;
    }
    return false;
  }

  public boolean updatePitch(NoteHandle note, Pitch p, int glissTime)  {
    if (sounding == note)  {
      // glissTime is in milliseconds; multiplying by 1.0e6 gives nanoseconds, so 50 ms becomes
      // 5.0e7 ns, which is 2400 samples at 48000 Hz.
      setFrequency(p.toHz(), glissTime * 1.0e6);
      return true;
    }
    return false;
  }
  public boolean updateVolume(NoteHandle note, Volume v, int crescTime)  {
    if (sounding == note)  {
      // crescTime is in milliseconds and is converted to nanoseconds the same way as glissTime.
      setVolume(v.toLinear(), crescTime * 1.0e6);
      return true;
    }
    return false;
  }

  public Pitch currentPitch(NoteHandle note)  {
    // The handle is not checked; the result is this interface's current frequency, which may be
    // mid-glide.
    return new HzPitch((float) frequency);
  }
  public Volume currentVolume(NoteHandle note)  {
    // Likewise reports the current, possibly mid-crescendo, volume for whatever handle is passed.
    return new LinearVolume((float) volume);
  }

} // end of class AudioOutputInterface
