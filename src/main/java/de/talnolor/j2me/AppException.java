package de.talnolor.j2me;

/**
 * General purpose exception
 *
 */
public class AppException extends Exception {

  /**
   * Creates a new instance of <code>AppException</code> without detail message.
   */
  public AppException() {
  }


  /**
   * Constructs an instance of <code>AppException</code> with the specified detail message.
   * @param msg the detail message.
   */
  public AppException(String msg) {
    // The message is passed to Exception and returned by getMessage.
    super(msg);
  }
}
