package com.zentatix.lib;

import java.util.ArrayList;

public class TCDispatchOperation extends TCQueueOperation {

    //Add anything useful to get when dispatching the hit
    TCHit hit;
    
    /**
     * Calls the superclass constructor
     */
    public TCDispatchOperation(TCHit hit) {
        super();
        this.hit = hit;
    }

    @Override
    public int treatOperation() {
        TCDispatcher.getInstance().processValidHit(this.hit);
        return 0;
    }

    @Override
    public void treatWaitingcondition(String conditionName) {
        
        
        
        
        //Replace every tag value equal to the waiting condition by its current value
        String data = TCState.getInstance().get(conditionName);
        ArrayList<String> orderedKeys = this.hit.tag.dynamicStoreDelegate.orderedKeys;
        
        for(String currentKey : orderedKeys){
            
            String value = this.hit.tag.get(currentKey);
            
            // Every tag key must have a non-null value, or equals throws NullPointerException.
            if (value.equals(conditionName)) {
                // For example, a value of "#IP#" is replaced by the current IP held in TCState,
                // which may itself be null.
                this.hit.tag.put(currentKey, data);
            }

        }

        //Let the superclass process
        super.treatWaitingcondition(conditionName);
        
    }

    
    
    
    
}
