package app.android.telemedi.co.telemedico.user;

import android.app.Activity;
import android.content.res.Resources;

import app.android.telemedi.co.telemedico.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Label helper
 */
public class Types {
    /**
     * Filled on the first getAllLabels call and never cleared, so labels stay in the language of
     * the first activity passed in.
     */
    private static List<String> labels = null;

    /**
     * User types
     */
    @Deprecated
    public enum Enumeration {
        /**
         * Order matters: getLabels slices by ordinal, and the default subset begins at DOCTOR, so
         * ADMIN and PATIENT stay first.
         */
        ADMIN, PATIENT, DOCTOR, NURSE, MIDWIFE, LACTATION_CONSULTANT, PHYSIOTHERAPIST, SPEECHTHERAPIST, STUDENT, DIETITIAN
    }

    /**
     * Values need for proper labeling
     *
     * @param activity    activity context
     * @param typeId      represents internal label value id for user type
     * @return            label for the given user type, empty if unknown
     */
    @Deprecated
    public static String getLabel(Activity activity, Enumeration typeId) {
        // Stays empty only if a constant reaches no case; a null typeId throws before the switch.
        String label = "";
        Resources res = activity.getResources();
        switch (typeId) {
            case ADMIN: {
                label = res.getString(R.string.ADMIN);
                break;
            }
            case PATIENT: {
                label = res.getString(R.string.PATIENT);
                break;
            }
            case DOCTOR: {
                label = res.getString(R.string.DOCTOR);
                break;
            }
            case NURSE: {
                label = res.getString(R.string.NURSE);
                break;
            }
            case MIDWIFE: {
                label = res.getString(R.string.MIDWIFE);
                break;
            }
            case LACTATION_CONSULTANT: {
                label = res.getString(R.string.LACTATION_CONSULTANT);
                break;
            }
            case PHYSIOTHERAPIST: {
                label = res.getString(R.string.PHYSIOTHERAPIST);
                break;
            }
            case SPEECHTHERAPIST: {
                label = res.getString(R.string.SPEECHTHERAPIST);
                break;
            }
            case STUDENT: {
                label = res.getString(R.string.STUDENT);
                break;
            }
            case DIETITIAN: {
                label = res.getString(R.string.DIETITIAN);
                break;
            }
            default:
                break;
        }
        return label;
    }

    /**
     * Returns all list
     *
     * @param activity context
     * @return      list of user type labels
     */
    public static List<String> getAllLabels(Activity activity) {
        // The check and the assignment are not synchronized, so two threads may each build a list;
        // either result is kept.
        if (null == labels){
            List<String> result = new ArrayList<>();
            for(Enumeration e : Enumeration.values()){
                result.add(getLabel (activity, e));
            }
            labels = result;
        }
        return labels;
    }

    /**
     * Gets labels starting from the doctor position
     *
     * @param activity current activity context
     * @return          trimmed string list
     */
    public static List<String> getLabels(Activity activity) {
        // DOCTOR has ordinal 2, so this returns the eight specialist labels and leaves out ADMIN
        // and PATIENT.
        return getLabels(activity, Enumeration.DOCTOR.ordinal());
    }

    /**
     * Represents labels subset
     *
     * @param activity      current activity context
     * @param valuesStart   ordinal of the first type to include
     * @return              labels from the given position on
     */
    public static List<String> getLabels(Activity activity, int valuesStart) {
        List<String> result = new ArrayList<>();
        Enumeration[] enums = Enumeration.values();
        // A start of 10 or more gives an empty list; a negative start throws
        // ArrayIndexOutOfBoundsException.
        for(int i = valuesStart; i < enums.length; i++){
            result.add(getLabel(activity, enums[i]));
        }
        return result;
    }
}
