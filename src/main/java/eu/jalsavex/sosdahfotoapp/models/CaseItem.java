package eu.jalsavex.sosdahfotoapp.models;

import io.realm.d0;
import io.realm.v;

/**
 * Every string field starts as "" in the constructor, so a new item has no null field to bind or
 * search.
 */
public class CaseItem extends v
        implements d0 {

    /**
     * This key is what ItemClickListener receives for a clicked row.
     */
    public String caseKey;
    @Override
    public String b() {
        return caseKey;
    }
    public void setCaseKey(String caseKey) {
        this.caseKey = caseKey;
    }

    public String caseOrderNumber;
    @Override
    public String g() {
        return caseOrderNumber;
    }
    public void setCaseOrderNumber(String caseOrderNumber) {
        this.caseOrderNumber = caseOrderNumber;
    }

    public String caseNumber;
    @Override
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
    @Override
    public String k() {
        return latestDateTime;
    }
    public void setLatestDateTime(String latestDateTime) {
        this.latestDateTime = latestDateTime;
    }

    public String regNo;
    @Override
    public String l() {
        return regNo;
    }
    public void setRegNo(String regNo) {
        this.regNo = regNo;
    }

    public String brand;
    @Override
    public String p() {
        return brand;
    }
    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String model;
    @Override
    public String q() {
        return model;
    }
    public void setModel(String model) {
        this.model = model;
    }

    public String series;
    @Override
    public String o() {
        return series;
    }
    public void setSeries(String series) {
        this.series = series;
    }

    public String colour;
    @Override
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
