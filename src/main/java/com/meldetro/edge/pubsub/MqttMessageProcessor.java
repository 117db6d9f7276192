/*
 * Contract for handling one MQTT payload received on a topic.
 */
package com.meldetro.edge.pubsub;

import com.facebook.react.bridge.ReactContext;

public interface MqttMessageProcessor {
    void processMessage(ReactContext reactContext, String topic, byte[] message);
}
