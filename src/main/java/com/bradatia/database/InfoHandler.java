package com.bradatia.database;

import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;

import com.obvovik.R;
import com.obvovik.helpers.ToastHelper;

/**
 * Shows the counts the worker thread of AIRS_info computes: 3 size, 2 date count, 4 first time,
 * 1 value count, and 5 when the database is empty or cannot be read.
 */
class InfoHandler extends Handler {
	final AIRS_info info;

	/* Constructor */
	InfoHandler(AIRS_info info) {
		super();
		this.info = info;
	}

	@Override
	public void handleMessage(Message message) {
		switch(message.what) {
		case 1:
			info.valueCountView.setText(String.valueOf(info.valueCount));
			break;
		case 2:
			info.dateCountView.setText(String.valueOf(info.dateCount));
			break;
		case 3:
			info.dbSizeView.setText(Formatter.formatFileSize(info, info.dbSize));
			break;
		case 4:
			info.firstTimeView.setText(info.firstTime);
			break;
		case 5:
			ToastHelper.showToastRes(info.getApplicationContext(), R.string.DB_info_empty);
			break;
		}
	}
}
