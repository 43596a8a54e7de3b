/*
 * Declares the calls an ad page can make on its ad view, with arguments as plain strings,
 * booleans, ints and int arrays. They cover layout changes such as expand, resize and close,
 * navigation, device actions such as calls, mail and SMS, and media playback with its controls.
 */
package cn.fennoza.ads.android;

/**
 * The methods the ad page calls on its ad view through srmai.js.
 */
interface AdBridge {
	/**
	 * The two media kinds a page can play.
	 */
	enum ACTION {
		PLAY_AUDIO, PLAY_VIDEO
	}

	void expand(String dimensions, String url, String properties);

	void close();

	void open(String url, boolean allowBack, boolean allowForward,
			boolean allowRefresh);

	void hide();

	void show();

	void showAlert(String message);

	void createEvent(String date, String title, String location,
			String summary, String translation);

	void makeCall(String phoneNumber);

	void sendMail(String email, String subject, String body);

	void sendSMS(String phoneNumber, String text);

	void openMap(String poiString, boolean ignored);

	void playAudio(String url, boolean autoplay, boolean controls,
			boolean loop, int[] startStyle, String stopStyle,
			String pauseStyle);

	void playVideo(String url, boolean autoplay, boolean controls,
			boolean startMute, boolean loop, boolean initStatusBar,
			int[] startStyle, String stopStyle, String pauseStyle);

	/**
	 * Width and height are given as ints here, while expand takes its dimensions as one string.
	 */
	void resize(int w, int h);

	void activate(String event);

	void deactivate(String event);

	void useCustomClose(boolean isCustomClose);

	void playVideoOperate(String states);

	void playAudioOperate(String states);

	void request(String url, String method);

	void setShakeProperties(int intensity, int interval);
}
