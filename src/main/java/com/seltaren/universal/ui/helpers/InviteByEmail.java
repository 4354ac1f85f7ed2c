/*
 * Builds a plain-text meeting invitation and hands it to an email app through a chooser. Both
 * constructors capture the application context and the meeting and audio info. The no-arg
 * constructor reads them from the shared MeetingModel. The other constructor takes them from a
 * MyMeetingsItem and also keeps the activity. sendEmail is the entry point. When audio info is
 * known, it assembles the body through createMessageBody, which draws on getJoinURL,
 * getPhoneNumbers and formatMeetingID. When audio info is null, it fetches the meeting, and
 * GetMeetingResponseListener stores the fetched audio info and calls sendEmail again.
 */
package com.seltaren.universal.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.networking.rest.IAudioInfo;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;
import com.seltaren.universal.services.IServiceResponseListener;
import com.seltaren.universal.services.MeetingService;
import com.seltaren.universal.util.DateTime;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class InviteByEmail
{
    /**
     * Appended directly after the two product-name strings in the footer of the message body.
     */
    private static final String REGISTERED_SIGN = "\u00AE", TRADEMARK_SIGN = "\u2122";
    private Context _context;
    private IMeetingInfo _meetingInfo;
    private IAudioInfo _audioInfo;
    private Activity _activity;
    private ProgressDialog _progressDialog;
	/**
	 * Static and injected, and dereferenced without a null check in the listener's error path, so
	 * that path relies on injection having filled it.
	 */
	@Inject
	private static IOrganizerModel _organizerModel;

    public InviteByEmail()
    {
        _context = ApplicationModel.getInstance().getContext();
        _meetingInfo = MeetingModel.getInstance().getMeetingInfo();
        _audioInfo = MeetingModel.getInstance().getAudioInfo();
        // The flags are rebuilt only when no audio type is set. All three are cleared first so
        // that only the current mode's flags end up true. For example, eHybrid leaves voip and
        // pstn true and private false. A mode that matches no case leaves all three false.
        if (_audioInfo.getAudioType() == null)
        {
            _audioInfo.setVoip(false);
            _audioInfo.setPstn(false);
            _audioInfo.setPrivate(false);
            switch (AudioModel.getInstance().getAudioMode())
            {
                case eVoip:
                    _audioInfo.setVoip(true);
                    break;
                case ePstn:
                    _audioInfo.setPstn(true);
                    break;
                case eHybrid:
                    _audioInfo.setVoip(true);
                    _audioInfo.setPstn(true);
                    break;
                case eCustom:
                    _audioInfo.setPrivate(true);
                    break;
            }
        }
    }

    /**
     * The item's audio info can be null here; sendEmail then fetches it using the activity kept on
     * this line.
     */
    public InviteByEmail(Activity activity, MyMeetingsItem item)
    {
        _activity = activity;
        _context = ApplicationModel.getInstance().getContext();
        _meetingInfo = item.getMeetingInfo();
        _audioInfo = item.getAudioInfo();
    }

    private String createMessageBody()
    {
        String accessCode = _audioInfo.getAccessCode();
        StringBuilder builder = new StringBuilder();
        builder.append(_context.getString(R.string.EmailMessage1));
        // Impromptu and recurring meetings get no date, so the first sentence ends straight after
        // EmailMessage1. Other meetings append ", <date> At <time> <timezone>" unless the start
        // time is null.
        if (_meetingInfo.isImPromptu() || _meetingInfo.isRecurring())
        {
        }
        else
        {
            Date startTime = _meetingInfo.getStartTime();
            builder.append(null == startTime ? "" : ", " + DateTime.getFormattedDate(startTime) + " " +
                    _context.getString(R.string.At) + " " + DateTime.getFormattedTime(startTime) + " " +
                    DateTime.getTimezoneDisplayName());
        }
        builder.append(".");
        builder.append(System.getProperty("line.separator"));
        builder.append(getJoinURL());
        // PSTN is tested before VoIP, so a meeting with both flags takes this branch. isHybrid
        // then picks the hybrid wording. The VoIP-only text appears only when pstn is false.
        // Private audio adds its text only when the private message is non-empty.
        if (_audioInfo.isPstn())
        {
            if (_audioInfo.isHybrid())
            {
                builder.append(System.getProperty("line.separator"));
                builder.append(_context.getString(R.string.EmailMessage2_Hybrid));
            }
            else
            {
                builder.append(System.getProperty("line.separator"));
                builder.append(_context.getString(R.string.EmailMessage2_PSTN_Custom));
            }
            builder.append(System.getProperty("line.separator"));
            builder.append(System.getProperty("line.separator"));
            builder.append(getPhoneNumbers());
            builder.append(System.getProperty("line.separator"));
            // The access code fills the AccessCode format string. The AudioPIN line after it takes
            // no value.
            builder.append(String.format(_context.getString(R.string.AccessCode), accessCode));
            builder.append(System.getProperty("line.separator"));
            builder.append(_context.getString(R.string.AudioPIN));
        }
        else if (_audioInfo.isVoip())
        {
            builder.append(System.getProperty("line.separator"));
            builder.append(_context.getString(R.string.EmailMessage2_VoIP));
        }
        else if (_audioInfo.isPrivate())
        {
            if (!TextUtils.isEmpty(_audioInfo.getPrivateMessage()))
            {
                builder.append(System.getProperty("line.separator"));
                builder.append(_context.getString(R.string.EmailMessage2_PSTN_Custom));
                builder.append(System.getProperty("line.separator"));
                builder.append(_audioInfo.getPrivateMessage());
            }
        }

        builder.append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));
        // The numeric meeting id is turned to decimal text and dashed before it fills the
        // MeetingID format string.
        builder.append(String.format(_context.getString(R.string.MeetingID),
                formatMeetingID(Long.toString(_meetingInfo.getMeetingId()))));
        builder.append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));
        builder.append(_context.getString(R.string.G2MRegistered));
        builder.append(REGISTERED_SIGN);
        builder.append(System.getProperty("line.separator"));
        builder.append(_context.getString(R.string.G2MTM));
        builder.append(TRADEMARK_SIGN);
        builder.append(System.getProperty("line.separator"));
        builder.append(System.getProperty("line.separator"));
        builder.append(_context.getString(R.string.EmailJoinMessage));
        return builder.toString();
    }

    /**
     * Inserts dashes after the third and sixth digits. The second index counts the first dash.
     * Tracing "123456789": the insert at 3 gives "123-456789", and the insert at 7 gives
     * "123-456-789". The id needs at least six digits, since the second insert requires the dashed
     * string to reach index 7.
     */
    private String formatMeetingID(String originalMeetingID)
    {
        StringBuffer stringBuffer = new StringBuffer(originalMeetingID);
        stringBuffer.insert(3, '-');
        stringBuffer.insert(7, '-');
        return stringBuffer.toString();
    }

    /**
     * The result is the global meeting URL, then joinString, then the decimal id, ending in "\n".
     * That newline plus the separators appended after it put the audio section on its own lines.
     */
    private String getJoinURL()
    {
        Long meetingID = _meetingInfo.getMeetingId();
        String URL = COLServicesURL.getInstance().getGlobalMeetingURL() +
                _context.getResources().getString(R.string.joinString) + meetingID + "\n";
        return URL;
    }

    /**
     * Lists each phone number available with the customer and respective country
     * that was added to the meeting for dial-in purpose.
     *
     * @return String with the list if there is phone entry numbers available to be set in the
     * email body.
     */
    private String getPhoneNumbers()
    {
        String result = "";
        List<PhoneNumber> phoneNumbers = _audioInfo.getPhoneNumbers();
        // Sorts the list returned by the audio info in place, using PhoneNumber's natural
        // ordering, so numbers are listed in that order.
        Collections.sort(phoneNumbers);
        for (PhoneNumber phoneNumber : phoneNumbers)
        {
            String value = phoneNumber.getCountryDisplayName();
            // Entries without a country display name are skipped. A name equal to "default", in
            // any case, is replaced by the Dial string, which is joined to the number with no ":
            // ". Every other entry reads "Country: number", one per line.
            if (!TextUtils.isEmpty(value))
            {
                if (value.equalsIgnoreCase("default"))
                {
                    value = _context.getString(R.string.Dial);
                    result = result + value + phoneNumber.getNumber() + "\n";
                }
                else
                {
                    result = result + value + ": " + phoneNumber.getNumber() + "\n";
                }
            }
        }
        return result;
    }

    /**
     * Receives the meeting details and sends the email once the audio info is known,
     * or shows an error dialog otherwise.
     */
    private class GetMeetingResponseListener implements IServiceResponseListener
    {
        @Override
        public void processResponse(int responseCode, Object data)
        {
            // A response counts only while the progress dialog is still showing. If the dialog was
            // already dismissed, the response is ignored, and neither an email nor an error
            // follows.
            if (_progressDialog != null && _progressDialog.isShowing())
            {
                _progressDialog.dismiss();

                switch (responseCode)
                {
                    case IServiceResponseListener.OK:
                        // Storing the fetched audio info makes the following sendEmail call take
                        // the compose branch instead of fetching again.
                        _audioInfo = ((MyMeetingsItem)data).getAudioInfo();

                        sendEmail();
                        break;
                    default:
                        int message;
                        int title = R.string.UnableToSendEmailTitle;
                        // Maps failure codes to messages: an authorization failure reports an
                        // expired session, and a missing meeting has its own text. Every other
                        // code falls back to the generic retry message.
                        switch (responseCode)
                        {

                            case IServiceResponseListener.AUTHORIZATION_FAILED:
                                message = R.string.StartMeeting_SessionExpired;
                                break;
                            case IServiceResponseListener.MEETING_DOES_NOT_EXIST:
                                message = R.string.Meeting_Does_Not_Exist;
                                break;
                            default:
                                message = R.string.Unexpected_error_try_again;
                                break;
                        }
						//Refresh my meetings anyway when doing invite by email
						_organizerModel.refreshMyMeetingsList();
                        // The dialog is built on and shown through the activity from the
                        // two-argument constructor.
                        AlertDialog.Builder builder = G2MAlertDialogBuilder.alertDialog(_activity,
                                G2MAlertDialogBuilder.DIALOG_CLOSE, null, title, message);
                        G2MDialogHelper.getInstance().showDialogOnUI(builder, _activity);
                        break;
                }
            }
        }
    }

    /**
     * Starts an Intent to perform an email sending.
     */
    public void sendEmail()
    {
        // Null audio info means the meeting details are not yet known. This branch builds its
        // progress dialog from _activity, which only the two-argument constructor sets.
        if (null == _audioInfo)
        {
            _progressDialog = new ProgressDialog(_activity);
            _progressDialog.setMessage(_activity.getString(R.string.InviteEmailProgressDialogMessage));
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            G2MDialogHelper.getInstance().showDialog(
                    _progressDialog, G2MDialogHelper.HIGH_PRIORITY, _activity);
            // fetches the meeting to obtain its audio info
            MeetingService.getInstance().getMeeting(_meetingInfo.getMeetingId().toString(), new GetMeetingResponseListener());
        } else
        {
            String body = createMessageBody();
            String defaultSubject = _context.getString(R.string.EmailSubject);
            // The fallback subject is the EmailSubject format filled with the MeetNow text.
            defaultSubject = String.format(defaultSubject, _context.getString(R.string.MeetNow));
            String subject = _meetingInfo.getSubject();
            // A null or empty meeting subject falls back to that default. Otherwise the meeting
            // subject fills the same EmailSubject format.
            if (null == subject || subject.equals(""))
            {
                subject = defaultSubject;
            } else
            {
                subject = String.format(_context.getString(R.string.EmailSubject), subject);
            }
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND, Uri.fromParts("mailto", "", null));
            // The message/rfc822 type steers the chooser toward apps that handle email messages.
            // Subject and body travel as the standard send extras.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

            String title = _context.getString(R.string.InviteOthers);
            Intent chooser = Intent.createChooser(emailIntent, title);
            // started from the application's context, which is no activity
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK
            // throws, so the flag must be added before this call.
            _context.startActivity(chooser);
        }
    }
}
