package com.zalnolin.mobl.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.squareup.okhttp.Request;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The catalog's product list ({"catalog":{"categories":[…],"products":[…]}}), kept in memory for
 * the process. Callers change the cached product objects in place (e.g. after a purchase).
 */
public class Work_Json {

    private static final Object lock = new Object();
    private static String cachedUrl;
    private static JSONObject cachedCatalog;

    /**
     * Returns the reply for url. The reply of the last catalog fetched is served from memory when
     * url is the same; otherwise url is fetched on the calling thread and, when it holds a catalog,
     * kept. Returns null when the request fails; throws when the reply is not JSON.
     */
    public static JSONObject get_json(String url) throws JSONException {
        synchronized (lock) {
            if (cachedCatalog != null && url.equals(cachedUrl)) {
                return cachedCatalog;
            }
        }
        return load(url);
    }

    /**
     * Fetches the product list anew on a background thread, then sends an empty message to done:
     * what 1 when the list was loaded, 0 when not.
     */
    public static void getJSONProducts(final Handler done, Context context) {
        final String url = OkhttpNetProccess.getInstance(context).getProductsUrl().toString();
        new Thread() {
            @Override
            public void run() {
                JSONObject result = null;
                try {
                    result = load(url);
                } catch (JSONException e) {
                    Log.e(FMSApplication.APP_LOG_TAG, "Work_Json: " + e.getMessage());
                }
                done.sendEmptyMessage(result != null && result.optJSONObject("catalog") != null ? 1 : 0);
            }
        }.start();
    }

    /**
     * The reply of the last catalog loaded, or null when none has been. Screens on the main thread
     * read it, as the catalog they follow from was loaded on a background thread.
     */
    public static JSONObject getCatalog() {
        synchronized (lock) {
            return cachedCatalog;
        }
    }

    /**
     * The cached products, or null when no catalog has been loaded.
     */
    public static JSONArray getProducts_Array() {
        synchronized (lock) {
            if (cachedCatalog == null) {
                return null;
            }
            return cachedCatalog.optJSONObject("catalog").optJSONArray("products");
        }
    }

    /**
     * The cached product whose "pdav-uniqueid" is pdavUniqueId, or null.
     */
    public static JSONObject getProductById(String pdavUniqueId) {
        return findProduct("pdav-uniqueid", pdavUniqueId);
    }

    /**
     * The cached product whose "name" is name, or null.
     */
    public static JSONObject getProductByName(String name) {
        return findProduct("name", name);
    }

    private static JSONObject findProduct(String key, String value) {
        JSONArray products = getProducts_Array();
        if (products == null) {
            return null;
        }
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && product.optString(key).equals(value)) {
                return product;
            }
        }
        return null;
    }

    private static JSONObject load(String url) throws JSONException {
        final String[] body = new String[1];
        Request request = new Request.Builder().url(url).get().build();
        new OkhttpClientServerFactory().sendRequestSynch(request, new ResponseListener() {
            @Override
            public void onResponseReceivedSuccess(InputStream input) {
                try {
                    body[0] = OkhttpClientServerFactory.getJsonFromInputStream(input);
                } catch (Exception e) {
                    Log.e(FMSApplication.APP_LOG_TAG, "Work_Json: " + e.getMessage());
                }
            }

            @Override
            public void onResponseReceivedError(String error) {
                Log.e(FMSApplication.APP_LOG_TAG, "Work_Json: " + error);
            }
        });
        if (body[0] == null) {
            return null;
        }
        JSONObject result = new JSONObject(body[0]);
        if (result.optJSONObject("catalog") != null) {
            synchronized (lock) {
                cachedUrl = url;
                cachedCatalog = result;
            }
        }
        return result;
    }
}
