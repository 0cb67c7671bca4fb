/*
 * Base for tuning schemes driven by a list of pattern entries, whose length becomes the scheme
 * size on construction.
 */
package music;

import java.util.List;

public abstract class ListTuningScheme<S extends LinearPitch<S>, T> extends LinearTuningScheme<S> {
    protected List<T> pattern;

    public ListTuningScheme(List<T> pattern)
    {
        this.pattern = pattern;
        this.size = pattern.size();
    }

    public List<T> getPattern() {
        return pattern;
    }

}
