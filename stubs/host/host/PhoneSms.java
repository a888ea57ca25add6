/*
 * Host stand-in, not app code: the phone's SMS service. Robolectric records the messages that
 * SmsManager sends, but the default SmsManager asks the telephony service, which Robolectric lacks,
 * for the SIM to send from; here the phone has one SIM, subscription 1.
 */
package host;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class PhoneSms extends ShadowSmsManager {

    @Implementation
    protected int getSubscriptionId() {
        return 1;
    }
}
