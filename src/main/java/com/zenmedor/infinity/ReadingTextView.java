/*
 * A TextView for book text that blocks copy and cut through the context menu, keyboard shortcuts
 * and accessibility actions, while still allowing text to be selected.
 */
package com.zenmedor.infinity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

final class ReadingTextView extends TextView {
    ReadingTextView(Context context) {
        super(context);
    }

    // Only "select all" is handled; every other context menu action is swallowed.
    @Override
    public boolean onTextContextMenuItem(int id) {
        return id == android.R.id.selectAll ? super.onTextContextMenuItem(id) : true;
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        // Ctrl or Meta with C or X is reported as handled and dropped; every other shortcut passes
        // through.
        if ((event.isCtrlPressed() || event.isMetaPressed()) &&
                (keyCode == KeyEvent.KEYCODE_C || keyCode == KeyEvent.KEYCODE_X)) {
            return true;
        }
        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action == AccessibilityNodeInfo.ACTION_COPY ||
                action == AccessibilityNodeInfo.ACTION_CUT) {
            // Returning false reports copy or cut as not performed, so the text is never placed on
            // the clipboard.
            return false;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Removing the actions from the node info stops accessibility services from offering copy
        // or cut at all.
        info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_COPY);
        info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CUT);
    }
}
