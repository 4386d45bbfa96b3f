/*
 * Handles the progress dialog being cancelled by reaching back through the outer object it was
 * given to the WMBService instance.
 */
package uk.co.peltera.wmb;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
	/**
	 * Set once in the constructor; onCancel follows its this$1.this$0 chain to pass into
	 * WMBService.access$300.
	 */
	final WMBService$ThreadSafeProgressDialog$1 outer;

	CancelListener(WMBService$ThreadSafeProgressDialog$1 threadsafeprogressdialog) {
		outer = threadsafeprogressdialog;
	}

	// Cancelling the progress dialog aborts the running service function
	public void onCancel(DialogInterface dialogInterface) {
		WMBService.access$300(outer.this$1.this$0).AbortFunction();
	}
}
