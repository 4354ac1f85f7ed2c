/*
 * Keeps the signed-in user's per-session state in one lazily created shared instance: user id,
 * role, first-organizer flag, video session handle and screen-sharing support. Role changes and
 * screen-view changes are forwarded to registered listeners. Callers get the instance through
 * getInSessionModel, register listeners, then set values. A role change fires onUserRoleUpdated
 * only when the new role differs from the old one, while setCanViewScreen notifies on every call
 * and stores nothing. reInitialize resets the stored values but leaves the listener list in place.
 */
package com.seltaren.universal.models;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.universal.networking.rest.IVideoSession;
import com.seltaren.universal.util.ListenersManager;

import java.util.Iterator;

/**
 * Singleton implementation of IInSessionModel.
 */
public class InSessionModel implements IInSessionModel
{	
	
    //internal handle to self-instance
	private static IInSessionModel _model;
    
	//list of listeners of the data model
	private ListenersManager<IInSessionModelListener> _sessionModelListeners;

    //is screen sharing supported or not
	private boolean _bScreenSharingSupported = true;    
	
	private String _userId;
	
	private UserRole _userRole;
	
	private boolean _isFirstOrganizer;

	private IVideoSession _videoSession;

	//Hidden ctor
	private InSessionModel() {};	
	
	//internal creation method
    public static synchronized IInSessionModel getInSessionModel()
    {
        // The check and the creation both run under the class lock taken by synchronized, so
        // concurrent first calls still produce a single instance.
        if (_model == null)
        {
            _model = new InSessionModel();
        }

        return _model;
    }
	
	public void unregisterListener(IInSessionModelListener listener)
	{
		// The manager is created only on the first registration, so an unregister call that comes
		// before any registration does nothing instead of dereferencing null.
		if (_sessionModelListeners != null)
		{
			_sessionModelListeners.unregisterListener(listener);
		}
	}
	
	public void registerListener(IInSessionModelListener listener)
	{
		if(_sessionModelListeners == null)
		{
			_sessionModelListeners = new ListenersManager<IInSessionModelListener>();
		}
		
		_sessionModelListeners.registerListener(listener);
	}
	
	public String getUserId()
	{
		return _userId;
	}
	
	public void setUserId(String id)
	{
		_userId = id;
	}
	
	public void setUserRole(UserRole role)
    {
        // Setting the same role again, including null over null, stores nothing and notifies no
        // one.
        if (_userRole != role)
        {
            _userRole = role;
            if (_sessionModelListeners != null)
            {
                // The loop holds the manager's monitor while it runs. Listeners are not passed the
                // new role, so they must call getUserRole to learn it.
                synchronized (_sessionModelListeners)
                {
                    Iterator<IInSessionModelListener> iter = _sessionModelListeners.iterator();
                    while (iter.hasNext())
                    {
                        IInSessionModelListener listener = iter.next();
                        // Null entries in the manager are skipped rather than invoked.
                        if (listener != null)
                        {
                            listener.onUserRoleUpdated();
                        }
                    }
                }
            }
        }
	}
	
	public UserRole getUserRole()
	{
		return _userRole;
	}
	
	public boolean isInSession( )
	{
		boolean retVal = false;
		
		G2MApplication.EnumApplicationState appState = G2MApplication.getApplicationState();
		
		// Only the Hallway and WaitingRoom application states count as in session; any other state
		// gives false.
		if (appState.equals(G2MApplication.EnumApplicationState.Hallway) ||
            appState.equals(G2MApplication.EnumApplicationState.WaitingRoom))
		{
			retVal =  true;
		}

		return retVal;
	}
	
	/**
	 * To keep track of the organizer 
	 */
	public boolean isFirstOrganizer()
	{
		return _isFirstOrganizer;
	}
	
	public void setIsFirstOrganizer(boolean yesOrNo)
	{
		_isFirstOrganizer = yesOrNo;
	}
	
	/**
	 * The flag is only relayed to the current listeners and never kept, so a listener registered
	 * later does not learn the last value.
	 */
	public void setCanViewScreen(boolean canView)
	{
		if (_sessionModelListeners != null)
		{
			synchronized (_sessionModelListeners)
			{
				Iterator<IInSessionModelListener> iter = _sessionModelListeners.iterator();
				while (iter.hasNext())
				{
					IInSessionModelListener listener = iter.next();
					if (listener != null)
					{
						listener.onCanViewScreenChanged(canView);
					}
				}
			}
		}
	}
	
    /**
     * This flag is read and written under the instance lock, unlike the other fields.
     */
    public synchronized void setScreenSharingSupported(boolean aFlag)
    {
        _bScreenSharingSupported = aFlag;
    }    
	
    public synchronized boolean isScreenSharingSupported()
    {
        return _bScreenSharingSupported;
    }

    public void setVideoSession(IVideoSession aSession)
    {
    	_videoSession = aSession;
    }
    
    public IVideoSession getVideoSession()
    {
    	return _videoSession;
    }
    
    /**
     * Screen sharing goes back to its default of true, the other fields return to null or false,
     * and registered listeners are kept.
     */
    public void reInitialize() {
        _userId = null;
        _userRole = null;
        _isFirstOrganizer = false;
        _videoSession = null;
        _bScreenSharingSupported = true;        
    }
}
