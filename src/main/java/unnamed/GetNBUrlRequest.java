/*
 * Sets up a net-banking fund transfer as an AsyncTask in three stages: show a progress dialog,
 * post a form to the fts endpoint under SecureConnection.baseUrl on a worker thread, then act on
 * the UI thread. The end of the form depends on discriminator and bankId, choosing all payment
 * options, a mode named by discriminator, or a single bank. The XML reply fills four name/value
 * pairs in the shared TransactionData. onPostExecute then either opens a WebView on those pairs or
 * finishes the activity with the error text.
 */
package unnamed;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class GetNBUrlRequest extends
		AsyncTask<Object, Object, Object> {

	/**
	 * Package-private so NBChromeClient can reach the activity through it; all three stages share
	 * this TransactionData.
	 */
	TransactionData transaction;

	public GetNBUrlRequest(TransactionData trans) {
		this.transaction = trans;
	}

	@Override
	protected final void onPreExecute() {
		System.out.println("GetNBUrlRequest onPreExecute");
		SecureConnection.showProgressDialog(transaction.activity);
		super.onPreExecute();
	}

	/**
	 * Runs on a worker thread and always returns requestUrl's Integer, which onPostExecute
	 * unboxes.
	 */
	protected final Object doInBackground(Object... params) {
		return requestUrl();
	}

	/**
	 * Returns 0 on success and 1 on failure. Any exception, such as one caused by a null field or
	 * by a reply without a url element, is caught and its message, possibly null, becomes
	 * errorMessage.
	 */
	private Integer requestUrl() {
		System.out.println("GetNBUrlRequest doInBackground");
		try {

			System.out.println(new StringBuilder("Bankid :").append(transaction.bankId).toString());

			System.out.println(new StringBuilder("discriminator ::").append(transaction.discriminator).toString());

			String url = new StringBuilder(
					String.valueOf(SecureConnection.baseUrl)).append("paynetz/epi/fts?")
					.toString();

			String data = null;

			System.out.println(new StringBuilder("isEmptyNull  ::").append(TransactionData.isEmpty(transaction.bankId)).toString());
			System.out.println(new StringBuilder("isEmptyNull  ::").append(TransactionData.isEmpty(transaction.discriminator)).toString());
			// The && lets equalsIgnoreCase run only when isEmpty reports false; All, in any letter
			// case, sends neither mdd nor bankid.
			if (!TransactionData.isEmpty(transaction.discriminator) && transaction.discriminator.equalsIgnoreCase("All")) {
				System.out.println("With All Payment");
				data = new StringBuilder("login=").append(transaction.login)
						.append("&pass=")
						.append(transaction.password)
						.append("&ttype=")
						.append("NBFundTransfer")
						.append("&prodid=")
						.append(transaction.productId)
						.append("&amt=")
						.append(transaction.amount)
						.append("&txncurr=")
						.append(transaction.currency)
						.append("&txnscamt=")
						.append(transaction.txnScAmount)
						.append("&clientcode=")
						.append(transaction.clientCode)
						.append("&txnid=")
						.append(transaction.txnId)
						.append("&date=")
						.append(transaction.date)
						.append("&custacc=")
						.append(transaction.custAcc)
						.append("&ru=")
						.append(transaction.returnUrl).toString();
			} else {	
				// With discriminator CC and an empty bankId the form ends mdd=CC; with CC and
				// bankId 101 it ends bankid=101&mdd=NB, and the discriminator is not sent.
				if (TransactionData.isEmpty(transaction.bankId)) {
					System.out.println("With out Bank id");
					// StringBuilder appends a null discriminator as the text null.
					data = new StringBuilder("login=").append(transaction.login)
							.append("&pass=")
							.append(transaction.password)
							.append("&ttype=")
							.append("NBFundTransfer")
							.append("&prodid=")
							.append(transaction.productId)
							.append("&amt=")
							.append(transaction.amount)
							.append("&txncurr=")
							.append(transaction.currency)
							.append("&txnscamt=")
							.append(transaction.txnScAmount)
							.append("&clientcode=")
							.append(transaction.clientCode)
							.append("&txnid=")
							.append(transaction.txnId)
							.append("&date=")
							.append(transaction.date)
							.append("&custacc=")
							.append(transaction.custAcc)
							.append("&ru=")
							.append(transaction.returnUrl)
							.append("&mdd=")
							.append(transaction.discriminator).toString();
				} else {
					System.out.println("With bank id....");
					data = new StringBuilder("login=").append(transaction.login)
							.append("&pass=")
							.append(transaction.password)
							.append("&ttype=")
							.append("NBFundTransfer")
							.append("&prodid=")
							.append(transaction.productId)
							.append("&amt=")
							.append(transaction.amount)
							.append("&txncurr=")
							.append(transaction.currency)
							.append("&txnscamt=")
							.append(transaction.txnScAmount)
							.append("&clientcode=")
							.append(transaction.clientCode)
							.append("&txnid=")
							.append(transaction.txnId)
							.append("&date=")
							.append(transaction.date)
							.append("&custacc=")
							.append(transaction.custAcc)
							.append("&ru=")
							.append(transaction.returnUrl)
							.append("&bankid=")
							.append(transaction.bankId)
							.append("&mdd=")
							.append("NB").toString();
				}
			}
			
			// Optional fields follow whichever branch ran, each only when non-null and non-empty,
			// in the order udf1, udf2, udf3, udf4, udf9, mprod.
			if (transaction.udf1 != null
					&& !transaction.udf1.equalsIgnoreCase(""))
				data = new StringBuilder(data).append("&udf1=")
						.append(transaction.udf1).toString();
			
			if (transaction.udf2 != null
					&& !transaction.udf2.equalsIgnoreCase(""))
				data = new StringBuilder(data).append("&udf2=")
						.append(transaction.udf2).toString();
			
			if (transaction.udf3 != null
					&& !transaction.udf3.equalsIgnoreCase(""))
				data = new StringBuilder(data).append("&udf3=")
						.append(transaction.udf3).toString();
			
			if (transaction.udf4 != null
					&& !transaction.udf4.equalsIgnoreCase(""))
				data = new StringBuilder(data).append("&udf4=")
						.append(transaction.udf4).toString();
			
			if (transaction.udf9 != null
					&& !transaction.udf9.equalsIgnoreCase(""))
				data = new StringBuilder(data).append("&udf9=")
						.append(transaction.udf9).toString();
			
			if (transaction.mprod != null
					&& !transaction.mprod.equalsIgnoreCase(""))
				data = new StringBuilder(data).append("&mprod=")
						.append(transaction.mprod).toString();

			// The request body carries credentials, so only the endpoint is logged
			System.out.println(new StringBuilder("URL :: ").append(url).toString());

			String xml = PaynetzUtils.postForm(url, data);

			// A reply starting with Error counts as failure, and the whole reply becomes
			// errorMessage, which is passed back in the status extra.
			if (xml.startsWith("Error")) {
				transaction.errorMessage = xml;
				return 1;
			}
			Document doc = PaynetzUtils.parseDocument(xml);
			NodeList nodes = doc.getElementsByTagName("url");
			// item(0) is null when the reply has no url element, so getTextContent throws and the
			// catch turns that into result 1; otherwise the text is only logged.
			String gatewayUrl = nodes.item(0).getTextContent();

			System.out.println(new StringBuilder(" -----------URL ----------- ").append(gatewayUrl).toString());

			// Only ttype, tempTxnId, token and txnStage are kept, matched case-insensitively after
			// trimming. getAttribute gives an empty string when name is absent, so such an element
			// matches none of them. A repeated name overwrites the earlier one, and a missing one
			// leaves its fields unchanged.
			NodeList nodeList = doc.getElementsByTagName("param");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element nodeElement = (Element) nodeList
						.item(i);
				String name = nodeElement.getAttribute("name");
				name = name.trim();
				if (name.equalsIgnoreCase("ttype")) {
					transaction.ttypeName = name;
					transaction.ttypeValue = nodeElement.getTextContent().trim();
				} else if (name.equalsIgnoreCase("tempTxnId")) {
					transaction.tempTxnIdName = name;
					transaction.tempTxnIdValue = nodeElement.getTextContent().trim();
				} else if (name.equalsIgnoreCase("token")) {
					transaction.tokenName = name;
					transaction.tokenValue = nodeElement.getTextContent().trim();
				} else if (name.equalsIgnoreCase("txnStage")) {
					transaction.txnStageName = name;
					transaction.txnStageValue = nodeElement.getTextContent().trim();
				}
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			transaction.errorMessage = e.getMessage();
			return 1;
		}
	}

	/**
	 * Runs on the UI thread and dismisses the dialog on both outcomes before any view work; 0
	 * opens the WebView, and any other value ends the activity.
	 */
	protected final void onPostExecute(Object object) {
		System.out.println("GetNBUrlRequest onPostExecute");
		SecureConnection.progressDialog.dismiss();
		int result = (Integer) object;
		if (result == 0) {
			// getIdentifier resolves the layout and view by name at run time and returns 0 for a
			// name the app does not contain.
			transaction.activity.setContentView(transaction.activity.getResources()
					.getIdentifier("nb_webview_screen", "layout",
							transaction.activity.getPackageName()));
			transaction.webView = (WebView) transaction.activity.findViewById(
					transaction.activity.getResources().getIdentifier("wv_nb_screen",
							"id", transaction.activity.getPackageName()));
			transaction.webView.setWebViewClient(new PaymentWebViewClient(transaction));
			transaction.webView.getSettings().setLoadsImagesAutomatically(true);
			transaction.webView.requestFocusFromTouch();
			transaction.webView.getSettings().setJavaScriptEnabled(true);
			transaction.webView.getSettings().setDomStorageEnabled(true);
			transaction.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			transaction.webView.getSettings().supportZoom();
			// With multiple windows supported, window.open and similar requests reach
			// NBChromeClient.onCreateWindow, which supplies the new view.
			transaction.webView.getSettings().setSupportMultipleWindows(true);
			transaction.webView.setWebChromeClient(new NBChromeClient(this));

			// Page JavaScript reaches the ResponseBridge methods as window.HTMLOUT; the bridge
			// gets both the transaction and its activity.
			transaction.webView.addJavascriptInterface(new ResponseBridge(transaction,transaction.activity), "HTMLOUT");

			transaction.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			// Pairs go in the order ttype, txnStage, tempTxnId, token, using each name as the
			// reply spelled it; values NBFundTransfer, 1, 42 and abc give
			// ttype=NBFundTransfer&txnStage=1&tempTxnId=42&token=abc.
			transaction.webView.loadUrl(new StringBuilder(
					String.valueOf(SecureConnection.baseUrl)).append("paynetz/epi/fts?")
					.append(transaction.ttypeName).append("=").append(transaction.ttypeValue)
					.append("&").append(transaction.txnStageName).append("=")
					.append(transaction.txnStageValue).append("&")
					.append(transaction.tempTxnIdName).append("=")
					.append(transaction.tempTxnIdValue).append("&")
					.append(transaction.tokenName).append("=").append(transaction.tokenValue)
					.toString());
			System.out.println(new StringBuilder("Load::")
					.append(SecureConnection.baseUrl).append("paynetz/epi/fts?").append(transaction.ttypeName)
					.append("=").append(transaction.ttypeValue)
					.append("&") .append(transaction.txnStageName).append("=")
					.append(transaction.txnStageValue).append("&")
					.append(transaction.tempTxnIdName).append("=")
					.append(transaction.tempTxnIdValue).append("&")
					.append(transaction.tokenName).append("=")
					.append(transaction.tokenValue).toString());

		} else {
			// Returns result code 1 with the error under status; finishActivity(0) also ends any
			// activity this one started for a result with request code 0.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("status", transaction.errorMessage);
			transaction.activity.setResult(1, returnIntent);
			transaction.activity.finish();
			transaction.activity.finishActivity(0);
		}
	}

}
