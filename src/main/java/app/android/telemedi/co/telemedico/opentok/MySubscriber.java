/*
 * Extends the OpenTok subscriber so each subscribed stream carries an application user id and a
 * display name. The name starts as "User" plus a random whole number from 0 to 999 until setName
 * replaces it.
 */
package app.android.telemedi.co.telemedico.opentok;

import android.content.Context;

import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

public class MySubscriber extends Subscriber {

    private String userId;
    private String name;

    public MySubscriber(Context context, Stream stream) {
        super(context, stream);
        setName("User" + (int)(Math.random() * 1000));
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
