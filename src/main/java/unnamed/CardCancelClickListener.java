package unnamed;

import android.view.View;

/**
 * 
 *	Finishes the pay activity when the card form's Cancel button is clicked
 */
public final class CardCancelClickListener implements View.OnClickListener {
	/**
	 * Always set by the constructor; onClick reads form.activity at click time, so the activity
	 * current then is finished.
	 */
	private TransactionData form;

	public CardCancelClickListener(TransactionData form) {
		this.form = form;
	}

	public final void onClick(View view) {
		form.activity.finish();
	}
}
