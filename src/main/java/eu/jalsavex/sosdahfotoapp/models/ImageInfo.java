package eu.jalsavex.sosdahfotoapp.models;

/**
 * Region and code stay 0 and message stays "" until assigned.
 */
public class ImageInfo {
    public int region = 0;
    public int code = 0;
    public String message = "";
}
