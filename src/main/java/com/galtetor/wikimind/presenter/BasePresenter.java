/*
 * Shared presenter contract: every presenter exposes a start() entry point.
 */
package com.galtetor.wikimind.presenter;

public interface BasePresenter {
    void start();
}
