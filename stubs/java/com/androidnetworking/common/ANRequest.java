/*
 * Stand-in for Fast Android Networking's request (not served here): the request runs as real HTTP
 * on a background thread and its answer reaches the listener on the main thread. An HTTP error,
 * a failed connection or a body that is not the asked type reaches onError.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Unlike the library, which runs requests on its own pool of threads, each call here starts a new
 * thread.
 */
public class ANRequest {

    private interface Answer {
        void deliver(String body) throws JSONException;

        void fail(ANError error);
    }

    private final Builder builder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ANRequest(Builder builder) {
        this.builder = builder;
    }

    public void getAsString(final StringRequestListener listener) {
        execute(new Answer() {
            @Override
            public void deliver(String body) {
                listener.onResponse(body);
            }

            @Override
            public void fail(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        execute(new Answer() {
            @Override
            public void deliver(String body) throws JSONException {
                JSONObject json = new JSONObject(body);
                listener.onResponse(json);
            }

            @Override
            public void fail(ANError error) {
                listener.onError(error);
            }
        });
    }

    private void execute(final Answer answer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                ANError error = null;
                try {
                    body = fetch();
                } catch (IOException e) {
                    error = new ANError(e.toString());
                }
                final String result = body;
                final ANError failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            answer.fail(failure);
                            return;
                        }
                        try {
                            answer.deliver(result);
                        } catch (JSONException e) {
                            answer.fail(new ANError(e.toString()));
                        }
                    }
                });
            }
        }, "ANRequest").start();
    }

    private String fetch() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(builder.url).openConnection();
        try {
            conn.setRequestMethod(builder.method);
            conn.setUseCaches(!builder.doNotCache);
            if (builder.body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(builder.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // The library's ANError for a server error carries the status code and the error body;
            // here only the message text names the code, and the body is never read.
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    public static class Builder {
        private final String method;
        private final String url;
        private String body;
        private boolean doNotCache;

        public Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public Builder doNotCacheResponse() {
            doNotCache = true;
            return this;
        }

        public Builder addJSONObjectBody(JSONObject json) {
            body = json.toString();
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
