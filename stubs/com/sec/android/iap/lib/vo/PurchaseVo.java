// Stand-in for Samsung IAP's PurchaseVo: a completed purchase; the stand-in never makes one, as no
// payment goes through.
package com.sec.android.iap.lib.vo;

public class PurchaseVo {
}
