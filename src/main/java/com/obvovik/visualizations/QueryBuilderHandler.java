/*
 * Shows the query builder help toast, vertically centred, when message 0 arrives; every other
 * message is ignored.
 */
package com.obvovik.visualizations;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

import com.obvovik.R;
import com.obvovik.helpers.ToastHelper;

class QueryBuilderHandler extends Handler {

	private final QueryBuilderActivity activity;

	QueryBuilderHandler(QueryBuilderActivity activity) {
		super();
		this.activity = activity;
	}

	public void handleMessage(Message message) {
		switch (message.what) {
		case 0:
			ToastHelper.showToastAt(activity.getApplicationContext(),
					R.string.help_querybuilder, Gravity.CENTER_VERTICAL, 0, 0);
			break;
		default:
		}
	}
}
