/*
 * Keeps every navigation inside the payment WebView and records each started URL on the shared
 * transaction data. It also keeps the progress dialog held by SecureConnection showing while a
 * page loads. When a finished URL contains "/param", it injects script that passes the page markup
 * to the bridge registered as HTMLOUT. A load error ends the activity with result code 1 and the
 * error text as status.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 
 * Handles page loading in the payment WebView and shows or dismisses the progress dialog

 */
final class PaymentWebViewClient extends WebViewClient {
	private TransactionData owner;

	PaymentWebViewClient(TransactionData owner) {
		this.owner = owner;
	}

	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		// ResponseBridge compares this URL with the gateway base URL before it accepts a result,
		// so it must be recorded before the page's script calls the bridge.
		owner.pageUrl = url;
		System.out.println("NB MyBrowser : onPageStarted");
		if (SecureConnection.progressDialog == null) {
			System.out.println("In null");
			SecureConnection.showProgressDialog(owner.activity);
			return;
		} else {
			if (!SecureConnection.progressDialog.isShowing()) {
				System.out.println("In show");
				SecureConnection.progressDialog.show();
			}
		}
		System.out.println("in.......");
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		if (SecureConnection.progressDialog != null && SecureConnection.progressDialog.isShowing()) {
			SecureConnection.progressDialog.dismiss();
		}
		super.onPageFinished(owner.webView, url);
		if (url.indexOf("/param") != -1) {
			owner.webView.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
		}
	}

	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (SecureConnection.progressDialog != null && SecureConnection.progressDialog.isShowing()) {
			SecureConnection.progressDialog.dismiss();
		}
		final Intent returnIntent = new Intent();
		returnIntent.putExtra("status", description);
		owner.activity.setResult(1, returnIntent);
		owner.activity.finish();
		owner.activity.finishActivity(0);
	}
}
