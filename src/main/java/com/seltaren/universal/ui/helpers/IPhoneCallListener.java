/*
 * Callback receiving phone state changes as ringing, off-hook or idle.
 */
package com.seltaren.universal.ui.helpers;

public interface IPhoneCallListener
{
	public enum PhoneState {
		RINGING,
		OFFHOOK,
		IDLE
	};

	public void handlePhoneCall(PhoneState phoneState);
}
