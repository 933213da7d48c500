/*
 * Carries only a message, which it passes unchanged to AppException.
 */
package de.talnolor.j2me;

/**
 * Thrown when the map icon bitmaps cannot be loaded. It is an AppException, so the map requests
 * report it like their other failures.
 */
public class BitmapException extends AppException {

  public BitmapException(String msg) {
    super(msg);
  }
}
