/*
 * Stand-in for the pay server PayClient asks, on this machine only: a plain HTTP server (JDK
 * com.sun.net.httpserver) at the address of the setting textH in /bin/smsconfig.txt. It reads the
 * channel request PayClient.sendRequest posts and answers status 200 with a channel text, the
 * form PayRequest hands to DialResultHandler. It never reports anything as paid.
 * main starts it, then MicroEmulator with the same arguments: the README's start command.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

public final class PayServer {
    private static HttpServer server;
    /** The requests received, as "command payCode phone status", oldest first. */
    public static final Vector requests = new Vector();

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        // The settings file is read here, not through Defaults: the game's classes need the
        // emulator's device, which is not up yet when main starts the server.
        final BufferedReader settings = new BufferedReader(new InputStreamReader(
                PayServer.class.getResourceAsStream("/bin/smsconfig.txt"), "UTF-8"));
        String host = settings.readLine();
        while (!host.startsWith("textH=")) {
            host = settings.readLine();
        }
        settings.close();
        final int colon = host.indexOf(':');
        server = HttpServer.create(new InetSocketAddress(host.substring(6, colon),
                Integer.parseInt(host.substring(colon + 1).trim())), 0);
        server.createContext("/payServer.do", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                final DataInputStream in = new DataInputStream(exchange.getRequestBody());
                final int command = in.readShort();
                final String payCode = in.readUTF();
                final String phone = in.readUTF();
                final int status = in.readShort();
                requests.addElement(command + " " + payCode + " " + phone + " " + status);
                final byte[] body = ("\u672c\u673a\u6d4b\u8bd5\u901a\u9053\uff0c\u8ba1\u8d39\u4ee3\u7801" + payCode).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                final OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        start();
        org.microemu.app.Main.main(args);
    }
}
