// Stand-in for Facebook's CallbackManager (com.facebook), not served: the object share callbacks
// are registered with.
package com.facebook;

public class CallbackManager {

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
