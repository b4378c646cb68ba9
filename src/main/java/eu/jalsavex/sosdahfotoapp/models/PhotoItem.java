/*
 * Outcome of one photo: error text, image info and success flag.
 */
package eu.jalsavex.sosdahfotoapp.models;

public class PhotoItem {
    public String error = "";
    public ImageInfo info = new ImageInfo();
    public boolean succeeded = false;
}
