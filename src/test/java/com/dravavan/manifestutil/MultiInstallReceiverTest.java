/*
 * Checks under Robolectric that the package's INSTALL_REFERRER receiver passes the referrer on to
 * the receiver classes named in its meta-data. deliverReferrer writes key/class pairs into every
 * listed receiver's meta-data, clears the shared forwarded set, sends the broadcast and drains the
 * main looper. Each test then compares what the two nested receivers recorded.
 */
package com.dravavan.manifestutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiInstallReceiverTest {
    /**
     * Static because the framework creates the receivers from their class names, so the test holds
     * no instance to ask; deliverReferrer clears it before each broadcast.
     */
    static final Set<String> forwarded = new HashSet<>();

    public static class First extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getClass() makes a Second instance record "Second" even though the method is
            // inherited, so one set shows which classes ran.
            forwarded.add(getClass().getSimpleName() + " " + intent.getStringExtra("referrer"));
        }
    }

    public static class Second extends First {
    }

    /** Gives the receiver the game's meta-data, then lets the Play Store broadcast the referrer. */
    private static Set<String> deliverReferrer(String... keysAndClasses) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // Arguments come in key/class pairs, so i steps by two and i + 1 is the class name for key
        // i.
        for (int i = 0; i < keysAndClasses.length; i += 2) {
            metaData.putString(keysAndClasses[i], keysAndClasses[i + 1]);
        }
        for (ActivityInfo receiver : shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).receivers) {
            receiver.metaData = metaData;
        }
        forwarded.clear();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
        // sendBroadcast only queues delivery; idling the main looper runs the receivers so the set
        // is filled before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return forwarded;
    }

    @Test
    public void forwardsTheReferrerToEveryForwardReferralReceiver() {
        assertEquals(new HashSet<>(Arrays.asList("First utm_source=ad", "Second utm_source=ad")),
                deliverReferrer("FORWARD_REFERRAL_1", First.class.getName(), "FORWARD_REFERRAL_2", Second.class.getName()));
    }

    @Test
    public void skipsBadEntriesAndOtherKeysWhileTheRestGoOn() {
        // Expects a class that does not exist and a class that is not a receiver to be skipped
        // without stopping the valid entry, and a key without the FORWARD_REFERRAL prefix to be
        // ignored.
        assertEquals(new HashSet<>(Arrays.asList("First utm_source=ad")),
                deliverReferrer("FORWARD_REFERRAL_MISSING", "com.example.Missing",
                        "FORWARD_REFERRAL_NOT_A_RECEIVER", String.class.getName(),
                        "FORWARD_REFERRAL_OK", First.class.getName(),
                        "OTHER_SDK_KEY", Second.class.getName()));
    }
}
