/*
 * ORMLite row for one OBD2 reading of speed, rpm, temp and load, filled by the setters after
 * construction. The constructor stamps the current time. When ORMLite loads a row, the stored
 * timestamp column then replaces that stamp.
 */
package com.dalnetix.dil.tex.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "obd2")
public class FixObd2 {
    @JsonIgnore
    @DatabaseField(generatedId = true)
    int id;

    @JsonIgnore
    @DatabaseField(canBeNull = false)
    String tripId;

    @JsonIgnore
    @DatabaseField
    long timestamp;

    @DatabaseField
    int speed;

    @DatabaseField
    int rpm;

    @DatabaseField
    int temp;

    @DatabaseField
    float load;

    public FixObd2() {
        timestamp = new Date().getTime();
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setRpm(int rpm) {
        this.rpm = rpm;
    }

    public void setLoad(float load) {
        this.load = load;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }
}
