/*
 * Realm-stored record of one case: identifiers, latest date-time, and the vehicle's registration
 * number, brand, model, series and colour, all held as text. The list adapter sorts these records,
 * searches their text fields and hands caseKey to its click listener.
 */
package eu.jalsavex.sosdahfotoapp.models;

import io.realm.RealmObject;

public class CaseItem extends RealmObject {

    /**
     * Key that the list adapter passes to ItemClickListener when the row is tapped.
     */
    public String caseKey;
    public String getCaseKey() {
        return caseKey;
    }
    public void setCaseKey(String caseKey) {
        this.caseKey = caseKey;
    }

    /**
     * Stored as text, so the adapter's descending sort compares it character by character: "9"
     * comes before "10".
     */
    public String caseOrderNumber;
    public String getCaseOrderNumber() {
        return caseOrderNumber;
    }
    public void setCaseOrderNumber(String caseOrderNumber) {
        this.caseOrderNumber = caseOrderNumber;
    }

    public String caseNumber;
    public String getCaseNumber() {
        return caseNumber;
    }
    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }

    /**
     * Kept as a raw string and sorted as text; the adapter formats it only for display.
     */
    public String latestDateTime;
    public String getLatestDateTime() {
        return latestDateTime;
    }
    public void setLatestDateTime(String latestDateTime) {
        this.latestDateTime = latestDateTime;
    }

    public String regNo;
    public String getRegNo() {
        return regNo;
    }
    public void setRegNo(String regNo) {
        this.regNo = regNo;
    }

    public String brand;
    public String getBrand() {
        return brand;
    }
    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String model;
    public String getModel() {
        return model;
    }
    public void setModel(String model) {
        this.model = model;
    }

    public String series;
    public String getSeries() {
        return series;
    }
    public void setSeries(String series) {
        this.series = series;
    }

    public String colour;
    public String getColour() {
        return colour;
    }
    public void setColour(String colour) {
        this.colour = colour;
    }

    /**
     * Every field starts as an empty string, so a new record never returns null from its getters.
     */
    public CaseItem() {
        setBrand("");
        setCaseKey("");
        setCaseNumber("");
        setCaseOrderNumber("");
        setColour("");
        setModel("");
        setRegNo("");
        setSeries("");
        setLatestDateTime("");
    }
}
