/*
 * Common contract for the sources that describe the installed ROM.
 */
package com.obvitix.updater.strategy;

import android.content.Context;

import com.obvitix.updater.model.RomMeta;

public interface RomMetaStrategy {
     
    public RomMeta getRomMeta(Context context);
}
