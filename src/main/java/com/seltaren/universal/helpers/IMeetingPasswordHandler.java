/*
 * Takes the password a listener supplies after a password prompt.
 */
package com.seltaren.universal.helpers;

public interface IMeetingPasswordHandler
{
    public void setPassword(String password);
    
}
