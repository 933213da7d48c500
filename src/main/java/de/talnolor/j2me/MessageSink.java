package de.talnolor.j2me;

/**
 * A MessageSink is a place where messages can be dropped to.
 */
public interface MessageSink {
	
	/**
	 * Set the message to be displayed 
	 * @param message The message to be displayed
	 */
	public void setMessage(String message);
	
	/**
	 * Set the message code
	 * @param code the code of the message to be displayed
	 */
	public void setCode(int code);
	
	/**
	 * Clear all messages stored so far
	 */
	public void clear();
	
}
