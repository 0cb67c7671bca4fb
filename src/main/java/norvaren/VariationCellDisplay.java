package norvaren;

/**
 * Marker interface for displays of variation cells
 */
interface VariationCellDisplay extends NotesDisplay {
}
