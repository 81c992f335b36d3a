package com.vs98.tsapp.manager;

/**
 * Relays the AI subscription events of a device to the callback a caller set with openOrCloseAi.
 */
public class AiListener {
	/**
	 * One shared instance holds one callback, so events from every device reach it; devID tells
	 * them apart.
	 */
	private static final AiListener sInstance = new AiListener();

	public interface AiCallback {
		void onStarted(boolean succ, String msg, String devID);
		void onDataReceived(byte[] ext, String json, String devID);
	}

	private AiCallback mCallback;

	public static AiListener getInstance() {
		return sInstance;
	}

	/**
	 * A later call replaces the earlier callback. Passing null drops events until a new callback
	 * is set.
	 */
	public void setCallback(AiCallback callback) { mCallback = callback; }

	public void onStarted(boolean succ, String msg, String devID) {
		if (mCallback != null) mCallback.onStarted(succ, msg, devID);
	}

	public void onDataReceived(byte[] ext, String json, String devID) {
		if (mCallback != null) mCallback.onDataReceived(ext, json, devID);
	}
}
