/*
 * A model component that starts signaling, exposes its signaling component, and is disposed.
 */
package com.pelvaro.gotomeeting.free.datamodel;

import com.pelvaro.gotomeeting.free.signaling.ISignalingComponent;

public interface IModelComponent {

    void startSignaling();

    void dispose();

    ISignalingComponent getSignalingComponent();
}
