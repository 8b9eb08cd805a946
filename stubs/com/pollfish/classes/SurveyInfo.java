// Stand-in for Pollfish's SurveyInfo (com.pollfish.classes), not served: a survey that a test
// provided (PollFish.testProvideSurvey).
package com.pollfish.classes;

public class SurveyInfo {
}
