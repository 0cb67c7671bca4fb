/*
 * Counts delays in a histogram of power-of-two buckets, halving the counts before one would
 * overflow, and hands out the live count array through getProfile.
 */
package timer;

public class DelayProfile
{
    private int[] delays = new int[33];
    
    public DelayProfile()
    {
        for(int i=0; i<33; i++)
            delays[i] = 0;
    }
    
    public void update(long delay)
    {
        if(delay > Integer.MAX_VALUE)
        {
            if(delays[32] == Integer.MAX_VALUE) halfProfile();
            delays[32]++;
        } else {
            int d = (int) delay;
            // The bucket is the bit length of the delay: 5 passes j=1,2,4 and lands in bucket 3;
            // zero or negative delays land in bucket 0, and the cap keeps i at most 31.
            int i=0;
            /* find the power-of-two bucket of the delay */
            for (int j = 1; j<=d &&i<=30; i++, j<<=1)
                ;
            
            if(delays[i] == Integer.MAX_VALUE) halfProfile();
            delays[i]++;
        }
    }
    
    private void halfProfile()
    {
        for(int i=0; i<32; i++)
        {
            delays[i] = delays[i] >> 1;
        }
    }
    
    public int[] getProfile()
    {
        return delays;
    }
    
}
