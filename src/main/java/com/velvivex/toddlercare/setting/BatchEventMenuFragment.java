/*
 * Lets the user arrange event entry buttons between a main area, where they sit evenly spaced on a
 * ring or oval around the area's centre, and an other area below a label line, where they sit in a
 * centred grid, then saves both orders to the user profile. Each button is keyed by its entry
 * number, which is also its view tag, in mEventButton2s, and its target slot rectangle is kept
 * under the same key in mArrRect; the order of mArrMain and mArrOther decides the slots. Every
 * layout pass of the parent calls layoutChildren, which sizes the main area, stores measures in
 * mLayoutData and snaps all buttons to their slots. A drag moves the touched button by
 * translation, moves it between the lists or swaps it with the button whose slot it covers, and
 * animates the others to their new slots. The save button converts the entry numbers to protocol
 * indexes and submits them under "batchadjust".
 */
package com.velvivex.toddlercare.setting;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.EventTemplate;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.MapFavorConfig;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.PhotoDistribute;
import com.velvivex.toddlercare.toolbox.ToolboxApp;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BatchEventMenuFragment extends ZFragment {

	private static final String KEY_BABY_ID = "babyid";
	
	/**
	 * Arguments start empty, so getBabyId, which reads KEY_BABY_ID with Bundle.getInt, yields 0
	 * unless a caller adds the key.
	 */
	public static BatchEventMenuFragment newInstance() {
		Bundle args = new Bundle();
		
		BatchEventMenuFragment fragment = new BatchEventMenuFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	private int getBabyId() {
		Bundle bundle = getArguments();
		return bundle.getInt(KEY_BABY_ID);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.batch_event_menu, null);
		return v;
	}
	
    private static final String TAG_INTERFACE_FAIL = "tag_interface_fail";
    private static final String TAG_INTERFACE_PROGRESS = "tag_interface_progress";
    
	private static final int LIMITED_OTHER_SIZE = 8; // 其它区域能放8个按钮
	private static final float MAX_Z_DP = 10f; // 拖拽时要升到最高一个dp值
	/**
	 * Pixels per dp, read in onViewCreated; every dp size below is multiplied by it.
	 */
	float mDensity;
	
	ScrollView mScrollView;
	FrameLayout mLayoutParent;		// 父控件
	View mSpaceMain;	// 透明控件，标记中心区域
	View mSpaceOther;	// 透明控件，标记其它区域
	View mLabelLine;	// 标签分割线
	SparseArray<EventButton2> mEventButton2s; // 保存所有的按钮
	/**
	 * Holds the slot each button was last given by a layout, not its current animated position;
	 * drop tests read these.
	 */
	SparseArray<RectF> mArrRect; // 保存所有的位置，对应mEventButton2s
	/**
	 * Ring order: index 0 sits at the right of the ring and the rest follow clockwise.
	 */
	ArrayList<EventButton2> mArrMain; //主要区域的按钮顺序
	/**
	 * Row-major grid order, four per row once there are more than four.
	 */
	ArrayList<EventButton2> mArrOther;//次要区域的按钮顺序
	
	/**
	 * Measures filled by layoutChildren and read by setMainButtonsWithAnimation and
	 * setOtherButtonsWithAnimation, so they are meaningful only after the first layout pass.
	 */
	private class LayoutData {
		float _itemWH;
		double _sphereLength;
		float _maxHalfWidth;
		
		PointF _ptCenterMain;
		float _spaceMargin;
		
		int _spaceOtherTop;
		int _spaceOtherWidth;
		float _spaceRow;
		float _spaceCol;
		
	}
	
	LayoutData mLayoutData;
	View.OnLayoutChangeListener mLayoutListener;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
				
		super.setBackButton();
		super.setCustomTitle(R.string.batch_event_menu_title);
		super.setRightTextButton(R.string.save, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickDone();
			}
		});
		
		mDensity = getResources().getDisplayMetrics().density;
		mScrollView = (ScrollView)view.findViewById(R.id.scrollView);
		mLayoutParent = (FrameLayout)view.findViewById(R.id.layoutParent);
		mSpaceMain = view.findViewById(R.id.spaceMain);
		mSpaceOther = view.findViewById(R.id.spaceOther);
		mLabelLine = view.findViewById(R.id.labelLine);
		
		mLayoutListener = new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if(mLayoutListener == null) {//防外部通知还未清理
					return;
				}
				// Each layout pass of the parent re-measures and re-places every button without
				// animation.
				layoutChildren(right - left, bottom - top);
			}
		};
		mLayoutParent.addOnLayoutChangeListener(mLayoutListener);
		
		mLayoutParent.setOnTouchListener(new View.OnTouchListener() {
			
			// Key of the dragged button, or -1 when none.
			int idxDown = -1;
			int idxOver = -1;
			ObjectAnimator shakeAnim;
			
			float oldX, oldY;
			float downX, downY;
			long downTime;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				
				switch (action) {
				case MotionEvent.ACTION_DOWN:
				{
					// idxDown is reset only when the drop animation ends, so a press during that
					// animation is refused.
					if (idxDown != -1) {
						return false;
					}
					
					// The hit test uses current view bounds, so a button is picked wherever it
					// shows on screen.
					idxDown = getClickedButton(event.getX(), event.getY());
					if(idxDown == -1) {
						return false;
					}
					idxOver = -1;
					
					EventButton2 button2 = mEventButton2s.get(idxDown);
					button2.setPressed(true);
					
					oldX = button2.getX();
					oldY = button2.getY();
					
					// Stores the press point minus the existing translation, so on each move
					// translation = current point - downX keeps the finger's offset: with
					// translation 0 and a press at x 100, a move to x 130 gives translation 30.
					downX = event.getX() - button2.getTranslationX();
					downY = event.getY() - button2.getTranslationY();
					downTime = event.getDownTime();
					
					// Lifts the button to 10 dp of elevation and fades it to 70% over 100 ms to
					// mark it as picked up.
					ObjectAnimator up = ObjectAnimator.ofFloat(button2, "translationZ", mDensity * MAX_Z_DP);
					up.setDuration(100);
					up.setInterpolator(new DecelerateInterpolator());
					ObjectAnimator fa = ObjectAnimator.ofFloat(button2, "alpha", 0.7f);
					fa.setDuration(100);
					
					AnimatorSet animatorSet = new AnimatorSet();
					
					animatorSet.play(up).with(fa);
					animatorSet.start();
					
					beginDrag();
					// Returning true on the press is what makes the parent deliver the following
					// move and up events to this listener.
					return true;
				}
				case MotionEvent.ACTION_MOVE:
				{
					if (idxDown != -1) {
						
						EventButton2 button2 = mEventButton2s.get(idxDown);
						button2.setPressed(false);
						// The shake starts on the first move of a drag and runs until the release
						// cancels it; ObjectAnimator.cancel also calls onAnimationEnd, which puts
						// the rotation back to 0.
						if (shakeAnim == null) {
							shakeAnim = ObjectAnimator.ofFloat(button2, "rotation", -3.6f, 3.6f);
							shakeAnim.setDuration(80);
							shakeAnim.setRepeatCount(ObjectAnimator.INFINITE);
							shakeAnim.setRepeatMode(ObjectAnimator.REVERSE);
							
							final EventButton2 button21 = button2;
							shakeAnim.addListener(new Animator.AnimatorListener() {
								
								@Override
								public void onAnimationStart(Animator animation) {
								}
								
								@Override
								public void onAnimationRepeat(Animator animation) {
								}
								
								@Override
								public void onAnimationEnd(Animator animation) {
									button21.setRotation(0);
								}
								
								@Override
								public void onAnimationCancel(Animator animation) {
								}
							});
							shakeAnim.start();
						}
						button2.setTranslationX(event.getX() - downX);
						button2.setTranslationY(event.getY() - downY);
						
						java.util.ArrayList<Animator> animatorArr = new java.util.ArrayList<Animator>();
						
						
						// A centre above the label line asks for the main area, otherwise the
						// other area; each call does nothing if the button is already there, and
						// mainToOther also refuses a full other area.
						if(button2.getY() + button2.getHeight() / 2 < mLabelLine.getY()) {
							otherToMain(button2, animatorArr);
						}
						else {
							mainToOther(button2, animatorArr);
						}
						
						// Tested after the area change, so the swap check uses the slots just
						// recomputed.
						int idxTouch = getDropedButtonByDownButton(idxDown);
						idxOver = idxTouch;
						if(idxOver != -1) {
							checkSwapButtonPosition(idxOver, idxDown, animatorArr);
						}
						
						// All slot moves from this event start together; the dragged button is
						// never among them.
						if (!animatorArr.isEmpty()) {
							AnimatorSet animatorSet = new AnimatorSet();
							animatorSet.playTogether(animatorArr);
							animatorSet.start();
						}
						
						if(!mLayoutParent.isHardwareAccelerated()) {//没有GPU硬件加速，需要刷新一下界面
							mLayoutParent.invalidate();
						}
					}
					return false;
				}
				// A release with no drag in progress falls out of the switch and returns false.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				{
					if (idxDown != -1) {
						EventButton2 button2 = mEventButton2s.get(idxDown);
						button2.setPressed(false);
						
						if (shakeAnim != null) {
							shakeAnim.cancel();
							shakeAnim = null;
						}
						
						ObjectAnimator down = ObjectAnimator.ofFloat(button2, "translationZ", 0);
						down.setDuration(100);
						down.setInterpolator(new AccelerateInterpolator());
						ObjectAnimator fa = ObjectAnimator.ofFloat(button2, "alpha", 1.0f);
						fa.setDuration(100);
						
						AnimatorSet animatorSet = new AnimatorSet();
						animatorSet.addListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animator animation) {
							}
							
							@Override
							public void onAnimationEnd(Animator animation) {
								// Only now can a new drag begin. Placing both areas without
								// animation uses setX and setY, which rewrite the translation, so
								// the dragged button jumps from the finger into its own slot.
								idxDown = -1;
								setMainButtonsWithAnimation(null, null);
								setOtherButtonsWithAnimation(null, null);
							}
							
							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});
						
						animatorSet.play(down).with(fa);
						animatorSet.start();
						
						endDrag();	
						return true;
					}
				}
				}
				return false;
			}
			
			// Stops the scroll view from taking the gesture as a scroll while a button is dragged;
			// endDrag hands scrolling back.
			private void beginDrag() {
				mScrollView.requestDisallowInterceptTouchEvent(true);
			}
			
			private void endDrag() {
				mScrollView.requestDisallowInterceptTouchEvent(false);
			}
		});
        
		EventButton2 buttons[] = new EventButton2[] {
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_0),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_1),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_2),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_3),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_4),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_5),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_6),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_7),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_8),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_9),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_10),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_11),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_12),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_13),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_17),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_18),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_19),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_20),	 		
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_14),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_15),
	 		(EventButton2)mLayoutParent.findViewById(R.id.ev_16),
		};
		// 与上面按钮一一对应的入口号
		int tags[] = new int[] {
				0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
				17, 18, 19, 20,
				14, 15, 16
		};
 
		 mEventButton2s = new SparseArray<EventButton2>();
		 mArrRect = new SparseArray<RectF>();
		 mArrMain = new ArrayList<EventButton2>();
		 mArrOther = new ArrayList<EventButton2>();
		 mLayoutData = new LayoutData();

		 //存储所有 按钮
		 ArrayList<Integer> mainIds = getMainEntryArray();
		 ArrayList<Integer> otherIds = getHidenEntryArray();
		 // Every button, permitted or not, is stored under its entry number, which is also set as
		 // its tag for slot lookup and saving.
		 for(int index = 0; index < buttons.length; ++index) {
			 EventButton2 btn = buttons[index];
			 Integer idx = Integer.valueOf(tags[index]);
			 
			 btn.setTag(Integer.valueOf(tags[index]));
			 mEventButton2s.put(idx, btn);
			 mArrRect.put(idx, new RectF());
		 }

		 // Permissions of the signed-in user; a null result counts as permitting every entry.
		 KeeperPermission keeperPermission = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
		 //获取默认配置的主区域列表
		 for(int i = 0, size = mainIds.size(); i <  size; ++i) {
			 // The saved order is kept; ids with no button or without permission are skipped.
			 Integer idx = mainIds.get(i);
			 EventButton2 btn = mEventButton2s.get(idx);
			 if(btn != null
					 && getIsEntryEnable(keeperPermission, idx)) {
				 mArrMain.add(btn);
			 }
		 }

		 //获取默认配置的隐藏区域列表
		 for(int i = 0, size = otherIds.size(); i <  size; ++i) {
			 Integer idx = otherIds.get(i);
			 EventButton2 btn = mEventButton2s.get(idx);
			 if(btn != null
					 && getIsEntryEnable(keeperPermission, idx)) {
				 mArrOther.add(btn);
			 }
		 }
		 

		 //筛选剩余的按钮
		 for(int i = 0; i < buttons.length; ++i) {
			 EventButton2 btn = buttons[i];
			 boolean isPermitted = getIsEntryEnable(keeperPermission, tags[i]);
			 if(!isPermitted) {
				 btn.setVisibility(View.INVISIBLE);
			 }
			 else {
				 if(!mArrMain.contains(btn)
				    && !mArrOther.contains(btn)) {
					 mArrMain.add(btn);
				 }
			 }
		 }
		 
	}
	
	@Override
	public void onDestroyView() {
	
		// The listener field is cleared too, which the guard in onLayoutChange checks.
		mLayoutParent.removeOnLayoutChangeListener(mLayoutListener);
		mLayoutListener = null;
		mEventButton2s = null;
		mArrRect = null;
		mArrMain = null;
		mArrOther = null;
		mLayoutData = null;
		super.onDestroyView();
	}
	
	/**
	 * 判断入口是否可用及用户权限
	 */
	public static boolean getIsEntryEnable(KeeperPermission keeperPermission, Integer idx){
		return isEntryGroupEnable(idx) && isKeeperPermissionEnable(keeperPermission, idx);
	}
	
	/**
	 * 判断入口对应的功能是否开启
	 */
	public static boolean isEntryGroupEnable(Integer idx) {
		// idx indexes EventEntry.initEntryGroupArray directly, so it must be an entry number, not
		// a protocol index.
		EventEntry.EntryGroup group = EventEntry.initEntryGroupArray[idx.intValue()];
		if(group.evType == ItofooProtocol.BabyEvent.USERDEFINE) {
			return !EventTemplate.sInstance.getCommunityTemplates().isEmpty();
		}
		// Two group types depend on further feature switches: one needs both map favourites and
		// vehicles on, the other photo distribution.
		if(group.groupType == 100003) {
			return MapFavorConfig.sInstance.isMapFavorEnabled() && ToolboxApp.sInstance.isVehicleEnabled();
		}
		if(group.groupType == 100004) {
			return PhotoDistribute.sInstance.isDistributeEnable();
		}
		return true;
	}
	
	/**
	 * 判断保育员是否有该入口的权限，没有权限信息时视为有权限
	 */
	public static boolean isKeeperPermissionEnable(KeeperPermission keeperPermission, Integer idx) {
		if(keeperPermission == null) {
			return true;
		}
		EventEntry.EntryGroup group = EventEntry.initEntryGroupArray[idx.intValue()];
		// A group with its own event type is checked by its group type only; otherwise any one
		// permitted event in its array is enough. A group with neither, or with nothing permitted,
		// is refused.
		if(group.evType != null) {
			if(keeperPermission.isEventEntryEnable(group.groupType)) {
				return true;
			}
		}
		else if(group.evArray != null) {
			for(ItofooProtocol.BabyEvent ev : group.evArray) {
				if(keeperPermission.isEventEntryEnable(ev.getEvent())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 获取用户默认的主区域id列表
	 */
	private ArrayList<Integer> getMainEntryArray() {
		// Stored ids are protocol indexes and are converted to entry numbers; with no saved list
		// the result is empty and every permitted button ends up in the main ring.
		ArrayList<Integer> ret = UserProfile.sInstance.getBatchadjustMain();
		if(ret == null)
			ret = new ArrayList<Integer>();
		else 
			ret = EventEntry.convertProtocolIndexToEntry(ret);
		return ret;
	}
	
	/**
	 * 获取用户默认的隐藏区域id列表
	 */
	private ArrayList<Integer> getHidenEntryArray() {
		// Works as getMainEntryArray does, for the hidden list.
		ArrayList<Integer> ret = UserProfile.sInstance.getBatchadjustHiden();
		if(ret == null)
			ret = new ArrayList<Integer>();
		else 
			ret = EventEntry.convertProtocolIndexToEntry(ret);
		return ret;
	}
	
	private void onClickDone() {
		//主区域 Id列表
		ArrayList<Integer> mainIds = new ArrayList<Integer>();
		//隐藏区域 Id列表
		ArrayList<Integer> otherIds = new ArrayList<Integer>();

		//生成主区域 Id列表
		for(int i = 0; i < mArrMain.size(); ++i) {
			// List order is what gets saved, so ring order and grid order come back on the next
			// load.
			EventButton2 btn = mArrMain.get(i);
			Object tag = btn.getTag();
			if(tag != null && tag instanceof Integer) {
				mainIds.add((Integer)tag);
			}
		}
		//生成隐藏区域 Id列表
		for(int i = 0; i < mArrOther.size(); ++i) {
			EventButton2 btn = mArrOther.get(i);
			Object tag = btn.getTag();
			if(tag != null && tag instanceof Integer) {
				otherIds.add((Integer)tag);
			}
		}
		//上传profile
		JSONObject allObject = UserProfile.sInstance.getProfile();
	    // Other keys already inside batchadjust are kept; only the two lists are replaced.
	    JSONObject batchAdjust = allObject.optJSONObject("batchadjust");
	    if(batchAdjust == null) {
	    	batchAdjust = new JSONObject();
	    }
	    // A JSON failure is only printed, and the submit still goes ahead with whatever
	    // batchAdjust holds.
	    try {
	    	mainIds = EventEntry.convertEntryToProtocolIndex(mainIds);
	    	otherIds = EventEntry.convertEntryToProtocolIndex(otherIds);
			batchAdjust.put("mainevetids", Network.encodeArrayListInteger(mainIds));
			batchAdjust.put("hidenevetids", Network.encodeArrayListInteger(otherIds));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    // The dialog stays up until the result; the callback hides it and either closes this
	    // screen on error 0 or shows the failure alert.
	    ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_INTERFACE_PROGRESS, false);
		UserProfile.submitUserProfile("batchadjust", batchAdjust, new Network.OnOpResult() {
			
			@Override
			public void onOpResult(long xid, String uuid, JSONObject result,
					final int error) {
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_INTERFACE_PROGRESS);
						if (error == 0) {
						    popSelfFragment();
						}else{
							showAlert(R.string.comment_conversation_submitfail);
						}
					}
				});
			}
		});
	}
	
	private void showAlert(int messageId) {
        ZDialogFragment.ZAlertViewFragment.newInstance(messageId)
                        .show(getFragmentManager(), TAG_INTERFACE_FAIL);
    }
	
	private void layoutChildren(int parentWidth, int parentHeight) {
		// Sizes are in dp and scaled by density. At density 2: items 128 px, ring radius at least
		// 200 px, margin 30 px.
		final int DP_64 = 64;
		final int DP_100 = 100;
		final int DP_15 = 15;
		final int DP_6 = 6;
		
		// Width the main space got from the last layout pass.
		int widthBG = mSpaceMain.getWidth();
		mLayoutData._itemWH= DP_64 * mDensity;
		mLayoutData._sphereLength = DP_100 * mDensity;
		// Furthest the ring may reach sideways while a button stays 6 dp inside each edge: at
		// density 2 and a width of 720 px, (720 - 128) / 2 - 12 = 284 px.
		mLayoutData._maxHalfWidth = (widthBG - mLayoutData._itemWH) / 2 - DP_6 * mDensity;
		// The main area is at least as tall as the layout makes it, and as tall as the ring of every
		// button, so the label line and the other area sit below the ring.
		double[] ring = ringSize(mLayoutData._sphereLength, mLayoutData._itemWH, mLayoutData._maxHalfWidth, mArrMain.size() + mArrOther.size());
		// Example at density 2 with 8 buttons in all: ringSize gives about 208 px for both radii,
		// so the height is max(560, 416 + 128 + 60) = 604 px.
		int heightBG = Math.max((int) (280 * mDensity), (int) (2 * ring[1] + mLayoutData._itemWH + 2 * DP_15 * mDensity));
		// Only a changed height is written, so the layout pass it triggers finds the same height
		// and goes no further.
		if (mSpaceMain.getLayoutParams().height != heightBG) {
			mSpaceMain.getLayoutParams().height = heightBG;
			((FrameLayout.LayoutParams) mLabelLine.getLayoutParams()).topMargin = heightBG;
			((FrameLayout.LayoutParams) mSpaceOther.getLayoutParams()).topMargin = heightBG + (int) mDensity;
			// Asked after this pass ends, which would drop a request made during it.
			mLayoutParent.post(new Runnable() {
				@Override
				public void run() {
					mLayoutParent.requestLayout();
				}
			});
		}
		// Centre of the main area in parent coordinates, used as the ring centre and as the origin
		// of drop angles.
		float centerX = mSpaceMain.getLeft() + widthBG / 2;
		float centerY = mSpaceMain.getTop() + heightBG / 2;
		PointF ptCenterMain = new PointF(centerX, centerY); // 中心点
		// The other area starts one dp, truncated to whole pixels, below the main area, matching
		// the topMargin set above.
		int spaceOtherTop = mSpaceMain.getTop() + heightBG + (int) mDensity;
		int spaceOtherWidth = mSpaceOther.getWidth();
		
		mLayoutData._spaceMargin = DP_15 * mDensity;
		mLayoutData._ptCenterMain = ptCenterMain;
		mLayoutData._spaceOtherTop = spaceOtherTop;
		mLayoutData._spaceOtherWidth = spaceOtherWidth;
		mLayoutData._spaceRow =  DP_6 * mDensity;
		mLayoutData._spaceCol =  DP_15 * mDensity;
		// With no animator list both areas are placed at once.
		setMainButtonsWithAnimation(null, null);
		setOtherButtonsWithAnimation(null, null);
	}
	
	/**
	 * A quarter-degree step, 1440 per full turn, used by every walk along the ring.
	 */
	private static final double RING_STEP = Math.PI / 720;

	/**
	 * The ring's half width and half height for nTotal buttons: a circle of at least nSphereLength,
	 * grown so neighbours stay 1.15 button sizes apart across or down (then the square buttons do
	 * not overlap), and grown taller instead of wider (an oval) past maxHalfWidth.
	 */
	private static double[] ringSize(double nSphereLength, float itemWH, float maxHalfWidth, int nTotal)
	{
		double step = itemWH * 1.15;
		// A circle of radius r is 4√2 r long, measured as ringLength does.
		double a = Math.min(Math.max(nSphereLength, nTotal * step / (4 * Math.sqrt(2))), maxHalfWidth);
		double b = a;
		// The -1 allows for rounding in the step sum; each pass adds an eighth of a button to the
		// height until the ring is long enough.
		while (ringLength(a, b, 2 * Math.PI) < nTotal * step - 1) {
			b += itemWH / 8;
		}
		return new double[] {a, b};
	}

	/** How far a point on the ring moves across or down, whichever is more, over one RING_STEP from radian. */
	private static double ringPiece(double a, double b, double radian)
	{
		return Math.max(Math.abs(a * (Math.cos(radian + RING_STEP) - Math.cos(radian))),
				Math.abs(b * (Math.sin(radian + RING_STEP) - Math.sin(radian))));
	}

	/** The length of the ring from its right end, clockwise, to the angle, in ringPiece steps. */
	private static double ringLength(double a, double b, double radian)
	{
		double length = 0;
		// Stopping half a step early keeps floating-point drift from adding an extra piece, so a
		// full turn sums 1440 pieces.
		for (double t = 0; t < radian - RING_STEP / 2; t += RING_STEP) {
			length += ringPiece(a, b, t);
		}
		return length;
	}

	private PointF centerForSphereAtIndex(double[] ring, PointF ptCenterMain, int nIndex, int nTotal)
	{
		// Buttons are spread evenly along the ring, starting at the right and going clockwise
		// because screen y points down. With 4 buttons on a circle they sit right, below, left and
		// above.
		double goal = ringLength(ring[0], ring[1], 2 * Math.PI) * nIndex / nTotal;
		// Walks step by step until the walked length reaches the goal, so neighbours are equally
		// far apart along the ring rather than equal in angle, which matters on an oval. Index 0
		// has goal 0 and stays at angle 0.
		double radian = 0;
		for (double length = 0; length < goal; radian += RING_STEP) {
			length += ringPiece(ring[0], ring[1], radian);
		}
		PointF pt = new PointF();
		pt.x = ptCenterMain.x + (float)(ring[0] * Math.cos(radian));
		pt.y = ptCenterMain.y + (float)(ring[1] * Math.sin(radian));
		return pt;
	}

	/**
	 * Returns the key of the first button, in key order, whose current bounds hold the point, or
	 * -1.
	 */
	private int getClickedButton(float x, float y) {
		for(int i = 0; i < mEventButton2s.size(); ++i) {
			EventButton2 btn = mEventButton2s.valueAt(i);
			float xL = btn.getX();
			float yT = btn.getY();
			float width = btn.getWidth();
			float height = btn.getHeight();
			RectF rc = new RectF(xL, yT, xL + width, yT + height);
			if(rc.contains(x, y)) {
				return mEventButton2s.keyAt(i);
			}
		}
		return -1;
	}
	
	private int getDropedButtonByDownButton(int idxDown) {
		EventButton2 btnDown = mEventButton2s.get(idxDown);
		// Tests the dragged button's centre against the other buttons' target slots in mArrRect,
		// so a button still animating counts where it will land.
		float xCenterDown = btnDown.getX() + btnDown.getWidth() / 2;
		float YCenterDown = btnDown.getY() + btnDown.getHeight() / 2;
		
		for(int i = 0; i < mEventButton2s.size(); ++i) {
			EventButton2 btn = mEventButton2s.valueAt(i);
			if(btn.equals(btnDown)) {
				continue;
			}
			RectF rc = getButtonRectF(btn);
			if(rc.contains(xCenterDown, YCenterDown)) {
				return mEventButton2s.keyAt(i);
			}
		}
		
		return -1;
	}
	
	
	private void otherToMain(EventButton2 btn, ArrayList<Animator> animatorArr) {
		if(mArrOther.contains(btn)) {
			mArrOther.remove(btn);
		}
		else {	
			return;
		}
		
		// An empty ring simply takes the button as its only member.
		if(mArrMain.isEmpty()) {
			mArrMain.add(btn);
			afterMainOtherChanged(btn, animatorArr);
			return;
		}
		
		// Angles run as in centerForSphereAtIndex, and slot i is taken to cover angles [i*single,
		// (i+1)*single). Example: 4 buttons gives single = π/2, and an angle of 2.0 rad gives
		// 2.0/1.571 ≈ 1.27, so the button is inserted at index 1.
		double degree = calcAngle(mLayoutData._ptCenterMain, btn.getX() + btn.getWidth() / 2, btn.getY() + btn.getHeight() / 2);
		// single uses the count before insertion; the loop picks the whole part of angle / single,
		// capped at the last index.
		double single =  2 * Math.PI / mArrMain.size();
		int idxStart = -1;
		for(int i = mArrMain.size() - 1; i >= 0; --i) {
			if(degree / single >= i) {
				idxStart = i;
				break;
			}
		}
		if(idxStart == -1) {
			idxStart = 0;
		}
		mArrMain.add(idxStart, btn);
		afterMainOtherChanged(btn, animatorArr);
	}
	
	private void mainToOther(EventButton2 btn, ArrayList<Animator> animatorArr) {
		if(!mArrMain.contains(btn)) {
			return;
		}
		// A drag adds no more than LIMITED_OTHER_SIZE buttons to the other area; past that the
		// button stays in the main ring.
		if(mArrOther.size() >= LIMITED_OTHER_SIZE) {
			return;
		}
		mArrMain.remove(btn);
		
		if(mArrOther.isEmpty()) {
			mArrOther.add(btn);
			afterMainOtherChanged(btn, animatorArr);
			return;
		}
		
		// Insertion point by horizontal centre only: before the first button, between two
		// neighbours whose centres bracket it, or else at the end. Example: neighbour centres at
		// 200 and 360 with the button at 300 insert it at index 1.
		float xBtnCenter = btn.getX() + btn.getWidth() / 2;
		EventButton2 v2 = mArrOther.get(0);
		if(xBtnCenter < v2.getX() + v2.getWidth() / 2) {
			mArrOther.add(0, btn);
			afterMainOtherChanged(btn, animatorArr);
			return;
		}
		
		for(int i = 1, len = mArrOther.size(); i < len; ++i) {
			v2 = mArrOther.get(i - 1);
			float x1 = v2.getX() + v2.getWidth() / 2;
			v2 = mArrOther.get(i);
			float x2 = v2.getX() + v2.getWidth() / 2;
			
			if(x1 < xBtnCenter
					&& xBtnCenter <= x2) {
				mArrOther.add(i, btn);
				afterMainOtherChanged(btn, animatorArr);
				return;
			}
		}
		mArrOther.add(btn);
		afterMainOtherChanged(btn, animatorArr);
	}
	
	/**
	 * One list lost the button and the other gained it, so both areas are re-placed; the dragged
	 * button gets its new slot rect but no move, so it stays under the finger.
	 */
	private void afterMainOtherChanged(EventButton2 button2, ArrayList<Animator> animatorArr) {
		setMainButtonsWithAnimation(button2, animatorArr);
		setOtherButtonsWithAnimation(button2, animatorArr);
	} 
	
	/**
	 * Swaps only when both buttons are in the same list; a main button dragged over an other-area
	 * slot, or the reverse, changes nothing here.
	 */
	private void checkSwapButtonPosition(int idxOver, int idxDown, ArrayList<Animator> animatorArr) {
		EventButton2 v1 = mEventButton2s.get(idxDown);
		EventButton2 v2 = mEventButton2s.get(idxOver);
		
		int idxB1 = -1;
		int idxB2 = -1;
		if(mArrMain.contains(v1)) {
			idxB1 = mArrMain.indexOf(v1);
			idxB2 = mArrMain.indexOf(v2);
			if(idxB2 == -1) {
				return;
			}
			mArrMain.set(idxB1, v2);
			mArrMain.set(idxB2, v1);
			setMainButtonsWithAnimation(v1, animatorArr);
			return;
		}
		else if(mArrOther.contains(v1)) {
			idxB1 = mArrOther.indexOf(v1);
			idxB2 = mArrOther.indexOf(v2);
			if(idxB2 == -1) {
				return;
			}
			mArrOther.set(idxB1, v2);
			mArrOther.set(idxB2, v1);
			setOtherButtonsWithAnimation(v1, animatorArr);
		}
	}
	
	private void setMainButtonsWithAnimation(EventButton2 button2, ArrayList<Animator> animatorArr) {
		float itemWH = mLayoutData._itemWH;
		// Sized for the current main count only; layoutChildren made the area tall enough for a
		// ring of every button.
		double[] ring = ringSize(mLayoutData._sphereLength, itemWH, mLayoutData._maxHalfWidth, mArrMain.size());
		PointF ptCenterMain = mLayoutData._ptCenterMain;
		
		for(int i = 0, nTotal = mArrMain.size(); i < nTotal; ++i) {
			PointF center = centerForSphereAtIndex(ring ,ptCenterMain, i, nTotal);
			float x1 = center.x - itemWH / 2;
			float y1 = center.y - itemWH / 2;
			
			EventButton2 btn = mArrMain.get(i);
			// Every slot rect is updated, including the dragged button's, since drop tests rely on
			// it.
			updateButtonRect(btn, x1, y1);
			if(btn != button2) {
				moveAnimator(btn, x1, y1, animatorArr);
			}
		}
	}
	
	private void setOtherButtonsWithAnimation(EventButton2 button2, ArrayList<Animator> animatorArr) {
		float spaceMargin = mLayoutData._spaceMargin;
		int spaceOtherTop = mLayoutData._spaceOtherTop;
		int spaceOtherWidth = mLayoutData._spaceOtherWidth;
		float spaceRow = mLayoutData._spaceRow;
		float spaceCol = mLayoutData._spaceCol;
		float itemWH = mLayoutData._itemWH;
		
		for(int i = 0, nTotal = mArrOther.size(); i < nTotal; ++i) {
			EventButton2 btn = mArrOther.get(i);
			float x1;
			float y1;
			// Up to four buttons sit in one centred row; more fill a centred four-column grid.
			// Example at width 720 px and density 2: three buttons start at (720 - 60 - 384) / 2 =
			// 138, then 296 and 454; with five or more the first column starts at (720 - 90 - 512)
			// / 2 = 59 and rows are 140 px apart.
			if(nTotal > 4) {
				int col = i % 4;
				int row = i / 4;
				
				x1 = (spaceOtherWidth - 3 * spaceCol - 4 * itemWH) / 2 + col * itemWH + col * spaceCol;
				y1 = spaceOtherTop + spaceMargin + row * itemWH + row * spaceRow;
				updateButtonRect(btn, x1, y1);
				if(btn != button2) {
					moveAnimator(btn, x1, y1, animatorArr);
				}
			}
			else {
				x1 = (spaceOtherWidth - (nTotal - 1) *spaceCol - nTotal * itemWH) / 2 + i * itemWH + i * spaceCol;
				y1 = spaceOtherTop + spaceMargin + 0;
				updateButtonRect(btn, x1, y1);
				if(btn != button2) {
					moveAnimator(btn, x1, y1, animatorArr);
				}
			}
		}
	}

	/**
	 * With no list the button moves at once; otherwise 200 ms animators of its x and y properties
	 * are added for the caller to start together.
	 */
	private void moveAnimator(EventButton2 btn, float x, float y, ArrayList<Animator> animatorArr) {
		
		if(animatorArr == null) {
			btn.setX(x);
			btn.setY(y);
		}
		else {
			ObjectAnimator x1 = ObjectAnimator.ofFloat(btn, "x", x);
			ObjectAnimator y1 = ObjectAnimator.ofFloat(btn, "y", y);
			x1.setDuration(200);
			y1.setDuration(200);
			animatorArr.add(x1);
			animatorArr.add(y1);
		}
	}
	
    /**
     * The rect uses the view's current size, not itemWH, and is changed in place, so a RectF
     * returned by getButtonRectF follows later updates.
     */
    private void updateButtonRect(EventButton2 btn, float x, float y)
    {
    	Object tag = btn.getTag();
        
        if(tag instanceof Integer) {
	        Integer idx = (Integer)tag;
	        //update the button rect
	        mArrRect.get(idx).set(x, y, x + btn.getWidth(), y + btn.getHeight());
			Log.d("BaseFragment-LifeCycle",
					"updateButtonRect x = " + (int)(x / mDensity) + ", y = " + (int)(y / mDensity));
        }		
    }
    
	private RectF getButtonRectF(EventButton2 btn) {
		Object tag = btn.getTag();
        
        if(tag instanceof Integer) {
	        Integer idx = (Integer)tag;
	        RectF rc = mArrRect.get(idx);
	        return rc;
        }
        
        return null;
	}
	
	/**
	 * Angle of the point around the centre in [0, 2π), growing clockwise on screen because y
	 * points down: a point straight below gives π/2, and one straight above gives -π/2 from atan2,
	 * raised to 3π/2.
	 */
	public static double calcAngle(PointF ptCenter, float x, float y) {
		float deltaX = x - ptCenter.x;
		float deltaY = y - ptCenter.y;

		double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		if (distance == 0.0) { // 半径都是0,肯定是(0, 0)点。
			return 0.0;
		}
		double degree = Math.atan2(deltaY, deltaX);
		if (degree < 0){
			degree += 2 * Math.PI;
		}
		return degree;
	}
}
