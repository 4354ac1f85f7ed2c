package com.seltaren.foundation.scheduler;

import com.seltaren.foundation.basicLogger.Log;

public final class Scheduler {

    /**
     * Created lazily by getScheduler.
     */
    private static Scheduler _scheduler = null;

    private long _maxSliceTime = 1000; // max scheduler execution time in ms
    private int _nextSchedule = 0; // index of next schedule to be executed
    /**
     * Indexed by task type; cancelSchedules resets it to two empty slots and registerSchedule
     * grows it.
     */
    private Schedule[] _registered = new Schedule[2];

    /**
     *  This is the main Scheduler constructor
     *  It is private to prevent several instances of the scheduler
     *  to co-exist impacting the system resources
     *  Host code SHOULD use getScheduler to get access to the scheduler
     *
     * @see Scheduler#getScheduler()
     */
    private Scheduler() {
        init();
    }

    /**
     * Called by the host code to get access to the scheduler
     *
     * @return scheduler instance
     */
    public static Scheduler getScheduler() {
        if (_scheduler == null)
            _scheduler = new Scheduler();
        return _scheduler;
    }

    /**
     * Initializes the scheduler, should be called by the host code at creation time
     * or if subsequently cleared by a call to cancelSchedules.
     * 
     * @see Scheduler#cancelSchedules()
     */
    public void init() {
        // Clears all schedules and tasks first, so calling init again reinstalls the two default
        // schedules with empty queues.
        cancelSchedules();
        registerSchedule(new TimerSchedule());
        // The callback task with a null argument only supplies the schedule's type and tag.
        registerSchedule(new Schedule(new CallbackTask(null)));
        
    }

    /**
     * When scheduler is run, this defines the max time the scheduler should run.
     * Defaults to 1000 ms; values below 10 ms are ignored.
     *
     * @param sliceTime max amount of time in ms the scheduler should run.
     */
    public void setMaxSliceTime(long sliceTime) {
        if (sliceTime >= 10)
            _maxSliceTime = sliceTime;
    }

    /**
     * Utility function to log scheduler statistics
     */
    public void logStat() {

        Schedule schedule;
        long tTime = 0;
        int tCount = 0;

        for (int i=0; i < _registered.length; i++) {
            schedule = _registered[i];
            if (schedule == null)
                continue;
            int c = schedule.getExeCount();
            tCount += c;
            long t = schedule.getExeTime();
            tTime += t;
            Log.info("Schedule["+ i +"] " + schedule.tag + ": "+ c +" tasks in "+ t +" ms, longest since last stat "+ schedule.getMaxTime());
        }
        Log.info("Scheduler: "+ tCount +" tasks in "+ tTime +" ms.");
    }

    /**
     * Indicates if the scheduler already contains a schedule with for the given type
     *
     * @param type task type, see Task.type
     * @return true if the given type is already registered into the scheduler.
     * A schedule has to be register prior queuing any task of the same type.
     */
    public boolean hasSchedule(int type) {
        // type must not be negative; a negative index throws.
        return _registered.length > type && _registered[type] != null;
    }

    /**
     * Register a schedule with the scheduler.
     * A schedule of an already registered type is rejected.
     *
     * @param schedule schedule to register
     */
    public void registerSchedule(Schedule schedule) {

        if (hasSchedule(schedule.type)) {
            Log.warn("Schedule["+ schedule.type +"] '"+ _registered[schedule.type].tag +"' already registered.");
            return;
        }

        // Counted before insertion, so count+1 is the new total for the log.
        int count = getNumOfSchedules();
        // Grows to exactly type+1 slots. For example, length 2 and type 5 give length 6, with
        // slots 2 to 4 left null.
        if (_registered.length <= schedule.type) {
            Schedule[] dump = new Schedule[schedule.type+1];
            System.arraycopy(_registered, 0, dump, 0, _registered.length);
            _registered = dump;
        }
        _registered[schedule.type] = schedule;
        count++;
        Log.debug("Register schedule "+ schedule.tag +" total="+ count);
    }

    /**
     * Submit a new task into the scheduler.
     * The task is added to the schedule registered for its type.
     * 
     * @param task 
     * @return true is the task could be scheduled, false otherwise.
     */
    public boolean schedule(Task task) {

        boolean ret = false;
        // Types without a schedule are refused and logged.
        Schedule schedule = task.type < _registered.length ? _registered[task.type] : null;
        if (schedule != null)
            ret = schedule.add(task);
        else
            Log.error("No schedule for task of type "+ task.type);
        return ret;
    }

    /**
     * Executes the pending tasks according to the maxSliceTime constraint.
     * Will execute the tasks by slices to ensure all schedules get executed.
     *
     * @see Scheduler#setMaxSliceTime(long)
     * @see Scheduler#schedule(Task)
     */
    public void run() {

        // no schedules
        if (_registered.length == 0)
            return;

        // Schedules run round-robin, starting where the previous call stopped.
        long now = System.currentTimeMillis();
        long end = now + _maxSliceTime;
        int exeIndex = _nextSchedule;

        // At least one schedule runs per call. A schedule's run is never interrupted, so one slow
        // schedule can overrun the slice.
        do {
            if (_registered[exeIndex] != null)
                _registered[exeIndex].run();
            exeIndex++;
            exeIndex = exeIndex == _registered.length ? 0: exeIndex;
        }
        while (exeIndex != _nextSchedule && System.currentTimeMillis() < end);

        // Resumes at the next schedule so later ones are not starved. For example, with three
        // schedules, next 1 and the deadline hit after schedule 1, the next call starts at 2.
        _nextSchedule = exeIndex;
    }

    /**
     * Cancel all the existing tasks in all schedules.
     */
    public void cancelTasks() {
        for (int exeIndex = 0; exeIndex < _registered.length; exeIndex++) {
            if (_registered[exeIndex] != null)
                _registered[exeIndex].cancelTasks();
        }
    }

    /**
     * Cancel all the schedules registered with the scheduler.
     * Note that after calling that method the scheduler may not be able to run properly unless
     * host code re-install new schedules.
     *
     * @see Scheduler#cancelTasks
     * @see Scheduler#init
     */
    public void cancelSchedules() {
        // Tasks are cancelled while the old schedules are still reachable.
        cancelTasks();

        int count = getNumOfSchedules();
        if (count > 0) {
            Log.warn("Removing "+ count +" schedules.");
        }
        // After this, run executes nothing until schedules are registered again.
        _registered = new Schedule[2];
        _nextSchedule = 0;
    }

    /**
     * Get the number of schedule installed into the scheduler
     *
     * @return schedule count
     */
    public int getNumOfSchedules() {
        int out = 0;
        for (int exeIndex = 0; exeIndex < _registered.length; exeIndex++) {
            if (_registered[exeIndex] != null) out++ ;
        }
        return out;
    }

    /**
     * Get the overall count of pending tasks
     *
     * @return task count
     */
    public int getNumOfTasks() {
        int out = 0;
        for (int exeIndex = 0; exeIndex < _registered.length; exeIndex++) {
            // getSize also purges tasks that left state 1, so counting changes the queues.
            if (_registered[exeIndex] != null) out += _registered[exeIndex].getSize();
        }
        return out;
    }
}
