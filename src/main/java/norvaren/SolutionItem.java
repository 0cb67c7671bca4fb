/*
 * Agenda entry that yields a reduction matrix and prints itself into a Swing text area.
 */
package norvaren;

import javax.swing.JTextArea;

public abstract class SolutionItem extends AgendaItem {

    abstract ReductionMatrix asReductionMatrix();

    abstract void printTo(JTextArea jta);

}
