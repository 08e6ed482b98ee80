/*
 * Dialog button listener that only dismisses its dialog; the activity passed to the constructor is
 * not kept.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.lorrovia.mobilepaymentsdk.PayActivity;

public final class DismissOnClickListener implements OnClickListener {
	
	public DismissOnClickListener(PayActivity activity) {
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
