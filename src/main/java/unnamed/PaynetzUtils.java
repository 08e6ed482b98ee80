package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class PaynetzUtils {

    /**
     * Returns the body of a 200 reply with its lines joined directly, because readLine drops line
     * breaks; for example, "<a>" and "</a>" become "<a></a>". Any other status returns "Error ::
     * code Message :: message" instead of throwing. Connection and write failures still throw
     * IOException.
     */
    public static String postForm(final String urlString, final String urlParameters) throws IOException {
        final URL url = new URL(urlString);

        // Runs before openConnection so that the new connection picks up the TLS socket factory
        // installed by SecureConnection.
        SecureConnection.installTlsSocketFactory();
        final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setHostnameVerifier(SecureConnection.hostnameVerifier);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // writeBytes keeps only the low byte of each char, so the parameters must already be
        // URL-encoded ASCII text.
        final DataOutputStream dStream = new DataOutputStream(conn.getOutputStream());
        dStream.writeBytes(urlParameters);
        dStream.flush();
        dStream.close();

        System.out.println("InvoicePayment - PostToPaynetz - sendToPaynetz() - conn : " + conn);
        System.out.println("InvoicePayment - PostToPaynetz - sendToPaynetz() - conn.getContentType() : " + conn.getContentType());
        System.out.println("InvoicePayment - PostToPaynetz - sendToPaynetz() - conn.getResponseCode() : " + conn.getResponseCode());
        System.out.println("InvoicePayment - PostToPaynetz - sendToPaynetz() - conn.getResponseMessage() : " + conn.getResponseMessage());
        String line;
        String response = "";
        if (conn.getResponseCode() == 200) {
            System.out.println("InvoicePayment - PostToPaynetz - sendToPaynetz() - Getting Content");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((line = reader.readLine()) != null) {
                response = response + line;
            }
            reader.close();
            System.out.println("InvoicePayment - PostToPaynetz - sendToPaynetz() - Got Content");
            System.out.println(response);
        } else {
            System.out.println("InvoicePayment - PostToPaynetz - sendToPaynetz() - conn.getResponseMessage() : " + conn.getResponseMessage());
            response = "Error :: " + conn.getResponseCode()
                    + " Message :: " + conn.getResponseMessage();
        }

        return response;
    }

    /**
     * Reads the text as characters, so no byte-encoding detection takes place. Each parser failure
     * is logged with its message and rethrown unchanged, which means the method returns a parsed
     * Document or throws; it does not return null. An empty string fails to parse and throws
     * SAXException.
     */
    public static Document parseDocument(final String response) throws ParserConfigurationException, SAXException, IOException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Do not expand entity references from the received document
        factory.setExpandEntityReferences(false);
        Document doc = null;
        try {
            final DocumentBuilder builder = factory.newDocumentBuilder();
            final InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(response));
            doc = builder.parse(inputSource);
        } catch (final ParserConfigurationException ex) {
            Log.e("Error: ", ex.getMessage());
            throw ex;
        } catch (final SAXException ex) {
            Log.e("Error: ", ex.getMessage());
            throw ex;
        } catch (final IOException ex) {
            Log.e("Error: ", ex.getMessage());
            throw ex;
        }
        return doc;
    }

}
