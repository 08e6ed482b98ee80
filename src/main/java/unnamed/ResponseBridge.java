/*
 * Gives the payment WebView two JavaScript-callable methods that turn the gateway's result page
 * into the activity's result. processHTML pulls pipe-separated key=value pairs out of the markup
 * and stores them, plus a status message, on the shared TransactionData. It then schedules
 * FinishRunnable to end the activity five seconds later. finishActivity ends it at once with the
 * same extras. Both methods do nothing unless the last started page URL begins with the base URL
 * held by SecureConnection.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 *
 * Used to get the response from the HTML received from the payment gateway
 *
 */
final class ResponseBridge {
    final TransactionData owner;

    ResponseBridge(final TransactionData owner, final Context context) {
        this.owner = owner;
    }

    /** Only the gateway's own pages may hand back a result; other sites the WebView visits may not. */
    private boolean onGatewayPage() {
        return owner.pageUrl != null && owner.pageUrl.startsWith(SecureConnection.baseUrl);
    }

    @JavascriptInterface
    public final void processHTML(String html) {
        if (!onGatewayPage()) {
            return;
        }
        System.out.println("processHTML");
        System.out.println("------------HTML RECEIVED--------" + html);

        // Newlines are removed first so that a line break inside the pair text cannot end up in a
        // key or value.
        html = html.replace("\n", "");

        // The data starts after the first "|" and runs to the next "</h5>". For example,
        // "x|a=1|f_code=F_05</h5>" gives "a=1|f_code=F_05", which becomes keys a and f_code,
        // values 1 and F, and the status "Transaction Failed!".
        final int startIndex = html.indexOf("|");
        final int endIndex = html.indexOf("</h5>", startIndex);
        if (startIndex != -1 && endIndex != -1) {
            SecureConnection.isProcessing = true;
            final String str = html.substring(startIndex + 1, endIndex);
            System.out.println("----Formatted STR----"
                    + " start index " + startIndex + " : end :" + endIndex + " :Str :  " + str);

            final String[] keyVal = str.split("\\|");
            final String[] key = new String[keyVal.length];
            final String[] value = new String[keyVal.length];

            for (int i = 0; i < keyVal.length; i++) {
                System.out.println("Response1 : " + keyVal[i]);
                // Splitting with a limit of 2 breaks only at the first "=", so a value that
                // contains "=" stays whole; a pair with no "=" gets an empty value. The f_code
                // values success_00, F_05 and C_06 (in any case) are shortened and set the status,
                // and any other code passes through unchanged.
                final String[] data = keyVal[i].split("\\=", 2);

                if (data.length == 1) {
                    key[i] = data[0];
                    value[i] = "";
                } else if (data.length == 2) {
                    key[i] = data[0];
                    if (key[i].equalsIgnoreCase("f_code")) {
                        if (data[1].equalsIgnoreCase("success_00")) {
                            value[i] = "Ok";
                            owner.statusMessage = "Transaction Successful!";
                        } else if (data[1].equalsIgnoreCase("F_05")) {
                            value[i] = "F";
                            owner.statusMessage = "Transaction Failed!";
                        } else if (data[1].equalsIgnoreCase("C_06")) {
                            value[i] = "C";
                            owner.statusMessage = "Transaction Cancelled!";
                        } else {
                            value[i] = data[1];
                        }
                    } else {
                        value[i] = data[1];
                    }
                }
            }
            owner.responseKeys = key;
            owner.responseValues = value;

        }
        // The finish is scheduled even when no pairs are found, so the activity still ends with
        // whatever status was already set.
        final Handler handler = new Handler();
        handler.postDelayed(new FinishRunnable(this), 5000);
    }

    @JavascriptInterface
    public final void finishActivity() {
        if (!onGatewayPage()) {
            return;
        }
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("status", owner.statusMessage);
        if (owner.responseKeys != null && owner.responseValues != null) {
            returnIntent.putExtra("responseKeyArray", owner.responseKeys);
            returnIntent.putExtra("responseValueArray", owner.responseValues);
        }
        owner.activity.setResult(1, returnIntent);
        owner.activity.finish();
        owner.activity.finishActivity(0);
    }

}
