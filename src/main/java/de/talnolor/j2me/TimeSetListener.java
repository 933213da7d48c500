package de.talnolor.j2me;

/**
 * Callback receiving a TalnolorTime once a time has been set.
 */
public interface TimeSetListener {

    public void onTimeSet(TalnolorTime time);

}
