// Stand-in for Facebook's ShareLinkContent (com.facebook.share.model), not served: a link to share.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike Facebook's class, no getter reads back the URLs set here.
 */
public class ShareLinkContent {
	private final Uri contentUrl;
	private final Uri imageUrl;

	private ShareLinkContent(Uri contentUrl, Uri imageUrl) {
		this.contentUrl = contentUrl;
		this.imageUrl = imageUrl;
	}

	public static class Builder {
		private Uri contentUrl;
		private Uri imageUrl;

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(contentUrl, imageUrl);
		}
	}
}
