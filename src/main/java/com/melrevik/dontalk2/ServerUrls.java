/*
 * Supplies the base address for each of six backend services. Each getter starts from a production
 * address, switches on a local build number to pick a variant for staging, demo or QC builds, and
 * passes the chosen address through base. base lets the dontalk.server system property redirect
 * every service to one host while keeping each service's path. The class holds no state, and all
 * its getters are static.
 */
package com.melrevik.dontalk2;

public class ServerUrls {
	// dontalk server build number
	public static final int DONTALK_BUILD_SERVER_REAL_HTTPS = 1001;
	public static final int DONTALK_BUILD_SERVER_REAL_STAGING = 1002;
	public static final int DONTALK_BUILD_SERVER_REAL_BRAZIL_DEMO = 1003;
	public static final int DONTALK_BUILD_SERVER_QC_HTTPS = 2001;
	public static final int DONTALK_BUILD_SERVER_NQC_HTTPS = 2002;
	public static final int DONTALK_BUILD_SERVER_DEV_TEST = 3001;

	// 설정 dontalk.server (예: http://127.0.0.1:8090) 가 있으면 같은 경로로 그 서버에 보낸다
	public static String base(String url) {
		// When the property is unset, the address is returned unchanged.
		String base = System.getProperty("dontalk.server");
		return base == null ? url : base + url.replaceFirst("^\\w+://[^/]+", "");
	}

	public static String getServerMainUrl() {
		String mainUrl = "https://api.chatservice.example:443";
		// temp is set to the REAL_HTTPS build number here, so that case's address is the one
		// passed to base.
		int temp = DONTALK_BUILD_SERVER_REAL_HTTPS;

		switch (temp) {
			case DONTALK_BUILD_SERVER_REAL_HTTPS:
				mainUrl = "https://api.chatservice.example:443";
				break;
			case DONTALK_BUILD_SERVER_REAL_STAGING:
				mainUrl = "https://api34.chatservice.example:443";
				break;
			case DONTALK_BUILD_SERVER_REAL_BRAZIL_DEMO:
				mainUrl = "https://api.chatservice.example:443";
				break;
			case DONTALK_BUILD_SERVER_QC_HTTPS:
				mainUrl = "https://qc.chatservice.example:443";
				break;
			case DONTALK_BUILD_SERVER_NQC_HTTPS:
				mainUrl = "https://nqc.chatservice.example:443";
				break;
			// The dev-test build and unknown numbers keep the initial production address.
			case DONTALK_BUILD_SERVER_DEV_TEST:
				break;
			default:
				break;
		}

		return base(mainUrl);
	}

	public static String getServerAuth() {
		// Staging uses its own auth host, and QC and NQC share their hosts with the main API
		// getter.
		String authUrl = "https://certi.chatservice.example:443";
		int temp = DONTALK_BUILD_SERVER_REAL_HTTPS;
		switch (temp) {
			case DONTALK_BUILD_SERVER_REAL_HTTPS:
				authUrl = "https://certi.chatservice.example:443";
				break;
			case DONTALK_BUILD_SERVER_REAL_STAGING:
				authUrl = "https://certi10.chatservice.example:443";
				break;
			case DONTALK_BUILD_SERVER_REAL_BRAZIL_DEMO:
				authUrl = "https://certi.chatservice.example:443";
				break;
			case DONTALK_BUILD_SERVER_QC_HTTPS:
				authUrl = "https://qc.chatservice.example:443";
				break;
			case DONTALK_BUILD_SERVER_NQC_HTTPS:
				authUrl = "https://nqc.chatservice.example:443";
				break;
			case DONTALK_BUILD_SERVER_DEV_TEST:
				break;
			default:
				break;
		}

		return base(authUrl);
	}

	public static String getServerGame() {
		// Every build here uses plain http, and QC and NQC use a separate dev game host; base can
		// still replace the host while the gamelist path is kept.
		String gameUrl = "http://game.chatservice.example/portal/gamelist";
		int temp = DONTALK_BUILD_SERVER_REAL_HTTPS;
		switch (temp) {
			case DONTALK_BUILD_SERVER_REAL_HTTPS:
				gameUrl = "http://game.chatservice.example/portal/gamelist";
				break;
			case DONTALK_BUILD_SERVER_REAL_STAGING:
				gameUrl = "http://game.chatservice.example/portal/gamelist";
				break;
			case DONTALK_BUILD_SERVER_REAL_BRAZIL_DEMO:
				gameUrl = "http://game.chatservice.example/portal/gamelist";
				break;
			case DONTALK_BUILD_SERVER_QC_HTTPS:
				gameUrl = "http://dev.game.chatservice.example/portal/gamelist";
				break;
			case DONTALK_BUILD_SERVER_NQC_HTTPS:
				gameUrl = "http://dev.game.chatservice.example/portal/gamelist";
				break;
			case DONTALK_BUILD_SERVER_DEV_TEST:
				break;
			default:
				break;
		}

		return base(gameUrl);
	}

	public static String getServerStoreApi() {
		// The staging, demo and QA builds each use a different store host, all with the same
		// /client path.
		String storeApiUrl = "https://store.chatservice.example/client";
		int temp = DONTALK_BUILD_SERVER_REAL_HTTPS;

		switch (temp) {
			case DONTALK_BUILD_SERVER_REAL_HTTPS:
				storeApiUrl = "https://store.chatservice.example/client";
				break;
			case DONTALK_BUILD_SERVER_REAL_STAGING:
				storeApiUrl = "https://m10-store.chatservice.example/client";
				break;
			case DONTALK_BUILD_SERVER_REAL_BRAZIL_DEMO:
				storeApiUrl = "https://m8-store.chatservice.example/client";
				break;
			case DONTALK_BUILD_SERVER_QC_HTTPS:
				storeApiUrl = "https://qa-store.chatservice.example/client";
				break;
			case DONTALK_BUILD_SERVER_NQC_HTTPS:
				storeApiUrl = "https://qa-store.chatservice.example/client";
				break;
			case DONTALK_BUILD_SERVER_DEV_TEST:
				break;
			default:
				break;
		}

		return base(storeApiUrl);
	}

	public static String getServerStoreRequest() {
		// This uses the same hosts as the auth getter but on port 10201; base removes the port
		// together with the host.
		String storeRequestUrl = "https://certi.chatservice.example:10201";
		int temp = DONTALK_BUILD_SERVER_REAL_HTTPS;
		switch (temp) {
			case DONTALK_BUILD_SERVER_REAL_HTTPS:
				storeRequestUrl = "https://certi.chatservice.example:10201";
				break;
			case DONTALK_BUILD_SERVER_REAL_STAGING:
				storeRequestUrl = "https://certi10.chatservice.example:10201";
				break;
			case DONTALK_BUILD_SERVER_REAL_BRAZIL_DEMO:
				storeRequestUrl = "https://certi.chatservice.example:10201";
				break;
			case DONTALK_BUILD_SERVER_QC_HTTPS:
				storeRequestUrl = "https://qc.chatservice.example:10201";
				break;
			case DONTALK_BUILD_SERVER_NQC_HTTPS:
				storeRequestUrl = "https://nqc.chatservice.example:10201";
				break;
			case DONTALK_BUILD_SERVER_DEV_TEST:
				break;
			default:
				break;
		}

		return base(storeRequestUrl);
	}

	public static String getServerStoreShop() {
		// This follows the same host choice as the store API getter, with the /dontalkshop path
		// instead of /client.
		String storShopUrl = "https://store.chatservice.example/dontalkshop";
		int temp = DONTALK_BUILD_SERVER_REAL_HTTPS;

		switch (temp) {
			case DONTALK_BUILD_SERVER_REAL_HTTPS:
				storShopUrl = "https://store.chatservice.example/dontalkshop";
				break;
			case DONTALK_BUILD_SERVER_REAL_STAGING:
				storShopUrl = "https://m10-store.chatservice.example/dontalkshop";
				break;
			case DONTALK_BUILD_SERVER_REAL_BRAZIL_DEMO:
				storShopUrl = "https://m8-store.chatservice.example/dontalkshop";
				break;
			case DONTALK_BUILD_SERVER_QC_HTTPS:
				storShopUrl = "https://qa-store.chatservice.example/dontalkshop";
				break;
			case DONTALK_BUILD_SERVER_NQC_HTTPS:
				storShopUrl = "https://qa-store.chatservice.example/dontalkshop";
				break;
			case DONTALK_BUILD_SERVER_DEV_TEST:
				break;
			default:
				break;
		}

		return base(storShopUrl);
	}

	/**
	 * The public no-argument constructor does nothing, since every member is static.
	 */
	public ServerUrls() {
	}
}
