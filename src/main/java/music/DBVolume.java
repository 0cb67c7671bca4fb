/*
 * Stores a volume in decibels; toDB returns it unchanged and toLinear converts it with dBToLinear.
 */
package music;

public class DBVolume extends Volume
{
    private float value;
    
    public DBVolume(float v)
    {
        value = v;
    }
    
    @Override
    public float toDB() {
        return value;
    }

    @Override
    public float toLinear() {
        return dBToLinear(value);
    }
}
