/*
 * Holds static state shared by the payment screens (the progress dialog, the isProcessing flag
 * read by PayActivity's back-key handler, and the base URL) and configures HTTPS sockets.
 * installTlsSocketFactory sets the process-wide default socket factory for HttpsURLConnection from
 * an initialised SSLContext. An instance is itself an SSLSocketFactory that makes every socket
 * through the platform default factory and then enables every protocol that socket supports.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ImageView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public  final class SecureConnection
        extends SSLSocketFactory
{
    public static Dialog progressDialog = null;
    public static boolean isProcessing=false;
    public static String baseUrl = "https://payment.gateway.example/";

    /**
     * Shows Progress Dialog
     */
    public static void showProgressDialog(Context context) {
        // Each call replaces the static reference, so PayActivity.onDestroy can only dismiss the
        // most recent dialog.
        progressDialog = new Dialog(context);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(context.getResources().getIdentifier("processing", "layout", context
                .getPackageName()));

        ImageView iv = (ImageView) progressDialog.findViewById(context.getResources().getIdentifier("progress_img", "id",
                context.getPackageName()));
        iv.setBackgroundResource(context.getResources().getIdentifier("process", "drawable", context.getPackageName()));
        // The dialog ignores outside taps and the back key, so it closes only when code dismisses
        // it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void installTlsSocketFactory()
    {
        try
        {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            System.out.println("In TLS Connection"+sslContext);

            // Null key and trust managers make the context use the platform defaults; the
            // resulting factory applies to HttpsURLConnection objects created after this call.
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            // Returning here skips the second block whenever the first context initialises.
            return;
        }
        catch (Exception ex)
        {
            System.out.println("In TLS Connection");
            ex.printStackTrace();
        }

        // Fall back to SSL when TLS is unavailable
        try
        {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            System.out.println("In SSL Connection"+sslContext);

            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            return;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Captured once when the class loads, so a later change to the default verifier is not
     * reflected in this field.
     */
    public static final HostnameVerifier
            hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /** The platform's default factory, which makes the sockets that this factory hands out. */
    private final SSLSocketFactory delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public final String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layered variant: wraps an already connected socket, then applies the same protocol setting
     * as the other overloads.
     */
    @Override
    public final Socket createSocket(
            Socket socket,
            String host,
            int port,
            boolean autoClose
    ) throws IOException {
        return enableSupportedProtocols(delegate.createSocket(
                socket,
                host,
                port, autoClose));
    }

    /**
     * Turns on every protocol the socket reports as supported, including any the platform leaves
     * disabled by default; a null or non-SSL socket is returned unchanged.
     */
    private static Socket enableSupportedProtocols(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(((SSLSocket)socket).getSupportedProtocols());
        }
        return socket;
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        return enableSupportedProtocols(delegate.createSocket(host,port));
    }

    @Override
    public final Socket createSocket(String host, int port,
                                     InetAddress localHost,
                                     int localPort) throws IOException {
        return enableSupportedProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port) throws IOException {
        return enableSupportedProtocols(delegate.createSocket(address, port));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port,
                                     InetAddress localAddress,
                                     int localPort) throws IOException {
        return enableSupportedProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }
}
