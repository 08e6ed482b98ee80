/*
 * Formats card number input into space-separated groups of four digits while it is typed, and for
 * a DC card whose associate is MAESTRO hides or shows the CVV and expiry controls by digit count.
 * On each such MAESTRO edit it writes the space-free number into the shared transaction data, and
 * the visibility it sets decides whether CardPayClickListener reads the CVV field.
 */
package unnamed;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

public final class CardNumberWatcher
        implements TextWatcher
{

    private TransactionData form;

    public CardNumberWatcher(TransactionData form)
    {
        this.form = form;
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /**
     * Typing 1234 then 5 gives length 5 with a digit last, so a space goes in before it: "1234 5".
     * Deleting the 5 leaves "1234 " with a space at length 5, which the first block removes. Each
     * edit made here re-enters this method, and the new length fails the multiple-of-five test, so
     * the recursion stops.
     */
    public final void afterTextChanged(Editable editable)
    {
        // Remove spacing char
        if (editable.length() > 0 && (editable.length() % 5) == 0)
        {
            final char c = editable.charAt(editable.length() - 1);
            if (' ' == c)
            {
                editable.delete(editable.length() - 1, editable.length());
            }
        }
        // Insert char where needed.
        if (editable.length() > 0 && (editable.length() % 5) == 0)
        {
            final char c = editable.charAt(editable.length() - 1);
            // Only if its a digit where there should be a space we insert a space
            if (Character.isDigit(c) && TextUtils.split(editable.toString(), " ").length <= 4)
            {
                editable.insert(editable.length() - 1, " ");
            }
        }

        if (form.cardType != null && form.cardType.equalsIgnoreCase("DC") && form.cardAssociate != null && form.cardAssociate.equalsIgnoreCase("MAESTRO")) {

            form.cardNumber = form.cardNumberInput.getText().toString();
            form.cardNumber = form.cardNumber.replaceAll(" ", "");

            TextView tt_spMonth = (TextView) form.activity.findViewById(form.activity.getResources().getIdentifier("tt_spMonth", "id", form.activity.getPackageName()));
            TextView tt_spYear = (TextView) form.activity.findViewById(form.activity.getResources().getIdentifier("tt_spYear", "id", form.activity.getPackageName()));

            // The length is counted with spaces removed; at 19 digits the CVV, both expiry
            // spinners and their labels are hidden, and any other length shows them again.
            if (form.cardNumber.length() == 19) {

                form.cvvInput.setVisibility(View.GONE);
                form.expiryMonthSpinner.setVisibility(View.GONE);
                form.expiryYearSpinner.setVisibility(View.GONE);

                tt_spMonth.setVisibility(View.GONE);
                tt_spYear.setVisibility(View.GONE);

            }else {

                form.cvvInput.setVisibility(View.VISIBLE);
                form.expiryMonthSpinner.setVisibility(View.VISIBLE);
                form.expiryYearSpinner.setVisibility(View.VISIBLE);

                tt_spMonth.setVisibility(View.VISIBLE);
                tt_spYear.setVisibility(View.VISIBLE);
            }
        }
    }
}
