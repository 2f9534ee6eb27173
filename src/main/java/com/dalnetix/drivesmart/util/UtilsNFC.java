/*
 * Builds and parses Android Beam NDEF messages: the sender packs one text into a MIME record plus
 * an application record, and the receiver reads back the text of every matching record.
 */
package com.dalnetix.drivesmart.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * NFC (Android Beam) messages between two devices: a text/plain record with the text, followed by
 * an application record so that the receiving device opens this app.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class UtilsNFC {

	private static final String MIME_TEXT_PLAIN = "text/plain";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset ASCII = Charset.forName("US-ASCII");

	public static NdefMessage createNDefMessageFromText(Context context, String text) {
		// The MIME type is encoded as ASCII bytes and the text as UTF-8, with an empty record id;
		// readFromNdefMessage decodes with the same charsets.
		NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, MIME_TEXT_PLAIN.getBytes(ASCII), new byte[0], text.getBytes(UTF8));
		return new NdefMessage(new NdefRecord[] { textRecord, NdefRecord.createApplicationRecord(context.getPackageName()) });
	}

	/**
	 * The texts of the message's text/plain records, in order.
	 */
	public static List<String> readFromNdefMessage(NdefMessage message) {
		List<String> texts = new ArrayList<String>();
		for (NdefRecord record : message.getRecords()) {
			// The type must match byte for byte, so the application record and any text/plain
			// variant with other case or parameters are skipped.
			if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA && Arrays.equals(record.getType(), MIME_TEXT_PLAIN.getBytes(ASCII))) {
				texts.add(new String(record.getPayload(), UTF8));
			}
		}
		return texts;
	}
}
