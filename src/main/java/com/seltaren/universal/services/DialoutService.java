/*
 * Places phone dial-out calls for the current meeting through a REST endpoint and turns the HTTP
 * status into dial-out result codes for a listener. Static helpers check and normalize phone
 * numbers around the country code 1 prefix before a number is sent.
 */
package com.seltaren.universal.services;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.networking.rest.IRestRequestFactory;
import com.seltaren.universal.networking.rest.IRestResponseListener;
import com.seltaren.universal.networking.rest.RestRequestFactory;
import com.seltaren.universal.networking.rest.dialout.DialoutMakeCallResource;
import com.seltaren.universal.networking.transport.HttpResponse;

import java.util.HashMap;
import java.util.Map;

public class DialoutService
{
    /**
     * Compared with the lower-cased 503 body to tell a call limit apart from a rate limit.
     */
    protected static final String LIMIT_REACHED = "limit exceeded";

    private static DialoutService _instance;
    /**
     * This field is protected, so package code or subclasses can replace the factory that creates
     * requests.
     */
    protected IRestRequestFactory _restRequestFactory = new RestRequestFactory();

    private DialoutService()
    {
    }

    /**
     * extractNetworkPortion keeps the dialable characters. Then every "+1" is removed, and a
     * leading 1 is dropped from an 11-character result. For example, "+1 (555) 123-4567" becomes
     * "+15551234567" and then "5551234567", and "1-555-123-4567" becomes "15551234567" and then
     * "5551234567".
     */
    public static String formatPhoneNumber(String phoneNumber)
    {
        String formattedNumber = PhoneNumberUtils.extractNetworkPortion(phoneNumber);
        formattedNumber = formattedNumber.replace("+1", "");

        if (formattedNumber.startsWith("1") && formattedNumber.length() == 11)
        {
            formattedNumber = formattedNumber.substring(1);
        }

        return formattedNumber;
    }

    public static synchronized DialoutService getInstance()
    {
        if (_instance == null)
        {
            _instance = new DialoutService();
        }

        return _instance;
    }

    /**
     * Only the length and prefix of the network portion are checked. It accepts 10 characters,
     * "+1" plus 10, or "1" plus 10. For example, "555-123-4567" passes with 10, while "44 20 1234
     * 5678" gives 12 characters without "+1" and is rejected.
     */
    public static boolean isAValidNumber(String phoneNumber)
    {
        boolean isValid = false;

        if (!TextUtils.isEmpty(phoneNumber))
        {
            String formattedNumber = PhoneNumberUtils.extractNetworkPortion(phoneNumber);

            if (formattedNumber.length() == 10 ||
                    (formattedNumber.startsWith("+1") && formattedNumber.length() == 12) ||
                    (formattedNumber.startsWith("1") && formattedNumber.length() == 11))
            {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Needs MeetingModel to already hold a meeting id and meeting info. Dashes are stripped from
     * the id, and the legacy flag is always sent as "false".
     */
    public void makeCall(String phoneNumber, final IServiceResponseListener serviceResponseListener)
    {
        Map<String, String> parameterMap = new HashMap<String, String>();

        parameterMap.put(DialoutMakeCallResource.Params.PRODUCT.toString(), "g2m");
        parameterMap.put(DialoutMakeCallResource.Params.PHONE_NUMBER.toString(), formatPhoneNumber(phoneNumber));
        parameterMap.put(DialoutMakeCallResource.Params.MEETING_ID.toString(), MeetingModel.getInstance().getMeetingId().replaceAll("-", "").trim());
        parameterMap.put(DialoutMakeCallResource.Params.MEETING_ISLEGACY.toString(), "false");
        parameterMap.put(DialoutMakeCallResource.Params.MEETING_TITLE.toString(), MeetingModel.getInstance().getMeetingInfo().getSubject());
        parameterMap.put(DialoutMakeCallResource.Params.CALLER_NAME.toString(), G2MSharedPreferences.getUserName());

        DialoutMakeCallResource resource = new DialoutMakeCallResource();

        resource.constructFrom(COLServicesURL.getInstance().getDialoutURL(), parameterMap);

        _restRequestFactory.createRestRequest().doRequest(resource, new IRestResponseListener()
        {

            @Override
            public void handleResponse(HttpResponse response)
            {
                // Result codes 28-33 are the dialout responses passed to the listener
                switch (response.responseCode)
                {
                case 200:
                    {
                        serviceResponseListener.processResponse(IServiceResponseListener.DIALOUT_SUCCESS, response.body);

                        break;
                    }

                case 400:
                    {
                        serviceResponseListener.processResponse(IServiceResponseListener.DIALOUT_INVALID_PARAMTER, response.body);

                        break;
                    }

                case 404:
                    {
                        serviceResponseListener.processResponse(IServiceResponseListener.DIALOUT_INVALID_MEETING, response.body);

                        break;
                    }

                // This case has no braces, so the break below is what ends it. A body that
                // mentions the limit gives the call-limit code with the body; an empty or other
                // body gives the rate-limit code with null.
                case 503:
                    if (!TextUtils.isEmpty(response.body) && response.body.toLowerCase().contains(LIMIT_REACHED))
                    {
                        serviceResponseListener.processResponse(IServiceResponseListener.DIALOUT_CALL_LIMIT_REACHED, response.body);
                    }
                    else
                    {
                        serviceResponseListener.processResponse(IServiceResponseListener.DIALOUT_RATE_LIMIT_REACHED, null);
                    }

                    break;
                // Any other status, including 2xx codes other than 200, is reported as a server
                // error with no body.
                default:
                    {
                        serviceResponseListener.processResponse(IServiceResponseListener.DIALOUT_SERVER_ERROR, null);

                        break;
                    }
                }
            }
        });
    }

}
