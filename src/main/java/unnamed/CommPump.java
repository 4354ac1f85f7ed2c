/*
 * Runs a thread named "CommLibs" that, every 30 ms until stopped, dispatches the container's work
 * under the container's lock using the pump's counter. stop clears and drops the container, after
 * which deliver does nothing.
 */
package unnamed;

public class CommPump {
    private boolean stopped;
    private ScheduleContainer sink;
    final ExecutionCounter pending = new ExecutionCounter();

    public CommPump(ScheduleContainer container) {
        sink = container;
    }

    private void pause(long interval) {
        try {
            Thread.sleep(interval);
        } catch (InterruptedException e) {
        }
    }

    public void start2() {
        new Thread("CommLibs") {
            @Override
            public void run() {
                while (stopped == false) {
                    deliver(pending);
                    pause(30L);
                }
            }
        }.start();
    }

    public void deliver(ExecutionCounter counter) {
        ScheduleContainer s = sink;
        if (s == null) {
            return;
        }
        synchronized (s.getLock()) {
            // The field is checked again under the lock because stop may null it between the first
            // read and acquiring the lock.
            if (sink != null) {
                s.dispatchAll(counter);
            }
        }
    }

    public void stop() {
        stopped = true;
        synchronized (sink.getLock()) {
            sink.clear();
            sink = null;
        }
    }

}
