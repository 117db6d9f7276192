package com.meldetro.edge.pubsub;

import android.os.Bundle;

import com.meldetro.utils.DebugLoggingHandler;

import g9.c_2;
import g9.f_2;
import g9.g_2;
import g9.i_2;
import g9.j_2;
import g9.m_2;
import g9.q_2;
import g9.r_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Holds one client, created on the first connectServer call and reused after that.
 */
public class QMessageHandler {

    final String serverUri;
    final String subscriptionTopic;
    final String publishTopic;
    final String publishMessage;
    String clientId;
    DebugLoggingHandler debugLog = null;
    private i_2 client;
    Bundle savedInstanceState;
    protected Socket socket;
    private SocketFactory factory;
    private static final String PERSISTENCE_DIR = "/path/to/persistence/dir";

    private ScheduledExecutorService scheduler;
    /**
     * This flag is static, so every instance shares it.
     */
    static private boolean retryConnect = false;

    /**
     * This only sets the shared flag and starts no connection itself.
     */
    private synchronized void scheduleReconnect() {
        retryConnect = true;
    }


    /**
     * connectServer must run first, because debugLog and client are only assigned there. It
     * reconnects only when client.c.f.f() returns false.
     */
    private void retryConnection() {
        debugLog.log("MQTT", "Retrying connection..." + client.c.f.f());

        boolean mqtt = client.c.f.f();
        try {
            if (!client.c.f.f()) {
                connectServer();
            }
        } catch (Exception e) {
            debugLog.log("MQTT", "Error in Thread" + e.getLocalizedMessage());
            String mqttLog = e.getLocalizedMessage();
        }


    }

    /**
     * Every failure is caught and logged here, never rethrown, so the caller cannot tell whether
     * the connect succeeded.
     */
    public void connectServer() {
        try {
            // A new logger is created on every call, including retries.
            debugLog = new DebugLoggingHandler(getClass().getSimpleName());
            debugLog.log("MQTT", "QMessageHandler Started");

            // The callbacks are registered only when the client is first built, so repeated calls
            // keep the original handler.
            if (client == null) {
                client = new i_2(clientId);

                // Register the message callback handler
                g_2 messageCallbackHandler = new g_2() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        // If cause has no message, getMessage() returns null and the log line
                        // reads "null".
                        debugLog.log("MQTT", "Connection lost: " + cause.getMessage());
                        String reason = cause.getMessage();
                    }

                    @Override
                    public void messageArrived(String topic, m_2 message) {
                        // new String(byte[]) decodes with the platform default charset.
                        debugLog.log("MQTT", "Message arrived: " + new String(message.a));
                        String variable = new String(message.a);
                    }

                    @Override
                    public void deliveryComplete(c_2 token) {
                        boolean result = ((r_2) token).a.b;
                    }
                };


                f_2 paho = client.c;
                paho.h = messageCallbackHandler;

                i_2 pushClient = client;
                g_2 callbacks = paho.h;
                pushClient.c.f.h.d = callbacks;
            }

            j_2 options = new j_2();
            options.c = true;
            options.a = 10;

            client.c.b(options, null, null).a();
            debugLog.log("MQTT", "Client Connected");

            // The shared retry flag is cleared only after the connect call returns without
            // throwing.
            retryConnect = false;
            debugLog.log("MQTT", "Client Connected");
            String message = "Hello, MQTT!";
            // getBytes() encodes with the platform default charset, so the receiver must decode
            // with a matching one.
            m_2 mqttMessage = new m_2(message.getBytes());
            client.a(mqttMessage);
            debugLog.log("MQTT", "Message Sent");

            client.b();
            debugLog.log("MQTT", "Client Subscribed");

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString();

            debugLog.log("MQTT", "Error " + e.getLocalizedMessage() + " " + sStackTrace);
            String errorLog = e.getLocalizedMessage();


        }

    }


    /**
     * Only the Bundle comes from the caller; the URI, client id, topics and message are fixed.
     */
    public QMessageHandler(Bundle savedInstanceState) {
        serverUri = "tcp://broker.mqtt.cool:1883";
        // Every instance uses the same client id. An MQTT broker drops an existing connection when
        // another client connects with that id.
        clientId = "ExampleAndroidClient";
        subscriptionTopic = "mytopic";
        publishTopic = "mytopic";
        publishMessage = "Hello World!";
        this.savedInstanceState = savedInstanceState;

    }


    /**
     * Certificates in the PKCS12 store become trust anchors. Key managers are passed as null, so
     * no client certificate is offered. The caller owns inStream and must close it.
     */
    public SSLSocketFactory getSSLSocketFactory(InputStream inStream, String password)
            throws q_2 {
        try {
            KeyStore pubkey = KeyStore.getInstance("PKCS12");
            // A null password throws NullPointerException here, and it is not wrapped in q_2.
            pubkey.load(inStream, password.toCharArray());
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init(pubkey);
            TrustManager[] tm = trustManagerFactory.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tm, null);
            SSLSocketFactory factory = sslContext.getSocketFactory();
            return factory;
        } catch (KeyStoreException e) {
            // Each checked failure is rethrown wrapped in q_2.
            throw new q_2(e);
        } catch (CertificateException e) {
            throw new q_2(e);
        } catch (IOException e) {
            throw new q_2(e);
        } catch (NoSuchAlgorithmException e) {
            throw new q_2(e);
        } catch (KeyManagementException e) {
            throw new q_2(e);
        }
    }
}
