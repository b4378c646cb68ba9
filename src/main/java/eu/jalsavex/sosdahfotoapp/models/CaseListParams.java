package eu.jalsavex.sosdahfotoapp.models;

/**
 * The stored values that the screens read. Numbers are 0 and strings "" when nothing is stored.
 */
public class CaseListParams {
    public int departmentId = 0;
    public String departmentPin = "";
    public String unitName = "";
    public String deviceUuid = "";
    public String appName = "";
    public String versionName = "";
    public int unitId = 0;
    public String truckNumber = "";
    public String truckPassword = "";
}
