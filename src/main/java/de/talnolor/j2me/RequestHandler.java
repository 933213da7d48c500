/*
 * Declares handlers that take a request string, a raw Hashtable of parameters, a flag and an
 * argument, return a boolean, and support close and reset.
 */
package de.talnolor.j2me;

import java.util.Hashtable;

public interface RequestHandler
{

    public abstract boolean handleRequest(String request, Hashtable parameters, boolean option, String argument);

    public abstract void close();

    public abstract void reset();
}
