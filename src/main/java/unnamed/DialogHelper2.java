/*
 * Shows at most one queued dialog at a time, drawn from priority queues kept per Context in one
 * shared instance. Callers enqueue a dialog for a context, and showNextFromQueue looks up the
 * queue of the activity the tracker reports and shows its highest-priority entry on that
 * activity's UI thread. A queued dialog that is shown dismisses the one recorded as current and
 * takes its place. Its dismiss listener then removes it from its queue and asks for the next one,
 * and onActivityReady repeats the lookup once an activity is ready.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;

public class DialogHelper2 implements ActivityProvider.ActivityListener {
	/**
	 * These are plain values: enqueueDialogWithPriority accepts any int, and showDialog and
	 * enqueueDialog pass defaultPriority.
	 */
	public static int minPriority = 0;
	public static int defaultPriority = 50;
	public static int maxPriority = 100;
	private ActivityProvider tracker = null;
	/**
	 * Keyed by the Context given when enqueuing; a key is dropped once its queue becomes empty.
	 */
	private HashMap<Context, PriorityQueue<QueuedDialog>> queuesByContext = null; 
	/**
	 * The queued dialog last shown, or null; set in QueuedDialog.show and cleared when that dialog
	 * is dismissed.
	 */
	private QueuedDialog current = null;
	//called to remove from dialog queue 
	private Dialog currentDialog = null;
	private static DialogHelper2 instance;

	/**
	 * Ensure priority order
	 */
	public class PriorityComparator implements Comparator {
		/**
		 * Orders higher priority values first, so the queue head is the most urgent: comparing
		 * priority 50 with 100 returns 1, which puts 100 ahead.
		 */
		public int comparePriority (QueuedDialog qThis, QueuedDialog qThat ) {
			int ret = 0;
			if (qThis.getPriority() <  qThat.getPriority()) {
				ret = 1;
			} else if (qThis.getPriority() >  qThat.getPriority()) {
				ret = -1;
			}
			return ret;
		}
		
		public int compare(Object arg0, Object arg1) {
			return comparePriority((QueuedDialog)arg0, (QueuedDialog)arg1 );
		}
	 
	}

	/**
	 * Associates priority with dialogs. Cannot use extends Dialog since Dialog does not have a contructor with no arguments.
	 */
	static class QueuedDialog {
		Dialog dialog;
		int priority;
		Context context;
		
		/**
		 * Turning off cancel-on-touch-outside and installing the dismiss listener is how the queue
		 * learns that this dialog went away; any dismiss listener set on the dialog earlier is
		 * replaced.
		 */
		public QueuedDialog(Dialog d, int p, Context c) {
			dialog = d;
			priority = p;
			context = c;
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnDismissListener(new DismissListener());
		}
		
	    /**
	     * The dialog is shown first, then the shared state is updated. If dismissDialog has
	     * already marked this dialog, it is closed again at once, so a dismissal requested before
	     * this ran still takes effect. Otherwise any other current dialog is dismissed and this
	     * one becomes current.
	     */
	    public void show() {
	    	dialog.show();
	    	QueuedDialog currentDialogQueued = DialogHelper2.getInstance().getCurrent();
	    	Dialog currentDialog = DialogHelper2.getInstance().getCurrentDialog();
	    	if (currentDialog != null) {
	        	if (currentDialog == dialog) {
	        		try {
	        			dialog.dismiss();
	        		} catch (Exception e) {
	        			Log2.error("Dismiss dialog failure");
	        		}
	        		DialogHelper2.getInstance().setCurrentDialog(null);
	        	} else {
					if ((currentDialogQueued != null) && (!currentDialogQueued.equals(this))) {
						DialogHelper2.getInstance().dismissCurrent();
					}
					DialogHelper2.getInstance().setCurrent(this);	    	
	        	}
		    } else {
				if ((currentDialogQueued != null) && (!currentDialogQueued.equals(this))) {
					DialogHelper2.getInstance().dismissCurrent();
				}
				DialogHelper2.getInstance().setCurrent(this);	    	
		    }
	    	
	    }

	    public void dismiss() {
	    	dialog.dismiss();
	    }
	    
		public int getPriority() { return priority; };
	    public class DismissListener implements DialogInterface.OnDismissListener {
	        
	        @Override
	        public void onDismiss(DialogInterface dialog) {	
	        	// Only the current dialog is removed from its queue here; in either case the next
	        	// queued dialog for the active activity is offered.
	        	QueuedDialog currentDialogQueued = DialogHelper2.getInstance().getCurrent();
	        	if (currentDialogQueued != null) {
	        		if (currentDialogQueued.equals(QueuedDialog.this))	{
	        			DialogHelper2.getInstance().removeFromQueue(context, QueuedDialog.this);
	        			DialogHelper2.getInstance().setCurrent(null);
	        		}
	        	}
	        	DialogHelper2.getInstance().showNext();
	        }
	    }   	

	}
	
    /**
     * The context check keeps a dialog queued for one activity from appearing on whichever
     * activity is now in front. If this call throws, the entry is dropped so it is not offered
     * again.
     */
    private void displayOnScreen(final QueuedDialog qDialog) {
    	FragmentActivity activity = tracker.getActivity();
    	if (activity != null) {
        	//While the dialog is returned from the queue different activities can update the ui. So ensure its the same one.
        	final PriorityQueue<QueuedDialog> queue = queuesByContext.get(activity);
        	if ((queue != null) && (qDialog.context.equals(activity))) {
        		try {
        			activity.runOnUiThread(new Runnable() {
        				public void run(){
        					qDialog.show();
        				}}); 
        		} catch (Exception e) {
        			queue.remove(qDialog);
        			Log2.error("DialogHelper dialog removed from stack in displayOnScreen's try-catch " + qDialog, e);
        		}
        	}
    	}
    }
	
    private synchronized void removeFromQueue(Context context, QueuedDialog toRemove) {
		final PriorityQueue<QueuedDialog> queue = queuesByContext.get(context);
		queue.remove(toRemove);
		// A context left with no dialogs is dropped, so a finished activity is not kept.
		if (queue.isEmpty()) {
			queuesByContext.remove(context);
		}
    }
    
    private void setCurrent(QueuedDialog dialog) {
    	current = dialog;
    }
    
    private void dismissCurrent() {
    	current.dismiss();
    }
    
    private void setCurrentDialog(Dialog dialog) {
    	currentDialog = dialog;
    }
    
    private Dialog getCurrentDialog() {
    	return currentDialog;
    }
    
    /**
     * @return the queued dialog currently shown, or null
     */
    private QueuedDialog getCurrent() {
    	return current;
    }
	/**
	 * Set up prioritized dialog queues.
	 */
	private DialogHelper2() {
		// Registering as a listener is what makes onActivityReady fire and show the queue head for
		// a newly ready activity.
		tracker = ActivityProvider.getInstance();
		queuesByContext = new HashMap<Context, PriorityQueue<QueuedDialog>>();
		current = null;
		tracker.addListener(this);
	}

	public static synchronized DialogHelper2 getInstance() {
		if (instance == null) {
			instance = new DialogHelper2();
		}
		return instance;
	}
	
	/**
	 * A head that is already current is not shown again. A higher-priority head that arrives later
	 * is shown and, through QueuedDialog.show, replaces the current one.
	 */
	private synchronized void showNextFromQueue() {
		final FragmentActivity activity = tracker.getActivity();
		final PriorityQueue<QueuedDialog> queue = queuesByContext.get(activity);
		if (queue != null) {
			if (!queue.isEmpty()) {
				QueuedDialog next = queue.peek();
				if ((current == null) || (!current.equals(next))) {
					displayOnScreen(next);
				}
			}
		}
	}
	
	private void showNext() {
		showNextFromQueue();
	}
	@Override
	public void onActivityReady() {		
		showNextFromQueue();
	}
	
	/**
	 * The dialog is created from the builder on the activity's UI thread and queued under that
	 * activity.
	 */
	public synchronized void showDialogWithPriority(final AlertDialog.Builder builder, final int priority, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			 public void run(){
		enqueueDialogWithPriority(builder.create(), priority, activity);
			 }
		});
	}

	public synchronized void showDialog(final AlertDialog.Builder builder,final Activity activity) {
		showDialogWithPriority(builder, defaultPriority, activity);
	}

	/**
	 * Will dismiss current dialog, or any queued dialog.
	 * @param dialog the one to dismiss
	 */
	public synchronized void dismissDialog(Dialog dialog) {
		if (dialog!= null) {
			// Recording the dialog here lets a show that is still pending close it right after it
			// appears.
			currentDialog = dialog;
			if ((current != null) && (current.dialog.equals(currentDialog))) {
				try {
					current.dismiss();
				} catch (Exception e) {
					Log2.error("DialogHelper dismissDialog dismiss failed, dialog not on screen");
				}
				current = null;
			}
			Iterator<PriorityQueue<QueuedDialog>> queues = queuesByContext.values().iterator();
			while (queues.hasNext()) {
				PriorityQueue<QueuedDialog> queue = queues.next();
				// Only the first matching entry of each queue is removed, and the loop breaks
				// right after that because changing the queue would break the running for-each
				// iterator.
				for (QueuedDialog d : queue) {
					if (d.dialog.equals(currentDialog)) {
						queue.remove(d);
						break;
					}
				}
				// Removing through the outer iterator drops an emptied queue without disturbing
				// the iteration over the map's values.
				if (queue.isEmpty()) {
					queues.remove();
				}
			}
		}
	}

	/**
	 * The queue for a context is created on first use with initial capacity 10, and each call
	 * tries to show the queue head at once.
	 */
	public synchronized void enqueueDialogWithPriority(Dialog dialog, int priority, Context context) {
		PriorityQueue queue = queuesByContext.get(context);
		if (queue == null) {
			queue = new PriorityQueue(10, new PriorityComparator());
			queuesByContext.put(context, queue);
		}
		queue.add(new QueuedDialog(dialog, priority, context));

		showNextFromQueue();
	}

	public synchronized void enqueueDialog(Dialog dialog, Context activity) {

		enqueueDialogWithPriority(dialog, defaultPriority, activity);
	}
}
