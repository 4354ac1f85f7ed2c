package unnamed;

/**
 * The features this machine supports. A setting that is absent counts as supported.
 */
public class MachineSupport {
    
    public XmlStruct settings = null;
    
    public MachineSupport() {
        // Every setting is given here, so the absent-means-supported rule only matters after
        // setSettings.
        settings = new XmlStruct(new DefaultXmlBuilderFactory());
        // does this machine support presenter
        settings.setBoolean("MachineSupportsPresenter", false);
        settings.setBoolean("MachineSupportsOrganizer", true);
        settings.setBoolean("MachineSupportsMouseKeyboardControl", false);
        // chat
        settings.setBoolean("MachineSupportsChat", true);
        // talk
        settings.setBoolean("MachineSupportsTalk", true);
        // q and a
        settings.setBoolean("MachineSupportsQandA", false);
        // Tool to allow annotation of presenter screen
        settings.setBoolean("MachineSupportsPresenterAnnotation", false);
        // Tool to allow annotation of attendee screen 
        settings.setBoolean("MachineSupportsAttendeeAnnotation", false);
        settings.setBoolean("MachineSupportsApproval", false);
        settings.setBoolean("MachineSupportsAttentiveness", false);
        settings.setBoolean("MachineSupportsScreenEpoch", false);
        settings.setBoolean("MachineSupportsReporting", false);
        // Tool that allows creating a poll
        settings.setBoolean("MachineSupportsPoll", true);
        // Tool that allows raising hand
        settings.setBoolean("MachineSupportsRaisedHand", true);
        settings.setBoolean("MachineSupportsViewAL", true);
    }

    /**
     * Absent counts as supported; present returns the stored value.
     */
    private boolean isSupported(final String settingName) {
        return !settings.hasMember(settingName) || settings.getBoolean(settingName);
    }
    
    public XmlStruct getSettings() {
        return settings;
    }
    
    /**
     * Replaces all settings at once; any feature the new struct lacks becomes supported.
     */
    public void setSettings(XmlStruct newSettings) {
        settings = newSettings;
    }
    
    public boolean supportsPresenter() {
        // can do presenting services
        return isSupported("MachineSupportsPresenter");
    }
    
    public boolean supportsOrganizer() {
        // can do organizer services
        return isSupported("MachineSupportsOrganizer");
    }
    
    public boolean supportsChat() {
        // can do chat services
        return isSupported("MachineSupportsChat");
    }
    
    public boolean supportsViewAL() {
        // can do view AL
        return isSupported("MachineSupportsViewAL");
    }
    
}
