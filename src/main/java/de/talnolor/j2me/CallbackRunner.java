/*
 * Runnable that, when run, passes the stored task's delay to that task's screen through onSelect;
 * the screen and delay are read at run time.
 */
package de.talnolor.j2me;

class CallbackRunner
implements Runnable
{
    final UiTimerTask context;

    CallbackRunner(UiTimerTask task)
    {
        context = task;
    }

    @Override
    public void run()
    {
        context.screen.onSelect(context.delay);
    }
}
