/*
 * Plain holder for facts about the installed ROM: its user name, release type, model, current
 * version, recovery storage paths, supported storage roots, device hash and the isLewaOs flag.
 * Instances come from a RomMetaStrategy through getRomMeta, and the other members only get and set
 * fields.
 */
package com.obvitix.updater.model;

import android.content.Context;

import com.obvitix.updater.strategy.RomMetaStrategy;

public class RomMeta {
    /**
     * Values for versionType; a new RomMeta starts as the develop type (0).
     */
    public static final int LEWA_DEVELOP_VERSION_TYPE = 0;
    public static final int LEWA_STABLE_VERSION_TYPE = 1;
    public static final int LEWA_B2B_VERSION_TYPE = 2;

    /**
     * Values for supportStorageRoot; the default -1 lies outside the 0 to 2 range used by the
     * other three.
     */
    public static final int STORAGE_ROOT_DEFAULT = -1;
    public static final int STORAGE_ROOT_BOOTH_ONLY = 0;
    public static final int STORAGE_EX_ROOT_ONLY = 1;
    public static final int STORAGE_IN_ROOT_ONLY = 2;

    /**
     * String fields start as empty strings rather than null, so readers see "" until a setter
     * runs.
     */
    String romUserName = "Lewa";
    int versionType = LEWA_DEVELOP_VERSION_TYPE;
    String modelType = "";
    String currentVersion = "";
    String recoveryStorageInternal = "";
    String recoveryStorageExternal = "";
    int supportStorageRoot = STORAGE_ROOT_DEFAULT;
    String deviceHash = "";
    boolean isLewaOs = false;

    public boolean isLewaOs() {
        return isLewaOs;
    }

    public void setLewaOs(boolean isLewaOs) {
        this.isLewaOs = isLewaOs;
    }

    public String getDeviceHash() {
        return deviceHash;
    }

    public void setDeviceHash(String deviceHash) {
        this.deviceHash = deviceHash;
    }

    public int getSupportStorageRoot() {
        return supportStorageRoot;
    }

    public void setSupportStorageRoot(int supportStorageRoot) {
        this.supportStorageRoot = supportStorageRoot;
    }

    /**
     * Delegates wholly to the strategy, and this class adds no defaults or checks of its own to
     * the result.
     */
    public static RomMeta getRomMeta(Context context, RomMetaStrategy strategy) {
        return strategy.getRomMeta(context);
    }

    public String getRomUserName() {
        return romUserName;
    }

    public void setRomUserName(String romUserName) {
        this.romUserName = romUserName;
    }

    public int getVersionType() {
        return versionType;
    }

    public void setVersionType(int versionType) {
        this.versionType = versionType;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public String getRecoveryStorageInternal() {
        return recoveryStorageInternal;
    }

    public void setRecoveryStorageInternal(String recoveryStorageInternal) {
        this.recoveryStorageInternal = recoveryStorageInternal;
    }

    public String getRecoveryStorageExternal() {
        return recoveryStorageExternal;
    }

    public void setRecoveryStorageExternal(String recoveryStorageExternal) {
        this.recoveryStorageExternal = recoveryStorageExternal;
    }

    @Override
    public String toString() {
        // Only the name, version type, model and current version are printed. Storage, device hash
        // and isLewaOs are left out, and the string ends with a space.
        return "rom user name:" + romUserName + " version type:" + versionType
                + " model type:" + modelType + " currentVersion:"
                + currentVersion + " ";
    }
}
