package eu.jalsavex.sosdahfotoapp.models;

/**
 * Width and height stay 0 and format stays "" until assigned.
 */
public class ImageInfo {
    public int width = 0;
    public int height = 0;
    public String format = "";
}
