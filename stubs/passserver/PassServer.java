package passserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torsavo.pass.account.AccountManager;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the pass server, which is not rebuilt here: an HTTP server on 127.0.0.1 with the
 * device registration, the login by stored accounts, the float button's image and files to
 * download. pointSdkHere() points the SDK's hidden addresses at it.
 */
public class PassServer {
    /** The posted form of each device registration. */
    public final List<Map<String, String>> devices = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;
    public final String base;

    public PassServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/register", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                devices.add(parse(new String(read(exchange.getRequestBody()), "UTF-8")));
                send(exchange, "code=1".getBytes("UTF-8"));
            }
        });
        server.createContext("/loginImp", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String reply = "code=0";
                try {
                    String data = parse(new String(read(exchange.getRequestBody()), "UTF-8")).get("data");
                    JSONObject accounts = new JSONObject(data).getJSONObject("accounts");
                    for (Iterator<String> ids = accounts.keys(); ids.hasNext(); ) {
                        String id = ids.next();
                        if (accounts.getString(id).equals(tokens.get(id))) {
                            reply = "code=1&msg=" + URLEncoder.encode(loginResult(id), "UTF-8");
                            break;
                        }
                    }
                } catch (Exception e) {
                    reply = "code=0&msg=" + URLEncoder.encode(e.toString(), "UTF-8");
                }
                send(exchange, reply.getBytes("UTF-8"));
            }
        });
        server.createContext("/float.png", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(0x1E88E5));
                g.fillOval(0, 0, 64, 64);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, png.toByteArray());
            }
        });
        // /file?size=N: N bytes to download
        server.createContext("/file", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                int size = Integer.parseInt(parse(exchange.getRequestURI().getQuery()).get("size"));
                send(exchange, new byte[size]);
            }
        });
        server.start();
    }

    /**
     * The login result that the login page hands the SDK for this user, URL-encoded as one
     * value; the token it issues is the one the login by stored accounts accepts.
     */
    public String loginResult(String user) throws IOException {
        String token = tokens.get(user);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.put(user, token);
        }
        return "openid=" + user + "&username=" + user + "&token=" + token + "&auto_login=true"
                + "&show_float=true&float_img=" + URLEncoder.encode(base + "/float.png", "UTF-8")
                + "&float_url=" + URLEncoder.encode(base + "/center", "UTF-8")
                + "&show_notice=false&notice_url=" + URLEncoder.encode(base + "/notice", "UTF-8")
                + "&prefixs=" + URLEncoder.encode("wallet://|paywallet://", "UTF-8") + "&badge=0";
    }

    /** The link by which the login page hands the SDK the login result for this user. */
    public String loginLink(String user) throws Exception {
        return hidden("encodedAlpha") + URLEncoder.encode(loginResult(user), "UTF-8");
    }

    /** The link by which the user center hands the SDK a game package of this size to download from here. */
    public String downloadLink(String name, String packageName, int size) throws Exception {
        return hidden("encodedZeta") + URLEncoder.encode("name=" + name + "&desc=" + name + "&package=" + packageName
                + "&version=1&url=" + URLEncoder.encode(base + "/file?size=" + size, "UTF-8"), "UTF-8");
    }

    /** Points the SDK's hidden server addresses here through the system properties that ScreenUtils.decodeBase64 reads. */
    public void pointSdkHere() throws Exception {
        point("deviceReportUrl", "/register");
        point("loginImpUrl", "/loginImp");
        point("loginPageUrl", "/login?data=");
        point("presetPageUrl", "/preset");
    }

    private void point(String field, String path) throws Exception {
        System.setProperty(hidden(field), base + path);
    }

    /** A hidden constant of AccountManager, as it stands. */
    private static String hidden(String field) throws Exception {
        Field f = AccountManager.class.getDeclaredField(field);
        f.setAccessible(true);
        return (String) f.get(null);
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
