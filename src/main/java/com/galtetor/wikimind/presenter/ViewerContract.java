/*
 * Pairs the viewer's view and presenter, which add nothing beyond the base contracts.
 */
package com.galtetor.wikimind.presenter;

public interface ViewerContract {
    interface View extends BaseView<Presenter> {
    }

    interface Presenter extends BasePresenter {
    }
}
