package com.sys.sysphoto;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sys.sysphoto.util.AppConfig;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The local API server from stubs/, started by the tests on a free port, and what the tests do beside the app. */
public class TestServer {
    private static TestServer shared;
    public final String url;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private static HttpServer web;
    private static String errorPage;
    public static final Map<String, Integer> hits = new ConcurrentHashMap<>();

    /** The server all tests share, with the app's settings pointed at it (or at -Dsysphoto.server when given). */
    public static synchronized TestServer get() {
        if (shared == null) {
            shared = System.getProperty("sysphoto.server") != null
                    ? new TestServer(System.getProperty("sysphoto.server")) : start();
        }
        AppConfig.serverUrl = shared.url;
        AppConfig.amapUrl = shared.url;
        return shared;
    }

    private TestServer(String url) {
        this.url = url;
    }

    public static TestServer start(String... args) {
        try {
            List<String> command = new java.util.ArrayList<>(List.of("python3", "stubs/server.py", "0"));
            command.addAll(List.of(args));
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line = out.readLine();
            TestServer server = new TestServer("http://127.0.0.1:" + line.substring("listening on ".length()));
            Thread reader = new Thread(() -> {
                try {
                    for (String l; (l = out.readLine()) != null; ) {
                        server.log.add(l);
                    }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            return server;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The last SMS code the server sent to this mobile for this action. */
    public String smsCode(String mobile, String action) {
        String code = null;
        for (String line : log) {
            if (line.startsWith("SMS " + mobile + " " + action + " ")) {
                code = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /** Calls the API as the app would; body is a form ("a=1&b=2") or JSON ("{...}"), null for no body. */
    public JSONObject call(String method, String path, String token, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "/api/v2/" + path).openConnection();
            connection.setRequestMethod(method);
            if (token != null) {
                connection.setRequestProperty("authorization", token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.startsWith("{")
                        ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded");
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers a user through the server's SMS check; returns {userId, accessToken}. */
    public String[] signUp(String mobile, String password) {
        try {
            call("POST", "uitls/captcha/sms", null, "mobile=" + mobile + "&action=register");
            for (long end = System.currentTimeMillis() + 5000; smsCode(mobile, "register") == null
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
            JSONObject data = call("POST", "mobile/signup", null, "userName=" + mobile + "&password=" + password
                    + "&phoneNumber=" + mobile + "&verifyCode=" + smsCode(mobile, "register")).getJSONObject("data");
            return new String[]{data.getString("id"), data.getString("accessToken")};
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs a new user up and keeps the session in the app's prefs, as the phone login does. */
    public String[] signedIn(String mobile) {
        String[] user = signUp(mobile, "abc123");
        prefs().edit().putBoolean("isFirstStart", false).putString("userId", user[0])
                .putString("accessToken", user[1]).putBoolean(AppConfig.isWeChatLogin, false).commit();
        return user;
    }

    /** Serves body at path on a small web server beside the API (pages, pictures), counting requests in hits. */
    public static synchronized String serve(String path, String type, byte[] body) {
        try {
            if (web == null) {
                web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                web.start();
            }
            web.createContext(path, exchange -> {
                hits.merge(path, 1, Integer::sum);
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            return "http://127.0.0.1:" + web.getAddress().getPort() + path;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Points the app at a server whose every reply is an HTML error page, a body that is not the JSON it expects. */
    public static synchronized void replyWithErrorPage() {
        if (errorPage == null) {
            errorPage = serve("/", "text/html", "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        AppConfig.serverUrl = errorPage.substring(0, errorPage.length() - 1);
    }

    /** Waits for the error toast, sees the progress dialog closed, and clears the toasts for the next step. */
    public static void showsTheError() {
        String error = RuntimeEnvironment.getApplication().getString(R.string.error);
        until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowToast.reset();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.sys.sysphoto.preference_file", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, its clock going on, until the condition holds (replies arrive on other threads). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
