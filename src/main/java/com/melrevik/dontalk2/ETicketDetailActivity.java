package com.melrevik.dontalk2;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.domains.ETicketInfo;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.store.DontalkStoreService;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.google.gson.Gson;

import java.util.Locale;

/**
 * Shows the e-ticket for the "eTicketId" extra. The last received ticket JSON is cached in the
 * "eticket" preferences under that id, shown at once, then refreshed when online.
 */
public class ETicketDetailActivity extends BaseFragmentActivity {
	
	ImageView mETicketImageView;
	View mETicketStateLayout;
	View mEticketStateImageView;
	View mETicketStateMessageView;
	View mEticketErrorLayout;
	View mEticketErrorImageView;
	TextView mEticketErrorMessage;
	View mButtonView;
	TextView mButtonTextView;
	View mProgressBar;
	Gson mGson;
	
	String mETicketId = null;
	ETicketInfo mETicketInfo = null;
	
	static final int BOTTOM_BUTTON_STATE_NONE = -1;
	static final int BOTTOM_BUTTON_STATE_SAVE = 0;
	static final int BOTTOM_BUTTON_STATE_REFRESH = 1;
	
	int mBottomButtonState = BOTTOM_BUTTON_STATE_NONE;
	
	/**
	 * Set in onDestroy. Every async callback checks it before touching views.
	 */
	boolean mDestroyed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dontalk_eticket_detail_layout);
		
		mProgressBar = findViewById(R.id.custom_progressbar);
		
		mGson = new Gson();
		
		// 파라미터 세팅
		mETicketId = getIntent().getStringExtra("eTicketId");
		// 파라미터가 없음 즉시 종료
		if(mETicketId == null)
		{
			finish();
			return;
		}
		
		// ImageView 저장, 각각의 상태별 레이아웃 저장, 에러메시지를 출력할 텍스트뷰 저장
		mETicketImageView = (ImageView)findViewById(R.id.iv_dontalk_eticket_detail_image);
		mETicketStateLayout = findViewById(R.id.rl_dontalk_eticket_detail_over);
		mEticketStateImageView = findViewById(R.id.view_dontalk_eticket_detail_over_image);
		mETicketStateMessageView = findViewById(R.id.tv_dontalk_eticket_detail_over_message);
		mEticketErrorLayout = findViewById(R.id.ll_dontalk_eticket_detail_error);
		mEticketErrorImageView = findViewById(R.id.view_dontalk_eticket_detail_error_image);
		mEticketErrorMessage = (TextView)findViewById(R.id.tv_dontalk_eticket_detail_error_message);
		mButtonView = findViewById(R.id.rl_dontalk_eticket_detail_button);
		mButtonTextView = (TextView)findViewById(R.id.tv_dontalk_eticket_detail_button_text);
		
		
		// 버튼 이벤트 리스너 설정
		mButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// 따닥 클릭 설정
				if(!Global.canClick()) {
					return ;
				}
				
				// 사용 가능한 티켓이 아닌가?
				if(mETicketInfo != null && mETicketInfo.getEticketStatus() != 1)
				{
					// 아무 행동하지 않음
					return;
				}
				
				// 현재 버튼이 아무 상태도 가지고 있지 않은 상태인가?
				// 데이터를 수신하지 못하여 티켓 정보가 없는 상태 또는 예외 상황
				if(mBottomButtonState == BOTTOM_BUTTON_STATE_NONE)
				{
					// 아무 행동하지 않음
					return ;
				}
				
				// 이미지를 저장할 수 있는 상태인가?
				else if(mBottomButtonState == BOTTOM_BUTTON_STATE_SAVE)
				{
					// 저장 가능한 상태인 경우에만 저장가능
					if(mETicketInfo != null)
					{
						String url = mETicketInfo.getDownloadUrl();
						// The file name is the URL's last path segment plus ".jpg", e.g.
						// ".../abc.png" → "abc.png.jpg".
						String fileName = Uri.parse(url).getLastPathSegment();
						
						mProgressBar.setVisibility(View.VISIBLE);
						// 티켓이미지를 저장시킨다.
						Global.saveFile(ETicketDetailActivity.this, mETicketInfo.getDownloadUrl(), fileName + ".jpg", new Global.Response() {
							@Override
							public void onSuccess() {
								
								// 액티비티가 죽었는가?
								if(mDestroyed) {
									// 아무 행동하지 않는다
									return;
								}
								
								mProgressBar.setVisibility(View.GONE);
							}
							@Override
							public void onFail() {
								
								// 액티비티가 죽었는가?
								if(mDestroyed) {
									// 아무 행동하지 않는다
									return;
								}
								
								mProgressBar.setVisibility(View.GONE);

							}
						});
					}
					// 티켓 정보가 없음 아무 행동도 하지 않음
					return ;
				}
				// 새로고침 가능한 상태인가?
				else if(mBottomButtonState == BOTTOM_BUTTON_STATE_REFRESH)
				{
					// 네트워크 연결이 온라인 상태인가?
					if(Global.isNetworkAvailable(ETicketDetailActivity.this))
					{
						// ETicketInfo 수신을 재시도
						updateETicketInfo();
					}
					// 오프라인 상태이면 아무 행동도 하지않음
					return ;
				}
			}
		});
		
		// 타이틀 변경
		((TextView)findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.dontalk_eticket_title));
		// 타이틀 바의 백버튼 이벤트 리스너 설정
		View leftBtn = findViewById(R.id.view_dontalk_title_bar_back);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 기존에 저장된 ETicketInfo가 있는가?
		// 저장된 티켓이 있을경우 바로 처리
		String savedETicketJson = getSharedPreferences("eticket",0).getString(mETicketId, null);
		if(savedETicketJson != null)
		{
			try
			{
				// A parse failure leaves mETicketInfo null, which is treated like having no cache.
				mETicketInfo = mGson.fromJson(savedETicketJson, ETicketInfo.class);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			// 저장된 티켓 정보를 이용해서 이미지 설정
			if(mETicketInfo != null) {
				setETicketWithInfo();
			}
		}
		
		// 네트워크 연결이 가능한 상태인가?
		if(Global.isNetworkAvailable(this))
		{
			updateETicketInfo();
		} else if(mETicketInfo == null) {
			setETicketStateNetworkError();
		}
	}
	
	/**
	 * 액티비티가 소멸되면서 mDestroyed를 true로 세팅한다.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
	}
	
	/**
	 * 서버에서 Eticket 정보를 수신
	 */
	void updateETicketInfo()
	{
		DontalkStoreService.inst().requestGetETicketInfo(
				ETicketDetailActivity.this,
				mETicketId,
				new DontalkStoreService.IOnGetETicketInfo() {
					@Override
					public void onSuccess(ETicketInfo eTicketInfo) {
						
						// 액티비티가 죽었는지 체크
						if(mDestroyed)
						{
							return ;
						}
						
						// 티켓 정보를 Json화 후 로컬에 저장
						String resultJson = mGson.toJson(eTicketInfo);
						// The ticket is stored before it is displayed, so the next offline open
						// can show it.
						getSharedPreferences("eticket",0).edit().putString(mETicketId, resultJson).commit();
						// 티켓 정보를 저장
						mETicketInfo = eTicketInfo;
						// 티켓 정보를 이용해서 표시 형태를 변경
						setETicketWithInfo();

					}
					@Override
					public void onFailure(String msg) {
						
						// 액티비티가 죽었는지 체크
						if(mDestroyed)
						{
							return ;
						}
						
						// 티켓정보가 로컬에도 없는 상태인가?
						if(mETicketInfo == null)
						{
							// 알수 없는 에러 표시
							setETicketStateUnknownError();
							
						}
					}
				});
	}
	
	/**
	 * 네트워크 에러 표시
	 */
	void setETicketStateNetworkError()
	{
		mButtonTextView.setText(getString(R.string.refresh));
		mBottomButtonState = BOTTOM_BUTTON_STATE_REFRESH;
		
		mEticketErrorLayout.setVisibility(View.VISIBLE);
		mEticketErrorImageView.setBackgroundResource(R.drawable.bg_sticon_bomb_23);
		mEticketErrorMessage.setText(getString(R.string.dontalk_eticket_detail_network_error));
	}
	
	/**
	 * 알수 없는 에러 표시
	 */
	void setETicketStateUnknownError()
	{
		mButtonTextView.setText(getString(R.string.refresh));
		mBottomButtonState = BOTTOM_BUTTON_STATE_REFRESH;
		
		mEticketErrorLayout.setVisibility(View.VISIBLE);
		mEticketErrorImageView.setBackgroundResource(R.drawable.bg_sticon_bomb_12);
		mEticketErrorMessage.setText(getString(R.string.dontalk_eticket_detail_unknown_error));
	}
	
	/**
	 * 티켓정보를 이용해서 표시 형태와 버튼등을 재구성한다.
	 */
	void setETicketWithInfo()
	{
		if(mETicketInfo == null) {
			return ;
		}
		
		// 에러 표시 레이아웃 감추기
		mEticketErrorLayout.setVisibility(View.GONE);
		
		// 다운로드를 통하여 이미지를 설정
		ImageFetcher.loadImageWithUrl(
				mETicketImageView,
				mETicketInfo.getDownloadUrl(),
				-1,
				-1,
				false,
				new ImageWorker.IDownloadDrawableCallback() {
				
					@Override
					public void onCacheHitFailed() {
						// 완전히 새롭게 다운로드 받은 상태
						
					}

					@Override
					public void onSuccess(BitmapDrawable drawable, boolean fromCache) {
						
						// 액티비티가 죽었는지 체크
						if(mDestroyed)
						{
							return ;
						}
						 
						// 화면 크기 측정
						int widthPixel = Global.getScreenWidth(ETicketDetailActivity.this);
						// 이미지의 비율을 기반으로 새롭게 이미지 크기 계산
						int heightPixel = drawable.getIntrinsicHeight() * widthPixel / drawable.getIntrinsicWidth();
						
						// ImageView의 크기를 조작한다.
						LinearLayout.LayoutParams imageLayoutParams = (android.widget.LinearLayout.LayoutParams) mETicketImageView.getLayoutParams();
						imageLayoutParams.width = widthPixel;
						imageLayoutParams.height = heightPixel;
						mETicketImageView.setLayoutParams(imageLayoutParams);
						
						// ImageView에 Drawable을 설정한다.
						ImageUtils.setBackground(mETicketImageView, drawable);
						
						
					}
					
					@Override
					public void onFailure(int failureType) {
							
						// 액티비티가 죽었는지 체크
						if(mDestroyed)
						{
							return ;
						}
						
						// 네트워크 접속이 가능한가?
						if(Global.isNetworkAvailable(ETicketDetailActivity.this))
						{
							// 데이터에 문제가 있으므로 알수없는 에러로 처리
							setETicketStateUnknownError();
						}
						else
						{
							// 네트워크 에러로 설정
							setETicketStateNetworkError();
						}
					}
					
			});
		// 저장 버튼 활성화
		mButtonTextView.setText(getString(R.string.save));
		mBottomButtonState = BOTTOM_BUTTON_STATE_SAVE;
		
		// 한국어 로케일이 아닌지 확인
		boolean isEnglish = "ko".equals(Locale.getDefault().getLanguage()) == false? true : false;
		
		// 버튼 텍스트색 변경
		mButtonTextView.setTextColor(Color.parseColor("#424445"));
		mETicketStateMessageView.setVisibility(View.GONE);
		
		// 상태에 맞는 메시지 변경
		switch(mETicketInfo.getEticketStatus()){
			// 티켓 사용가능 및 그 외 상태 -> 티켓이 그대로 보이게 됨
			default:
				// 버튼 텍스트 색 변경
				mButtonTextView.setTextColor(Color.parseColor("#ffffff"));
				// 상태 레이아웃 감춤
				mETicketStateLayout.setVisibility(View.GONE);
				break;
			// 사용완료된 티켓
			case 2:
				mETicketStateLayout.setVisibility(View.VISIBLE);
				if(!isEnglish)
					mEticketStateImageView.setBackgroundResource(R.drawable.state_used);
				else
					mEticketStateImageView.setBackgroundResource(R.drawable.state_used_eng);
				break;
			// 기간만료 티켓
			case 3:
				mETicketStateLayout.setVisibility(View.VISIBLE);
				mETicketStateMessageView.setVisibility(View.VISIBLE);
				if(!isEnglish)
					mEticketStateImageView.setBackgroundResource(R.drawable.state_end);
				else
					mEticketStateImageView.setBackgroundResource(R.drawable.state_end_eng);
				break;
			// 환불된 티켓
			case 4:
				mETicketStateLayout.setVisibility(View.VISIBLE);
				if(!isEnglish)
					mEticketStateImageView.setBackgroundResource(R.drawable.state_cancel);
				else
					mEticketStateImageView.setBackgroundResource(R.drawable.state_cancel_eng);
				break;
				
		}
	}
}
