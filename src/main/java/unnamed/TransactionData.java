/*
 * Holds one payment's state: the Activity, the order and customer fields given to a constructor,
 * the card form's views and typed values, and the fields and result arrays taken from the
 * gateway's reply. The net-banking constructor stores every order field and builds the expiry
 * month and year choices. The card constructor delegates to it with null bank id and
 * discriminator, then sets the card type, associate and prefix. Two static helpers test for an
 * empty string and run the Luhn checksum on a card number.
 */
package unnamed;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;

/**
 * One payment: the order and customer details from PayActivity, the card form's views and inputs,
 * and what the gateway answers.
 */
public final class TransactionData {

	public Activity activity;
	public String displayAmount;
	public String cardType;
	public String cardAssociate;
	public String cardBindingFlag = "NO";
	public String[] expiryYears;
	public String[] expiryMonths;

	public EditText cardNameInput;
	public EditText cardNumberInput;
	public EditText cvvInput;
	public Spinner expiryYearSpinner;
	public Spinner expiryMonthSpinner;

	String amount;
	String txnId;
	String date;
	String bankId;
	String discriminator;
	String login;
	String password;
	String productId;
	String currency;
	String txnScAmount;
	String clientCode;
	String custAcc;
	String returnUrl;
	String udf1;
	String udf2;
	String udf3;
	String udf4;
	String udf9;
	String mprod;
	String cardPrefix;
	String isNetBanking = "NO";

	WebView webView;
	/**
	 * Declared volatile, so a write from one thread is seen by reads on another without locking.
	 */
	volatile String pageUrl;
	String cardHolderName;
	String cardNumber;
	String cvv;
	String expiryYear;
	String expiryMonth;
	String cardData;
	String requestData;
	String errorMessage;
	String statusMessage;
	String ttypeName;
	String ttypeValue;
	String tempTxnIdName;
	String tempTxnIdValue;
	String tokenName;
	String tokenValue;
	String txnStageName;
	String txnStageValue;
	String[] responseKeys;
	String[] responseValues;

	/** Card payment. merchantId, channelId and surcharge are not sent to the gateway. */
	public TransactionData(Activity activity, String amount, String txnId, String date, String cardType, String cardAssociate, String merchantId, String txnAmount, String loginId, String password, String prodId, String txnCurrency, String clientCode, String customerAccount, String channelId, String returnUrl, String customerName, String customerEmail, String customerMobile, String billingAddress, String optionalUdf9, String merchantProduct, String surcharge) {
		// Passes null for bankId and discriminator and drops channelId and surcharge; merchantId
		// is passed on, but the delegate never stores it.
		this(activity, amount, txnId, date, null, null, merchantId, txnAmount, loginId, password, prodId, txnCurrency, clientCode, customerAccount, returnUrl, customerName, customerEmail, customerMobile, billingAddress, optionalUdf9, merchantProduct);
		this.cardType = cardType;
		this.cardAssociate = cardAssociate;
		// The prefix starts equal to the card type, such as "CC" or "DC" in the tests.
		this.cardPrefix = cardType;
	}

	/** Net banking. merchantId is not sent to the gateway. */
	public TransactionData(Activity activity, String amount, String txnId, String date, String bankId, String discriminator, String merchantId, String txnAmount, String loginId, String password, String prodId, String txnCurrency, String clientCode, String customerAccount, String returnUrl, String customerName, String customerEmail, String customerMobile, String billingAddress, String optionalUdf9, String merchantProduct) {
		this.activity = activity;
		this.amount = amount;
		this.displayAmount = amount;
		this.txnId = txnId;
		this.date = date;
		this.bankId = bankId;
		this.discriminator = discriminator;
		// The txnAmount argument lands in txnScAmount, not in amount; amount and displayAmount
		// both come from the amount argument.
		this.txnScAmount = txnAmount;
		this.login = loginId;
		this.password = password;
		this.productId = prodId;
		this.currency = txnCurrency;
		this.clientCode = clientCode;
		this.custAcc = customerAccount;
		this.returnUrl = returnUrl;
		this.udf1 = customerName;
		this.udf2 = customerEmail;
		this.udf3 = customerMobile;
		this.udf4 = billingAddress;
		this.udf9 = optionalUdf9;
		this.mprod = merchantProduct;

		// Zero-padded by %02d, so index 0 is "01" and index 11 is "12".
		expiryMonths = new String[12];
		for (int i = 0; i < expiryMonths.length; i++) {
			expiryMonths[i] = String.format("%02d", i + 1);
		}
		// Twenty choices from the current year on: a current year Y gives "Y" through "Y+19", with
		// index 0 as the current year.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		expiryYears = new String[20];
		for (int i = 0; i < expiryYears.length; i++) {
			expiryYears[i] = String.valueOf(year + i);
		}
	}

	static boolean isEmpty(String value) {
		// Only null and "" count as empty; a blank such as " " does not.
		return value == null || value.equals("");
	}

	/** Luhn check; false for anything but digits. */
	static boolean isValidCardNumber(String number) {
		// Any non-digit, including the spaces of a grouped number such as "4111 1111 1111 1111",
		// fails here before the sum is taken.
		if (isEmpty(number) || !number.matches("[0-9]+")) {
			return false;
		}
		int sum = 0;
		boolean doubled = false;
		// Walks from the last digit, doubling every second digit starting with the second-last and
		// taking 9 from any result over 9. For "79927398713" the undoubled digits 3,7,9,7,9,7 give
		// 42 and the doubled 1,8,3,2,9 give 2+7+6+4+9 = 28, so the sum is 70.
		for (int i = number.length() - 1; i >= 0; i--) {
			int digit = number.charAt(i) - '0';
			if (doubled) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
			doubled = !doubled;
		}
		// Valid only when the sum is a multiple of 10, as 70 is in the example above.
		return sum % 10 == 0;
	}
}
