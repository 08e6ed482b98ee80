/*
 * Collects payment parameters from the launching intent's extras, percent-encodes them into
 * fields, and then takes one of three paths. With a non-null card type it builds TransactionData
 * and either runs GetCardUrlRequest at once, when cardBindingFlag is YES, or shows a card-entry
 * form. That form's number watcher and its pay and cancel listeners all share the same
 * TransactionData. Without a card type it builds the bank-id variant and runs GetNBUrlRequest.
 * Layouts, views and drawables are all found by resource name in the host package, and static
 * state in SecureConnection (isProcessing, progressDialog) links the back-key and teardown
 * handling to the requests.
 */
package com.lorrovia.mobilepaymentsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import unnamed.CardCancelClickListener;
import unnamed.CardNumberWatcher;
import unnamed.CardPayClickListener;
import unnamed.CustomSpinnerAdapter;
import unnamed.DismissOnClickListener;
import unnamed.FinishOnClickListener;
import unnamed.GetCardUrlRequest;
import unnamed.GetNBUrlRequest;
import unnamed.SecureConnection;
import unnamed.TransactionData;

public class PayActivity extends Activity{
	
	/**
	 * Every field starts as an empty string, so with no extras at all none is null and the
	 * non-null cardType sends onCreate down the card branch; once extras exist, encode turns each
	 * absent extra into null.
	 */
	private String merchantId = "";
	private String txnAmount = "";
	private String loginId = "";
	private String password = "";
	private String prodId = "";
	private String txnCurrency = "";
	private String clientCode = "";
	private String customerAccount = "";
	private String channelId = "";
	private String amount = "";
	private String txnId = "";
	private String date = "";
	private String cardType = "";
	private String cardAssociate = "";
	private String bankId = "";
	private String discriminator = "";
	private String returnUrl = "";
	private String merchantProduct = "";
	private String surcharge = "";
	
	private String customerName = "";
	private String customerEmail = "";
	private String customerMobile = "";
	private String billingAddress = "";
	private String optionalUdf9 = "";

	/**
	 * Percent-encodes the value for the gateway's form body (a space becomes %20); returns null
	 * for null input.
	 */
	private static String encode(String data) {

		String encoded = null;

		if (data != null) {
			encoded = Uri.encode(data);
		}

		return encoded;
	}

	private static String encodeOrEmpty(String data) {

		// Unlike encode, a missing extra becomes "", so the customer and product fields
		// passed on are never null.
		String encoded = "";
		
		if (data != null) {
			encoded = encode(data);
		}

		return encoded;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		Bundle data = getIntent().getExtras();
		
		if(data!=null){

			// The flag is static and outlives earlier payments, so it is cleared here to let the
			// back key offer the cancel dialog again; it is left untouched when the intent has no
			// extras.
			SecureConnection.isProcessing=false;
			
			this.merchantId = encode(intent.getStringExtra("merchantId"));
			this.txnAmount = encode(intent.getStringExtra("txnscamt"));
			this.loginId = encode(intent.getStringExtra("loginid"));
			this.password = encode(intent.getStringExtra("password"));
			this.prodId = encode(intent.getStringExtra("prodid"));
			this.txnCurrency = encode(intent.getStringExtra("txncurr"));
			this.clientCode = encode(intent.getStringExtra("clientcode"));
			this.customerAccount = encode(intent.getStringExtra("custacc"));
			this.channelId = encode(intent.getStringExtra("channelid"));
			this.amount = encode(intent.getStringExtra("amt"));
			this.txnId = encode(intent.getStringExtra("txnid"));
			this.date = encode(intent.getStringExtra("date"));
			this.cardType = encode(intent.getStringExtra("cardtype"));
			this.cardAssociate = encode(intent.getStringExtra("cardAssociate"));
			
			System.out.println("cardAssociate ::"+this.cardAssociate);
			
			this.bankId = encode(intent.getStringExtra("bankid"));
			
			this.discriminator = encode(intent.getStringExtra("discriminator"));
			
			this.surcharge = encode(intent.getStringExtra("surcharge"));
			
			this.customerName = encodeOrEmpty(intent.getStringExtra("customerName"));
			this.customerEmail = encodeOrEmpty(intent.getStringExtra("customerEmailID"));
			this.customerMobile = encodeOrEmpty(intent.getStringExtra("customerMobileNo"));
			this.billingAddress = encodeOrEmpty(intent.getStringExtra("billingAddress"));
			this.optionalUdf9 = encodeOrEmpty(intent.getStringExtra("optionalUdf9"));
			this.merchantProduct = encodeOrEmpty(intent.getStringExtra("mprod"));
			
			this.returnUrl = encode(intent.getStringExtra("ru"));
		}

		// The branch depends only on whether a cardtype extra was present: an intent with extras
		// but no cardtype leaves cardType null and goes to GetNBUrlRequest, while any cardtype
		// value takes the card path.
		if(cardType!=null){

			TransactionData td=new TransactionData(this, this.amount, this.txnId, this.date, this.cardType, this.cardAssociate, this.merchantId, this.txnAmount, this.loginId, this.password, this.prodId, this.txnCurrency, this.clientCode, this.customerAccount, this.channelId,this.returnUrl, this.customerName, this.customerEmail, this.customerMobile, this.billingAddress, this.optionalUdf9, this.merchantProduct, this.surcharge);
			
			// With cardBindingFlag equal to YES in any letter case the form is never shown and the
			// card URL request is executed straight away with the data read so far; any other
			// value shows the entry form.
			if(td.cardBindingFlag.equalsIgnoreCase("YES")){
				
				GetCardUrlRequest request = new GetCardUrlRequest(td);
				request.execute();
				
			}else{
				
				// Show the card entry form
				td.activity.setContentView(td.activity.getResources().getIdentifier("layout_card_payment_screen", "layout", td.activity.getPackageName()));

				// Every view below is looked up by name with getIdentifier, which yields 0 for a
				// name missing from the host package, so renaming a resource breaks the lookup at
				// run time rather than at build.
				TextView payAmount = (TextView) td.activity.findViewById(td.activity.getResources().getIdentifier("payAmount", "id", td.activity.getPackageName()));
				payAmount.setText(td.displayAmount);

				ImageView logo = (ImageView) td.activity.findViewById(td.activity.getResources().getIdentifier("img_lib_atomlogo", "id", td.activity.getPackageName()));
				logo.setBackgroundResource(td.activity.getResources().getIdentifier("atomlogo", "drawable", td.activity.getPackageName()));

				ImageView cardTypeImage = (ImageView) td.activity.findViewById(td.activity.getResources().getIdentifier("img_cardType", "id", td.activity.getPackageName()));
				TextView cardDetailsLabel = (TextView) td.activity.findViewById(td.activity.getResources().getIdentifier("tv_Card_Details_Label", "id", td.activity.getPackageName()));

				td.cardNameInput = (EditText) td.activity.findViewById(td.activity.getResources().getIdentifier("et_Card_Name", "id", td.activity.getPackageName()));
				td.cardNumberInput = (EditText) td.activity.findViewById(td.activity.getResources().getIdentifier("et_Card_No", "id", td.activity.getPackageName()));
				// The watcher spaces the number as it is typed and, for a 19-digit MAESTRO debit
				// card, hides the CVV and expiry controls whose visibility CardPayClickListener
				// later checks.
				td.cardNumberInput.addTextChangedListener(new CardNumberWatcher(td));

				// The image is chosen case-insensitively, so "visa" and "VISA" both show the VISA
				// drawable; any other associate, or none, leaves the card-type image without a
				// background.
				if (td.cardAssociate != null && !td.cardAssociate.equalsIgnoreCase("") && td.cardAssociate.equalsIgnoreCase("VISA")) {
					cardTypeImage.setBackgroundResource(td.activity.getResources().getIdentifier("atom_lib_visa", "drawable", td.activity.getPackageName()));
				} else if (td.cardAssociate != null && !td.cardAssociate.equalsIgnoreCase("") && td.cardAssociate.equalsIgnoreCase("MASTER")) {
					cardTypeImage.setBackgroundResource(td.activity.getResources().getIdentifier("atom_lib_master", "drawable", td.activity.getPackageName()));
				} else if (td.cardAssociate != null && !td.cardAssociate.equalsIgnoreCase("") && td.cardAssociate.equalsIgnoreCase("MAESTRO")) {
					cardTypeImage.setBackgroundResource(td.activity.getResources().getIdentifier("atom_lib_maestro", "drawable", td.activity.getPackageName()));
				}

				td.cvvInput = (EditText) td.activity.findViewById(td.activity.getResources().getIdentifier("et_CVV", "id", td.activity.getPackageName()));

				td.expiryYearSpinner = (Spinner) td.activity.findViewById(td.activity.getResources().getIdentifier("sp_Exp_Year", "id", td.activity.getPackageName()));
				// Both spinners are backed by the transaction data's expiryYears and expiryMonths
				// arrays, and CardPayClickListener maps the selected position straight back into
				// those arrays, so the adapters must keep their order and length.
				td.expiryYearSpinner.setAdapter(new CustomSpinnerAdapter(td, td.activity, td.activity.getResources().getIdentifier("custom_spinner", "layout", td.activity.getPackageName()), td.expiryYears));

				td.expiryMonthSpinner = (Spinner) td.activity.findViewById(td.activity.getResources().getIdentifier("sp_Exp_Month", "id", td.activity.getPackageName()));
				td.expiryMonthSpinner.setAdapter(new CustomSpinnerAdapter(td, td.activity, td.activity.getResources().getIdentifier("custom_spinner", "layout", td.activity.getPackageName()), td.expiryMonths));

				// The CVV field takes at most 4 characters for CC and 3 for DC; with the pay
				// listener's minimum of 3 this allows 3 or 4 for credit and exactly 3 for debit.
				// Any other card type gets no length limit and no label text.
				if (td.cardType.equalsIgnoreCase("CC")) {
					cardDetailsLabel.setText("CREDIT CARD");
					td.cvvInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
				} else if (td.cardType.equalsIgnoreCase("DC")) {
					cardDetailsLabel.setText("DEBIT CARD");
					td.cvvInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
				}

				Button payNow = (Button) td.activity.findViewById(td.activity.getResources().getIdentifier("btn_CardPayment_Now", "id", td.activity.getPackageName()));
				Button cancel = (Button) td.activity.findViewById(td.activity.getResources().getIdentifier("btn_CardPayment_Cancel", "id", td.activity.getPackageName()));
				// Both listeners receive the same transaction data as the watcher, so values the
				// watcher writes, such as cardNumber, are visible to the pay handler.
				payNow.setOnClickListener(new CardPayClickListener(td));
				cancel.setOnClickListener(new CardCancelClickListener(td));
			}

		}else{

			// This constructor takes bankId and discriminator in the slots the card call fills
			// with cardType and cardAssociate, and it is given no channelId or surcharge.
			GetNBUrlRequest request = new GetNBUrlRequest(new TransactionData(this, this.amount, this.txnId, this.date,this.bankId, this.discriminator, this.merchantId, this.txnAmount, this.loginId, this.password, this.prodId, this.txnCurrency, this.clientCode, this.customerAccount, this.returnUrl, this.customerName, this.customerEmail, this.customerMobile, this.billingAddress, this.optionalUdf9, this.merchantProduct));
			
			request.execute();
		}

		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the options menu be shown, but no items are added to it.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("Key Code ::"+keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.out.println("Back Pressed in PayActivity");

			// While the static isProcessing flag is true the back key does nothing at all;
			// otherwise a confirmation dialog is shown and the outcome is left to its button
			// listeners.
			if(!SecureConnection.isProcessing){

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Are you sure you want to  cancel transaction?");
				builder.setCancelable(true);
				builder.setPositiveButton("Yes",new FinishOnClickListener(this));
				builder.setNegativeButton("No",new DismissOnClickListener(this));

				AlertDialog alert = builder.create();
				alert.show();
			}

			// Returning true consumes the back key in both cases, so the default finish never runs
			// from here; keys other than back fall through to the superclass.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		
		try {
			// The static progress dialog is dismissed here if it is showing; any exception from
			// the check or the dismissal is printed and super.onDestroy still runs.
			if (SecureConnection.progressDialog !=null && SecureConnection.progressDialog.isShowing()) {
				SecureConnection.progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();

	}

}
