package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.lorrovia.mobilepaymentsdk.PayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest extends PayTestBase {

	@Test
	public void netBankingOpensGatewayPage() throws Exception {
		PayActivity activity = launch("bankid", "1001", "customerName", "A Buyer");
		assertTrue(SecureConnection.progressDialog.isShowing());
		WebView web = gatewayPage(activity);
		assertNotNull(web);
		String url = shadowOf(web).getLastLoadedUrl();
		System.out.println(url + " " + orders);
		assertTrue(fetch(url).contains("T1001"));
	}

	@Test
	public void cardFormShows() {
		PayActivity activity = launch("cardtype", "CC", "cardAssociate", "VISA");
		assertEquals("100.00", ((TextView) view(activity, "payAmount")).getText().toString());
		assertEquals("CREDIT CARD", ((TextView) view(activity, "tv_Card_Details_Label")).getText().toString());
	}
}
