/*
 * Swing input verifier that accepts a field only when its value is a whole number at or above a
 * set minimum.
 */
package norvaren;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.text.JTextComponent;

public class IntMinimumVerifier extends InputVerifier {
  int minimum;
  
  public IntMinimumVerifier(int minimum) {
    this.minimum = minimum;
  }

  @Override
  public boolean verify(JComponent input) {
    if (input instanceof JFormattedTextField) {
      JFormattedTextField tf = (JFormattedTextField)input;
      Object val = tf.getValue();
      if (val instanceof Integer) {
        return (((Integer)val).intValue() >= minimum); 
      } else if (val instanceof Number) {
        // Other numbers are rounded to the nearest whole value first, so with minimum 5 a value of
        // 4.5 rounds to 5 and passes.
        return Math.round(((Number)val).doubleValue()) >= minimum;
      } else return false;
    } else if (input instanceof JTextComponent) {
      JTextComponent tf = (JTextComponent)input;
      String val = tf.getText();
      // Plain text must parse as an int, so blank text, decimals or out-of-range digits throw and
      // are rejected.
      try {
        int n = Integer.parseInt(val);
        return n >= minimum;
      } catch (NumberFormatException ex) {
        return false;
      }
    } else return false;
  }
  
}
