/*
 * Declares an empty class with no fields or methods.
 */
package com.melrevik.dontalk2.file;

public class FileBoxDownloadManager {
}
