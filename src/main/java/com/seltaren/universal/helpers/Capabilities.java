package com.seltaren.universal.helpers;

import com.seltaren.foundation.utils.ECContainer;

/**
 * The capabilities of a machine govern what features this client
 * supports.
 */
public class Capabilities
{

    /**
     * These strings are the container keys. isCapable looks them up by exact name, so renaming one
     * makes its flag read as missing, which counts as supported.
     */
    private static final String G2M_MACHINESUPPORTS_MOUSEKEYBOARDCONTROL = "MachineSupportsMouseKeyboardControl";
    private static final String G2M_MACHINESUPPORTS_APPROVAL = "MachineSupportsApproval";
    private static final String G2M_MACHINESUPPORTS_ATTENTIVENESS = "MachineSupportsAttentiveness";
    private static final String G2M_MACHINESUPPORTS_PRESENTERANNOTATION = "MachineSupportsPresenterAnnotation";
    private static final String G2M_MACHINESUPPORTS_ATTENDEEANNOTATION = "MachineSupportsAttendeeAnnotation";
    private static final String G2M_MACHINESUPPORTS_REPORTING = "MachineSupportsReporting";
    private static final String G2M_MACHINESUPPORTS_SCREENEPOCH = "MachineSupportsScreenEpoch";
    private static final String G2M_MACHINESUPPORTS_TALK = "MachineSupportsTalk";
    private static final String G2M_MACHINESUPPORTS_QANDA = "MachineSupportsQandA";
    private static final String G2M_MACHINESUPPORTS_POLL = "MachineSupportsPoll";
    private static final String G2M_MACHINESUPPORTS_CHAT = "MachineSupportsChat";

    public static final String G2M_MACHINE_SUPPORTS = "MachineSupports";

    public static final String G2M_MACHINESUPPORTS_ORGANIZER = "MachineSupportsOrganizer";

    private static final String G2M_MACHINESUPPORTS_PRESENTER = "MachineSupportsPresenter";
    private static final String G2M_MACHINESUPPORTS_RAISEDHAND = "MachineSupportsRaisedHand";
    private static final String G2M_MACHINESUPPORTS_VIEWAL = "MachineSupportsViewAL";
    /**
     * Public and replaceable through setCapabilities; every query throws NullPointerException if
     * it is null.
     */
    public ECContainer _container = null;

    /**
     * Use default constructor of this class to create new capability instance 
     */
    public Capabilities()
    {
        // Every key is written explicitly, because a key absent from the container reads as
        // supported. Organizer, chat, talk, poll, raised hand and view attendee list default to
        // on; everything else defaults to off.
        _container = new ECContainer();
        _container.setBool(G2M_MACHINESUPPORTS_PRESENTER, false);
        _container.setBool(G2M_MACHINESUPPORTS_ORGANIZER, true);
        _container.setBool(G2M_MACHINESUPPORTS_MOUSEKEYBOARDCONTROL, false);
        _container.setBool(G2M_MACHINESUPPORTS_CHAT, true);
        _container.setBool(G2M_MACHINESUPPORTS_TALK, true);
        _container.setBool(G2M_MACHINESUPPORTS_QANDA, false);
        _container.setBool(G2M_MACHINESUPPORTS_PRESENTERANNOTATION, false);
        _container.setBool(G2M_MACHINESUPPORTS_ATTENDEEANNOTATION, false);
        _container.setBool(G2M_MACHINESUPPORTS_APPROVAL, false);
        _container.setBool(G2M_MACHINESUPPORTS_ATTENTIVENESS, false);
        _container.setBool(G2M_MACHINESUPPORTS_SCREENEPOCH, false);
        _container.setBool(G2M_MACHINESUPPORTS_REPORTING, false);
        _container.setBool(G2M_MACHINESUPPORTS_POLL, true);
        _container.setBool(G2M_MACHINESUPPORTS_RAISEDHAND, true);
        _container.setBool(G2M_MACHINESUPPORTS_VIEWAL, true);
    }

    /**
     * Checks the container for existence of the supplied key and if found then
     * the value of the key returned held within the container else true is
     * returned
     */
    private boolean isCapable(String key)
    {
        // A missing key means supported, not unsupported. After setCapabilities with a container
        // holding only MachineSupportsChat=false, machineSupportsPresenter() returns true.
        if (!_container.isMember(key))
        {
            return true;
        }

        return _container.getBool(key);
    }

    /** returns the actual capabilities container
     * @return the actual _container
     */
    public ECContainer getCapabilities()
    {
        // Returns the live container rather than a copy, so changes made through it change what
        // the query methods return.
        return _container;
    }

    /** If we support approval for granting talk, QandA or presenter privileges
     * @return true if we support approval
     */
    public boolean machineSupportsApproval()
    {
        return isCapable(G2M_MACHINESUPPORTS_APPROVAL);
    }

    /** If we support attendee to annotate
     * @return true if we support attendee to annotate
     */
    public boolean machineSupportsAttendeeAnnotation()
    {

        return isCapable(G2M_MACHINESUPPORTS_ATTENDEEANNOTATION);
    }

    /** If we support a way to tell organizer our focus of attention
     * @return true if we support reporting of attentiveness data
     */
    public boolean machineSupportsAttentiveness()
    {
        return isCapable(G2M_MACHINESUPPORTS_ATTENTIVENESS);
    }

    /** If we support chat
     * @return true if we support chat
     */
    public boolean machineSupportsChat()
    {
        return isCapable(G2M_MACHINESUPPORTS_CHAT);
    }

    /** If we support attendee to control presenter
     * @return true if we support attendee to control presenter machine
     */
    public boolean machineSupportsMouseKeyBoardControl()
    {
        return isCapable(G2M_MACHINESUPPORTS_MOUSEKEYBOARDCONTROL);
    }

    /** If we can be organizer
     * @return true if we can be organizer
     */
    public boolean machineSupportsOrganizer()
    {
        return isCapable(G2M_MACHINESUPPORTS_ORGANIZER);
    }

    /** If we support Polling
     * @return true if we support polling
     */
    public boolean machineSupportsPoll()
    {
        return isCapable(G2M_MACHINESUPPORTS_POLL);
    }

    /** If we can be presenter
     * @return true if we can be presenter
     */
    public boolean machineSupportsPresenter()
    {
        return isCapable(G2M_MACHINESUPPORTS_PRESENTER);
    }

    /** If presenter can annotate
     * @return true if presenter can annotate
     */
    public boolean machineSupportsPresenterAnnotation()
    {
        return isCapable(G2M_MACHINESUPPORTS_PRESENTERANNOTATION);
    }

    /** Client supports Questiona and Answer
     * @return true if QandA is  supported
     */
    public boolean machineSupportsQAndA()
    {
        return isCapable(G2M_MACHINESUPPORTS_QANDA);
    }

    /** Client supports raise your hand feature
     * @return true if raiseHand  is  supported
     */
    public boolean machineSupportsRaiseHand()
    {
        return isCapable(G2M_MACHINESUPPORTS_RAISEDHAND);
    }

    /** If we support reporting of data to organizer
     * @return true if we support reporting of data
     */
    public boolean machineSupportsReporting()
    {
        return isCapable(G2M_MACHINESUPPORTS_REPORTING);
    }

    /** If we support screen epoch
     * @return true if we support screen epoch
     */
    public boolean machineSupportsScreenEpoch()
    {
        return isCapable(G2M_MACHINESUPPORTS_SCREENEPOCH);
    }

    /** If we can be talk
     * @return true if we can be talk
     */
    public boolean machineSupportsTalk()
    {
        return isCapable(G2M_MACHINESUPPORTS_TALK);
    }

    /** If we can view attendee 
     * @return true if we can view the attendee list
     */
    public boolean machineSupportsViewAttendeeList()
    {
        return isCapable(G2M_MACHINESUPPORTS_VIEWAL);
    }

    /** setup or modify capabilities of this meeting
     * @param cont is the capabilities container
     */
    public void setCapabilities(ECContainer cont)
    {
        // Replaces the whole container, constructor defaults included, so flags the new container
        // lacks read as true. cont must not be null.
        _container = cont;
    }

}
