/*
 * A switch row whose state is read from and written to a stored "sound off" flag, so the switch
 * always shows the inverse of the stored value.
 */
package com.velvivex.itofoolibrary.setting;

import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.util.SPUtility;

/**
 * The settings row that turns the app's feedback sounds on or off (on unless turned off). The
 * choice is kept on the device; isSoundEnabled() tells the sound player.
 */
public class AudioPlaySetting extends ZListView.ZListSwitchItem
{
	public static final String KEY_SOUND_OFF = "audio_play_sound_off";

	public AudioPlaySetting(int titleId)
	{
		super(titleId);
		setSwitchInitValue(isSoundEnabled());
	}

	public static boolean isSoundEnabled()
	{
		return !SPUtility.getBoolean(KEY_SOUND_OFF);
	}

	@Override
	public void onSwitchChange(boolean value)
	{
		// Switching on (value true) stores false under KEY_SOUND_OFF, and isSoundEnabled then
		// reads back true.
		SPUtility.putBoolean(KEY_SOUND_OFF, !value);
	}
}
