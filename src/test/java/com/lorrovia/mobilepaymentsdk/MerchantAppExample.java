/*
 * Runs PayActivity under Robolectric the way a merchant's app starts it, turning each system
 * property named extra.X into an Intent extra X and pointing it at the locally started gateway.
 * After setup it prints one of three outcomes: the result Intent if the activity is finishing, the
 * URL loaded into the gateway WebView, or the card form's amount and label. It then draws the
 * window to target/screen.png.
 */
package com.lorrovia.mobilepaymentsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import unnamed.PayTestBase;
import unnamed.SecureConnection;

/**
 * The merchant app's part: starts PayActivity with the -Dextra.NAME=VALUE properties as Intent
 * extras, against the gateway stand-in, and prints what the merchant's app and its user see.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MerchantAppExample {

	@Test
	public void payAsMerchantApp() throws Exception {
		// startGateway launches the server at most once per JVM and blocks until the server
		// reports its port. baseUrl is set before the activity is built, so the activity's
		// requests go to that server.
		SecureConnection.baseUrl = PayTestBase.startGateway();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class);
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("extra.")) {
				// For example, -Dextra.cardtype=CC becomes the extra "cardtype" with the value
				// "CC".
				intent.putExtra(name.substring("extra.".length()), System.getProperty(name));
			}
		}
		PayActivity activity = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
		// With no card number field there is no card form, so gatewayPage waits up to 20 s for the
		// WebView to load a URL or for the activity to finish. With a card form, web stays null.
		WebView web = PayTestBase.view(activity, "et_Card_No") == null ? PayTestBase.gatewayPage(activity) : null;

		// Checked first because gatewayPage also returns null when the activity finishes.
		if (activity.isFinishing()) {
			Intent result = shadowOf(activity).getResultIntent();
			System.out.println("result code: " + shadowOf(activity).getResultCode());
			System.out.println("status: " + result.getStringExtra("status"));
			System.out.println("responseKeyArray: " + Arrays.toString(result.getStringArrayExtra("responseKeyArray")));
			System.out.println("responseValueArray: " + Arrays.toString(result.getStringArrayExtra("responseValueArray")));
		} else if (web != null) {
			System.out.println("gateway page: " + shadowOf(web).getLastLoadedUrl());
		} else {
			System.out.println("card form: " + ((TextView) PayTestBase.view(activity, "payAmount")).getText()
					+ " " + ((TextView) PayTestBase.view(activity, "tv_Card_Details_Label")).getText());
		}

		View screen = activity.getWindow().getDecorView();
		// Under the NATIVE graphics mode set on the class, draw renders real pixels.
		// FileOutputStream throws if the target folder does not exist.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to target/screen.png");
	}
}
