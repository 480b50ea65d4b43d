/*
 * Builds a permission explanation dialog entirely in code, with no layout resource. Callers chain
 * setType, addItems and setIOnPermissionDialogCallback, then call build() before show(), since
 * only build() creates the views and sets the content. The type decides the message text and
 * whether a Settings button appears. Each button only forwards to the callback, which must dismiss
 * the dialog itself. Items keep insertion order without duplicates.
 */
package com.melrevik.permission;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melrevik.permission.PermissionData.PERMISSION;
import com.melrevik.permission.PermissionData.PERMISSION_TYPE;

import java.util.ArrayList;

/**
 * 권한안내 다이얼로그
 * 요청할 권한 목록을 보여주고 확인 / 취소 (필수 권한이면 설정) 버튼을 제공한다.
 * setType() 의 값은 PERMISSION_TYPE.ordinal() (0 : 필수, 1 : 선택)
 */
public class PermissionDialog extends Dialog {

    /**
     * Defaults to the required type, so a dialog whose setType is never called shows the Settings
     * button.
     */
    private int mType = PERMISSION_TYPE.TYPE_REQUIRED_PERMISSION.ordinal();
    private final ArrayList<PERMISSION> mItems = new ArrayList<>();
    /**
     * When left null, every button does nothing and the dialog stays open unless it can be
     * cancelled.
     */
    private IOnPermissionDialogCallback mCallback = null;

    public PermissionDialog(Context context) {
        super(context);
        // Must come before any content is set, since Dialog rejects window features requested
        // after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * build() treats any value other than 0 as selective, not just 1.
     */
    public PermissionDialog setType(int type) {
        mType = type;
        return this;
    }

    public PermissionDialog addItems(ArrayList<PERMISSION> permissionList) {
        if (permissionList == null) {
            return this;
        }
        for (PERMISSION p : permissionList) {
            // Null and repeated entries are skipped, including across several addItems calls.
            if (p != null && !mItems.contains(p)) {
                mItems.add(p);
            }
        }
        return this;
    }

    public PermissionDialog setIOnPermissionDialogCallback(IOnPermissionDialogCallback callback) {
        mCallback = callback;
        return this;
    }

    /**
     * 설정된 타입과 항목으로 다이얼로그 화면을 구성한다.
     */
    public PermissionDialog build() {
        Context context = getContext();
        boolean required = mType == PERMISSION_TYPE.TYPE_REQUIRED_PERMISSION.ordinal();
        int pad = dp(20);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, dp(8));

        TextView title = new TextView(context);
        title.setText("Permissions");
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);

        TextView message = new TextView(context);
        message.setText(required
                ? "Dontalk needs the following permissions."
                : "This feature needs the following permissions.");
        message.setTextColor(Color.DKGRAY);
        message.setPadding(0, dp(8), 0, dp(8));
        root.addView(message);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (PERMISSION p : mItems) {
            TextView name = new TextView(context);
            name.setText(p.getTitle());
            name.setTextColor(Color.BLACK);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setPadding(0, dp(6), 0, 0);
            list.addView(name);

            TextView desc = new TextView(context);
            desc.setText(p.getDescription());
            desc.setTextColor(Color.GRAY);
            list.addView(desc);
        }
        // Only the item list scrolls; zero height with weight 1 sizes it from the room left over
        // by the other rows.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // With end gravity the buttons line up at the end edge in the order Settings, Cancel, OK.
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, dp(12), 0, 0);

        if (required) {
            buttons.addView(makeButton(context, "Settings", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        mCallback.onMoveToSetting(PermissionDialog.this);
                    }
                }
            }));
        }
        // Cancel and OK take their labels from platform string resources and follow the device
        // language, while the other texts are fixed English.
        buttons.addView(makeButton(context, context.getString(android.R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onCancel(PermissionDialog.this);
                }
            }
        }));
        buttons.addView(makeButton(context, context.getString(android.R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onOk(PermissionDialog.this);
                }
            }
        }));
        root.addView(buttons);

        setContentView(root);
        return this;
    }

    private Button makeButton(Context context, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Converts density-independent pixels to whole pixels for this display, truncating; for
     * example, 20 at density 1.5 gives 30.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    /**
     * Each method receives the dialog so the handler can dismiss it; the dialog never dismisses
     * itself on a button press.
     */
    public interface IOnPermissionDialogCallback {
        void onOk(PermissionDialog permissionDialog);

        void onCancel(PermissionDialog permissionDialog);

        void onMoveToSetting(PermissionDialog permissionDialog);
    }
}
