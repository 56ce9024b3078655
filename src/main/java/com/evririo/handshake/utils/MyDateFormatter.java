package com.evririo.handshake.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MyDateFormatter {
	/*
	 * Some useful Formatters which are shared globally and created lazily
	 * */

	private static SimpleDateFormat postDT, handshakeDT;

	/* *
     * @return SimpleDateFormat for post dates
     */
	public static SimpleDateFormat getPostDT(){
		if(postDT == null){
			// The formatter is created on first use with the default locale at that moment and
			// then kept, so a later locale change does not affect it.
			postDT = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.getDefault());
		}
		return postDT;
	}

	/* *
     * @return SimpleDateFormat with pattern as space separated date string
     */
	public static SimpleDateFormat getHandshakeDT() {
		if(handshakeDT == null) {
			handshakeDT = new SimpleDateFormat("dd MM yyyy HH:mm:ss", Locale.getDefault());
		}
		return handshakeDT;
	}
}
