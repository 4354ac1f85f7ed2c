package unnamed;

/**
 * A wake-up signal between threads that is not lost: a signal given while
 * nobody waits lets the next await return at once.
 */
public class SyncEvent {
    private boolean signalled = false;

    public synchronized void signal() {
        signalled = true;
        notifyAll();
    }

    public synchronized void await() throws InterruptedException {
        while (!signalled) {
            wait();
        }
        signalled = false;
    }
}
