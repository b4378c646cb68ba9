package eu.jalsavex.sosdahfotoapp;

import androidx.core.content.FileProvider;

/**
 * This adds nothing to FileProvider. It exists as its own named subclass.
 */
public class GenericFileProvider
        extends FileProvider
{

}
