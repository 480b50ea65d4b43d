/*
 * Shows the finished-backup screen. The constructor copies the BackupData fields into the fragment
 * arguments as raw strings, and onCreateView reads them back. It formats both dates through
 * formatDate and the size through FileInfoManager, and shows a dash for any missing value. The
 * title-bar back view and the close button share one listener that pops the top back-stack entry.
 */
package com.melrevik.dontalk2.backup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.BackupData;
import com.melrevik.dontalk2.file.FileInfoManager;
import com.melrevik.dontalk2.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 백업이 끝났음을 알리고 백업 날짜, 보관 기한, 크기를 보여준다.
 */
public class MessageBackupCompleteFragment extends Fragment {
    /**
     * Argument keys. The values are stored as the server's raw strings and are parsed only when
     * the view is built.
     */
    static final String ARG_CREATED = "created";
    static final String ARG_EXPIRE = "expire";
    static final String ARG_FILE_SIZE = "fileSize";

    public MessageBackupCompleteFragment() {
    }

    /**
     * A null backup still sets an empty Bundle, so onCreateView finds null for every key and shows
     * "-" in each field.
     */
    public MessageBackupCompleteFragment(BackupData backup) {
        Bundle args = new Bundle();
        if (backup != null) {
            args.putString(ARG_CREATED, backup.created);
            args.putString(ARG_EXPIRE, backup.expire);
            args.putString(ARG_FILE_SIZE, backup.fileSize);
        }
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wibeetalk_backup_complete_view, container, false);
        // Setting even a null listener makes the root view clickable, so touches do not fall
        // through to views underneath this screen.
        view.setOnClickListener(null);

        TextView title = (TextView) view.findViewById(R.id.tv_dontalk_title_bar_text);
        title.setText(getString(R.string.wibeetalk_backup_complete_title));

        View back = view.findViewById(R.id.view_dontalk_title_bar_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(mCloseClickListener);

        TextView date = (TextView) view.findViewById(R.id.tv_wibeetalk_backup_complete_date);
        TextView expire = (TextView) view.findViewById(R.id.tv_wibeetalk_backup_complete_expire);
        TextView size = (TextView) view.findViewById(R.id.tv_wibeetalk_backup_complete_file_size);
        view.findViewById(R.id.tv_wibeetalk_backup_complete_close_btn).setOnClickListener(mCloseClickListener);

        // Arguments are null-checked because the no-argument constructor sets none.
        Bundle args = getArguments();
        String created = args != null ? args.getString(ARG_CREATED) : null;
        String expired = args != null ? args.getString(ARG_EXPIRE) : null;
        String fileSize = args != null ? args.getString(ARG_FILE_SIZE) : null;

        date.setText(formatDate(created));
        expire.setText(formatDate(expired));
        // A missing size shows "-", like the dates.
        size.setText(fileSize != null ? FileInfoManager.inst().getFileSizeFormatString(Global.Long(fileSize)) : "-");

        return view;
    }

    /**
     * Returns false, so back is not consumed here; this screen has nothing to confirm.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * 서버 날짜 (yyyy-MM-dd HH:mm:ss, KST) 를 사용자 설정 형식으로 바꾼다.
     */
    String formatDate(String value) {
        if (value == null || value.length() == 0) {
            return "-";
        }

        // Uses the BackupData pattern with a fixed UTC+9 zone, so the server value is read as
        // UTC+9 wall time whatever the device zone is. Utils.getDisplayDate then renders it in the
        // user's chosen style.
        SimpleDateFormat sdf = new SimpleDateFormat(BackupData.BACKUP_DATE_FORMAT, Locale.KOREA);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
        try {
            Date date = sdf.parse(value);
            return Utils.getDisplayDate(getActivity(), date, Utils.DATE_STYLE_USER_SETTING_DATE_AND_TIME);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On a parse failure the raw server string is shown instead of "-", so a value in an
        // unexpected format stays visible.
        return value;
    }

    final View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps refused by Global.canClick are ignored.
            if (!Global.canClick()) {
                return;
            }
            // After the fragment is detached there is no manager, so a late tap does nothing.
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        }
    };
}
