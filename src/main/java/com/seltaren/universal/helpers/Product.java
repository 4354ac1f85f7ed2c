/*
 * Lists the products the app can serve.
 */
package com.seltaren.universal.helpers;

public enum Product
{
    GoToMeeting, GoToWebinar, GoToTraining
}
