/*
 * Returns MainReactPackage's native modules with the framework networking and Blob modules removed
 * and this package's own NetworkingModule added first.
 */
package com.evtanix.financial.nativeModule;

import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.blob.BlobModule;
import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.List;

public class MyMainReactPackage extends MainReactPackage {

    @Override
    public List<ModuleSpec> getNativeModules(final ReactApplicationContext context) {
        final List<ModuleSpec> moduleSpecs = super.getNativeModules(context);
        final List<ModuleSpec> moduleSpecList = new ArrayList<>();
        moduleSpecList.add(
                ModuleSpec.nativeModuleSpec(
                        NetworkingModule.class,
                        () -> new NetworkingModule(context)));
        // Specs are matched by exact class; each one that is neither the framework
        // NetworkingModule nor BlobModule is copied in its original order.
        for (final ModuleSpec moduleSpec : moduleSpecs) {

            if (moduleSpec.getType() == com.facebook.react.modules.network.NetworkingModule.class) {
                continue;
            }
            if (moduleSpec.getType() == BlobModule.class) {
                continue;
            }
            moduleSpecList.add(moduleSpec);
        }
        return moduleSpecList;
    }
}
