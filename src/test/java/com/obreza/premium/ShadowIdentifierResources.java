/*
 * A Robolectric shadow of Resources that strips a leading @ from names given to getIdentifier and
 * passes them on to the real method. This lets the app's icon lookups resolve in tests instead of
 * falling back to identifier 0.
 */
package com.obreza.premium;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The host's part: a device takes "@drawable/x" in getIdentifier, Robolectric only "drawable/x". */
@Implements(Resources.class)
public class ShadowIdentifierResources extends ShadowResources {
    @RealObject
    private Resources real;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        // @Direct calls the real Resources method and skips this shadow, so the call does not loop
        // back into itself.
        return reflector(ResourcesReflector.class, real)
                .getIdentifier(name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
