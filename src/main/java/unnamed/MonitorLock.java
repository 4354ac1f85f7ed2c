/*
 * Lets threads wait on a private monitor until signal wakes all of them. A signal sent before
 * anyone waits is not remembered.
 */
package unnamed;

public class MonitorLock {
    private final Object lock = new Object();

    public void signal() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
    public void awaitSignal() throws InterruptedException {
        synchronized (lock) {
            lock.wait();
        }
    }
}
