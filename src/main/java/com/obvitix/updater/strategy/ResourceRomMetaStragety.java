/*
 * Builds a RomMeta from values packaged as app resources rather than read from the device, so
 * every install of one build reports the same values.
 */
package com.obvitix.updater.strategy;

import android.content.Context;

import com.obvitix.updater.R;
import com.obvitix.updater.model.RomMeta;

public class ResourceRomMetaStragety implements RomMetaStrategy {

    @Override
    public RomMeta getRomMeta(Context context) {
        // Storage root support, device hash and the OS flag are not set here and keep whatever a
        // new RomMeta starts with.
        RomMeta meta = new RomMeta();
        meta.setRomUserName(context.getResources().getString(R.string.configure_rom_user_name));
        meta.setCurrentVersion(context.getResources().getString(R.string.configure_current_version));
        meta.setModelType(context.getResources().getString(R.string.configure_model));
        meta.setVersionType(context.getResources().getInteger(R.integer.configure_version_type));
        meta.setRecoveryStorageInternal(context.getResources().getString(R.string.storage_internal));
        meta.setRecoveryStorageExternal(context.getResources().getString(R.string.storage_external));
        return meta;
    }

}
