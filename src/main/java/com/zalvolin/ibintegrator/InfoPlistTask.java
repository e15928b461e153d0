/*
 * Session task that records the given Info.plist file on the Context when run. setInfoPlist queues
 * it instead of applying the file directly.
 */
package com.zalvolin.ibintegrator;

import com.zalvolin.ibintegrator.codegen.Context;
import com.zalvolin.ibintegrator.codegen.Handler;

import java.io.File;

final class InfoPlistTask implements Handler {
    private IBIntegrator integrator;
    private File file;

    InfoPlistTask(IBIntegrator integrator, File plist) {
        file = plist;
    }

    @Override
    public final void handle(Context context) {
        context.setInfoPlistFile(file);
    }
}
