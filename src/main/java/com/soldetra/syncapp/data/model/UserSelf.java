/*
 * Holds account fields that LoganSquare annotations map to JSON keys, plus a nested Filesystem
 * object. The JSON mappers fill the fields through the setters and read them back through the
 * getters. Two values are derived from the fields: whether the filesystem state counts as
 * provisioned, and which name to display.
 */
package com.soldetra.syncapp.data.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.soldetra.syncapp.util.Strings;

@JsonObject
public class UserSelf {
    /**
     * Null when the JSON lacks the key or holds null. isProvisioned checks for this before reading
     * any of its fields.
     */
    @JsonField(name = "filesystem")
    private Filesystem filesystem;

    @JsonField
    private int id;

    @JsonField(name = "volumes_available")
    private int volumesAvailable;

    @JsonField(name = "customer_type")
    private String customerType;

    @JsonField(name = "fullname")
    private String fullName;

    @JsonField(name = "email")
    private String email;

    @JsonField(name = "preferredname")
    private String preferredName;

    @JsonField(name = "requires_installer")
    private boolean requiresInstaller;

    /**
     * True only when all four conditions hold: a filesystem exists, its root volume id is
     * non-empty, volumesAvailable is exactly 0, and the filesystem is initialized. The null check
     * comes first so short-circuiting stops the later reads on a null filesystem. For example, an
     * initialized filesystem with root_volume_id "r1" but volumes_available 2 is not provisioned.
     */
    public boolean isProvisioned() {
        return this.filesystem != null
            && !Strings.isNullOrEmpty(filesystem.rootVolumeId)
            && volumesAvailable == 0
            && filesystem.initialized;
    }

    /**
     * Falls back from preferredName to fullName to email, moving on whenever Strings.isNullOrEmpty
     * with true as its second argument accepts the current choice as empty. email is returned
     * without a check, so the result can still be null or empty.
     */
    public String getDisplayName() {
        String displayName = preferredName;
        if (Strings.isNullOrEmpty(displayName, true)) {
            displayName = fullName;
        }
        if (Strings.isNullOrEmpty(displayName, true)) {
            displayName = email;
        }
        return displayName;
    }

    public Filesystem getFilesystem() {
        return filesystem;
    }

    public int getId() {
        return id;
    }

    public int getVolumesAvailable() {
        return volumesAvailable;
    }

    public String getCustomerType() {
        return customerType;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public String getPreferredName() {
        return preferredName;
    }

    public boolean isRequiresInstaller() {
        return requiresInstaller;
    }

    public void setFilesystem(Filesystem filesystem) {
        this.filesystem = filesystem;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setVolumesAvailable(int volumesAvailable) {
        this.volumesAvailable = volumesAvailable;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPreferredName(String preferredName) {
        this.preferredName = preferredName;
    }

    public void setRequiresInstaller(boolean requiresInstaller) {
        this.requiresInstaller = requiresInstaller;
    }

    /**
     * Maps the nested "filesystem" JSON object. UserSelf.isProvisioned reads its private fields
     * directly as well as through the getters.
     */
    @JsonObject
    public static class Filesystem {
        @JsonField(name = "root_volume_id")
        private String rootVolumeId;

        @JsonField(name = "filesystem_id")
        private String filesystemId;

        @JsonField(name = "volumes")
        private int volumes;

        @JsonField(name = "initialized")
        private boolean initialized;

        public String getRootVolumeId() {
            return rootVolumeId;
        }

        public String getFilesystemId() {
            return filesystemId;
        }

        public int getVolumes() {
            return volumes;
        }

        public boolean isInitialized() {
            return initialized;
        }

        public void setRootVolumeId(String rootVolumeId) {
            this.rootVolumeId = rootVolumeId;
        }

        public void setFilesystemId(String filesystemId) {
            this.filesystemId = filesystemId;
        }

        public void setVolumes(int volumes) {
            this.volumes = volumes;
        }

        public void setInitialized(boolean initialized) {
            this.initialized = initialized;
        }
    }
}
