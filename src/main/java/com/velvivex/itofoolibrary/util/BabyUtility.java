package com.velvivex.itofoolibrary.util;

import android.content.Context;
import android.text.TextUtils;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.Keeper;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.network.Network;

/**
 * Names and pictures of children, guardians and staff. A photo path the server gives is relative
 * to the SSL domain: "a/b.jpg" is shown from "<domainSSL>/a/b.jpg"; a local file is shown from
 * "file://<path>". Each picture has a stand-in image while it loads or when it is missing.
 */
public class BabyUtility
{
	/** The server path as a full URL; a full URL stays as it is and an empty path gives "". */
	public static String formatPhotoUrl(String path)
	{
		if (TextUtils.isEmpty(path))
			return "";
		if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://"))
			return path;
		String domain = Network.getInstance().getDomainSSL();
		// A leading slash is not doubled: "/a/b.jpg" becomes domain + "/a/b.jpg", and "a/b.jpg"
		// gets its slash from the format below.
		if (path.startsWith("/"))
			return domain + path;
		return String.format("%s/%s", domain, path);
	}

	/** The local file path as a URL ("file:///sdcard/a.jpg"); "" for none. */
	public static String formatLocalFile(String path)
	{
		if (TextUtils.isEmpty(path))
			return "";
		if (path.startsWith("file://"))
			return path;
		return "file://" + path;
	}

	/** A photo the server keeps (a path relative to the SSL domain). */
	public static void displayPhotoImage(String path, WebImageView view)
	{
		displayPhotoUrl(formatPhotoUrl(path), view);
	}

	/** A photo already given as a full URL. */
	public static void displayPhotoUrl(String url, WebImageView view)
	{
		// A null URL becomes "", which formatPhotoUrl also returns for an empty path, so both
		// reach setImageURL the same way.
		view.setImageURL(url == null ? "" : url, R.drawable.photos, R.drawable.photos_broken);
	}

	/** A photo kept on the device, by its path. */
	public static void displayPhotoFile(String path, WebImageView view)
	{
		displayPhotoUrl(formatLocalFile(path), view);
	}

	/** A photo kept on the device, by its "file://" URL. */
	public static void displayPhotoLocalFile(String fileUrl, WebImageView view)
	{
		displayPhotoUrl(formatLocalFile(fileUrl), view);
	}

	/** The child's photo, or the boy or girl picture. */
	public static void displayBabyImageView(BabyInformation baby, WebImageView view)
	{
		if (baby == null)
		{
			displayBabyLogoView(null, null, view);
			return;
		}
		displayBabyLogoView(baby._sex, baby._photo, view);
	}

	/** A child's logo by sex ("boy" or "girl") and photo path. */
	public static void displayBabyLogoView(String sex, String logo, WebImageView view)
	{
		// Any sex other than exactly "boy", including null or "Boy", gets the girl picture.
		int resId = "boy".equals(sex) ? R.drawable.boy : R.drawable.girl;
		view.setImageURL(formatPhotoUrl(logo), resId, resId);
	}

	/** A staff member's logo. */
	public static void displayToddlerLogoView(String logo, WebImageView view)
	{
		view.setImageURL(formatPhotoUrl(logo), R.drawable.toddler, R.drawable.toddler);
	}

	/** A logo by identity: 1 is a guardian, any other identity is staff. */
	public static void displayIdentityLogoView(String logo, int identity, WebImageView view)
	{
		int resId = identity == 1 ? R.drawable.ic_defaultphoto : R.drawable.toddler;
		view.setImageURL(formatPhotoUrl(logo), resId, resId);
	}

	/** A staff member's logo by user id; the teacher picture of the keeper's sex when none. */
	public static void displayKeeperImageView(int userId, WebImageView view)
	{
		String logo = null;
		int resId = R.drawable.toddler;
		Keeper keeper = KeeperList.getInstance().getKeeperById(userId);
		if (keeper != null)
		{
			logo = keeper.logo;
			resId = "male".equals(keeper.sex) ? R.drawable.ic_maleteacher : R.drawable.ic_femaleteacher;
		}
		if (TextUtils.isEmpty(logo))
		{
			UserInfo info = UserInfoList.getInstance().getUserInfoById(userId);
			if (info != null)
				logo = info.logo;
		}
		if (TextUtils.isEmpty(logo) && userId == Network.getInstance().getUserId())
			logo = Network.getInstance().getUserLogo();
		view.setImageURL(formatPhotoUrl(logo), resId, resId);
	}

	/**
	 * The guardian's relation to the child as shown: a known relation ("father", "mother", ...)
	 * in the app's language, any other text as it is, and "Guardian" for none.
	 */
	public static String getGuardianRelation(Context context, String relation)
	{
		if (TextUtils.isEmpty(relation))
			return context.getString(R.string.relation_guardian_settings);
		// codes and names are paired by index; the loop stops at the shorter array, so a code
		// without a name never matches.
		String[] codes = context.getResources().getStringArray(R.array.relation_codes_settings);
		String[] names = context.getResources().getStringArray(R.array.relation_names_settings);
		for (int i = 0; i < codes.length && i < names.length; i++)
		{
			// Matching trims and ignores case, so if the codes hold "father" then " Father "
			// matches it; an unmatched relation comes back untrimmed.
			if (codes[i].equalsIgnoreCase(relation.trim()))
				return names[i];
		}
		return relation;
	}

	/**
	 * A staff member's name: the first name, else the account; the user's own nickname for
	 * the user; "Unknown" when nothing is known of the id.
	 */
	public static String getToddlerUserString(Context context, int userId)
	{
		Keeper keeper = KeeperList.getInstance().getKeeperById(userId);
		if (keeper != null)
		{
			if (!TextUtils.isEmpty(keeper.firstName))
				return keeper.firstName;
			if (!TextUtils.isEmpty(keeper.userName))
				return keeper.userName;
		}
		UserInfo info = UserInfoList.getInstance().getUserInfoById(userId);
		if (info != null)
		{
			if (!TextUtils.isEmpty(info.firstname))
				return info.firstname;
			if (!TextUtils.isEmpty(info.userName))
				return info.userName;
		}
		// For the logged-in user the nickname wins; without one the user name is returned as it
		// is, with no further fallback.
		if (userId == Network.getInstance().getUserId())
		{
			if (!TextUtils.isEmpty(Network.getInstance().getNickName()))
				return Network.getInstance().getNickName();
			return Network.getInstance().getUserName();
		}
		return context.getString(R.string.user_unknown_settings);
	}

	/** The sender line of a staff chat message: "<name> <time>". */
	public static String getToddlerChatSenderString(Context context, String time, int userId)
	{
		// A null time gives the name followed by one space, e.g. "name ".
		return String.format("%s %s", getToddlerUserString(context, userId), time == null ? "" : time);
	}
}
