/*
 * Declares an empty public class with no fields or methods.
 */
package app.android.telemedi.co.telemedico.util.fit;

public class GoogleFitHelper{}
