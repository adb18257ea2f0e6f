/*
 * Shows a face-recognition photo upload task as grouped rows: one per recognized baby, one for
 * unrecognized photos (key 0) and one for failed uploads (key -1). initData rebuilds these
 * collections from the stored task record and its fail data; updateData refreshes the task from
 * the server and then rebuilds. Tapping a row opens the redistribution screen for that group. Save
 * posts the task as completed and distributed; Cancel deletes the server task when the id is
 * positive. Both clear the local table and close the screen on success, and Save is enabled only
 * when at least one baby was recognized.
 */
package com.velvivex.toddlercare.children;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataPhotoDistribute;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.PhotoDistribute;
import com.velvivex.toddlercare.event.EventPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoDistributeListFragment extends ZFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Bundle key under which newInstance stores the task id read in onViewCreated.
	 */
	public static final String ARGS_KEY_TASKID = "taskid";
	private int mTaskid;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;

	// mPullToRefreshList為儲存上方mListView所需要的資料，Pair的key為baby id, value為該 baby 的照片列表
	private List<Pair<Integer, JSONArray>> mPullToRefreshList = new ArrayList<>();
	private PhotoDistributeAdapter mAdapter;

	/**
	 * Built by initData; a photo tagged with several babies appears in the array of each of them.
	 */
	private Map<Integer, JSONArray> mRecognizedMap = new HashMap<>();		// key=baby id, value = array of recognizedData
	private JSONArray mUnRecognizedArray = new JSONArray();
	private JSONArray mFailArray = new JSONArray();

	/**
	 * Set only in onCreate, so the server refresh runs on the first view creation of this instance
	 * and later only when PhotoDistribute flags isNeedUpdate.
	 */
	private boolean isFirst;

	public static PhotoDistributeListFragment newInstance(int taskid)
	{
		PhotoDistributeListFragment fragment = new PhotoDistributeListFragment();
		Bundle args = new Bundle();
		args.putInt(ARGS_KEY_TASKID, taskid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		isFirst = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_photo_distribute, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setBackButton();

		setCustomTitle(R.string.event_list_distribute);

		// add right button
		setRightTextButton(R.string.save, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ZDialogFragment.ZAlertOkCancelFragment dialogFragment = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.photo_distribute_confirm_tips, new ZDialogFragment.OnDialogButtonClickListener()
				{
					@Override
					public void doPositiveClick()
					{
						onClickSave();
					}

					@Override
					public void doNegativeClick()
					{

					}
				});
				dialogFragment.show(getChildFragmentManager(), "photo_distribute_confirm_tips");
			}
		});

		Bundle arg = getArguments();
		// mTaskid must be read before initData, which loads the stored task by this id.
		mTaskid = arg.getInt(ARGS_KEY_TASKID);

		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ZDialogFragment.ZAlertOkCancelFragment dialogFragment = ZDialogFragment.ZAlertOkCancelFragment.newInstance(
						R.string.app_name, R.string.photo_distribute_cancel_tips,
						new ZDialogFragment.OnDialogButtonClickListener()
						{
							@Override
							public void doPositiveClick()
							{
								onClickCancel();
							}

							@Override
							public void doNegativeClick()
							{

							}
						});
				dialogFragment.show(getChildFragmentManager(), "photo_distribute_cancel_tips");
			}
		});

		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);
		mListView = mPullToRefreshListView.getRefreshableView();
		ILoadingLayout loadingLayout = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		loadingLayout.setPullLabel(getString(R.string.main_dragforupdating));
		loadingLayout.setReleaseLabel(getString(R.string.main_droptoloading));
		loadingLayout.setRefreshingLabel(getString(R.string.main_loading));

		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{

			}
		});
		// Both refresh callbacks are empty and the mode is DISABLED, so the widget acts as a plain
		// list.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mAdapter = new PhotoDistributeAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		// clear previous mData
		mPullToRefreshList.clear();
		mRecognizedMap.clear();
		mUnRecognizedArray = new JSONArray();
		mFailArray = new JSONArray();

		// Fills the list synchronously from stored data, so rows appear before any server refresh
		// completes.
		initData();

		// Save is disabled when no photo has a recognized baby, even if unrecognized or failed
		// rows exist.
		if (mRecognizedMap.isEmpty())
			enableRightTextButton(false);
		else
			enableRightTextButton(true);

		if (isFirst || PhotoDistribute.sInstance.isNeedUpdate)
		{
			isFirst = false;
			updateData();
		}
	}

	// table photo_distribute與memory cache的combination
	private void initData()
	{
		// The collections are reset first, so repeated calls replace the data rather than append
		// to it. Example: uploads {"a.jpg":{"path":p1,"babies":[3,5]},"b.jpg":{"path":p2}} gives
		// 3→[a.jpg] and 5→[a.jpg], with b.jpg unrecognized. The rows are the baby groups, then
		// (0,[b.jpg]), then (-1, failures).
		mPullToRefreshList.clear();
		mRecognizedMap.clear();
		mUnRecognizedArray = new JSONArray();
		mFailArray = new JSONArray();

		try
		{
			// If uploads is not valid JSON, the JSONException is caught below and the list keeps
			// whatever was added before the error.
			CoreDataPhotoDistribute photoData = PhotoDistribute.loadDataByTaskid(mTaskid);
			JSONObject uploads = new JSONObject(photoData.uploads);
			for (Iterator<String> it = uploads.keys(); it.hasNext(); )
			{
				String key = it.next();
				JSONObject json = uploads.optJSONObject(key);
				JSONArray babies = json.optJSONArray("babies");
				// A missing or empty babies array files the photo as unrecognized.
				if (babies != null && babies.length() > 0)
				{
					for (int i = 0; i < babies.length(); i++)
					{
						int babyid = babies.optInt(i);
						JSONArray recognizedArray = mRecognizedMap.get(babyid);
						if (recognizedArray == null)
						{
							recognizedArray = new JSONArray();
							mRecognizedMap.put(babyid, recognizedArray);
						}

						JSONObject recognizedData = new JSONObject();
						recognizedData.put("filename", key);
						recognizedData.put("path", json.optString("path"));
						// Each entry keeps the photo's full babies array, not only the baby it is
						// filed under.
						recognizedData.put("babies", babies);
						recognizedArray.put(recognizedData);
					}
				}
				else
				{
					JSONObject unrecognizedData = new JSONObject();
					unrecognizedData.put("filename", key);
					unrecognizedData.put("path", json.optString("path"));
					// When babies_suggest is absent, optJSONArray returns null and org.json's put
					// with a null value leaves the key out.
					unrecognizedData.put("babies_suggest", json.optJSONArray("babies_suggest"));
					mUnRecognizedArray.put(unrecognizedData);
				}
			}

			// HashMap iteration order is unspecified, so baby rows follow neither id order nor
			// upload order.
			for (Map.Entry<Integer, JSONArray> entry : mRecognizedMap.entrySet())
			{
				mPullToRefreshList.add(new Pair<Integer, JSONArray>(entry.getKey(), entry.getValue()));
			}

			// The unrecognized and failure rows are added even when empty, so a successful build
			// yields at least these two rows after the baby rows.
			mPullToRefreshList.add(new Pair<Integer, JSONArray>(0, mUnRecognizedArray));

			JSONObject fail_data = PhotoDistribute.getFailData(mTaskid);
			for (Iterator<String> it = fail_data.keys(); it.hasNext(); )
			{
				String filename = it.next();
				// Fail data maps each filename directly to its path string.
				String path = fail_data.optString(filename);
				JSONObject one_fail_data = new JSONObject();
				one_fail_data.put("filename", filename);
				one_fail_data.put("path", path);
				mFailArray.put(one_fail_data);
			}

			mPullToRefreshList.add(new Pair<Integer, JSONArray>(-1, mFailArray));

			mAdapter.notifyDataSetChanged();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void updateData()
	{
		// On a non-zero error nothing is rebuilt and the current list stays.
		PhotoDistribute.sInstance.getPhotouploadTaskInfo(mTaskid, new Network.OnHttpResult()
		{
			@Override
			public void onHttpResult(long requestId, JSONObject json, int error)
			{
				if (error == 0)
				{
					// The data is rebuilt immediately, but the button change waits for resume
					// because it touches the fragment's UI.
					initData();
					PhotoDistributeListFragment.this.runOnResume(new BaseFragment.DoItOnResume()
					{
						@Override
						public void doIt()
						{
							enableRightTextButton(!mRecognizedMap.isEmpty());
						}
					});
				}
			}
		});
	}

	private void onClickCancel()
	{
		if(!Network.isNetworkConnected())
		{
			Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
			return;
		}

		// mTaskid > 0，表示已經上傳，需送到server刪除此次taskid
		if(mTaskid > 0)
		{
			// With task id 42, for example, the placeholder makes the path end in
			// "/photouploadtask/42/".
			String path = Network.getInstance().getDomainSSLService() + "/v1" + "/facerecognize/babies/photouploadtask/{taskid}/";
			path = path.replace("{taskid}", String.valueOf(mTaskid));

			int communityId = BabyData.getInstance().getCommunityId();

			final String TAG_PROGRESS = "photo_distribute_cancel";
			ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_PROGRESS, false, 1000);
			Network.getInstance().jsonCommunityAppDelete(communityId, path, null, null, new Network.OnJsonResult()
			{
				@Override
				public void onJsonResult(long requestId, final String json, final int error)
				{
					PhotoDistributeListFragment.this.runOnResume(new BaseFragment.DoItOnResume()
					{
						@Override
						public void doIt()
						{
							ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(PhotoDistributeListFragment.this.getFragmentManager(), TAG_PROGRESS);
							if(error == 0)
							{
								// The local table is cleared only after the server delete
								// succeeds; on failure it stays and a toast is shown.
								PhotoDistribute.clearTable();

								popSelfFragment();
							}
							else
							{
								Toast.makeText(PhotoDistributeListFragment.this.getActivity(), R.string.delete_fail, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
		}
		else// mTaskid <= 0表示還沒上傳
		{
			// Nothing exists on the server for a non-positive id, so only local data is cleared.
			PhotoDistribute.clearTable();

			popSelfFragment();
		}
	}

	private void onClickSave()
	{
		if(!Network.isNetworkConnected())
		{
			Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
			return;
		}

		// The photo event permission is checked after connectivity and before anything is sent.
		if(!EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.PHOTO.getEvent()))
		{
			EventPermission.showPermissionAlert(getFragmentManager());
			return;
		}

		JSONObject postData = new JSONObject();
		try
		{
			postData.put("completed", true);
			postData.put("distribute", true);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		int communityId = BabyData.getInstance().getCommunityId();
		// A relative path, unlike the one in onClickCancel; for task 42 it becomes
		// "v1/facerecognize/babies/photouploadtask/42/manualhandling/".
		String path = "v1" + "/facerecognize/babies/photouploadtask/{taskid}/manualhandling/";
		path = path.replace("{taskid}", String.valueOf(mTaskid));
		final String TAG_PROGRESS = "photo_distribute_save";
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_PROGRESS, false, 1000);
		Network.getInstance().postCommunityTask(null, path, postData, communityId, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String message, JSONObject obj, final int error)
			{
				PhotoDistributeListFragment.this.runOnResume(new BaseFragment.DoItOnResume()
				{
					@Override
					public void doIt()
					{
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(PhotoDistributeListFragment.this.getFragmentManager(), TAG_PROGRESS);
						if(error == 0)
						{
							PhotoDistribute.clearTable();

							popSelfFragment();
						}
						else if (error == 1080)
						{
							// Unlike the success case, this pops the whole back stack: a null name
							// with the inclusive flag removes every entry, not just this screen.
							PhotoDistribute.clearTable();
							// 1 = POP_BACK_STACK_INCLUSIVE
							getFragmentManager().popBackStackImmediate(null, 1);
						}
						else if (error == 1104)
						{
							// The local table is kept, and PhotoDistribute shows its info-change
							// dialog instead.
							PhotoDistribute.sInstance.showInfoChangeDialog(PhotoDistributeListFragment.this);
						}
						else if (error == -6)
						{
							Toast.makeText(PhotoDistributeListFragment.this.getActivity(), R.string.send_failure_system_busy, Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(PhotoDistributeListFragment.this.getActivity(), R.string.savefailed, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Subtracts the list's header views so the position indexes mPullToRefreshList directly.
		position -= mListView.getHeaderViewsCount();
		Pair<Integer, JSONArray> pair = mPullToRefreshList.get(position);
		int babyid = pair.first;
		JSONArray recognizedArray = pair.second;
		// The row key is passed as babyid, so 0 and -1 open the redistribution screen for the
		// unrecognized and failed groups.
		PhotoRedistributeListFragment fragment = PhotoRedistributeListFragment.newInstance(mTaskid, babyid, recognizedArray);
		pushZFragment(fragment);
	}

	private class PhotoDistributeAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mPullToRefreshList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_type_recognized, parent, false);
				holder.img_avatar = (WebImageView)convertView.findViewById(R.id.img_avatar);
				holder.tv_class = (TextView)convertView.findViewById(R.id.tv_class);
				holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
				holder.tv_count = (TextView)convertView.findViewById(R.id.tv_count);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			Pair<Integer, JSONArray> pair = mPullToRefreshList.get(position);
			int id = pair.first;
			// The row kind comes from the pair key: a positive key is a baby, 0 is unrecognized,
			// and any negative key shows the failure row.
			if (id > 0)	// id > 0 為已辨識的 baby id
			{
				BabyInformation babyInformation = BabyData.getInstance().getBabyById(id);
				if(babyInformation != null)
				{
					// Names longer than 10 characters are cut, e.g. "ABCDEFGHIJKL" becomes
					// "ABCDEFGHIJ...".
					String name = babyInformation._name.length() <= 10 ? babyInformation._name : babyInformation._name.substring(0, 10) + "...";
					BabyUtility.displayBabyImageView(babyInformation, holder.img_avatar);
					holder.tv_name.setText(name);
					holder.tv_class.setVisibility(View.VISIBLE);
					holder.tv_class.setText(babyInformation._departmentName);
				}
				else
				{
					// If the baby is unknown locally, the fields are blanked so a recycled row
					// shows no stale name.
					BabyUtility.displayBabyImageView(null, holder.img_avatar);
					holder.tv_name.setText(null);
					holder.tv_class.setVisibility(View.VISIBLE);
					holder.tv_class.setText(null);
				}
			}
			else if (id == 0)
			{
				holder.img_avatar.setImageResource(R.drawable.ic_unidentified);
				holder.tv_name.setText(R.string.photo_distribute_unrecognized);
				holder.tv_class.setVisibility(View.GONE);
			}
			else
			{
				holder.img_avatar.setImageResource(R.drawable.ic_distribute_fail);
				holder.tv_name.setText(R.string.photo_distribute_upload_fail);
				holder.tv_class.setVisibility(View.GONE);
			}

			// The count is the group's photo count; for a baby row, that is the number of photos
			// tagged with that baby.
			holder.tv_count.setText("" + pair.second.length());

			return convertView;
		}

		private class ViewHolder
		{
			WebImageView img_avatar;
			TextView tv_name;
			TextView tv_class;
			TextView tv_count;
		}
	}
}
