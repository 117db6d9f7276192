/*
 * Builds and caches, in static fields, one OkHttpClient and three Retrofit instances for the HTTP
 * API. Each getter builds its object on the first call and returns that same object afterwards;
 * nothing in the class resets the cache. Each Retrofit getter creates its own OkHttpClient with a
 * silent logging interceptor. All three read the same api_base_url property and fall back to
 * constants that hold the same URL, so they differ only in whether a Gson converter is attached.
 */
package com.meldetro.edge.service;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.logging.HttpLoggingInterceptor;

import com.google.gson.Gson;
import com.meldetro.utils.AppProperties;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Retrofit rejects a base URL that does not end in a slash, so any api_base_url value must end
     * with one too; relative endpoint paths are appended after api/.
     */
    private static final String BASE_URL = "https://api.signage-host.example/api/";
    private static final String AUTHENTICATE_SOURCE_BASE_URL = "https://api.signage-host.example/api/";
    private static final String DOWNLOAD_SOURCE_BASE_URL = "https://api.signage-host.example/api/";

    private static OkHttpClient httpInstance = null;
    private static Retrofit retrofitBaseInstance = null;
    private static Retrofit retrofitDownloadInstance = null;
    private static Retrofit retrofitAuthenticateInstance = null;

    private static Retrofit retrofitPlayListFetchInstance = null;

    /**
     * This is the only client here that sets an explicit trust manager. The Retrofit instances
     * below build their own OkHttpClient and do not use it.
     */
    public static OkHttpClient getHTTPClient() {
        // If building throws, httpInstance stays null and the next call tries again from scratch.
        if (httpInstance == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // Level NONE makes this interceptor pass every call through without logging anything.
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
            builder.addInterceptor(logging);

            try {
                // Validate server certificates against the platform's trusted CAs
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                final SSLContext sslContext = SSLContext.getInstance("SSL");
                // The same trust managers go to the SSL context and, below, to OkHttp, which needs
                // the trust manager that matches the socket factory.
                sslContext.init(null, trustManagers, new SecureRandom());
                final javax.net.ssl.SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                // With the default algorithm the first trust manager is an X509TrustManager; any
                // other type would throw ClassCastException, which the catch wraps like every
                // other failure.
                builder.sslSocketFactory(socketFactory, (X509TrustManager) trustManagers[0]);
            } catch (Exception e) {
                // Any setup failure reaches the caller as an unchecked exception.
                throw new RuntimeException(e);
            }
            // A second logging interceptor is passed after the NONE one. At BASIC level,
            // HttpLoggingInterceptor logs only the request and response lines, no headers or bodies.
            builder.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC));
            // Interceptors run in the order they were added, so the NONE logger sees each call
            // before the BASIC one.
            httpInstance = builder.build();
        }
        return httpInstance;
    }


    /**
     * This builder adds no Gson converter factory, unlike the base and authenticate instances.
     */
    public static Retrofit getRetrofitDownloaderInstance() {
        // Without a converter this instance can only return ResponseBody or Void, which fits the
        // streaming downloads declared in ApiService.
        if (retrofitDownloadInstance == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
            builder.addInterceptor(logging);

            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            // The property is read only when the instance is first built; later changes to it do
            // not affect the cached instance.
            retrofitBuilder.baseUrl(AppProperties.getProperty("api_base_url", DOWNLOAD_SOURCE_BASE_URL));
            // Each builder.build() creates a separate OkHttpClient with its own connection pool
            // and OkHttp's default timeouts.
            retrofitBuilder.client(builder.build());
            retrofitDownloadInstance = retrofitBuilder.build();
        }
        return retrofitDownloadInstance;
    }

    public static Retrofit getRetrofitAuthenticateInstance() {

        // Built the same way as getRetrofitInstance but cached separately, so the two never share
        // an OkHttpClient.
        if (retrofitAuthenticateInstance == null) {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
            builder.addInterceptor(logging);


            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppProperties.getProperty("api_base_url", AUTHENTICATE_SOURCE_BASE_URL));
            GsonConverterFactory converterFactory =
                    GsonConverterFactory.create(new Gson());

            // The converter factory is added to the Retrofit builder, not to the OkHttpClient builder.
            retrofitBuilder.addConverterFactory(converterFactory);
            retrofitBuilder.client(builder.build());
            retrofitAuthenticateInstance = retrofitBuilder.build();
        }


        return retrofitAuthenticateInstance;
    }

    public static Retrofit getRetrofitInstance() {

        if (retrofitBaseInstance == null) {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
            builder.addInterceptor(logging);


            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppProperties.getProperty("api_base_url", BASE_URL));
            GsonConverterFactory converterFactory =
                    GsonConverterFactory.create(new Gson());

            retrofitBuilder.addConverterFactory(converterFactory);
            retrofitBuilder.client(builder.build());
            retrofitBaseInstance = retrofitBuilder.build();
        }


        return retrofitBaseInstance;
    }
}
