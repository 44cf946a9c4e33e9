// Stand-in for Samsung IAP's InboxVo: one owned item of the item inbox, by its item id.
package com.sec.android.iap.lib.vo;

public class InboxVo {

	private final String itemId;

	public InboxVo(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}
}
