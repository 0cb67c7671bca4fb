/*
 * Pairs a precontext PitchSet with a postcontext PitchSet. It offers a containment test, in-place
 * merging, ordering by postcontext then precontext, and value-based equality and hashing.
 */
package norvaren;

// A Context holds a precontext and a postcontext pitch set.

public class Context implements Comparable<Context>, Cloneable {
    PitchSet precontext;
    PitchSet postcontext;
    Context(PitchSet pre, PitchSet post) {
        precontext = pre;
        postcontext = post;
    }
    
    static Context freeContext() {
        return new Context(PitchSet.emptySet(),PitchSet.emptySet());
    }
    
    /**
     * True when c's pre and post sets each contain all of this context's, so an empty context is
     * looser than or equal to any context.
     */
    boolean looserOrEqual(Context c) {
        return c.precontext.containsAll(precontext) && c.postcontext.containsAll(postcontext);
    }
    
    /**
     * Merges c into this context's own sets, changing them in place; these are the very set
     * objects the constructor received.
     */
    void add(Context c) {
        precontext.addAll(c.precontext);
        postcontext.addAll(c.postcontext);
    }
    
    public int compareTo(Context c) {
        int i = postcontext.compareTo(c.postcontext);
        if (i != 0)
            return i;
        else
            return precontext.compareTo(c.precontext);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // Context.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Context c = (Context) obj;
        return this.precontext.equals(c.precontext) && this.postcontext.equals(c.postcontext);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + (this.precontext != null ? this.precontext.hashCode() : 0);
        hash = 97 * hash + (this.postcontext != null ? this.postcontext.hashCode() : 0);
        return hash;
    }

    @Override
    public Context clone() {
        return new Context(precontext.clone(), postcontext.clone());
    }

    @Override
    public String toString() {
        return precontext.toString() + " " + postcontext.toString();
    }
}
