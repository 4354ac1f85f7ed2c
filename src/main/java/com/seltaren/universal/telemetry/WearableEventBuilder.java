package com.seltaren.universal.telemetry;

public class WearableEventBuilder {
	//Flags for events
	private boolean _leaveUsed;
	private boolean _muteUsed;

	//Wearable properties
	private String _hardwareModel;
	private String _hardwareMake;
	private String _hardwareName;
	private String _cpuAbi;
	private String _cpuAbi2;
	private String _osBuild;

	public WearableEventBuilder() {
		_leaveUsed = false;
		_muteUsed = false;
	}

	private synchronized void setHardwareModel(String hardwareModel) {
		_hardwareModel = hardwareModel;
	}

	private synchronized void setHardwareMake(String hardwareMake) {
		_hardwareMake = hardwareMake;
	}

	private synchronized void setHardwareName(String hardwareName) {
		_hardwareName = hardwareName;
	}

	private synchronized void setCpuAbi(String cpuAbi) {
		_cpuAbi = cpuAbi;
	}

	private synchronized void setCpuAbi2(String cpuAbi2) {
		_cpuAbi2 = cpuAbi2;
	}

	private synchronized void setOSBuild(String osBuild) {
		_osBuild = osBuild;
	}

	/**
	 * Store the wearable information
	 *
	 * @param info
	 */
	public synchronized void populateWearableInfo(String info) {
		if(info != null) {
			//Expected format: each item separated by a newline
			//Model
			//Make
			//Name
			//CPUAbi
			//CPUAbi2
			//OSBuild
			final String[] wearableInfo = info.split("\\n");
			setHardwareModel(wearableInfo[0]);
			setHardwareMake(wearableInfo[1]);
			setHardwareName(wearableInfo[2]);
			setCpuAbi(wearableInfo[3]);
			setCpuAbi2(wearableInfo[4]);
			setOSBuild(wearableInfo[5]);
		}
	}

	/**
	 * Send telemetry data for wearable usage. This entails generating a new event then sending it.
	 */
	public synchronized void sendWearableStatistics() {
		//Now send the stats.
		Telemetry.Event evt = Telemetry.createEvent(EventName.WEARABLE_USAGE);
		// Fields never filled by populateWearableInfo are null and are left out of the JSON.
		evt.add(PropertyName.WEARABLE_LEAVE_USED, _leaveUsed);
		evt.add(PropertyName.WEARABLE_MUTE_USED, _muteUsed);
		//Wearable device information
		evt.add(PropertyName.WEARABLE_DEVICE_NAME, _hardwareName);
		evt.add(PropertyName.WEARABLE_HARDWARE_MODEL, _hardwareModel);
		evt.add(PropertyName.WEARABLE_HARDWARE_MAKE, _hardwareMake);
		evt.add(PropertyName.WEARABLE_CPU_ABI, _cpuAbi);
		evt.add(PropertyName.WEARABLE_CPU_ABI_2, _cpuAbi2);
		evt.add(PropertyName.WEARABLE_OS_BUILD, _osBuild);
		Telemetry.send(evt);
	}

	/**
	 * Set the flag when "Leave Session" is used on a wearable
	 */
	public synchronized void setLeaveUsed() {
		_leaveUsed = true;
	}

	/**
	 * Set the flag when "Mute" is used on a wearable
	 */
	public synchronized void setMuteUsed() {
		_muteUsed = true;
	}
}
