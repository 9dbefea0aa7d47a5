/*
 * Registers a React Native view manager named CustomARTGroup whose elements exist only as
 * CustomGroupShadowNode shadow nodes, built through createShadowNodeInstance. Any attempt to
 * create or update a real Android view for it throws IllegalStateException.
 */
package com.valradex.mobile;

import android.view.View;

import com.facebook.react.uimanager.ReactShadowNode;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

public class CustomGroupShadowManager extends ViewManager<View, ReactShadowNode> {

    @Override
    public ReactShadowNode createShadowNodeInstance() {
        return new CustomGroupShadowNode();
    }

    @Override
    public Class<? extends ReactShadowNode> getShadowNodeClass() {
        return CustomGroupShadowNode.class;
    }

    @Override
    protected View createViewInstance(ThemedReactContext reactContext) {
        throw new IllegalStateException("ARTShape does not map into a native view");
    }

    @Override
    public void updateExtraData(View root, Object extraData) {
        throw new IllegalStateException("ARTShape does not map into a native view");
    }

    @Override
    public String getName() {
        // JavaScript refers to the element by this name.
        return "CustomARTGroup";
    }

}
