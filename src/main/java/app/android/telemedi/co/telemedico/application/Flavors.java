package app.android.telemedi.co.telemedico.application;

/**
 * This utility class holds the list of possible "flavors" of the software.
 * 
 * Make sure to reflect new flavors here.
 */

public class Flavors {

	public static final String IMPERIALIS = "imperialis";
}
