/*
 * Exact fraction with BigInteger components, built from integers or approximated from a double by
 * continued fractions with a cap on the denominator. The integer constructors and every arithmetic
 * method go through normalise, which reduces the pair and moves any sign to the numerator, so
 * compareTo can cross-multiply. All conversions to primitive numbers go through doubleValue.
 */
package music;

import java.math.BigInteger;

public class Rational extends Number implements Comparable<Rational>{
    
	/**
	 * After normalise these are coprime and the denominator is positive; the double constructor
	 * assigns them directly instead.
	 */
	private BigInteger numerator, denominator;

	public Rational(int num, int denom) {
		if (denom == 0) throw new IllegalArgumentException("Denominator cannot be 0");
		this.numerator = BigInteger.valueOf(num);
		this.denominator = BigInteger.valueOf(denom);
		normalise();
	}
	
	public Rational(long num, long denom) {
		if (denom == 0) throw new IllegalArgumentException("Denominator cannot be 0");
		this.numerator = BigInteger.valueOf(num);
		this.denominator = BigInteger.valueOf(denom);
		normalise();
	}
		
	public Rational(BigInteger num, BigInteger denom) {
		if (denom.signum() == 0) throw new IllegalArgumentException("Denominator cannot be 0");
		this.numerator = num;
		this.denominator = denom;
		normalise();
	}
	
	/**
	 * Approximates the given double value by a rational number using continued fractions,
	 * such that the denominator does not exceed the given limit.
	 * <p>As an example, 0.75 is approximated as 3/4.</p>
	 *
	 * @param val the double value to approximate
	 * @param maxDenominator the maximum allowed denominator
	 */
	public Rational(double val, long maxDenominator) {
		if (Double.isNaN(val)) throw new IllegalArgumentException("Cannot convert NaN to Rational");
		if (maxDenominator <= 0) throw new IllegalArgumentException("Maximum denominator must be greater than 0");
		int sign;
		if (val >= 0) {
			sign = 1;
		} else {
			sign = -1;
			val = -val;
		}
		
        // num1/denom1 and num2/denom2 hold the two latest convergents, starting from 0/1 and 1/0;
        // term1 and term2 are continued-fraction terms, and denomDif2 and denomDif1 are how far
        // denom1 and denom2 may still grow before passing maxDenominator.
        long num1 =  0;
        long num2 =  1;
        long denom1 =  1;
        long denom2 =  0;
        long term1 =  (long)val;
        long term2 =  0;
        long denomDif1 =  maxDenominator - denom2;
        long denomDif2 =  maxDenominator - denom1;

        double dif1 = val - term1;
        double dif2;
        
        // true if the loop ended on its own condition rather than by break
        boolean b = true;
        
        // Each pass extends the first convergent by term1 and then the second by term2; the loop
        // stops when the fraction is used up (dif1 is 0) or the next denominator would reach or
        // pass the cap.
        while (dif1 > 0 && term1 * denom2 < denomDif2) {
            num1 += term1 * num2;
            denom1 += term1 * denom2;
            denomDif2 = maxDenominator - denom1;
            dif1 = 1 / dif1;
            term2 = (long)dif1;
            dif2 = dif1 - term2;
            // Same two stop conditions for the second convergent; clearing b tells the tail below
            // to finish from num2/denom2 instead of num1/denom1.
            if (dif2 <= 0 || term2 * denom1 >= denomDif1) {
            	b = false;
            	break;
            } 
            num2 += term2 * num1;
            denom2 += term2 * denom1;
            denomDif1 = maxDenominator - denom2;
            dif2 = 1 / dif2;
            term1 = (long)dif2;
            dif1 = dif2 - term1;
        }
        // If the whole next term fits (a denominator equal to the cap is allowed), the next
        // convergent is used; an integer such as 3 skips the loop and lands here as 3/1.
        if (b) {
            if (term1 * denom2 <= denomDif2) {
                numerator = BigInteger.valueOf((num1 + term1 * num2) * sign);
                denominator = BigInteger.valueOf(denom1 + term1 * denom2);
            } else {
            	// Otherwise only d copies of the term fit, giving the semiconvergent
            	// (num1+d*num2)/(denom1+d*denom2). It is kept when d is above half of term1, and
            	// num2/denom2 is kept when d is below half. At exactly half of an even term, the
            	// choice is settled by comparing absolute errors of the computed quotients.
            	long d = denomDif2 / denom2;
            	if (d < term1 - (term1 / 2)) {
                    this.numerator = BigInteger.valueOf(num2 * sign);
                    this.denominator = BigInteger.valueOf(denom2);
            	} else {
            		if ((term1  & 1) == 0 && d == term1 / 2) {
            	        long n2 = num1 + d * num2;
            	        long d2 = denom1 + d * denom2;
            	    	if (Math.abs(val - (double)n2 / d2) < Math.abs(val - (double)num1 / denom1)) {
                            numerator = BigInteger.valueOf(n2 * sign);
                            denominator = BigInteger.valueOf(d2);
            	    	} else {
                            numerator = BigInteger.valueOf(num2 * sign);
                            denominator = BigInteger.valueOf(denom2);
            	    	}
            		} else {
	                    numerator = BigInteger.valueOf((num1 + d * num2) * sign);
	                    denominator = BigInteger.valueOf(denom1 + d * denom2);
            		}
            	}
            }
        } else if (term2 * denom1 <= denomDif1) {
            // Mirror of the branch above with the two convergents' roles swapped; for 0.5 with cap
            // 2 the term 2 fits, giving (1+2*0)/(0+2*1) = 1/2.
            numerator = BigInteger.valueOf ((num2 + term2 * num1) * sign);
            denominator = BigInteger.valueOf (denom2 + term2 * denom1);
        } else {
        	// Same semiconvergent choice as above, with d counted against denom1.
        	long d = denomDif1 / denom1;
        	if (d < term2 - (term2 / 2)) {
        		numerator = BigInteger.valueOf(num1 * sign);
            	denominator = BigInteger.valueOf (denom1);
        	} else {
        		if ((term2 & 1) == 0 && d == term2 / 2) {
        	        long n1 = num2 + d * num1;
        	        long d1 = denom2 + d * denom1;
        			if (Math.abs(val - (double)n1 / d1) < Math.abs(val - (double)num2 / denom2)) {
                		numerator = BigInteger.valueOf(n1 * sign);
                    	denominator = BigInteger.valueOf (d1);
        			} else {
                		numerator = BigInteger.valueOf(num1 * sign);
                    	denominator = BigInteger.valueOf (denom1);
        			}
        		} else {
            		numerator = BigInteger.valueOf((num2 + d * num1) * sign);
                	denominator = BigInteger.valueOf (denom2 + d * denom1);
        		}
        	}
        }
    }

	/**
	 * Divides out the gcd and moves a negative sign to the numerator: -2/-4 becomes 1/2 and 0/5
	 * becomes 0/1. The constructors reject a zero denominator first, so the gcd is never 0.
	 */
	private void normalise() {
		BigInteger gcd = numerator.gcd(denominator);
		numerator = numerator.divide(gcd);
		denominator = denominator.divide(gcd);
		if (denominator.signum() == -1) {
			denominator = denominator.negate();
			numerator = numerator.negate();
		}
	}
	
	public BigInteger getNumerator(){
		return numerator;
	}
	
	public BigInteger getDenominator(){
		return denominator;
	}
	
	public Rational add(Rational r) {
		// Cross-multiplies over the product of the denominators and lets the constructor reduce:
		// 1/6 + 1/3 = 9/18 = 1/2.
		return new Rational (numerator.multiply(r.denominator).add(r.numerator.multiply(denominator)),denominator.multiply(r.denominator));
	}
	
	public Rational subtract(Rational r) {
		return new Rational (numerator.multiply(r.denominator).subtract(r.numerator.multiply(denominator)),denominator.multiply(r.denominator));
	}
	
	public Rational multiply(Rational r) {
		return new Rational (numerator.multiply(r.numerator),denominator.multiply(r.denominator));
	}

	public Rational multiply(long i) {
		return new Rational (numerator.multiply(BigInteger.valueOf(i)),denominator);
	}

	public Rational multiply(BigInteger i) {
		return new Rational (numerator.multiply(i),denominator);
	}

	public Rational divide(Rational r) {
		// A zero divisor yields a zero denominator, so the constructor throws
		// IllegalArgumentException; inverse of zero and the other divide overloads with zero
		// behave the same way.
		return new Rational (numerator.multiply(r.denominator),denominator.multiply(r.numerator));
	}

	public Rational divide(long i) {
		return new Rational (numerator,denominator.multiply(BigInteger.valueOf(i)));
	}

	public Rational divide(BigInteger i) {
		return new Rational (numerator,denominator.multiply(i));
	}

	public Rational negate() {
		return new Rational (numerator.negate(),denominator);
	}

	public Rational inverse() {
		return new Rational (denominator,numerator);
	}

	public int signum() {
		return numerator.signum();
	}
	
	public boolean lessThanUnity() {
		// The test is strict: 1/1 and -1/1 are not below unity, while -1/2 is.
		return numerator.abs().compareTo(denominator) == -1;
	}
	
	public long wholePart() {
		// BigInteger division truncates toward zero, so -7/2 gives -3.
		return numerator.divide(denominator).longValue();
	}
	
	public Rational fractionalPart() {
		// remainder keeps the numerator's sign, so -7/2 gives -1/2, and wholePart plus
		// fractionalPart gives back the value.
		return lessThanUnity() ? this : new Rational (numerator.remainder(denominator), denominator);
	}
	
	public int intValue() {
		// A cast of the double quotient, so it truncates toward zero, and values beyond int range
		// clamp under Java's narrowing of doubles.
		return (int)doubleValue();
	}
	
	public long longValue() {
		return (long)doubleValue();
	}
	
	public float floatValue() {
		return (float)doubleValue();
	}
	
	public double doubleValue() {
		return numerator.doubleValue()/denominator.doubleValue();
	}
	
	public int compareTo(Rational r) {
		// shortcut for identical components; otherwise compare by cross-multiplication
		if (numerator == r.numerator && denominator == r.denominator) return 0;
		// Cross-multiplication keeps the order because both denominators are positive: 1/3 against
		// 1/2 compares 2 with 3.
		return numerator.multiply(r.denominator).compareTo(r.numerator.multiply(denominator));
	}

	/**
	 * Values are kept in lowest terms, so equal values have equal components and hashes.
	 */
	public boolean equals(Object o) {
		return o instanceof Rational && compareTo((Rational) o) == 0;
	}

	public int hashCode() {
		return numerator.hashCode() * 31 + denominator.hashCode();
	}
	
	public String toString() {
		return numerator.toString() + "/" + denominator.toString();
	}

}
