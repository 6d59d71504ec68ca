package org.zalvatec.absmodel.net;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * Builds Retrofit 1 service proxies from an interface and an endpoint.
 */
public class ServiceGenerator {
	  /**
     * Build Retrofit client implementation for the specified <code>apiClass</code>.
     *
     * @param apiClass Java interface of the retrofit service
     * @param endpoint REST endpoint url
     * @return service interface implementation
     */
    public static <S> S createService(Class<S> apiClass, String endpoint) {
        return createService(apiClass, endpoint, null);
       
    }
    
    
    /**
     * Build Retrofit client implementation for the specified <code>apiClass</code>.
     *
     * @param apiClass Java interface of the retrofit service
     * @param endpoint REST endpoint url
     * @param gson a GSON instance for serialization/deserialization entities
     * @return service interface implementation
     */
    @SuppressWarnings("deprecation")
	public static <S> S createService(Class<S> apiClass, String endpoint, Gson gson) {
    	// A new client on every call, so services created here share no connection pool or client
    	// settings.
    	OkHttpClient client = new OkHttpClient();
        OkClient okClient = new OkClient(client);
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setClient(okClient);
        // With a null gson the builder's default converter stays in place.
        if(gson!=null)
        	builder.setConverter(new GsonConverter(gson));
        RestAdapter adapter = builder.build();
       
       
        return adapter.create(apiClass);
    }

	
}
