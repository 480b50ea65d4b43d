package com.melrevik.permission;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.melrevik.permission.PermissionData.PERMISSION;

import java.util.ArrayList;

/**
 * 선택 권한 요청을 지원하는 support Fragment
 * support-v4 19.1.0 의 Fragment 에는 requestPermissions 가 없으므로 Activity 를 통해 요청한다.
 * - PermissionActivity 위에 있으면 Activity 의 checkSelectPermission 에 맡긴다.
 * - 그 외 Activity 에서는 결과가 Fragment 로 전달되지 않으므로, 시스템 권한 창이 닫히고
 *   onResume 될 때 실제 허용 상태를 다시 검사하여 결과를 전달한다.
 */
public class PermissionFragment extends Fragment {

    static final int REQUEST_SELECT_PERMISSION_FRAGMENT = 20002;

    private PermissionListener mPendingListener = null;
    private ArrayList<PERMISSION> mPendingList = null;

    public void checkSelectPermission(ArrayList<PERMISSION> permissionList, final PermissionListener listener) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (activity instanceof PermissionActivity) {
            ((PermissionActivity) activity).checkSelectPermission(permissionList, listener);
            return;
        }

        final ArrayList<PERMISSION> deniedList = PermissionActivity.getDeniedPermissions(activity, permissionList);
        if (deniedList.size() == 0) {
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }

        PermissionActivity.showSelectPermissionPopup(activity, deniedList, REQUEST_SELECT_PERMISSION_FRAGMENT,
                listener, new Runnable() {
                    @Override
                    public void run() {
                        mPendingListener = listener;
                        mPendingList = deniedList;
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        PermissionListener listener = mPendingListener;
        ArrayList<PERMISSION> list = mPendingList;
        mPendingListener = null;
        mPendingList = null;
        if (listener == null || getActivity() == null) {
            return;
        }

        if (PermissionActivity.getDeniedPermissions(getActivity(), list).size() == 0) {
            listener.onComplete();
        } else {
            listener.onDeny();
        }
    }
}
