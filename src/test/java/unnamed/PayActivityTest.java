/*
 * Drives PayActivity end to end under Robolectric against the local HTTPS gateway started by
 * PayTestBase, launching it with Intent extras laid over PayTestBase's defaults. Orders are read
 * back from the gateway's log lines through orders and field. WebView callbacks are fired by hand
 * through shadows, and result pages are handed to the HTMLOUT JavaScript bridge. Together the
 * tests cover net-banking and card orders, the card form's layout and input rules, the result
 * given back to the merchant, error statuses, Back and Cancel, pop-up windows and the progress
 * dialog.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrovia.mobilepaymentsdk.PayActivity;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** One test for each job of the SDK, run as a merchant's app runs it. */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest extends PayTestBase {

	@Test
	public void netBankingPostsOrderAndOpensGatewayPage() throws Exception {
		// The values contain '&', '+' and '=', which would split or alter a form body if sent
		// unencoded; the assertion below expects each one back exactly as given.
		PayActivity activity = launch("bankid", "1001", "customerName", "A&B Buyer", "customerEmailID", "a+b@c.example",
				"customerMobileNo", "9876543210", "billingAddress", "1 High Street", "optionalUdf9", "u=9", "mprod", "M1");
		WebView web = gatewayPage(activity);

		// Index 0 is this launch's order, because pointAtGateway clears the list before each test.
		String order = orders.get(0);
		assertEquals("NBFundTransfer", field(order, "ttype"));
		assertEquals("A&B Buyer|a+b@c.example|9876543210|1 High Street|u=9|M1", String.join("|", field(order, "udf1"),
				field(order, "udf2"), field(order, "udf3"), field(order, "udf4"), field(order, "udf9"), field(order, "mprod")));
		String url = shadowOf(web).getLastLoadedUrl();
		// The dots of baseUrl are escaped so it matches literally; tempTxnId must be digits and
		// token word characters.
		assertTrue(url, url.matches(SecureConnection.baseUrl.replace(".", "\\.")
				+ "paynetz/epi/fts\\?ttype=NBFundTransfer&txnStage=1&tempTxnId=\\d+&token=\\w+"));
		// Fetching the loaded URL shows the gateway knows this order: T1001 and 100.00 are
		// payIntent's defaults.
		assertTrue(fetch(url).contains("Merchant transaction T1001, amount 100.00"));
	}

	@Test
	public void cardFormShowsForCardTypeAndAssociate() {
		PayActivity activity = launch("cardtype", "CC", "cardAssociate", "VISA");
		// The shown amount is the default "amt" extra, 100.00.
		assertEquals("100.00", ((TextView) view(activity, "payAmount")).getText().toString());
		assertEquals("CREDIT CARD", ((TextView) view(activity, "tv_Card_Details_Label")).getText().toString());
		assertEquals(drawable(activity, "atomlogo"), shadowOf(((ImageView) view(activity, "img_lib_atomlogo")).getBackground()).getCreatedFromResId());
		assertEquals(drawable(activity, "atom_lib_visa"), shadowOf(((ImageView) view(activity, "img_cardType")).getBackground()).getCreatedFromResId());
		// The first input filter caps the CVV length: 4 for CC with VISA here, and 3 for DC with
		// MAESTRO below.
		assertEquals(4, ((InputFilter.LengthFilter) ((EditText) view(activity, "et_CVV")).getFilters()[0]).getMax());
		Spinner months = view(activity, "sp_Exp_Month");
		Spinner years = view(activity, "sp_Exp_Year");
		assertEquals(12, months.getCount());
		// Both spinners start at index 0, which is "01" and the current year in TransactionData's
		// arrays.
		assertEquals("01", months.getSelectedItem());
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), years.getSelectedItem());

		activity = launch("cardtype", "DC", "cardAssociate", "MAESTRO");
		assertEquals("DEBIT CARD", ((TextView) view(activity, "tv_Card_Details_Label")).getText().toString());
		assertEquals(drawable(activity, "atom_lib_maestro"), shadowOf(((ImageView) view(activity, "img_cardType")).getBackground()).getCreatedFromResId());
		assertEquals(3, ((InputFilter.LengthFilter) ((EditText) view(activity, "et_CVV")).getFilters()[0]).getMax());
	}

	@Test
	public void cardNumberIsGroupedAndMaestroHidesCvvAndExpiry() {
		PayActivity activity = launch("cardtype", "DC", "cardAssociate", "MAESTRO");
		// The 19 digits are typed one key at a time and come out in groups of four, with a last
		// group of three.
		type(activity, "et_Card_No", "6759649826438453003");
		assertEquals("6759 6498 2643 8453 003", ((EditText) view(activity, "et_Card_No")).getText().toString());
		for (String hidden : new String[] { "et_CVV", "sp_Exp_Month", "sp_Exp_Year", "tt_spMonth", "tt_spYear" }) {
			assertEquals(hidden, View.GONE, view(activity, hidden).getVisibility());
		}
		EditText number = view(activity, "et_Card_No");
		// Removing the last digit brings back all five views, so hiding follows the current number
		// rather than happening once.
		number.getText().delete(number.length() - 1, number.length());
		for (String shown : new String[] { "et_CVV", "sp_Exp_Month", "sp_Exp_Year", "tt_spMonth", "tt_spYear" }) {
			assertEquals(shown, View.VISIBLE, view(activity, shown).getVisibility());
		}

		activity = launch("cardtype", "CC", "cardAssociate", "VISA");
		// The same number with a VISA associate leaves the CVV shown, so the hiding depends on the
		// MAESTRO associate.
		type(activity, "et_Card_No", "6759649826438453003");
		assertEquals(View.VISIBLE, view(activity, "et_CVV").getVisibility());
	}

	@Test
	public void payEncryptsCardAndOpensGatewayPage() throws Exception {
		PayActivity activity = launch("cardtype", "CC", "cardAssociate", "VISA");
		// pay selects next year (index 1), so the expiry checks pass.
		pay(activity, "4111111111111111", "123");
		WebView web = gatewayPage(activity);

		String mdd = field(orders.get(0), "mdd");
		assertEquals("CCFundTransfer", field(orders.get(0), "ttype"));
		// The mdd starts with the "CC" mode and carries Base64 carddata, the holder's name, the
		// type and the plain number. The gateway decrypts carddata and compares its first part
		// with card, so a mismatch would have been rejected with 400.
		assertTrue(mdd, mdd.matches("CC\\|carddata=[A-Za-z0-9+/=]+\\|cardhname=A Buyer\\|cardtype=CC\\|card=4111111111111111"));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("ttype=CCFundTransfer&txnStage=1&tempTxnId="));
	}

	@Test
	public void resultPageIsHandedBackToMerchant() throws Exception {
		PayActivity activity = launch("discriminator", "All");
		WebView web = gatewayPage(activity);
		// The bank's page carries no result pairs; after 5 s of idling the activity must still be
		// running, so such a page starts no finish timer.
		String bankPage = "https://bank.example/netbanking/param?step=otp"; // the bank's page gives no result
		shadowOf(web).getWebViewClient().onPageStarted(web, bankPage, null);
		bridge(web).processHTML("<head><body>Enter the OTP</body></head>");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(activity.isFinishing());
		// After the Pay link's result page finishes loading, the client loads a javascript: URL
		// that hands the page's HTML to HTMLOUT.
		String html = resultPage(web, "pay");
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
		bridge(web).processHTML("<head>" + html + "</head>");

		// The finish comes 5000 ms after processHTML: it has not happened at 4900 ms and has
		// happened at 5000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(activity.isFinishing());
		// The result code is 1 here and in the error cases below, so only the status and arrays
		// tell the outcomes apart.
		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals("Transaction Successful!", status(activity));
		// The page's f_code of success_00 comes back to the merchant as "Ok".
		assertEquals("Ok", result(activity, "f_code"));
		assertEquals("T1001", result(activity, "mer_txn"));

		activity = launch("discriminator", "All");
		// finishActivity on the bridge finishes the activity at once, with result code 1.
		bridge(gatewayPage(activity)).finishActivity();
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultCode());
	}

	@Test
	public void errorsGoBackToMerchant() throws Exception {
		// A wrong password makes the gateway answer 401, and the status carries both the code and
		// the message.
		PayActivity activity = launch("password", "wrong");
		assertNull(gatewayPage(activity));
		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals("Error :: 401 Message :: Unauthorized", status(activity));

		String gateway = SecureConnection.baseUrl;
		// Nothing listens on localhost port 1, so the connection is refused. baseUrl is static, so
		// it is restored before the third launch of this test.
		SecureConnection.baseUrl = "https://localhost:1/";
		activity = launch();
		assertNull(gatewayPage(activity));
		assertEquals("Connection refused", status(activity));
		SecureConnection.baseUrl = gateway;

		activity = launch();
		WebView web = gatewayPage(activity);
		// -2 is WebViewClient's host-lookup error code; the description passed in becomes the
		// status.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(web).getLastLoadedUrl());
		assertTrue(activity.isFinishing());
		assertEquals("net::ERR_NAME_NOT_RESOLVED", status(activity));
	}

	@Test
	public void backAsksBeforeCancellingAndCancelButtonFinishes() throws Exception {
		PayActivity activity = launch("cardtype", "CC", "cardAssociate", "VISA");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The text must match exactly, including its doubled space.
		assertEquals("Are you sure you want to  cancel transaction?", shadowOf(dialog).getMessage().toString());
		// The negative button only dismisses the dialog; the positive button below finishes the
		// activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		activity = launch("cardtype", "CC", "cardAssociate", "VISA");
		// The card form's Cancel button finishes the activity directly, with no confirmation.
		view(activity, "btn_CardPayment_Cancel").performClick();
		assertTrue(activity.isFinishing());

		activity = launch();
		WebView web = gatewayPage(activity);
		bridge(web).processHTML("<head>" + resultPage(web, "pay") + "</head>");
		// Clearing earlier dialogs means a null below shows that Back raised no new dialog once
		// the result had been handed over.
		ShadowAlertDialog.reset();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void popUpWindowsGetNewWebView() throws Exception {
		PayActivity activity = launch("cardtype", "DC", "cardAssociate", "MASTER");
		pay(activity, "5555555555554444", "123");
		// Covers a card payment's gateway page and a net-banking one. onCreateWindow must return
		// true and place a new WebView, not the same one, in the transport.
		for (WebView web : new WebView[] { gatewayPage(activity), gatewayPage(launch()) }) {
			WebView.WebViewTransport transport = web.new WebViewTransport();
			Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
			assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
			assertNotNull(transport.getWebView());
			assertNotSame(web, transport.getWebView());
		}
	}

	@Test
	public void progressDialogFollowsRequestsAndPages() throws Exception {
		ActivityController<PayActivity> controller = controller();
		// The dialog is shown while the order request runs and is hidden once the gateway page is
		// loaded. Each page start shows it again and each page finish hides it. Destroying the
		// activity during a page load must dismiss it too.
		assertTrue(ShadowDialog.getShownDialogs().contains(SecureConnection.progressDialog));
		WebView web = gatewayPage(controller.get());
		assertFalse(SecureConnection.progressDialog.isShowing());
		String url = shadowOf(web).getLastLoadedUrl();
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		assertTrue(SecureConnection.progressDialog.isShowing());
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertFalse(SecureConnection.progressDialog.isShowing());
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		controller.pause().stop().destroy();
		assertFalse(SecureConnection.progressDialog.isShowing());
	}

	/**
	 * getIdentifier returns 0 when no drawable has that name.
	 */
	static int drawable(PayActivity activity, String name) {
		return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
	}
}
