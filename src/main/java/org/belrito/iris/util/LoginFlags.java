package org.belrito.iris.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sign-in state shared by the screens of one process.
 */
public class LoginFlags {
    /** Set by the first home screen that runs fast login; a sign-out clears it. */
    public static final AtomicBoolean fastLoginStarted = new AtomicBoolean(false);
}
