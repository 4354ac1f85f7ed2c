// Plain stand-in for the WebRTC media engine (org.webrtc): the served builds carry only native code.
// A capturer exists for a camera of the device (android.hardware.Camera) that matches its name.
package org.webrtc;

import android.hardware.Camera;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCapturer {

    private static final Pattern NAME = Pattern.compile("Camera (\\d+), Facing (front|back), Orientation (\\d+)");

    private final String _name;

    private VideoCapturer(String name) {
        _name = name;
    }

    /** Null unless the device has a camera with this index, facing and orientation. */
    public static VideoCapturer create(String deviceName) {
        Matcher m = NAME.matcher(deviceName);
        if (!m.matches()) {
            return null;
        }
        int index = Integer.parseInt(m.group(1));
        if (index >= Camera.getNumberOfCameras()) {
            return null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        int facing = m.group(2).equals("front") ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        if (info.facing != facing || info.orientation != Integer.parseInt(m.group(3))) {
            return null;
        }
        return new VideoCapturer(deviceName);
    }
}
