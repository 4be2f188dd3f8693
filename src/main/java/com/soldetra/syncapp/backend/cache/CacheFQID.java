/*
 * An immutable value naming one entry: a cache name and a key inside that cache. equals and
 * hashCode let it serve as a map or set key, and Parcelable lets it pass between Android
 * components.
 */
package com.soldetra.syncapp.backend.cache;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class CacheFQID implements Parcelable {
    @NonNull
    public final String cacheName;
    @NonNull
    public final String cacheKey;



    public CacheFQID(@NonNull String cacheName, @NonNull String cacheKey) {
        this.cacheName = cacheName;
        this.cacheKey = cacheKey;
    }


    /**
     * Reads the two strings in the same order writeToParcel writes them; changing either order
     * would swap name and key.
     */
    protected CacheFQID(Parcel in) {
        cacheName = in.readString();
        cacheKey = in.readString();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cacheName);
        dest.writeString(cacheKey);
    }


    /**
     * Two instances are equal only if they are the same class and both strings match. hashCode
     * combines the same two fields, so equal objects always hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CacheFQID cacheFQID = (CacheFQID) o;

        if (!cacheName.equals(cacheFQID.cacheName)) return false;
        return cacheKey.equals(cacheFQID.cacheKey);

    }


    @Override
    public int hashCode() {
        int result = cacheName.hashCode();
        result = 31 * result + cacheKey.hashCode();
        return result;
    }



    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<CacheFQID> CREATOR = new Creator<CacheFQID>() {
        @Override
        public CacheFQID createFromParcel(Parcel in) {
            return new CacheFQID(in);
        }


        @Override
        public CacheFQID[] newArray(int size) {
            return new CacheFQID[size];
        }
    };

}
