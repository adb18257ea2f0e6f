/*
 * Screen for creating or editing a toddler event, either for one toddler or a guest, or as one
 * batch event for several toddlers. The static factories pack the inputs into the argument bundle
 * and pick the concrete subclass from the type-to-class table in sEventUIEditor. onCreate then
 * unpacks those arguments into the protected fields that subclasses read. Saving takes the event
 * from getEventInformation and submits it through ToddlerEvent.sInstance; on success it notifies
 * the calling screen and pops itself. EventSingleton lets a subclass load the one stored event for
 * the toddler, date and type, asking the server when no local copy exists.
 */
package com.velvivex.toddlercare.toddler.event;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.event.ChoiceDateView;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.ToddlerHealthTabFragment;
import com.velvivex.toddlercare.data.event.Event;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;
import com.velvivex.toddlercare.data.event.ToddlerEvent;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBaseFragment extends ZFragment {
	/**
	 * Argument keys written by the factories and read back in onCreate and onPause; both sides
	 * must use the same key.
	 */
	private static final String EBF_ARG_KEY_COMMUNITY_ID = "community_id";
	private static final String EBF_ARG_KEY_TODDLER_ID = "toddler_id";
	private static final String EBF_ARG_KEY_EVENT_NUMBER = "event_number";
	private static final String EBF_ARG_KEY_EVENT_INFO = "event_info";
	private static final String EBF_ARG_KEY_EVENT_DATE = "event_date";
	private static final String EBF_ARG_KEY_IS_GUEST = "is_guest";
	private static final String EBF_ARG_KEY_TODDLER_IDS = "toddler_ids";
	private static final String EBF_ARG_KEY_BATCH_TITLE = "batch_title";

	/**
	 * Tag under which the delayed save progress is shown, so the result callbacks can hide it
	 * again by tag.
	 */
	private static final String TAG_SUBMIT_PROGRESS = "TAG_SUBMIT_PROGRESS";
	private static final String TAG_ALERT_SYNC_FAILED = "syncfail";

	protected Event.EventType			mEventType;
	protected int						mCommunityId;
	protected int						mToddlerId;
	protected int[]						mToddlerIds;
	protected String					mBatchTitle;
	/**
	 * Null for a new event until getEventInformation creates it; the "id" in its json decides
	 * between add and edit.
	 */
	protected ToddlerEvInfo 			mEvInfo;
	protected GregorianCalendar			mEventDate;
	protected boolean					mIsGuest;
	protected boolean					mEventEditable;

	/**
	 * Set once the sync-failure alert has been shown, so repeated query failures open only one
	 * dialog.
	 */
	private boolean mShowSyncAlert;

	/**
	 * Used as the cancel action of the query progress in EventSingleton: cancelling the load
	 * closes the whole screen.
	 */
	private ZDialogFragment.OnProgressCancelListener mOnProgressCancelListener
		= new ZDialogFragment.OnProgressCancelListener() {
		@Override
		public void onCancel() {
			popSelfFragment();
		}
	};

	/**
	 * Factory for one toddler (or a guest when toddlerId is 0 and isGuest is true); eventDate may
	 * be null and is then left out of the bundle. targetFragment is the screen that
	 * onEventModifyed notifies after a save.
	 */
	public static EventBaseFragment newInstance(int communityId,
												int toddlerId,
												Event.EventType eventType,
												ToddlerEvInfo evInfo,
												GregorianCalendar eventDate,
												boolean isGuest,
												Fragment targetFragment) {
		Bundle args =new Bundle();
		args.putInt(EBF_ARG_KEY_COMMUNITY_ID, communityId);
		args.putInt(EBF_ARG_KEY_TODDLER_ID, toddlerId);
		args.putInt(EBF_ARG_KEY_EVENT_NUMBER, eventType._Number);
		args.putParcelable(EBF_ARG_KEY_EVENT_INFO, evInfo);
		if(eventDate != null){
			args.putSerializable(EBF_ARG_KEY_EVENT_DATE, eventDate);
		}
		args.putBoolean(EBF_ARG_KEY_IS_GUEST, isGuest);

		EventBaseFragment fragment = createEventUI(eventType, evInfo);
		fragment.setArguments(args);
		fragment.setTargetFragment(targetFragment, 0);
		return fragment;
	}

	/**
	 * Batch factory: no toddler id is stored, so mToddlerId reads 0 and onClickSave takes the
	 * batch branch. It sets no target fragment.
	 */
	public static EventBaseFragment newInstance(int communityId,
												String batchTitle,
												int[] toddlerIds,
												Event.EventType eventType) {
		Bundle args =new Bundle();
		args.putInt(EBF_ARG_KEY_COMMUNITY_ID, communityId);
		args.putString(EBF_ARG_KEY_BATCH_TITLE, batchTitle);
		args.putIntArray(EBF_ARG_KEY_TODDLER_IDS, toddlerIds);
		args.putInt(EBF_ARG_KEY_EVENT_NUMBER, eventType._Number);
		
		EventBaseFragment fragment = createEventUI(eventType, null);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static final EventUIEditor sEventUIEditor = new EventUIEditor();
	/**
	 * Instantiates the subclass registered for the type through its no-argument constructor. If
	 * reflection fails, it falls back to a plain EventBaseFragment.
	 */
	public static EventBaseFragment createEventUI(Event.EventType eventType, ToddlerEvInfo evInfo) {
		Class cls = sEventUIEditor.getEventClass(eventType, evInfo);
		try {
			return (EventBaseFragment) cls.newInstance();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return new EventBaseFragment();
	}

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   Bundle bundle = getArguments();
	   mCommunityId = bundle.getInt(EBF_ARG_KEY_COMMUNITY_ID);
	   mToddlerId = bundle.getInt(EBF_ARG_KEY_TODDLER_ID);
	   mToddlerIds = bundle.getIntArray(EBF_ARG_KEY_TODDLER_IDS);
	   mBatchTitle = bundle.getString(EBF_ARG_KEY_BATCH_TITLE);
	   // A missing number is passed on as -1.
	   mEventType = Event.getEventTypeByNumber(bundle.getInt(EBF_ARG_KEY_EVENT_NUMBER, -1));
	   mEvInfo = (ToddlerEvInfo) bundle.getParcelable(EBF_ARG_KEY_EVENT_INFO);
	   mIsGuest = bundle.getBoolean(EBF_ARG_KEY_IS_GUEST, false);
	   mEventDate = (GregorianCalendar) bundle.getSerializable(EBF_ARG_KEY_EVENT_DATE);
	   // A new event with no given date defaults to the current time, converted by
	   // BabyEvent.getIntDate.
	   if(mEvInfo == null && mEventDate == null){
		   mEventDate = BabyEvent.getIntDate(new GregorianCalendar(), true);
	   }
   }

	 @Override
	 public void onDestroy() {
	   super.onDestroy();
   }

	@Override
	public void onPause() {
		super.onPause();
		// Writes the possibly edited event back into the arguments, so a recreated fragment's
		// onCreate starts from the latest object rather than the one originally passed in.
		if(mEvInfo != null) {
			getArguments().putParcelable(EBF_ARG_KEY_EVENT_INFO, mEvInfo);
		}
	}
	
	protected void setEventEditable() {
		mEventEditable = EventOperation.canEditable(mToddlerId, mEvInfo);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.setBackButton();
	    // The first call installs the save button with an empty listener before the helper below
	    // takes that button from the action bar; the second call swaps in the one-click listener.
	    super.setRightTextButton(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
	    });
	    
		ViewOneClickHelper one = new ViewOneClickHelper(super.getActionBarBaseActivity().getTextButton()) {
			@Override
			public void onClick(View v) {
				onClickSave(this);
			}
		};
		super.setRightTextButton(R.string.save, one.getOneClickListener());

		// Titles override one another in order. A type title is set first, then a toddler name or
		// the guest label replaces it. Finally a batch title that embeds the type title replaces
		// all of them, for example batch_event_title with mBatchTitle and the type title as its
		// arguments.
		final int titleRes = getTitleResByType(mEventType);
		if(titleRes != 0) {
			super.setCustomTitle(titleRes);
		}
		
		if(mToddlerId != 0) {
			super.setCustomTitle(BabyUtility.getToddlerUserString(getActivity(), mToddlerId));
		} else if(mIsGuest) {
			super.setCustomTitle(getString(R.string.toddler_event_health_guest));
		}
		
		if(mToddlerIds != null && !TextUtils.isEmpty(mBatchTitle)) {
			String title = titleRes != 0 ? getString(titleRes) : "";
			super.setCustomTitle(getString(R.string.batch_event_title, mBatchTitle, title));
		}
		
		setEventEditable();
	}

	public static int getTitleResByType(Event.EventType eventType) {
		return Event.getEventObjectByTypeNonNull(eventType).getPrimaryTitle();
	}

	/**
	 * Every exit path re-enables the save button through one.setEnable(true), including early
	 * returns when not logged in or when getEventInformation returns null, which a subclass can
	 * use to refuse saving.
	 */
	protected void onClickSave(final ViewOneClickHelper one) {
		if(mToddlerId != 0 || mIsGuest) {
			if(!Network.getInstance().isLoginOK()){
				one.setEnable(true);
				return;
			}
			
			final ToddlerEvInfo evInfo = getEventInformation();
			if(evInfo == null) {
				one.setEnable(true);
				return;
			}
			
			// An id of 0 (absent from the json) means the event is not on the server yet, so it is
			// added; any other id is submitted as an edit.
			final int id = Network.parseIntValue(evInfo.json, "id", 0);
			if(id == 0) {
				ZDialogFragment.ZProgressDialogFragment.showProgressDelay(EventBaseFragment.this, TAG_SUBMIT_PROGRESS, false, 500L);
				ToddlerEvent.sInstance.submitAddEvent(mToddlerId, evInfo, new Network.OnJsonResult() {
					
					@Override
					public void onJsonResult(long requestId, final String strJson, final int errorCode) {
						// Result handling waits until the fragment is resumed, so hiding the
						// progress, popping and showing errors do not run while the fragment is
						// paused.
						runOnResume(new BaseFragment.DoItOnResume() {
							@Override
							public void doIt() {
								ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS);
								one.setEnable(true);
								if(errorCode == 0) {
									onEventModifyed(mToddlerId, evInfo);
									popSelfFragment();
								} else {
									showEventError(errorCode, strJson);
								}
							}
						});
					}
				});
				
			} else {
				ZDialogFragment.ZProgressDialogFragment.showProgressDelay(EventBaseFragment.this, TAG_SUBMIT_PROGRESS, false, 500L);
				ToddlerEvent.sInstance.submitEditEvent(mToddlerId, evInfo, new Network.OnJsonResult() {
					
					@Override
					public void onJsonResult(long requestId, final String strJson, final int errorCode) {
						runOnResume(new BaseFragment.DoItOnResume() {
							@Override
							public void doIt() {
								ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS);
								one.setEnable(true);
								if(errorCode == 0) {
									onEventModifyed(mToddlerId, evInfo);
									popSelfFragment();
								} else {
									showEventError(errorCode, strJson);
									one.setEnable(true);
								}
							}
						});
					}
				});
			}
			
		} else if(mToddlerIds != null) {
			// Batch event for several toddlers: only new events can be submitted
			if(!Network.getInstance().isLoginOK()){
				one.setEnable(true);
				return;
			}
			
			final ToddlerEvInfo evInfo = getEventInformation();
			if(evInfo == null) {
				one.setEnable(true);
				return;
			}
			
			// Only new events can be sent as a batch; an event that already has an id just
			// re-enables the button without submitting.
			final int id = Network.parseIntValue(evInfo.json, "id", 0);
			if(id == 0) {
				ZDialogFragment.ZProgressDialogFragment.showProgressDelay(EventBaseFragment.this, TAG_SUBMIT_PROGRESS, false, 500L);
				ToddlerEvent.sInstance.submitAddMultiEvent(mToddlerIds, evInfo, new Network.OnJsonResult() {
					
					@Override
					public void onJsonResult(long requestId, final String strJson, final int errorCode) {
						runOnResume(new BaseFragment.DoItOnResume() {
							@Override
							public void doIt() {
								ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS);
								one.setEnable(true);
								if(errorCode == 0) {
									popSelfFragment();
								} else {
									showEventError(errorCode, strJson);
									one.setEnable(true);
								}
							}
						});
						
					}
				});
				
			} else {
				one.setEnable(true);
			}
			
		} else {
			// Neither a toddler, a guest nor a batch list is set, so there is nothing to save.
			one.setEnable(true);
		}

	}

	/**
	 * Notifies the target fragment when it implements EventModifyContextDelegate. With no target,
	 * it looks up the health tab by its class-name tag instead. A target that does not implement
	 * the delegate gets no call.
	 */
	public void onEventModifyed(int toddlerId, ToddlerEvInfo model) {
		final Fragment fragment = getTargetFragment();
		if(fragment != null && fragment instanceof ToddlerEvent.EventModifyContextDelegate){
			ToddlerEvent.EventModifyContextDelegate delegate = (ToddlerEvent.EventModifyContextDelegate) fragment;
			delegate.onEventModified(toddlerId, model);
		} else if(fragment == null){
			final ToddlerHealthTabFragment healthTab = (ToddlerHealthTabFragment) getFragmentManager().findFragmentByTag(ToddlerHealthTabFragment.class.getName());
			if(healthTab != null){
				healthTab.onEventModified(toddlerId, model);
			}
		}
	}
	
	/**
	 * Base version returns the current event, first creating an empty one with the screen's type
	 * and a blank json when none exists. Subclasses can extend it to fill in their fields.
	 */
	protected ToddlerEvInfo getEventInformation(){
		if(mEvInfo == null) {
			mEvInfo = new ToddlerEvInfo();
			mEvInfo.type = mEventType._EvType;
			mEvInfo.json = new JSONObject();
		}
		try {
			// community_id is only added to events not yet saved, so edits keep the community they
			// were created in.
			if(Network.parseIntValue(mEvInfo.json, "id", 0) == 0){
				mEvInfo.json.put("community_id", mCommunityId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mEvInfo;
	}
	
	protected void showEventError(final int errorCode, final String strJson) {
		// A 403 response gets an explanatory alert; every other error code gets a generic
		// save-failed toast.
		if (errorCode == 403) {
			ZDialogFragment.showAlert(EventBaseFragment.this, R.string.event_modify_1076, "show_event_error_1076");
		} else {
			Toast.makeText(getActivity(), R.string.toddler_event_save_failed, Toast.LENGTH_LONG).show();
		}
	}
	
	protected boolean isSelfEvent(){
		return mToddlerId == Network.getInstance().getUserId();
	}
	
	protected boolean isEventCreated() {
		// optInt returns 0 when "id" is missing, so only a positive server id counts as created.
		return mEvInfo != null && mEvInfo.json != null && mEvInfo.json.optInt("id") > 0;
	}
	
	/**
	 * Finds the first EditText inside the picker, makes it unfocusable, clears its input filters
	 * and shows str in it. If no EditText child exists, nothing changes.
	 */
	public void applyNumberPickerEditTextStyle(final NumberPicker numberPicker, String str){
		EditText editText = null;
		for(int i=0; i<numberPicker.getChildCount();i++){
			View view = numberPicker.getChildAt(i);
			if(view instanceof EditText){
				editText = (EditText)view;
				break;
			}
		}
		if(editText != null){
			editText.setFocusable(false);
			editText.setFilters(new InputFilter[0]);
			editText.setText(str);
		}
	}

	public void showSyncAlert() {
		if(mShowSyncAlert) {
			return;
		}

		mShowSyncAlert = true;
		final ZDialogFragment.ZAlertDialogFragment dlg = ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.event_sync_fail, new ZDialogFragment.OnDialogButtonClickListener() {
			@Override
			public void doPositiveClick() {
				popSelfFragment();
			}

			@Override
			public void doNegativeClick() {
				popSelfFragment();
			}
		});
		dlg.show(getFragmentManager(), TAG_ALERT_SYNC_FAILED);
	}

	/**
	 * Helper for subclasses that show the single event stored for mToddlerId, mEventDate and
	 * mEventType. It reads the local copy through ToddlerEvent.sInstance and reports every change
	 * through onEventUpdated.
	 */
	public abstract class EventSingleton {

		public ToddlerEvInfo getSingletonEvent() {
			return ToddlerEvent.sInstance.getEventWithDateType(mToddlerId, mEventDate, mEventType);
		}

		public void updateSingleton(boolean query) {
			final ToddlerEvInfo evInfo = getSingletonEvent();
			// Queries the server only when nothing is cached and query is true; otherwise mEvInfo
			// is replaced, possibly with null, and the subclass is told at once.
			if(evInfo == null && query) {
				queryEvent();
			} else {
				mEvInfo = evInfo;
				onEventUpdated();
			}
		}

		public void queryEvent() {
			ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "queryEvent", mOnProgressCancelListener);
			// Works on a new calendar that ChoiceDateView.setCalendarWithDate fills from
			// mEventDate, rather than passing mEventDate itself to the request.
			final GregorianCalendar cal = new GregorianCalendar();
			ChoiceDateView.setCalendarWithDate(cal, mEventDate);
			ToddlerEvent.checkDateData(mCommunityId, mToddlerId, cal, new Network.OnJsonResult() {
				@Override
				public void onJsonResult(long requestId, final String strJson, final int errorCode) {
					runOnResume(new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							dismissQueryProgress();
							if(errorCode == 0) {
								final ToddlerEvInfo evInfo = getSingletonEvent();
								// When the reloaded event equals the current one, the existing
								// mEvInfo object is kept; otherwise it is replaced. Either way
								// onEventUpdated is called.
								if(evInfo != null && evInfo.equals(mEvInfo)) {
									onEventUpdated();
								} else {
									mEvInfo = evInfo;
									onEventUpdated();
								}
							} else if(errorCode != -1 && errorCode != Network.ERROR_LOGGED_OUT) {
								showSyncAlert();
							}
						}
					});
				}
			});
		}

		public abstract void onEventUpdated();

		public void dismissQueryProgress() {
			ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "queryEvent");
		}
	}
}
