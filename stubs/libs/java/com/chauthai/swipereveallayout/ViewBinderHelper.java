/* A small stand-in for SwipeRevealLayout, written for this project because no registry here serves it. */
package com.chauthai.swipereveallayout;

/** Remembers which id is open, keeps at most one row open and restores a row's state on bind. */
public class ViewBinderHelper {
    private String openId;
    private SwipeRevealLayout openLayout;

    public void bind(SwipeRevealLayout layout, String id) {
        layout.binder = null;
        layout.id = id;
        if (id.equals(openId)) {
            layout.open(false);
            openLayout = layout;
        } else {
            layout.close(false);
        }
        layout.binder = this;
    }

    void opened(SwipeRevealLayout layout) {
        if (openLayout != null && openLayout != layout && openLayout.id.equals(openId)) openLayout.close(true);
        openId = layout.id;
        openLayout = layout;
    }

    void closed(SwipeRevealLayout layout) {
        if (layout.id.equals(openId)) {
            openId = null;
            openLayout = null;
        }
    }
}
