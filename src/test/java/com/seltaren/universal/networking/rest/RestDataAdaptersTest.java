/*
 * Tests that the REST data adapters and helpers turn JSON payloads into audio, meeting, session
 * and organizer-settings models, and that they reject broken payloads with an IOException. Each
 * test builds a JSON literal, feeds it to one adapter or static helper, and checks the model's
 * getters. The audio test reads the network country code from NetworkInformation so that one phone
 * number falls in the device's country and one does not. The last test checks the dial-out number
 * rules in DialoutService, which the dial-out service tests rely on.
 */
package com.seltaren.universal.networking.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaren.universal.networking.rest.meeting.IOrganizerSettingsInfo;
import com.seltaren.universal.networking.rest.meeting.MeetingInfoHelper;
import com.seltaren.universal.networking.rest.meeting.OrganizerSettingsInfoDataAdapter;
import com.seltaren.universal.networking.rest.meeting.audio.AudioInfoDataAdapter;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;
import com.seltaren.universal.networking.rest.session.SessionInfoDataAdapter;
import com.seltaren.universal.services.DialoutService;
import com.seltaren.universal.util.NetworkInformation;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The adapters that turn the web services' JSON into the models the jobs use, and their errors. */
@RunWith(RobolectricTestRunner.class)
public class RestDataAdaptersTest {

    @Test
    public void audioTopLevelKeysWinNumbersAreCleanedMarkedAndSorted() throws Exception {
        String home = NetworkInformation.getInstance().getNetworkCountryCode();
        // The second country is picked so that it always differs from the home one, whatever the
        // runner reports, so exactly one number is in the home country and the default flag can
        // tell them apart.
        String other = home.equalsIgnoreCase("DE") ? "FR" : "DE";
        JSONObject json = new JSONObject("{\"audioType\":\"VoIP,PSTN\","
                + "\"accessCodes\":{\"MODERATOR\":\"111\",\"listener\":\"333\"},"
                + "\"phoneNumbers\":["
                + "{\"country\":\"" + other + "\",\"tollFree\":false,\"number\":\"+49 (0) 30 1234\"},"
                + "{\"country\":\"" + home + "\",\"tollFree\":true,\"number\":\"+1 800 1\",\"displayNumber\":\"1-800-1\"}],"
                + "\"connectionParameters\":{\"audioPin\":11,\"voipTicket\":\"dGlja2V0\",\"itfBillingId\":\"b-inner\"},"
                + "\"audioPin\":22,\"billingId\":\"b-top\"}");
        AudioInfoDataAdapter adapter = new AudioInfoDataAdapter();
        adapter.setAudioInfo(json, false);
        IAudioInfo audio = adapter.getAudioInfo();
        assertTrue(audio.isVoip() && audio.isPstn() && !audio.isPrivate());
        // The payload has audioPin 11 inside connectionParameters and 22 at the top level, and
        // billing ids "b-inner" and "b-top", so these asserts require the top-level keys to win.
        assertEquals(Integer.valueOf(22), audio.getAudioPin());
        assertEquals("b-top", audio.getItfBillingId());
        // With the second argument false, the MODERATOR access code "111" is chosen; the same
        // payload with true picks "333" further down.
        assertEquals("111", audio.getAccessCode());
        // The speaker token is the voipTicket string from connectionParameters, kept exactly as
        // sent.
        assertEquals("dGlja2V0", audio.getSpeakerAuthToken());

        List<PhoneNumber> numbers = audio.getPhoneNumbers();
        assertEquals(2, numbers.size());
        // Each pair of neighbours must be in non-decreasing toString order, which holds for any
        // sort by that text.
        for (int i = 1; i < numbers.size(); i++) {
            assertTrue(numbers.get(i - 1).toString().compareTo(numbers.get(i).toString()) <= 0);
        }
        for (PhoneNumber number : numbers) {
            if (number.getCountryCode().equals(other)) {
                // The foreign number "+49 (0) 30 1234" must lose the "(0)" and its space, becoming
                // "+49 30 1234".
                assertEquals("+49 30 1234", number.getNumber());
                assertFalse(number.isDefault());
            } else {
                // For the home-country entry the displayNumber "1-800-1" is used instead of the
                // raw number "+1 800 1", and it is both the default and toll-free.
                assertEquals("1-800-1", number.getNumber());
                assertTrue(number.isDefault() && number.isTollFree());
            }
        }

        // The same adapter is set again, so each setAudioInfo call replaces the earlier result;
        // with true, the listener code "333" is chosen.
        adapter.setAudioInfo(json, true);
        assertEquals("333", adapter.getAudioInfo().getAccessCode());
    }

    @Test
    public void brokenPayloadsFailWithIOException() throws Exception {
        // Unlike the valid payload above, the first has no audioType key and the second has a
        // phone number with no tollFree flag; both must make setAudioInfo throw.
        String[] audio = { "{\"isVoip\":true,\"isPstn\":false}",
                "{\"audioType\":\"voip\",\"phoneNumbers\":[{\"country\":\"US\",\"number\":\"1\"}]}" };
        for (String json : audio) {
            try {
                new AudioInfoDataAdapter().setAudioInfo(new JSONObject(json), false);
                fail(json);
            } catch (IOException expected) {
            }
        }
        try {
            // A meeting payload with no meetingId must be refused.
            MeetingInfoHelper.convertJsonToMeetingInfo(new JSONObject("{\"subject\":\"no id\"}"));
            fail();
        } catch (IOException expected) {
        }
        try {
            // This session payload matches the valid one in sessionInfoReadsEitherServerListName
            // except that its stripe member has no networkConnections, and it must fail.
            new SessionInfoDataAdapter().setSessionInfo(new JSONObject("{\"sessionId\":\"1\",\"sessionSecret\":\"s\","
                    + "\"commProtocolVersion\":20,\"nativeEPVersion\":700,\"stripeMembers\":[{\"participantId\":1}]}"));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void audioWithAnEmptyFrontEndProcessorListStillParses() throws Exception {
        AudioInfoDataAdapter adapter = new AudioInfoDataAdapter();
        // An empty fepIps array must not make the parse fail; the audio type is still read.
        adapter.setAudioInfo(new JSONObject("{\"audioType\":\"VoIP\",\"fepIps\":[]}"), false);
        assertTrue(adapter.getAudioInfo().isVoip());
    }

    @Test
    public void meetingInfoTimesStatusAndOrganizer() throws Exception {
        IMeetingInfo seconds = MeetingInfoHelper.convertJsonToMeetingInfo(new JSONObject(
                "{\"meetingId\":123456789,\"startTime\":1400000000,\"endTime\":1400003600000,"
                        + "\"meetingType\":\"recurring\",\"organizer\":{\"firstName\":\"Olive\",\"lastName\":\"O\"}}"));
        // startTime 1400000000 is taken as seconds and scaled by 1000 to 1400000000000 ms, while
        // endTime 1400003600000 is already in milliseconds and kept as is.
        assertEquals(1400000000000L, seconds.getStartTime().getTime());
        assertEquals(1400003600000L, seconds.getEndTime().getTime());
        assertTrue(seconds.isRecurring());
        assertEquals(Integer.valueOf(7), seconds.getStatus());
        // The organizer's first and last names are joined with a single space.
        assertEquals("Olive O", seconds.getOrganizerName());

        IMeetingInfo running = MeetingInfoHelper.convertJsonToMeetingInfo(new JSONObject(
                "{\"meetingId\":123456789,\"scheduledStartTime\":\"2026-12-17T10:00:00Z\",\"screenSharing\":{}}"));
        assertTrue(running.isInSession());
        assertEquals(Integer.valueOf(6), running.getStatus());
        assertEquals(1797501600000L, running.getStartTime().getTime());
    }

    @Test
    public void sessionInfoReadsEitherServerListName() throws Exception {
        SessionInfoDataAdapter adapter = new SessionInfoDataAdapter();
        adapter.setSessionInfo(new JSONObject("{\"sessionId\":\"77\",\"sessionSecret\":\"s\",\"commProtocolVersion\":20,"
                + "\"nativeEPVersion\":700,\"attendeeToken\":\"att\",\"DT\":\"dt\",\"stripeMembers\":[{\"participantId\":5,"
                + "\"networkConnections\":[{\"ipAddress\":\"127.0.0.1\",\"name\":\"n\",\"dnsName\":\"d\",\"ports\":[8200,443]}]}]}"));
        ISessionInfo info = adapter.getSessionInfo();
        // The attendeeToken key fills the attendee role token, and DT fills the delegation token.
        assertEquals("att", info.getAttendeeRoleToken());
        assertEquals("dt", info.getDelegationToken());
        assertEquals(Long.valueOf(5), info.getStripeMembers().get(0).getParticipantId());
        // Ports keep their JSON order, so index 1 is 443.
        assertEquals(Integer.valueOf(443), info.getStripeMembers().get(0).getNetworkConnections().get(0).getPorts().get(1));
    }

    @Test
    public void schedulePageNumbersComeFromTheAllowedCountries() throws Exception {
        // The allowed lists yield US and DE toll numbers plus a US toll-free number, three in all;
        // only DE is in a default list, since defaultTollFreeCountries is empty.
        IOrganizerSettingsInfo settings = new OrganizerSettingsInfoDataAdapter().getOrganizerSettingsInfo(new JSONObject(
                "{\"nativeEPVersion\":700,\"audio\":{\"allowedModes\":[\"VOIP\",\"TOLL\",\"TOLLFREE\"],"
                        + "\"allowedTollCountries\":[\"US\",\"DE\"],\"defaultTollCountries\":[\"DE\"],"
                        + "\"allowedTollFreeCountries\":[\"US\"],\"defaultTollFreeCountries\":[]}}"));
        assertEquals(700, settings.getNativeEPVersion());
        List<PhoneNumber> numbers = settings.getAvailablePhoneNumbers();
        assertEquals(3, numbers.size());
        for (int i = 1; i < numbers.size(); i++) {
            assertTrue(numbers.get(i - 1).toString().compareTo(numbers.get(i).toString()) <= 0);
        }
        int tollFree = 0;
        for (PhoneNumber number : numbers) {
            // A number is the default exactly when its country is DE, which covers both the DE
            // toll number and the two US numbers that are not defaults.
            assertEquals(number.getCountryCode().equals("DE"), number.isDefault());
            if (number.isTollFree()) {
                tollFree++;
                // Toll-free entries are told apart in the list by a " (toll-free)" suffix on the
                // country name.
                assertTrue(number.getCountryDisplayName().endsWith(" (toll-free)"));
            }
        }
        assertEquals(1, tollFree);
    }

    @Test
    public void dialoutNumbersAreCheckedAndShortened() {
        // The three accepted forms all come down to the same ten digits once the punctuation and a
        // leading 1 or +1 are gone; the +44 number and the empty string are rejected.
        assertTrue(DialoutService.isAValidNumber("(555) 010-2233"));
        assertTrue(DialoutService.isAValidNumber("+1 555 010 2233"));
        assertTrue(DialoutService.isAValidNumber("1-555-010-2233"));
        assertFalse(DialoutService.isAValidNumber("+44 20 7946 0958"));
        assertFalse(DialoutService.isAValidNumber(""));
        // formatPhoneNumber keeps only the digits and drops the leading country 1, so both inputs
        // give "5550102233".
        assertEquals("5550102233", DialoutService.formatPhoneNumber("+1 (555) 010-2233"));
        assertEquals("5550102233", DialoutService.formatPhoneNumber("1 555 010 2233"));
    }
}
