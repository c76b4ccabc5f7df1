/*
 * Exposes the resource key an exception uses to find its localized message.
 */
package com.torneno.storedprocedure.exceptions;

public interface LocalizedException {
    public String getMessageResourceKey();
}
