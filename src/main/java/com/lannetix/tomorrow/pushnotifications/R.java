package com.lannetix.tomorrow.pushnotifications;

public final class R {
	private R(){}
}
