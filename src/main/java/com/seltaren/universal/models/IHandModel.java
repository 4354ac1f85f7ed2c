package com.seltaren.universal.models;

/**
 * The local hand state changes only when the server confirms it, not when toggleHand is called.
 */
public interface IHandModel
{
    /**
     * onHandRaised fires only for the local participant's own setting.
     */
    interface IRaiseHandListener
    {
        // broadcast when raise hand ability is toggled
        void onRaiseHandAbilityToggled(boolean canRaiseHand);

        // broadcast when local participant raises or lowers hand
        void onHandRaised(boolean isHandRaised);
    }

    // Begins listening for RaiseHand updates
    void init();

    // Disconnects RaiseHand listeners
    void dispose();
    
    // Sends message to send command to server to toggle hand
    void toggleHand();

    // Returns whether hands can be raised
    boolean canRaiseHand();

    // register listener
    void registerListener(IHandModel.IRaiseHandListener listener);

    // unregister listener
    void unregisterListener(IHandModel.IRaiseHandListener listener);
}
