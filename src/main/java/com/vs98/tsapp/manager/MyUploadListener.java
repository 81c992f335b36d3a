package com.vs98.tsapp.manager;

/**
 * Keeps the id the device gave the file being uploaded and relays each upload event to the
 * callback a caller set with startUpload.
 */
public class MyUploadListener {
	/**
	 * One shared instance: a second upload overwrites the file id and callback of the first.
	 */
	private static final MyUploadListener sInstance = new MyUploadListener();

	public interface UploadCallback {
		void onUploadStart(boolean succ, String msg);
		void onProgressUpdated(int progress);
		void onUploadFinished(boolean succ, String msg);
	}

	private UploadCallback mCallback;
	/**
	 * This keeps the last id set until it is set again.
	 */
	private long mFileId;

	public static MyUploadListener getInstance() {
		return sInstance;
	}

	public void setCallback(UploadCallback callback) { mCallback = callback; }
	public long getFileId() { return mFileId; }
	public void setFileId(long fileId) { mFileId = fileId; }

	/**
	 * Events that arrive with no callback set are dropped.
	 */
	public void onUploadStart(boolean succ, String msg) {
		if (mCallback != null) mCallback.onUploadStart(succ, msg);
	}

	public void onProgressUpdated(int progress) {
		if (mCallback != null) mCallback.onProgressUpdated(progress);
	}

	public void onUploadFinished(boolean succ, String msg) {
		if (mCallback != null) mCallback.onUploadFinished(succ, msg);
	}
}
