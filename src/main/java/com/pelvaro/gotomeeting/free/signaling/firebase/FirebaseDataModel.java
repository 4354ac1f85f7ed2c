/*
 * Session-level Firebase access. authenticate signs in with a custom token and reports the result
 * to the listener. startSignaling watches Firebase's .info/connected flag and turns each value
 * into a connected or disconnected callback. stopSignaling removes that watch and signs out.
 */
package com.pelvaro.gotomeeting.free.signaling.firebase;

import android.util.Log;

import com.pelvaro.gotomeeting.free.signaling.ISignalingDataModel;
import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.FirebaseException;
import com.firebase.client.ValueEventListener;

//This class represents the data at the "session" level in firebase.
public class FirebaseDataModel implements ISignalingDataModel, IFirebaseComponent {

    private static final String INFO = ".info";
    private static final String TAG = "FirebaseDM";
    private static final String CONNECTED = "connected";

    private ISignalingDataModel.Listener _listener;
    private Firebase _firebaseReference;
    private String _authToken;
	private ValueEventListener _connectionValueListener;

    public FirebaseDataModel(String url, String authToken, Listener listener)
    {
        _authToken = authToken;
		_listener = listener;
        // getRoot means the url's path is dropped and every child path is built from the database
        // root.
        _firebaseReference = new Firebase(url).getRoot();
    }



    @Override
    public void authenticate()
    {
    	/* Authenticate to firebase backend... */
    	_firebaseReference.authWithCustomToken(_authToken, new AuthenticationResponseListener());
    }

    @Override
    public Firebase getFirebaseRef()
    {
    	return _firebaseReference;
    }

	@Override
	public void startSignaling()
	{
		_connectionValueListener = new ConnectionValueListener();
		// .info/connected is Firebase's client-side connection flag. The listener fires once with
		// the current value and then on each change, so a disconnected callback may come before
		// the first connect.
		_firebaseReference.child(INFO).child(CONNECTED).addValueEventListener(_connectionValueListener);
	}

	@Override
	public void stopSignaling()
	{
		// Removes the exact listener instance created in startSignaling, then signs the client
		// out.
		_firebaseReference.child(INFO).child(CONNECTED).removeEventListener(_connectionValueListener);

		//unauthenticate the session
		_firebaseReference.unauth();
	}



	private class ConnectionValueListener implements ValueEventListener
	{

		@Override
		public void onDataChange(DataSnapshot dataSnapshot)
		{
			//the value may be null, which is treated as disconnected
			Boolean connected = dataSnapshot.getValue(Boolean.class);

			if(connected != null && connected) {
				_listener.onConnectedToSession();
			} else {
				_listener.onDisconnectedFromSession();
			}
		}

		/**
		 * Cancellation is ignored, so the listener gets no callback when this watch is cancelled.
		 */
		@Override
		public void onCancelled(FirebaseError firebaseError)
		{
		}
	}

	private class AuthenticationResponseListener implements Firebase.AuthResultHandler
    {
		@Override
		public void onAuthenticated(AuthData authData)
        {
			/* Authenticated successfully with payload authData */
			Log.d(TAG, "successfully authenticated");
			// The auth result is reported only through these callbacks, so the caller decides when
			// to call startSignaling after success.
			_listener.onAuthenticated();
		}

		@Override
        public void onAuthenticationError(FirebaseError firebaseError)
        {
			/* Authenticated failed with error firebaseError */
			Log.e(TAG, "Failed to authenticate to Firebase!", new FirebaseException("Failed to authenticate"));
			_listener.onAuthenticationFailed();
		}
	}

}
