// Part of the Dontalk API stand-in (see Server.java): its own MQTT client on mosquitto, to publish to the app
// (uidx/<useridx>) and to hear what the app publishes.
package dontalk.server;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

class Mqtt {
	static MqttClient client;

	static void start(String url) throws MqttException {
		client = new MqttClient(url, "dontalk-server-" + System.currentTimeMillis(), new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		options.setAutomaticReconnect(true);
		options.setCleanSession(true);
		client.connect(options);
	}

	static void publish(String topic, String payload) {
		try {
			client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
			Server.log("PUB " + topic + " " + payload);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	static void subscribe(String topic, IMqttMessageListener listener) throws MqttException {
		client.subscribe(topic, 1, listener);
	}
}
