package soundcontrol;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for querying the available audio output devices.
 *
 * <p>The static method <code>getDevices()</code> currently returns an empty list.
 **/
public class OutputDevices
{
    /**
     * Always returns a new, empty, modifiable list. Locking is on the class object.
     */
    static synchronized List<? extends OutputInterface.DevInfo> getDevices()
    {
        return new ArrayList<>(0);
    }
}
