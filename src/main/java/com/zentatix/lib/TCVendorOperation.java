/*
 * Queue operation that hands its hit to the vendor's processHit and always returns 0.
 */
package com.zentatix.lib;

public class TCVendorOperation extends TCQueueOperation {
	TCVendor  vendor;
	TCHit     hit;

	public TCVendorOperation(TCVendor vendor, TCHit hit) {
		this.vendor = vendor;
		this.hit = hit;
	}

    @Override
	public int treatOperation() {
        vendor.processHit(hit);
        return 0;
	}
}
