/*
 * Builds Retrofit service proxies for the library's webservice host. The scheme and hostname
 * depend on the build type: the debug build uses plain http and the qa-services host, and any
 * other build uses https and the other host. The overloads chain toward the three-argument
 * version, filling in a new OkHttp client and a base URL of just scheme and host when those are
 * not given.
 */
package com.zalnolin.fmslib.net.webservice;

import com.zalnolin.fmslib.BuildConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class FMSWebservice {

    public static String FMSWebserviceProtocol() {
        return BuildConfig.BUILD_TYPE.equals("debug") ? "http" : "https";
    }

    public static String FMSWebserviceHostname() {
        return BuildConfig.BUILD_TYPE.equals("debug") ? "qa-services.example" : "services.example";
    }

    public static <T> T FMSWebservice(Class<T> webserviceClass) {
        return FMSWebservice(new OkClient(new OkHttpClient()), webserviceClass);
    }

    public static <T> T FMSWebservice(OkClient okClient, Class<T> webserviceClass) {
        android.net.Uri.Builder builder = new android.net.Uri.Builder();
        builder.scheme(FMSWebserviceProtocol());
        builder.authority(FMSWebserviceHostname());

        return FMSWebservice(builder.build(), okClient, webserviceClass);
    }

    public static <T> T FMSWebservice(android.net.Uri baseUrl, Class<T> webserviceClass) {
        return FMSWebservice(baseUrl, new OkClient(new OkHttpClient()), webserviceClass);
    }

    public static <T> T FMSWebservice(android.net.Uri baseUrl, OkClient okClient, Class<T> webserviceClass) {
        String endpoint = baseUrl.toString();

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Null fields are written out as JSON null rather than omitted.
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();

        GsonConverter converter = new GsonConverter(gson);
        RestAdapter.Builder restAdapterBuilder = new RestAdapter.Builder();
        restAdapterBuilder.setEndpoint(endpoint);
        restAdapterBuilder.setConverter(converter);
        restAdapterBuilder.setClient(okClient);

        // Full request and response logging is enabled only in the debug build type.
        if (BuildConfig.BUILD_TYPE.equals("debug")){
            restAdapterBuilder.setLogLevel(RestAdapter.LogLevel.FULL);
        }

        RestAdapter restAdapter = restAdapterBuilder.build();
        // A new adapter and proxy are built on every call.
        return restAdapter.create(webserviceClass);
    }
}
