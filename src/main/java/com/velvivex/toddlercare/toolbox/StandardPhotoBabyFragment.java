/*
 * Lets a user manage up to three standard face photos for one baby, each shown in its own slot
 * with an image, an edit button and a status icon and text. The photo list for the baby comes from
 * the shared StandardPhoto store. Saved photos are cropped to their server-reported face box when
 * shown. Tapping an edit button records the slot in editPosition and opens a menu to take a photo,
 * pick one, or delete. The chosen image goes through CropHelper and comes back to onPhotoCropped,
 * which replaces that slot's photo on the server and shows the result.
 */
package com.velvivex.toddlercare.toolbox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.StandardPhoto;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class StandardPhotoBabyFragment extends ZFragment implements CropHandler {

	/**
	 * Bundle keys for the baby id argument and for state kept across recreation.
	 */
	private static final String ARG_KEY_BABYID = "babyid";
	private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
	private static final String ARG_KEY_EDIT_POSITION = "edit_position";

	/**
	 * Shared by the camera and album paths and by CropHelper through getCropParams; its uri is the
	 * crop target file and is saved across recreation.
	 */
	private CropParams mCropParams;
	private int babyid;
	private WebImageView imageView0, imageView1, imageView2;
	private ImageView editBtn0,editBtn1,editBtn2;
	private ImageView iv_state0,iv_state1,iv_state2;
	private TextView tv_state0,tv_state1,tv_state2;
	private WebImageView[] imageArray;
	private ImageView[] editArray;
	private TextView[] tvstateArray;
	private ImageView[] ivstateArray;

	/**
	 * Slot (0 to 2) that the open menu, a pending crop result and a delete apply to; it is saved
	 * with the instance state so a result that arrives after the fragment is recreated still lands
	 * in the same slot.
	 */
	private int editPosition = 0;

	/**
	 * The same list object that is stored in the StandardPhoto map for this baby, so the fragment
	 * and the store share one instance.
	 */
	private ArrayList<JSONObject> mList;

	/**
	 * The baby id travels in the arguments so it survives recreation; onCreate reads it back with
	 * 0 as the fallback.
	 */
	public static StandardPhotoBabyFragment newInstance(int babyid) {
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABYID, babyid);

		StandardPhotoBabyFragment fragment = new StandardPhotoBabyFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		babyid = getArguments().getInt(ARG_KEY_BABYID, 0);

		// If the store has no entry for this baby, an empty list is created and put into the map,
		// so later lookups get the same list.
		mList = StandardPhoto.getInstance().getBaByPhotoMap().get(babyid);
		if(mList == null){
			mList = new ArrayList<>();
			StandardPhoto.getInstance().getBaByPhotoMap().put(babyid,mList);
		}

		// Only one image is cropped per pick, which matches onPhotoCropped(Uri[]) reading only the
		// first entry.
		mCropParams = new CropParams();
		mCropParams.crop = true;
		mCropParams.allowMultiple = false;
		mCropParams.multipleLimited = 1;

		// Restores the crop file and slot that were pending when state was saved; on a fresh start
		// editPosition stays 0 and uri stays unset.
		if (savedInstanceState != null) {
			mCropParams.uri = (Uri) savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
			editPosition = savedInstanceState.getInt(ARG_KEY_EDIT_POSITION, 0);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ARG_KEY_EDIT_POSITION, editPosition);

		if (mCropParams.uri != null) {
			outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_standardphoto_baby, null);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The title is the baby's name, which assumes BabyData knows this id.
		super.setBackButton();
		super.setCustomTitle(BabyData.getInstance().getBabyById(babyid)._name);

		imageView0 = (WebImageView) view.findViewById(R.id.image0);
		imageView1 = (WebImageView) view.findViewById(R.id.image1);
		imageView2 = (WebImageView) view.findViewById(R.id.image2);
		editBtn0 = (ImageView)view.findViewById(R.id.edit0);
		editBtn1 = (ImageView)view.findViewById(R.id.edit1);
		editBtn2 = (ImageView)view.findViewById(R.id.edit2);
		tv_state0 = (TextView)view.findViewById(R.id.tv_state0);
		tv_state1 = (TextView)view.findViewById(R.id.tv_state1);
		tv_state2 = (TextView)view.findViewById(R.id.tv_state2);
		iv_state0 = (ImageView)view.findViewById(R.id.iv_state0);
		iv_state1 = (ImageView)view.findViewById(R.id.iv_state1);
		iv_state2 = (ImageView)view.findViewById(R.id.iv_state2);

		// Index i in each array is slot i, so one position picks the image, button, icon and text
		// of the same slot.
		imageArray = new WebImageView[]{imageView0,imageView1,imageView2};
		editArray = new ImageView[]{editBtn0,editBtn1,editBtn2};
		tvstateArray = new TextView[]{tv_state0,tv_state1,tv_state2};
		ivstateArray = new ImageView[]{iv_state0,iv_state1,iv_state2};

		// Entry i of the list fills slot i; the JSON is put in the view's tag, and a non-null tag
		// is what marks a slot as holding a saved photo for the menu and for replacement.
		for(int i = 0;i<mList.size();i++){
			JSONObject jobj = mList.get(i);
			if(jobj != null){
				imageArray[i].setTag(jobj);
				loadPhoto(imageArray[i],jobj);
			}
		}

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With expired community authorization the auth dialog is shown instead, and
				// editPosition is left as it was.
				if (CommunityAuthHelper.getInstance().isAuthExpired()) {
					CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
					return;
				}

				// Any view other than the three edit buttons falls back to slot 0.
				editPosition = 0;
						
				switch (v.getId()) {
				case R.id.edit0:
					editPosition = 0;
					break;
				case R.id.edit1:
					editPosition = 1;
					break;
				case R.id.edit2:
					editPosition = 2;
					break;
				default:
					break;
				}
				
				showMenuDialog(editPosition);
			}
		};

		editBtn0.setOnClickListener(listener);
		editBtn1.setOnClickListener(listener);
		editBtn2.setOnClickListener(listener);
	}
	
	/**
	 * Shows the photo at the "portrait" URL and, when the JSON has face.info.location, crops the
	 * loaded bitmap to that face box. Example: with an original size of 1000x800 and a loaded
	 * bitmap of 500x400 the zoom is 0.5 on both axes, so a box of left 100, top 80, right 300,
	 * bottom 280 becomes a 100x100 crop at (50, 40).
	 */
	private void loadPhoto(final WebImageView image, final JSONObject jobj) {

		final String portrait = jobj.optString("portrait");
		JSONObject faceObj = Network.parseJSONObjectValue(jobj, "face");
		JSONObject infoObj = Network.parseJSONObjectValue(faceObj, "info");
		final int originalWidth = Network.parseIntValue(infoObj, "width", 0);
		final int originalHeight = Network.parseIntValue(infoObj, "height", 0);
		final JSONObject location = Network.parseJSONObjectValue(infoObj, "location");
		// The listener is cleared when there is no face box because the same view may still hold a
		// cropping listener from an earlier load, which would crop this new image with an old box.
		if(location == null){
			image.setImageLoadingListener(null);
		}else{
			image.setImageLoadingListener(new WebImageView.IWebImageLoadingListener() {

				@Override
				public void onLoadingStarted() {
				}

				@Override
				public void onLoadingProgressListener(int current, int total) {
				}

				@Override
				public void onLoadingFailed(FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					// Coordinates default to 0 when missing, and the box is scaled from the
					// original width and height in info to the size actually decoded.
					WebImageView imageView = (WebImageView) view;
					if(imageView != null){

						int left = Network.parseIntValue(location, "left", 0);
						int top = Network.parseIntValue(location, "top", 0);
						int right = Network.parseIntValue(location, "right", 0);
						int bottom = Network.parseIntValue(location, "bottom", 0);


						int bitmapWidth = loadedImage.getWidth();
						int bitmapHeight = loadedImage.getHeight();

						// scale the face box from the original photo size to the loaded bitmap size
						float zoomWidth = 1.0f * (bitmapWidth * 1.0f / originalWidth * 1.0f);

						float zoomHeight = 1.0f * (bitmapHeight * 1.0f / originalHeight* 1.0f);

						Bitmap finalBitmap = Bitmap.createBitmap(loadedImage,
								(int) (left * zoomWidth), (int) (top * zoomHeight),
								(int) ((right - left) * zoomWidth), (int) ((bottom - top) * zoomHeight ));
						imageView.setImageBitmap(finalBitmap);

						// A box of the whole picture gives back loadedImage itself, which is shown.
						if (finalBitmap != loadedImage && !loadedImage.isRecycled()) {
							loadedImage.recycle();
						}
					}
				}

				@Override
				public void onLoadingCancelled() {
				}
			});
		}
		// ic_defaultphoto is used as the placeholder and photos_broken as the failure image.
		image.setImageURL(BabyUtility.formatPhotoUrl(portrait),
				R.drawable.ic_defaultphoto,R.drawable.photos_broken);
	}

	/**
	 * Replaces the photo in one slot with a newly cropped image. The local image and an analyzing
	 * state appear at once, and the edit button is hidden so the slot cannot be edited again while
	 * the request runs. A slot that already has a saved photo (a tagged view) is deleted on the
	 * server first, and the upload starts only after that.
	 */
	private void editStandardPhoto(final Uri uri,final int position){

		final WebImageView imageView = imageArray[position];
		final ImageView editBtn = editArray[position];
		final TextView tv_state = tvstateArray[position];
		final ImageView iv_state = ivstateArray[position];

		imageView.setImageURI(uri);
		iv_state.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.ic_waiting));
		tv_state.setText(R.string.standard_photo_submit_state_analyzing);
		tv_state.setTextColor(ContextCompat.getColor(getActivity(),R.color.actionbar_bg));
		editBtn.setVisibility(View.INVISIBLE);

		JSONObject jobj = (JSONObject)imageView.getTag();
		if(jobj != null){
			int faceid = jobj.optInt("id");
			StandardPhoto.getInstance().deleteStandardPhoto(babyid, faceid, new Network.OnJsonResult() {

				@Override
				public void onJsonResult(long userdata, String jsonStr, int status) {
					// Either a zero status or a server code of -5 lets the upload go ahead, and
					// the tag is cleared so the slot no longer points to the old photo's id.
					JSONObject opResultObj = Network.parseJSONObject(jsonStr);
					int resultCode = Network.parseIntValue(opResultObj, "code", 0);

					// a code of -5 means the old photo is already gone
					if (status == 0
							|| resultCode == -5) {
						if(imageView != null){
							imageView.setTag(null);
						}
						uploadStandardPhoto(uri,position);
					}else{
						// On a failed delete the upload is skipped, the edit button comes back and
						// a failure state is shown; runOnResume defers this UI work until the
						// fragment is resumed.
						runOnResume(new BaseFragment.DoItOnResume() {

							@Override
							public void doIt() {
								editBtn.setVisibility(View.VISIBLE);
								iv_state.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.ic_failture));
								tv_state.setText(R.string.operation_failure);
								tv_state.setTextColor(ContextCompat.getColor(getActivity(),R.color.red));
							}
						});
					}
				}
			});
		}else {
			uploadStandardPhoto(uri,position);
		}

	}
	
	/**
	 * Uploads the image for this baby and, when the result comes back, updates the slot given by
	 * position. The views are looked up again from the arrays inside the deferred callback rather
	 * than captured earlier.
	 */
	private void uploadStandardPhoto(Uri uri,final int position) {
		StandardPhoto.getInstance().uploadStandardPhoto(babyid, uri, new Network.OnOpResult() {
			
			@Override
			public void onOpResult(long userdata, String strMsg, final JSONObject jsonObj, final int status) {

				runOnResume(new BaseFragment.DoItOnResume() {
					
					@Override
					public void doIt() {

						WebImageView imageView = imageArray[position];
						ImageView editBtn = editArray[position];
						TextView tv_state = tvstateArray[position];
						ImageView iv_state = ivstateArray[position];

						editBtn.setVisibility(View.VISIBLE);

						// On success the returned JSON is both displayed and stored as the tag, so
						// a later delete or replace uses the id the server just assigned.
						if (status == 0) {
							loadPhoto(imageView,jsonObj);
							imageView.setTag(jsonObj);
							iv_state.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.ic_yes));
							tv_state.setText(R.string.standard_photo_submit_state_saved);
							tv_state.setTextColor(ContextCompat.getColor(getActivity(),R.color.actionbar_bg));
						} else {
							// Failure statuses map to specific messages, with 1096 and 1097
							// sharing one. A lost connection shows the generic operation failure,
							// and any other status shows the generic submit failure.
							switch (status) {
								case 1094:
									tv_state
											.setText(R.string.standard_photo_submit_state_fail_invalid_face);
									break;
								case 1095:
									tv_state
											.setText(R.string.standard_photo_submit_state_fail_more_face);
									break;
								case 1096:
								case 1097:
									tv_state
											.setText(R.string.standard_photo_submit_state_fail_incomplete_face);
									break;
								case 1099:
									tv_state
											.setText(R.string.standard_photo_submit_state_fail_small_face);
									break;
								case Network.ERROR_NOT_CONNECTED:
									tv_state.setText(R.string.operation_failure);
									break;
								default:
									tv_state
											.setText(R.string.standard_photo_submit_state_fail_other);
									break;
							}
							iv_state.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.ic_failture));
							tv_state.setTextColor(ContextCompat.getColor(getActivity(),R.color.red));
						}
					}
				});
			}
		});
	}

	/**
	 * Deletes the photo in the slot named by editPosition, which is the slot whose menu was
	 * opened, with the same waiting state and hidden edit button as a replace.
	 */
	private void deleteStandardPhoto(int faceid) {

		final WebImageView imageView = imageArray[editPosition];
		final ImageView editBtn = editArray[editPosition];
		final TextView tv_state = tvstateArray[editPosition];
		final ImageView iv_state = ivstateArray[editPosition];

		iv_state.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.ic_waiting));
		tv_state.setText(null);
		editBtn.setVisibility(View.INVISIBLE);

		StandardPhoto.getInstance().deleteStandardPhoto(babyid, faceid, new Network.OnJsonResult() {

			@Override
			public void onJsonResult(long userdata, final String jsonStr, final int status) {
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						JSONObject opResultObj = Network.parseJSONObject(jsonStr);
						int resultCode = Network.parseIntValue(opResultObj, "code", 0);
						editBtn.setVisibility(View.VISIBLE);

						// As with a replace, code -5 counts as success. The slot is reset to the
						// default image with no tag, so its next menu has no delete item.
						if (status == 0
								|| resultCode == -5) {

							iv_state.setImageDrawable(null);
							tv_state.setText(null);
							imageView.setTag(null);
							imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.ic_defaultphoto));
						}else{
							iv_state.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.ic_failture));
							tv_state.setText(R.string.delete_fail);
							tv_state.setTextColor(ContextCompat.getColor(getActivity(),R.color.red));
						}
					}
				});
			}
		});
	}
	
	/**
	 * Builds the bottom menu for a slot. The camera item asks for the storage permission and then
	 * the capture permission before it starts the capture with request code 128. The album item
	 * asks for the storage permission only and uses request code 127. Both request codes are
	 * passed on to CropHelper in onActivityResult.
	 */
	private void showMenuDialog(int position){
		String cameraStr = getResources().getString(R.string.event_photo_camera);
		String albumStr = getResources().getString(R.string.event_photo_fromalbum);
		String deleteStr = getResources().getString(R.string.delete);

		ZDialogFragment.BottomMenuDialog dialog =  ZDialogFragment.BottomMenuDialog.newInstance();
		dialog.addSheetItem(cameraStr, ZDialogFragment.BottomMenuDialog.SheetItemColor.Blue, new ZDialogFragment.BottomMenuDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
							@Override
							public void onGranted() {

								requestCapturePermission(new PermissionUtility.IPermissionCallback() {
									@Override
									public void onGranted() {
										Intent intent = CropHelper.buildCaptureIntent(getCropParams());
										startActivityForResult(intent, 128);
									}
								});
							}
						});
					}
				}).addSheetItem(albumStr, ZDialogFragment.BottomMenuDialog.SheetItemColor.Blue,
				new ZDialogFragment.BottomMenuDialog.OnSheetItemClickListener() {

					@Override
					public void onClick(int which) {
						requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
							@Override
							public void onGranted() {
								// From API level 33 the system image picker intent is used and
								// isMatisse is set to false. On older levels the library's own
								// picker is started and isMatisse is set to true, and CropHelper
								// reads this flag from the shared params.
								if (Build.VERSION.SDK_INT >= 33) {
									getCropParams().isMatisse = false;
									Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
									startActivityForResult(intent, 127);
								} else {
									getCropParams().isMatisse = true;
									CropHelper.startImagePicker(StandardPhotoBabyFragment.this, getCropParams().multipleLimited, 127);
								}
							}
						});
					}
				});

		// The delete item is offered only when the slot holds a saved photo. Its JSON is captured
		// when the menu is built, and its "id" is the face id sent to the server.
		final JSONObject obj = (JSONObject)imageArray[position].getTag();
		if(obj != null){
			dialog.addSheetItem(deleteStr, ZDialogFragment.BottomMenuDialog.SheetItemColor.Red,
					new ZDialogFragment.BottomMenuDialog.OnSheetItemClickListener() {

						@Override
						public void onClick(int which) {

							int faceid = obj.optInt("id");
							showDeleteAlert(faceid);
						}
					});
		}

		dialog.show(getFragmentManager(), "BottomMenuDialog");
	}
	
	/**
	 * Asks for confirmation and deletes only on the positive button. Cancelling leaves the slot
	 * unchanged.
	 */
	private void showDeleteAlert(final int faceid){
		
		ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
				getString(R.string.standard_photo_delete_tip),
				new ZDialogFragment.OnDialogButtonClickListener() {
					
					@Override
					public void doPositiveClick() {
						deleteStandardPhoto(faceid);
						
					}
					
					@Override
					public void doNegativeClick() {
					}

				}).show(getFragmentManager(), "delete_alert");
	}
	
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is handed to CropHelper, which reports back through the CropHandler
		// callbacks below.
		CropHelper.handleResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onPhotoCropped(Uri uri) {

		// A null uri is ignored; otherwise the image goes to the slot saved in editPosition.
		if(uri == null){
			return;
		}
		editStandardPhoto(uri, editPosition);
	}

	/**
	 * Cancel and failure leave the slot as it was, with no status change.
	 */
	@Override
	public void onCropCancel() {
	}

	@Override
	public void onCropFailed(String message) {
	}

	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	@Override
	public BaseFragment getCropContext() {
		return this;
	}

	@Override
	public void onPhotoCropped(Uri[] uris) {
		if(uris == null || uris.length == 0){
			return;
		}
		onPhotoCropped(uris[0]);
	}
}
