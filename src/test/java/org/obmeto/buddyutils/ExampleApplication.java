package org.obmeto.buddyutils;

/**
 * The README's example: an app's own application, named in its manifest.
 */
public class ExampleApplication extends BaseApplication {
}
