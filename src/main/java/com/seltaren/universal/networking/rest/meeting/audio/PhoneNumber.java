package com.seltaren.universal.networking.rest.meeting.audio;

import com.seltaren.android.gotomeeting.R;

import unnamed.AppEnvironment;

/**
 * Represents a phone number and the country it belongs to.
 */
public class PhoneNumber implements Comparable<PhoneNumber>{
    /** The name of the country associated with the number. */
    private String _country;
    /** Whether or not the number is the default. */
    private boolean _default;
    /** The actual phone number. */
    private String _number;
    /** Whether or not the number is toll free. */
    private Boolean _tollFree;
    /** The country code of the number, as the service sends it. */
    private String _countryCode;
    /** The country name shown for the number, with its toll-free suffix. */
    private String _countryDisplayName;
    /** Whether the number is chosen for a meeting being scheduled. */
    private boolean _selected;


    /**
     * Ordering follows the display string, so numbers sort by country name first, and "Japan"
     * alone sorts before "Japan" plus the toll-free suffix.
     */
    @Override
    public int compareTo(PhoneNumber otherPhoneNumber) {
        return this.toString().compareTo(otherPhoneNumber.toString());
    }


    @Override
    public boolean equals(Object otherObj) {

        boolean result = false;

        if (this == otherObj) {
            result = true;
        } else if (otherObj != null && this.getClass() == otherObj.getClass()) {
            PhoneNumber rhs = (PhoneNumber) otherObj;
            // Equality depends on the number alone. A number that the organizer's settings offer
            // has none yet: it is the same as a meeting's number of its country and toll kind.
            result = this.getNumber() == null || rhs.getNumber() == null
                    ? java.util.Objects.equals(getCountryCode(), rhs.getCountryCode()) && isTollFree() == rhs.isTollFree()
                    : this.getNumber().equals(rhs.getNumber());
        }
        return result;
    }


    @Override
    public int hashCode() {
        // Equality may hold by number or by country and toll kind, so no field is common to all equal numbers.
        return 0;
    }


    public String getCountry() {
        return _country;
    }

    public Boolean getDefault() {
        return _default;
    }

    /**
     * @return The actual phone number.
     */
    public String getNumber() {
        return _number;
    }

    public Boolean getTollFree() {
        return _tollFree;
    }

    public String getCountryCode() {
        return _countryCode;
    }

    public void setCountryCode(String countryCode) {
        _countryCode = countryCode;
    }

    public String getCountryDisplayName() {
        return _countryDisplayName;
    }

    public void setCountryDisplayName(String countryDisplayName) {
        _countryDisplayName = countryDisplayName;
    }

    public boolean isDefault() {
        return _default;
    }

    public boolean isTollFree() {
        return _tollFree != null && _tollFree;
    }

    public boolean isSelected() {
        return _selected;
    }

    public void setSelected(boolean selected) {
        _selected = selected;
    }

    public void setCountry(String country) {
        _country = country;
    }

    /**
     * Takes no argument, so the flag can be set but never cleared.
     */
    public void setDefault() {
        this._default = true;
    }

    public void setNumber(String number) {
        _number = number;
    }

    public void setTollFree(Boolean tollFree) {
        _tollFree = tollFree;
    }


    @Override
    public String toString() {
        if (_countryDisplayName != null) {
            return _countryDisplayName;
        }
        return getCountry() + (isTollFree() ?
                " " + AppEnvironment.getInstance().getContext().getString(R.string.Audio_Toll_Free) : "");
    }
}
