package com.talnora.android.followme;

public class SurveyTemplateActivity extends android.app.Activity {
}
