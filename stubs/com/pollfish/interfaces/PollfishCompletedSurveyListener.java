// Stand-in for Pollfish's PollfishCompletedSurveyListener (com.pollfish.interfaces), not served.
package com.pollfish.interfaces;

import com.pollfish.classes.SurveyInfo;

public interface PollfishCompletedSurveyListener {
	void onPollfishSurveyCompleted(SurveyInfo surveyInfo);
}
