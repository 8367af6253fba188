/*
 * Shared view contract that lets a view be handed its presenter of type T.
 */
package com.galtetor.wikimind.presenter;

public interface BaseView<T> {
    void setPresenter(T presenter);
}
