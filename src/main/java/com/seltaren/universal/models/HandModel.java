/*
 * Tracks whether hands may be raised and whether the local participant's hand is raised, both fed
 * by shared-settings events once init subscribes to the two setting names. toggleHand only
 * publishes the opposite of the cached state. The cached hand flag changes when a setting event
 * for my participant id arrives, which also shows a toast and notifies listeners. A global event
 * sets the permission flag and notifies listeners. Toggling and handling hand events both hold the
 * same lock, so they do not interleave.
 */
package com.seltaren.universal.models;

import android.widget.Toast;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.sharedlib.sharedsettings.ISharedSettingsListener;
import com.seltaren.sharedlib.sharedsettings.ISharedSettingsMgr;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.miscellaneous.SharedSettingsMgrSingleton;
import com.seltaren.universal.miscellaneous.SharedSettingsPublisher;
import com.seltaren.universal.util.ListenersManager;

public class HandModel implements IHandModel, ISharedSettingsListener
{
    /**
     * Setting names subscribed to in init and removed in dispose.
     */
    private static final String RAISEDHAND = "RaisedHand";
    private static final String CAN_RAISE_HAND = "AllCanRaiseHand";

    private static IHandModel _instance;

    private ListenersManager<IRaiseHandListener> _listenersManager;
    private boolean _canRaiseHand;
    /**
     * Boxed, but set to false in the constructor, so the negation in toggleHand has a value to
     * unbox.
     */
    private Boolean _isHandRaised;
    private final Object _handLock = new Object();

    private HandModel()
    {
        _listenersManager = new ListenersManager<IRaiseHandListener>();
        _canRaiseHand = false;
        _isHandRaised = false;
    }

    public synchronized static IHandModel getInstance()
    {
        if (_instance == null)
        {
            _instance = new HandModel();
        }

        return _instance;
    }

    @Override
    public boolean canRaiseHand()
    {
        return _canRaiseHand;
    }

    @Override
    public void init()
    {
        ISharedSettingsMgr sharedSettingsMgr = SharedSettingsMgrSingleton.getInstance();
        sharedSettingsMgr.addListener(CAN_RAISE_HAND, this);
        sharedSettingsMgr.addListener(RAISEDHAND, this);
    }

    @Override
    public void dispose()
    {
        // Listeners are removed only while a session exists; otherwise the settings manager is not
        // touched.
        if (MCSConnector.getInstance().sessionExists())
        {
            ISharedSettingsMgr sharedSettingsMgr = SharedSettingsMgrSingleton.getInstance();
            sharedSettingsMgr.removeListener(CAN_RAISE_HAND);
            sharedSettingsMgr.removeListener(RAISEDHAND);
        }
    }

    @Override
    public void toggleHand()
    {
        synchronized (_handLock)
        {
            // The cached flag is not changed here; it updates only when the setting event for my
            // id comes back.
            SharedSettingsPublisher.getInstance().publishRaiseHand(!_isHandRaised);
        }
    }

    @Override
    public void registerListener(IRaiseHandListener listener)
    {
        _listenersManager.registerListener(listener);
    }

    @Override
    public void unregisterListener(IRaiseHandListener listener)
    {
        _listenersManager.unregisterListener(listener);
    }

    @Override
    public void newGlobalSettingEvent(String name, ECContainer config)
    {
        // the name is not used
        _canRaiseHand = config.getBool("Value");

        // Every listener is called on each event, even when the permission value did not change.
        for (IRaiseHandListener listener : _listenersManager)
        {
            if (listener != null)
            {
                listener.onRaiseHandAbilityToggled(_canRaiseHand);
            }
        }
    }

    @Override
    public void newSettingEvent(String name, int participantId, ECContainer config)
    {
        synchronized (_handLock)
        {
            int myId = AttendeeListModel.getInstance().getMyId();
            // Events for other participants are ignored.
            if (participantId == myId)
            {
                // Any non-zero Value counts as raised: 1 gives true, 0 gives false.
                _isHandRaised = (config.getInt("Value") != 0);

                G2MApplication.getApplication().showToastOnUIThread(
                        _isHandRaised ? R.string.Hand_Raised_Toast : R.string.Hand_Lowered_Toast,
                        Toast.LENGTH_SHORT);

                for (IRaiseHandListener listener : _listenersManager)
                {
                    if (listener != null)
                    {
                        listener.onHandRaised(_isHandRaised);
                    }
                }
            }
        }
    }

    @Override
    public void sharedSettingsEnabled()
    {
    }
}
