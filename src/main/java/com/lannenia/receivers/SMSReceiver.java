/*
 * Records the outcome of one sent SMS part: the platform's result code is logged, and only on
 * success are the number and message extras logged, the sent counter in Storage incremented and a
 * row stored through SmsDbHelper.
 */
package com.lannenia.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.lannenia.utils.Logging;
import com.lannenia.utils.SmsDbHelper;
import com.lannenia.utils.Storage;

public class SMSReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The result code belongs to the part whose sent PendingIntent fired. Codes not listed
		// here are not logged, but they still stop processing below.
		switch (getResultCode()) {
			case Activity.RESULT_OK:
				Logging.Log("SMS has been sent");
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Logging.Log("Generic Failure");
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				Logging.Log("No Service");
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				Logging.Log("Null PDU");
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				Logging.Log("Radio Off");
				break;
		}
		if (getResultCode() != Activity.RESULT_OK) {
			return;
		}
		// HttpServer puts these extras on a separate sent intent for each part, so for a long text
		// the message is a single part, not the whole text.
		String number = intent.getStringExtra("number");
		String message = intent.getStringExtra("message");

		Logging.Log(String.format("SMS sent to number: %s with message: %s", number, message));
		Storage storage = new Storage(context);
		storage.incrementSentSmsNumber();
		SmsDbHelper helper = SmsDbHelper.getInstance(context);
		helper.insertSms(number, message);
	}
}
