/*
 * Checked exception without fields; BaseMapActivity.onDestroy catches and discards it.
 */
package de.talnolor.android.base;

public class ActivityException extends Exception {
}
