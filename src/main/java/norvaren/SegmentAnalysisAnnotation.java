/*
 * Records, for each Segment, the AnalysisRecords found for each pairing of a Harmony with an
 * UrsatzPossibility, using a two-level lookup. get and put first find the UPMap for the Harmony in
 * hMap, then the record for the possibility in that UPMap. Both inner maps are hand-built Map
 * implementations over pairs of parallel arrays kept in compareTo order. Lookups are binary
 * searches, and each new key is inserted by copying both arrays into arrays one slot larger.
 * Entries can be added or replaced but not removed, because remove and clear throw.
 */
package norvaren;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/* Stores, for a given Segment, the AnalysisRecords found for it, organized
as a two-level map from Harmonies and then UrsatzPossibilities. */
public class SegmentAnalysisAnnotation extends SegmentAnnotation {

    /* A small Map from Harmonies to UPMaps, kept as parallel arrays sorted
    by Harmony. */
    class HarmonyMap implements Map<Harmony,UPMap> {
        /**
         * Parallel arrays: harmonies[k] is the key of upMaps[k]. Both always have the same length,
         * and harmonies stays sorted, which every binarySearch here relies on. They start empty
         * rather than null, so size and searches work before the first put.
         */
        Harmony[] harmonies = new Harmony[0];
        UPMap[] upMaps = new UPMap[0];

        public int size() {return harmonies.length;}

        public boolean isEmpty() {return size() == 0;}

        public boolean containsKey(Object key) {
            // A key that is not a Harmony is answered false without searching, so it is never
            // compared against the stored Harmonies.
            if (key instanceof Harmony)
                return Arrays.binarySearch(harmonies, key) >= 0;
            else return false;
        }

        public boolean containsValue(Object value) {
            if (value instanceof UPMap)
                return Arrays.asList(upMaps).contains(value);
            else return false;
        }

        public UPMap get(Object key) {
            // binarySearch returns the slot when the key is found and a negative value otherwise,
            // so only a non-negative i is a valid index into upMaps.
            int i = Arrays.binarySearch(harmonies, key);
            if (i >= 0) return upMaps[i];
            else return null;
        }

        public UPMap put(Harmony key, UPMap value) {
            int i = Arrays.binarySearch(harmonies, key);
            // An existing key keeps its slot. Only the value is swapped and the old one returned,
            // so no arrays are reallocated.
            if (i >= 0) {
                UPMap result = upMaps[i];
                upMaps[i] = value;
                return result;
            }
            else {
                // Decodes binarySearch's result of minus the insertion point minus one. Example:
                // with harmonies [A, C] and key B, the search returns -2 and i becomes 1. The
                // copies then yield [A, B, C].
                i = - (i + 1);
                Harmony[] newHarmonies = new Harmony[harmonies.length + 1];
                System.arraycopy(harmonies, 0, newHarmonies, 0, i);
                newHarmonies[i] = key;
                System.arraycopy(harmonies, i, newHarmonies, i + 1, harmonies.length - i);
                harmonies = newHarmonies;
                // The value array grows at the same index i as the key array. Any other position
                // would pair every later Harmony with the wrong UPMap.
                UPMap[] newUPMaps = new UPMap[upMaps.length + 1];
                System.arraycopy(upMaps, 0, newUPMaps, 0, i);
                newUPMaps[i] = value;
                System.arraycopy(upMaps, i, newUPMaps, i + 1, upMaps.length - i);
                upMaps = newUPMaps;
                return null;
            }
        }

        public UPMap remove(Object key) {
            // Removal is unsupported, so entries can only be added or replaced.
            throw new UnsupportedOperationException("No remove");
        }

        public void putAll(Map<? extends Harmony,? extends UPMap> m) {
            for (Map.Entry<? extends Harmony,? extends UPMap> me: m.entrySet())
                put(me.getKey(), me.getValue());
        }

        public void clear() {
            throw new UnsupportedOperationException("No clear");
        }

        public Set<Harmony> keySet() {
            return new AbstractSet<Harmony>() {

                public Iterator<Harmony> iterator() {
                    return new Iterator<Harmony>() {
                        // Iteration runs in ascending Harmony order. It reads the harmonies field
                        // on each call, not an array captured when the iterator was made.
                        int i = 0;

                        public boolean hasNext() {
                            return i < harmonies.length;
                        }

                        public Harmony next() {
                            if (hasNext()) return harmonies[i++];
                            else throw new NoSuchElementException();
                        }

                        public void remove() {
                            throw new UnsupportedOperationException("No remove");
                        }

                    };
                }

                public int size() {return harmonies.length;}

            };
        }

        public Collection<UPMap> values() {
            // Arrays.asList gives a fixed-size list backed by the array that exists at this call.
            // A later put that adds a new key replaces upMaps, so this list does not show that
            // entry. Replacing the value of an existing key does show.
            return Arrays.asList(upMaps);
        }

        public Set<Map.Entry<Harmony,UPMap>> entrySet() {
            return new AbstractSet<Map.Entry<Harmony,UPMap>>() {

                public Iterator<Map.Entry<Harmony,UPMap>> iterator() {
                    return new Iterator<Map.Entry<Harmony,UPMap>>() {
                        int i = 0;

                        public boolean hasNext() {
                            return i < harmonies.length;
                        }

                        public Map.Entry<Harmony,UPMap> next() {
                            if (hasNext())
                                return new Map.Entry<Harmony,UPMap>() {
                                    // j captures this entry's index while i moves on. getKey,
                                    // getValue and setValue therefore keep referring to the same
                                    // slot, and setValue writes into the map's value array.
                                    int j = i++;

                                    public Harmony getKey() {
                                        return harmonies[j];
                                    }

                                    public UPMap getValue() {
                                        return upMaps[j];
                                    }

                                    public UPMap setValue(UPMap value) {
                                        UPMap result = upMaps[j];
                                        upMaps[j] = value;
                                        return result;
                                    }

                                };
                            else throw new NoSuchElementException();
                        }

                        public void remove() {
                            throw new UnsupportedOperationException("No remove");
                        }

                    };
                }

                public int size() {return harmonies.length;}

            };
        }

    }

    /* A small Map from UrsatzPossibilities to AnalysisRecords, kept as
    parallel arrays sorted by UrsatzPossibility.  A null key stands for
    UrsatzPossibility1(0, 0). */
    class UPMap implements Map<UrsatzPossibility,AnalysisRecord> {
        /**
         * Same layout as HarmonyMap: ups is sorted by compareTo, and ars[k] is the record for
         * ups[k].
         */
        UrsatzPossibility[] ups = new UrsatzPossibility[0];
        AnalysisRecord[] ars = new AnalysisRecord[0];

        public int size() {return ups.length;}

        public boolean isEmpty() {return size() == 0;}

        public boolean containsKey(Object key) {
            return Arrays.binarySearch(ups, key) >= 0;
        }

        public boolean containsValue(Object value) {
            return Arrays.asList(ars).contains(value);
        }

        public AnalysisRecord get(Object key) {
            // A null key is replaced by UrsatzPossibility1(0, 0) before searching, so get(null)
            // finds what put(null, ...) stored.
            if (key == null) key = new UrsatzPossibility1(0, 0);
            int i = Arrays.binarySearch(ups, key);
            if (i >= 0) return ars[i];
            else return null;
        }

        public AnalysisRecord put(UrsatzPossibility key, AnalysisRecord value) {
            // Applies the same null substitution as get. The array never holds a null key, so
            // every stored key can be compared during the binary search.
            if (key == null) key = new UrsatzPossibility1(0, 0);
            int i = Arrays.binarySearch(ups, key);
            if (i >= 0) {
                AnalysisRecord result = ars[i];
                ars[i] = value;
                return result;
            }
            else {
                // Same decoding as in HarmonyMap.put. A result of -1 gives i = 0, which inserts at
                // the front; a result of -(n + 1) on an n-element array gives i = n, which appends
                // at the end.
                i = - (i + 1);
                UrsatzPossibility[] newUps = new UrsatzPossibility[ups.length + 1];
                System.arraycopy(ups, 0, newUps, 0, i);
                newUps[i] = key;
                System.arraycopy(ups, i, newUps, i + 1, ups.length - i);
                ups = newUps;
                AnalysisRecord[] newArs = new AnalysisRecord[ars.length + 1];
                System.arraycopy(ars, 0, newArs, 0, i);
                newArs[i] = value;
                System.arraycopy(ars, i, newArs, i + 1, ars.length - i);
                ars = newArs;
                return null;
            }
        }

        public AnalysisRecord remove(Object key) {
            throw new UnsupportedOperationException("No remove");
        }

        public void putAll(Map<? extends UrsatzPossibility,
                            ? extends AnalysisRecord> m) {
            for (Map.Entry<? extends UrsatzPossibility,
                                    ? extends AnalysisRecord> me:
                        m.entrySet())
                put(me.getKey(), me.getValue());
        }

        public void clear() {
            throw new UnsupportedOperationException("No clear");
        }

        public Set<UrsatzPossibility> keySet() {
            return new AbstractSet<UrsatzPossibility>() {

                public Iterator<UrsatzPossibility> iterator() {
                    return new Iterator<UrsatzPossibility>() {
                        int i = 0;

                        public boolean hasNext() {
                            return i < ups.length;
                        }

                        public UrsatzPossibility next() {
                            if (hasNext()) return ups[i++];
                            else throw new NoSuchElementException();
                        }

                        public void remove() {
                            throw new UnsupportedOperationException("No remove");
                        }

                    };
                }

                public int size() {return ups.length;}

            };
        }

        public Collection<AnalysisRecord> values() {
            return Arrays.asList(ars);
        }

        public Set<Map.Entry<UrsatzPossibility,AnalysisRecord>> entrySet() {
            return new AbstractSet<Map.Entry<UrsatzPossibility,AnalysisRecord>>() {

                public Iterator<Map.Entry<UrsatzPossibility,AnalysisRecord>>
                                                                iterator() {
                    return new Iterator<Map.Entry<UrsatzPossibility,
                                                  AnalysisRecord>>() {
                        int i = 0;

                        public boolean hasNext() {
                            return i < ups.length;
                        }

                        public Map.Entry<UrsatzPossibility,AnalysisRecord>
                                                                next() {
                            if (hasNext())
                                return new Map.Entry<UrsatzPossibility,
                                                    AnalysisRecord>() {
                                    int j = i++;

                                    public UrsatzPossibility getKey() {
                                        return ups[j];
                                    }

                                    public AnalysisRecord getValue() {
                                        return ars[j];
                                    }

                                    public AnalysisRecord setValue(AnalysisRecord
                                                                        value) {
                                        AnalysisRecord result = ars[j];
                                        ars[j] = value;
                                        return result;
                                    }

                                };
                            else throw new NoSuchElementException();
                        }

                        public void remove() {
                            throw new UnsupportedOperationException("No remove");
                        }

                    };
                }

                public int size() {return ups.length;}

            };
        }

    }

    /* The Harmonies map. */
    HarmonyMap hMap = new HarmonyMap();

    SegmentAnalysisAnnotation() {}

    /* Returns the AnalysisRecord corresponding to this segment with
    Harmony h and source analysis UrsatzPossibility up. */
    AnalysisRecord get(Harmony h, UrsatzPossibility up) {
        // Returns null both when h has no UPMap and when its UPMap has nothing under up. Callers
        // cannot tell these two cases apart.
        UPMap upMap = hMap.get(h);
        if (upMap == null) return null;
        else return upMap.get(up);
    }

    /* Augments this annotation with the AnalysisRecord ar,
    corresponding to Harmony h and UrsatzPossibility up.  Returns the
    AnalysisRecord previously associated with up under the same Harmony or null.
    */
    AnalysisRecord put(Harmony h, UrsatzPossibility up, AnalysisRecord ar) {
        // The UPMap for a Harmony is created on the first put for that Harmony, so hMap only holds
        // Harmonies that have at least one record.
        UPMap upMap = hMap.get(h);
        if (upMap == null) {
            upMap = new UPMap();
            hMap.put(h, upMap);
        }
        return upMap.put(up, ar);
    }

    /* Gives the Segment s a new, empty annotation of this class. */
    @Override
    public void annotate(Segment s) {
        // Installs a separate, empty instance. Nothing from the object this is called on is
        // carried over to the Segment.
        s.annotation = new SegmentAnalysisAnnotation();
    }

}
