package com.melrevik.permission;

/**
 * 선택 권한 요청 결과 (PermissionActivity / PermissionFragment.checkSelectPermission)
 */
public interface PermissionListener {

    /**
     * 요청한 권한이 모두 허용됨
     */
    void onComplete();

    /**
     * 시스템 권한 요청에서 하나 이상 거부됨
     */
    void onDeny();

    /**
     * 권한안내 팝업에서 취소함
     */
    void onCancel();
}
