/*
 * Gives WebView a new WebView, built on the transaction's activity, each time the card flow's page
 * asks to open a window.
 */
package unnamed;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class CardChromeClient extends WebChromeClient {
	private GetCardUrlRequest task;
	
	CardChromeClient(GetCardUrlRequest getCardUrlRequest) {
		this.task = getCardUrlRequest;
	}
    /**
     * Returning true reports the window as created; sendToTarget hands the view in the transport
     * back to WebView.
     */
    public final boolean onCreateWindow(WebView view, boolean dialog,
            boolean userGesture, Message resultMsg) {
		WebView wv = new WebView(task.transaction.activity);
	    WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
	    transport.setWebView(wv);
	    resultMsg.sendToTarget();
	    return true;

    }    
}
