package com.seltaren.universal.ui.helpers;

import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;

/**
 * Formats typed digits into groups of three separated by dashes, up to nine digits. For example,
 * typing 123456789 shows "123-456-789". _count counts digits added here, not the text length.
 */
public class MeetingIdKeyListener implements KeyListener
{
    // Max digits in a meeting ID
    private static int MAX_DIGITS = 9;

    // How many digits before a separator is added
    private static int SEPARATOR_DIGITS = 3;

    // Separator character used in meeting ID
    private static char SEAPARTOR = '-';

    private  int _count;

    /**
     * Every key is consumed so default handling inserts nothing; digits are written in onKeyUp.
     */
    public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event)
    {
        // We accept all key presses
        return true;
    }

    public boolean onKeyUp(View view, Editable content, int keyCode, KeyEvent event)
    {
        // Any meta key (shift, alt and so on) makes the key press ignored.
        if (event.getMetaState() == 0)
        {
            switch (keyCode)
            {
                //  All these keys are for number presses
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                   // We're only at less than 9 meeting digits so add another number
                   if (_count < MAX_DIGITS)
                   {
                       content.append(event.getNumber());
                       _count++;

                       // Check if we need to add a separator character
                       if (_count < MAX_DIGITS && _count % SEPARATOR_DIGITS == 0)
                       {
                           content.append(SEAPARTOR);
                       }
                   }
                   break;

                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DEL:
                   if (content.length() > 0)
                   {
                       // Check if we need to remove the separator
                       if(_count != 0 && _count < MAX_DIGITS && _count % SEPARATOR_DIGITS == 0)
                       {
                           content.delete(content.length()-1, content.length());
                       }

                       // Delete one number
                       content.delete(content.length()-1, content.length());
                       _count--;
                   }
                   break;
            }
        }
        return true;
    }

    // Returning any input type that will permit us to accept keys
    public int getInputType ()
    {
        return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_NUMBER;
    }

    // Nothing to do here
    public void clearMetaKeyState (View view, Editable content, int states)
    {

    }

    // Not handling other key events
    public boolean onKeyOther(View view, Editable content, KeyEvent event)
    {
        return true;
    }
}
