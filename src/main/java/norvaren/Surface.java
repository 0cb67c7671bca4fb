/*
 * Holds a parsed piece as a sequence of events, each a list of per-voice notes or rests with an
 * integer duration, plus metre, tonic and name. The two parsers first read a header of metre,
 * tonic and name lines, then the events: fromVText reads one event per line and fromHText one
 * voice per row. Durations are whole multiples of a unit that is made finer by continued-fraction
 * approximation as each new value arrives, and the metre is converted into that unit at the end.
 * The transpose methods move every pitched element, checking the PitchSet range where asked.
 */
package norvaren;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

public class Surface {

    /**
     * One list per event, indexed by voice; kept parallel to durations.
     */
    List<List<SNote>> notes;
    /**
     * Event lengths as whole multiples of the parser's current unit; the parsers rescale all
     * earlier entries whenever the unit gets finer.
     */
    List<Short> durations;
    Metre metre;
    PitchClass tonic;
    String name;

    Surface(Metre metre, PitchClass tonic, String name) {
        this.notes = new ArrayList<List<SNote>>();
        this.durations = new ArrayList<Short>();
        this.metre = metre;
        this.tonic = tonic;
        this.name = name;
    }

    /**
     * Parses the vertical text format: after the header, each line that starts with a number is
     * one event, giving its length followed by one token per voice. A metre line is required;
     * tonic defaults to C and name to the empty string.
     */
    static Surface fromVText(Scanner sc)
            throws MusicDataFormatException, ParseException {
        float durationUnit = 0;
        int event = 0;
        float[] fBeats = null;
        float fBeatOffset = 0;
        String name = null;
        PitchClass tonic = null;
        // Header loop: any line not starting with a number is a metre, tonic or name line. The
        // first unrecognised line becomes the name, and later ones are skipped.
        while (!sc.hasNextFloat()) {
            if (sc.hasNext("metre:")) {
                fBeats = readMetre(sc);
                fBeatOffset = readBeatOffset(sc, fBeats[0]);
            }
            else if (sc.hasNext("tonic:")) {
                sc.next("tonic:");
                tonic = new PitchClass(sc.next());
            }
            else if (name == null) {
                name = sc.nextLine();
            }
            else {
                sc.nextLine();
            }
        }
        // Here, sc should be positioned at a line starting with the first
        // nominal duration value
        Surface result = new Surface(null, tonic, name);
        Scanner lineSc;
        List<SNote> notes;
        SNote sn;
        Note nt;
        String s;
        int i;
        // The first numbered line fixes the initial unit: its length becomes duration 1. Lines
        // without a leading number before it are skipped.
        do {
            lineSc = new Scanner(sc.nextLine());
            if (lineSc.hasNextFloat()) {
                durationUnit = lineSc.nextFloat();
                notes = new ArrayList<SNote>();
                while (lineSc.hasNext()) {
                    s = lineSc.next();
                    if (s.equals(".")) {
                        notes.add(new Rest());
                    }
                    else {
                        try {
                            notes.add(new Note(s));
                        }
                        catch (ParseException ex) {
                            throw new MusicDataFormatException(ex);
                        }
                    }
                }
                result.add(notes, (short) 1);
            }
        }
        while (durationUnit == 0 && sc.hasNextLine());
        // Every later numbered line is one event; other lines are ignored.
        while (sc.hasNextLine()) {
            lineSc = new Scanner(sc.nextLine());
            if (lineSc.hasNextFloat()) {
                // Approximate the duration, relative to the current unit, by
                // a continued fraction whose denominator stays within 1000
                int voice = 0;
                float d = lineSc.nextFloat();
                float val = d / durationUnit;
                // num1/denom1 and num2/denom2 are the latest convergents from below and from
                // above, seeded as 0/1 and 1/0. The two capacities are how far each denominator
                // may still grow before reaching 1000.
                int num1 = 0, denom1 = 1, num2 = 1, denom2 = 0;
                int upperApproxNum = 0;
                int upperApproxDenom = 0;
                int upperCapacity = 1000 - denom2;
                int lowerCapacity = 1000 - denom1;
                int denom3, term1 = (int) val, term2 = 0, n1, d1, n2, d2;
                float dif1 = val - term1, dif2;
                // Each pass adds one convergent on each side. The loop stops when the remainder is
                // used up, when the next lower denominator would pass the limit, or once a
                // fraction has been chosen.
                while (dif1 > 0 && term1 * denom2 < lowerCapacity
                        && upperApproxDenom == 0) {
                    num1 += term1 * num2;
                    denom1 += term1 * denom2;
                    lowerCapacity = 1000 - denom1;
                    dif1 = 1 / dif1;
                    term2 = (int) dif1;
                    dif2 = dif1 - term2;
                    // If the expansion ends here, or the next upper denominator would reach the
                    // limit, a result is chosen now. The full next convergent is used if it fits.
                    // Otherwise denom3, the largest allowed multiple of the current term, gives a
                    // semiconvergent. When denom3 is under half the term, rounded up, the lower
                    // convergent is used instead, and when it is exactly half the errors are
                    // compared.
                    if (dif2 <= 0 || term2 * denom1 >= upperCapacity) {
                        if (term2 * denom1 <= upperCapacity) {
                            upperApproxNum = num2 + term2 * num1;
                            upperApproxDenom = denom2 + term2 * denom1;
                        }
                        else {
                            denom3 = upperCapacity / denom1;
                            if (denom3 < term2 - (term2 / 2)) {
                                upperApproxNum = num1;
                                upperApproxDenom = denom1;
                            }
                            else if ((term2 & 1) == 0 && denom3 == term2 / 2) {
                                n1 = num2 + denom3 * num1;
                                d1 = denom2 + denom3 * denom1;
                                if (Math.abs(val - (float) n1 / d1) <
                                        Math.abs(val - (float) num2 / denom2)) {
                                    upperApproxNum = n1;
                                    upperApproxDenom = d1;
                                }
                                else {
                                    upperApproxNum = num1;
                                    upperApproxDenom = denom1;
                                }
                            }
                            else {
                                upperApproxNum = num2 + denom3 * num1;
                                upperApproxDenom = denom2 + denom3 * denom1;
                            }
                        }
                    }
                    // Advance the upper convergent and take the next term for the lower side. A
                    // dif2 of 0 gives an infinite value here, but a fraction has then already been
                    // chosen, so the loop ends.
                    num2 += term2 * num1;
                    denom2 += term2 * denom1;
                    upperCapacity = 1000 - denom2;
                    dif2 = 1 / dif2;
                    term1 = (int) dif2;
                    dif1 = dif2 - term1;
                }
                // No fraction was chosen inside the loop, so the next lower convergent is used, or
                // its capped semiconvergent by the same rules as above. Example: unit 0.5 and
                // length 1 give val 2; the loop is skipped, and 0/1 plus 2 times 1/0 yields 2/1.
                if (upperApproxDenom == 0) {
                    if (term1 * denom2 <= lowerCapacity) {
                        upperApproxNum = num1 + term1 * num2;
                        upperApproxDenom = denom1 + term1 * denom2;
                    }
                    else {
                        denom3 = lowerCapacity / denom2;
                        if (denom3 < term1 - (term1 / 2)) {
                            upperApproxNum = num2;
                            upperApproxDenom = denom2;
                        }
                        else if ((term1 & 1) == 0 && denom3 == term1 / 2) {
                            n2 = num1 + denom3 * num2;
                            d2 = denom1 + denom3 * denom2;
                            if (Math.abs(val - (float) n2 / d2) <
                                    Math.abs(val - (float) num1 / denom1)) {
                                upperApproxNum = n2;
                                upperApproxDenom = d2;
                            }
                            else {
                                upperApproxNum = num2;
                                upperApproxDenom = denom2;
                            }
                        }
                        else {
                            upperApproxNum = num1 + denom3 * num2;
                            upperApproxDenom = denom1 + denom3 * denom2;
                        }
                    }
                }
                // Example: unit 0.5 and length 0.75 give val 1.5, chosen as 3/2. Earlier durations
                // double, the unit becomes 0.25 and this event gets 3, so every duration stays a
                // whole multiple of the one current unit.
                if (upperApproxDenom != 1) {
                    // Rescale the earlier durations to the finer unit
                    List<Short> newDurations =
                            new ArrayList<Short>(result.durations.size() + 1);
                    for (short s1 : result.durations) {
                        newDurations.add((short) (s1 * upperApproxDenom));
                    }
                    result.durations = newDurations;
                    durationUnit /= upperApproxDenom;
                }
                notes = new ArrayList<SNote>();
                while (lineSc.hasNext()) {
                    s = lineSc.next();
                    if (s.equals(".")) {
                        notes.add(new Rest());
                    }
                    else if (s.equals("_") || s.equals("|")) {
                        sn = result.notes.get(event).get(voice);
                        if (sn instanceof Note) {
                            nt = (Note) sn;
                            notes.add(new Note(nt.getPitch(),
                                    Note.Tie.BEFORE));
                        }
                        else {
                            throw new MusicDataFormatException(
                                    "Bad use of tie, event " + event +
                                            ", voice " + voice);
                        }
                    }
                    else {
                        try {
                            notes.add(new Note(s));
                        }
                        catch (ParseException ex) {
                            throw new MusicDataFormatException(ex);
                        }
                    }
                    voice++;
                }
                result.add(notes, (short) upperApproxNum);
                event++;
            }
        }
        // Closing the Scanner also closes its underlying source when that source is Closeable.
        sc.close();
        // Transform metre and beatOffset into times, based on durationUnit
        if (fBeats == null) {
            throw new MusicDataFormatException("Expected metre: line");
        }
        // Example: metre 3 / 0.5 gives lengths 1.5 and 0.5. With a final unit of 0.25 they become
        // 6 and 2, and an anacrusis of 0.5 gives an offset of 1.0, which is 4 units.
        short[] m = new short[fBeats.length];
        for (i = 0; i < fBeats.length; i++) {
            // The metre is only known as lengths in input units, so it is converted into multiples
            // of the final unit here.
            m[i] = (short) Math.round(fBeats[i] / durationUnit);
        }
        result.metre = new Metre(m,
                (short) Math.round(fBeatOffset / durationUnit));
        if (tonic == null) {
            result.tonic = new PitchClass("C");
        }
        if (name == null) {
            result.name = "";
        }
        return result;
    }

    /**
     * Parses the horizontal format: after the header, a run of numbers gives the length of every
     * column, then the remaining tokens fill the columns voice by voice. Unlike fromVText, the
     * metre line is optional and leaves metre null when absent, and only _ marks a tie.
     */
    public static Surface fromHText(Scanner sc)
            throws MusicDataFormatException, ParseException {
        float durationUnit = 0;
        float[] fBeats = null;
        float fBeatOffset = 0;
        String s;
        int i, j, v;
        PitchClass tonic = null;
        String name = null;
        while (!sc.hasNextFloat()) {
            if (sc.hasNext("metre:")) {
                fBeats = readMetre(sc);
                fBeatOffset = readBeatOffset(sc, fBeats[0]);
            }
            else if (sc.hasNext("tonic:")) {
                sc.next("tonic:");
                tonic = new PitchClass(sc.next());
            }
            else if (name == null) {
                name = sc.nextLine();
            }
            else {
                sc.nextLine();
            }
        }
        // Here, sc should be positioned at a line starting with the first
        // nominal duration value
        Surface result = new Surface(null, tonic, name);
        // The first number is the initial unit, so the first column has length 1.
        durationUnit = sc.nextFloat();
        result.durations.add((short) 1);
        int num1, denom1, num2, denom2, r;
        // Durations are read for as long as the next token parses as a float; the first other
        // token starts the note rows.
        while (sc.hasNextFloat()) {
            // Approximate the duration, relative to the current unit, by
            // a continued fraction whose denominators stay within 1000
            float d1 = sc.nextFloat();
            float val = d1 / durationUnit;
            num1 = (int) Math.floor(val);
            num2 = 1;
            denom1 = 1;
            denom2 = 0;
            int num = 0;
            int denom = 0;
            val -= num1;
            // After each upper convergent, the expansion stops and takes it if it is exact or if
            // denom1 * denom2 has reached 1000. If the loop ends any other way, num1/denom1 is
            // used. With val 1.5: num1 is 1, the remainder is 0.5 and r is 2, giving exactly 3/2.
            // A whole val skips the loop and keeps denominator 1.
            while (val > 0 && denom1 * denom2 < 1000 && denom == 0) {
                r = (int) (1 / val);
                val = 1 / val - r;
                num2 = r * num1 + num2;
                denom2 = r * denom1 + denom2;
                if (val <= 0 || denom1 * denom2 >= 1000) {
                    num = num2;
                    denom = denom2;
                }
                else {
                    r = (int) (1 / val);
                    val = 1 / val - r;
                    num1 = r * num2 + num1;
                    denom1 = r * denom2 + denom1;
                }
            }
            if (denom == 0) {
                num = num1;
                denom = denom1;
            }
            if (denom != 1) {
                List<Short> newDurations =
                        new ArrayList<Short>(result.durations.size() + 1);
                for (short s1 : result.durations) {
                    newDurations.add((short) (s1 * denom));
                }
                result.durations = newDurations;
                // The unit is divided by the denominator only, as in fromVText. The metre below
                // is then divided by this value.
                durationUnit /= denom;
            }
            result.durations.add((short) num);
        }
        // One empty list per column, ready to receive one element per voice row.
        for (j = 0; j < result.durations.size(); j++) {
            result.notes.add(new ArrayList<SNote>());
        }
        SNote sn;
        Note nt;
        v = 0;
        // Each outer pass reads one voice row: up to one token per column, taken in order
        // regardless of line breaks, so rows are marked off only by the column count. v counts
        // rows and is the voice index for ties.
        while (sc.hasNext()) {
            for (j = 0; j < result.durations.size(); j++) {
                if (sc.hasNext()) {
                    s = sc.next();
                    if (s.equals(".")) {
                        result.notes.get(j).add(new Rest());
                    }
                    else if (s.equals("_")) {
                        // Ties read column j - 1 at the same row, which is already filled because
                        // columns are filled left to right within a row.
                        sn = result.notes.get(j - 1).get(v);
                        if (sn instanceof Note) {
                            nt = (Note) sn;
                            result.notes.get(j).add(
                                    new Note(nt.getPitch(), Note.Tie.BEFORE));
                        }
                        else {
                            throw new MusicDataFormatException(
                                    "Bad use of tie, column " + j + ", row " +
                                            v);
                        }
                    }
                    else {
                        try {
                            result.notes.get(j).add(new Note(s));
                        }
                        catch (ParseException ex) {
                            throw new MusicDataFormatException(ex);
                        }
                    }
                }
            }
            v++;
        }
        sc.close();
        // Transform metre and beatOffset into times, based on durationUnit
        if (fBeats != null) {
            short[] m = new short[fBeats.length];
            for (i = 0; i < fBeats.length; i++) {
                m[i] = (short) Math.round(fBeats[i] / durationUnit);
            }
            result.metre = new Metre(m,
                    (short) Math.round(fBeatOffset / durationUnit));
        }
        if (tonic == null) {
            result.tonic = new PitchClass("C");
        }
        if (name == null) {
            result.name = "";
        }
        return result;
    }

    /**
     * Reads 'metre: N / L' and returns lengths from the whole bar down to the beat. For example, 4
     * / 1 gives 4, 2, 1; 6 / 0.5 gives 3, 1.5, 0.5; and 12 / 1 gives 12, 6, 3, 1. Counts other
     * than 2, 3, 4, 6, 9 and 12 give the bar length only.
     */
    static float[] readMetre(Scanner sc) throws MusicDataFormatException {
        try {
            int nBeats = 0;
            float beatLength = 0.0f;
            if (sc.next("metre:") == null) {
                throw new MusicDataFormatException("Expected metre: keyword");
            }
            nBeats = sc.nextInt();
            if (nBeats <= 0) {
                throw new MusicDataFormatException("Number of beats must be" +
                        " > 0");
            }
            if (sc.next("/") == null) {
                throw new MusicDataFormatException("Expected / in metre");
            }
            beatLength = sc.nextFloat();
            if (beatLength <= 0.0f) {
                throw new MusicDataFormatException("Beat length must be > 0");
            }
            float[] fs;
            switch(nBeats) {
                case (2) :
                    fs = new float[2];
                    fs[0] = 2 * beatLength;
                    fs[1] = beatLength;
                    break;
                case  3:
                    fs = new float[2];
                    fs[0] = 3 * beatLength;
                    fs[1] = beatLength;
                    break;
                case  4:
                    fs = new float[3];
                    fs[0] = 4 * beatLength;
                    fs[1] = 2 * beatLength;
                    fs[2] = beatLength;
                    break;
                case  6:
                    fs = new float[3];
                    fs[0] = 6 * beatLength;
                    fs[1] = 3 * beatLength;
                    fs[2] = beatLength;
                    break;
                case  9:
                    fs = new float[3];
                    fs[0] = 9 * beatLength;
                    fs[1] = 3 * beatLength;
                    fs[2] = beatLength;
                    break;
                case 12:
                    fs = new float[4];
                    fs[0] = 12 * beatLength;
                    fs[1] = 6 * beatLength;
                    fs[2] = 3 * beatLength;
                    fs[3] = beatLength;
                    break;
                default:
                    fs = new float[1];
                    fs[0] = nBeats * beatLength;
            }
            return fs;
        }
        catch (InputMismatchException e) {
            throw new MusicDataFormatException("Badly formatted metre", e);
        }
    }

    /**
     * Reads an optional 'anacrusis: n' and returns where the first event falls in the bar, bar
     * minus n; a bar of 3 with anacrusis 1 gives 2. Without the keyword the piece starts on the
     * downbeat at 0.
     */
    static float readBeatOffset(Scanner sc, float bar)
            throws MusicDataFormatException {
        float n;
        try {
            if (!sc.hasNext("anacrusis:")) {
                return 0.0f;
            }
            sc.next("anacrusis:");
            n = sc.nextFloat();
            if (n <= 0) {
                throw new MusicDataFormatException("Anacrusis length must be >" +
                        " 0");
            }
        }
        catch (InputMismatchException e) {
            throw new MusicDataFormatException("Badly formatted anacrusis" +
                    " length", e);
        }
        return bar - n;
    }

    /**
     * Appends an event and its length together, so the two lists stay the same length.
     */
    void add(List<SNote> ns, short d) {
        notes.add(ns);
        durations.add(d);
    }

    /**
     * Tries to transpose the surface so that its tonic becomes the given
     * pitch class, moving by less than an octave up or down.
     * Transposition only takes place if it keeps every pitch inside the
     * permitted range.  Upward transposition is used when the preferred
     * interval is upward or when downward transposition is not possible.
     * @param newTonic
     * @return the number of semitones transposed (0 if the tonic is already
     * the same), or Integer.MIN_VALUE if no transposition was possible.
     */
    int transpose(PitchClass newTonic) {
        // i is folded by an octave toward zero when it lies beyond plus or minus 6. For example,
        // if newTonic.toInt() exceeds tonic.toInt() by 9, i is -3; below, posI is then 9 and negI
        // -3.
        int i = newTonic.toInt() - tonic.toInt();
        if (i > 6) {
            i -= 12;
        }
        else if (i < -6) {
            i += 12;
        }
        Pitch p;
        if (i == 0) {
            return 0;
        }
        // posI and negI are the upward and downward shifts that reach the same pitch class; one of
        // them equals i.
        int posI = i;
        while (posI < 0) {
            posI += 12;
        }
        int maxi = PitchSet.maxPitch().toMidi();
        boolean posTransposOK = true;
        // Elements with a null pitch are neither checked nor moved. Any pitch above the PitchSet
        // maximum after the shift rules out going up.
        for (List<SNote> ns : notes) {
            for (SNote sn : ns) {
                p = sn.getPitch();
                if (p != null) {
                    if (p.toMidi() + posI > maxi) {
                        posTransposOK = false;
                    }
                }
            }
        }
        int negI = i;
        while (negI > 0) {
            negI -= 12;
        }
        int mini = PitchSet.minPitch().toMidi();
        boolean negTransposOK = true;
        for (List<SNote> ns : notes) {
            for (SNote sn : ns) {
                p = sn.getPitch();
                if (p != null) {
                    if (p.toMidi() + negI < mini) {
                        negTransposOK = false;
                    }
                }
            }
        }
        // Up is taken when it fits and is the shorter way (i > 0), or when down does not fit. Down
        // is taken when it fits otherwise, and when neither fits nothing is changed.
        if (posTransposOK && (i > 0 || !negTransposOK)) {
            for (List<SNote> ns : notes) {
                for (SNote sn : ns) {
                    p = sn.getPitch();
                    if (p != null) {
                        sn.pitch = p.add(posI);
                    }
                }
            }
            tonic = newTonic;
            return posI;
        }
        else if (negTransposOK) {
            for (List<SNote> ns : notes) {
                for (SNote sn : ns) {
                    p = sn.getPitch();
                    if (p != null) {
                        sn.pitch = p.add(negI);
                    }
                }
            }
            tonic = newTonic;
            return negI;
        }
        else {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Transposes the surface by the specified number of semitones.
     * It is assumed this can be done with not invalid results.
     */
    void transpose(int i) {
        // Pitches are shifted without any range check, so transposOK(i) is the way to test a shift
        // beforehand; the tonic moves by the same i.
        if (i == 0)
            return;
        Pitch p;
        for (List<SNote> ns : notes) {
            for (SNote sn : ns) {
                p = sn.getPitch();
                if (p != null) {
                    sn.pitch = p.add(i);
                }
            }
        }
        tonic = new PitchClass(tonic.toInt() + i);
    }

    /**
     * Calculates, but does not perform, a transposition so as to bring
     * the tonic to a particular pitch class, with a maximum difference of 6
     * semitones.
     * @param newTonic, the new tonic
     * @return the number of semitones of transposition required (a value
     * between -6 and +6)
     */
    int preferredTransposeInterval(PitchClass newTonic) {
        // Same folding as in transpose(PitchClass), so this matches the direction that method
        // prefers.
        int i = newTonic.toInt() - tonic.toInt();
        if (i > 6) {
            i -= 12;
        }
        else if (i < -6) {
            i += 12;
        }
        return i;
    }

    /**
     * Returns true when every pitched element, shifted by i, stays between the PitchSet minimum
     * and maximum MIDI values inclusive. A shift of 0 returns true without scanning.
     */
    boolean transposOK(int i) {
        boolean result = true;
        if (i == 0)
            return result;
        int maxi = PitchSet.maxPitch().toMidi();
        int mini = PitchSet.minPitch().toMidi();
        Pitch p;
        int n;
        for (List<SNote> ns : notes) {
            for (SNote sn : ns) {
                p = sn.getPitch();
                if (p != null) {
                    n = p.toMidi() + i;
                    if (n > maxi || n < mini) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Writes a header line, then one line per event: its duration and a tab-separated token per
     * voice, with . for rests. It steps through durations alongside notes, so both lists must be
     * the same length.
     */
    void print() {
        System.out.println (name + " " + tonic + " " + metre);
        Iterator<Short> di = durations.iterator();
        for (List<SNote> ns : notes) {
            System.out.print (di.next() + "\t");
            for (SNote sn : ns) {
                if (sn instanceof Rest) {
                    System.out.print(".\t");
                }
                else {
                    System.out.print(((Note)sn).toString() + "\t");
                }
            }
            System.out.println();
        }
    }

}
