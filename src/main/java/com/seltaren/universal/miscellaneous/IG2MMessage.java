package com.seltaren.universal.miscellaneous;

/** <p>It's a G2M message interface.
*  <p>An IG2MMessage instance can be used to pass messages received
*  from a G2M Service to its listeners.
 */
public interface IG2MMessage {

}
