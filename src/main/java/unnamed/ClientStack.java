package unnamed;

/**
 * A Stack2 that also exposes its channel and a connect call.
 */
public interface ClientStack extends Stack2 {
   ChannelId getChannel();
   void connect();
}
