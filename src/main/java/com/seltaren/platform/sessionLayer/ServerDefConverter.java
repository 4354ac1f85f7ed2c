package com.seltaren.platform.sessionLayer;

import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.foundation.utils.ServerDef;
import com.seltaren.foundation.utils.ServerUrl;
import com.seltaren.foundation.utils.TextUtil;

import java.util.Vector;

/**
 * Turns MCS descriptions into ServerDef entries and merges them into the current server list.
 */
public class ServerDefConverter {

	/**
	 * Merges MCS element into server list and returns newly created server list
	 * @param servers List of servers from original server definition
	 * @param preferred Index of preferred server in the list
	 * @param el MCSElement to convert and merge into result server list
	 */
	public static ServerInfo[] merge(ServerInfo[] servers, int preferred, MCSElement el) 
	{
		ServerInfo[] newList = null;
		ServerDef[] sevList = null;
		int count = servers.length;
		
		// EP already knew about MCS but update and save server delta if needed.
		for (int i = 0; i < count; i++) {
			ServerDef sd = servers[i].server;
			if (sd.id == el.serverId) {
				// With the same id and state the input array itself is returned, not a copy.
				if (sd.state == el.state) // no change, return existing list
					return servers; 
				
				Log.info("Session: updating server[" + sd.id + "] state " + sd.state + " to " + el.state);
				sd.state = el.state;
				el = null; // Prevent from being added to the list 
				break;
			}
		}

		// preferred must index into servers; its first URL supplies the protocol and the port
		// preference for a new entry.
		ServerDef preferredSD = servers[preferred].server;	
		int sc = el == null ? count : count + 1;
		sevList = new ServerDef[sc];
		if (el != null) {
			// convert and merge 
		  sevList[count] = mkServerDef(el, preferredSD);
		  Log.info("Session: merging " + sevList[count].toString());
		}
			
		for (int i = 0; i < count; i++)
			sevList[i] = servers[i].server;
		
		// The organized list is matched back to the originals by id, not by position.
		sevList = ServerDef.organize(sevList);
		newList = new ServerInfo[sevList.length];
		for (int i = 0; i < sevList.length; i++) {
			// Existing ServerInfo objects are reused by id; only ids not found get a new
			// ServerInfo.
			for (int j = 0; j < count; j++) {
				if (sevList[i].id == servers[j].server.id) {
					newList[i] = servers[j];
					break;
				}
			}
			if (newList[i] == null) {
				newList[i] = new ServerInfo();
				newList[i].server = sevList[i];
			}
		}
		servers = newList;	
		return servers;
	}


	/**
	 * Converts MCS element to ServerDef instance
	 * @param el MCS element to be converted
	 * @param gwServer ServerDef describing gateway server, where MCS provided by
	 */
	public static ServerDef mkServerDef(MCSElement el, ServerDef gwServer) {

		ServerDef server = new ServerDef(el.serverId, el.state);
		ServerUrl gwServerUrl = gwServer.urlList[0];
		ServerDefinition srvAddresses = el.externalAddresses;
		// Takes the gateway's port if the MCS offers it, else the first port; ports must hold at
		// least one entry.
		int port = srvAddresses.ports[0];
		for (int i = 0; i < srvAddresses.ports.length; i++) {
			if (srvAddresses.ports[i] == gwServerUrl.port)
				port = srvAddresses.ports[i];
		}

		Vector domainNames = new Vector();
		Vector IPs = new Vector();
		for (int i = 0; i < srvAddresses.addresses.length; i++) {
			String addr = srvAddresses.addresses[i];
			// Empty addresses are skipped; the rest split into numeric IPv4 addresses and host
			// names.
			if (addr.length() != 0) {
				if (isNumericIP(addr))
					IPs.addElement(addr);
				else
					domainNames.addElement(addr);
			}
		}
		String probeAddr = null;

		// find probe address first among all possible addresses, probeAddr initially is null
		String gwDomain = getDomain(gwServerUrl.address);
		// Probe address priority is a host name in the gateway's domain, then the first IP, then
		// the first host name, then serverName. Example: gateway a.x.com picks b.x.com over
		// 10.0.0.1.
		for (int i = 0; probeAddr == null && i < domainNames.size(); i++) {
			String name = domainNames.elementAt(i).toString();
			if (getDomain(name).equals(gwDomain))
				probeAddr = name;
		}
		if (probeAddr == null && IPs.size() > 0)
			probeAddr = IPs.firstElement().toString();
		if (!domainNames.isEmpty() && probeAddr == null)
			probeAddr = domainNames.firstElement().toString();

		if (probeAddr == null) // all else failed, use human readable name...
			probeAddr = el.serverName;

		server.urlList = new ServerUrl[1];
		server.urlList[0] = new ServerUrl(gwServerUrl.protocol, probeAddr, port);						
		return server;
	}

	/**
	 * Checks if host name represents a valid IP address
	 * @param host Host name to be checked	
	 * @return True if host name represents a valid IP
	 */
	public static boolean isNumericIP(String host) {
		boolean res = false;
		String[] values = TextUtil.split(host, ".");
		if (values.length == 4) { // IP number is 4 values 0..255, separated by dots
			for (int i = 0; i < values.length; i++) {
				try {
					// Empty or non-numeric parts fail parsing and reject the host.
					int val = Integer.parseInt(values[i]);
					if (val < 0 || val > 255)
						return false;
				} catch (Exception e) {
					return false;
				}
			}
			res = true;
		}
		return res;
	}

	/**
	 * Gets domain name from host name
	 * @param name Name of the host
	 * @return Domain name for the host
	 */
	public static String getDomain(String name) {
		int p = name.indexOf('.');
		// The domain keeps its leading dot and is lower-cased, so Host.Example.COM gives
		// .example.com.
		String dom = p < 0 ? "" : name.substring(p).toLowerCase();
		return dom;
	}
}
