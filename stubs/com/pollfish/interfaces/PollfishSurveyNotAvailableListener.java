// Stand-in for Pollfish's PollfishSurveyNotAvailableListener (com.pollfish.interfaces), not served.
package com.pollfish.interfaces;

public interface PollfishSurveyNotAvailableListener {
	void onPollfishSurveyNotAvailable();
}
