// Stand-in for the Simple Facebook sign-in library (not served by any registry): the
// permissions an app asks for at sign-in.
package com.sromku.simple.fb;

public enum Permission {
    PUBLIC_PROFILE,
    EMAIL;

    /**
     * Whether a permission is for reading or for publishing.
     */
    public enum Type {
        READ,
        PUBLISH
    }
}
