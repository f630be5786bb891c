import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request of a PayClient, run on its own thread: it posts the payload to the pay server and
 * hands the outcome to client.onResult(command, code, info). Code 0 is an answer with status 200,
 * whose body (UTF-8 text) is the info; 1 is the user refusing the network (SecurityException);
 * 2 is any other failure.
 */
final class PayRequest implements Runnable {
    PayClient client;
    int command;
    byte[] payload;

    PayRequest(final PayClient client) {
        this.client = client;
    }

    public void run() {
        int code = 2;
        String info = null;
        HttpConnection connection = null;
        try {
            // An enabled client goes through the gateway URL and names the server host in
            // X-Online-Host; otherwise it posts to the server's own URL.
            if (PayClient.isEnabled(this.client)) {
                connection = (HttpConnection) Connector.open(PayClient.getUrl(), Connector.READ_WRITE);
                connection.setRequestProperty("X-Online-Host", PayClient.getHost());
            } else {
                connection = (HttpConnection) Connector.open(PayClient.getFullUrl(), Connector.READ_WRITE);
            }
            connection.setRequestMethod(HttpConnection.POST);
            final OutputStream out = connection.openOutputStream();
            out.write(this.payload);
            out.close();
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                final InputStream in = connection.openInputStream();
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    body.write(b);
                }
                in.close();
                info = new String(body.toByteArray(), "UTF-8");
                code = 0;
            }
        } catch (final SecurityException e) {
            code = 1;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (final Exception e) {
        }
        this.client.onResult(this.command, code, info);
    }
}
