/*
 * Handles the pay button: it copies the entered name, number, CVV and selected expiry into the
 * shared transaction data, validates them, encrypts the card details with SecureCardData and runs
 * GetCardUrlRequest. Checks run in a fixed order: all fields filled, at least 13 digits,
 * TransactionData.isValidCardNumber, expiry not past, CVV at least 3 characters. The first failure
 * shows a toast and stops, so no request is sent.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lorrovia.ipg.data.security.SecureCardData;

import java.util.Calendar;

public final class CardPayClickListener
        implements View.OnClickListener
{

    private TransactionData form;

    public CardPayClickListener(TransactionData form)
    {
        this.form = form;
    }

    public  final void onClick(View view)
    {
        // These positions index the same expiryYears and expiryMonths arrays that PayActivity gave
        // the spinner adapters.
        final int yearPosition = form.expiryYearSpinner.getSelectedItemPosition();
        final int monthPosition = form.expiryMonthSpinner.getSelectedItemPosition();

        form.cardHolderName = form.cardNameInput.getText().toString();
        form.cardNumber = form.cardNumberInput.getText().toString();
        // Spaces inserted by CardNumberWatcher are stripped so the length and validity checks see
        // digits only.
        form.cardNumber = form.cardNumber.replaceAll(" ", "");

       // The CVV field is hidden only by CardNumberWatcher, for a 19-digit MAESTRO debit card.
       if(form.cvvInput.getVisibility() == View.VISIBLE) {
           form.cvv = form.cvvInput.getText().toString();
       }
       else
        {
            form.cvv = "123";
        }

        // Expiry entries must be numeric strings, since they are passed to Integer.parseInt below.
        form.expiryYear = form.expiryYears[yearPosition];
        form.expiryMonth = form.expiryMonths[monthPosition];

        if ((form.cardHolderName.equalsIgnoreCase("") || form.cardNumber.equalsIgnoreCase("") || form.cvv.equalsIgnoreCase("")))
        {
            Toast.makeText(form.activity, "Please enter all details.", Toast.LENGTH_LONG).show();
        }
        else
        {
            if (form.cardNumber.length() < 13)
            {
                Toast.makeText(form.activity, "Invalid Card Number.", Toast.LENGTH_LONG).show();
                return;
            }
            if (!TransactionData.isValidCardNumber(form.cardNumber))
            {
                Toast.makeText(form.activity, "Please enter valid Card Number.", Toast.LENGTH_LONG).show();
                return;
            }
            Calendar calendar = Calendar.getInstance();
            // MONTH counts from 0, hence the +1: March gives 3.
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = 1 + calendar.get(Calendar.MONTH);

            System.out.println("DATE : "+currentYear+" : "+currentMonth);

            // MAESTRO cards skip the expiry check. For the others an earlier year fails; in the
            // current year, with current month 5, expiry month 4 fails while 5 passes.
            if ((form.cardType.equalsIgnoreCase("DC") || form.cardType.equalsIgnoreCase("CC")) && !form.cardAssociate.equalsIgnoreCase("MAESTRO"))
            {
                if (currentYear > Integer.parseInt(form.expiryYear))
                {
                    Toast.makeText(form.activity, "Expiry year should be greater than current", Toast.LENGTH_LONG).show();
                    return;
                }
                if (currentYear == Integer.parseInt(form.expiryYear) && currentMonth > Integer.parseInt(form.expiryMonth) && currentMonth != Integer.parseInt(form.expiryMonth))
                {
                    Toast.makeText(form.activity, "Expiry month should be greater than current", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (form.cvv.length() < 3)
            {
                Toast.makeText(form.activity, "Please enter valid CVV", Toast.LENGTH_LONG).show();
                return;
            } else
            {
                try
                {
                    ((InputMethodManager)form.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    // The fields are joined in the order number, CVV, year, month with "|" between
                    // them, and only the encrypted result is kept in cardData.
                    form.cardData = new SecureCardData().encryptData(form.cardNumber + "|" + form.cvv + "|" + form.expiryYear + "|" + form.expiryMonth);
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                    // Without encrypted card data there is nothing the gateway can take.
                    return;
                }

            }
            // Reached only after every check passed and cardData was set; this is the same request
            // type PayActivity runs directly when card binding is on.
            GetCardUrlRequest request = new GetCardUrlRequest(form);
            request.execute();
        }
    }
}
