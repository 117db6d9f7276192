/*
 * Connects a Paho MQTT client to a broker, publishes one greeting, subscribes to a topic, and
 * hands each arriving payload to a new PlayListMessageHandler along with the current React
 * context. The constructor fixes the broker URI, a generated client id and the topics.
 * connectServer then builds the client once, registers its callback, and connects, publishes and
 * subscribes in that order. retryConnection calls connectServer again only while the client
 * reports it is disconnected. A static flag set by scheduleReconnect is cleared after each
 * successful connect, and failures are logged rather than thrown. getSSLSocketFactory separately
 * builds a TLS socket factory from a PKCS12 trust store.
 */
package com.meldetro.edge.pubsub;

import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.meldetro.serices.playlist.PlayListMessageHandler;
import com.meldetro.utils.AppProperties;
import com.meldetro.utils.DebugLoggingHandler;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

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

public class QMessageHandler {

    final String serverUri;
    final String subscriptionTopic;
    final String publishTopic;
    final String publishMessage;
    String clientId;
    DebugLoggingHandler debugLog = null;
    private MqttClient client;
    /**
     * Must be assigned before the first message arrives, because messageArrived reads its current
     * React context without a null check.
     */
    public ReactInstanceManager reactInstanceManager;
    Bundle savedInstanceState;
    protected Socket socket;
    private SocketFactory factory;
    private static final String PERSISTENCE_DIR = "/path/to/persistence/dir";

    private ScheduledExecutorService scheduler;
    /**
     * Static, so one flag is shared by every instance; it becomes true in scheduleReconnect and
     * false only after connect succeeds in connectServer.
     */
    static private boolean retryConnect = false;

    private synchronized void scheduleReconnect() {
        retryConnect = true;
    }


    /**
     * connectServer must run first, because debugLog and client are only assigned there. It
     * reconnects only when client.isConnected() returns false.
     */
    private void retryConnection() {
        debugLog.log("MQTT", "Retrying connection..." + client.isConnected());

        try {
            // Paho refuses connect on a client that is already connected, so this check keeps
            // connectServer from failing and logging an error while the link is up.
            if (!client.isConnected()) {
                connectServer();
            }
        } catch (Exception e) {
            // connectServer catches and logs its own exceptions, so this handler sees only what
            // escapes from its catch block or from isConnected.
            debugLog.log("MQTT", "Error in Thread" + e.getLocalizedMessage());
        }


    }

    public void connectServer() {
        try {
            // A new logger replaces the previous one on every call; this is also what makes
            // debugLog non-null for retryConnection and the callback.
            debugLog = new DebugLoggingHandler(getClass().getSimpleName());
            debugLog.log("MQTT", "QMessageHandler Started");

            // The client and its callback are created once; later calls reuse them and only repeat
            // connect, publish and subscribe.
            if (client == null) {
                // MemoryPersistence keeps in-flight message state in memory only, so that state is
                // lost when the process ends.
                client = new MqttClient(serverUri, clientId, new MemoryPersistence());

                // Register the message callback handler
                MqttCallback messageCallbackHandler = new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        // Only logs the cause; nothing in this callback reconnects.
                        debugLog.log("MQTT", "Connection lost: " + cause.getMessage());
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        // new String(byte[]) decodes with the platform default charset, so the
                        // logged text can differ from the payload's real encoding; the raw bytes
                        // are what is passed on.
                        debugLog.log("MQTT", "Message arrived: " + new String(message.getPayload()));
                        // A fresh handler is created for each message. An exception thrown out of
                        // messageArrived makes Paho shut the client down, so a failure here,
                        // including a null reactInstanceManager, ends the session.
                        new PlayListMessageHandler().processMessage(reactInstanceManager.getCurrentReactContext(), topic, message.getPayload());
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                };


                MqttClient paho = client;
                paho.setCallback(messageCallbackHandler);

                MqttClient pushClient = client;
                MqttCallback callbacks = messageCallbackHandler;
                pushClient.setCallback(callbacks);
            }

            MqttConnectOptions options = new MqttConnectOptions();
            // A clean session makes the broker forget subscriptions on disconnect, which is why
            // subscribe is repeated after every connect; the keep-alive of 10 is in seconds.
            options.setCleanSession(true);
            options.setKeepAliveInterval(10);

            // Blocks until the broker answers; a refusal or timeout throws, which skips the
            // publish, the subscribe and the flag reset below.
            client.connect(options);
            debugLog.log("MQTT", "Client Connected");

            retryConnect = false;
            debugLog.log("MQTT", "Client Connected");
            String message = "Hello, MQTT!";
            MqttMessage mqttMessage = new MqttMessage(message.getBytes());
            // The greeting goes to mytopic before the subscription exists and is not retained, so
            // this client never receives its own greeting.
            client.publish(publishTopic, mqttMessage);
            debugLog.log("MQTT", "Message Sent");

            // subscribe with only a topic uses QoS 1; matching messages then reach messageArrived
            // on Paho's callback thread.
            client.subscribe(subscriptionTopic);
            debugLog.log("MQTT", "Client Subscribed");

        } catch (Exception e) {
            // The stack trace is flattened into one log line; nothing is rethrown, so callers can
            // detect failure only through client.isConnected().
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString();

            debugLog.log("MQTT", "Error " + e.getLocalizedMessage() + " " + sStackTrace);


        }

    }


    /**
     * Only the Bundle comes from the caller; the URI comes from the mqtt_server_uri setting, and the client id,
     * topics and message are fixed.
     */
    public QMessageHandler(Bundle savedInstanceState) {
        serverUri = AppProperties.getProperty("mqtt_server_uri", "tcp://broker.mqtt.cool:1883");
        // Each instance gets its own client id, since an MQTT broker drops an existing connection
        // when another client connects with the same id.
        clientId = MqttClient.generateClientId();
        // Publish and subscribe share one topic, so anything other clients send to mytopic reaches
        // messageArrived.
        subscriptionTopic = "mytopic";
        publishTopic = "mytopic";
        publishMessage = "Hello World!";
        this.savedInstanceState = savedInstanceState;

    }


    public SSLSocketFactory getSSLSocketFactory(InputStream inStream, String password)
            throws MqttSecurityException {
        try {
            // The PKCS12 store is used only as a trust store: its certificates decide which server
            // certificates are accepted.
            KeyStore pubkey = KeyStore.getInstance("PKCS12");
            // A null password throws NullPointerException here, and it is not wrapped in MqttSecurityException.
            pubkey.load(inStream, password.toCharArray());
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init(pubkey);
            TrustManager[] tm = trustManagerFactory.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the provider choose its default.
            sslContext.init(null, tm, null);
            // This local variable shadows the factory field, which stays unchanged.
            SSLSocketFactory factory = sslContext.getSocketFactory();
            return factory;
        } catch (KeyStoreException e) {
            // Each checked failure is rethrown wrapped in MqttSecurityException.
            throw new MqttSecurityException(e);
        } catch (CertificateException e) {
            throw new MqttSecurityException(e);
        } catch (IOException e) {
            throw new MqttSecurityException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new MqttSecurityException(e);
        } catch (KeyManagementException e) {
            throw new MqttSecurityException(e);
        }
    }
}
