package eu.jalsavex.sosdahfotoapp;

import a.g.d.b_2;

/**
 * This adds nothing to b_2. It exists as its own named subclass.
 */
public class GenericFileProvider
        extends b_2
{

}
