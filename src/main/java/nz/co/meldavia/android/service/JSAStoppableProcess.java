/*
 * Lets callers ask whether a process, such as a service, has stopped.
 */
package nz.co.meldavia.android.service;

public interface JSAStoppableProcess {

    public boolean isStopped();

}
