/*
 * Marker view for the settings screen; it adds nothing to MvpView.
 */
package com.renladex.instafreebie.modules.settings;

import com.renladex.instafreebie.base.MvpView;

public interface SettingsMvpView extends MvpView {
}
