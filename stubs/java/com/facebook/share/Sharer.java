/*
 * Stand-in for Facebook's Sharer (the Facebook SDK is not part of this build): the share result.
 */
package com.facebook.share;

public interface Sharer {

	final class Result {
		private final String postId;

		public Result(String postId) {
			this.postId = postId;
		}

		public String getPostId() {
			return postId;
		}
	}
}
