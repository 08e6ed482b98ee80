package unnamed;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.lorrovia.mobilepaymentsdk.PayActivity;

/**
 * 
 *	Finishes the pay activity when the dialog button is clicked
 */
public final class FinishOnClickListener implements OnClickListener {
    private PayActivity activity;
	
	public FinishOnClickListener(PayActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * The button index is ignored, so any button wired to this ends the payment screen.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
