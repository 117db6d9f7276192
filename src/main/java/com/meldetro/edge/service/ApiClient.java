package com.meldetro.edge.service;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.logging.HttpLoggingInterceptor;

import p8.x_2;

import p9.e0_2;

import q9.a_2;

import v6.h_2;

/**
 * Each getter builds its instance once, on first use, and returns that cached instance after.
 */
public class ApiClient {
    private static final String BASE_URL = "https://api.signage-host.example/api/";
    private static final String AUTHENTICATE_SOURCE_BASE_URL = "https://api.signage-host.example/api/";
    private static final String DOWNLOAD_SOURCE_BASE_URL = "https://api.signage-host.example/api/";

    private static x_2 httpInstance = null;
    private static e0_2 retrofitBaseInstance = null;
    private static e0_2 retrofitDownloadInstance = null;
    private static e0_2 retrofitAuthenticateInstance = null;

    private static e0_2 retrofitPlayListFetchInstance = null;

    /**
     * This is the only client here that sets an explicit trust manager. The Retrofit instances
     * below build their own x_2 and do not use it.
     */
    public static x_2 getHTTPClient() {
        if (httpInstance == null) {
            x_2.a_2 builder = new x_2.a_2();
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
            builder.a(logging);

            try {
                // Validate server certificates against the platform's trusted CAs
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default CA store.
                trustManagerFactory.init((KeyStore) null);
                final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustManagers, new SecureRandom());
                final javax.net.ssl.SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                // This assumes the first trust manager is an X509TrustManager. Any other type
                // throws ClassCastException, which the catch turns into a RuntimeException.
                builder.d(socketFactory, (X509TrustManager) trustManagers[0]);
            } catch (Exception e) {
                // A TLS setup failure makes this getter throw on every call, because httpInstance
                // stays null.
                throw new RuntimeException(e);
            }
            // A second logging interceptor is passed after the NONE one. At BODY level,
            // HttpLoggingInterceptor logs headers and bodies.
            builder.a(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY));
            httpInstance = new x_2(builder);
        }
        return httpInstance;
    }


    /**
     * This builder adds no a_2 interceptor, unlike the base and authenticate instances.
     */
    public static e0_2 getRetrofitDownloaderInstance() {
        if (retrofitDownloadInstance == null) {
            x_2.a_2 builder = new x_2.a_2();
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
            builder.a(logging);

            e0_2.a_2 retrofitBuilder = new e0_2.a_2();
            retrofitBuilder.a();
            retrofitBuilder.b = new x_2(builder);
            retrofitDownloadInstance = retrofitBuilder.b();
        }
        return retrofitDownloadInstance;
    }

    /**
     * It is built the same way as getRetrofitInstance but cached separately, so the two never
     * share an object.
     */
    public static e0_2 getRetrofitAuthenticateInstance() {

        if (retrofitAuthenticateInstance == null) {

            x_2.a_2 builder = new x_2.a_2();
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
            builder.a(logging);


            e0_2.a_2 retrofitBuilder = new e0_2.a_2();
            retrofitBuilder.a();
            a_2 auth_interceptor =
                    new a_2(new h_2());

            // The interceptor is added to the Retrofit builder's list d, not to the x_2 builder.
            retrofitBuilder.d.add(auth_interceptor);
            retrofitBuilder.b = new x_2(builder);
            retrofitAuthenticateInstance = retrofitBuilder.b();
        }


        return retrofitAuthenticateInstance;
    }

    public static e0_2 getRetrofitInstance() {

        if (retrofitBaseInstance == null) {

            x_2.a_2 builder = new x_2.a_2();
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
            builder.a(logging);


            e0_2.a_2 retrofitBuilder = new e0_2.a_2();
            retrofitBuilder.a();
            a_2 auth_interceptor =
                    new a_2(new h_2());

            retrofitBuilder.d.add(auth_interceptor);
            retrofitBuilder.b = new x_2(builder);
            retrofitBaseInstance = retrofitBuilder.b();
        }


        return retrofitBaseInstance;
    }
}
