/*
 * Stand-in for the Fabric SDK (not served by any registry): Fabric.with keeps the kits it is
 * given.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static final List<Kit> sKits = new ArrayList<>();

    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            for (int i = sKits.size() - 1; i >= 0; i--) {
                if (sKits.get(i).getClass() == kit.getClass()) {
                    sKits.remove(i);
                }
            }
            sKits.add(kit);
        }
    }
}
