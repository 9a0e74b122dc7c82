package com.obvovik.visualizations;

import android.os.Bundle;

import com.obvovik.R;

/**
 * Steps through received ('SR') and sent ('SS') SMS records in a time window, one record per
 * screen, with the call log's code and layout. Values are "number:name:message".
 */
public class SMSLogActivity extends CallLogActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		incomingSymbol = "SR";
		outgoingSymbol = "SS";
		titleId = R.string.SMS_log;
		super.onCreate(savedInstanceState);
	}
}
