/*
 * Holds the fixed build description that Version appends after its version number.
 */
package com.seltaren.sharedlib;

class BuildInfo
{
    static final String desc = 
        "Built from unknown branch on 09/22/2014 at 12:41 PM using JDK 1.6.0_23";
}
