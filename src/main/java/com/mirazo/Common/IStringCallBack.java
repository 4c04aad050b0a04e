/*
 * Callback interface that hands a single string to the object that implements it.
 */
package com.mirazo.Common;

public interface IStringCallBack
{
    void invoke(String data);
}
