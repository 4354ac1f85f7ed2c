package com.pelvaro.gotomeeting.free.signaling;

public interface ISignalingDataModel extends ISignalingComponent {

	//process:
	//post authentication token to datamodel
	//listen for authenticated / authentication fail
	//if success, start signaling

    public interface Listener {

        public void onConnectedToSession();
        public void onDisconnectedFromSession();
        public void onAuthenticated();
        public void onAuthenticationFailed();
	}

	/**
	 * The result arrives as onAuthenticated or onAuthenticationFailed. Signaling should start only
	 * after success.
	 */
	public void authenticate();
}
