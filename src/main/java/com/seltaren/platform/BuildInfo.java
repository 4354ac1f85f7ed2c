/*
 * Holds a fixed build description string that Version appends to its own version text.
 */
package com.seltaren.platform;

class BuildInfo {

final static String desc = "Built from flash branch on 09/11/2014 at 02:40 PM using JDK 1.6.0_27";

}
