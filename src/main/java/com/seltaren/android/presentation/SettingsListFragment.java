/*
 * Lists the settings options and, when the layout has a visible details pane, swaps a matching
 * detail fragment into that pane as options are picked. currentChoice and shownChoice survive
 * recreation through the saved state, so a restored two-pane screen does not rebuild a detail it
 * already shows. Handler messages are passed on only when the detail is a MeetingInfoFragment.
 */
package com.seltaren.android.presentation;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import unnamed.AppLogger;
import unnamed.OptionsAdapter;

/**
 * Settings List contains various options about settings and control settings UI
 *
 */
public class SettingsListFragment extends ListFragment {

	/**
	 * True only when the activity has a details view that is visible; in single-pane mode
	 * selectOption just records the index.
	 */
	boolean twoPane;
	int currentChoice = 0;
	/**
	 * -1 matches no option, so the first selectOption in two-pane mode always runs a transaction.
	 */
	int shownChoice = -1;
	Fragment detailFragment = null;

	/**
	 * Only called from handleMessage after the instanceof check, so the cast holds. what 4
	 * refreshes the detail, 7 binds its session, and any other value returns false.
	 */
	private boolean dispatchMessage(Message message) {
        boolean result = false;
        MeetingInfoFragment fragment = (MeetingInfoFragment) detailFragment;

        switch (message.what) {
            case 4:
                fragment.refreshUi();
                result = true;
                break;
            case 7:
                fragment.bindSession();
                result = true;
                break;
        }
        return result;
    }
	
	/**
	 * Selects the option at the given index and, in two-pane mode, shows its
	 * detail fragment.
	 * 
	 * @param index The index of the selected option.
	 */
	void selectOption(int index) {
		currentChoice = index;
		if (twoPane) {
			getListView().setItemChecked(index, true);
			// Skips the transaction when the chosen detail is already on screen, for example after
			// a restore where both saved values are 2.
			if (shownChoice != currentChoice) {
				switch (index) {
				case 0: {
					detailFragment = new MeetingOptionsFragment();
					break;
				}
				case 1: {
					detailFragment = new MeetingInfoFragment();
					break;
				}
				case 2:
					detailFragment = new PersonalInfoFragment();
					break;

				case 3:
					detailFragment = new AboutListFragment();
					break;
				// An index outside 0 to 3 only logs, and leaves detailFragment as it was before
				// the replace.
				default: {
					AppLogger.log("Invalid option");
				}
				}
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.details, detailFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.commit();
				shownChoice = index;
			}
		} 
	}


	public boolean handleMessage(Message message) {
		boolean b = false;
		if(detailFragment instanceof MeetingInfoFragment) {
			b = dispatchMessage(message);
		}
		return b;
	}
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Populate list with our static array of options.
        String[] optionListStringArray = getResources().getStringArray(R.array.Settings_List_Options);
        setListAdapter(new OptionsAdapter(getActivity(),R.layout.list_item,optionListStringArray));

        View detailsFrame = getActivity().findViewById(R.id.details);
        twoPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        if (savedInstanceState != null) {
            // Restore last state for checked position.
            currentChoice = savedInstanceState.getInt("curChoice", 0);
            shownChoice = savedInstanceState.getInt("shownChoice",-1);
        }
        if(twoPane) {
        	getListView().setItemChecked(0, true);
        	getListView().setOnItemClickListener(new OptionClickListener());
        	getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        	// Picks up the detail the fragment manager restored, so handleMessage can route to it
        	// before any new selection is made.
        	detailFragment = getFragmentManager().findFragmentById(R.id.details);
        	selectOption(currentChoice);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice", currentChoice);
        outState.putInt("shownChoice", shownChoice);
    }
    
    private View selectedView = null;
    
	private class OptionClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			((TextView) parent.getChildAt(0)).setBackgroundResource(R.color.black);
			// Row 0 starts checked, so its background is reset along with the previously clicked
			// row before the new row is highlighted.
			TextView textView = (TextView) parent.getChildAt(position);
			if(selectedView != null) {
				selectedView.setBackgroundResource(R.color.black);
			}
			selectedView = textView;
			selectedView.setBackgroundResource(R.color.settings_menu_selection);
			selectOption(position);
		}		
	}
    
}
