// Stand-in for AppLovin's AppLovinAdVideoPlaybackListener (com.applovin.sdk), not served: only
// the type of show()'s playback argument, which the app passes as null.
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
}
