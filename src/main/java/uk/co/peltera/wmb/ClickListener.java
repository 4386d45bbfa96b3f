/*
 * Button handler that cancels its dialog whichever button was clicked.
 */
package uk.co.peltera.wmb;

import android.content.DialogInterface;

class ClickListener implements DialogInterface.OnClickListener {
   final WMBService$ThreadSafeProgressDialog$1 outer;

   ClickListener(WMBService$ThreadSafeProgressDialog$1 threadsafeprogressdialog) {
      outer = threadsafeprogressdialog;
   }

   public void onClick(DialogInterface dialoginterface, int i) {
      // Calling cancel rather than dismiss makes the dialog also run any cancel listener set on
      // it.
      dialoginterface.cancel();
   }
}
