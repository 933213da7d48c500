/*
 * Checked exception without fields; BaseMapActivity.openUrl declares it in its throws clause.
 */
package de.talnolor.android.errors;

public class ErrorException extends Exception {
}
