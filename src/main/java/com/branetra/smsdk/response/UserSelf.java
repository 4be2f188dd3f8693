/*
 * Holds the user account data read from JSON, with a nested Filesystem for the "filesystem"
 * object. The @JsonObject and @JsonField annotations mark the classes and fields for LoganSquare,
 * and each @JsonField name is the JSON key the mapper classes match with string compares, so a
 * renamed key must change in both places. All state is plain mutable fields with getters and
 * setters. Primitive fields keep 0 or false when their key is absent, and the object and String
 * fields stay null.
 */
package com.branetra.smsdk.response;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class UserSelf {

    /**
     * The object under the "filesystem" key. It is static so the mapper can create it with no
     * enclosing UserSelf, and it holds two ids, a volume count and an initialized flag.
     */
    @JsonObject
    public static class Filesystem {

        @JsonField(name = "root_volume_id")
        private String rootVolumeId;

        @JsonField(name = "filesystem_id")
        private String filesystemId;

        /**
         * Volume count for this filesystem. It is not linked in code to volumesAvailable in the
         * enclosing class.
         */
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

    @JsonField(name = "customer_type")
    private String customerType;

    @JsonField(name = "fullname")
    private String fullName;

    @JsonField(name = "preferredname")
    private String preferredName;

    /**
     * Primitive, so an absent or unconvertible id reads as 0.
     */
    @JsonField(name = "id")
    private int id;

    @JsonField(name = "volumes_available")
    private int volumesAvailable;

    /**
     * Null when the key is absent or its value is not a JSON object.
     */
    @JsonField(name = "filesystem")
    private Filesystem filesystem;

    /**
     * Written to JSON only when not null, like the other String fields.
     */
    @JsonField(name = "email")
    private String email;

    @JsonField(name = "requires_installer")
    private boolean requiresInstaller;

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

}
