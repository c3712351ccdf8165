/*
 * Creates the uploader for Fix records and the one for byte-array photos.
 */
package com.obmelio.core.network;

import com.obmelio.core.async.Fix;

public interface IUploaderFactory {

    IUploader<Fix> createFixUploader();

    IUploader<byte[]> createPhotoUploader();
}
