/*
 * Uploads an array of items of the type parameter in one call.
 */
package com.obmelio.core.network;

public interface IUploader<T> {

    void uploadCollection(T[] collection);
}
