// Stand-in for Facebook's Sharer (com.facebook.share), not served: the result of a share.
package com.facebook.share;

public interface Sharer {

	class Result {
		final String postId;

		public Result(String postId) {
			this.postId = postId;
		}

		public String getPostId() {
			return postId;
		}
	}
}
