/*
 * Implements logout for the settings screen by wiping stored session data through AppUtils: the
 * user id, email and changed-book id are blanked, the token is set to null and the sort order is
 * reset to zero.
 */
package com.renladex.instafreebie.modules.settings;

import com.renladex.instafreebie.base.MvpPresenter;
import com.renladex.instafreebie.utils.AppUtils;

class SettingsMvpPresenter extends MvpPresenter<SettingsMvpView> {
    private AppUtils utils;

    private SettingsMvpPresenter() {
        utils = new AppUtils();
    }

    static SettingsMvpPresenter getInstance() {
        return new SettingsMvpPresenter();
    }

    void logout() {
        utils.setUserId("");
        utils.setTokenId(null);
        utils.setEmail("");
        utils.storeSortOrder(0);
        utils.setBookWithChangedStatusId("");
    }
}
