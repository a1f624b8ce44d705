/*
 * Builds a RomMeta from system properties read through the Properties helper. Gaps are filled with
 * derived defaults, so both storage paths are never null and root support always gets a value.
 */
package com.obvitix.updater.strategy;

import android.content.Context;
import android.text.TextUtils;

import com.obvitix.updater.model.RomMeta;
import com.obvitix.updater.utils.Properties;

public class PropertyRomMetaStrategy implements RomMetaStrategy {

    @Override
    public RomMeta getRomMeta(Context context) {
        RomMeta meta = new RomMeta();
        meta.setCurrentVersion(Properties.get("ro.lewa.version"));
        meta.setModelType(Properties.get("ro.lewa.device"));

        String userName = Properties.get("ro.lewa.rom.id");
        meta.setRomUserName(userName);

        // This is the version type used when the property is absent. A user name equal to "Lewa"
        // in any case gives the develop type, and anything else, including null, gives the stable
        // type. An explicit ro.lewa.version.type always wins.
        int default_version = ("Lewa".equalsIgnoreCase(userName) ? RomMeta.LEWA_DEVELOP_VERSION_TYPE : RomMeta.LEWA_STABLE_VERSION_TYPE);
        meta.setVersionType(Properties.getInt("ro.lewa.version.type", default_version));

        String recoveryStorageInternal = Properties.get("ro.lewa.storage.internal");
        if (TextUtils.isEmpty(recoveryStorageInternal)) {
            recoveryStorageInternal = "";
        }
        meta.setRecoveryStorageInternal(recoveryStorageInternal);

        String recoveryStorageExternal = Properties.get("ro.lewa.storage.external");
        if (TextUtils.isEmpty(recoveryStorageExternal)) {
            recoveryStorageExternal = "";
        }
        meta.setRecoveryStorageExternal(recoveryStorageExternal);
        
        // -2 marks the property as absent, and root support is then derived from the model type
        // instead.
        int rootSupport = Properties.getInt("ro.lewa.storage.root", -2);
        if (rootSupport == -2) {
            meta.setSupportStorageRoot(storageRoot(meta.getModelType()));
        } else {
            meta.setSupportStorageRoot(rootSupport);
        }
        String deviceId = Properties.get("ro.lewa.device.id");
        if (!TextUtils.isEmpty(deviceId)) {
            meta.setDeviceHash(deviceId);
        }

        // Only presence matters here. Any non-empty value sets the flag, while an empty one leaves
        // the RomMeta default untouched.
        String lewaOsVersion = Properties.get("ro.lewa.osversion");
        if (!TextUtils.isEmpty(lewaOsVersion)) {
            meta.setLewaOs(true);
        }
        return meta;
    }

    private int storageRoot(String mType) {
        if ("E40".equals(mType)){
            return RomMeta.STORAGE_ROOT_BOOTH_ONLY;
        }
        return RomMeta.STORAGE_ROOT_DEFAULT;
    }

}
