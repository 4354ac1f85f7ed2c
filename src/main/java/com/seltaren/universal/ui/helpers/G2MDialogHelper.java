/*
 * Queues dialogs per Context and shows the highest-priority one queued for the activity the
 * activity provider currently reports. showDialog wraps each Dialog in a G2MDialog, adds it to its
 * context's priority queue and calls processQueue, which peeks the head and, unless it is already
 * current, posts its show to the UI thread. G2MDialog.show makes the wrapper current and dismisses
 * the one shown before it. Its dismiss listener removes the current wrapper from its queue and
 * reruns processQueue so the next head appears.
 */
package com.seltaren.universal.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.seltaren.foundation.basicLogger.Log;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * Provides a dialog handling mechanism that encapsulates dismissing and ownership issues as well as lifetime cycle.
 */
public class G2MDialogHelper implements G2MActivityProvider.IG2MActivityProviderListener {
	
	/**
	 * Priority levels for showDialog; a larger value sits nearer the queue head, so HIGH_PRIORITY
	 * dialogs come before MEDIUM_PRIORITY and LOW_PRIORITY ones.
	 */
	public static int  LOW_PRIORITY = 0;
	public static int  MEDIUM_PRIORITY = 50;
	public static int HIGH_PRIORITY = 100;
	
	private G2MActivityProvider	_activityProvider;
	private  static G2MDialogHelper _g2mDialogHelper = null;
	/**
	 * One queue per Context, normally an activity; a queue whose last dialog is removed is dropped
	 * from the map.
	 */
	private  HashMap<Context, PriorityQueue<G2MDialog>> dialogQueues;
	/**
	 * Wrapper whose dialog was shown last; set in G2MDialog.show and cleared when that dialog is
	 * dismissed or by dismissDialog.
	 */
	private G2MDialog _current;
	/**
	 * Dialog that dismissDialog was asked to close while it was not current; if its show runs
	 * later, show closes it at once and clears this.
	 */
	private Dialog _dismissDialog;

	public class G2MDialogComparator implements Comparator<G2MDialog>
	{
        @Override
        public int compare(G2MDialog dialog1, G2MDialog dialog2) 
        {
        	// Orders by descending priority so the queue head has the highest value:
        	// compare(dialog with 50, dialog with 100) returns 1, putting the 100 dialog first.
        	int result;
        	if (dialog1.getPriority() < dialog2.getPriority())
        		result = 1;
        	else
        		if (dialog1.getPriority() > dialog2.getPriority())
        			result = -1;
        		else
        			result = 0;

        	return result;
        }
    }
	
	private static class G2MDialog
	{
		Dialog _dialog;
		int	_priority;
		Context _context;
		
        public class onDismissListener implements DialogInterface.OnDismissListener {
			@Override
			public void onDismiss(DialogInterface dialog) {
				G2MDialog current = G2MDialogHelper.getInstance().getCurrent();
				// Removes this wrapper from its queue only when it is the current one, but always
				// reruns processQueue so the next head of the front activity's queue is shown.
				if ((current != null) && (current.equals(G2MDialog.this)))
				{
					G2MDialogHelper.getInstance().removeG2MDialog(_context, G2MDialog.this);
					G2MDialogHelper.getInstance().setCurrent(null);
				}
				G2MDialogHelper.getInstance().processQueue();
			}
		}
		
		public G2MDialog(Dialog dialog, int priority, Context context)
		{
			_dialog = dialog;
			_priority = priority;
			_context = context;
			_dialog.setCanceledOnTouchOutside(false);
			DialogInterface.OnDismissListener dismissListener = new onDismissListener();
			// setOnDismissListener replaces any dismiss listener the caller had set on the Dialog.
			_dialog.setOnDismissListener(dismissListener);
		}
		
		public void dismiss()
		{
			_dialog.dismiss();
		}
		
		public int getPriority()
		{
			return _priority;
		}
		
		public void show()
		{
			_dialog.show();
			
			G2MDialog current = G2MDialogHelper.getInstance().getCurrent();
			Dialog dismissDialog = G2MDialogHelper.getInstance().getDismissDialog();
			// The dialog was asked to close while its show was still pending on the UI thread, so
			// it is closed right after appearing and never becomes current.
			if ((dismissDialog != null) && (dismissDialog == _dialog))
			{
				try
				{
					_dialog.dismiss();
				} 
				catch (Exception e)
				{
					Log.error("Dismiss dialog failure");
				}
				G2MDialogHelper.getInstance().setDismissDialog(null);
			}
			else //not in dismiss state
			{
				if ((current != null) && (!current.equals(G2MDialog.this)))
				{
					G2MDialogHelper.getInstance().dismissCurrent();
				}
				G2MDialogHelper.getInstance().setCurrent(G2MDialog.this);
			}
		}

	}

	/**
	 * Gets the one and only instance of G2MDialogHelper.
	 * @return the G2MDialogHelper
	 */
	public synchronized static G2MDialogHelper getInstance()
	{
		if (_g2mDialogHelper == null)
			_g2mDialogHelper = new G2MDialogHelper();
		return _g2mDialogHelper;
	}
	
	private G2MDialogHelper () {
		_activityProvider = G2MActivityProvider.getInstance();
		// Registered so that an activity change reported by the provider reruns processQueue for
		// the new activity's queue.
		_activityProvider.registerListener(this);
		dialogQueues = new HashMap<Context, PriorityQueue<G2MDialog>>();
		_current = null;
		_dismissDialog = null;
	}
	
	@Override
	public void onActivityChange() {
		processQueue();
	}
	
	private void dismissCurrent() 
	{
		_current.dismiss();
	}
	
	private synchronized void removeG2MDialog ( Context context, G2MDialog dialog)
	{
		PriorityQueue<G2MDialog> dialogQueue = dialogQueues.get(context);
    	dialogQueue.remove(dialog);
    	// A context left with no dialogs is dropped, so a finished activity is not kept.
    	if (dialogQueue.isEmpty())
    	{
    		dialogQueues.remove(context);
    	}
	}
	
	private void setDismissDialog(Dialog dialog)
	{
		_dismissDialog = dialog;
	}
	
	private Dialog getDismissDialog()
	{
		return _dismissDialog;
	}
	
	private G2MDialog getCurrent()
	{
		return _current;
	}
	
	private void setCurrent(G2MDialog dialog)
	{
		_current = dialog;
	}
	
	private void displayOnScreen(final G2MDialog g2MDialog) 
	{
		FragmentActivity activity = _activityProvider.get();
    	if (activity != null) 
    	{
	    	PriorityQueue<G2MDialog> dialogQueue = dialogQueues.get(activity);
	    	if (dialogQueue != null)
	    	{
	    		// Shows only when the wrapper belongs to the activity now in front; a failure to
	    		// post the show drops the wrapper from its queue.
	    		if (g2MDialog._context.equals(activity))
	    		{
	    	        try 
	    	        {
	    	        	activity.runOnUiThread (new Runnable() {
	    	        		@Override 
	    	        		public void run() {
			    	    		g2MDialog.show();
	    	        		}
	    	        	});
	    	        } catch (Exception e)
		    	    {
	    	        	dialogQueue.remove(g2MDialog);
				    	Log.error("DialogHelper dialog removed from stack in displayOnScreen's try-catch " + g2MDialog, e);
		    	    }
	    		}
	    	}
    	}
	}
	
	/**
	 * Dismiss a dialog (if existent)
	 * @param dialog the dialog to dismiss
	 */
    public synchronized void dismissDialog(Dialog dialog)
    {
    	if (dialog != null)
    	{
	    	// Recorded first so that, if the dialog is not current yet, a pending G2MDialog.show
	    	// for it closes it instead.
	    	_dismissDialog = dialog;
	    	if (_current != null)
	    	{
				// When it is the current dialog it is closed now and both markers are cleared; a
				// failed dismiss is only logged.
				if (_current._dialog.equals(_dismissDialog))
				{
					try
					{
						_current.dismiss();
					} 
					catch (Exception e)
					{
						Log.error("DialogHelper dismissDialog dismiss failed, dialog not on screen");
					}
					_current = null;
					_dismissDialog = null;
				}
	    	}
	    	
	    	// always remove the dialog from the queue
	    	Iterator<PriorityQueue<G2MDialog>> queueIterator = dialogQueues.values().iterator();
	    	// Removes the first wrapper holding this dialog from every queue; queueIterator.remove
	    	// drops an emptied queue without breaking the map iteration.
	    	while (queueIterator.hasNext())
	    	{
	    		PriorityQueue<G2MDialog> dialogQueue = queueIterator.next();
	    		Iterator<G2MDialog> dialogIterator = dialogQueue.iterator(); 
		    	while (dialogIterator.hasNext())
		    	{
		    		 G2MDialog dialogToRemove = dialogIterator.next();
			    	if (dialogToRemove._dialog.equals(dialog))
			    	{
			    		dialogQueue.remove(dialogToRemove);
			    		break;
			    	}
		    	}
		    	if (dialogQueue.isEmpty())
		    	{
		    		queueIterator.remove();
		    	}
	    	}
    	}
    }

    public synchronized void processQueue()
    {
    	FragmentActivity activity = _activityProvider.get();
    	if (activity != null) 
    	{
	    	PriorityQueue<G2MDialog> dialogQueue = dialogQueues.get(activity);
	    	if (dialogQueue != null)
	    	{
	    		if (!dialogQueue.isEmpty())
	    		{
	    			G2MDialog g2mDialog = dialogQueue.peek();
	    			// Skips a head that is already current, so repeated calls do not show it
	    			// again.
	    			if ( (_current == null) || (!_current.equals(g2mDialog)) )
	    			{
	    				displayOnScreen(g2mDialog);
	    			}
	    		}
	    	}
    	}
    }

    public synchronized void showDialogOnUI(final AlertDialog.Builder builder, final int priority, final Activity activity)
    {
		// Builds the dialog on the activity's UI thread, then queues it with the activity as its
		// context.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(builder.create(), priority, activity);
			} 	
		});
    }
    
    public synchronized void showDialogOnUI(final AlertDialog.Builder builder, final Activity activity)
	{
		this.showDialogOnUI(builder, MEDIUM_PRIORITY, activity);
	}

	public synchronized void showDialog(Dialog dialog, int priority, Context context)
	{
		PriorityQueue<G2MDialog> dialogQueue = dialogQueues.get(context);
		if (dialogQueue == null)
		{
			// The comparator makes the highest priority the head, e.g. a HIGH_PRIORITY (100)
			// dialog added while a MEDIUM_PRIORITY (50) one is current becomes the head that
			// processQueue shows next.
			dialogQueue = new PriorityQueue<G2MDialog> (10, new G2MDialogComparator());
			dialogQueues.put(context, dialogQueue);
		}
		G2MDialog g2mDialog = new G2MDialog(dialog, priority, context);
		dialogQueue.add(g2mDialog);
		
		// process queue to display the current dialog 
		processQueue();
	}
	
	public synchronized void showDialog(Dialog dialog, Context context)
	{
		this.showDialog(dialog, MEDIUM_PRIORITY, context);
	}


}
