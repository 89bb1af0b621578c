/* Stand-in for Google UMP consent (not served by the registries here): only the members the app calls. */
package com.google.android.ump;

public class FormError {
}
