/*
 * Empty final class with no fields or methods, so its instances differ only by identity.
 */
package lu.zentabex.printresizer.events;

public final class Marker {
}
