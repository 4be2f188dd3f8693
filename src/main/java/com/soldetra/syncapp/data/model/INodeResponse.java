package com.soldetra.syncapp.data.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

/**
 * Answer of GET /v1/inode/..., mapped from JSON by LoganSquare. Fields are public because the
 * listing classes read them directly; the mapper classes use the same JSON keys.
 */
@JsonObject
public class INodeResponse {
    @JsonField(name = "inodes")
    public List<INode> inodes;

    /**
     * One listed inode: its ids and, under "inode", its metadata and directory entries.
     */
    @JsonObject
    public static class INode {
        @JsonField(name = "content_id")
        public String contentId;

        @JsonField(name = "object_id")
        public String objectId;

        @JsonField(name = "volume_id")
        public String volumeId;

        @JsonField(name = "inode")
        public INodeInfo inodeInfo;
    }

    /**
     * dirEnts is null for a file, whose inode has no "dir_ents".
     */
    @JsonObject
    public static class INodeInfo {
        @JsonField(name = "metadata")
        public MetaData metaData;

        @JsonField(name = "dir_ents")
        public List<DirEnt> dirEnts;
    }

    /**
     * type is "DIR" or "FILE"; ctime and mtime are microseconds since the epoch, size is in bytes.
     */
    @JsonObject
    public static class MetaData {
        @JsonField(name = "type")
        public String type;

        @JsonField(name = "mtime")
        public long mtime;

        @JsonField(name = "ctime")
        public long ctime;

        @JsonField(name = "size")
        public long size;
    }

    @JsonObject
    public static class DirEnt {
        @JsonField(name = "content_id")
        public String contentId;

        @JsonField(name = "object_id")
        public String objectId;

        @JsonField(name = "volume_id")
        public String volumeId;

        @JsonField(name = "name")
        public String name;

        @JsonField(name = "type")
        public String type;
    }
}
