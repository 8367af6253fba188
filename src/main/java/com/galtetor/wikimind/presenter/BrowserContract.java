/*
 * Pairs the browser's view and presenter, both of which can reset the current node selection.
 */
package com.galtetor.wikimind.presenter;

public interface BrowserContract {
    interface View extends BaseView<Presenter> {
        void resetNodeSelection();
    }

    interface Presenter extends BasePresenter {
        void resetNodeSelection();
    }
}
