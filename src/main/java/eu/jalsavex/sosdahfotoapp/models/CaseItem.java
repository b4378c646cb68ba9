package eu.jalsavex.sosdahfotoapp.models;

import io.realm.RealmObject;

/**
 * Every string field starts as "" in the constructor, so a new item has no null field to bind or
 * search.
 */
public class CaseItem extends RealmObject {

    /**
     * This key is what ItemClickListener receives for a clicked row.
     */
    public String caseKey;
    public String b() {
        return caseKey;
    }
    public void setCaseKey(String caseKey) {
        this.caseKey = caseKey;
    }

    public String caseOrderNumber;
    public String g() {
        return caseOrderNumber;
    }
    public void setCaseOrderNumber(String caseOrderNumber) {
        this.caseOrderNumber = caseOrderNumber;
    }

    public String caseNumber;
    public String i() {
        return caseNumber;
    }
    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }

    /**
     * Sorted as text in CaseListAdapter, so values need a format whose text order is time order,
     * such as yyyy-MM-dd HH:mm.
     */
    public String latestDateTime;
    public String k() {
        return latestDateTime;
    }
    public void setLatestDateTime(String latestDateTime) {
        this.latestDateTime = latestDateTime;
    }

    public String regNo;
    public String l() {
        return regNo;
    }
    public void setRegNo(String regNo) {
        this.regNo = regNo;
    }

    public String brand;
    public String p() {
        return brand;
    }
    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String model;
    public String q() {
        return model;
    }
    public void setModel(String model) {
        this.model = model;
    }

    public String series;
    public String o() {
        return series;
    }
    public void setSeries(String series) {
        this.series = series;
    }

    public String colour;
    public String r() {
        return colour;
    }
    public void setColour(String colour) {
        this.colour = colour;
    }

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
