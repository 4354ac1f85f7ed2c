/*
 * Wraps the platform clipboard: on each copy, the context given at construction looks up the
 * system clipboard service and sets a plain-text clip with the given label.
 */
package com.seltaren.universal.util;

import android.content.ClipData;
import android.content.Context;

@SuppressWarnings("deprecation")
public class ClipboardManager
{
    private Context _context;
    
    public ClipboardManager(Context context)
    {
        _context = context;
    }
    
    public void copyToClipboard(String label, String text)
    {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }
}
