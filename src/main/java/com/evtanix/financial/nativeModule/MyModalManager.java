package com.evtanix.financial.nativeModule;

import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.views.modal.ReactModalHostManager;

/**
 * React Native's Modal ("RCTModalHostView") laid out by the app's ModalHostShadowNode, which
 * gives the modal's content the size from ModalHostHelper.
 */
public class MyModalManager extends ReactModalHostManager {

    @Override
    public LayoutShadowNode createShadowNodeInstance() {
        return new ModalHostShadowNode();
    }

    @Override
    public Class<? extends LayoutShadowNode> getShadowNodeClass() {
        return ModalHostShadowNode.class;
    }
}
