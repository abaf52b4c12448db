/*
 * Checks the order of sources UrlImageView uses for an image: ImageCache's static in-memory map
 * first, then a cache-directory file named by the URL's hashCode, then an HTTP download. A
 * loopback server serves a 3×2 PNG and counts its requests, so the count shows which source
 * answered. forgetMemory() empties the map to act like a fresh process.
 */
package jp.obmenix.android.urlimageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

/** An image by URL comes from memory, then the cache file, then the network. */
@RunWith(RobolectricTestRunner.class)
public class UrlImageViewTest {

    private final AtomicInteger downloads = new AtomicInteger();
    private HttpServer server;
    private String url;
    private Context context;

    @Before
    public void setUp() throws IOException {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode real bytes: a missing cache file gives no image
        Bitmap png = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, out);
        final byte[] body = out.toByteArray();
        // Port 0 takes any free loopback port; it is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/kamon.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The handler runs on the server's thread, and AtomicInteger makes the count
                // visible to the test thread.
                downloads.incrementAndGet();
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/kamon.png";
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void imageComesFromMemory_elseItsCacheFile_elseTheNetwork() throws Exception {
        show();
        assertEquals(1, downloads.get());
        assertTrue(new File(context.getCacheDir(), String.valueOf(url.hashCode())).isFile());

        // With the files deleted, only memory can answer, so the count staying at 1 shows memory
        // is checked first.
        ImageCache.deleteAll(context.getCacheDir());
        show();                         // from memory
        assertEquals(1, downloads.get());

        forgetMemory();
        show();                         // neither: downloaded again, and saved
        assertEquals(2, downloads.get());

        // The file the second download wrote is now the only source, so the count staying at 2
        // shows the file is read before the network.
        forgetMemory();
        show();                         // from the cache file
        assertEquals(2, downloads.get());
    }

    /** A new view asked for the URL shows the 3×2 image. */
    private void show() throws InterruptedException {
        UrlImageView view = new UrlImageView(context);
        view.setImageUrl(url);
        // Polls up to 100 times at 20 ms each, about two seconds. Each round runs whatever was
        // posted to the main looper. If no drawable ever arrives, the cast below yields null and
        // getBitmap throws.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
        assertEquals(2, shown.getHeight());
    }

    /** As after a restart: the in-memory part of the cache is empty. */
    private static void forgetMemory() {
        // Depends on ImageCache keeping a static field named cache whose type a HashMap can be
        // assigned to.
        ReflectionHelpers.setStaticField(ImageCache.class, "cache", new HashMap<String, Object>());
    }
}
