/*
 * A dialog that lets the user tick or untick phone numbers, and only writes those choices back to
 * the PhoneNumber objects when OK is pressed. The list overload of show copies each number's
 * selected flag into a map. The adapter's checkboxes then edit only that map, and the positive
 * button copies every map value back through setSelected. Cancel drops the map edits. The instance
 * is retained, so the list and map held in fields live on across configuration changes.
 */
package com.seltaren.universal.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.networking.rest.meeting.audio.PhoneNumber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.fragment.RoboDialogFragment;

public class EditPhoneNumbersDialogFragment extends RoboDialogFragment implements DialogInterface.OnClickListener
{

	/**
	 * The list given to show; these same objects are the map keys and receive setSelected on OK.
	 */
	private List<PhoneNumber> _phoneNumbers;

	/**
	 * Working copy of the selection state, keyed by PhoneNumber through HashMap's equals and
	 * hashCode lookup.
	 */
	private Map<PhoneNumber, Boolean> _phoneNumbersSelectionMap;

	private static final String EDIT_PHONE_NUMBERS_DIALOG_FRAGMENT_TAG = "EditPhoneNumbersDialogFragment";

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch( which )
		{
			case DialogInterface.BUTTON_POSITIVE:
			{
				for( PhoneNumber phoneNumber : _phoneNumbers )
				{
					// show put an entry for every number in the list, so this reads either the
					// edited flag or the original one.
					phoneNumber.setSelected(_phoneNumbersSelectionMap.get(phoneNumber));
				}
				break;
			}

			case DialogInterface.BUTTON_NEGATIVE:
			{
				break;
			}
		}

		// Runs after either button, so both paths close the dialog.
		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The list and selection map are held only in fields, so retaining the instance is what
		// keeps them across rotation.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		ListView list = new ListView(getActivity());

		// The adapter wraps the same list that show copied into the map, so every row's model has
		// a map entry.
		list.setAdapter(new EditPhoneNumbersArrayAdapter(getActivity(), _phoneNumbers));

		builder.setNegativeButton(R.string.Cancel_Button, this);
		builder.setPositiveButton(R.string.Ok_Button, this);
		builder.setView(list);

		return builder.create();
	}

	@Override
	public void onDestroyView()
	{
		// Clearing the dismiss message here lets the retained dialog come back after rotation
		// instead of being dismissed with the old view.
		if( getDialog() != null && getRetainInstance() )
		{
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void show(FragmentManager fragMgr, String tag)
	{
		// Always throws; showing has to go through the list overload, which fills the fields that
		// onCreateDialog and onClick read.
		throw new RuntimeException(
				"Don't do that! use show( FragmentManager, IOrganizerSettingsInfo ) instead");
	}

	public synchronized void show(FragmentManager fragMgr, List<PhoneNumber> phoneNumbers)
	{
		// When a fragment with this tag already exists, the call does nothing and this instance's
		// fields stay unset.
		if( fragMgr.findFragmentByTag(EDIT_PHONE_NUMBERS_DIALOG_FRAGMENT_TAG) == null )
		{
			_phoneNumbers = phoneNumbers;

			// A new map on each show means edits from an earlier cancelled dialog do not carry
			// over.
			_phoneNumbersSelectionMap = new HashMap<PhoneNumber, Boolean>();
			for( PhoneNumber phoneNumber : _phoneNumbers )
			{
				_phoneNumbersSelectionMap.put(phoneNumber, phoneNumber.isSelected());
			}

			super.show(fragMgr, EDIT_PHONE_NUMBERS_DIALOG_FRAGMENT_TAG);
		}
	}

	private class EditPhoneNumbersArrayAdapter extends ArrayAdapter<PhoneNumber>
	{
		private EditPhoneNumbersArrayAdapter(Context context, List<PhoneNumber> phoneNumbers)
		{
			// The layout and text view id go to ArrayAdapter, but getView below inflates and fills
			// rows itself.
			super(context, R.layout.edit_phone_numbers_list_item,
					R.id.EditPhoneNumbersDialogCountryName, phoneNumbers);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ViewHolder holder;
			// Listeners are attached only once per inflated row. They find their number through
			// tags, so they stay correct when the row is reused for another position.
			if( convertView == null )
			{
				holder = new ViewHolder();
				convertView = getActivity()
						.getLayoutInflater()
						.inflate(R.layout.edit_phone_numbers_list_item, parent, false);

				holder._textView = (TextView) convertView
						.findViewById(R.id.EditPhoneNumbersDialogCountryName);

				holder._checkBox = (CheckBox) convertView
						.findViewById(R.id.EditPhoneNumbersDialogCountryCheckBox);

				convertView.setTag(holder);

				// A tap anywhere on the row flips the checkbox, which fires the checked-change
				// listener below.
				convertView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View checkBoxCompleteView)
					{
						ViewHolder holder = (ViewHolder) checkBoxCompleteView.getTag();
						holder._checkBox.setChecked(!holder._checkBox.isChecked());
					}
				});

				holder._checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// The checkbox tag holds the PhoneNumber currently bound to this row.
						_phoneNumbersSelectionMap.put((PhoneNumber) buttonView.getTag(), isChecked);
					}
				});

			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			final PhoneNumber model = getItem(position);
			// The tag must be set before setChecked, because setChecked fires the listener that
			// uses the tag as the map key. When a row moves from number A to B, setTag(B) then
			// setChecked(map[B]) rewrites B's own value. In the reverse order, B's value would be
			// written under A.
			holder._checkBox.setTag(model);
			holder._textView.setText(model.getCountryDisplayName());
			holder._checkBox.setChecked(_phoneNumbersSelectionMap.get(model));

			return convertView;

		}

		/**
		 * Kept in the row's tag so recycled rows skip findViewById.
		 */
		private class ViewHolder
		{
			private CheckBox _checkBox;
			private TextView _textView;
		}
	}

}
