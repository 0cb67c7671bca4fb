/*
 * Holds one float activation value behind a setter and getter, starting at 0.0f.
 */
package soundcontrol;

public class SPDActivationParameter
{
    private float activation;

    public void setActivation(float newActivation)
    {
        activation = newActivation;
    }

    public float getActivation()
    {
        return activation;
    }
}
