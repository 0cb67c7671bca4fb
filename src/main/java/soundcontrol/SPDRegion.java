/*
 * Declares an empty package-private class with no members.
 */
package soundcontrol;

class SPDRegion {
}
