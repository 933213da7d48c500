package de.talnolor.nativeref;

import de.talnolor.kernel.nativeref.NativeSection;

public class NativeRef {
	
	//instance variables
	/**
	** The native handle of this object
	*/	
	protected Long handle=null;
	
	protected boolean closed=false;

//---public functions---
	/**
	* takes the handle as argument
	*/
	public NativeRef(Long _handle)
	{
	  handle=_handle;
	}
	
//---native methods and helper functions---

	private native long a(long obj);

	private native long b(long obj);

	private native void c(long obj);
	
	/**
	 * Zero from a(...) means no entry and yields null; any other value becomes the handle of a new
	 * StationName.
	 */
	public StationName getNext(){
		long temp = a(handle.longValue());
		if (temp == 0)
			return null;
		else
			return (new StationName(new Long(temp)));
	}
	
	public StationName getPrevious(){
		long temp = b(handle.longValue());
		if (temp == 0)
			return null;
		else
			return (new StationName(new Long(temp)));
	}
	
	/**
	 * The section this handle refers to, read in Java without the native methods.
	 */
	public NativeSection get(){
		return new NativeSection(handle);
	}
	
	/**
	 * The handle is null afterwards, so getNext, getPrevious, equals and hashCode then throw
	 * NullPointerException.
	 */
	public void close(){
		c(handle.longValue());
		handle = null;
	}
	
	/**
	 * Equality and hash depend only on the handle value.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof NativeRef))
			return false;
		NativeRef ref = (NativeRef)other;
		return handle.equals(ref.handle);
	}
	
	public int hashCode() {
		return handle.hashCode();
	}
}
