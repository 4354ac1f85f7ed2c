/*
 * Copies a text message to the system clipboard through the clipboard service of the stored
 * context, choosing the API by the device's platform level.
 */
package unnamed;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

public class ClipboardHelper {

    private Context context;

    public ClipboardHelper(Context context) {
        this.context = context;

    }

    public void copyToClipboard(String label, String message) {

        int sdk = Build.VERSION.SDK_INT;
        // Before API level 11 only the text clipboard exists, so the label is dropped. From 11 on,
        // the text goes in as a labelled plain-text ClipData.
        if (sdk < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(message);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData
                    .newPlainText(label, message);
            clipboard.setPrimaryClip(clip);

        }
    }

}
