/*
 * Layout node that, on each child attach, forces that child's style width and height to the modal
 * host size ModalHostHelper reports.
 */
package com.evtanix.financial.nativeModule;

import android.graphics.Point;

import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.ReactShadowNodeImpl;

/**
 * 将子节点尺寸设为Modal宿主的尺寸
 */
public class ModalHostShadowNode extends LayoutShadowNode {

    @Override
    public void addChildAt(ReactShadowNodeImpl child, int i) {
        super.addChildAt(child, i);

        // Applied after super.addChildAt, overwriting any width or height the child already had.
        Point size = ModalHostHelper.getModalHostSize(this.getThemedContext());
        child.setStyleWidth(size.x);
        child.setStyleHeight(size.y);
    }
}
