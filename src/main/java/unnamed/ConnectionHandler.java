package unnamed;

/**
 * connectTo takes an explicit candidate string, while connect takes none.
 */
public interface ConnectionHandler
{
    void connect();

    void connectTo(String candidate);

    void disconnect();
}
