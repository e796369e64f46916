package com.draberia.store.event;

import com.draberia.store.feature.HasId;

/**
 * Is told of the changes a store makes to its documents; the library's caller makes it and hands it in.
 */
public interface StoreListener<T extends HasId> {
}
