package com.seltaren.universal.ui.helpers;

/**
 * The controller that the login page holds. Its work is done by the page itself, through
 * IOrganizerModel, so it has no members of its own.
 */
public class LoginFragmentController
{
}
