/*
 * Pairs a current and an initial mute state, both starting as eUnmuted.
 */
package unnamed;

public class MuteStatus {
   public MuteState mute;
   public MuteState initialMute;

   public MuteStatus() {
      mute = MuteState.eUnmuted;
      initialMute = MuteState.eUnmuted;
   }   
}
