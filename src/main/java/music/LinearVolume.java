/*
 * Stores a volume as a linear factor; toLinear returns it unchanged and toDB converts it with
 * linearToDB.
 */
package music;

public class LinearVolume extends Volume
{

    float value;

    public LinearVolume(float v)
    {
        value = v;
    }

    @Override
    public float toDB() {
        return linearToDB(value);
    }

    @Override
    public float toLinear() {
        return value;
    }
}
