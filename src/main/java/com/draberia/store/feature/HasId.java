package com.draberia.store.feature;

/**
 * A document that a store keeps under an id; the library's caller defines it.
 */
public interface HasId {
}
