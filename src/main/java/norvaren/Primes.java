package norvaren;

import java.util.ArrayList;
import java.util.List;

/**
 * A growing table of prime numbers (starting with 1) that is also used as an iterator through next().
 * <p>
 * The table is extended as needed by testing odd numbers for primality.
 */
public class Primes {
	
	/**
	 * Shared static table that grows for all instances; 1 at index 0 is why trial division in
	 * isPrime starts at index 1.
	 */
	static int [] primes = {1,2,3,5,7,11,13,17,19,23,29,31,37};
	int nextPrimeIndex = 0;
	
	/**
	 * Positions the iterator so that next() returns the first table entry that is not less than the argument.
	 * @param from the lower bound of the first value returned
	 */
	public Primes(int from) {
		if (from > 0) {
			// Positions the iterator at the first entry not less than from; a non-positive from
			// starts at 1.
			while (primes[nextPrimeIndex] < from) {
				nextPrimeIndex ++;
				if (nextPrimeIndex == primes.length) 
					expandPrimes();
			}
		}
	}
	
	private void expandPrimes() {
		int n = primes.length;
		int [] newPrimes = new int[n+1];
		System.arraycopy(primes, 0, newPrimes, 0, n);
		// New candidates start 2 past the last entry and step by 2, which relies on the last entry
		// being odd.
		newPrimes[n] = primes[n-1] + 2;
		while (!isPrime(newPrimes[n]))
			newPrimes[n] += 2;
		primes =  newPrimes;
	}
	public boolean isPrime(int n) {
		if (n>1) {
			// Rounding covers floating error in sqrt for perfect squares, e.g. 49 gives limit 7 so
			// 7 is tried.
			int limit = (int) (Math.sqrt(n) + 0.5);  // need only go up to the square root
			// Table growth keeps primes up to the limit present before they are read, since each
			// candidate's square root is well below the largest prime.
			for (int i = 1; primes[i] <= limit; i++) {
				if (n % primes[i] == 0) return false;
				if (i == primes.length) expandPrimes(); 
			}
			return true;
		}
		else
			return false;
	}
	public int next() {
		if (nextPrimeIndex == primes.length)
			expandPrimes();
		return primes[nextPrimeIndex++];
	}
	/**
	 * Least common multiple of two integers
	 * @param x
	 * @param y
	 * @return
	 */
	public static int lcm(int x, int y) {
		int result = 1;
		if (x >= 1 && y >= 1) {
			// trial division to factor
			List<Integer> factors = new ArrayList<Integer>();
			// Starts at 2 so 1 is never a trial divisor; each prime gets one exponent entry, zero
			// included, so the second loop can replay primes in the same order.
			for (Primes p = new Primes(2); x > 1 || y > 1;) {
				int p1 = p.next();
				int fx = 0, fy = 0;
				while (x % p1 == 0) {
					x = x / p1;
					fx++;
				}
				while (y % p1 == 0) {
					y = y / p1;
					fy++;
				}
				// Example: lcm(12, 18) stores exponents 2 for 2 and 2 for 3, giving 4*9 = 36.
				factors.add(Math.max(fx, fy));
			}
			Primes p = new Primes(2);
			for (int f: factors) {
				int p1 = p.next();
				// The product can overflow int silently for large arguments.
				for (int i = 0; i < f; i++)
					result = result*p1;
			}
		}
		else
			throw new IllegalArgumentException("Primes.lcm called with argument < 1: " + x + ", " + y);
		
		return result;
	}
	
}
