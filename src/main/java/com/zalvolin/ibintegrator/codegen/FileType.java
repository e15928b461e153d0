/*
 * Classifies a file by its name's extension. Each constant lists the extensions it accepts, and
 * fromExtension returns the first constant in declaration order that has an exact match. UNKNOWN
 * has no extensions, so it is only returned as the fallback.
 */
package com.zalvolin.ibintegrator.codegen;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public enum FileType {
    UNKNOWN, STORYBOARD("storyboard"), XIB("xib"), JAVA_CLASS("class"), OBJC_HEADER("h", "pch"), OBJC_IMP("m"), IMAGE("tiff", "tif", "jpg", "jpeg", "gif", "png", "bmp", "bmpf", "ico", "icns", "cur", "xbm"), ASSET_CATALOG("xcassets", "assetcatalog"), STRINGS("strings"), FONT("ttf", "ttc", "otf"), PLIST("plist");

    private String[] extensions;

    private FileType(String... extensions) {
        this.extensions = extensions;
    }

    private String[] getExtensions() {
        return this.extensions;
    }

    public static FileType fromFile(File file) {
        // FilenameUtils.getExtension takes the text after the last dot, so "icon.tar.png" yields
        // "png" and maps to IMAGE.
        return fromExtension(FilenameUtils.getExtension(file.getName()));
    }

    public static FileType fromExtension(String fileExtension) {
        FileType[] fileTypes = values();
        int typeCount = fileTypes.length;

        for(int i = 0; i < typeCount; ++i) {
            FileType fileType = fileTypes[i];
            String[] extensions = fileType.getExtensions();
            int extensionCount = extensions.length;

            for(int j = 0; j < extensionCount; ++j) {
                String type = extensions[j];
                // The comparison is case-sensitive, so "photo.PNG" gives "PNG", which matches
                // nothing and falls through to UNKNOWN.
                if (type.equals(fileExtension)) {
                    return fileType;
                }
            }
        }

        return UNKNOWN;
    }
}
