/*
 * Sends a payment request on a background thread. sendRequest packs command 10, the pay code, the
 * phone number and the status into a byte array, then runs a PayRequest holding it on a new
 * Thread. Subclasses receive results through onResult. Package-level accessors expose the server
 * host, the URLs built in the constructor and the enabled flag.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class PayClient {
    private static String serverHost;
    private static String serverFullUrl;
    private static String serverUrl;
    private boolean enabled;
    
    /**
     * The URLs are static, so every new instance rewrites them for all clients. Host and gateway
     * URL are the settings Defaults.textH and textI.
     */
    public PayClient() {
        serverHost = Defaults.textH;
        serverUrl = Defaults.textI;
        serverFullUrl = new StringBuffer("http://").append(serverHost).append("/payServer.do").toString();
    }
    
    public abstract void onResult(final int result, final int code, final String message);
    
    public final void sendRequest(final String payCode, final String phone, final int status) {
        PayRequest request;
        (request = new PayRequest(this)).client = this;
        request.command = 10;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            // The field order command, pay code, phone, status is the wire layout; writeUTF
            // prefixes each string with its two-byte length.
            out.writeShort(request.command);
            out.writeUTF(payCode);
            out.writeUTF(phone);
            out.writeShort(status);
        } catch (IOException e) {
            e.printStackTrace();
        }
        request.payload = stream.toByteArray();
        if (request.payload != null) {
            new Thread(request).start();
        }
    }
    
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    static boolean isEnabled(final PayClient client) {
        return client.enabled;
    }
    
    static String getFullUrl() {
        return serverFullUrl;
    }
    
    static String getUrl() {
        return serverUrl;
    }
    
    static String getHost() {
        return serverHost;
    }
}
