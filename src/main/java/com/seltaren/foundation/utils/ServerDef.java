package com.seltaren.foundation.utils;

import com.seltaren.foundation.basicLogger.Log;

import java.util.Random;
import java.util.Vector;

/**
 * Defines a Server in a cluster. Each server has an id and a state defined
 * by one of the state constants found below.
 */
public class ServerDef
{

  /**  The ID of this ServerDef */
  public int id;

  /**
   * organize uses eInvalid through eOnline, 0 to 2, directly as bucket indexes, and isValid
   * accepts 0 through eDead.
   */
  public static final int eInvalid = 0;
  public static final int eBooting = 1;
  public static final int eOnline = 2;
  public static final int eDraining = 3;
  public static final int eDead = 4;

  /** The state of this ServerDef */
  public int state;

  public ServerUrl[] urlList = null;

  /**
   * Basic constructor.
   * @param id
   * @param state
   */
  public ServerDef (int id, int state)
  {
    this.id = id;
    this.state = state;
  }

  /**
   * Debugging purposes
   */
  public String toString()
  {
    return "server[" + id + "]: state=" + state + " "
        + TextUtil.arrayToString (urlList);
  }

  /**
   * Checks if the server queue element is valid.
   */
  public boolean isValid()
  {
    // Ids must be positive.
    if (id <= 0) {
      return false;
    }
    if ( (state < 0) || (state > eDead)) {
      return false;
    }
    // There must be at least one url.
    if ( (urlList == null) || (urlList.length == 0)) {
      return false;
    }
    // Extra urls only produce a warning; every url is still checked below.
    if (urlList.length > 1) {
      Log.warn ("Only one server address/port combination is accepted.");
    }
    for (int i = 0; i < urlList.length; ++i) {
      if (!urlList[i].isValid()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Organize a set of servers such that they are ordered in the following order:
   * All online servers first, then booting, then invalid. Draining and dead
   * servers are left out.
   * When servers are at par, they are randomly ordered.
   *
   * @param servers list of servers
   * @return a modified reordered server list.
   */
  public static ServerDef[] organize (ServerDef[] servers)
  {
    // One bucket per state from eInvalid to eOnline.
    Vector equal = new Vector();
    // init the vector of server with size as the state.
    for (int i = 0; i <= eOnline; ++i) {
      equal.addElement (new Vector());
    }
    // Now only create a vector with valid items.
    int count = 0;
    for (int i = 0; i < servers.length; ++i) {
      if (servers[i].state > eOnline) {   // Skip draining and dead hosts.
        continue;
      }
      // Random placement inside a bucket gives the random order among servers in the same state.
      insertRandom ( (Vector) equal.elementAt (servers[i].state), servers[i]);
      ++count;
    }

    // Now construct the new array from the vector.
    ServerDef[] updates = new ServerDef[count];
    int offset = 0;
    // scan through each state
    for (int i = eOnline; i >= 0; --i) {
      Vector level = (Vector) equal.elementAt (i);
      // Copy it into the array.
      for (int k = 0; k < level.size(); ++k) {
        updates[offset] = (ServerDef) level.elementAt (k);
        ++offset;
      }
    }
    return updates;
  }

  private static Random _rnd = new Random();

  /**
   * Utility used to insert the incoming item randomly into the vector.
   * @param vect - vector in question
   * @param obj - object to be inserted
   */
  public static void insertRandom (Vector vect, Object obj)
  {
    // nextInt(size + 1) allows any position including the end, so every ordering of a bucket is
    // equally likely.
    int position = _rnd.nextInt (vect.size() + 1);
    vect.insertElementAt (obj, position);
  }
}
