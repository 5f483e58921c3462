/*
 * Marker interface with no methods; a presenter attaches only views implementing it.
 */
package com.renladex.instafreebie.base;

public interface MvpView {
}
