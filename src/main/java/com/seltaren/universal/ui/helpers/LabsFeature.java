/*
 * Lists experimental features, each pairing a lookup key with a flag for whether it needs a
 * preview; both entries set that flag to true.
 */
package com.seltaren.universal.ui.helpers;

public enum LabsFeature
{
	DIALOUT("LABS_FEATURE_DIAL_OUT", true),
    CAMERA_SHARING("LABS_FEATURE_CAMERA_SHARING", true),;
    
    private String  _key;
    private boolean _needsPreview;
    
    private LabsFeature(String key, boolean needsPreview)
    {
        _key = key;
        _needsPreview = needsPreview;
    }
    
    public String getKey()
    {
        return _key;
    }

    public boolean needsPreview()
    {
        return _needsPreview;
    }
}
