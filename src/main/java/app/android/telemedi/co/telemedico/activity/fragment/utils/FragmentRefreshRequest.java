/*
 * Carries a target class, Object unless one is given, as an event payload posted through EventBus.
 */
package app.android.telemedi.co.telemedico.activity.fragment.utils;

public class FragmentRefreshRequest {
    private Class type = Object.class;

    public FragmentRefreshRequest() {
    }

    public FragmentRefreshRequest(Class type) {
        this.type = type;
    }

    public Class getType() {
        return type;
    }
}
