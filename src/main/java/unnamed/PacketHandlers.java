/*
 * Registry preloaded with pull, push, timer and callback schedules, registered in that order.
 */
package unnamed;

public class PacketHandlers extends ScheduleRegistry {
    public PacketHandlers() {
        register(new PullSchedule());
        register(new PushSchedule());
        register(new TimerSchedule());
        register(new CallbackSchedule());
    }
}
