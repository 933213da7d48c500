/*
 * Callback interface that receives a changed flag, a state number and a day offset.
 */
package de.talnolor.j2me;

public interface ChangeListener {
    void onChange(boolean changed, int state, int dayOffset);
}
