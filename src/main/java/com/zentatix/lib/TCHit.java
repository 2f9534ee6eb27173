package com.zentatix.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class TCHit implements Parcelable, Serializable
{
    public double ID;
    public double timeStamp;
    public String vendorID;
    public TCTag tag;
    public ArrayList<TCWaitingCondition> waitingConditions;

    public TCHit(TCTag tagObject)
    {
        this.tag = tagObject;
        this.vendorID = this.tag.vendorID;
        this.waitingConditions = new ArrayList<TCWaitingCondition>();
        // Each TCHit built from a tag takes a new dispatcher ID. The Parcel constructor does not.
        this.ID = TCDispatcher.getInstance().getNextID();
        this.timeStamp = TCState.getInstance().getNow();
    }

    // Parcellable implementation -> when we transmit this hit via the Intent system
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // building up double array -> [0] ID, [1] timeStamp
        double[] doubles = {this.ID, this.timeStamp};

        // building up a list of strings -> [0] vendorID, then the tag parameters as name / value pairs
        ArrayList<String> strings = new ArrayList<String>();
        // vendorID must be first, because the Parcel constructor removes element 0 as the
        // vendorID.
        strings.add(this.vendorID);

        // The list layout is [vendorID, key1, value1, key2, value2, ...]. For example, vendor "v"
        // with parameter a=b gives ["v", "a", "b"].
        for (String key : this.tag.dynamicStoreDelegate.orderedKeys)
        {
            strings.add(key);
            strings.add(this.tag.dynamicStoreDelegate.get(key));
        }

        // writting out the arrays in the same order as they are read by the Parcel constructor
        dest.writeDoubleArray(doubles);
        dest.writeStringList(strings);
    }

    // Constructor that takes a Parcel and gives you an object populated with it's values
    public TCHit(Parcel parcel)
    {
        // filling up doubles
        double[] doubles = new double[2];
        // The array length must match the two doubles written by writeToParcel.
        parcel.readDoubleArray(doubles);

        this.ID = doubles[0];
        this.timeStamp = doubles[1];

        // filling up string
        ArrayList<String> strings = new ArrayList<String>();
        parcel.readStringList(strings);

        // get and remove the first element
        this.vendorID = strings.remove(0);

        // Only ID, timeStamp, vendorID and the tag parameters cross the parcel. The tag URL is not
        // carried, and waitingConditions stays null here.
        this.tag = new TCTag();
        while (strings.size() > 0)
        {
            // Java evaluates the arguments left to right, so the key is removed before its value
            // and orderedKeys is rebuilt in the written order.
            this.tag.dynamicStoreDelegate.put(strings.remove(0), strings.remove(0));
        }
    }
    public static final Parcelable.Creator<TCHit> CREATOR = new Parcelable.Creator<TCHit>()
    {
        @Override
        public TCHit createFromParcel(Parcel pc)
        {
            return new TCHit(pc);
        }

        @Override
        public TCHit[] newArray(int size)
        {
            return new TCHit[size];
        }
    };

    @Override
    public String toString()
    {
        return "TCHit{" +
                "ID=" + this.ID +
                ", timeStamp=" + this.timeStamp +
                ", vendorID='" + this.vendorID + '\'' +
                ", tag=" + this.tag +
                ", waitingConditions=" + this.waitingConditions +
                '}';
    }
}
