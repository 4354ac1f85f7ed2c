/*
 * Describes one server in a server update. fromStream reads a new instance and wraps failures in
 * CryptoException. Versions above 17 read a name and byte-sized state, loadRole and ffoRole. Older
 * versions read ints and no name, so name stays null. A ServerDefinition follows in both formats.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public 
class ServerElement 
{
    public int serverId;
    public String name;
    public int state;
    public int capacity;
    public int loadRole;
    public int ffoRole;
    public ServerDefinition data;
    
    public static 
    ServerElement fromStream(int version, DataInput input) 
    {
        ServerElement element = new ServerElement();
        try {
            element.readFields(version, input);
        }
        catch (Exception exception) {
            throw new CryptoException(element, "create", exception);
        }

        return element;
    }

    /**
     * Field order and widths must match the sender's version exactly; an IOException is wrapped in
     * CryptoException.
     */
    public 
    void readFields(int version, DataInput input) 
    {
        try 
        {
            serverId = input.readInt();

            if (version > 17) 
            {
                name = ServerDefinition.readString(input);
                state = input.readByte();
                capacity = input.readInt();
                loadRole = input.readByte();
                ffoRole = input.readByte();
            }
            else 
            {
                state = input.readInt();
                capacity = input.readInt();
                loadRole = input.readInt();
                ffoRole = input.readInt();
            }

            data = 
                ServerDefinition.read(version, input);
        }
        catch (IOException e)
        {
            throw new CryptoException(this, "deserialize", e);
        }
    }
    
    @Override
    public 
    String toString() 
    {
        return 
        "MCSElement = " + 
        "id:" + serverId + ' ' + 
        "name:" + name + ' ' + 
        "state:" + state + ' ' + 
        "capacity:" + capacity + ' ' + 
        "loadRole:" + loadRole + ' ' + 
        "ffoRole:" + ffoRole + ' ' + 
        data;
    }
}
