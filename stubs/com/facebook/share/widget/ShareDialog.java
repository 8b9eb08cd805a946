// Stand-in for Facebook's ShareDialog (com.facebook.share.widget), not served. A link share can
// always be shown; it ends as cancelled (onCancel) unless a test's own call of testShareSucceeds
// made the next share succeed (onSuccess with that post id). The callback runs on the main thread.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

	private static String nextPostId;
	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
	}

	/** For tests only: the next share succeeds with this post id. */
	public static synchronized void testShareSucceeds(String postId) {
		nextPostId = postId;
	}

	public static boolean canShow(Class<?> contentType) {
		return contentType == ShareLinkContent.class;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		this.callback = callback;
	}

	public void show(ShareLinkContent content) {
		final String postId;
		synchronized (ShareDialog.class) {
			postId = nextPostId;
			nextPostId = null;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback == null)
					return;
				if (postId != null)
					callback.onSuccess(new Sharer.Result(postId));
				else
					callback.onCancel();
			}
		});
	}
}
