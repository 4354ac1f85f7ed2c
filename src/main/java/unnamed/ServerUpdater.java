package unnamed;

// ServerUpdater updates the server list on the Session
//
public class ServerUpdater
{
  /**
   * Returns the same array when the server is already known with an unchanged state. Otherwise it
   * returns a new array sorted by state, reusing the existing ServerEntry objects.
   */
  public static ServerEntry[] updateServers(ServerEntry[] entries, int primary, ServerElement se)
  {
    // Element still to be merged; cleared once it matches a known server
    ServerElement merging = se;

    // Update state on any matching entry
    for (int i = 0, n = entries.length; i < n; i++) {
      Server current = entries[i].server;
      if (current.serverId == se.serverId) {
        if (current.state != se.state) {
          Log2.info("Session: updating server[" + current.serverId
            + "] state " + current.state + " to " + se.state);
          // The state is changed on the shared Server object, so the old array sees the change
          // too.
          current.state = se.state;
          merging = null;
        } else {
          // Nothing changed. Return original.
          return entries;
        }
        break;
      }
    }

    // primary must be a valid index. Its first address supplies the protocol, the preferred port
    // and the preferred domain for a new server.
    Server cp = entries[primary].server;

    // Reallocate an array of entries
    ServerEntry[] updated;
    Server[] servers;
    if (merging != null) {
      servers = new Server[entries.length + 1];
    } else {
      servers = new Server[entries.length];
    }

    // If we have a new element then append it
    if (merging != null) {
      // A new server takes the extra last slot, which the copy loop below never touches.
      servers[entries.length] = mergeServer(merging, cp);
      Log2.info("Session: merging " + servers[entries.length].toString());
    }

    // Write into the set of servers (might be extended)
    for (int i = 0; i < entries.length; ++i) {
      servers[i] = entries[i].server;
    }

    // Re-sort, since the state might have changed.
    servers = Server.sortByState(servers);

    updated = new ServerEntry[servers.length];

    for (int i = 0; i < servers.length; ++i) {
      // Reuse the existing entry for this server, if any
      for (int j = 0; j < entries.length; ++j) {
        if (servers[i].serverId == entries[j].server.serverId) {
          updated[i] = entries[j];
          break;
        }
      }

      // No existing entry has this server id, so this is the merged server and it gets a fresh
      // entry.
      if (null == updated[i]) {

        updated[i] = new ServerEntry();
        updated[i].server = servers[i];
      }
    }

    return updated;
  }

  public static Server mergeServer(ServerElement se, Server cp)
  {
    Server merging;

    // Build a server from the element, keeping the protocol of the
    // primary's first address and preferring its port and domain.

    ServerDefinition def = se.data;
    merging = new Server(se.serverId, se.state);
    merging.addresses = new Endpoint[1];
    Endpoint existing = cp.addresses[0];
    // Defaults to the first offered port, and switches to the primary's port if the element also
    // offers it. Requires at least one port.
    int port = def.ports[0];

    // Scan for new port
    for (int i = 0; i < def.ports.length; ++i) {
      if (def.ports[i] == existing.port) {
        port = def.ports[i];
      }
    }

    // Prefer an address in the same domain as the primary
    String subnet = getDomainSuffix(existing.host);

    // Scan for ips with same domain
    String address = null;
    for (int i=0; address == null && i < def.addresses.length; i++) {
      if (getDomainSuffix(def.addresses[i]).equals(subnet)) {
        address = def.addresses[i];
      }
    }

    // Couldn't find in same domain
    if(address == null) {
      // Requires at least one address.
      address = def.addresses[0];
    }

    merging.addresses[0] = new Endpoint(existing.protocol, address, port);

    return merging;
  }

  /**
   * Get the lower-cased part of a host name from its first dot on.
   * @param fqdn host name
   * @return domain suffix, starting with the dot
   */
  public static String getDomainSuffix(String fqdn){
      // For example, "Node1.Lan.Local" gives ".lan.local". A host without a dot gives -1, and
      // substring then throws.
      int start = fqdn.indexOf('.');
      return fqdn.substring(start).toLowerCase();
  }

}
