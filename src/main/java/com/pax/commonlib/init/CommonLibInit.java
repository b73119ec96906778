package com.pax.commonlib.init;

import android.content.Context;

import com.pax.commonlib.exception.ExceptionCodeParser;

/**
 * Prepares the library for a context: the exception messages are loaded, the defaults first and
 * then those of the app's exceptioncode_list.xml asset where it has one.
 */
public class CommonLibInit {

	public static void init(Context context) {
		ExceptionCodeParser.getInstance().init(context);
	}
}
