/*
 * Builds and sends one currency transfer: the receivers, a reason, an amount, a text message with
 * faces and topics, up to Const.TRANSACT_MAX_PIC_NUM pictures and one optional voice clip. Static
 * starters open it with a transfer type and, optionally, a fixed receiver. Picker screens return
 * their choices through onActivityResult, which writes them into the fields that checkSend and
 * onTransactSendClick later read. A send runs a TransactRequest in a RequestTask; on success the
 * local balance is lowered, a broadcast goes out and a dialog closes the screen. Voice recording
 * is a four-state machine in RecorderListener, driven by Runnables posted on one handler. Picture,
 * receiver and recorder state lives in shared static or singleton holders, which onDestroy resets.
 */
package com.qualatec.android.xdoolii.ui.transact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gl.lib.widget.ImeResizeLayout;

import com.qualatec.android.thirdlib.uploadpic.BitmapCache;
import com.qualatec.android.thirdlib.uploadpic.ImageSelectActivity;
import com.qualatec.android.thirdlib.uploadpic.PhotoActivity;
import com.qualatec.android.thirdlib.uploadpic.UploadBitmap;
import com.qualatec.android.view.RoundProgressBar;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.data.GlobalData;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.GetDepartmentTree;
import com.qualatec.android.xdoolii.request.request.TransactRequest;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.ui.common.ContentTextWatcher;
import com.qualatec.android.xdoolii.ui.common.CustomOKDialog;
import com.qualatec.android.xdoolii.ui.common.Recorder;
import com.qualatec.android.xdoolii.ui.common.WaitDialog;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.transact.face.FacePagerAdapter;
import com.qualatec.android.xdoolii.ui.transact.selection.GambitsSelectActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReasonSelectActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReceiverDeleteActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReceiverSelectActivity;
import com.qualatec.android.xdoolii.umeng.analytics.MobclickAgentUtils;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.FileUtils;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Screen that gathers and sends a transfer. The handlers below post work to the main thread.
 * Picture loading is held through a WeakReference, so queued messages do not keep a closed screen
 * alive.
 */
@SuppressLint("HandlerLeak")
public class TransactActivity extends ParentActivity implements View.OnClickListener, FacePagerAdapter.OnFaceItemClickListener {
    private static final String TAG = "TransactActivity";
    
    /**
     * Present spends the user's own balance (getBL); distribute spends the department balance. The
     * type also picks the title, the receiver picker mode and the account_type in the success
     * broadcast (2 for present, 1 for distribute).
     */
    public static final int TRANSACT_TYPE_PRESENT = 1;
    public static final int TRANSACT_TYPE_DISTRIBUTE = 2;
        
    /**
     * Intent extra keys shared by the static starters and getAndSetView, which reads them back.
     */
    private static final String BUNDLE_KEY_TRANSACT_TYPE = "transact_type";
    private static final String BUNDLE_KEY_TRANSACT_RECEIVER_ID = "transact_receiver_id";
    private static final String BUNDLE_KEY_TRANSACT_RECEIVER_NAME = "transact_receiver_name";
    
    /**
     * Marks "no fixed receiver" in receiverId. The user must then pick receivers, and checkSend
     * uses receiverIds instead.
     */
    private static final int INVALID_ID = -1;
    
    /**
     * Message code for InputHandler. It must differ from 1, which the resize listener uses.
     */
    private static final int MSG_UPDATE_HEADER_DISP = 2;
    
    private ImeResizeLayout mImeResizeLayout;
    
    private TextView receiverRegionTv;
    private TextView reasonTv;
    private TextView currencyNumTv;
    private EditText numEt;
    private EditText contentEt;
    
    /**
     * Built on the first showNumSelectPopWindow call and reused after that.
     */
    private PopupWindow numSelectPopwin;
    
    private RelativeLayout faceViewPagerLayout;
    /**
     * The two edit texts that dispatchTouchEvent checks for focus and for touches.
     */
    private ArrayList<EditText> etList;
    
    private TextView confirmSend;
    
    private GridView picGridview;
    private LinearLayout selectPic;
    private ImageView transactAddImg;
    private SelectedPicGridAdapter selectedPicAdapter;
    
    /**
     * Receiver names and ids as comma-separated lists. onTransactSendClick and
     * buildSpannableString count entries by splitting on ",". null means none are chosen.
     */
    private String receiverNames = null;
    private String receiverIds = null;
    /**
     * reasonNames is shown and handed back to the reason picker, reasonId is sent, and gambitNames
     * is the last chosen topic text inserted into the message.
     */
    private String reasonNames = null;
    private String gambitNames = null;
    private String reasonId = null;
    
//	语音部分
    private LinearLayout savedVoiceBar;
    private TextView savVoicePlayText;
    private TextView savVoicePlay;
    private ImageView onclickVoice;
    private ImageView recordStateImg;
    private TextView recordStateTv;
    private ImageView voiceGradeChangeImg;
    private RelativeLayout voiceAllRegion;
    private View voiceCover;
    private TextView voicePlayTime;
    private RoundProgressBar roundProgressBar; 
    private LinearLayout cancleOrSend;
    /**
     * Fill of the round progress bar, from 0 to 100 during one playback of the recording.
     */
    private int voicePlayProgress = 0; 
    private Recorder recorder;
    /**
     * Every Runnable in this class is posted on this handler, so removeCallbaks on it cancels them
     * all.
     */
    TransactHander handler=new TransactHander(new WeakReference<TransactActivity>(this));
    /**
     * recLen counts seconds in the running recording, saveTime is the length in seconds of the
     * last finished recording, and keptVoiceTime is the length of the clip accepted for sending.
     * playStateTime counts seconds into playback.
     */
    private int recLen;
    private int saveTime;
    private int keptVoiceTime;
    private int playStateTime;
    /**
     * File name of the current recording, made from the current milliseconds plus ".amr". The
     * cancel button deletes it from FileUtils.VOICE_ABS_PATH.
     */
    private String voiceName;
    /**
     * Recording cap in seconds. runnableRecord stops the recorder once recLen reaches it.
     */
    public static final int maxTime = 20;
    /**
     * Full path of the accepted voice clip. sendVoice reads it and save_voice_play plays it.
     */
    private String oldName;
    //录音状态
    private VoiceState voiceState = VoiceState.RECORD;
    /**
     * Names what the next tap on the record image will do. RECORD starts recording, STOP_RECORD
     * ends it, PLAY plays the recording back and STOP_PLAY stops playback.
     */
    private enum VoiceState {
    	RECORD, PLAY, STOP_RECORD, STOP_PLAY
    }
    
    /**
     * One-second recording timer. It shows the seconds left, for example recLen 7 gives 13 left.
     * At recLen == maxTime it stops the recorder itself and moves to PLAY, as a manual stop would.
     * The test is an equality, so it counts on recLen being reset to 0 when a recording starts.
     */
    Runnable runnableRecord = new Runnable() {  
        @Override  
        public void run() {
        	recLen++;
            saveTime = recLen;
            if (recLen == maxTime) {
            	voicePlayTime.setTextColor(getResources().getColor(R.color.color_red));
                voicePlayTime.setText("0:" + maxTime);
                
                recorder.stopRecord();
                
                removeCallbaks(runnableVolume, runnableRecord);
                
                recordStateImg.setImageResource(R.drawable.btn_voice_play);
                recordStateTv.setText(R.string.str_trans_record_btn_play);
                voiceState = VoiceState.PLAY;
                Utils.setVisible(cancleOrSend);
                
                return;
            } else {
            	voicePlayTime.setText(getString(R.string.str_trans_record_remain_time, (maxTime - recLen)));
            	postDelayRecord();
            }
        }
    };
    
    /**
     * One-second playback clock. It formats the elapsed seconds as "0:ss", so 3 gives "3", then
     * "03", then "0:03", and 12 gives "0:12". When playStateTime reaches saveTime it stops
     * playback and ends by not posting itself again.
     */
    Runnable runnablePlay = new Runnable() {  
        @Override  
        public void run() {
        	playStateTime++;
        	StringBuilder playTime = new StringBuilder();
        	playTime.append(playStateTime);
        	if (playTime.length() == 1) {
        		playTime.insert(0, "0");
        	}
        	playTime.insert(0, "0:");
        	
            if (playStateTime == saveTime) {
                recorder.stopPlay();
                
                removeCallbaks(runnableRecord);
                
                recordStateImg.setImageResource(R.drawable.btn_voice_play);
                recordStateTv.setText(R.string.str_trans_record_btn_play);
                voiceState = VoiceState.PLAY;
                
               voicePlayTime.setText(playTime.toString());
               return;
            } else {
            	voicePlayTime.setText(playTime.toString());
            	postDelayPlay();
            }
        }
    };
    
    
    /**
     * Moves the progress ring one step per tick. postDelayCircle spaces the ticks saveTime*10 ms
     * apart, so 100 steps take the clip's full length: saveTime 5 gives 50 ms per step and 5000 ms
     * in all.
     */
    Runnable runnableCircle = new Runnable() {  
        @Override  
        public void run() {
        	voicePlayProgress++;
        	roundProgressBar.setProgress(voicePlayProgress);
        	
            if (voicePlayProgress == 100) {
                removeCallbaks(runnableCircle);
                roundProgressBar.setProgress(0);
            } else {
            	postDelayCircle();
            }
        }
    };
    
    /**
     * Polls the microphone level every 300 ms and picks one of nine volume images by threshold.
     * For example an amplitude of 5 falls under 6 and shows voice_volume3, and 12 or more shows
     * voice_volume8. It runs until removeCallbaks cancels it.
     */
    Runnable runnableVolume = new Runnable() {  
        @Override  
        public void run() {
            int volume = (int) recorder.getAmplitude();
            if (volume < 1) {
            	recordStateImg.setImageResource(R.drawable.voice_volume0);
            } else if (volume < 2) {
                recordStateImg.setImageResource(R.drawable.voice_volume1);
            } else if (volume < 4) {
            	recordStateImg.setImageResource(R.drawable.voice_volume2);
            } else if (volume < 6) {
            	recordStateImg.setImageResource(R.drawable.voice_volume3);
            } else if (volume < 8) {
            	recordStateImg.setImageResource(R.drawable.voice_volume4);
            } else if (volume < 10) {
            	recordStateImg.setImageResource(R.drawable.voice_volume5);
            } else if (volume < 11) {
            	recordStateImg.setImageResource(R.drawable.voice_volume6);
            } else if (volume < 12) {
            	recordStateImg.setImageResource(R.drawable.voice_volume7);
            } else {
            	recordStateImg.setImageResource(R.drawable.voice_volume8);
            }
            postDelayVolume();
        }
    };
    /**
     * Animation frame counter for the kept-voice indicator. It is reset to 1 before each playback,
     * so the first frame shown is 001.
     */
    private int playFrame = 1;
    /**
     * Cycles the indicator through frames 001, 002 and 003 by playFrame % 3 while the recorder is
     * playing. Once playback has ended it rests on frame 003 and stops posting itself.
     */
    Runnable runnableChange = new Runnable() {  
        @Override  
        public void run() {
        	if (!recorder.isPlaying()) {
        		voiceGradeChangeImg.setImageResource(R.drawable.bottle_receiver_voice_node_playing003);
        		
        		removeCallbaks(runnableChange);
        		
        		return;
        	}
        		
   
            switch (playFrame % 3) {
            case 0:
        		voiceGradeChangeImg.setImageResource(R.drawable.bottle_receiver_voice_node_playing003);
            	break;
            
            case 1:
            	voiceGradeChangeImg.setImageResource(R.drawable.bottle_receiver_voice_node_playing001);
            	break;
            	
            case 2:
            	voiceGradeChangeImg.setImageResource(R.drawable.bottle_receiver_voice_node_playing002);
            	break;
            }
            playFrame++;
            
            postDelayChange();
        }
    };
    
    /**
     * Path where the camera is told to save the next photo. onSaveInstanceState keeps it, so if
     * the screen is recreated while the camera is open, the camera result can still find the file.
     */
    private String photoPath = "";

    /**
     * Full display height, compared with the resize layout's height to tell when the soft keyboard
     * takes up room.
     */
    private int screenHeight;
    
    /**
     * Runs keyboard-resize reactions on the main thread through the message queue. Both resize
     * branches act only while mImeResizeLayout.getStatus() is true, and the status is set true
     * after each resize message. Returning false also lets the Handler's own handleMessage run.
     */
    private Handler InputHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case 1: // 输入法区域大小变化
                // arg1 of 1 is the grow case, logged as BIGGER, and it brings the header rows back
                // after a delay.
                if (1 == msg.arg1) {
                	if (mImeResizeLayout.getStatus()) {
                		Utils.logh(TAG, "MSG_RESIZE ImeResizeLayout.BIGGER");
                        updateHeaderItemsVisibility(true);
                    }
                } else if (mImeResizeLayout.getStatus()) {
	                    Rect outRect = new Rect();
                    	getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                    	Utils.logh(TAG, " MSG_RESIZE ... ImeResizeLayout.SMALLER" + mImeResizeLayout.getHeight() + " " + outRect.top + " " + (screenHeight - outRect.top));
                	    // The layout is shorter than the visible area below the status bar, so the
                	    // keyboard holds the rest. The header rows hide only for contentEt,
                	    // leaving room to type, and the face and voice panels always close.
                	    if (mImeResizeLayout.getHeight() < (screenHeight - outRect.top)) {
		                	Utils.logh(TAG, "MSG_RESIZE ... CurFocusEt: " + (getCurrentFocus() == numEt ? "numEt" : "contentEt"));
		                    if (getCurrentFocus() == contentEt) {
		                        updateHeaderItemsVisibility(false);
		                    } else {
		                        updateHeaderItemsVisibility(true);
		                    }
		                    updateFaceVoiceVisibility(false);
                	    }
                }
                    
                mImeResizeLayout.setStatus(true);
            	break;
            
            case MSG_UPDATE_HEADER_DISP:
            	// Delayed half of updateHeaderItemsVisibility(true). It shows the receiver and
            	// amount rows again.
            	Utils.setVisible(findViewById(R.id.transact_menu_receiver), findViewById(R.id.transact_menu_tagnum));
            	break;
            }
            return false;
        }
    });
    
    /**
     * Opens the screen with no fixed receiver, so the user picks receivers.
     */
    public static void startTransactActivityUp(Activity ctx, int type) {
    	startTransactActivityUp(ctx, type, INVALID_ID, "");
    }
    
    /**
     * With a real id, the receiver is fixed: getAndSetView disables receiver editing and checkSend
     * sends only that id.
     */
    public static void startTransactActivityUp(Activity ctx, int type, int id, String name) {
        Intent intent = new Intent(ctx, TransactActivity.class);
        intent.putExtra(BUNDLE_KEY_TRANSACT_TYPE, type);
        intent.putExtra(BUNDLE_KEY_TRANSACT_RECEIVER_ID, id);
        intent.putExtra(BUNDLE_KEY_TRANSACT_RECEIVER_NAME, name);
        ctx.startActivity(intent);
    }
    
    /**
     * Same as the no-receiver starter, but the caller gets RESULT_OK back through showSuccessTip
     * once a send succeeds and its dialog is confirmed.
     */
    public static void startTransactActivityForResult(Activity ctx, int type, int requestCode) {
        Intent intent = new Intent(ctx, TransactActivity.class);
        intent.putExtra(BUNDLE_KEY_TRANSACT_TYPE, type);
        intent.putExtra(BUNDLE_KEY_TRANSACT_RECEIVER_ID, INVALID_ID);
        intent.putExtra(BUNDLE_KEY_TRANSACT_RECEIVER_NAME, "");
        ctx.startActivityForResult(intent, requestCode);
    }


	@Override
	public AnimType getAnimType() {
		return AnimType.ANIM_TYPE_UP_IN;
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", photoPath);
    }

    /**
     * photoPath is restored before the views are built. getAndSetView must run before initPic,
     * because the adapter's update() uses transactAddImg and the handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photoPath", "");
        }
            setContentView(R.layout.activity_transact);
            
            DisplayMetrics metrics = MainApp.getInstance().getGlobalData().getMetrics(this);
            screenHeight = metrics.heightPixels;
            
            getAndSetView();
            
            initPic();
    }
    
    /**
     * Binds the picture grid. Its last cell, at index UploadBitmap.getCreatedCount(), is the "+"
     * cell. Tapping it opens the image picker, and tapping any other cell opens a viewer at that
     * position, which may delete the picture.
     */
    private void initPic() {
    	selectPic = (LinearLayout) findViewById(R.id.transact_menu_selected_pic);
    	picGridview = (GridView) findViewById(R.id.transact_pic_gridview);
    	selectedPicAdapter = new SelectedPicGridAdapter(this);
    	selectedPicAdapter.update();
        picGridview.setAdapter(selectedPicAdapter);
        picGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == UploadBitmap.getCreatedCount()) { // 点击了“+”  
                	startActivityForResult(new Intent(TransactActivity.this, ImageSelectActivity.class), 
            				Const.REQUST_CODE_SELECT_PHOTO);
                } else {
                	Intent intent = new Intent(TransactActivity.this, PhotoActivity.class);
                	intent.putExtra("click_pos", position);
                	startActivityForResult(intent, Const.REQUST_CODE_VIEW_SELECT_PHOTO);
                }
            }
            
        });
    }
    
    /**
     * Clears state that outlives this screen in shared holders: the picture selection, recorded
     * voice files, the receiver selection and any playback. Without this, the next transfer screen
     * would start with this one's choices.
     */
    @Override
    protected void onDestroy() {
    	Utils.logh(TAG, "xxxxxxxxxxxxxxxxxxxx onDestroy ");
    	
    	super.onDestroy();
    	
    	UploadBitmap.clearAllSelect();
    	
    	FileUtils.deleteDir(FileUtils.VOICE_ABS_PATH);
    	
    	DepartMember.getInstance().clearReceiverSelection();
    	
    	 Recorder.getInstance().stopPlay();
    }
    
    /**
     * Finds the views and wires the listeners, reads the launch extras, and fills in the balance,
     * title, receiver and reason.
     */
    private void getAndSetView() {
        mImeResizeLayout = (ImeResizeLayout) findViewById(R.id.transact_resize_layout);
        // The resize callback only packs the resize kind into a message. InputHandler then runs
        // the reaction from the queue.
        mImeResizeLayout.setOnResizeListener(new ImeResizeLayout.OnResizeListener() {      
            public void OnResize(int resize) {
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = resize;
                InputHandler.sendMessage(msg);
            }
        });
        
        transactAddImg = (ImageView) findViewById(R.id.transact_add_img);
        TextView titleTv = (TextView) findViewById(R.id.transact_title);
        
        currencyNumTv = (TextView) findViewById(R.id.transact_currency_num_txt);
        receiverRegionTv = (TextView) findViewById(R.id.transact_receiver_region);
        trasType = getIntent().getIntExtra(BUNDLE_KEY_TRANSACT_TYPE, TRANSACT_TYPE_PRESENT);
        
        receiverId = getIntent().getIntExtra(BUNDLE_KEY_TRANSACT_RECEIVER_ID, INVALID_ID);
    	receiverNames = getIntent().getStringExtra(BUNDLE_KEY_TRANSACT_RECEIVER_NAME);
    	Utils.logh(TAG, "trasType: " + trasType + " receiverId: " + receiverId + " receiverNames: " + receiverNames);
    	titleTv.setText(getTransactTitle(trasType));
        titleTv.requestFocus();
        refreshCurrencyNum();
    	// With no fixed receiver, the region stays clickable and shows the hint or the names. With
    	// a fixed receiver, the add button is hidden and both the region and its sign stop taking
    	// clicks, so the passed receiver can't be swapped.
    	if (receiverId == INVALID_ID) {
    		receiverRegionTv.setClickable(true);
    		refreshReceiverRegion();
    	} else {
    		Utils.setGone(findViewById(R.id.transact_add_receiver));
    		receiverRegionTv.setText(receiverNames);
    		receiverRegionTv.setClickable(false);
            findViewById(R.id.transact_receiver_sign).setClickable(false);
    	}

        reasonTv = (TextView) findViewById(R.id.transact_reason_select);
        refreshReasonRegion();
        
        numEt = (EditText) findViewById(R.id.transact_num_input);
        // Focus on the amount field closes the face and voice panels, since they only feed
        // contentEt.
        numEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Utils.logh(TAG, "FocusChange numEt hasFocus: " + hasFocus);
				if (hasFocus) {
					updateFaceVoiceVisibility(false);
				}
			}
        	
        });
        TextView maxNumTv = (TextView) findViewById(R.id.transact_content_num);
        contentEt = (EditText) findViewById(R.id.transact_content_input);
        // ContentTextWatcher gets the length limit from R.integer.transact_content_max_len and the
        // counter view to update.
        contentEt.addTextChangedListener(new ContentTextWatcher(this, contentEt, maxNumTv, 
        		getResources().getInteger(R.integer.transact_content_max_len)));
        contentEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Utils.logh(TAG, "FocusChange contentEt onFocus changed:" + hasFocus);
			}
        	
        });
        faceViewPagerLayout = (RelativeLayout) findViewById(R.id.transact_face_layout);
        ViewPager vp = (ViewPager) findViewById(R.id.transact_face_view_pager);
        LinearLayout indexLayout = (LinearLayout) findViewById(R.id.transact_face_index_container);
        initFaceLayoutViews(vp, indexLayout);
        
        etList = new ArrayList<EditText>();
        etList.add(numEt);
        etList.add(contentEt);
        
        confirmSend = (TextView) findViewById(R.id.transact_send);
        
        savedVoiceBar = (LinearLayout) findViewById(R.id.transact_menu_saved_voice);
        savVoicePlayText = (TextView) findViewById(R.id.save_voice_play_text);
        savVoicePlay = (TextView) findViewById(R.id.save_voice_play);
        onclickVoice = (ImageView) findViewById(R.id.transact_voice);
        recordStateImg = (ImageView) findViewById(R.id.voice_record_img);
        recordStateTv = (TextView) findViewById(R.id.voice_record_text);
        voiceGradeChangeImg = (ImageView) findViewById(R.id.voice_grade_change_img);
        cancleOrSend = (LinearLayout) findViewById(R.id.voice_choice);
        roundProgressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
        voiceAllRegion = (RelativeLayout) findViewById(R.id.transact_voice_layout);
        voiceCover = findViewById(R.id.voice_cover);
        voicePlayTime = (TextView) findViewById(R.id.voice_time);
        recordStateImg.setOnClickListener(new RecorderListener());
        
        // voice_cancle, voice_send and delete_voice are looked up by id, while the three views
        // below are passed directly. All of them go to this class's onClick.
        setOnClickListenerWrap(this, R.id.voice_cancle, R.id.voice_send, R.id.delete_voice);
        
        setOnClickListenerWrap(this, currencyNumTv, savVoicePlay, transactAddImg);
        
        recorder = Recorder.getInstance();
    }

    /**
     * Shows or hides the voice panel and the face panel together.
     */
    private void updateFaceVoiceVisibility(boolean show) {
    	if (show) {
    		Utils.setVisible(voiceAllRegion, faceViewPagerLayout);
    	} else {
    		Utils.setGone(voiceAllRegion, faceViewPagerLayout);
    	}
    }
    
    /**
     * Showing waits 300 ms through MSG_UPDATE_HEADER_DISP, but hiding is immediate. A hide does
     * not remove a queued show, so a show requested less than 300 ms before a hide still runs
     * after it.
     */
    private void updateHeaderItemsVisibility(boolean show) {
    	if (show) {
            InputHandler.sendMessageDelayed(InputHandler.obtainMessage(MSG_UPDATE_HEADER_DISP), 300);
        } else {
        	Utils.setGone(findViewById(R.id.transact_menu_receiver), findViewById(R.id.transact_menu_tagnum));
        }
    }
    
    /**
     * Drop-down of six fixed amounts (1, 5, 10, 20, 50, 100) under the balance text. The
     * transparent background together with setOutsideTouchable lets a touch outside the window
     * close it.
     */
    private void showNumSelectPopWindow() {
    	if (numSelectPopwin == null) {
			View view = View.inflate(this, R.layout.popwin_transact_numselect, null);
			view.findViewById(R.id.popwin_numselect_1).setOnClickListener(new PopSelectCurrencyOnClickListener(1));
			view.findViewById(R.id.popwin_numselect_5).setOnClickListener(new PopSelectCurrencyOnClickListener(5));
			view.findViewById(R.id.popwin_numselect_10).setOnClickListener(new PopSelectCurrencyOnClickListener(10));
			view.findViewById(R.id.popwin_numselect_20).setOnClickListener(new PopSelectCurrencyOnClickListener(20));
			view.findViewById(R.id.popwin_numselect_50).setOnClickListener(new PopSelectCurrencyOnClickListener(50));
			view.findViewById(R.id.popwin_numselect_100).setOnClickListener(new PopSelectCurrencyOnClickListener(100));
			numSelectPopwin = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			numSelectPopwin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			numSelectPopwin.setOutsideTouchable(true);
		}
    	
		numSelectPopwin.showAsDropDown(currencyNumTv, 0, getResources().
				getDimensionPixelSize(R.dimen.transact_popwin_ver_offset));
    }
    
    /**
     * Puts its preset amount into numEt and closes the popup.
     */
    private class PopSelectCurrencyOnClickListener implements View.OnClickListener {
    	private int value;
    	public PopSelectCurrencyOnClickListener(int value) {
    		this.value = value;
    	}
		@Override
		public void onClick(View v) {
			numEt.setText(String.valueOf(value));
			numSelectPopwin.dismiss();
		}
    }
    
    /**
     * Null or whitespace-only names show the hint in hint color. Otherwise the trimmed names are
     * shown in highlight color.
     */
    private void refreshReceiverRegion() {
        String str = receiverNames == null ? "" : receiverNames.trim();
    	if (str.length() > 0) {
    		receiverRegionTv.setText(str);
    		receiverRegionTv.setTextColor(getResources().getColor(R.color.color_hl_content));
    	} else {
    		receiverRegionTv.setText(R.string.str_transact_receiver_hint);
    		receiverRegionTv.setTextColor(getResources().getColor(R.color.color_hint_content));
    	}
    }
    
    /**
     * Same rule as the receiver region, but it shows reasonNames untrimmed.
     */
    private void refreshReasonRegion() {
    	String str = reasonNames == null ? "" : reasonNames.trim();
    	if (str.length() > 0) {
    		reasonTv.setText(reasonNames);
    		reasonTv.setTextColor(getResources().getColor(R.color.color_nor_content));
    	} else {
    		reasonTv.setText(R.string.str_transact_reason_hint);
    		reasonTv.setTextColor(getResources().getColor(R.color.color_hint_content));
    	}
    }
    
    /**
     * Inserts the chosen topic text at the cursor of contentEt. With "abc" and the cursor at 1,
     * the result is "a" + topic + "bc". A cursor at the end (3) or at -1 appends.
     */
    private void refreshContentRegion() {
    	String str = gambitNames == null ? "" : gambitNames.trim();
    	if (str.length() > 0) {
    		int curIndex = contentEt.getSelectionStart();
    		Editable curEditable = contentEt.getEditableText();
    		if (curIndex >= 0 && curIndex < curEditable.length()) {
    			curEditable.insert(curIndex, gambitNames);
    		} else {
    			curEditable.append(gambitNames);
    		}
    	}
    }
    
    /**
     * receiverId is the fixed receiver from the intent, or INVALID_ID. trasType is
     * TRANSACT_TYPE_PRESENT or TRANSACT_TYPE_DISTRIBUTE.
     */
    private int receiverId;
    private int trasType;
    /**
     * Shows the balance this transfer will spend: the user's own for present, the department's
     * otherwise.
     */
    private void refreshCurrencyNum() {
        if ((TRANSACT_TYPE_PRESENT == trasType)) {
        	currencyNumTv.setText(String.valueOf(MainApp.getInstance().getGlobalData().getUserData().getBL()));
        } else {
        	currencyNumTv.setText(String.valueOf(MainApp.getInstance().getGlobalData().getUserData().getDepartmentBalance()));
        }
    }
    
    /**
     * Any type other than the two constants falls back to the send title.
     */
    private String getTransactTitle(int type) {
    	String str = "";
    	switch (type) {
    	case TRANSACT_TYPE_PRESENT:
    		str = getString(R.string.str_transact_title_send);
    		break;
    		
    	case TRANSACT_TYPE_DISTRIBUTE:
    		str = getString(R.string.str_transact_title_distribute);
    		break;
    		
    	default:
    		str = getString(R.string.str_transact_title_send);
    		break;
    	}
    	return str;
    }
    
    /**
     * Routes every picker result back into this screen's fields and views, then always calls
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Utils.logh(TAG, " ::: requestCode: " + requestCode + " resultCode: " + resultCode + " intent: " + intent);
        int selectNum = 0;
        String reasonId;
        String reasonName;
        String gambits;
        switch (requestCode) {
        case Const.REQUST_CODE_SELECT_PERSON:
            // On cancel, the shared DepartMember selection is put back to the ids this screen last
            // accepted, or cleared if none, so the singleton matches what is shown.
            if (Activity.RESULT_OK == resultCode && null != intent) {
            	// A select_num of 0 means the user cleared all receivers. Otherwise names and ids
            	// are read from the shared DepartMember selection, not from the intent.
            	selectNum = intent.getIntExtra("select_num", 0);
            	
            	if (0 == selectNum) {
            		receiverNames = null;
            		receiverIds = null;
            	} else {
            		receiverNames = DepartMember.getInstance().getReceiverSelectNames();
            		receiverIds = DepartMember.getInstance().getReceiverSelectIds();
            	}
            	
            	refreshReceiverRegion();
            	Utils.logh(TAG, "selectNum: " + selectNum + " receiverNames: " + receiverNames);
            } else if (Activity.RESULT_CANCELED == resultCode) {
        		if (receiverIds != null) {
        			DepartMember.getInstance().resetReceiverSelection(receiverIds);
        		} else {
        			DepartMember.getInstance().clearReceiverSelection();
        		}
        	}
            break;
            
        // The delete screen works on the shared DepartMember selection directly, so the new count
        // is read from it and no intent is needed.
        case Const.REQUST_CODE_DELETE_PERSON:
        	if (Activity.RESULT_OK == resultCode) {
            	selectNum = DepartMember.getInstance().getSelectNum();
            	
            	if (0 == selectNum) {
            		receiverNames = null;
            		receiverIds = null;
            	} else {
            		receiverNames = DepartMember.getInstance().getReceiverSelectNames();
            		receiverIds = DepartMember.getInstance().getReceiverSelectIds();
            	}
            	
            	refreshReceiverRegion();
            	Utils.logh(TAG, "selectNum: " + selectNum + " receiverNames: " + receiverNames);
            }
        	break;
            
        case Const.REQUST_CODE_SELECT_REASON:
            if (Activity.RESULT_OK == resultCode && null != intent) {
            	reasonId = intent.getStringExtra("reason_select_id");
            	reasonName = intent.getStringExtra("reason_select_name");
            	Utils.logh(TAG, "REQUST_CODE_SELECT_REASON reasonId: " + reasonId + " reasonName: " + reasonName);
            	
            	// Both id and name must come back, or the earlier reason stays.
            	if (null != reasonId && null != reasonName) {
            		reasonNames = reasonName;
            		this.reasonId = reasonId;
            		
                	refreshReasonRegion();
            	}
            }
            break;
            
		case Const.REQUST_CODE_SELECT_CONTENT:
        	if (Activity.RESULT_OK == resultCode && null != intent) {
        		gambits = intent.getStringExtra("gambit_select_name");
        		Utils.logh(TAG, " content: " + gambits);
            	
            	// gambitNames is kept so the topic picker gets the last choice the next time it
            	// opens.
            	if (null != gambits) {
            		gambitNames = gambits;
            		
            		refreshContentRegion();
            	}
        	}
			break;
			
		case Const.REQUST_CODE_GET_CAMERA_PICTURE:
			// The photo is added only for RESULT_OK and only while fewer than
			// Const.TRANSACT_MAX_PIC_NUM pictures are selected. It uses the photoPath that
			// capturePhoto set.
			if (UploadBitmap.getSelectUploadCount() < Const.TRANSACT_MAX_PIC_NUM && resultCode == Activity.RESULT_OK) {
            	Utils.logh(TAG, " xxx REQUST_CODE_GET_PICTURE photoPath: " + photoPath);
            	UploadBitmap.addSelectDirectory(photoPath);
            	selectedPicAdapter.update();
			}
        	break;
        	
        case Const.REQUST_CODE_SELECT_PHOTO:
        	// The image picker asks for the camera with RESULT_TAKE_PHOTO, and reports a finished
        	// gallery choice with RESULT_TAKE_PHOTO_FINISH. Any other code changes nothing.
        	if (resultCode == Const.RESULT_TAKE_PHOTO) {
        		capturePhoto();
        		Utils.logh(TAG, " xxx REQUST_CODE_PHOTO photoPath: " + photoPath);
        	} else if (resultCode == Const.RESULT_TAKE_PHOTO_FINISH) {
        		selectedPicAdapter.update();
        		Utils.logh(TAG, " xxx REQUST_CODE_PHOTO finish !!! ");
        	}
        	break;
        	
        case Const.REQUST_CODE_VIEW_SELECT_PHOTO:
        	if (resultCode == PhotoActivity.RESULT_DELETED) {
        		selectedPicAdapter.update();
        		Utils.logh(TAG, " xxx REQUST_CODE_VIEW_TRANSACT_PHOTO !!!  do delete ");
        	} else {
        		Utils.logh(TAG, " xxx REQUST_CODE_VIEW_TRANSACT_PHOTO !!! " + resultCode);
        	}
        	break;
			
        default:
            break;
        }
    	
    	super.onActivityResult(requestCode, resultCode, intent);
    }
    
	/**
	 * Opens the receiver picker in the mode of this transfer. Types other than the two constants
	 * open nothing.
	 */
	public void onReceiverAddClick(View view) {
		switch (trasType) {
		case TRANSACT_TYPE_PRESENT:
			ReceiverSelectActivity.startReceiverSelect(this, TRANSACT_TYPE_PRESENT);
			break;
			
		case TRANSACT_TYPE_DISTRIBUTE:
			ReceiverSelectActivity.startReceiverSelect(this, TRANSACT_TYPE_DISTRIBUTE);
			break;
		}
	}
    
    /**
     * If receivers are already chosen, the tap opens the delete screen; if none are, it opens the
     * picker.
     */
    public void onReceiverTxtClick(View view) {
    	Utils.logh(TAG, "onReceiverTxtClick");
    	String str = receiverNames == null ? "" : receiverNames.trim();
    	if (str.length() > 0) {
    		Utils.logh(TAG, "onReceiverRegionClick delete ---");
    		ReceiverDeleteActivity.startReceiverDelete(this);
    	} else {
    		Utils.logh(TAG, "onReceiverRegionClick add +++");
    		switch (trasType) {
    		case TRANSACT_TYPE_PRESENT:
    			ReceiverSelectActivity.startReceiverSelect(this, TRANSACT_TYPE_PRESENT);
    			break;
    			
    		case TRANSACT_TYPE_DISTRIBUTE:
    			ReceiverSelectActivity.startReceiverSelect(this, TRANSACT_TYPE_DISTRIBUTE);
    			break;
    		}
    	}
    }
    
    /**
     * Same behavior as onReceiverTxtClick, for the sign next to the receiver text.
     */
    public void onReceiverSignClick(View view) {
    	Utils.logh(TAG, "onReceiverSignClick");
    	String str = receiverNames == null ? "" : receiverNames.trim();
    	if (str.length() > 0) {
    		Utils.logh(TAG, "onReceiverRegionClick delete ---");
    		ReceiverDeleteActivity.startReceiverDelete(this);
    	} else {
    		Utils.logh(TAG, "onReceiverRegionClick add +++");
    		switch (trasType) {
    		case TRANSACT_TYPE_PRESENT:
    			ReceiverSelectActivity.startReceiverSelect(this, TRANSACT_TYPE_PRESENT);
    			break;
    			
    		case TRANSACT_TYPE_DISTRIBUTE:
    			ReceiverSelectActivity.startReceiverSelect(this, TRANSACT_TYPE_DISTRIBUTE);
    			break;
    		}
    	}
    }
    
    public void onReasonSelectClick(View view) {
    	MobclickAgentUtils.onEventClick2TransReason(this);
    	
    	Utils.logh(TAG, "onReasonSelectClick");
    	ReasonSelectActivity.startReasonSelectForResult(this, reasonNames);
    }
    
	/**
	 * Toggles the voice panel. Opening it closes the face panel, resets the time hint and hides
	 * the keyboard. Focus moves to contentEt first, so getCurrentFocus() has a view whose window
	 * token can be used.
	 */
	public void onVoiceClick(View view) {
		Utils.logh(TAG, "onVoiceClick: " + (voiceAllRegion.getVisibility() == View.VISIBLE));
		
		if (getCurrentFocus() != contentEt) {
    		contentEt.requestFocus();
    	}
		
		if (voiceAllRegion.getVisibility() == View.VISIBLE) {
			Utils.setGone(voiceAllRegion);
		} else {
			Utils.setVisibleGone(voiceAllRegion, faceViewPagerLayout);
			voicePlayTime.setTextColor(getResources().getColor(R.color.voice_remain_text_color));
			voicePlayTime.setText(R.string.str_trans_record_hint_say);
			hideSoftInput(getCurrentFocus().getWindowToken());
		}
	}
	
	/**
	 * Toggles the face panel the same way, closing the voice panel when it opens.
	 */
	public void onFaceBtnClick(View view) {
		Utils.logh(TAG, "onFaceBtnClick: " + (faceViewPagerLayout.getVisibility() == View.VISIBLE));
		
		if (faceViewPagerLayout.getVisibility() == View.VISIBLE) {
			Utils.setGone(faceViewPagerLayout);
		} else {
			Utils.setVisibleGone(faceViewPagerLayout, voiceAllRegion);
			hideSoftInput(getCurrentFocus().getWindowToken());
		}
		
		if (getCurrentFocus() != contentEt) {
    		contentEt.requestFocus();
    	}
	}
    
    public void onContentSelectClick(View view) {
    	MobclickAgentUtils.onEventClick2TransGambit(this);
    	GambitsSelectActivity.startGambitSelectForResult(this, gambitNames);
    }
    
    private List<ByteArrayOutputStream> getBitmapByteStream(){
    	/**选择的图片*/
		return UploadBitmap.getBitmapByteStream();
    }
    
    /**
     * The send button is disabled at once, so repeated taps can't start a second request. It is
     * enabled again only when checkSend fails or the request fails. After success it stays
     * disabled while the success dialog closes the screen.
     */
    public void onTransactSendClick(View view) {
        confirmSend.setEnabled(false);
        if (!checkSend()) {
            confirmSend.setEnabled(true);
            return;
        }
        final int intNum = Integer.valueOf(Utils.getEditTextString(numEt));
        
		// The voice length sent is keptVoiceTime, and the audio bytes come from sendVoice. Both
		// are 0 or null when no clip was kept.
		RequestTask task = new RequestTask(new TransactRequest(this, keptVoiceTime, 
				receiverIds, intNum, reasonId,Utils.getEditTextString(contentEt), getBitmapByteStream(), 
				sendVoice(), trasType), this);
		task.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
			
			@Override
			public void onPostExecute(Integer result, ExtendsRequest request) {
                // A result of 1 is success. The local balance is lowered by the amount times the
                // receiver count, without going below 0. For example 10 to "3,7,9" takes 30, and a
                // balance of 20 becomes 0.
                if (1 == result) {
                	final int addNum = intNum * receiverIds.split(",").length;
                	int accountType;
                	if (TRANSACT_TYPE_PRESENT == trasType) {
                		accountType = 2;
                		if (MainApp.getInstance().getGlobalData().getUserData().getBL() < addNum) {
                			MainApp.getInstance().getGlobalData().getUserData().setBL(0);
                		} else {
                			MainApp.getInstance().getGlobalData().getUserData().setBL(MainApp.getInstance().
                					getGlobalData().getUserData().getBL() - addNum);
                		}
                	} else {
                		accountType = 1;
                		if (MainApp.getInstance().getGlobalData().getUserData().getDepartmentBalance() < addNum) {
                			MainApp.getInstance().getGlobalData().getUserData().setDepartmentBalance(0);
                		} else {
                			MainApp.getInstance().getGlobalData().getUserData().setDepartmentBalance(MainApp.getInstance().
                					getGlobalData().getUserData().getDepartmentBalance() - addNum);
                		}
                	}
                	
                	// Clears the sent pictures and voice so they are neither kept nor reused. The
                	// broadcast tells listeners which account changed.
                	UploadBitmap.clearAllSelect();
                	saveTime=0;
                	keptVoiceTime = 0;
                	FileUtils.deleteDir(FileUtils.VOICE_ABS_PATH);
                	
                	Intent intent = new Intent("tuanduibao.action.receiver.TRANSACT_SEND_RECEIVER");
                	intent.putExtra("account_type", accountType);
            		sendBroadcast(intent);
                	showSuccessTip(getString(R.string.str_transact_title_send_success), 
               			request.getRetMsg(), getString(R.string.str_transact_title_send_success_ok), String.valueOf(intNum));
                } else {
                	confirmSend.setEnabled(true);
                	// Result 90 shows the message from the request and offers to reload the
                	// receiver list. Any other failure is shown as a toast.
                	if (90 == result) {
                		showRefreshReceiverDialog(request.getRetMsg());
                	} else {
                		toastShort(request.getRetMsg());
                	}
                }
			}
		});
		
    	task.execute();
    	
    }
    
    /**
     * The dialog can't be cancelled. OK drops the chosen receivers here and in DepartMember,
     * clears DepartMember's receiver data and reloads the department tree.
     */
    private void showRefreshReceiverDialog(String message) {
    	new AlertDialog.Builder(this).setTitle(R.string.str_select_receiver_refresh_title)
    		.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					receiverNames = null;
					receiverIds = null;
					refreshReceiverRegion();
					
					DepartMember.getInstance().clearReceiverData();
					
					RefreshReceiver();
				}
			}).setCancelable(false).show();
    }
    
    /**
     * Loads the department tree off the main thread, passing 60000 to connectUrl, behind a wait
     * dialog. Result 1 shows a success toast; any other result shows the message from the request.
     */
    private void RefreshReceiver() {
    	WaitDialog.getInstance(this).showWaitDialog();
    	new AsyncTask<Object, Object, Integer>() {

    		private final GetDepartmentTree request = new GetDepartmentTree(TransactActivity.this);
			@Override
			protected Integer doInBackground(Object... params) {
				return request.connectUrl(60000);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				WaitDialog.getInstance(TransactActivity.this).dismissWaitDialog();
	            if (1 == result) {
	                Utils.toastShort(R.string.str_toast_receiver_refresh_success, TransactActivity.this);
	            } else {
	            	Utils.toastShort(request.getRetMsg(), TransactActivity.this);
	            }
			}
		}.execute(null, null, null);
    }
    
    
    /**
     * Checks in order: receiver, reason, amount, message. It stops at the first failure with a
     * toast and, for the text fields, focuses the field. A fixed receiverId replaces receiverIds
     * here, so the send and the balance update both see exactly one receiver. A null from
     * getEditTextString counts as empty.
     */
    private boolean checkSend() {
    	Utils.logh(TAG, "onTransactSendClick receiverId: " + receiverId + " receiverIds: " + receiverIds + " reasonId: " + reasonId);
    	if (INVALID_ID != receiverId) {
            receiverIds = String.valueOf(receiverId);
        }
        if (null == receiverIds) {
            toastShort(R.string.str_trans_invalid_receiver);
            return false;
        }
        
        if (null == reasonId) {
            toastShort(R.string.str_trans_invalid_reason);
            return false;
        }
        
        String num = Utils.getEditTextString(numEt);
        if (num == null || Integer.valueOf(num) == 0) {
            toastShort(R.string.str_trans_invalid_num);
            numEt.requestFocus();
            return false;
        }
        
        String content = Utils.getEditTextString(contentEt);
        if (content == null) {
    		toastShort(R.string.str_transact_content_hint_send);
    		contentEt.requestFocus();
    		return false;
    	}
        
        return true;
    }
    
    /**
     * Builds the success line: a prefix, the receiver names in blue, the amount in red, and the
     * unit and currency name. With more than six names only the first six are shown, joined by
     * commas, followed by the total count. For example 8 names show six and a count of 8.
     */
    private SpannableStringBuilder buildSpannableString(String intNum) {
    	SpannableStringBuilder ssb = new SpannableStringBuilder();
        GlobalData gd = MainApp.getInstance().getGlobalData();
        ssb.append(getString(R.string.str_trans_success));
        String[] receiverNamesCounts = receiverNames.split(",");
        SpanAttr spanAttr;
        if (receiverNamesCounts.length>6) {
        	String receiverNamesShort="";
        	for (int i = 0; i < 6; i++) {
				String recevierName = receiverNamesCounts[i];
				receiverNamesShort+=recevierName;
				if (i<5) {
					receiverNamesShort +=",";
				}
			}
        	spanAttr = new SpanAttr(0, receiverNamesShort.length(), getResources().getColor(R.color.color_blue));
        	ssb.append(SpanAttr.setSpan(receiverNamesShort, spanAttr));
		}else {
			spanAttr = new SpanAttr(0, receiverNames.length(), getResources().getColor(R.color.color_blue), null);
			ssb.append(SpanAttr.setSpan(receiverNames, spanAttr));
		}
        
        if (receiverNamesCounts.length>6) {
        	String receiverName = getString(R.string.str_trans_info_li_receiver_num,receiverNamesCounts.length);
        	ssb.append(receiverName);
		}
        spanAttr = new SpanAttr(0, intNum.length(), Color.RED, null);
        ssb.append(SpanAttr.setSpan(intNum, spanAttr));
        String currencyUnit = new StringBuilder().append(gd.getUserData().getUnit(this)).append(
        		gd.getUserData().getCurrency(this)).toString();
        ssb.append(currencyUnit);
        return ssb;
    }
    
    /**
     * Confirming the dialog returns RESULT_OK to a caller that used
     * startTransactActivityForResult, then closes the screen.
     */
    public void showSuccessTip(String title, String tip, String okStr, String intNum) {
    	CustomOKDialog dialog = new CustomOKDialog(title, 
    			Utils.getTransferContent(this, tip).toString(), buildSpannableString(intNum), okStr);
    	dialog.setDialogAction(new CustomOKDialog.DialogAction() {
    		@Override
    		public void confirm() {
                setResult(RESULT_OK);
                finishWithAnim();
    		}
    	});
    	dialog.show(getSupportFragmentManager(), "CustomOKDialog");
    }
    
    
    /**
     * On each touch down while one of the two edit texts has focus, the touch decides the keyboard
     * and header state before the event goes on as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        /**
         * The method of detecting whether click the input area and hide the softinput.
         */
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            boolean isCurFocusEt = false;
            
            for (EditText et : etList) {
            	if (v == et) {
            		isCurFocusEt = true;
            		break;
            	}
            }
            
            if (isCurFocusEt) {
            	Utils.logh(TAG, "dispatchTouchEvent vvv CurFocusEt: " + (v == numEt ? "numEt" : "contentEt"));
            	
                EditText CurClickEt = null;
                for (EditText et : etList) {
                	if (isClickOnInput(et, ev)) {
                		CurClickEt = et;
                		break;
                	}
                }
                
                // The touch is outside both fields: the keyboard closes, the header rows come back
                // and the field loses focus.
                if (null == CurClickEt) {
                	Utils.logh(TAG, "dispatchTouchEvent CurClickEt null");
                    
                    hideSoftInput(v.getWindowToken());
                    updateHeaderItemsVisibility(true);
    	            
                    /**
                     * Clear the current focus edit text.
                     */
                    v.clearFocus();
                } else {
	                Utils.logh(TAG, "dispatchTouchEvent --- CurClickEt: " + (CurClickEt == numEt ? "numEt" : "contentEt"));
	                // A touch on the message field hides the header rows to leave room, while a
	                // touch on the amount field keeps them shown.
	                if (CurClickEt == contentEt) {
	                	updateHeaderItemsVisibility(false);
	                	if (getCurrentFocus() != contentEt) {
	    	        		contentEt.requestFocus();
	    	        	}
	                } else {
	                	updateHeaderItemsVisibility(true);
	                }
                }
            } else {
            	Utils.logh(TAG, "dispatchTouchEvent xxx isCurFocusEt  false");
            }
        }
        return super.dispatchTouchEvent(ev);
    }

	/**
	 * Inserts the chosen face text at the cursor, or appends it when the cursor is at the end or
	 * not set, then keeps focus in the message.
	 */
	@Override
	public void onFaceItemClick(String fontStr) {
		int index = contentEt.getSelectionStart();
    	Utils.logw(TAG, "index:" + index );
    	
    	Editable curEditable = contentEt.getEditableText();
    	if (index >= 0 && index < curEditable.length()) {
    		curEditable.insert(index, fontStr);
    	} else {
    		curEditable.append(fontStr);
    	}
    	
    	contentEt.requestFocus();
	}

	/**
	 * Deletes exactly one character before the cursor, even inside a longer face text. For example
	 * a cursor at 5 removes index 4. A cursor at 0 deletes nothing.
	 */
	@Override
	public void onDeleteItemClick() {
    	int index = contentEt.getSelectionStart();
    	Utils.logw(TAG, "index:" + index );
    	
    	Editable curEditable = contentEt.getEditableText();
    	if (index > 0) {
    		curEditable.delete(index-1, index);
    	}
    	
        contentEt.requestFocus();
	}
	
    /**
     * Opens the system camera with an output file in the root of external storage. The file name
     * is the literal "IMG", an underscore, the date and time to the second, and ".jpg". Two photos
     * taken in the same second get the same path. photoPath is set before the camera starts, so
     * the result handler can find the file.
     */
    private void capturePhoto() {
		// 跳转到系统的拍照界面
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定照相保存的路径
		File dir = new File(Environment.getExternalStorageDirectory(),"/");
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault());
		String photoName = dateFormat.format(new Date(System.currentTimeMillis()));
		File thumbnail = new File(dir, photoName+".jpg");
		photoPath = thumbnail.getPath();
		
		Uri imageUri = Uri.fromFile(thumbnail);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
		startActivityForResult(openCameraIntent, Const.REQUST_CODE_GET_CAMERA_PICTURE);
	}
    
    /**
     * Grid adapter over UploadBitmap's prepared pictures, with a trailing "+" cell while there is
     * room.
     */
    private class SelectedPicGridAdapter extends BaseAdapter{

        private final int MAX_SIZE; 
        
        private LayoutInflater inflater;

        public SelectedPicGridAdapter (Context context) {
            inflater = LayoutInflater.from(context);
            MAX_SIZE = Const.TRANSACT_MAX_PIC_NUM;
        }

        /**
         * With nothing selected, the add button is shown instead of the grid and the grid is
         * refreshed. Otherwise the grid is shown and loading() prepares any selected pictures that
         * are not yet saved.
         */
        protected void update() {
            if (UploadBitmap.getSelectUploadCount() < 1) {
            	Utils.setVisibleGone(transactAddImg, selectPic);
            	
            	handler.sendEmptyMessage(TransactHander.MSG_UPDATE_ADAPTER);
            } else {
            	Utils.setVisibleGone(selectPic, transactAddImg);
            	
            	loading();
            }
        }
                
        
        /**
         * Counts the prepared pictures plus one "+" cell, capped at MAX_SIZE. For example 3
         * prepared pictures give 4 cells, and once MAX_SIZE pictures are prepared no "+" cell is
         * left.
         */
        public int getCount() {
        	int size = UploadBitmap.getCreatedCount();
        	return size < MAX_SIZE ? size + 1 : MAX_SIZE;
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }


        private final class ViewHolder {
            public ImageView image;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The cell right after the last prepared picture is the "+" cell. Its tag is set to
            // "addImage", so a late bitmap callback for a recycled view won't match it.
            if (position == UploadBitmap.getCreatedCount()) {
            	holder.image.setTag("addImage");
            	
            	if (position == MAX_SIZE) {
            		Utils.setGone(holder.image);
            	} else {
	            	Utils.setVisible(holder.image);
	            	holder.image.setImageResource(R.drawable.icon_addpic_unfocused);
            	}
            } else {
            	// The tag holds the path being loaded, so callback can check that the view still
            	// shows that path.
            	String tmpPath = UploadBitmap.getUploadBitmapItem(position).getTmpImageDir();
            	if (null != tmpPath) {
	            	holder.image.setTag(tmpPath);
	            	bitmapCache.displayBmp(holder.image, null, tmpPath, callback);
            	}
            }

            return convertView;
        }
        
        private BitmapCache bitmapCache = new BitmapCache();
    	/**
    	 * Sets the bitmap only if the view's tag still equals the path loaded. A recycled view
    	 * that now shows another picture keeps its own image.
    	 */
    	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
    			@Override
    			public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
    				if (imageView != null && bitmap != null) {
    					String url = (String) params[0];
    					if (url != null && url.equals(imageView.getTag())) {
    						imageView.setImageBitmap(bitmap);
    					} else {
    					    Log.e(TAG, "callback, bmp not match");
    					}
    				} else {
    				    Log.e(TAG, "callback, bmp null");
    				}
    			}
    		};
    		
    	/**
    	 * Saves the selected pictures one by one as temporary files in the background, behind a
    	 * wait dialog. Each saved picture posts MSG_UPDATE_ADAPTER, so the grid fills step by step
    	 * from the main thread. The loop ends once the prepared count reaches the selected count.
    	 */
    	private void loading() {
    		new AsyncTask<Object, Object, Integer>() {
    			@Override
    			protected void onPreExecute() {
    				WaitDialog.getInstance(TransactActivity.this).showWaitDialog();
    				super.onPreExecute();
    			}

    			@Override
    			protected void onPostExecute(Integer result) {
    				super.onPostExecute(result);
    				if (UploadBitmap.getSelectUploadCount() < 1) {
    	            	Utils.setVisibleGone(transactAddImg, selectPic);
    	            }
    				WaitDialog.getInstance(TransactActivity.this).dismissWaitDialog();
    				// The result counts failed saves, and each failed save adds one to the number
    				// shown in the toast.
    				if (result > 0) {
    					toastShort(getString(R.string.str_trans_invalid_image, result));
    				}
    			}

    			@Override
    			protected Integer doInBackground(Object... params) {
    				int count = 0;
    				while (true) {
    					Utils.logh(TAG, "---- max: " + UploadBitmap.getCreatedCount() + " drr: " + UploadBitmap.getSelectUploadCount());
    					if (UploadBitmap.getCreatedCount() >= UploadBitmap.getSelectUploadCount()) {
    						handler.sendEmptyMessage(TransactHander.MSG_UPDATE_ADAPTER);
    						break;
    					}
    					boolean result = UploadBitmap.saveTmpSelectFile(UploadBitmap.getCreatedCount());
    					
    					if (!result) {
    						count++;
    						continue;
    					}
    					handler.sendEmptyMessage(TransactHander.MSG_UPDATE_ADAPTER);
    				}
    				return count;
    			}

    		}.execute(null, null, null);
    	}

    }
    
    /**
     * Reads the kept clip at oldName into memory in 1024-byte chunks for the request. It returns
     * null when no clip is kept or the file can't be opened or read.
     */
    private ByteArrayOutputStream sendVoice() {
        try {
            if (oldName != null) {
                FileInputStream in = new FileInputStream(oldName);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while( (len = in.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, len);
                }
                in.close();
                return baos;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Sizes the cover shown during recording to the screen height minus the top of the visible
     * frame minus the record panel height. For example 1920 - 60 - 500 gives 1360 px.
     */
    private void setCoverHeight() {
        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        int coverHeight = MainApp.getInstance().getGlobalData().getMetrics(this).heightPixels - 
        		outRect.top - getResources().getDimensionPixelSize(R.dimen.trans_voice_record_height);
        voiceCover.getLayoutParams().height = coverHeight;
    }
    
    /**
     * Asks before deleting the recorded clip. OK stops playback, deletes the file at
     * recorder.allName, clears that path and shows the voice button again in place of the
     * saved-voice bar.
     */
    private final void showDeleteVoiceDialog(){
    	new AlertDialog.Builder(TransactActivity.this).
    	    setTitle(R.string.str_trans_record_delete_voice_title).
    	    setMessage(R.string.str_trans_record_delete_voice_content).
    	    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    	    	
    	    	@Override
    			public void onClick(DialogInterface dialog, int which) {
    	    		if (recorder.isPlaying()) {
    	    			recorder.stopPlay();
    	    		}
    	    		
    				// Zeroing keptVoiceTime matters, because hasContentAdded() counts a voice by
    				// keptVoiceTime > 0.
    				keptVoiceTime = 0;
    				
    				FileUtils.deleteFile(new File(recorder.allName));
    				recorder.allName = null;
    				Utils.setVisibleGone(onclickVoice, savedVoiceBar);
    			}
    		}).
    	    setNegativeButton(android.R.string.cancel,null).
    	    show();
    }
    
    
    /**
     * Shows whole seconds as "0:ss". 5 gives "0:05" and 12 gives "0:12", which covers the
     * 20-second cap.
     */
    private void setTimeText(int saveTime) {
    	if (saveTime < 10) {
    		voicePlayTime.setText("0:0" + saveTime);
    	} else {
    		voicePlayTime.setText("0:" + saveTime);
    	}
    }
    
    /**
     * Returns the recorder panel to its start state: timers cancelled, progress cleared, cover and
     * cancel/send hidden, state RECORD, and saveTime 0.
     */
    private void recordReset(){
        stopRunnable();
        Utils.setGone(voiceCover, cancleOrSend);
        recordStateImg.setImageResource(R.drawable.btn_voice_record);
        recordStateTv.setText(R.string.str_trans_record_btn_record);
        voiceState = VoiceState.RECORD;
        
        voicePlayTime.setTextColor(getResources().getColor(R.color.voice_remain_text_color));
        voicePlayTime.setText(R.string.str_trans_record_hint_say);
        saveTime = 0;
    }
    
    //延迟开始录音
    private void postDelayRecord() {
        handler.postDelayed(runnableRecord, 1000);//1秒之后执行run方法
    }
    
    //延迟开始播放
    private void postDelayPlay() {
        handler.postDelayed(runnablePlay, 1000);
    }
    
    //延迟刷新播放进度圈
    private void postDelayCircle() {
        // saveTime*10 ms per step, so the 100 steps of runnableCircle match the clip length in
        // seconds.
        handler.postDelayed(runnableCircle, saveTime * 10);
    }
    
    //话筒声音大小
    private void postDelayVolume() {
        handler.postDelayed(runnableVolume, 300);//0.3秒之后执行run方法
    }
    
    //声音等级
    private void postDelayChange(){
        handler.postDelayed(runnableChange, 300);//0.3秒之后执行run方法
    }
    
    //移除延迟
    private void removeCallbaks(Runnable...removeCallbak){
    	// Cancels each given Runnable still queued on the handler. Runnables that were not posted
    	// are ignored.
    	for(Runnable rc:removeCallbak){
    		handler.removeCallbacks(rc);
    	}
    }
    
    /**
     * 停止时处理
     */
    @Override
    public void onPause(){
        super.onPause();
        // While recording or playing, this clicks the record image, so the STOP_RECORD or
        // STOP_PLAY case stops it the same way a tap would.
        if (voiceState == VoiceState.STOP_RECORD || voiceState == VoiceState.STOP_PLAY) {
        	findViewById(R.id.voice_record_img).performClick();
        }
    }
    
    /**
     * Moves the voice state machine one step per tap on the record image. Each case runs the
     * action its state names and sets the next state.
     */
    private class RecorderListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.voice_record_img:
				switch(voiceState)
				{
				//初始进入页面时的准备状态
				case RECORD:
					//在录音前停止播放
					if (recorder.isPlaying()) {
						recorder.stopPlay();
						removeCallbaks(runnableChange);
					}
					
					// recLen must start at 0, because runnableRecord stops at recLen == maxTime.
					recLen = 0;
					Utils.setVisibleGone(voiceCover, roundProgressBar);
					voiceName = new StringBuilder().append(System.currentTimeMillis()).append(".amr").toString();
					recorder.startRecord(voiceName);
					
		        	voicePlayTime.setText(getString(R.string.str_trans_record_remain_time, maxTime));
		        	
		        	setCoverHeight();
		        	
					postDelayVolume();  //调用手机话筒声音
					postDelayRecord();
					recordStateImg.setImageResource(R.drawable.voice_volume0);
					recordStateTv.setText(R.string.str_trans_record_btn_stop);
					
	                Utils.setVisible(voiceAllRegion);
					
					voiceState = VoiceState.STOP_RECORD;
					break;
					
				// Resets both counters and starts the second clock and the ring before playing
				// recorder.allName. runnablePlay then stops playback when playStateTime reaches
				// saveTime.
				case PLAY:
					Utils.setVisible(roundProgressBar);
					
				    voicePlayProgress = 0;
					playStateTime = 0;
					voicePlayTime.setText("0:00");
					
					postDelayPlay();
			        postDelayCircle();
					
					recorder.startPlay(recorder.allName);
					recordStateImg.setImageResource(R.drawable.btn_voice_stop);
					recordStateTv.setText(R.string.str_trans_record_btn_stop);
					
					voiceState = VoiceState.STOP_PLAY;
					break;

				// Stops recording and shows the recorded length in red. A recording of 1 second or
				// less is refused: 1 second shows the too-short toast and goes back to RECORD.
				// Anything longer moves to PLAY and shows cancel and send.
				case STOP_RECORD:
					voicePlayTime.setTextColor(getResources().getColor(R.color.color_red));
					setTimeText(saveTime);
			        
					recorder.stopRecord();  //录音停止
					
					removeCallbaks(runnableVolume, runnableRecord);
					
					if (saveTime <= 1) {
						Utils.toastShort(R.string.str_trans_record_too_short, TransactActivity.this);
						recordStateImg.setImageResource(R.drawable.btn_voice_record);
						recordStateTv.setText(R.string.str_trans_record_btn_record);
						Utils.setVisibleGone(roundProgressBar, voiceCover);
						voiceState = VoiceState.RECORD;
						
						voicePlayTime.setText(R.string.str_trans_record_hint_say);
						return;
					} else {
        				recordStateImg.setImageResource(R.drawable.btn_voice_play);
        				recordStateTv.setText(R.string.str_trans_record_btn_play);
			        	voiceState = VoiceState.PLAY;
			        	Utils.setVisible(roundProgressBar,cancleOrSend);
			        }
			        break;
				// Stops playback early. stopRunnable clears all timers and the ring, and the total
				// length is shown again.
				case STOP_PLAY:
					Utils.setVisible(roundProgressBar);
					recorder.stopPlay();
					stopRunnable();
					setTimeText(saveTime);
		        	recordStateImg.setImageResource(R.drawable.btn_voice_play);
		        	recordStateTv.setText(R.string.str_trans_record_btn_play);
		        	voiceState = VoiceState.PLAY;         
					break;
				}
				break;
				
				default:
					throw new RuntimeException("This OnClickListener must attach to id voice_record_img.");
			}
		}
    	
    }
    
    /**
     * Cancels all five timers and empties the progress ring.
     */
    private void stopRunnable() {
        removeCallbaks(runnableRecord, runnablePlay, runnableCircle, runnableVolume, runnableChange);
        voicePlayProgress = 0;
        roundProgressBar.setProgress(voicePlayProgress);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back first closes an open recording cover and resets the recorder. If there is no cover
    	// but something has been entered, it asks before leaving; otherwise it leaves as usual.
    	if (KeyEvent.KEYCODE_BACK == keyCode) {
    		if (voiceCover.getVisibility() == View.VISIBLE) {
    			Utils.setGone(voiceCover);
    			recordReset();
    			return true;
    		} else if (hasContentAdded()) {
    			showExitDialog();
    			return true;
    		}
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    private void showExitDialog() {
    	new AlertDialog.Builder(this).setTitle(R.string.str_transact_title_send)
    		.setMessage(R.string.str_dialog_exit_no_save)
    		.setNegativeButton(R.string.str_cancel, null)
    		.setPositiveButton(R.string.str_dialog_exit_btn_yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishWithAnim();
				}
			}).show();
    }
    
    
    /**
     * True if anything would be lost on leaving. A fixed receiverId alone counts, so a screen
     * opened for a fixed receiver always asks before closing.
     */
    private boolean hasContentAdded() {
		return receiverId != INVALID_ID || receiverIds != null || reasonId != null ||
 				  	  Utils.getEditTextString(numEt) != null || Utils.getEditTextString(contentEt) != null ||
						  UploadBitmap.getSelectUploadCount() > 0 || keptVoiceTime > 0;
    }
    
	/**
	 * The on-screen back button follows the same rule as the Back key, without the recording cover
	 * step.
	 */
	@Override
	public void onBackButtonClick(View view) {
    	if (hasContentAdded()) {
    		showExitDialog();
    	} else {
    		super.onBackButtonClick(view);
    	}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Drops the recording just made, deleting its file from FileUtils.VOICE_ABS_PATH by
		// voiceName, and resets the panel.
		case R.id.voice_cancle:
			if (recorder.isPlaying()) {
				recorder.stopPlay();
			}
			
			FileUtils.deleteFile(new File(FileUtils.VOICE_ABS_PATH, voiceName));
			recordReset();
			break;
			
		case R.id.voice_send:
			voicePlayTime.setTextColor(getResources().getColor(R.color.voice_remain_text_color));
			// The kept file and its length are remembered in oldName and keptVoiceTime, because
			// the send, sendVoice() and save_voice_play read them after recordReset() zeroes saveTime.
			oldName = recorder.allName;
			keptVoiceTime = saveTime;
			if (recorder.isPlaying()) {
				recorder.stopPlay();
			}
			// The saved-voice bar shows the length in seconds with a trailing quote mark, plus the
			// text from Recorder.getRecorderTimeLength for that length.
			savVoicePlayText.setText(new StringBuilder().append(saveTime).append("\"").toString());
			savVoicePlay.setText(Recorder.getRecorderTimeLength(this, saveTime));
			updateFaceVoiceVisibility(false);
			Utils.setVisibleGone(savedVoiceBar, onclickVoice);
			recordReset();
			break;
			
		case R.id.transact_currency_num_txt:
			// A second tap on the balance closes the open amount popup instead of opening it
			// again.
			if (numSelectPopwin != null && numSelectPopwin.isShowing()) {
	    		numSelectPopwin.dismiss();
	    		return;
	    	}
			showNumSelectPopWindow();
			break;
			
		case R.id.transact_add_img:
			startActivityForResult(new  Intent(TransactActivity.this, 
					ImageSelectActivity.class), Const.REQUST_CODE_SELECT_PHOTO);
			break;
			
			
		// Toggles the kept voice. A tap while playing stops it and resets the node image.
		// Otherwise the animation restarts at playFrame 1, so the first frame is 001.
		case R.id.save_voice_play:
			removeCallbaks(runnableChange);
			if (recorder.isPlaying()) {
				recorder.stopPlay();
				voiceGradeChangeImg.setImageResource(R.drawable.bottle_receiver_voice_node_playing003);
				return;
			}
			playFrame = 1;
            postDelayChange();
            recorder.startPlay(oldName);
            break;
            
		case R.id.delete_voice:
			showDeleteVoiceDialog();
			break;
		}
	}
	
	/**
	 * Refreshes the picture grid from messages that may be sent off the main thread. The activity
	 * is held weakly, and a message that arrives after it has been collected is dropped.
	 */
	private static final class TransactHander extends Handler {
		protected static final int MSG_UPDATE_ADAPTER = 1;
		WeakReference<TransactActivity> reference;

		protected TransactHander(WeakReference<TransactActivity> wk) {
			reference = wk;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_ADAPTER:
				TransactActivity activity = reference.get();
				if (activity != null) {
					activity.selectedPicAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}
    
}
