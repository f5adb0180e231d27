package galtetix.ig.activities;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Keeps the crash handler from ending the test JVM (it kills the process after starting its screens). */
@Implements(CustomActivityOnCrash.class)
public class ShadowCustomActivityOnCrash {
    @Implementation
    protected static void killCurrentProcess() { }
}
