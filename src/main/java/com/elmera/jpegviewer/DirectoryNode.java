/*
 * One path component in the loader's folder stack, holding that folder's first thumbnail or null.
 */
package com.elmera.jpegviewer;

class DirectoryNode {
    String path;
    CachedImage image;
    
    DirectoryNode(String path, CachedImage image) {
        this.path = path;
        this.image = image;
    }
}
