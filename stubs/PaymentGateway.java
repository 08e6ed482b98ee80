/*
 * Stand-in for the payment gateway that the SDK posts orders to, a server that can't be had here.
 * A small working HTTPS server on localhost:
 *   POST /paynetz/epi/fts  takes an order (net banking or card), checks the merchant's login and,
 *                          for cards, decrypts carddata with the key of the SecureCardData stand-in;
 *                          answers XML with the url, ttype, tempTxnId, token and txnStage params.
 *   GET  /paynetz/epi/fts  the payment page of an order, with Pay and Cancel links.
 *   GET  /paynetz/epi/param the result page: <h5>|key=value|...</h5>.
 * Each order received is logged on standard output, one line, the password left out.
 *
 * Run: java stubs/PaymentGateway.java PORT LOGIN:PASSWORD   (from the project folder; PORT 0 picks
 * a free one). It serves the self-signed certificate in stubs/gateway.p12 (password changeit).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PaymentGateway {

	/** The AES key of the SecureCardData stand-in. */
	static final byte[] KEY = "stub-gateway-key".getBytes(StandardCharsets.US_ASCII);

	static String login;
	static String password;
	static String baseUrl;
	static final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
	static final AtomicLong nextTxn = new AtomicLong(100001);

	public static void main(String[] args) throws Exception {
		login = args[1].substring(0, args[1].indexOf(':'));
		password = args[1].substring(args[1].indexOf(':') + 1);

		char[] storePass = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/gateway.p12")) {
			keyStore.load(in, storePass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, storePass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, new SecureRandom());

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/paynetz/epi/", PaymentGateway::handle);
		server.start();
		baseUrl = "https://localhost:" + server.getAddress().getPort() + "/paynetz/epi/";
		System.out.println("PaymentGateway listening on port " + server.getAddress().getPort());
	}

	static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (exchange.getRequestMethod().equals("POST") && path.endsWith("/fts")) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				takeOrder(exchange, parse(body));
			} else if (path.endsWith("/fts")) {
				paymentPage(exchange, parse(exchange.getRequestURI().getRawQuery()));
			} else if (path.contains("/param")) {
				resultPage(exchange, parse(exchange.getRequestURI().getRawQuery()));
			} else {
				send(exchange, 404, "text/plain", "Not Found");
			}
		} finally {
			exchange.close();
		}
	}

	static void takeOrder(HttpExchange exchange, Map<String, String> order) throws IOException {
		Map<String, String> logged = new LinkedHashMap<>(order);
		logged.remove("pass");
		System.out.println("order " + logged);

		if (!login.equals(order.get("login")) || !password.equals(order.get("pass"))) {
			send(exchange, 401, "text/plain", "Unauthorized");
			return;
		}
		if (isEmpty(order.get("amt")) || isEmpty(order.get("txnid"))) {
			send(exchange, 400, "text/plain", "Bad Request");
			return;
		}
		if ("CCFundTransfer".equals(order.get("ttype")) && !cardMatches(order.get("mdd"))) {
			send(exchange, 400, "text/plain", "Bad Request");
			return;
		}

		String tempTxnId = String.valueOf(nextTxn.getAndIncrement());
		order.put("token", UUID.randomUUID().toString().replace("-", ""));
		orders.put(tempTxnId, order);
		send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><MMP><MERCHANT><RESPONSE>"
				+ "<url>" + baseUrl + "fts</url>"
				+ "<param name=\"ttype\">" + order.get("ttype") + "</param>"
				+ "<param name=\"tempTxnId\">" + tempTxnId + "</param>"
				+ "<param name=\"token\">" + order.get("token") + "</param>"
				+ "<param name=\"txnStage\">1</param>"
				+ "</RESPONSE></MERCHANT></MMP>");
	}

	/** mdd is mode|carddata=...|cardhname=...|cardtype=...|card=...; carddata is number|cvv|year|month. */
	static boolean cardMatches(String mdd) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String part : (mdd == null ? "" : mdd).split("\\|")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				fields.put(part.substring(0, eq), part.substring(eq + 1));
			}
		}
		try {
			byte[] sealed = Base64.getDecoder().decode(fields.get("carddata"));
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
			String plain = new String(cipher.doFinal(Arrays.copyOfRange(sealed, 12, sealed.length)), StandardCharsets.UTF_8);
			String[] card = plain.split("\\|");
			return card.length == 4 && card[0].equals(fields.get("card"));
		} catch (Exception e) {
			return false;
		}
	}

	static void paymentPage(HttpExchange exchange, Map<String, String> query) throws IOException {
		Map<String, String> order = orders.get(String.valueOf(query.get("tempTxnId")));
		if (order == null || !order.get("token").equals(query.get("token"))) {
			send(exchange, 404, "text/plain", "Not Found");
			return;
		}
		String result = baseUrl + "param?tempTxnId=" + query.get("tempTxnId") + "&token=" + query.get("token") + "&action=";
		send(exchange, 200, "text/html", "<html><body><h3>Payment Gateway</h3>"
				+ "<p>Merchant transaction " + order.get("txnid") + ", amount " + order.get("amt") + "</p>"
				+ "<a id=\"pay\" href=\"" + result + "pay\">Pay</a> <a id=\"cancel\" href=\"" + result + "cancel\">Cancel</a>"
				+ "</body></html>");
	}

	static void resultPage(HttpExchange exchange, Map<String, String> query) throws IOException {
		String tempTxnId = String.valueOf(query.get("tempTxnId"));
		Map<String, String> order = orders.get(tempTxnId);
		String pairs;
		if (order == null || !order.get("token").equals(query.get("token"))) {
			pairs = "|mmp_txn=" + tempTxnId + "|f_code=F_05";
		} else {
			boolean paid = "pay".equals(query.get("action"));
			String mdd = order.getOrDefault("mdd", "All");
			pairs = "|mmp_txn=" + tempTxnId
					+ "|mer_txn=" + order.get("txnid")
					+ "|amt=" + order.get("amt")
					+ "|prod=" + order.get("prodid")
					+ "|date=" + order.get("date")
					+ "|bank_txn=" + (paid ? "BT" + tempTxnId : "")
					+ "|clientcode=" + order.get("clientcode")
					+ "|discriminator=" + mdd.split("\\|")[0]
					+ "|f_code=" + (paid ? "success_00" : "C_06");
		}
		send(exchange, 200, "text/html", "<html><body><h3>Transaction result</h3><h5>" + pairs + "</h5></body></html>");
	}

	static Map<String, String> parse(String form) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : (form == null ? "" : form).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
