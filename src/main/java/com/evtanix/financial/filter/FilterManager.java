/*
 * Keeps a static FilterManager instance that holds an IFilter array; destory sets the array's
 * slots to null and then clears the static instance.
 */
package com.evtanix.financial.filter;

/**
 * 过滤器管理类
 */

public class FilterManager {

    private IFilter[] filterList;
    private static FilterManager instance;

    public static void destory(){
        if (instance != null){
            for (int i = 0; i < 10; i++) {
                instance.filterList[i] = null;
            }
            instance = null;
        }
    }

}
