/*
 * Queue operation that hands its app variables to ZentaTix.processAppVars and always returns 0.
 */
package com.zentatix.lib;

public class TCAppVarsOperation extends TCQueueOperation{

	ZentaTix zentaTix;
	TCAppVars appVars;
	
	public TCAppVarsOperation(ZentaTix TC, TCAppVars appVars){
		this.zentaTix = TC;
		this.appVars = appVars;
	}
	
	@Override
	public int treatOperation() {
		zentaTix.processAppVars(appVars);
		return 0;
	}

}
