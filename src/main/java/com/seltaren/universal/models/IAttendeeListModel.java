package com.seltaren.universal.models;

/**
 * Attendee-list model. ChatModel registers for both listener types and rebuilds its recipients on
 * each callback.
 */
public interface IAttendeeListModel
{
    /**
     * Changes concerning a single other participant, identified by id.
     */
    interface IAttendeeInfoUpdatedListener
    {
        // called when participant's attendee list ability is changed
        void updateParticipantCanViewAttendeeList(int participantId, boolean canViewAttendeeList);

        // called when participant is updated
        void updateParticipant(Participant participant);
    }

    /**
     * Changes to the local participant's own abilities. ChatModel shows a toast only when
     * updateICanOrganize reports true.
     */
    interface IAttendeeSettingUpdatedListener
    {
        // called when attendee list ability is updated
        void updateICanViewAttendeeList(boolean canViewAttendeeList);

        // called when organize ability is updated
        void updateICanOrganize(boolean canOrganize);
    }

    // init the model
    void init();

    // dispose the model
    void dispose();

    // promote other participant to an organizer
    boolean promoteToOrganizer(int participantId);

    // make other participant a presenter
    void makePresenter(int participantId);

    // dismiss other participant from meeting
    void dismissAttendee(int participantId);

    // whether self can view the attendee list
    boolean iCanViewAttendeeList();

    // get participant id of self
    int getMyId();

    //  register listener IAttendeeInfoUpdatedListener
    void registerListener(IAttendeeListModel.IAttendeeInfoUpdatedListener listener);
    
    //  register listener IAttendeeSettingUpdatedListener
    void registerListener(IAttendeeListModel.IAttendeeSettingUpdatedListener listener);
    
    //  un-register listener IAttendeeInfoUpdatedListener
    void unregisterListener(IAttendeeListModel.IAttendeeInfoUpdatedListener listener);
    
    //  un-register listener IAttendeeSettingUpdatedListener
    void unregisterListener(IAttendeeListModel.IAttendeeSettingUpdatedListener listener);
    
}
