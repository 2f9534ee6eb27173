package com.zentatix.lib;

import java.io.Serializable;

// Information about an HTTP operation: its URL and its type (configuration request or standard HTTP request)
public class TCHTTPOperationInformation implements Serializable
{
    /**
     * getValue gives the explicit codes, 1 for a configuration request and 2 for an HTTP request,
     * independent of declaration order.
     */
    public enum EType
    {
        CONFIGURATION_REQUEST	(1),
        HTTP_REQUEST 			(2);

        private int value;

        EType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }

    public String URL;
    public EType type;

}
