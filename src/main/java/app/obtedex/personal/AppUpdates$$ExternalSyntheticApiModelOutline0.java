/*
 * Declares an empty final class with no fields or methods.
 */
package app.obtedex.personal;

public final /* synthetic */ class AppUpdates$$ExternalSyntheticApiModelOutline0 {
}
