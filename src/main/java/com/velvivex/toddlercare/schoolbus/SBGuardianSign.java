/*
 * Shows the school-bus children in two sections, split by whether their receipt event already
 * holds a guardian signature. For an unsigned child it captures a signature and submits it as an
 * event edit; for a signed child it opens the signature in a full-screen viewer. onRefreshUI
 * rebuilds the unsigned and signed id lists from the children JSON and the receipts map, and
 * ChildrenAdapter draws its rows from those lists. Tapping an unsigned row saves its position in
 * the fragment arguments and starts SignatureActivity. The result comes back through
 * onActivityResult to onSigned, which updates the visible row and calls sendSignature; a
 * successful submit replaces the cached receipt and refreshes the lists.
 */
package com.velvivex.toddlercare.schoolbus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.SignatureActivity;
import com.velvivex.itofoolibrary.event.SignatureFragment;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.grouplist.GroupListAdapter;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SBGuardianSign extends SBBaseKeyEventFragment implements SignatureFragment.ISignatureCallback
{
	/**
	 * Kept in the arguments bundle rather than a field, so the receipt query runs only on the
	 * first onViewCreated and not again when the view is rebuilt.
	 */
	private static final String ARG_KEY_QUERY_ONCE = "arg_key_query_once";
	/**
	 * Position in mArrayUnSign of the row being signed, saved before SignatureActivity starts and
	 * read back in ChildrenAdapter.onSigned when the result arrives.
	 */
	private static final String ARG_KEY_CURRENT_SIGNATURE_INDEX = "arg_key_current_signature_index";

	/**
	 * Child ids whose event has an empty "guardiansign"; the adapter shows these as section 0.
	 */
	private final ArrayList<Integer> mArrayUnSign = new ArrayList<Integer>();
	/**
	 * Child ids with a non-empty "guardiansign" (section 1). A child with no receipt, info or
	 * event is left out of both lists.
	 */
	private final ArrayList<Integer> mArraySigned = new ArrayList<Integer>();
	
	public static SBGuardianSign newInstance(final Bundle bundle)
	{
		final SBGuardianSign obj = new SBGuardianSign();
		obj.setArguments(bundle);
		return obj;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.school_bus_guardian_sign, null);
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		this.setBackButton();
		super.setCustomTitle(R.string.school_bus_map_guardian_sign);

		this.mListView = (ListView)view.findViewById(R.id.list);
		this.mAdapter = new ChildrenAdapter();
		this.mListView.setAdapter(this.mAdapter);

		// Sets the flag before querying, so any later view creation sees true and skips the query.
		if(!this.getArguments().getBoolean(ARG_KEY_QUERY_ONCE))
		{
			this.getArguments().putBoolean(ARG_KEY_QUERY_ONCE, true);

			this.queryReceiptList();
		}
	}

	@Override
	public void onDestroyView()
	{
		ChatMessageImageViewer.hideImageViewer(false);
		super.onDestroyView();
	}

	@Override
	protected void onRefreshUI()
	{
		// Both lists are rebuilt from scratch, so a child whose receipt changed moves to its new
		// section, and list order follows mJsonChildren.
		this.mArrayUnSign.clear();
		this.mArraySigned.clear();

		JSONObject obj;
		int babyId;
		BabyEvent.ReceiptInfo receipt;
		for(int index = 0; index < this.mJsonChildren.length(); ++index)
		{
			obj = this.mJsonChildren.optJSONObject(index);
			babyId = SchoolBus.getChildId(obj);
			receipt = this.mReceipts.get(babyId);
			if((receipt != null) && (receipt.info != null) && (receipt.info._event != null))
			{
				if(TextUtils.isEmpty(receipt.info._event.optString("guardiansign")))
				{
					mArrayUnSign.add(babyId);
				}
				else
				{
					mArraySigned.add(babyId);
				}
			}
		}

		this.mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(final int reqId, final int rspId, final Intent data)
	{
		// Only request 4001 with RESULT_OK is handled. A null data intent still reaches onSigned,
		// with a null uri and note.
		if(reqId == 4001)
		{
			if(rspId == Activity.RESULT_OK)
			{
				Uri uri = null;
				String note = null;
				if(data != null)
				{
					final Bundle args = data.getBundleExtra("args");
					uri = args.getParcelable("signature");
					note = args.getString("note");
				}
				// A null uri makes ChildrenAdapter.onSigned reset the row to its unsigned look and
				// skip sending.
				this.onSigned(uri, note);
			}
		}
	}

	@Override
	public void onSigned(final Uri imageUri, final String note)
	{
		// Delegates to the adapter because only it can find the on-screen row for the saved index.
		this.mAdapter.onSigned(imageUri, note);
	}

	/**
	 * Submits the signature for babyId on a clone of the receipt's info, and stores that clone on
	 * the receipt only after the server reports success.
	 */
	private void sendSignature(final int babyId, final String signPhoto)
	{
		final BabyEvent.ReceiptInfo receipt = this.mReceipts.get(babyId);
		if((receipt != null) && (receipt.info != null))
		{
			final EventInformation info = (EventInformation)receipt.info.clone();
			if(info._event != null)
			{
				JSONArray states = info._event.optJSONArray("states");
				if(states == null)
				{
					states = new JSONArray();
				}
				try
				{
					final JSONObject stateObj = new JSONObject();
					// Appends one state entry: index 2, its label string, and the current time.
					stateObj.put("index", 2);
					stateObj.put("state", this.getString(R.string.event_vehicle_state_2_send));
					stateObj.put("time", BabyEvent.createJSONObject(new GregorianCalendar()));
					states.put(stateObj);

					info._event.put("states", states);
					// Setting this key is what later puts the child in mArraySigned in
					// onRefreshUI.
					info._event.put("guardiansign", signPhoto);
				}
				catch (JSONException e)
				{
					// On a JSON error the edit is still submitted, carrying whatever was set
					// before the failure.
					e.printStackTrace();
				}
				
				ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "tag_edit_event_progress", false, 100);

				BabyEvent.sInstance.submitEditEvent(receipt.babyId, info, true, new Network.OnOpResult()
				{
					@Override
					public void onOpResult(final long opId, final String err, final JSONObject objReturn, final int error)
					{
						// The result is handled through runOnResume, so the dialog and list work
						// happen while the fragment is resumed.
						runOnResume(new BaseFragment.DoItOnResume()
						{
							@Override
							public void doIt()
							{
								ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "tag_edit_event_progress");
								
								switch(error)
								{
									case 0:
									{
										// Replaces the cached info and rebuilds receipt.event by
										// encoding and parsing info._event. onRefreshUI then moves
										// the child to the signed section.
										receipt.info = info;
										receipt.event = Network.parseJSONObject(Network.encodeJSONObject(info._event));
										onRefreshUI();

										Toast.makeText(getActivity(), R.string.school_bus_guardian_sign_submit_success, Toast.LENGTH_SHORT).show();
										break;
									}

									case Network.RC_AUTHENTICATION:
									{
										ZDialogFragment.showAlert(SBGuardianSign.this, R.string.event_modify_1075, "tag_edit_event_alert");
										break;
									}

									case 1076:
									{
										ZDialogFragment.showAlert(SBGuardianSign.this, R.string.event_modify_1076, "tag_edit_event_alert");
										break;
									}

									default:
									{
										final ZDialogFragment.ZAlertOkCancelFragment alert = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.school_bus_guardian_sign_submit_error, new ZDialogFragment.OnDialogButtonClickListener()
										{
											@Override
											public void doPositiveClick()
											{
												// Retry runs sendSignature again with the same child
												// and photo, cloning from the receipt as it stands.
												sendSignature(babyId, signPhoto);
											}

											@Override
											public void doNegativeClick()
											{
											}
										});
										
										alert.show(getFragmentManager(), "tag_edit_event_alert");
										break;
									}
								}
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Two-section list adapter: section 0 lists mArrayUnSign and section 1 lists mArraySigned. A
	 * row's id comes from the list of its section at the row position.
	 */
	private class ChildrenAdapter extends GroupListAdapter
	{
		@Override
		public int numOfSections()
		{
			return 2;
		}

		@Override
		public int numOfRowsInSection(final int section)
		{
			return (section == 0) ? mArrayUnSign.size() : mArraySigned.size();
		}

		@Override
		public Object getItem(final int position)
		{
			// Rows are looked up by GroupIndex through getBabyIdByGroupIndex, not through getItem.
			return null;
		}

		@Override
		public long getItemId(final int position)
		{
			return 0;
		}
		
		public final class ViewHolderHeader
		{
			TextView title;
		}

		@Override
		public View getSectionView(final int section, View convertView, final ViewGroup parent)
		{
			ViewHolderHeader holder;
			if(convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.school_bus_guardian_sign_item_header, null);
				holder = new ViewHolderHeader();
				holder.title = (TextView)convertView.findViewById(R.id.title);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolderHeader)convertView.getTag();
			}
			
			holder.title.setText((section == 0) ? R.string.school_bus_guardian_sign_unsign : R.string.school_bus_guardian_sign_signed);
			return convertView;
		}

		public final class ViewHolderCell
		{
			WebImageView photo;
			TextView title;
			ImageView arrow;
			View listSignLayer;
			LinearLayout signBackgroundLayout;
			TextView signTip;
			LinearLayout signLayout;
			WebImageView signPhoto;
		}
		
		@Override
		public View getSectionRowView(final GroupIndex index, View convertView, final ViewGroup parent)
		{
			ViewHolderCell holder;
			if(convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.school_bus_guardian_sign_item_cell, null);
				holder = new ViewHolderCell();
				holder.photo = convertView.findViewById(R.id.photo);
				holder.title = convertView.findViewById(R.id.title);
				holder.arrow = convertView.findViewById(R.id.arrow);
				holder.listSignLayer = convertView.findViewById(R.id.listSignLayer);
				holder.signBackgroundLayout = holder.listSignLayer.findViewById(R.id.signBackgroundLayout);
				holder.signTip = holder.listSignLayer.findViewById(R.id.signTip);
				holder.signLayout = holder.listSignLayer.findViewById(R.id.signLayout);
				holder.signPhoto = holder.listSignLayer.findViewById(R.id.signPhoto);
				
				// The listener is set once, when the view is inflated. It reads the GroupIndex and
				// holder from tags that are refreshed on every bind, so a recycled view always
				// acts for the row it currently shows.
				holder.signBackgroundLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						onClickSign((GroupIndex)v.getTag(), (ViewHolderCell)v.getTag(R.id.listSignLayer));
					}
				});

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolderCell)convertView.getTag();
			}

			final int babyId = this.getBabyIdByGroupIndex(index);
			
			// Section 1 reads receipt.info._event directly. This relies on onRefreshUI putting
			// only children with a non-null receipt event into mArraySigned.
			final JSONObject child = mSparseChild.get(babyId);
			final BabyEvent.ReceiptInfo receipt = mReceipts.get(babyId);
			
			BabyUtility.displayBabyLogoView(SchoolBus.getChildSex(child), SchoolBus.getChildLogo(child), holder.photo);
			holder.title.setText(SchoolBus.getChildName(child));
			// Unsigned rows show the arrow and the tip. Signed rows hide both and load the stored
			// signature into signPhoto.
			if(index.header == 0)
			{
				holder.arrow.setVisibility(View.VISIBLE);
				holder.signTip.setVisibility(View.VISIBLE);
				holder.signLayout.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.arrow.setVisibility(View.INVISIBLE);
				holder.signTip.setVisibility(View.INVISIBLE);
				BabyUtility.displayPhotoImage(receipt.info._event.optString("guardiansign"), holder.signPhoto);
				holder.signLayout.setVisibility(View.VISIBLE);
			}
			
			// Both tags must be set on every bind, not just when inflating, so the click handler
			// and getCurrentSignatureHolder see the current row.
			holder.signBackgroundLayout.setTag(index);
			holder.signBackgroundLayout.setTag(R.id.listSignLayer, holder);
			return convertView;
		}
		
		/**
		 * index.header picks the list and index.index the position; for example header 1 and index
		 * 2 give mArraySigned.get(2).
		 */
		private int getBabyIdByGroupIndex(final GroupIndex index)
		{
			int babyId;
			if(index.header == 0)
			{
				babyId = mArrayUnSign.get(index.index);
			}
			else
			{
				babyId = mArraySigned.get(index.index);
			}
			return babyId;
		}
		
		private void onClickSign(final GroupIndex index, final ViewHolderCell holder)
		{
			final int babyId = this.getBabyIdByGroupIndex(index);
			final BabyEvent.ReceiptInfo receipt = mReceipts.get(babyId);
			// An unsigned row starts signing; a signed row opens its stored signature in the image
			// viewer.
			if(index.header == 0)
			{
				getArguments().putInt(ARG_KEY_CURRENT_SIGNATURE_INDEX, index.index);
				SignatureActivity.startForResult(SBGuardianSign.this, null, false);
			}
			else
			{
				final String guardiansign = receipt.info._event.optString("guardiansign");
				final WebImageView signPhoto = holder.signPhoto;
				// Opens the viewer only when the photo has finished loading and no viewer is
				// already showing, so repeated taps do not stack viewers.
				if(signPhoto.isLoadingCompleted() && !ChatMessageImageViewer.isShowing())
				{
					Drawable drawable = signPhoto.getDrawable().mutate();
					final String url = BabyUtility.formatPhotoUrl(guardiansign);
					final File file = signPhoto.getCacheFile(url);
					// If a non-empty cache file exists for the url, the image is reloaded
					// synchronously and set on signPhoto, and the viewer shows that drawable
					// instead of the current one.
					if((file != null) && file.exists() && (file.length() > 0))
					{
						final Bitmap bmp = signPhoto.getImageLoader().loadImageSync(url);
						signPhoto.setImageBitmap(bmp);
						drawable = signPhoto.getDrawable().mutate();
					}
	
					final FrameLayout rootView = getActionBarBaseActivity().getFrameLayout();
					final float[] point = new float[2];
					// Converts signPhoto's position into rootView coordinates, so the viewer's
					// start rectangle matches the thumbnail's on-screen bounds.
					ChatMessageImageViewer.descendantLocationToLocal(signPhoto, rootView, point);
					ChatMessageImageViewer.showImageViewer(rootView, drawable, new RectF(point[0], point[1], point[0] + signPhoto.getWidth(), point[1] + signPhoto.getHeight()));
				}
			}
		}
		
		/**
		 * Scans only the list's attached child views for the section-0 holder tagged with this
		 * index. It returns null when that row is scrolled off-screen.
		 */
		private ViewHolderCell getCurrentSignatureHolder(final int index)
		{
			View view;
			ViewHolderCell holder;
			Object obj;

			for(int loop = 0; loop < mListView.getChildCount(); ++loop)
			{
				view = mListView.getChildAt(loop);
				if(view == null)
				{
					continue;
				}

				obj = view.getTag();
				if((obj == null) || !(obj instanceof ViewHolderCell))
				{
					continue;
				}
				
				holder = (ViewHolderCell)obj;
				obj = holder.signBackgroundLayout.getTag();
				if((obj == null) || !(obj instanceof GroupIndex))
				{
					continue;
				}
				
				final GroupIndex groupIndex = (GroupIndex)obj;
				if((groupIndex.header == 0) && (groupIndex.index == index))
				{
					return holder;
				}
			}
			return null;
		}
		
		private void onSigned(final Uri imageUri, final String note)
		{
			// The index saved in onClickSign picks which unsigned child this result belongs to.
			final int index = getArguments().getInt(ARG_KEY_CURRENT_SIGNATURE_INDEX);
			final int babyId = mArrayUnSign.get(index);
			final ViewHolderCell holder = this.getCurrentSignatureHolder(index);
			// With no visible holder, the signature is not shown in a row but is still sent.
			String photo = null;
			if(imageUri != null)
			{
				photo = imageUri.toString();
			}
			if(holder != null)
			{
				if(imageUri == null)
				{
					holder.signTip.setVisibility(View.VISIBLE);
					holder.signPhoto.setImageBitmap(null);
					holder.signLayout.setVisibility(View.INVISIBLE);
				}
				else
				{
					holder.signTip.setVisibility(View.INVISIBLE);
					holder.signPhoto.setImageURI(imageUri);
					holder.signLayout.setVisibility(View.VISIBLE);
				}
			}

			// Sends only when a signature uri came back. The row stays in section 0 until a
			// successful submit triggers onRefreshUI.
			if(photo != null)
			{
				sendSignature(babyId, photo);
			}
		}
	}
	
	/**
	 * Created in onViewCreated; onRefreshUI and onSigned call it.
	 */
	ChildrenAdapter mAdapter;
	/**
	 * Searched by getCurrentSignatureHolder for the row being signed.
	 */
	ListView mListView;
}
