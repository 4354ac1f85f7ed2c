/*
 * Shows the locked-room screen for the current free session: onCreate reads the session's web URL
 * from the shared model and displays it, and a long press on that URL copies it to the clipboard.
 * Pressing back restarts the application instead of returning to a previous screen.
 */
package com.seltaren.universal.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.gotomeeting.free.controllers.IG2MFreeSession;
import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.models.G2MFreeModel;
import com.seltaren.universal.util.ClipboardManager;

public class G2MFreeLockedRoomActivity extends G2MBaseActivity implements View.OnLongClickListener {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.free_locked_room_layout);

    G2MFreeModel model = G2MFreeModel.getInstance();
    IG2MFreeSession session = model.getSession();
    String freeMeetingUrl = session.getWebUrl();
    TextView lockedRoomUrl = (TextView) findViewById(R.id.free_room_locked_meeting_url);
    // With no URL the text view is hidden and gets no long-click listener, so the copy action in
    // onLongClick can never fire.
    if (freeMeetingUrl != null) {
      lockedRoomUrl.setText(freeMeetingUrl);
      lockedRoomUrl.setOnLongClickListener(this);
    } else {
      lockedRoomUrl.setVisibility(View.GONE);
    }
  }

  @Override
  public void onBackPressed() {
    G2MApplication.restartApp();
  }

  @Override
  public boolean onLongClick(View v) {
    // True is returned for every view, so a long press is always consumed, even for an unmatched
    // id.
    boolean actionUsed = true;

    switch (v.getId()) {
      case R.id.free_room_locked_meeting_url:
        ClipboardManager clipboardManager = new ClipboardManager(this);
        // This copies the displayed text rather than querying the session again; it equals the URL
        // set in onCreate.
        clipboardManager.copyToClipboard(getString(R.string.Free_Join_Link_Copy_Tag), ((TextView) v).getText()
            .toString());
        Toast.makeText(this, R.string.Link_Copied, Toast.LENGTH_SHORT).show();
        break;
    }
    return actionUsed;
  }
}
