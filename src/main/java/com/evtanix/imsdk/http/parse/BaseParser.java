/*
 * Base for typed parsers, holding the self code that subclasses can apply to parsed objects.
 */
package com.evtanix.imsdk.http.parse;

public abstract class BaseParser<T>
{
    protected String mSelfCode;

    protected BaseParser(String selfCode)
    {
        mSelfCode = selfCode;
    }
}
