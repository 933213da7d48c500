package de.talnolor.j2me;

/**
 * It has no fields or behaviour; instances carry only their type.
 */
class SpacerMarker {
	SpacerMarker(){
		super();
	}

}
