/*
 * Ends the owning activity with result code 1. The status message always goes back as an extra;
 * the parsed key and value arrays go back only when both are set.
 */
package unnamed;

import android.content.Intent;

final class FinishRunnable implements Runnable {
	private ResponseBridge bridge;

	FinishRunnable(ResponseBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public final void run() {
		final Intent returnIntent = new Intent();
		returnIntent.putExtra("status", bridge.owner.statusMessage);
		if (bridge.owner.responseKeys != null && bridge.owner.responseValues != null) {

			returnIntent.putExtra("responseKeyArray", bridge.owner.responseKeys);
			returnIntent.putExtra("responseValueArray", bridge.owner.responseValues);
		}

		bridge.owner.activity.setResult(1, returnIntent);
		bridge.owner.activity.finish();
		bridge.owner.activity.finishActivity(0);
	}
}
