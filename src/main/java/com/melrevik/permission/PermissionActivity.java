/*
 * Runs a permission request for a feature. checkSelectPermission finds which PERMISSION groups are
 * not yet granted and calls onComplete at once if there are none; otherwise it shows
 * PermissionDialog with the denied groups. Pressing OK stores the listener just before the system
 * request, so onRequestPermissionsResult can pass the outcome to it for request code 20001. The
 * static helpers are package-level so PermissionFragment can reuse the denial check, popup and
 * name conversion with its own request code. Only one pending listener is held, so a newer request
 * replaces an older one.
 */
package com.melrevik.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import com.melrevik.permission.PermissionData.PERMISSION;
import com.melrevik.permission.PermissionData.PERMISSION_TYPE;
import com.melrevik.permission.PermissionDialog.IOnPermissionDialogCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * 선택 권한 요청을 지원하는 FragmentActivity
 * checkSelectPermission() : 권한안내 팝업 -> 시스템 권한 요청 -> PermissionListener 로 결과 전달
 */
public class PermissionActivity extends FragmentActivity {

    /**
     * Only results carrying this code reach the listener; results with any other code are ignored
     * here.
     */
    static final int REQUEST_SELECT_PERMISSION = 20001;

    /**
     * Set only when the user presses OK in the popup, and cleared as soon as a matching result
     * arrives.
     */
    private PermissionListener mPermissionListener = null;

    /**
     * 주어진 권한이 모두 허용되어 있으면 바로 onComplete(),
     * 아니면 권한안내 팝업을 보여준 뒤 시스템 권한 요청을 한다.
     */
    public void checkSelectPermission(ArrayList<PERMISSION> permissionList, final PermissionListener listener) {
        // Empty when every group is already granted or the SDK is below M, which leads to the
        // immediate onComplete below.
        ArrayList<PERMISSION> deniedList = getDeniedPermissions(this, permissionList);
        if (deniedList.size() == 0) {
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }

        showSelectPermissionPopup(this, deniedList, REQUEST_SELECT_PERMISSION, listener, new Runnable() {
            @Override
            public void run() {
                // The listener is stored only at the moment of the system request; after Cancel or
                // Settings it is never stored, and onCancel comes straight from the popup.
                mPermissionListener = listener;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQUEST_SELECT_PERMISSION) {
            return;
        }

        // Cleared before notifying, so a later result, or a new request started from the callback,
        // does not reach this listener again.
        PermissionListener listener = mPermissionListener;
        mPermissionListener = null;
        if (listener == null) {
            return;
        }

        if (grantResults == null || grantResults.length == 0) {
            // 요청이 중단됨 (결과 없음)
            listener.onCancel();
            return;
        }

        // One non-granted entry is enough for onDeny; for example, LOCATION asks for fine and
        // coarse location, and granting only coarse still ends in onDeny.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                listener.onDeny();
                return;
            }
        }
        listener.onComplete();
    }

    /**
     * 주어진 권한 리스트 중 허용되지 않은 항목의 리스트 (모두 허용이면 빈 리스트)
     * Mashmallow 미만은 설치시 허용되므로 항상 빈 리스트
     */
    static ArrayList<PERMISSION> getDeniedPermissions(Context context, ArrayList<PERMISSION> permissionList) {
        ArrayList<PERMISSION> list = new ArrayList<>();
        // A null context or list also gives the empty list, which callers treat as everything
        // granted.
        if (context == null || permissionList == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return list;
        }

        for (PERMISSION p : permissionList) {
            // Null entries and groups already added are skipped, so a list holding CAMERA twice
            // gives CAMERA once.
            if (p == null || list.contains(p)) {
                continue;
            }
            // A group counts as denied when any one of its names is not granted; the break stops
            // at the first such name.
            for (String permission : p.getPermissions()) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    list.add(p);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * 선택 권한 안내 팝업을 띄우고, 확인시 beforeRequest 실행 후 activity 로 시스템 권한 요청을 한다.
     * 취소 (또는 설정 이동) 시 listener.onCancel()
     */
    static void showSelectPermissionPopup(final Activity activity, final ArrayList<PERMISSION> deniedList,
                                          final int requestCode, final PermissionListener listener,
                                          final Runnable beforeRequest) {
        PermissionDialog dlg = new PermissionDialog(activity);
        // Back and outside touches cannot close the popup, so it closes only through one of its
        // buttons.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);

        // The selective type makes the dialog show only Cancel and OK, without the Settings
        // button.
        dlg.setType(PERMISSION_TYPE.TYPE_SELECTIVE_PERMISSION.ordinal())
                .addItems(deniedList)
                .setIOnPermissionDialogCallback(new IOnPermissionDialogCallback() {
                    @Override
                    public void onOk(PermissionDialog permissionDialog) {
                        permissionDialog.dismiss();

                        // beforeRequest runs before requestPermissions, so the caller has stored
                        // its listener by the time the result can arrive.
                        if (beforeRequest != null) {
                            beforeRequest.run();
                        }
                        // Requests the names of all denied groups at once without repeats; CAMERA
                        // plus MIC_FOR_CAMCODER asks for CAMERA and RECORD_AUDIO.
                        activity.requestPermissions(getPermissionNames(deniedList), requestCode);
                    }

                    @Override
                    public void onCancel(PermissionDialog permissionDialog) {
                        permissionDialog.dismiss();

                        if (listener != null) {
                            listener.onCancel();
                        }
                    }

                    @Override
                    public void onMoveToSetting(PermissionDialog permissionDialog) {
                        permissionDialog.dismiss();

                        // Opens this app's details screen in system settings; no result comes back
                        // from there, so the caller gets onCancel.
                        Intent appIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        appIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        appIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(appIntent);

                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .build()
                .show();
    }

    /**
     * 권한 리스트를 중복 없는 권한명 배열로 변환
     */
    static String[] getPermissionNames(ArrayList<PERMISSION> permissionList) {
        // LinkedHashSet keeps names in the order they are first seen and drops names shared by
        // several groups.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (PERMISSION p : permissionList) {
            for (String permission : p.getPermissions()) {
                names.add(permission);
            }
        }
        return names.toArray(new String[names.size()]);
    }
}
