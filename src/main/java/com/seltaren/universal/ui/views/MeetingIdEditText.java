package com.seltaren.universal.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * A specialized Meeting ID EditText that gives the user feedback on the
 * expected layout of the meeting id by inserting hyphens while the meeting id
 * is typed.
 */
public class MeetingIdEditText extends ClearableEditText {
	

	private static final char SEPARATOR = '-';
	/**
	 * 9 characters plus 2 separators, as in "123-456-789".
	 */
	private static final int MEETINGID_LENGTH = 11;
	private static final int ADD_SEPARATOR_POS_3 = 3;
	private static final int ADD_SEPARATOR_POS_7 = 7;
	private boolean _formatting = false;
	private boolean _deletingHyphen = false;
	private boolean _deletingBackward = false;
	private int _separatorStart;

	/**
	 * Constructs a new MeetingIdEditText containing the name/value attributes
	 * supplied by the AttributeSet, and within the supplied context.
	 * 
	 * @param context
	 *            The context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public MeetingIdEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		/* add on a listener to this text view to change its behavior. */
		addTextChangedListener(new textChangedListener());
	}

	/**
	 * Format the Meeting ID, adding necessary hyphens in the entered meeting id
	 * structure.
	 * 
	 * @param editable
	 *            The Editable string that contains the recently set input
	 */
	private void formatMeetingID(Editable editable) {

		/* Remove any occurences of the separator character. */
		removeSeparators(editable);

		/**
		 * We will add in a separator after we have the first three characters
		 * and then after we have an additional three.
		 */
		if (editable.length() >= ADD_SEPARATOR_POS_3) {
			// Example: "123456789" becomes "123-456789" (length 10), then the insert at 7 gives
			// "123-456-789". Position 7 already counts the first hyphen.
			editable.insert(ADD_SEPARATOR_POS_3,
					Character.toString(SEPARATOR));
		}

		// "12345" becomes "123-45" (length 6), so no second hyphen. "123456" becomes "123-456"
		// (length 7) and gets a trailing one: "123-456-".
		if (editable.length() >= ADD_SEPARATOR_POS_7) {
			editable.insert(ADD_SEPARATOR_POS_7,
					Character.toString(SEPARATOR));
		}
	}

	/**
	 * Removes separator characters from the Editable String and cuts it to the
	 * meeting id length without separators.
	 * 
	 * @param editable
	 *            The Editable string that contains the recently set input
	 */
	private void removeSeparators(Editable editable) {
		int i = 0;
		// i advances only when nothing was deleted, so after the loop i equals the length.
		while (i < editable.length()) {
			if (editable.charAt(i) == SEPARATOR) {
				editable.delete(i, i + 1);
			} else {
				i++;
			}
		}

		// This cuts the text to MEETINGID_LENGTH - 2 = 9 characters. For example, 12 characters
		// lead to delete(9, 12).
		if (i > MEETINGID_LENGTH - 2) {
			editable.delete(MEETINGID_LENGTH - 2, i);
		}
	}

	/**
	 * Class Designed to help manage the hyphens so that they are not deleted
	 * when removing text.
	 * 
	 */
	private class textChangedListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable editable) {

			// formatMeetingID edits the same Editable and fires this callback again; _formatting
			// stops that recursion.
			if (editable != getEditableText() || _formatting)
				return;

			_formatting = true;

			// Reformatting would restore a deleted hyphen, so the digit next to it is removed as
			// well. Example: backspace in "123-456" with the cursor at 4 leaves "123456";
			// delete(2, 3) gives "12456", formatted as "124-56". On a forward delete, the
			// following digit has moved to _separatorStart.
			if (_deletingHyphen && _separatorStart > 0) {
				if (_deletingBackward) {
					if (_separatorStart - 1 < editable.length()) {
						editable.delete(_separatorStart - 1, _separatorStart);
					}
				} else if (_separatorStart < editable.length()) {
					editable.delete(_separatorStart, _separatorStart + 1);
				}
			}

			formatMeetingID(editable);

			int selectionPosition = getSelectionStart();

			setSelection(selectionPosition);

			_formatting = false;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

			if (s != getEditableText() || _formatting)
				return;

			int selectionStart = Selection.getSelectionStart(s);
			int selectionEnd = Selection.getSelectionEnd(s);

			// The rule applies only when exactly one character is removed, it is a separator, and
			// no range is selected.
			if (s.length() > 1 && count == 1 && after == 0
					&& s.charAt(start) == SEPARATOR
					&& selectionStart == selectionEnd) {

				_deletingHyphen = true;
				_separatorStart = start;

				// A cursor just after the hyphen means backspace; otherwise it was a forward
				// delete.
				if (selectionStart == start + 1) {
					_deletingBackward = true;
				} else {
					_deletingBackward = false;
				}
			} else {
				_deletingHyphen = false;
			}

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	}

}
