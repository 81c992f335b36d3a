/*
 * Single shared relay for download events. It holds the file id and size as plain fields set
 * through setters, and forwards each of the four events to the callback set last. Only one
 * callback is held, so a new setCallback replaces the previous one. When no callback is set,
 * events are dropped.
 */
package com.vs98.tsapp.manager;

/**
 * Keeps the id and size of the file being downloaded and relays each download event to the
 * callback a caller set with startDownload.
 */
public class MyDownloadListener {
	private static final MyDownloadListener sInstance = new MyDownloadListener();

	public interface DownloadCallback {
		void onDownloadStart(boolean succ, String msg);
		void onProgressUpdated(int progress);
		void onDataReceived(byte[] data);
		void onDownloadFinished(boolean succ, String msg);
	}

	/**
	 * While this is null, every event method returns without doing anything.
	 */
	private DownloadCallback mCallback;
	private long mFileId;
	private long mFileSize;

	public static MyDownloadListener getInstance() {
		return sInstance;
	}

	public void setCallback(DownloadCallback callback) { mCallback = callback; }
	public long getFileId() { return mFileId; }
	public void setFileId(long fileId) { mFileId = fileId; }
	public long getFileSize() { return mFileSize; }
	public void setFileSize(long fileSize) { mFileSize = fileSize; }

	public void onDownloadStart(boolean succ, String msg) {
		if (mCallback != null) mCallback.onDownloadStart(succ, msg);
	}

	public void onProgressUpdated(int progress) {
		if (mCallback != null) mCallback.onProgressUpdated(progress);
	}

	public void onDataReceived(byte[] data) {
		if (mCallback != null) mCallback.onDataReceived(data);
	}

	public void onDownloadFinished(boolean succ, String msg) {
		if (mCallback != null) mCallback.onDownloadFinished(succ, msg);
	}
}
