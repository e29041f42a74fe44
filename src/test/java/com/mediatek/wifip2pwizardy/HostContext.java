package com.mediatek.wifip2pwizardy;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's context as this app's era had it: a service intent that names only an action is
 * accepted when a manifest declares a service for it, as the system did for target SDK 10.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContext extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent intent) {
        if (RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(intent, 0) == null) {
            super.validateServiceIntent(intent);
        }
    }
}
