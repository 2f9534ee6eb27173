/*
 * Builds a serializable record entry from a record type and its value, choosing in the constructor
 * the drawable, image file name and string constants that go with that type. The constructor is
 * the only place the type, value and image are set, while title, subtitle, text, name and image
 * name can later be replaced through setters.
 */
package com.dalnetix.drivesmart.model;

import com.dalnetix.drivesmart.gu.R;

import java.io.Serializable;

public class Record implements Serializable {


    /**
     * The six kinds of record, each handled by its own case in the constructor switch.
     */
    public enum RecordTypes {

        RecordExperiencePoints,
        RecordScorePoints,
        RecordAcceleration,
        RecordBrake,
        RecordTurn,
        RecordDistance
    }

    private RecordTypes recordType;
    private int recordImage;
    /**
     * The value passed to the constructor, kept as given and never changed afterwards.
     */
    private double recordPunctuation;
    /**
     * Title, subtitle, text and name hold int constants from R; any of them the constructor leaves
     * unset stays 0.
     */
    private int title;
    private int subtitle;
    private int text;
    private int name;
    /**
     * File name matching the chosen drawable, for example record_xp.png for
     * RecordExperiencePoints.
     */
    private String imageName;


    public Record(RecordTypes recordType, double punctuation) {

        this.recordType = recordType;
        this.recordPunctuation = punctuation;

        // Every enum value has a case, so image, image name, title and name are always set; a null
        // recordType throws NullPointerException at this switch.
        switch (recordType) {

            case RecordExperiencePoints:
                this.recordImage = R.drawable.record_xp;
                this.imageName= "record_xp.png";
                this.title = R.string.record_pop_up_title;
                this.subtitle = R.string.record_pop_up_subtitle_xp_points;
                this.text = R.string.record_pop_up_message_xp_points;
                this.name = R.string.record_pop_up_name_xp_points;
                break;

            case RecordScorePoints:
                this.recordImage = R.drawable.record_tripscore;
                this.imageName= "record_tripscore.png";
                this.title = R.string.record_pop_up_title;
                this.subtitle = R.string.record_pop_up_subtitle_global_score;
                this.text = R.string.record_pop_up_message_global_score;
                this.name = R.string.record_pop_up_name_global_score;
                break;


            // Acceleration, brake and turn records share one image and one name constant and set
            // no subtitle or text, so getSubtitle and getText return 0 for them unless a setter
            // fills them in.
            case RecordAcceleration:
                this.recordImage = R.drawable.record_acc_bra_turn;
                this.imageName= "record_acc_bra_turn.png";
                this.title = R.string.record_pop_up_title;
                this.name = R.string.record_pop_up_name_1_score;
                break;

            case RecordBrake:
                this.recordImage = R.drawable.record_acc_bra_turn;
                this.imageName= "record_acc_bra_turn.png";
                this.title = R.string.record_pop_up_title;
                this.name = R.string.record_pop_up_name_1_score;
                break;

            case RecordTurn:
                this.recordImage = R.drawable.record_acc_bra_turn;
                this.imageName= "record_acc_bra_turn.png";
                this.title = R.string.record_pop_up_title;
                this.name = R.string.record_pop_up_name_1_score;
                break;


            case RecordDistance:
                this.recordImage = R.drawable.record_distance;
                this.imageName= "record_distance.png";
                this.title = R.string.record_pop_up_title;
                this.subtitle = R.string.record_pop_up_subtitle_distance;
                this.text = R.string.record_pop_up_message_distance;
                this.name = R.string.record_pop_up_name_distance;
                break;


        }

    }

    public RecordTypes getRecordType() {
        return recordType;
    }

    public int getRecordImage() {
        return recordImage;
    }

    public double getRecordPunctuation() {
        return recordPunctuation;
    }


    public int getTitle() {
        return title;
    }


    public void setTitle(int title) {
        this.title = title;
    }


    public int getSubtitle() {
        return subtitle;
    }


    public void setSubtitle(int subtitle) {
        this.subtitle = subtitle;
    }


    public int getText() {
        return text;
    }


    public void setText(int text) {
        this.text = text;
    }


    public int getName() {
        return name;
    }


    public void setName(int name) {
        this.name = name;
    }


    public String getImageName() {
        return imageName;
    }


    public void setImageName(String imageName) {
        this.imageName = imageName;
    }


}
