/*
 * Declares a session component that can be started, stopped, given a roster and muted.
 */
package unnamed;

public interface SessionController {
	public abstract void start();

    public abstract void setRoster(MachineSupport roster);

    public abstract void setMuted(boolean muted);
    
	public abstract void stop();
}
