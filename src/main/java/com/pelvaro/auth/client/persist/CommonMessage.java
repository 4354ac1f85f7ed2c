package com.pelvaro.auth.client.persist;

import com.pelvaro.foundation.CommonMessageHeaderComposer;
import com.pelvaro.foundation.CommonMessageHeaderParser;

/**
 * The framing of persisted authorizer state: a common message header of version 1.
 */
public final class CommonMessage {

	static final short VERSION = 1;

	public static CommonMessageHeaderComposer composer() {
		return new CommonMessageHeaderComposer(VERSION);
	}

	public static CommonMessageHeaderParser parser() {
		return new CommonMessageHeaderParser();
	}

	private CommonMessage() {
	}
}
