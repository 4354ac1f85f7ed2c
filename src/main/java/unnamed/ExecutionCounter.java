/*
 * Accumulates the number of tasks that each TaskSchedule.dispatch pass runs.
 */
package unnamed;

public class ExecutionCounter {
    private int count = 0;

    public void add(int num) {
        this.count += num;
    }
}
