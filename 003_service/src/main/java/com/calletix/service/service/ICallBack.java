/*
 * A single-method callback that takes one value of type T, so a lambda can implement it.
 */
package com.calletix.service.service;

public interface ICallBack<T> {

    void handle(T returnData);
}
