/*
 * Wraps one OkHttpClient in a lazily created singleton that posts JSON bodies asynchronously and
 * reports each outcome through the CallBack interface. OkHttp runs its callbacks on worker
 * threads; deliver re-posts every result to a Handler on the main looper, so successful and
 * failure run on the UI thread. A system property can redirect requests to another scheme, host
 * and port while keeping the path.
 */
package com.teldario.turgoscope.util.network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpUtils instance;

    /**
     * One client per singleton shares a connection pool and dispatcher, and cancle() cancels calls
     * through that same dispatcher.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface CallBack {
        void successful(String respond);

        void failure(String msg);
    }

    private OkHttpUtils() {
    }

    /**
     * synchronized keeps two threads from creating separate instances on first use.
     */
    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    public void postEnqueue(String url, String json, final CallBack cb) {
        Request request = new Request.Builder()
                .url(target(url))
                .post(RequestBody.create(JSON, json))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(cb, false, message(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        // Only 2xx responses count as success; the body is read fully into a
                        // string here, still off the main thread.
                        deliver(cb, true, response.body().string());
                    } else {
                        // Non-2xx replies become failures with text such as "HTTP 500"; their body
                        // is not read.
                        deliver(cb, false, "HTTP " + response.code());
                    }
                } catch (IOException e) {
                    deliver(cb, false, message(e));
                } finally {
                    // Closing in finally releases the connection on every path, including after
                    // string() has consumed the body.
                    response.close();
                }
            }
        });
    }

    public void cancle() {
        // Cancels every queued and running call of this client; cancelled calls end in onFailure,
        // so callers receive failure.
        client.dispatcher().cancelAll();
    }

    // With -Dturgoscope.server=http://host:port/ the request goes there, keeping the original path.
    private static HttpUrl target(String url) {
        HttpUrl original = HttpUrl.parse(url);
        String server = System.getProperty("turgoscope.server");
        if (server == null || server.isEmpty()) {
            return original;
        }
        HttpUrl base = HttpUrl.parse(server);
        return original.newBuilder()
                .scheme(base.scheme())
                .host(base.host())
                .port(base.port())
                .build();
    }

    private static String message(IOException e) {
        // Some IOExceptions carry no message; toString() then gives at least the exception class
        // name.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    // Callers touch views, so both results go to the main thread.
    private void deliver(final CallBack cb, final boolean ok, final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    cb.successful(text);
                } else {
                    cb.failure(text);
                }
            }
        });
    }
}
