package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.lorrovia.mobilepaymentsdk.PayActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the gateway stand-in once, and PayActivity as a merchant's app does. */
public abstract class PayTestBase {

	public static final String LOGIN = "merchant";
	public static final String PASSWORD = "secret";
	static String gatewayUrl;
	static final List<String> orders = new CopyOnWriteArrayList<>();

	/** Starts stubs/PaymentGateway.java as its own process; returns its base URL. */
	public static synchronized String startGateway() throws Exception {
		if (gatewayUrl == null) {
			String java = System.getProperty("java.home") + "/bin/java";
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
							listening.countDown();
						}
					}
				} catch (IOException ignored) {
				}
			});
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
		orders.clear();
	}

	/** The Intent a merchant's app builds; pairs of extra name and value, null removes a default. */
	static Intent payIntent(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class);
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

	static PayActivity launch(String... extras) {
		return Robolectric.buildActivity(PayActivity.class, payIntent(extras)).setup().get();
	}

	/** Idles the main looper until the condition holds, for at most 20 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T view(Activity activity, String name) {
		return (T) activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	/** Waits for the gateway page (or the end) and returns the WebView, or null if PayActivity finished. */
	static WebView gatewayPage(Activity activity) throws InterruptedException {
		waitFor(() -> activity.isFinishing() || view(activity, "wv_nb_screen") != null
				&& shadowOf((WebView) view(activity, "wv_nb_screen")).getLastLoadedUrl() != null);
		return activity.isFinishing() ? null : view(activity, "wv_nb_screen");
	}

	/** A plain HTTPS GET, as the WebView would make it. */
	static String fetch(String url) throws IOException {
		try (java.io.InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String status(Activity activity) {
		return shadowOf(activity).getResultIntent().getStringExtra("status");
	}
}
