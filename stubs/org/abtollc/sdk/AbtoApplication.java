/*
 * Stand-in for the SIP SDK's application class (org.abtollc.sdk, a proprietary VoIP engine that
 * can't be had here). It hands out the one AbtoPhone of the application.
 */
package org.abtollc.sdk;

import android.app.Application;

public class AbtoApplication extends Application {

    private AbtoPhone abtoPhone;

    public synchronized AbtoPhone getAbtoPhone() {
        if (abtoPhone == null) {
            abtoPhone = new AbtoPhone(this);
        }
        return abtoPhone;
    }
}
