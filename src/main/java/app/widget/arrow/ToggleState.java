/*
 * An empty interface that declares no methods or constants.
 */
package app.widget.arrow;

public interface ToggleState {
}
