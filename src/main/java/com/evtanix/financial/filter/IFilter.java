package com.evtanix.financial.filter;

/**
 * 过滤器接口类
 */
public interface IFilter {
}
