/*
 * Start and stop lifecycle shared by the signaling interfaces, which all extend it.
 */
package com.pelvaro.gotomeeting.free.signaling;

public interface ISignalingComponent {

    public void startSignaling();

    public void stopSignaling();
}
