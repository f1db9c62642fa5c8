package com.lansania.moonvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.lansania.moonvpn.data.Settings;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Lists in the format that crypto_engine reads, a local HTTP server, and waiting on the app's threads. */
public final class TestSupport {

    /** Blowfish over the zero-padded list, with the key that crypto_engine derives, in its markers. */
    public static String encrypted(String list) throws Exception {
        byte[] plain = list.getBytes(StandardCharsets.UTF_8);
        byte[] padded = new byte[(plain.length + 7) / 8 * 8];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("708090501".getBytes(StandardCharsets.UTF_8), "Blowfish"));
        return "systemsis7070HA" + Base64.getEncoder().encodeToString(cipher.doFinal(padded)) + "systemsis7070FO";
    }

    public static void storeList(Context context, String list) throws Exception {
        context.getSharedPreferences("ips", Context.MODE_PRIVATE).edit().putString("ipsu", encrypted(list)).commit();
    }

    public static String storedList(Context context) {
        return context.getSharedPreferences("ips", Context.MODE_PRIVATE).getString("ipsu", "");
    }

    public static void cacheConfig(Context context, String json) {
        new Settings(context).WriteJsonString(json);
    }

    /** Serves body at every path, on a free port of this machine. */
    public static HttpServer serve(String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** How many interstitials AdGenerator has shown in this test, from its log. */
    public static int interstitialsShown() {
        return (int) ShadowLog.getLogsForTag("TAG_AD").stream().filter(log -> log.msg.equals("Interstitial shown")).count();
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
