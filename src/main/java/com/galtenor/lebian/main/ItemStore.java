/*
 * Untyped collection contract: append, insert or replace at an index, and remove items.
 */
package com.galtenor.lebian.main;

public interface ItemStore {
    void add(Object item);

    void addAt(Object item, int index);

    void remove(Object item);

    void setAt(Object item, int index);
}
