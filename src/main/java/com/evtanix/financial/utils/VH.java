/*
 * Holds a row's root view and stores itself as that view's tag under view_holder_tag, so the
 * holder can be fetched back from the view.
 */
package com.evtanix.financial.utils;

import android.util.SparseArray;
import android.view.View;

import com.evtanix.financial.R;

public class VH {
    public View itemView;
    private SparseArray<View> mSparseArray;

    public VH(View view){
        this.itemView = view;
        this.itemView.setTag(R.id.view_holder_tag, this);
        mSparseArray = new SparseArray<>();
    }

}
