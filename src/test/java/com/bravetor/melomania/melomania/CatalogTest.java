package com.bravetor.melomania.melomania;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Both level lists add a button per game of the catalog, served here from 127.0.0.1 (the
 * hosts file given to the test JVM points the catalog hosts there): http for the easy list,
 * https for the hard one.
 */
public class CatalogTest extends AppTest {
    HttpServer http;
    HttpsServer https;

    /**
     * Both servers stop with no delay so the ports are free again for the next run.
     */
    @After
    public void stopServers() {
        http.stop(0);
        https.stop(0);
    }

    @Test
    public void bothListsAddTheServedGames() throws Exception {
        byte[] catalog = Files.readAllBytes(Paths.get("stubs/catalog/melomania_ru.json"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        // The trust store file doubles as the server's key store, opened with the same password.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source leave the defaults in place; only the server key
        // matters here.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            // Both servers share this handler; giving the byte length to sendResponseHeaders sends
            // a fixed Content-Length, and close ends the exchange.
            server.createContext("/melomania/melomania_ru.json", exchange -> {
                exchange.sendResponseHeaders(200, catalog.length);
                exchange.getResponseBody().write(catalog);
                exchange.close();
            });
            server.start();
        }

        // A null level id opens each list without extras, as the app does.
        check(start(easy_levelsList.class, null, 0));
        check(start(levelsList.class, null, 0));
    }

    void check(Activity list) throws InterruptedException {
        LinearLayout rows = list.findViewById(R.id.levels_list);
        // two level rows, then the catalog without the app's own entry
        idleUntil(() -> rows.getChildCount() == 4);
        Button published = (Button) rows.getChildAt(2);
        assertEquals("Меломания: Кино", published.getText().toString());
        // The published game opens a market link built from its package name.
        published.performClick();
        assertEquals("market://details?id=com.example.cinemaquiz", next(list).getData().toString());
        // The fourth row has no link, so its click shows the willbeavail toast instead of starting
        // anything.
        rows.getChildAt(3).performClick();
        assertEquals(list.getString(R.string.willbeavail), ShadowToast.getTextOfLatestToast());
    }
}
