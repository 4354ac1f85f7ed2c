/*
 * Card states as shared constant instances; BusinessCardMgr compares them with ==, so a newly
 * built instance never matches a constant, even with the same number.
 */
package com.seltaren.sharedlib.businesscard;

/**
 * Possible states of our business card.
 *
 */
public class BusinessCardState
{
    public static final BusinessCardState ACTIVE =
        new BusinessCardState(1, "ACTIVE");
    public static final BusinessCardState IDLE =
        new BusinessCardState(2, "IDLE");
    public static final BusinessCardState GONE =
        new BusinessCardState(3, "GONE");
    /**
     * BusinessCardMgr's status mapping never yields this state.
     */
    public static final BusinessCardState UNINITIALIZED =
        new BusinessCardState(4, "UNINITIALIZED");

    public BusinessCardState(int value, String name)
    {
        _value = value;
        _name = name;
    }

    /**
     * Prints the name, then the number, e.g. "IDLE (2)".
     */
    public String toString()
    {
        return _name + " (" + _value + ")";
    }

    private int _value;
    private String _name;
}
