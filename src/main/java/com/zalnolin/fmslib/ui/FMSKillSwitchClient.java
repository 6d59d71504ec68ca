package com.zalnolin.fmslib.ui;

import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * A kill switch client
 * <p>
 * Once created, call its query method to retrieve and return the
 * FMSKillSwitchResponse object. The headers passed to the constructor are
 * sent with the request.
 */
public class FMSKillSwitchClient {

    /**
     * toString gives the readable message handed to callers through the completion's error
     * callback.
     */
    public enum Errors {
        badRequest,
        notFound,
        requestError,
        networkError,
        badURL,
        missingVersion,
        notHTTPURLResponse,
        missingData,
        badData;

        @Override
        public String toString () {
            switch (this) {
                case badRequest:
                    return "Server returned a 400";
                case notFound:
                    return "Server returned a 404";
                case requestError:
                    return "Server didn't return 200...299";
                case networkError:
                    return "A network error occurred";
                case badURL:
                    return "The URL used to create the instance is invalid";
                case missingVersion:
                    return "Couldn't determine the app's version";
                case notHTTPURLResponse:
                    return "The server response was not an HTTP URL response";
                case missingData:
                    return "The server did not return any data";
                case badData:
                    return "The data could not be parsed";
            }

            return "An unknown error occurred";
        }
    }

    String key;
    String version;
    String extra;
    Map<String, String> headers;
    Uri url;
    int cacheLifetime;

    /**
     * The designated initializer
     *
     * @param url   the base URL, or null for production endpoint
     * @param key   the kill switch key
     * @param version    the app version (e.g. "1.4.1")
     * @param extra   an optional extra query parameter, or null
     * @param headers   the HTTP headers to send
     * @param cacheLifetime    the duration (in seconds) to cache the
     *                  FMSKillSwitchResponse (default is 4 hours)
     * @see FMSKillSwitchResponse
     */
    public FMSKillSwitchClient (Uri url, String key, String version, String extra, Map<String, String> headers, int cacheLifetime) {
        Uri baseURL = url;

        if (baseURL == null) {
            // With no URL given, the production killswitch path on the webservice host is used.
            baseURL = Uri.parse(FMSWebservice.FMSWebserviceProtocol() + "://" + FMSWebservice.FMSWebserviceHostname() + "/miscellaneous/1/killswitch");
        }

        Uri.Builder builder = baseURL.buildUpon();
        // The parameters are URL-encoded by the builder, giving for example
        // "...?key=K&version=1.4.1&platform=android". "extra" is added only when it is non-null.
        builder.appendQueryParameter("key", key);
        builder.appendQueryParameter("version", version);
        if (extra != null) builder.appendQueryParameter("extra", extra);
        builder.appendQueryParameter("platform", "android");

        this.url = builder.build();
        this.key = key;
        this.version = version;
        this.extra = extra;
        this.headers = headers;

        if ("release".equals("debug")) {
            this.cacheLifetime = 60;
        } else {
            this.cacheLifetime = cacheLifetime;
        }
    }

    public FMSKillSwitchClient (Uri url, String key, String version, Map<String, String> headers, int cacheLifetime) {
        this(url, key, version, null, headers, cacheLifetime);
    }

    public FMSKillSwitchClient (Uri url, String key, String version, String extra, Map<String, String> headers) {
        // cacheLifetime=14400
        this(url, key, version, extra, headers, 14400);
    }

    public FMSKillSwitchClient (Uri url, String key, String version, Map<String, String> headers) {
        // extra=null, cacheLifetime=14400
        this(url, key, version, null, headers, 14400);
    }

    private File fileForCachedResponse () {
        // Build a filesystem-friendly filename, no slashes.
        String fname = String.format("killswitch-%s-%s.cached", key, version);
        fname = fname.replace('/', '-');

        File cachedFile = new File(FMSApplication.appContext().getCacheDir(), fname);
        return cachedFile;
    }

    /**
     * @param object     user-defined object that gets passed along to the completion
     * @param completion the completion routine to run
     */
    public void query (Object object, FMSKillSwitchCompletion completion) {
        File cachedFile = fileForCachedResponse();

        // See if the URL exists in the cache, and is still valid
        Date now = new Date();
        // The 1000L keeps the multiply in long arithmetic. In int, lifetimes over 2,147,483
        // seconds (about 24.8 days) would overflow. With 14400, the file must be newer than now
        // minus 14,400,000 ms.
        long cacheTime = now.getTime() - (cacheLifetime * 1000L);

        if (cachedFile.exists() && cachedFile.lastModified() > cacheTime) {
            // Read the file data
            try {
                // Any read or parse failure falls through to the network query. A later successful
                // response overwrites the file.
                String data = FMSFile.stringFromFile(cachedFile);
                JSONObject json = new JSONObject(data);
                FMSKillSwitchResponse response = new FMSKillSwitchResponse(json);
                completion.result(object, response);
                return;
            }
            catch (Exception ex) {
                // Doesn't matter why this failed - we'll just query the
                // webservice instead
            }
        }

        // The request below runs synchronously with execute() and blocks the calling thread. Any
        // exception, including one thrown for network use on the main thread, ends up as
        // networkError.
        Log.d("FMSKillSwitchClient", "Querying " + url.toString());

        Request.Builder builder = new Request.Builder();
        builder.url(url.toString());
        if (headers != null) {
            for (String key : headers.keySet()) {
                builder.addHeader(key, headers.get(key));
            }
        }

        Request request = builder.build();

        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);

        try {
            Response response = call.execute();
            if (response.isSuccessful()) {
                ResponseBody body = response.body();

                // contentLength() is -1 when the length is unknown, for example with a chunked
                // body. Only an explicit zero length counts as missing data.
                if (body == null || body.contentLength() == 0) {
                    FMSFile.closeQuietly(body);
                    completion.error(object, Errors.missingData);
                    return;
                }

                try {
                    String data = body.string();

                    // Save the file
                    FMSFile.saveStringToFile(cachedFile, data);

                    JSONObject json = new JSONObject(data);
                    FMSKillSwitchResponse fmsResponse = new FMSKillSwitchResponse(json);
                    completion.result(object, fmsResponse);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    completion.error(object, Errors.badData);
                }
            } else {
                FMSFile.closeQuietly(response.body());
                int status = response.code();
                Errors error = Errors.requestError;

                if (status == 400)
                    error = Errors.badRequest;
                else if (status == 404) {
                    error = Errors.notFound;
                    // A 404 caches an "ok" payload, so queries within the cache lifetime answer ok
                    // without contacting the server. This call still reports notFound.
                    FMSFile.saveStringToFile(cachedFile, "{\"action\":\"ok\"}"); // 404=OK
                }

                completion.error(object, error);
            }
        }
        catch (Exception ex) {
            // Exceptions from the request, from reading the body or from saving the cache all
            // arrive here as networkError.
            completion.error(object, Errors.networkError);
        }
    }
}
