/*
 * An abstract base that declares no members of its own.
 */
package com.belvalix.iap.product;

public abstract class IAPProducts {
}
