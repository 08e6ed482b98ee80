/*
 * Checks the order of PayActivity's card checks, the MAESTRO exception to them, the static helpers
 * of TransactionData, the shapes of a net-banking order, and what cancelled, unknown and pair-less
 * result pages give back. Each card rule is probed by pressing Pay and reading the newest toast.
 * form() uses reflection to reach the TransactionData held by the Pay button's listener, so a test
 * can change the expiry arrays in place.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorrovia.mobilepaymentsdk.PayActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest extends PayTestBase {

	/**
	 * Each toast comes after fixing only the fault before it, so the sequence fixes the order of
	 * the checks: empty fields, card number length, Luhn, expiry year, expiry month and then CVV.
	 */
	@Test
	public void payRejectsEachFaultWithToastAndPostsNothing() throws Exception {
		PayActivity activity = launch("cardtype", "CC", "cardAssociate", "VISA");
		int year = Calendar.getInstance().get(Calendar.YEAR);
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		assertToast(activity, "Please enter all details.");
		type(activity, "et_Card_Name", "A Buyer");
		type(activity, "et_CVV", "12");
		// Twelve digits fail the length check; 4111111111111112 below has a usable length but
		// fails Luhn.
		type(activity, "et_Card_No", "411111111111");
		assertToast(activity, "Invalid Card Number.");
		((EditText) view(activity, "et_Card_No")).setText("");
		type(activity, "et_Card_No", "4111111111111112");
		assertToast(activity, "Please enter valid Card Number.");
		((EditText) view(activity, "et_Card_No")).setText("");
		type(activity, "et_Card_No", "4111111111111111");
		// Index 0 is the selected entry, and the test relies on the form reading the selected year
		// from this array, so the spinner is left alone.
		form(activity).expiryYears[0] = String.valueOf(year - 1);
		assertToast(activity, "Expiry year should be greater than current");
		form(activity).expiryYears[0] = String.valueOf(year);
		// With the year set to the current one, a month one below the current month fails the
		// month check.
		form(activity).expiryMonths[0] = String.format("%02d", month - 1);
		assertToast(activity, "Expiry month should be greater than current");
		((Spinner) view(activity, "sp_Exp_Year")).setSelection(1);
		assertToast(activity, "Please enter valid CVV");
		// No dialog was shown, so no request was started; the progress dialog appears with each
		// request.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void maestroWithHiddenCvvSkipsExpiryCheck() throws Exception {
		PayActivity activity = launch("cardtype", "DC", "cardAssociate", "MAESTRO");
		// The expiry year is in the past, yet the payment goes through, because a MAESTRO number
		// that hides the CVV skips the expiry check.
		form(activity).expiryYears[0] = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);
		type(activity, "et_Card_Name", "A Buyer");
		type(activity, "et_Card_No", "6759649826438453003");
		view(activity, "btn_CardPayment_Now").performClick();
		assertNotNull(gatewayPage(activity));
		assertEquals("DC", field(orders.get(0), "mdd").split("\\|")[0]);
	}

	@Test
	public void cardNumberCheck() {
		// The two numbers differ only in the last digit, so exactly one passes Luhn; the spaced
		// number fails the digit pattern.
		assertTrue(TransactionData.isValidCardNumber("6759649826438453003"));
		assertFalse(TransactionData.isValidCardNumber("6759649826438453004"));
		assertFalse(TransactionData.isValidCardNumber("4111 1111 1111 1111"));
		assertTrue(TransactionData.isEmpty(null));
		assertTrue(TransactionData.isEmpty(""));
		assertFalse(TransactionData.isEmpty(" "));
	}

	@Test
	public void netBankingRequestForms() throws Exception {
		// With "All", neither mdd nor bankid is sent, even when a bankid is given. IMPS sends only
		// mdd, and NB with a bankid sends both.
		String all = netBankingOrder("discriminator", "All", "bankid", "1001");
		assertNull(field(all, "mdd"));
		assertNull(field(all, "bankid"));
		String noBank = netBankingOrder("discriminator", "IMPS");
		assertEquals("IMPS", field(noBank, "mdd"));
		assertNull(field(noBank, "bankid"));
		// An empty customerName drops all six of udf1 to udf4, udf9 and mprod, not just udf1.
		String bank = netBankingOrder("discriminator", "NB", "bankid", "1001", "customerName", "");
		assertEquals("1001", field(bank, "bankid"));
		assertEquals("NB", field(bank, "mdd"));
		for (String udf : new String[] { "udf1", "udf2", "udf3", "udf4", "udf9", "mprod" }) {
			assertNull(udf, field(bank, udf));
		}
	}

	@Test
	public void cancelledAndUnknownOrdersGiveTheirStatus() throws Exception {
		PayActivity activity = launch();
		WebView web = gatewayPage(activity);
		// The Cancel link's page gives the Cancelled status and f_code "C". Its empty bank_txn is
		// kept as "" rather than dropped.
		finishWith(web, resultPage(web, "cancel"));
		assertEquals("Transaction Cancelled!", status(activity));
		assertEquals("C", result(activity, "f_code"));
		assertEquals("", result(activity, "bank_txn"));

		activity = launch();
		web = gatewayPage(activity);
		// With a wrong token, the gateway's page gives f_code F_05, which comes back as "F" with
		// the Failed status.
		finishWith(web, fetch(SecureConnection.baseUrl + "paynetz/epi/param?tempTxnId=1&token=wrong"));
		assertEquals("Transaction Failed!", status(activity));
		assertEquals("F", result(activity, "f_code"));
	}

	@Test
	public void pageWithoutPairsGivesNoArrays() throws Exception {
		// One page has no pairs at all, and the other has a '|' but no key=value; each still
		// finishes with code 1 and no arrays.
		for (String page : new String[] { "<body>Session expired</body>", "<h5>Result</h5><p>Home | Help</p>" }) {
			PayActivity activity = launch();
			finishWith(gatewayPage(activity), page);
			assertTrue(activity.isFinishing());
			assertEquals(1, shadowOf(activity).getResultCode());
			assertFalse(shadowOf(activity).getResultIntent().hasExtra("responseKeyArray"));
		}
	}

	static void assertToast(Activity activity, String text) {
		ShadowToast.reset();
		view(activity, "btn_CardPayment_Now").performClick();
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** The form that PayActivity handed to the Pay button's listener. */
	static TransactionData form(Activity activity) throws ReflectiveOperationException {
		// Reads the listener's private field named "form"; renaming that field breaks this helper.
		Field form = CardPayClickListener.class.getDeclaredField("form");
		form.setAccessible(true);
		return (TransactionData) form.get(shadowOf((View) view(activity, "btn_CardPayment_Now")).getOnClickListener());
	}

	static String netBankingOrder(String... extras) throws InterruptedException {
		assertNotNull(gatewayPage(launch(extras)));
		// Each launch logs one order, so the last one in the list belongs to this launch.
		return orders.get(orders.size() - 1);
	}

	/** The page's script hands its HTML to the bridge; 5 s later PayActivity finishes. */
	static void finishWith(WebView web, String html) {
		bridge(web).processHTML("<head>" + html + "</head>");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}
}
