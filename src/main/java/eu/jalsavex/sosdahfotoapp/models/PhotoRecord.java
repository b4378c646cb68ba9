/*
 * Realm-stored record of one photo: its place in a sequence, file path and name, location, note,
 * upload state and creation time. The constructor gives every field a default, so a new record
 * starts not uploaded, with empty texts, coordinates 0.0, 0.0, and the time at which it was built.
 */
package eu.jalsavex.sosdahfotoapp.models;

import io.realm.RealmObject;

import java.util.Date;

public class PhotoRecord extends RealmObject {

    public int sequence;
    public int getSequence() {
        return sequence;
    }
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String filePath;
    public String getFilePath() {
        return filePath;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * A default of 0.0 here reads the same as a real position at 0, 0.
     */
    public double latitude;
    public double getLatitude() {
        return latitude;
    }
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double longitude;
    public double getLongitude() {
        return longitude;
    }
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String note;
    public String getNote() {
        return note;
    }
    public void setNote(String note) {
        this.note = note;
    }

    public String fileName;
    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Stays false until setUploaded(true) is called.
     */
    public boolean uploaded;
    public boolean isUploaded() {
        return uploaded;
    }
    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public Date timestamp;
    public Date getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public PhotoRecord() {
        setSequence(0);
        setFilePath("");
        setLatitude(0.0);
        setLongitude(0.0);
        setNote("");
        setFileName("");
        setUploaded(false);
        // Taken from the clock when the object is built, not when it is saved.
        setTimestamp(new Date());
    }
}
