/*
 * Builds a meeting invitation email and hands it to the system chooser. The body joins a join
 * line, audio instructions chosen by which audio mode is on, the dashed meeting id and fixed
 * trailer text. The subject uses the meeting's own subject, or the MeetNow string when that is
 * empty. All meeting data is read from the MeetingModel and AudioInfo2 singletons when sendInvite
 * runs.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MeetingInviteEmailer {
	private Context context;

	/**
	 * Constructor.
	 */
	public MeetingInviteEmailer() {
		context = AppEnvironment.getInstance().getContext();
	}

	private String formatPhoneNumber(String phoneNumber) {
		// Dashes are inserted at index 3, then at index 7, which counts the first dash. For
		// example, "123456789" becomes "123-456-789". The input needs at least 6 characters for
		// the second insert to fit.
		StringBuffer sb = new StringBuffer(phoneNumber);
		sb.insert(3, '-');
		sb.insert(7, '-');
		return sb.toString();
	}

	private String buildEmailBody() {
		String accessCode = MeetingModel.getInstance().getAudioInfo().getAccessCode();
		PhoneAudioSource audioInfo = AudioInfo2.getInstance();

		String emailAddress1 = context.getString(R.string.EmailMessage1) + "\n" + buildJoinLine();

		// PSTN takes precedence, with hybrid replacing its intro text. VoIP comes next, then
		// third-party audio, but only when its info is non-empty. With none of these, only the
		// join line remains.
		if (audioInfo.isPstnEnabled()) {
			String thirdParty = context.getString(R.string.EmailMessage2_PSTN_Custom);
			if (audioInfo.isHybrid()) {
				thirdParty = context.getString(R.string.EmailMessage2_Hybrid);
			}

			emailAddress1 = emailAddress1 + "\n" + thirdParty + "\n\n" + buildPhoneNumberList() + "\n"
					+ String.format(context.getString(R.string.AccessCode), accessCode) + "\n"
					+ context.getString(R.string.AudioPIN);
		} else if (audioInfo.isVoipEnabled()) {
			emailAddress1 = emailAddress1 + "\n" + context.getString(R.string.EmailMessage2_VoIP);
		} else if (audioInfo.isThirdPartyAudio() && !TextUtils.isEmpty(audioInfo.getThirdPartyAudioInfo())) {
			emailAddress1 = emailAddress1 + "\n" + context.getString(R.string.EmailMessage2_PSTN_Custom);
			emailAddress1 = emailAddress1 + "\n" + audioInfo.getThirdPartyAudioInfo();
		}

		String msg = emailAddress1 + "\n\n";
		// The numeric meeting id gets the same 3-3 dash grouping as phone numbers.
		msg += String.format(context.getString(R.string.MeetingID), formatPhoneNumber(Long.toString(MeetingModel
				.getInstance().getMeetingInfo().getMeetingId())));
		msg += "\n\n";

		msg += context.getString(R.string.G2MRegistered) + "®" + "\n" + context.getString(R.string.G2MTM) + "™" + "\n\n";

		msg += context.getString(R.string.EmailJoinMessage);

		return msg;
	}

	private String buildPhoneNumberList() {
		String numberString = "";
		List<PhoneNumber> numbers = MeetingModel.getInstance().getAudioInfo().getPhoneNumbers();
		// Sorts the model's own list in place with the comparator below.
		Collections.sort(numbers, new PhoneNumberComparator());
		for (PhoneNumber number : numbers) {
			String country = number.getCountry();
			// Entries with an empty country are skipped. "default" in any case prints the Dial
			// text plus the number; any other country prints "Country (toll-free): number".
			if (!TextUtils.isEmpty(country)) {
				if (country.equalsIgnoreCase("default")) {
					numberString += context.getString(R.string.Dial) + number.getNumber() + "\n";
				} else {
					numberString += country;
					if (number.getTollFree()) {
						numberString += " (toll-free)";
					}
					numberString += ": " + number.getNumber() + "\n";
				}
			}
		}
		return numberString;
	}

	private String buildJoinLine() {
		Long meetingId = MeetingModel.getInstance().getMeetingInfo().getMeetingId();
		// The registration token, the joinString text and the meeting id are concatenated with no
		// separators.
		String joinLine = RegistrationUrlProvider.getInstance().getToken() + context.getResources().getString(R.string.joinString) + meetingId
				+ "\n";
		return joinLine;
	}

	/**
	 * Sends the email to invite others.
	 */
	public void sendInvite() {
		String body = buildEmailBody();
		String meetSubject = context.getString(R.string.MeetNow);
		String meetNowSubject = String.format(context.getString(R.string.EmailSubject), meetSubject);

		String subject;
		String organizerSubject = MeetingModel.getInstance().getMeetingInfo().getSubject();
		if (organizerSubject != null && !organizerSubject.equals("")) {
			subject = String.format(context.getString(R.string.EmailSubject), organizerSubject);
		} else {
			subject = meetNowSubject;
		}

		// ACTION_SENDTO with a mailto URI and an empty address limits the chooser to email apps
		// and leaves the recipient for the user to fill in.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		String title = context.getString(R.string.InviteOthers);
		context.startActivity(Intent.createChooser(emailIntent, title));
	}

	class PhoneNumberComparator implements Comparator {
		private PhoneNumberComparator() {
		}

		public int compare(Object o1, Object o2) {
			return comparePhoneNumbers((PhoneNumber) o1, (PhoneNumber) o2);
		}

		public int comparePhoneNumbers(PhoneNumber p1, PhoneNumber p2) {
			// A null entry compares equal to anything.
			if (p1 == null || p2 == null) {
				return 0;
			}
			String c1 = p1.getCountry() == null ? "" : p1.getCountry();
			String c2 = p2.getCountry() == null ? "" : p2.getCountry();
			// Stripping "(toll-free)" groups both variants of a country together. Within a group
			// the order is reversed: "US (toll-free)" compares above "US", and negating that puts
			// it first. Different countries compare by their full strings.
			String cBase1 = c1.replace("(toll-free)", "").trim();
			String cBase2 = c2.replace("(toll-free)", "").trim();

			if (cBase1.equalsIgnoreCase(cBase2)) {
				return -c1.compareTo(c2); // toll-free entries sort first
			} else {
				return c1.compareTo(c2);
			}
		}
	}
}
