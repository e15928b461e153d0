/*
 * Generates an umbrella header for Objective-C. write first emits an import for each fixed system
 * framework, then a blank line, then a quoted import for each header added so far. Headers can be
 * added and removed between writes, and each write replaces the whole output file.
 */
package com.zalvolin.ibintegrator.codegen;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public final class UmbrellaHeaderWriter {
    private static final List KNOWN_FRAMEWORKS = Arrays.asList(new String[]{"Foundation", "UIKit", "AddressBookUI", "iAd", "AVKit", "CoreAudioKit", "EventKitUI", "GameKit", "GLKit", "MultipeerConnectivity", "MapKit", "MediaPlayer", "PassKit", "QuickLook", "SceneKit", "StoreKit", "SpriteKit", "Social", "WebKit"});
    private static final String FRAMEWORK_IMPORT_TEMPLATE = "#import <${framework}/${framework}.h>\n";
    private static final String HEADER_IMPORT_TEMPLATE = "#import \"${header}\"\n";
    private final File outputFile;
    private final List frameworks;
    /**
     * Header file to the name that appears in its import. Because this is a HashMap, adding the
     * same file again replaces its name, and the order of the import lines is not fixed.
     */
    private final Map headers;

    public UmbrellaHeaderWriter(File outputFile) {
        this.frameworks = KNOWN_FRAMEWORKS;
        this.headers = new HashMap();
        this.outputFile = outputFile;
    }

    public final void addHeader(File header, String headerName) {
        this.headers.put(header, headerName);
    }

    public final void removeHeader(File header) {
        this.headers.remove(header);
    }

    @SneakyThrows
    public final void write() {
        StringBuilder sb = new StringBuilder();
        sb = this.appendFrameworks(sb);
        sb = this.appendHeaders(sb);
        // FileWriter truncates any existing file, so the output holds only the current framework
        // and header set.
        try (FileWriter writer = new FileWriter(this.outputFile)) {
            writer.append(sb.toString());
        }

    }

    private StringBuilder appendFrameworks(StringBuilder sb) {
        Iterator it = this.frameworks.iterator();

        while(it.hasNext()) {
            String framework = (String)it.next();
            // Both placeholders are replaced, so "UIKit" becomes "#import <UIKit/UIKit.h>".
            sb.append(FRAMEWORK_IMPORT_TEMPLATE.replace("${framework}", framework));
        }

        sb.append('\n');
        return sb;
    }

    private StringBuilder appendHeaders(StringBuilder sb) {
        Iterator it = this.headers.values().iterator();

        while(it.hasNext()) {
            String header = (String)it.next();
            sb.append(HEADER_IMPORT_TEMPLATE.replace("${header}", header));
        }

        return sb;
    }
}
