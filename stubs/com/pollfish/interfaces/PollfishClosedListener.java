// Stand-in for Pollfish's PollfishClosedListener (com.pollfish.interfaces), not served.
package com.pollfish.interfaces;

public interface PollfishClosedListener {
	void onPollfishClosed();
}
