package com.velvivex.itofoolibrary.common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.EventInformation;

/**
 * The media selector of an event's "attachments": a list of media objects {"mime", "src",
 * "thumb", "duration"}; a medium picked on the device has a "file://" src until it is uploaded.
 * A listener, when set, hears which medium was tapped instead of the tap removing it.
 */
public class MultiMediaSelectorV2 extends MultiMediaSelector
{
	public interface OnClickMediaListener
	{
		void onClickMedia(int index);
	}

	private OnClickMediaListener mOnClickMediaListener;
	private int mCustomTitleId;
	private int mBabyid;
	private EventInformation mEventInfo;

	public static MultiMediaSelectorV2 newInstance()
	{
		return new MultiMediaSelectorV2();
	}

	public void setMaxMediaCount(int count)
	{
		setMaxNumberOfImage(count);
	}

	/** The title shown above the media. */
	public void setCustomTitle(int titleId)
	{
		mCustomTitleId = titleId;
		// Applies the title at once if the view exists; otherwise onViewCreated applies it.
		showTitle(getView());
	}

	/** The child and the event whose media these are. */
	public void setBabyid(int babyId)
	{
		mBabyid = babyId;
	}

	public void setEventInfo(EventInformation info)
	{
		mEventInfo = info;
	}

	public void setOnClickMediaListener(OnClickMediaListener listener)
	{
		mOnClickMediaListener = listener;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		showTitle(view);
	}

	private void showTitle(View view)
	{
		TextView title = (view != null) ? (TextView)view.findViewById(R.id.media_title_home) : null;
		// A zero id leaves the title as the layout has it.
		if(title == null || mCustomTitleId == 0)
			return;
		title.setText(mCustomTitleId);
		title.setVisibility(View.VISIBLE);
	}

	@Override
	protected boolean onClickItem(int index)
	{
		// With a listener, a tap goes only to it and nothing is removed.
		if(mOnClickMediaListener != null)
		{
			mOnClickMediaListener.onClickMedia(index);
			return true;
		}
		return super.onClickItem(index);
	}

	public void setMediaList(JSONArray list)
	{
		clearAll();
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<String> paths = new ArrayList<String>();
		for(int i = 0; list != null && i < list.length(); i++)
		{
			JSONObject media = list.optJSONObject(i);
			// Entries that are not objects or have no src are skipped.
			String src = (media != null) ? media.optString("src", "") : "";
			if(src.isEmpty())
				continue;
			// "mime" wins; "type" is read only when "mime" is absent.
			String mime = media.optString("mime", media.optString("type", ""));
			if(mime.startsWith("video/"))
			{
				if(src.startsWith("file://"))
					setVideoLocalPath(src.substring(7), strip(media.optString("thumb", null)), media.optInt("duration"));
				else
					setVideoUrls(src, media.optString("thumb", null), media.optInt("duration"));
				// The first video ends parsing: its setter has cleared everything and redrawn, so
				// images gathered so far and all later entries are dropped.
				return;
			}
			if(src.startsWith("file://"))
				paths.add(src.substring(7));
			else
				urls.add(src);
		}
		// Images are added straight to the lists, with one redraw at the end.
		mImageUrls.addAll(urls);
		mImageLocalPaths.addAll(paths);
		refreshViews();
	}

	private static String strip(String path)
	{
		return (path != null && path.startsWith("file://")) ? path.substring(7) : path;
	}

	public JSONArray getMediaList()
	{
		JSONArray list = new JSONArray();
		try
		{
			if(getMediaStatus() == MediaStatus.VIDEO)
			{
				// The uploaded url wins over the local path when both exist.
				boolean local = (mVideoUrl == null || mVideoUrl.isEmpty());
				JSONObject media = new JSONObject();
				media.put("mime", "video/mp4");
				media.put("src", local ? "file://" + mVideoLocal : mVideoUrl);
				String thumb = local ? mVideoThumbnailLocal : mVideoThumbnailUrl;
				// The "thumb" key is left out when there is no thumbnail.
				if(thumb != null)
					media.put("thumb", local ? "file://" + thumb : thumb);
				media.put("duration", mVideoDuration);
				list.put(media);
				return list;
			}
			for(String url : mImageUrls)
				list.put(new JSONObject().put("mime", "image/jpeg").put("src", url));
			for(String path : mImageLocalPaths)
				list.put(new JSONObject().put("mime", "image/jpeg").put("src", "file://" + path));
		}
		catch(JSONException e)
		{
			// On a JSONException, the list keeps whatever was added before it.
			e.printStackTrace();
		}
		return list;
	}
}
