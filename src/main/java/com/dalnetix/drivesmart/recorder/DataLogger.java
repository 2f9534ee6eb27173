/*
 * Appends one drive's GPS route and its refined events as semicolon-separated text lines to two
 * files keyed by the drive's start time in seconds. A recorder builds an instance from its start
 * date and calls logPoint and logEvent as data arrives. Later, getPathFile and getEventsFile
 * rebuild the same names from a stored trip's start date, so both sides depend on the same key.
 * deleteUnusedFiles compares every file in the trips directory with the keys of stored trips and
 * removes the rest.
 */
package com.dalnetix.drivesmart.recorder;

import android.location.Location;

import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.persistence.FileUtil;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.util.UtilsFile;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Route and event files of one drive, in FileUtil.getTripsDir(). The files are named after the
 * trip's start date in whole seconds, so a trip finds them again once it has been stored and got
 * its id (the id is 0 while recording).
 * Path line: time;latitude;longitude
 * Event line: time;latitude;longitude;WarningType;WarningLevel;force(g);speed(km/h);distance(m)
 */
public class DataLogger {

    /**
     * deleteUnusedFiles reads the key as the text after the first '_', so each prefix must hold
     * exactly one underscore, at its end.
     */
    private static final String PATH_PREFIX = "path_";
    private static final String EVENTS_PREFIX = "events_";
    private static final String EXTENSION = ".txt";

    private final File pathFile;
    private final File eventsFile;

    public DataLogger(Date startDate) {
        pathFile = getFile(PATH_PREFIX, startDate);
        eventsFile = getFile(EVENTS_PREFIX, startDate);
    }

    /**
     * One line per fix; Location.getTime is epoch milliseconds.
     */
    public void logPoint(Location location) {
        UtilsFile.addTextToFile(pathFile, location.getTime() + ";" + location.getLatitude() + ";"
                + location.getLongitude() + "\n");
    }

    /**
     * event.speed is in m/s and the 3.6 factor writes km/h, e.g. 10 m/s is logged as 36.0.
     */
    public void logEvent(DriveRecorderEventRefinement.Event event) {
        UtilsFile.addTextToFile(eventsFile, event.time + ";" + event.latitude + ";" + event.longitude + ";"
                + event.type.name() + ";" + event.level.name() + ";" + event.force + ";"
                + event.speed * 3.6 + ";" + event.distance + "\n");
    }

    public static File getPathFile(Trip trip) {
        return getFile(PATH_PREFIX, trip.getStartDate());
    }

    public static File getEventsFile(Trip trip) {
        return getFile(EVENTS_PREFIX, trip.getStartDate());
    }

    private static File getFile(String prefix, Date startDate) {
        return FileUtil.getTripsFile(prefix + key(startDate) + EXTENSION);
    }

    /**
     * Integer division drops the milliseconds, e.g. 1500123456789 gives "1500123456", so drives
     * started within the same second map to the same files.
     */
    private static String key(Date startDate) {
        return String.valueOf(startDate.getTime() / 1000);
    }

    /**
     * Deletes the files of drives that no stored trip belongs to (drives too short to keep,
     * deleted trips).
     */
    public static void deleteUnusedFiles() {
        // Keys of all stored trips; a trip without a start date protects no files.
        Set<String> used = new HashSet<>();
        for (Trip trip : Persistence.getTripsByDate()) {
            if (trip.getStartDate() != null) {
                used.add(key(trip.getStartDate()));
            }
        }
        // listFiles gives null when the directory is missing or cannot be read, and then nothing
        // is deleted.
        File[] files = FileUtil.getTripsDir().listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // "path_1500123456.txt" has '_' at index 4, so the key runs from 5 to length minus
                // 4: "1500123456". Both prefixes reduce to the same key, so a stored trip keeps
                // both of its files.
                String fileKey = name.substring(name.indexOf('_') + 1, name.length() - EXTENSION.length());
                if (!used.contains(fileKey)) {
                    file.delete();
                }
            }
        }
    }
}
