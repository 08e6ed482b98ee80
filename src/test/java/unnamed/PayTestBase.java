package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorrovia.mobilepaymentsdk.PayActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the gateway stand-in once, and PayActivity as a merchant's app does. */
public abstract class PayTestBase {

	public static final String LOGIN = "merchant";
	public static final String PASSWORD = "secret";
	static String gatewayUrl;
	/**
	 * Thread-safe, because the reader thread adds orders while the tests read them.
	 */
	static final List<String> orders = new CopyOnWriteArrayList<>();

	/** Starts stubs/PaymentGateway.java as its own process; returns its base URL. */
	public static synchronized String startGateway() throws Exception {
		// One gateway process per JVM. synchronized stops two callers from each starting one.
		if (gatewayUrl == null) {
			String java = System.getProperty("java.home") + "/bin/java";
			// Port 0 lets the server pick a free port, which is then read from its "listening on
			// port N" line.
			Process process = new ProcessBuilder(java, "stubs/PaymentGateway.java", "0", LOGIN + ":" + PASSWORD)
					.redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			CountDownLatch listening = new CountDownLatch(1);
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = out.readLine()) != null; ) {
						System.out.println("gateway: " + line);
						if (line.startsWith("order ")) {
							orders.add(line);
						} else if (line.contains("listening on port ")) {
							gatewayUrl = "https://localhost:" + line.substring(line.lastIndexOf(' ') + 1) + "/";
							// countDown happens before await returns, so the calling thread sees
							// gatewayUrl.
							listening.countDown();
						}
					}
				} catch (IOException ignored) {
				}
			});
			// A daemon thread does not keep the JVM alive after the tests end.
			reader.setDaemon(true);
			reader.start();
			if (!listening.await(60, TimeUnit.SECONDS)) {
				throw new IllegalStateException("gateway stand-in did not start");
			}
		}
		return gatewayUrl;
	}

	@Before
	public void pointAtGateway() throws Exception {
		SecureConnection.baseUrl = startGateway();
		// Cleared so that orders.get(0) is this test's first order.
		orders.clear();
	}

	/** The Intent a merchant's app builds; pairs of extra name and value, over the defaults. */
	static Intent payIntent(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class);
		// Applied first, so an extra with the same name given below replaces the default.
		String[] defaults = { "merchantId", "197", "loginid", LOGIN, "password", PASSWORD, "prodid", "NSE",
				"amt", "100.00", "txnscamt", "0", "txncurr", "INR", "clientcode", "007", "custacc", "100000036600",
				"channelid", "INT", "txnid", "T1001", "date", "12/12/2026 10:00:00", "ru", "https://merchant.example/return" };
		for (int i = 0; i < defaults.length; i += 2) {
			intent.putExtra(defaults[i], defaults[i + 1]);
		}
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	static ActivityController<PayActivity> controller(String... extras) {
		return Robolectric.buildActivity(PayActivity.class, payIntent(extras)).setup();
	}

	static PayActivity launch(String... extras) {
		return controller(extras).get();
	}

	/** Idles the main looper until the condition holds, for at most 20 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Real time passes between idles so the background request can finish. Looper time is
			// not advanced.
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T view(Activity activity, String name) {
		return (T) activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	/**
	 * Waits for the gateway page (or the end), reports it started and finished to the WebViewClient
	 * as the browser does, and returns the WebView, or null if PayActivity finished.
	 */
	public static WebView gatewayPage(Activity activity) throws InterruptedException {
		// && binds before ||: the page counts only once the WebView exists and has loaded a URL.
		waitFor(() -> activity.isFinishing() || view(activity, "wv_nb_screen") != null
				&& shadowOf((WebView) view(activity, "wv_nb_screen")).getLastLoadedUrl() != null);
		if (activity.isFinishing()) {
			return null;
		}
		WebView web = view(activity, "wv_nb_screen");
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		return web;
	}

	/** A plain HTTPS GET, as the WebView would make it. */
	static String fetch(String url) throws IOException {
		try (java.io.InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Types into a form field one key at a time; the Activity reports no view as focused. */
	static void type(Activity activity, String field, String text) {
		EditText input = view(activity, field);
		input.requestFocus();
		for (char c : text.toCharArray()) {
			input.append(String.valueOf(c));
		}
	}

	/** Fills the card form, with an expiry next year, and presses Pay. */
	static void pay(Activity activity, String number, String cvv) {
		((Spinner) view(activity, "sp_Exp_Year")).setSelection(1);
		type(activity, "et_Card_Name", "A Buyer");
		type(activity, "et_Card_No", number);
		type(activity, "et_CVV", cvv);
		view(activity, "btn_CardPayment_Now").performClick();
	}

	/** A field of an order that the gateway stand-in logged, or null. */
	static String field(String order, String name) {
		// The name must follow "{" or a space, so udf1 does not match inside another key. The
		// value stops at "," or "}", so a value containing a comma is cut short.
		Matcher m = Pattern.compile("[{ ]" + name + "=([^,}]*)").matcher(order);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The browser's part: follows the gateway page's Pay or Cancel link, reports the /param page
	 * started and finished to the WebViewClient and returns that page's HTML.
	 */
	static String resultPage(WebView web, String link) throws IOException {
		Matcher m = Pattern.compile("id=\"" + link + "\" href=\"([^\"]+)\"").matcher(fetch(shadowOf(web).getLastLoadedUrl()));
		// Fails if the page has no link with that id.
		assertTrue(m.find());
		String html = fetch(m.group(1));
		shadowOf(web).getWebViewClient().onPageStarted(web, m.group(1), null);
		shadowOf(web).getWebViewClient().onPageFinished(web, m.group(1));
		return html;
	}

	static ResponseBridge bridge(WebView web) {
		// "HTMLOUT" must match the name used in the javascript: URL that PayActivity loads.
		return (ResponseBridge) shadowOf(web).getJavascriptInterface("HTMLOUT");
	}

	/** The value that PayActivity handed back for a key of the result page. */
	static String result(Activity activity, String key) {
		String[] keys = shadowOf(activity).getResultIntent().getStringArrayExtra("responseKeyArray");
		// A missing key gives index -1, which throws rather than returning null.
		return shadowOf(activity).getResultIntent().getStringArrayExtra("responseValueArray")[Arrays.asList(keys).indexOf(key)];
	}

	static String status(Activity activity) {
		return shadowOf(activity).getResultIntent().getStringExtra("status");
	}
}
