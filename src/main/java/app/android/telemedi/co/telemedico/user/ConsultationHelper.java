/*
 * Holds one current consultation reference that callers set and read. The deprecated members
 * compare by id, replace the reference, or, in the case of startTimeout, do nothing.
 */
package app.android.telemedi.co.telemedico.user;

import app.android.telemedi.co.telemedico.domain.ConsultationObject;

public class ConsultationHelper {

    @Deprecated
    private final static int NONE = -1;
    ConsultationObject current = null;

    public void setCurrent(ConsultationObject consultation) {
        ConsultationHelper.this.current = consultation;
    }

    public ConsultationObject getCurrent() {
        return ConsultationHelper.this.current;
    }

    @Deprecated
    public boolean isCurrent(ConsultationObject c)
    {
        // False whenever no consultation is current; otherwise c must not be null.
        return ConsultationHelper.this.current != null && ConsultationHelper.this.current.id == c.id;
    }

    @Deprecated
    public void update(ConsultationObject c)
    {
        setCurrent(c);
    }


    @Deprecated
    public void startTimeout(long delay)
    {
        return;
    }
}
