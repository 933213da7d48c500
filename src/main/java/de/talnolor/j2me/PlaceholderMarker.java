/*
 * Empty class with no fields or methods.
 */
package de.talnolor.j2me;

class PlaceholderMarker {

}
