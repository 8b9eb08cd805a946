// Stand-in for Pollfish's PollfishUserNotEligibleListener (com.pollfish.interfaces), not served.
package com.pollfish.interfaces;

public interface PollfishUserNotEligibleListener {
	void onUserNotEligible();
}
