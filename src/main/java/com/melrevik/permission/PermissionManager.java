/*
 * Works out which app permission groups still need the user's consent and then asks for them. One
 * shared instance, created on the first inst() call, filters the fixed PERMISSION list by type. It
 * checks each group's permission strings against what the system has granted, shows a notice
 * dialog, flattens groups into name arrays for the runtime request, and then reads the grant
 * results. Below Android M no runtime check happens; instead, a boolean in SharedPreferences
 * records agreement, and a second stored flag records whether the required-permission notice was
 * shown.
 */
package com.melrevik.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.melrevik.permission.PermissionData.PERMISSION;
import com.melrevik.permission.PermissionData.PERMISSION_TYPE;
import com.melrevik.permission.PermissionDialog.IOnPermissionDialogCallback;

import java.util.ArrayList;

public class PermissionManager {

    /**
     * Name of the preference file and the two boolean keys kept in it; both flags read as false
     * until they are set.
     */
    public static final String SHARED_PREFERENCES_NAME = "brinicle_permission";
    public static final String SHARED_PREFERENCES_SHOW_NOTICE_POPUP = "show_notice_popup";
    public static final String SHARED_PREFERENCES_M_UNDER_AGREE = "m_under_agree";

    private static PermissionManager instance = null;

    /**
     * Candidate groups scanned by getPermissionLIstByType; their order here becomes the order of
     * every type-filtered list.
     */
    PERMISSION[] permissions = new PERMISSION[]{
            PERMISSION.STORAGE,
            PERMISSION.PHONE,
            PERMISSION.CONTACT,
            PERMISSION.LOCATION,
            PERMISSION.MIC,
            PERMISSION.CAMERA,
    };

    /**
     * Filled by the first checkRequiredPermissions call and reused afterwards, so later changes to
     * the permissions array are not picked up.
     */
    ArrayList<PERMISSION> mRequiredPermissionList = null;
    ArrayList<PERMISSION> mSelectivePermissionList = null;

    private PermissionManager() {
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static PermissionManager inst() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * 필수 권한 체크 함수
     *
     * @return 허용되지 않은 필수 퍼미션 리스트 (checkPermissions 결과)
     */
    public ArrayList<PERMISSION> checkRequiredPermissions(final Context context) {
        if (mRequiredPermissionList == null) {
            mRequiredPermissionList = getPermissionLIstByType(PERMISSION_TYPE.TYPE_REQUIRED_PERMISSION);
        }

        if (mRequiredPermissionList == null) {
            return null;
        }

        // Follows checkPermissions semantics: null below M once agreed, the whole required list
        // below M before agreement, and otherwise only the groups not yet granted.
        return checkPermissions(context, mRequiredPermissionList);
    }

    /**
     * 주어진 권한리스트의 권한을 설정하였는지 여부를 검사한다.
     *
     * @param permissionList 검사할 권한 리스트
     * @return 퍼미션을 설정하지 않은 항목만 리스트로 반환한다. 모두 설정하였으면 빈 리스트를 반환한다.
     * Mashmallow 미만에서는 동의한 경우 null, 그외엔 주어진 리스트를 반환한다.
     */
    public ArrayList<PERMISSION> checkPermissions(final Context context, ArrayList<PERMISSION> permissionList) {
        if (context == null || permissionList == null) {
            return null;
        }

        // Below M, permissions are granted at install time, so only the stored agreement flag is
        // consulted. The method returns null once agreed and the untouched input list otherwise.
        // On M and above, the all-granted answer is an empty list instead, so callers must handle
        // both null and empty.
        if (!isMashmallow()) {// Mashmallow 미만
            if(isAgreeForMashmallowUner(context)){
                return null;
            }else{
                return permissionList;
            }
        }

        ArrayList<PERMISSION> list = new ArrayList<>();

        for (PERMISSION p : permissionList) {
            String[] permissions = p.getPermissions();
            if (permissions == null) {
                continue;
            }
            // A group counts as missing as soon as any one of its strings is not granted; the
            // break keeps that group from being added twice.
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    list.add(p);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * 선택권한 중 권한 허용 여부를 하지 않은 항목은 반환한다.
     *
     * @param selectivePermissionList 권한 리스트
     * @return 퍼미션을 설정하지 않은 항목만 리스트로 반환한다. 모두 설정하였으면 빈 리스트를 반환한다.
     */
    public ArrayList<PERMISSION> checkSelectPermissions(final Context context, ArrayList<PERMISSION> selectivePermissionList) {
        if (context == null || selectivePermissionList == null) {
            return null;
        }

        ArrayList<PERMISSION> list = new ArrayList<>();
        for (PERMISSION p : selectivePermissionList) {
            // Entries not typed as selective are skipped even when passed in, so required groups
            // never appear in this result.
            if (p.getType() == null || !p.getType().equals(PERMISSION_TYPE.TYPE_SELECTIVE_PERMISSION)) {
                continue;
            }

            String[] permissions = p.getPermissions();
            if (permissions == null) {
                continue;
            }
            for (String permission : permissions) {
                // Unlike checkPermissions, there is no pre-M branch here; every string goes
                // through ContextCompat.
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    list.add(p);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * PERMISSION중에서 주어진 타입의 PERMISSION 리스트로 반환
     */
    public ArrayList<PERMISSION> getPermissionLIstByType(PERMISSION_TYPE type) {
        ArrayList<PERMISSION> list = new ArrayList<>();
        for (PERMISSION p : permissions) {
            // Groups without a type never match, and a null type argument therefore yields an
            // empty list.
            if (p.getType() == null || !p.getType().equals(type)) {
                continue;
            }
            list.add(p);
        }
        return list;
    }


    /**
     * 안드로이드 앱 권한안내 다이얼로그
     *
     * @param dialogType 권한설명 팝업의 타입
     */
    public PermissionDialog showPermissionNoticePopup(final Context context, int dialogType, ArrayList<PERMISSION> permissionList, IOnPermissionDialogCallback callback) {
        PermissionDialog dlg = new PermissionDialog(context);
        // Neither the back key nor a touch outside the dialog closes it.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);

        dlg.setType(dialogType)
                .addItems(permissionList)
                .setIOnPermissionDialogCallback(callback)
                .build()
                .show();

        // Returned after show() so the caller keeps a handle on the visible dialog.
        return dlg;
    }

    /**
     * 권한 요청 실행
     *
     * @param permissionList 요청할 권한들의 리스트
     */
    public void requestPermission(final Activity activity, ArrayList<PERMISSION> permissionList, int requestCode) {
        // Empty input, or groups that yield no permission names, sends no request at all, so no
        // result callback follows.
        if (permissionList == null || permissionList.size() == 0) {
            return;
        }

        String[] permissions = getPermissionNameArray(permissionList);
        if (permissions == null || permissions.length == 0) {
            return;
        }

        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * 권한 요청 실행(Fragment)
     *
     * @param permissionList 요청할 권한들의 리스트
     */
    public void requestPermission(final Fragment fragment, ArrayList<PERMISSION> permissionList, int requestCode) {
        if (permissionList == null || permissionList.size() == 0) {
            return;
        }

        String[] permissions = getPermissionNameArray(permissionList);
        if (permissions == null || permissions.length == 0) {
            return;
        }

        // The request goes through the hosting activity, so the result is delivered to the
        // activity's onRequestPermissionsResult rather than the fragment's.
        fragment.getActivity().requestPermissions(permissions, requestCode);
    }


    /**
     * 권한의 리스트를 권한명의 배열로 변환 구현
     */
    public String[] getPermissionNameArray(ArrayList<PERMISSION> list) {
        // Returns null rather than an empty array whenever there is nothing to request.
        if (list == null || list.size() == 0) {
            return null;
        }

        ArrayList<String> nameList = new ArrayList<>();
        for (PERMISSION p : list) {
            if (p == null) {
                continue;
            }
            String[] permissions = p.getPermissions();
            if (permissions == null || permissions.length == 0) {
                continue;
            }
            // Names are appended in list order and duplicates are kept. For example, a group with
            // two names followed by a group with one name gives a three-entry array in that order.
            for (String permission : permissions) {
                nameList.add(permission);
            }
        }

        if (nameList.size() == 0) {
            return null;
        }

        String[] permissions = new String[nameList.size()];
        nameList.toArray(permissions);

        return permissions;
    }

    /**
     * Returns true unless some reported result is a denial, and false for null or empty
     * permissions.
     */
    public boolean isPermissionResults(String[] permissions, int[] grantResults) {
        if (permissions == null || permissions.length == 0) {
            return false;
        }

        boolean result = true;
        for (int i = 0; i < permissions.length; i++) {
            // 결과가 없는 항목은 건너뛰고, 거부된 항목이 있으면 false
            if (grantResults != null
                    && grantResults.length > i
                    && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Three permissions with grantResults {GRANTED, DENIED} stop here at index 1 and
                // give false. With {GRANTED} alone, or with null results, the unreported entries
                // are skipped and the answer is true.
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * 권한필수용 팝업을 보여준적이 있는지 확인
     */
    public boolean isShownRequiredNoticePopup(final Context context) {
        SharedPreferences preferences;
        preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(SHARED_PREFERENCES_SHOW_NOTICE_POPUP, false);
    }

    /**
     * 권한필수용 팝업을 보여준적이 있다고 SharedPreferences에 설정한다.
     */
    public void setShownRequiredNoticePopup(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(SHARED_PREFERENCES_SHOW_NOTICE_POPUP, true);
        // commit writes synchronously, so the flag is stored before this method returns.
        edit.commit();
    }

    /**
     * Reads the pre-M agreement flag that checkPermissions depends on; it stays false until
     * setAgreeForMashmallowUner has run.
     */
    public boolean isAgreeForMashmallowUner(final Context context) {
        SharedPreferences preferences;
        preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(SHARED_PREFERENCES_M_UNDER_AGREE, false);
    }

    /**
     * After this runs, checkPermissions returns null on devices below M.
     */
    public void setAgreeForMashmallowUner(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(SHARED_PREFERENCES_M_UNDER_AGREE, true);
        edit.commit();
    }

    /**
     * Mashmallow 이상인지 여부 반환
     */
    public static boolean isMashmallow() {
        // M is API level 23, the first level where runtime permission checks apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }


    public interface IOnPermissionManagerCallback {
        void onComplete();

        void onCancel();
    }

}
