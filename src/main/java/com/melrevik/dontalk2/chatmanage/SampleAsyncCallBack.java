/*
 * Wraps a Paho MqttAsyncClient whose connect options are built once in the constructor, using
 * memory persistence and no automatic reconnect. subTopic and subQos are shared state: _subscribe
 * sets them, and the success callback of each real connect subscribes the stored topic. _connect
 * and _connect2 share one connect routine and differ only in whether the caller's listener fires
 * before or after that subscription. Disconnect, publish and ping forward to the client and report
 * through the caller's listener. Synchronous MqttExceptions are turned into onFailure calls with a
 * null token where a listener is given.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.Context;

import com.melrevik.dontalk2.Log;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Paho MqttAsyncClient 를 감싼 MQTT 클라이언트 (Paho 의 SampleAsyncCallBack 예제와 같은 모양).
 * DontalkService 는 uidx/<내 idx> 구독과 푸시 서버 접속에, PostMessage 는 방 topic 으로의 발행에 쓴다.
 *
 * _subscribe 로 지정한 topic 은 접속(_connect, _connect2)이 성공하면 구독된다.
 * _connect 는 접속이 되면 바로, _connect2 는 구독까지 끝난 뒤에 listener 를 부른다.
 */
public class SampleAsyncCallBack {
	private static final String TAG = "SampleAsyncCallBack";

	private Context context;
	private MqttAsyncClient client;
	private MqttConnectOptions conOpt;
	private String brokerUrl;
	private String clientId;
	private boolean quietMode;

	// 접속 후 구독할 topic
	private String subTopic = null;
	private int subQos = 0;

	/**
	 * A null brokerUrl throws before any client is created. The user name and password are set
	 * only when they are non-null.
	 */
	public SampleAsyncCallBack(Context context, String brokerUrl, String clientId, boolean cleanSession, boolean quietMode, int keepAlive, String userName, String password, MqttCallback callback) throws MqttException {
		this.context = context;
		this.brokerUrl = brokerUrl;
		this.clientId = clientId;
		this.quietMode = quietMode;

		if (brokerUrl == null) {
			throw new MqttException(MqttException.REASON_CODE_SERVER_CONNECT_ERROR);
		}

		conOpt = new MqttConnectOptions();
		conOpt.setCleanSession(cleanSession);
		conOpt.setKeepAliveInterval(keepAlive);
		// With automatic reconnect off, the caller must call _connect again after a lost
		// connection. The stored topic is then subscribed again.
		conOpt.setAutomaticReconnect(false);
		if (userName != null) {
			conOpt.setUserName(userName);
		}
		if (password != null) {
			conOpt.setPassword(password.toCharArray());
		}
		if (brokerUrl.startsWith("ssl://")) {
			// 앱에 트러스트 스토어(BKS) 리소스가 없으므로 시스템의 기본 신뢰 저장소를 쓴다
			conOpt.setSocketFactory(SSLSocketFactory.getDefault());
		}

		client = new MqttAsyncClient(brokerUrl, clientId, new MemoryPersistence());
		client.setCallback(callback);
	}

	private void log(String message) {
		if (!quietMode) {
			Log.mqtt(TAG, message);
		}
	}

	/**
	 * 구독할 topic 을 정한다. 이미 접속되어 있으면 바로 구독한다. topic 이 null 이면 구독하지 않는다.
	 */
	public void _subscribe(String topic, int qos) {
		// The topic is stored even when it is null, so _subscribe(null, ...) stops later connects
		// from subscribing. It does not unsubscribe a current subscription.
		subTopic = topic;
		subQos = qos;
		if (topic == null) {
			return;
		}
		// When not connected, the topic is only stored and is subscribed by connect's success
		// callback.
		if (client.isConnected()) {
			try {
				log("_subscribe(), topic is " + topic);
				client.subscribe(topic, qos);
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 접속한다. 접속이 되면 listener 를 부르고, 지정된 topic 은 그 뒤에 구독한다.
	 */
	public void _connect(final IMqttActionListener listener) {
		connect(listener, false);
	}

	/**
	 * 접속한다. 지정된 topic 의 구독까지 끝난 뒤에 listener 를 부른다.
	 */
	public void _connect2(final IMqttActionListener listener) {
		connect(listener, true);
	}

	private void connect(final IMqttActionListener listener, final boolean afterSubscribe) {
		log("connect(), url is " + brokerUrl + ", client id is " + clientId);
		// When already connected, success is reported with a fresh token and no subscription is
		// attempted here.
		if (client.isConnected()) {
			if (listener != null) {
				listener.onSuccess(new MqttToken(clientId));
			}
			return;
		}

		try {
			client.connect(conOpt, null, new IMqttActionListener() {
				@Override
				public void onSuccess(final IMqttToken connectToken) {
					log("connect(), connected");
					// subTopic is read when the connect succeeds, so a topic set while connecting
					// is still used.
					final String topic = subTopic;
					if (topic == null) {
						if (listener != null) {
							listener.onSuccess(connectToken);
						}
						return;
					}

					// For _connect the listener fires before subscribing, so subscribe failures
					// are only logged.
					if (!afterSubscribe && listener != null) {
						listener.onSuccess(connectToken);
					}

					try {
						client.subscribe(topic, subQos, null, new IMqttActionListener() {
							@Override
							public void onSuccess(IMqttToken subscribeToken) {
								log("connect(), subscribed " + topic);
								// For _connect2 success is reported with the connect token, and
								// only after the subscription succeeds.
								if (afterSubscribe && listener != null) {
									listener.onSuccess(connectToken);
								}
							}

							@Override
							public void onFailure(IMqttToken subscribeToken, Throwable exception) {
								log("connect(), subscribe failed " + topic);
								if (afterSubscribe && listener != null) {
									listener.onFailure(subscribeToken, exception);
								}
							}
						});
					} catch (MqttException e) {
						e.printStackTrace();
						// When subscribe throws synchronously under _connect2, the failure is
						// reported with the connect token.
						if (afterSubscribe && listener != null) {
							listener.onFailure(connectToken, e);
						}
					}
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					log("connect(), failed");
					if (listener != null) {
						// A null exception is replaced so that the listener always receives a
						// non-null cause.
						listener.onFailure(asyncActionToken, exception != null ? exception : new MqttException(MqttException.REASON_CODE_SERVER_CONNECT_ERROR));
					}
				}
			});
		} catch (MqttException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onFailure(null, e);
			}
		}
	}

	/**
	 * 접속을 끊는다. 접속되어 있지 않으면 바로 성공을 알린다. (클라이언트는 다시 _connect 할 수 있다)
	 */
	public void _disconnect(final IMqttActionListener listener) {
		// When not connected, success is reported at once. The client itself is kept, so it can
		// connect again.
		if (!client.isConnected()) {
			if (listener != null) {
				listener.onSuccess(new MqttToken(clientId));
			}
			return;
		}

		try {
			client.disconnect(null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					log("_disconnect(), disconnected");
					if (listener != null) {
						listener.onSuccess(asyncActionToken);
					}
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					log("_disconnect(), failed");
					if (listener != null) {
						listener.onFailure(asyncActionToken, exception);
					}
				}
			});
		} catch (MqttException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onFailure(null, e);
			}
		}
	}

	public boolean _isConnected() {
		return client.isConnected();
	}

	public void _publish(String topic, int qos, String payload) {
		_publish(topic, qos, payload, null);
	}

	public void _publish(String topic, int qos, String payload, final IMqttActionListener listener) {
		// With a null topic or payload nothing is sent. Without a listener the request is silently
		// dropped.
		if (topic == null || payload == null) {
			if (listener != null) {
				listener.onFailure(null, new MqttException(MqttException.REASON_CODE_CLIENT_EXCEPTION));
			}
			return;
		}

		try {
			MqttMessage message = new MqttMessage(payload.getBytes("UTF-8"));
			message.setQos(qos);
			// Unless quietMode is set, the full payload is written to the log.
			log("_publish(), topic is " + topic + ", message is " + payload);
			client.publish(topic, message, null, listener);
		} catch (MqttException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onFailure(null, e);
			}
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onFailure(null, e);
			}
		}
	}

	/**
	 * 서버에 ping 을 보낸다. 접속되어 있지 않으면 MqttException.
	 */
	public void _ping(IMqttActionListener listener) throws MqttException {
		// checkPing is only reached while connected. Otherwise the caller gets NOT_CONNECTED as an
		// exception, not through the listener.
		if (!client.isConnected()) {
			throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
		}
		client.checkPing(null, listener);
	}

	/**
	 * This returns the keepAlive value that was passed to the constructor.
	 */
	public int getKeepAliveInterval() {
		return conOpt.getKeepAliveInterval();
	}
}
