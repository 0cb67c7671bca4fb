package soundcontrol;

import java.awt.Shape;
import java.util.Map;

import javax.swing.JComponent;

import music.AbstractPitch;

import timer.TimeFunction;

/**
 * SpatialPitchDisplays display pitch activations visually.
 * There is the general assumption that the visual representation is structured
 * somehow in space so that each key can be attached to a region of the component.
 * They know about activation levels which can be used to display adequate visual energy levels.
 * @see SPDActivationParameter
 */
public abstract class SpatialPitchDisplay<P extends AbstractPitch, A extends SPDActivationParameter> extends JComponent
{

    /* Automatic element deactivation */

    /**
     * Requests automatic deactivation of this display's elements based on the given time function.
     * The default implementation does not support this.
     * @param t time function controlling the deactivation
     * @return true iff automatic deactivation is supported
     */
    public boolean setAutomaticDeactivation(TimeFunction t)
    {
        // Subclasses that support automatic deactivation override this and return true.
        return false;
    }

    /** 
     * Sets the activation level for a key.
     * Use a range of -1 to 1.
     * @param key   key to set to
     * @param level new activation level
     */
    public abstract void setActivationLevel(P key, float level);

    /**
     * Gets the activation level of a specific key.
     * @param key key to get level for
     * @return current activation level from -1 to 1
     */
    public abstract float getActivationLevel(P key);

    /**
     * Sets an activation parameter struct on the given key.
     * @see SPDActivationParameter
     * @param key   key to be activated
     * @param level level to set key to
     */
    public abstract void setActivation(P key, A level);

    /**
     * Gets an activation parameter struct of this display's elements.
     * @param key key to get the activation parameter of
     * @return activation parameter object
     */
    public abstract A getActivation(P key);

    /**
     * Sets multiple activation parameter structs at once.
     * @param levels map containing each key-value pair to set
     */
    public abstract void setActivation(Map<P, A> levels);

    /**
     * Gets the activations of all display's keys.
     * @return a map containing all keys and their activation parameter structs
     */
    public abstract Map<P, A> getActivation();

    /**
     * States over which region of this component an activation for a key should be perceived.
     * Must be in coordinate system of this component.
     * If no activation region is available null is returned.
     * @param key key to check region for
     * @return shape perceived to display activation for value
     */
    abstract Shape getRegion(P key);
}
