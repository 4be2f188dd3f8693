/*
 * Declares no members besides a private constructor, so no code outside can create an instance.
 */
package com.soldetra.syncapp.data;

public class UploadFile {

    private UploadFile() {}
}
