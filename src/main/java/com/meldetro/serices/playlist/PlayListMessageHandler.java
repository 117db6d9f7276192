/*
 * Passes each MQTT playlist message to JavaScript unchanged, as text, on the
 * onPlayListUpdateHandler event.
 */
package com.meldetro.serices.playlist;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.meldetro.edge.pubsub.MqttMessageProcessor;

public class PlayListMessageHandler implements MqttMessageProcessor {
    @Override
    public void processMessage(ReactContext reactContext, String topic, byte[] message) {
        // new String(byte[]) decodes with the platform default charset, and the emit below decodes
        // the payload again.
        System.out.println("Received message on topic " + topic + ": " + new String(message));

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onPlayListUpdateHandler", new String(message));
    }
}
