package com.seltaren.universal.ui.views;

import android.view.View;

import java.util.LinkedList;

/*
 * Circular list of UI elements used to move the keyboard focus from one
 * element to the next.
 */

public class ViewChain {
	private LinkedList<View> _viewList;
	
	public ViewChain(){
		_viewList = new LinkedList<View>();
	}
	
	/**
	 * Keeps the given list itself, so later changes made through either reference are shared.
	 */
	public ViewChain(LinkedList<View> viewList){
		_viewList = viewList;
	}
	
	/**
	 * Adds a single UI element to the list at the end.  Be sure to add them in the
	 * right order.
	 */
	public void addView(View view){
		_viewList.add(view);
	}
	
	/**
	 * Moves the focus from one view to the next, with the 'last' item wrapping to the
	 * first view in the list.
	 */
	public void selectNext(View currentView){
		//if there's less than two items we don't bother
		if(_viewList.size() >= 2){
			View nextView;
			// Views are compared by reference.
			if(currentView == _viewList.getLast()){
				//wrap around
				nextView = _viewList.getFirst();
				nextView.requestFocus();
			}else{
				// A view not in the list gives -1, so the first view gets the focus. A duplicate
				// view resolves to its first occurrence.
				int pos = _viewList.indexOf(currentView);
				nextView = _viewList.get(pos + 1);
				nextView.requestFocus();
			}
		}
	}
}
