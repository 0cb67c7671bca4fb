package soundcontrol;

/** Placeholder for a spinner model of pitch values; it has no members yet. */
public class PitchSpinnerModel
{
}
