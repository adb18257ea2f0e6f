/*
 * Lists the photos of one photo-upload task that belong to a single group, and lets the user
 * preview them or reassign them to other babies. The sign of the baby id picks the group: a
 * positive id shows photos assigned to that baby, zero shows photos with no assigned baby, and a
 * negative id shows failed uploads. Each row's tap handlers call back into the fragment, which
 * either opens a preview or pushes SelectMoreBabyFragment. The chosen babies come back through
 * onSelectedBabyList and are posted to the server, after which the list is rebuilt from the local
 * database. mJsonArray is the state that the title, the adapter and every handler read.
 */
package com.velvivex.toddlercare.children;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;
import com.velvivex.itofoolibrary.storage.CoreDataPhotoDistribute;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.common.SelectMoreBabyFragment;
import com.velvivex.toddlercare.data.PhotoDistribute;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoRedistributeListFragment extends ZFragment implements SelectMoreBabyFragment.OnSelectedBabyListener{

	public static final String ARGS_KEY_TASKID = "taskid";
	public static final String ARGS_KEY_BABYID = "babyid";
	public static final String ARGS_KEY_PHOTOLIST = "photoList";
	
	
	/**
	 * Row data, one object per photo with "path" and "filename", plus "babies" or "babies_suggest"
	 * depending on the group; updateData replaces it as a whole.
	 */
	private JSONArray mJsonArray;

	private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private PhotoRedistributeAdapter mAdapter;
    /**
     * The title, row rendering, tips and updateData all branch on this sign: above zero is one
     * baby, zero is the unrecognized group, below zero is failed uploads.
     */
    private int mBabyid;
    private int mTaskid;
	
    public static PhotoRedistributeListFragment newInstance(int taskid, int babyid, JSONArray photoList) {
       
    	PhotoRedistributeListFragment fragment = new PhotoRedistributeListFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_TASKID, taskid);
        args.putInt(ARGS_KEY_BABYID, babyid);
        // The photo list is stored as a JSON string because a Bundle has no JSONArray type;
        // onCreate parses it back.
        args.putString(ARGS_KEY_PHOTOLIST, photoList.toString());
        
        fragment.setArguments(args);

        return fragment;
    }
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTaskid= getArguments().getInt(ARGS_KEY_TASKID);
		mBabyid= getArguments().getInt(ARGS_KEY_BABYID);
		String jsonString= getArguments().getString(ARGS_KEY_PHOTOLIST);
		// A malformed string is only logged.
		try {
			mJsonArray= new JSONArray(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_schoolbus_children_list, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.setBackButton();
		// The info button exists only for the unrecognized and failed groups, and onClickTips
		// picks the tip text that matches.
		if(mBabyid <=0){
			super.setImageButton(R.layout.btn_info, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onClickTips();
					
				}
			});
		}
		if(mBabyid > 0){
			BabyInformation info= BabyData.getInstance().getBabyById(mBabyid);
			if(info!=null){
				// The title is the baby's name followed by the photo count, so a baby whose _name
				// is X with 4 photos gives "X (4)"; an id with no stored baby shows just "(4)".
				super.setCustomTitle(info._name + " (" + mJsonArray.length()+")");
			}else{
				super.setCustomTitle("(" + mJsonArray.length()+")");
			}
			
		}else if(mBabyid == 0){
			super.setCustomTitle(getString(R.string.photo_distribute_unrecognized)  + " ("+mJsonArray.length()+")");
		}else{
			super.setCustomTitle(getString(R.string.photo_distribute_upload_fail)  + " ("+mJsonArray.length()+")");
		}
		
		
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);
        mListView = mPullToRefreshListView.getRefreshableView();

        // Labels for the pull-down header; refreshing itself is disabled below.
        ILoadingLayout startLayoutProxy= mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        startLayoutProxy.setPullLabel(getString(R.string.main_dragforupdating));
        startLayoutProxy.setReleaseLabel(getString(R.string.main_droptoloading));
        startLayoutProxy.setRefreshingLabel(getString(R.string.main_loading));
        // The listener is empty and the mode is set to DISABLED below, so the list is never
        // refreshed by pulling; only updateData changes its content.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
        	
        	@Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
               
            }
        	
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	
            }
        	
         });
        
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        mAdapter = new PhotoRedistributeAdapter(this);
        mListView.setAdapter(mAdapter);
		
        
		
	}
	/**
	 * Adapter over mJsonArray; it reaches the handlers of the fragment given to its constructor
	 * through getReference().
	 */
	private class PhotoRedistributeAdapter extends WeakReferenceBaseAdapter<PhotoRedistributeListFragment>{

		PhotoRedistributeAdapter(PhotoRedistributeListFragment reference) {
			super(reference);
		}

		@Override
		public int getCount() {
			return mJsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			// getView builds each row straight from mJsonArray, so no item object is exposed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final PhotoRedistributeAdapter.ViewHolder holder;
			// An inflated row caches its two views in its tag, so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new PhotoRedistributeAdapter.ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_type_redistribute,
						parent, false);
				holder.img_avatar=(WebImageView) convertView.findViewById(R.id.img_avatar);
				holder.tv_redistrribute=(TextView) convertView.findViewById(R.id.tv_redistrribute);
				convertView.setTag(holder);
			} else {
				holder = (PhotoRedistributeAdapter.ViewHolder) convertView.getTag();
			}
			convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

			String filePath= mJsonArray.optJSONObject(position).optString("path");
			final int babyid= getReference().mBabyid;
			// Assigned and unrecognized photos load through displayPhotoImage and show the
			// redistribute button; failed uploads load through displayPhotoFile with the button
			// gone, so they cannot be redistributed from here.
			if(babyid>0){
				BabyUtility.displayPhotoImage(filePath, holder.img_avatar);
				holder.tv_redistrribute.setVisibility(View.VISIBLE);
			}else if(babyid==0){
				BabyUtility.displayPhotoImage(filePath, holder.img_avatar);
				holder.tv_redistrribute.setVisibility(View.VISIBLE);
			}else{
				BabyUtility.displayPhotoFile(filePath, holder.img_avatar) ;
				holder.tv_redistrribute.setVisibility(View.GONE);
			}
			// Listeners are reassigned on every bind, so a recycled row reports its current
			// position and not the one it was first built for.
			holder.img_avatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getReference().onClickPhoto(babyid,position);
				}
			});
			holder.tv_redistrribute.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getReference().onClickRedistrribute(babyid,position);
				}
			});
			
			return convertView;
		}
		
		private class ViewHolder {
			WebImageView img_avatar;
			TextView tv_redistrribute;
		}
		
		
		
	}

	/**
	 * Zero shows the unrecognized tip; any other id shows the upload-failure tip, and because the
	 * button exists only for mBabyid <= 0, that other id is negative.
	 */
	void onClickTips(){
		int tipId=0;
		
		if(mBabyid==0){
			tipId=R.string.photo_distribute_unrecognized_tips;
		}else{
			tipId=R.string.photo_distribute_uploadfail_tips;
		}
		ZDialogFragment.ZAlertFragment.newInstance(getString(R.string.app_name),getString(tipId))
		.show(getChildFragmentManager(), "photo_distribute_unrecognized_tips");
		
		
	
	}
	
	
	/**
	 * Collects every photo path in list order and opens the preview at the tapped row; tapping the
	 * third row starts at index 2. Failed uploads go into the fail list and every other group into
	 * the success list, leaving the other list empty.
	 */
	void onClickPhoto(int babyid,int position ){
		ArrayList<String> arrFail = new ArrayList<String>();
		ArrayList<String> arrSuccess = new ArrayList<String>();

		if(babyid > 0){
			for(int i=0;i<mJsonArray.length();i++){
				arrSuccess.add( mJsonArray.optJSONObject(i).optString("path"));
			}
		}else if(babyid == 0) {
			for(int i=0;i<mJsonArray.length();i++){
				arrSuccess.add( mJsonArray.optJSONObject(i).optString("path"));
			}
		}else{
			for(int i=0;i<mJsonArray.length();i++){
				arrFail.add( mJsonArray.optJSONObject(i).optString("path"));
			}
		}

		Intent i = new Intent();
		i.setClass(getActivity(), PreviewPhotoActivity.class);
		i.putExtra("args", 
				PreviewPhotoFragment.createBundleByArgs(arrFail, arrSuccess, null, position));
		startActivity(i);
		
	}
	
	void onClickRedistrribute(final int babyid,int position){
		// An expired community authorization shows the auth dialog and returns before the picker
		// opens.
		if (CommunityAuthHelper.getInstance().isAuthExpired()) {
			CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
			return;
		}
		
		Bundle args = new Bundle();
		
		JSONArray babyJsonArr = mJsonArray.optJSONObject(position).optJSONArray("babies");
		JSONArray suggestJsonArr= mJsonArray.optJSONObject(position).optJSONArray("babies_suggest");
		// Existing assignments preselect babies under "alreadySelectList", and suggestions are
		// sent as "suggestSelectList" only when there are none; with neither, the picker opens
		// with nothing preselected.
		if(babyJsonArr!=null&&babyJsonArr.length()>0){
			ArrayList<Integer> selectArr=new ArrayList<Integer>();
			for(int i=0;i<babyJsonArr.length();i++){
				selectArr.add(babyJsonArr.optInt(i));
			}
			args.putIntegerArrayList("alreadySelectList",selectArr);
		}else if(suggestJsonArr!=null&&suggestJsonArr.length()>0){
			ArrayList<Integer> selectArr=new ArrayList<Integer>();
			for(int i=0;i<suggestJsonArr.length();i++){
				selectArr.add(suggestJsonArr.optInt(i));
			}
			args.putIntegerArrayList("suggestSelectList",selectArr);
		}
		SelectMoreBabyFragment fragment = SelectMoreBabyFragment.newInstance(args,this);
		// The filename is kept in a field because onSelectedBabyList receives only the picked ids
		// and not the row position.
		filename=mJsonArray.optJSONObject(position).optString("filename");
		pushZFragment(fragment);
		
	}
	@Override
	public void onSelectedBabyList(SelectMoreBabyFragment fragment,
			ArrayList<Integer> selectedBabyArray) {
		// Uses the filename stored by the most recent onClickRedistrribute call.
		onRedistrribute(filename,selectedBabyArray);
		
	}

	
	private String filename ;
	/**
	 * Posts one manual-handling operation for one file with completed set to false; picking babies
	 * 3 and 7 gives {"operation":[{"filename":f,"babies":[3,7]}],"completed":false}.
	 */
	void onRedistrribute(String filename,ArrayList<Integer> selectBabyArr){
		// Without a connection this only shows a toast, and the picker stays open.
		if (!Network.isNetworkConnected()) {
			Toast.makeText(getActivity(),
					R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		
		int communityId = BabyData.getInstance().getCommunityId();
		String SUB_URL = "v1" + "/facerecognize/babies/photouploadtask/{taskid}/manualhandling/";

		JSONObject finishDataJson= new JSONObject();
		try {
			JSONArray operations=new JSONArray();
			JSONObject operation=new JSONObject();
			operation.put("filename", filename);
			JSONArray babyArr=new JSONArray();
			for(int i=0;i<selectBabyArr.size();i++){
				babyArr.put(selectBabyArr.get(i));
			}
			operation.put("babies", babyArr);
			operations.put(operation);
			finishDataJson.put("operation", operations);
			finishDataJson.put("completed", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		SUB_URL = SUB_URL.replace("{taskid}", String.valueOf(mTaskid));
		// The picker is found by its class-name tag; it shows the progress and receives the
		// result, and when it is absent the response is dropped without any UI change.
		final  SelectMoreBabyFragment fragment =(SelectMoreBabyFragment) getFragmentManager().findFragmentByTag(SelectMoreBabyFragment.class.getName());
		if(fragment!=null){
			fragment.showProgress();
		}

		Network.getInstance().postCommunityTask(null,
				SUB_URL, finishDataJson, communityId,
				new Network.OnOpResult() {
					@Override
					public void onOpResult(long requestId, String url,final JSONObject jsonObj,final int error) {
						
						if (fragment == null)
							return;
						fragment.runOnResume(new BaseFragment.DoItOnResume() {

							@Override
							public void doIt() {
								fragment.hideProgress();
								// On success the server's task data is stored locally, the picker
								// is closed and the list is rebuilt from that stored data.
								if(error == 0){
									CoreDataPhotoDistribute coreDataPhotoDistribute= PhotoDistribute.createCoreDataPhotoDistribute(jsonObj);
									
									PhotoDistribute.updateToDb(coreDataPhotoDistribute);
									
									fragment.popSelfFragment();
									updateData();
								}else if(error==1080){
									// Error 1080 reloads the task info and clears the whole back
									// stack.
									PhotoDistribute.sInstance.getPhotouploadTaskInfo(mTaskid);
									// 1 = POP_BACK_STACK_INCLUSIVE
									getFragmentManager().popBackStackImmediate(null, 1);
									
								} else if(error==1104){
									// Error 1104 shows the info-change dialog for the picker; any
									// other error flags the task for update and shows a failure
									// toast.
									PhotoDistribute.sInstance.showInfoChangeDialog(fragment);
								}else {
									PhotoDistribute.sInstance.isNeedUpdate=true;
									Toast.makeText(
											getActivity(),
											R.string.photo_distribute_redistribute_fail,
											Toast.LENGTH_SHORT)
											.show();
								}												
							}
						});
					}
				});
		
	}
	
	/**
	 * Rebuilds mJsonArray from the task stored in the database, whose uploads JSON maps each
	 * filename to an object holding "path", "babies" and "babies_suggest".
	 */
	private void updateData(){
		mJsonArray=new JSONArray();
		try {
			CoreDataPhotoDistribute coreDataPhotoDistribute= PhotoDistribute.loadDataByTaskid(mTaskid);
			JSONObject jsonObject= new JSONObject(coreDataPhotoDistribute.uploads);
			Iterator<String> iterator= jsonObject.keys();
			while(iterator.hasNext()){
				String filename= iterator.next();
				JSONObject object= jsonObject.optJSONObject(filename);
				JSONArray babyArr= object.optJSONArray("babies");
				// A baby's group keeps the files whose babies list contains mBabyid; babies [3,7]
				// with mBabyid 7 is kept and carries [3,7] forward for preselection.
				if(mBabyid > 0){
					
					if(babyArr!=null&&babyArr.length()>0){
						for(int i=0;i<babyArr.length();i++){
							if(babyArr.optInt(i)==mBabyid){
								JSONObject itemObj=new JSONObject();
								itemObj.put("filename", filename);
								itemObj.put("path", object.optString("path"));
								itemObj.put("babies", babyArr);
								mJsonArray.put(itemObj);
							}
						}
					}
					
				}else if(mBabyid == 0){					
					
					// The unrecognized group keeps the files with no babies and carries their
					// suggestions for the picker.
					if(babyArr==null||babyArr.length() == 0){
						JSONObject itemObj=new JSONObject();
						itemObj.put("filename", filename);
						itemObj.put("path", object.optString("path"));
						itemObj.put("babies_suggest", object.optJSONArray("babies_suggest"));
						mJsonArray.put(itemObj);
					}
				}
			}
			
			// Failed uploads come from a separate object that maps filename to path; for a
			// negative id the uploads loop above adds nothing because neither branch matches.
			if(mBabyid < 0){
				JSONObject failuploadObject= PhotoDistribute.getFailData(mTaskid);
				Iterator<String> failIterator=failuploadObject.keys();
				while(failIterator.hasNext()){
					String failFile= failIterator.next();
					JSONObject itemObj=new JSONObject();
					itemObj.put("filename", failFile);
					itemObj.put("path", failuploadObject.optString(failFile));
					mJsonArray.put(itemObj);
				}
			}
		} catch (JSONException e1) {
			// A JSON error stops the rebuild and leaves the entries added so far.
			e1.printStackTrace();
		}

	}
	
}
