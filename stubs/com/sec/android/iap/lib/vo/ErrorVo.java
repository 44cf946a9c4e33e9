// Stand-in for Samsung IAP's ErrorVo: the error code of an IAP answer (0 = none).
package com.sec.android.iap.lib.vo;

public class ErrorVo {

	private final int errorCode;

	public ErrorVo(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
