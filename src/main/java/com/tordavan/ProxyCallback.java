/*
 * One abstract method, so a lambda can implement it, as ANRWatchCatTest does.
 */
package com.tordavan;

/**
 * A call back into Unity, made by ANRWatchCat.InvokeProxyCB. Unity hands in the implementation.
 */
public interface ProxyCallback
{
    void cb();
}
