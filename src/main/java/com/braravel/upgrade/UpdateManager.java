/*
 * Runs an in-app update through a confirm dialog, a worker thread and a final step on the main
 * thread. update shows the confirm dialog, and accepting it calls download. download shows a
 * progress dialog and starts a thread that streams the URL into update.apk. finishDownload is
 * posted back to the main looper; it closes the dialog and then either shows a failure toast or
 * starts the installer with the file. mCancel is shared between the threads and lets Clear stop
 * both the copy loop and the final step.
 */
package com.braravel.upgrade;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.braravel.R;
import com.braravel.until.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Asks whether to update to the offered version, downloads the package into the app's own
 * storage with a progress dialog and hands it to the package installer.
 */
public class UpdateManager {
	private Context mContext;
	/** Folder to save the package in; empty means the app's own external files folder. */
	private String mSavePath;
	private AlertDialog mNoticeDialog;
	private ProgressDialog mProgressDialog;
	private volatile boolean mCancel = false;
	private Thread mDownloadThread;
	/**
	 * Bound to the main looper, so the worker thread can post dialog updates whichever thread
	 * created this manager.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context, String savePath) {
		mContext = context;
		mSavePath = savePath;
	}

	public void update(Map<String, String> map) {
		final String url = map.get("url");
		mNoticeDialog = new AlertDialog.Builder(mContext)
				.setMessage(mContext.getString(R.string.update_found, map.get("name")))
				.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download(url);
					}
				})
				.setNegativeButton(R.string.later, null)
				.create();
		mNoticeDialog.show();
	}

	void download(final String url) {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage(mContext.getString(R.string.update_downloading));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// mSavePath must not be null, because isEmpty is called on it.
		File dir = mSavePath.isEmpty() ? mContext.getExternalFilesDir(null) : new File(mSavePath);
		final File apk = new File(dir, "update.apk");
		// Reset here, so a download started after Clear is not stopped at once.
		mCancel = false;
		mDownloadThread = new Thread() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// -1 when the server sends no length; progress then stays at 0.
					final int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buf = new byte[8192];
					int count = 0;
					int n;
					while (!mCancel && (n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						count += n;
						// The multiplication is done in long so it cannot overflow int past about
						// 21 MB. For example, 4096 of 8192 bytes gives 50.
						final int progress = length > 0 ? (int) (count * 100L / length) : 0;
						mHandler.post(new Runnable() {
							public void run() {
								// The dialog may already have been closed by Clear or
								// finishDownload before this posted update runs.
								if (mProgressDialog != null)
									mProgressDialog.setProgress(progress);
							}
						});
					}
					out.close();
					in.close();
					conn.disconnect();
					// A cancelled copy counts as a failure even though the streams closed
					// normally.
					ok = !mCancel;
				} catch (Exception e) {
					Logger.getLogger().d("download failed " + e);
				}
				final boolean success = ok;
				mHandler.post(new Runnable() {
					public void run() {
						finishDownload(success, apk);
					}
				});
			}
		};
		mDownloadThread.start();
	}

	void finishDownload(boolean success, File apk) {
		// After Clear, neither a toast nor the installer appears.
		if (mCancel)
			return;
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (!success) {
			Toast.makeText(mContext, R.string.update_failed, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Needed to start an activity from a Context that may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * Sets the cancel flag first so that the copy loop and the posted finish step both stop, then
	 * interrupts the thread and closes both dialogs.
	 */
	public void Clear() {
		mCancel = true;
		if (mDownloadThread != null) {
			mDownloadThread.interrupt();
			mDownloadThread = null;
		}
		if (mNoticeDialog != null) {
			mNoticeDialog.dismiss();
			mNoticeDialog = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
